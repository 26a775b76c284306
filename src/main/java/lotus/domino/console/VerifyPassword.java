package lotus.domino.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class VerifyPassword {
	/**
	 * ValiDate a hashed password
	 * 
	 * @param pass
	 *            - The password to be verified
	 * @param hash
	 *            - The given hashed password in the user param
	 * @return true if the password matches the hash, false otherwise
	 */

	public boolean verifyUserPassword(String pass, String hash) {
		int status = 0;

		try {
			byte passData[] = new byte[BSAFE_DIGEST_SIZE]; // Assume here the return will be a
											// 16-byte digest
			byte passText[] = pass.getBytes("UTF8"); // get the text as a byte
														// array
			byte user[] = new byte[hash.length() + 2]; // Now copy the string to
														// an array
			byte testData[] = hash.getBytes("UTF8");
			System.arraycopy(testData, 0, user, 0, hash.length());
			user[hash.length()] = 0;
			user[hash.length() + 1] = 4; // two trailing bytes after the hash
			if (pass.equals(hash)) {
				// the hash itself is no password
				return false;
			}
			digestObj.PasswordDigest(passText.length, passText, passData); // We
																			// got
																			// the
																			// digest,
			status = VerifyDigestAgainstHash(passData, hash.length(), user);

		} catch (UnsupportedEncodingException e) {
			System.out.println("verifyUserPassword::" + e.getMessage());
		}

		if (status == NOERROR)
			return true;
		else
			return false;
	}

	/**
	 * ***********************************************************************
	 * *******
	 * 
	 * VerifyDigestAgainstHash
	 * 
	 * This function encodes the password digest in the format of the given
	 * hash ('(' followed by hex digits, 'G' salted, or 'H' PBKDF2) and
	 * compares the result with the hash.
	 * 
	 * Return codes are:
	 * 
	 * NOERROR = 0 - The password matches. ERR_BSAFE_MDLENGTH = 1 - Wrong MD5
	 * length. ERR_SECURE_BADPASSWORD = 2 - The password does not match.
	 * ************************************************************************
	 * ******
	 */

	private int VerifyDigestAgainstHash(byte[] digest, int HashLen,
			byte[] hashval) {
		byte SecureHash1[] = new byte[ENCODEDHASH1_LENGTH]; // The maximum size
															// for this buffer
															// is defined
		byte SecureHash2[] = new byte[ENCODEDHASH2_LENGTH]; // The maximum size
															// for this buffer
															// is defined
		byte salt[] = new byte[5]; // max length
		byte interHash[] = new byte[HASH_LENGTH]; // encoded next level.
		byte iterationSalt[] = new byte[SALT_LENGTH]; // iteration salt.
		byte iterationCount[] = new byte[ITERATION_COUNT_LENGTH];
		byte iterationType[] = new byte[CLASS_LENGTH];

		int status = NOERROR;

		status = EncodeHash1(BSAFE_DIGEST_SIZE, digest, SecureHash1); // Take
																		// the
																		// digest
																		// and
																		// encode
																		// to
																		// hash
																		// #1

		if (status != NOERROR)
			return status;

		// Now encode to Hash1, and compare to the input
		if (HashLen > 0 && hashval[0] == '(') { // Lets see what type it is
			if (HashLen == SecureHash1.length
					&& ((hashval[1] >= '0' && hashval[1] <= '9') || (hashval[1] >= 'A' && hashval[1] <= 'F'))) {
				for (int x = 0; x < HashLen; x++) // Compare each one
				{
					if (hashval[x] != SecureHash1[x]) {
						status = ERR_SECURE_BADPASSWORD;
						break;
					}
				}
				if (status == NOERROR)
					return (status); // Hey it compared!
			} else if (HashLen == ENCODEDHASH2_LENGTH && hashval[1] == 71) {
				status = ExtractSalt(HashLen, hashval, salt); // Ok, extract out
																// the salt from
																// the hash
				if (status == NOERROR) {
					status = EncodeHash2(SecureHash1.length, SecureHash1,
							salt.length, salt, SecureHash2); // Ok we got the
																// salt, lets
																// encode the
																// input
					if (status == NOERROR) {
						for (int x = 0; x < SecureHash2.length; x++) // Compare
																		// each
																		// one
						{
							if (SecureHash2[x] != hashval[x]) {
								status = ERR_SECURE_BADPASSWORD;
								break;
							}
						}
						if (status == NOERROR)
							return (status); // Hey it compared!
					}
				}
			} else if (HashLen == HASH_LENGTH && hashval[1] == 72) {
				// ok we got a hash, lets getout the 'salt' the iteration count
				// and the hash type.
				status = ExtractSaltIterationCountAndHashType(HashLen, hashval,
						iterationSalt, iterationCount, iterationType); // Ok,
																		// extract
																		// out
																		// the
																		// salt
																		// from
																		// the
																		// hash
				// ok, lets encode hash 1 with the iterationSlat.
				if (status == NOERROR) {
					status = EncodeHash2(SecureHash1.length, SecureHash1, 5,
							iterationSalt, SecureHash2); // Ok we got the salt,
															// lets encode the
															// input
					if (status == NOERROR) {
						// ok, lets encode this now.
						status = EncodeHash3(SecureHash2.length, SecureHash2,
								BSAFE_DIGEST_SIZE, iterationSalt,
								iterationCount, iterationType, interHash);

						if (status != NOERROR) // ok, we couldn't encode it
							return ERR_SECURE_BADPASSWORD;

						// ok, now lets compare these two here.
						for (int x = 0; x < interHash.length; x++) // Compare
																	// each one
						{
							if (interHash[x] != hashval[x]) {
								status = ERR_SECURE_BADPASSWORD;
								System.out.println("bad value at character= "
										+ x);
								break;
							}
						}
						if (status == NOERROR) {
							return (status); // Hey it compared!
						}
					}
				}
			} else
				status = ERR_SECURE_BADPASSWORD;
		} else
			status = ERR_SECURE_BADPASSWORD; // Didn't start with '( . . .

		return status;
	}

	/**
	 * ***********************************************************************
	 * ********
	 * 
	 * Name: EncodeHash1
	 * 
	 * This will take the digest and return the first hashed value
	 * 
	 * Returns - 0, means things when ok, error otherwise.
	 * ************************************************************************
	 * *******
	 */
	private int EncodeHash1(int mdlen, byte SecureHash[], byte output[]) {
		StringBuffer res = new StringBuffer(ENCODEDHASH1_LENGTH); // The maximum
																	// size for
																	// this
																	// buffer is
																	// defined

		if (mdlen != BSAFE_DIGEST_SIZE) { // Um, we got an incompatable size
			return ERR_BSAFE_MDLENGTH;
		}

		res.append('(');
		for (int x = 0; x < mdlen; x++) {
			String digit = Integer.toHexString(SecureHash[x] & 0x00ff).toUpperCase();

			if (digit.length() == 1) // Need a leading zero, so pad as neeeded
				res.append("0");

			res.append(digit);
		}
		res.append(')');

		try {
			// Now copy the string to the return array
			byte rc[] = res.toString().getBytes("UTF8");

			System.arraycopy(rc, 0, output, 0, rc.length);
		} catch (UnsupportedEncodingException e) {
			System.out.println("EncodeHash1::" + e.getMessage());
		}

		return NOERROR;
	}

	/**
	 * ***********************************************************************
	 * ********
	 * 
	 * Name: EncodeHash2
	 * 
	 * This function encodes the 'hash1' array type. Takes a clear text hash, a
	 * salt and encodes to a string
	 * 
	 * Returns - 0, means things when ok, error otherwise.
	 * ************************************************************************
	 * *******
	 */

	private int EncodeHash2(int valLen, byte[] val, int saltLen, byte[] salt,
			byte[] hash2) {
		int status = NOERROR;
		byte wsbuf[] = new byte[40];
		byte wsdig[] = new byte[BSAFE_DIGEST_SIZE];

		if (valLen != ENCODEDHASH1_LENGTH)
			return ERR_BSAFE_MDLENGTH;

		if (saltLen != 5)
			return ERR_BSAFE_MDLENGTH;

		System.arraycopy(salt, 0, wsbuf, 0, saltLen);
		System.arraycopy(val, 0, wsbuf, saltLen, valLen);
		digestObj.PasswordDigest(saltLen + valLen, wsbuf, wsdig); // Get a MD5
																	// digest for
																	// the
																	// buffer
		System.arraycopy(wsdig, 0, wsbuf, saltLen, BSAFE_DIGEST_SIZE);
		wsbuf[3] = (byte) (wsbuf[3] + '\004');

		// now we have to do the printable conversion
		hash2[0] = '(';
		hash2[1] = 'G'; // To indicate the salted hash type
		int iBitBuffer, iBufferLength, DigLen, iOutputPos;

		iBitBuffer = 0;
		iBufferLength = 0;
		DigLen = 0;

		for (iOutputPos = 2; iOutputPos < 21; ++iOutputPos) {
			int iTemp;

			if (iBufferLength < 6) {
				iBitBuffer = (iBitBuffer << 8) + (wsbuf[DigLen++] & 0xff);
				iBufferLength += 8;
			}

			iTemp = iBitBuffer >> (iBufferLength - 6);
			iBitBuffer -= iTemp << (iBufferLength - 6);
			iBufferLength -= 6;

			if (iTemp < 10)
				hash2[iOutputPos] = (byte) ('0' + iTemp);
			else if (iTemp < 36)
				hash2[iOutputPos] = (byte) ('A' + iTemp - 10);
			else if (iTemp < 62)
				hash2[iOutputPos] = (byte) ('a' + iTemp - 36);
			else if (iTemp == 62)
				hash2[iOutputPos] = '+';
			else
				hash2[iOutputPos] = '/';

		}
		hash2[21] = ')';

		return status;
	}

	/**
	 * ***********************************************************************
	 * ********
	 * 
	 * Name: EncodeHash3
	 * 
	 * This function takes input of a string, salt, iteration count and hash
	 * type to encode.
	 * 
	 * Returns - 0, means things when ok, error otherwise.
	 * ************************************************************************
	 * *******
	 */

	private int EncodeHash3(int valLen, byte[] val, int saltTemplen,
			byte[] salt, byte[] iter, byte[] typ, byte[] hash3) {

		AtomicInteger status = new AtomicInteger(NOERROR);
		byte acInterHash[] = new byte[64]; // 512 bits
		byte encHash2[] = new byte[HASH_LENGTH]; // encoded

		int iBitBuffer, iBufferLength, DigLen, iOutputPos;

		if (valLen != ENCODEDHASH2_LENGTH)
			return ERR_BSAFE_MDLENGTH;

		// now, encode these as a binary array.
		String iterStr = new String(iter,StandardCharsets.UTF_8);
		int intiter = Integer.parseInt(iterStr.substring(0, iterStr.length()));

		// now lets do the PBKDF2 stuff.
		// the overall strategy here will be to turn this into a binary string
		// and save the results from that.
		char tohash[] = new char[val.length];
		for (int x = 0; x < val.length; x++)
			tohash[x] = (char) (val[x] & 0x00ff);

		byte encval[] = jhashPassword(tohash, salt, intiter, 160, typ, status); // 160
																				// bit
																				// hash
		if (status.get() != NOERROR) {
			return status.get();
		}

		// lets add the salt, iteration count, type and derived key together
		System.arraycopy(salt, 0, encHash2, 0, salt.length);
		System.arraycopy(iter, 0, encHash2, salt.length, iter.length);
		System.arraycopy(typ, 0, encHash2, salt.length + iter.length, typ.length);
		System.arraycopy(encval, 0, encHash2, salt.length + iter.length + typ.length, SHA1_DIGEST_SIZE);
		// ok, so we need to "bump" characeter 3

		encHash2[3] = (byte) (encHash2[3] + '\004');

		// now we have to do the printable conversion
		hash3[0] = '(';
		hash3[1] = 'H'; // To indicate PBKDF2 function
		iBitBuffer = 0;
		iBufferLength = 0;
		DigLen = 0;

		for (iOutputPos = 2; iOutputPos < 50; ++iOutputPos) {
			int iTemp;

			if (iBufferLength < 6) {
				iBitBuffer = (iBitBuffer << 8) + (encHash2[DigLen++] & 0xff);
				iBufferLength += 8;
			}

			iTemp = iBitBuffer >> (iBufferLength - 6);
			iBitBuffer -= iTemp << (iBufferLength - 6);
			iBufferLength -= 6;

			if (iTemp < 10)
				hash3[iOutputPos] = (byte) ('0' + iTemp);
			else if (iTemp < 36)
				hash3[iOutputPos] = (byte) ('A' + iTemp - 10);
			else if (iTemp < 62)
				hash3[iOutputPos] = (byte) ('a' + iTemp - 36);
			else if (iTemp == 62)
				hash3[iOutputPos] = '+';
			else
				hash3[iOutputPos] = '/';

		}

		hash3[50] = ')';

		return status.get();

	}
	
	
	private byte[] jhashPassword(char[] chars, byte[] salt, int iterations, int bitlength, byte[] typ, AtomicInteger error)
    {
        byte[] hashedPassword = new byte[0];
        error.getAndSet(1); // stays an error until the key has been derived
    
        String SecterKeyFactoryengine = "";
        
        try
        {
        switch(typ[1])
        {
            case '2': // SHA1
                SecterKeyFactoryengine = "PBKDF2WithHmacSHA1";
                break;
                
            case '3': // SHA256
                SecterKeyFactoryengine = "PBKDF2WithHmacSHA256";
                break;
                
            case '4': // SHA512
                SecterKeyFactoryengine = "PBKDF2WithHmacSHA512";
                break;
                
            default:
                return hashedPassword;
        }
                
        SecretKeyFactory f = SecretKeyFactory.getInstance(SecterKeyFactoryengine);
		KeySpec ks = new PBEKeySpec(chars, salt, iterations, bitlength);
		SecretKey s = f.generateSecret(ks);
		hashedPassword = s.getEncoded();
		
		error.getAndSet(NOERROR);
		return hashedPassword;
		
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e)
        {
            throw new RuntimeException(e);
        }
    }


	/**
	 * ***********************************************************************
	 * ********
	 * 
	 * Name: ExtractSalt
	 * 
	 * This function will read an hashed item and extract the salt value.
	 * 
	 * Returns - 0, means things when ok, error otherwise.
	 * ************************************************************************
	 * *******
	 */

	private int ExtractSalt(int HashLen, byte[] hashval, byte[] salt) {

		int x;
		byte c;
		int ndx;

		int iBitBuffer, iBufferLength;

		iBitBuffer = 0;
		iBufferLength = 0;

		if (HashLen != ENCODEDHASH2_LENGTH) {
			return ERR_BSAFE_MDLENGTH;
		}

		if (hashval[0] != '(') {
			return ERR_BSAFE_MDLENGTH;
		}

		if (hashval[1] != 'G') {
			return ERR_BSAFE_MDLENGTH;
		}

		if (hashval[21] != ')') {
			return ERR_BSAFE_MDLENGTH;
		}

		// decoding starts after the "(G" prefix
		for (x = 2, ndx = 2; x < 5 + 2; x++) {
			while (iBufferLength < 8) {
				c = hashval[ndx++];

				iBitBuffer = iBitBuffer << 6;
				if (c >= '0' && c <= '9')
					iBitBuffer += c - '0';
				else if (c >= 'A' && c <= 'Z')
					iBitBuffer += c - 'A' + 10;
				else if (c >= 'a' && c <= 'z')
					iBitBuffer += c - 'a' + 36;
				else if (c == '+')
					iBitBuffer += 62;
				else if (c == '/')
					iBitBuffer += 63;
				else {
					return ERR_BSAFE_MDLENGTH;
				}

				iBufferLength += 6;
			}

			salt[x - 2] = (byte) (iBitBuffer >> (iBufferLength - 8));
			iBitBuffer -= salt[x - 2] << (iBufferLength - 8);
			iBufferLength -= 8;
		}

		// now wee need to back off the character of the salt 3
		salt[3] = (byte) (salt[3] - '\004');

		return NOERROR;
	}

	/**
	 * ***********************************************************************
	 * ********
	 * 
	 * Name: ExtractSaltIterationCountAndHashType
	 * 
	 * This function will read an hashed item and extract the salt, iteration
	 * count and hash type values.
	 * 
	 * Returns - 0, means things when ok, error otherwise.
	 * ************************************************************************
	 * *******
	 */

	private int ExtractSaltIterationCountAndHashType(int HashLen,
			byte[] hashval, byte[] salt, byte[] iteration, byte[] hashtype) {

		int x;
		byte c;
		int ndx;
		int iBitBuffer, iBufferLength;

		iBitBuffer = 0;
		iBufferLength = 0;

		if (HashLen != HASH_LENGTH) {
			return ERR_BSAFE_MDLENGTH;
		}

		if (hashval[0] != '(') {

			return ERR_BSAFE_MDLENGTH;
		}

		if (hashval[1] != 'H') {

			return ERR_BSAFE_MDLENGTH;
		}

		if (hashval[50] != ')') {

			return ERR_BSAFE_MDLENGTH;
		}

		// decoding starts after the "(H" prefix
		for (x = 2, ndx = 2; x < SALT_LENGTH + 2; x++) {
			while (iBufferLength < CHAR_SIZE) {
				c = hashval[ndx++];

				iBitBuffer = iBitBuffer << 6;
				if (c >= '0' && c <= '9')
					iBitBuffer += c - '0';
				else if (c >= 'A' && c <= 'Z')
					iBitBuffer += c - 'A' + 10;
				else if (c >= 'a' && c <= 'z')
					iBitBuffer += c - 'a' + 36;
				else if (c == '+')
					iBitBuffer += 62;
				else if (c == '/')
					iBitBuffer += 63;
				else {
					return ERR_BSAFE_MDLENGTH;
				}

				iBufferLength += 6;
			}

			salt[x - 2] = (byte) (iBitBuffer >> (iBufferLength - CHAR_SIZE));
			iBitBuffer -= salt[x - 2] << (iBufferLength - CHAR_SIZE);
			iBufferLength -= CHAR_SIZE;
		}

		// now wee need to back off the character of the salt 3
		salt[3] = (byte) (salt[3] - '\004');

		for (x = 0; x < ITERATION_COUNT_LENGTH; x++) {
			while (iBufferLength < CHAR_SIZE) {
				c = hashval[ndx++];

				iBitBuffer = iBitBuffer << 6;
				if (c >= '0' && c <= '9')
					iBitBuffer += c - '0';
				else if (c >= 'A' && c <= 'Z')
					iBitBuffer += c - 'A' + 10;
				else if (c >= 'a' && c <= 'z')
					iBitBuffer += c - 'a' + 36;
				else if (c == '+')
					iBitBuffer += 62;
				else if (c == '/')
					iBitBuffer += 63;
				else {
					return ERR_BSAFE_MDLENGTH;
				}

				iBufferLength += 6;
			}

			iteration[x] = (byte) (iBitBuffer >> (iBufferLength - CHAR_SIZE));
			iBitBuffer -= iteration[x] << (iBufferLength - CHAR_SIZE);
			iBufferLength -= CHAR_SIZE;
		}
		// now, we are ready to do the hash type
		for (x = 0; x < CLASS_LENGTH; x++) {
			while (iBufferLength < CHAR_SIZE) {
				c = hashval[ndx++];

				iBitBuffer = iBitBuffer << 6;
				if (c >= '0' && c <= '9')
					iBitBuffer += c - '0';
				else if (c >= 'A' && c <= 'Z')
					iBitBuffer += c - 'A' + 10;
				else if (c >= 'a' && c <= 'z')
					iBitBuffer += c - 'a' + 36;
				else if (c == '+')
					iBitBuffer += 62;
				else if (c == '/')
					iBitBuffer += 63;
				else {
					return ERR_BSAFE_MDLENGTH;
				}

				iBufferLength += 6;
			}

			hashtype[x] = (byte) (iBitBuffer >> (iBufferLength - CHAR_SIZE));
			iBitBuffer -= hashtype[x] << (iBufferLength - CHAR_SIZE);
			iBufferLength -= CHAR_SIZE;

		}

		return NOERROR;
	}

	private MessageDigest digestObj = new MessageDigest();

	private final int BSAFE_DIGEST_SIZE = 16; // Digest size for encoded Hash1,
												// or an MD5 sized digest
	private final int ENCODEDHASH1_LENGTH = 34; // Length of an encoded hash #1
	private final int NOERROR = 0; // No error condition.
	private final int ERR_BSAFE_MDLENGTH = 1; // Wrong MD5 length.
	private final int ERR_SECURE_BADPASSWORD = 2;
	private final byte SEC_hashtype_SHA1HMAC[] = { '0', '2' };
	private final byte SEC_hashtype_SHA256HMAC[] = { '0', '3' };
	private final byte SEC_hashtype_SHA512HMAC[] = { '0', '4' };

	private final int SALT_LENGTH = 16;
	private final int ITERATION_COUNT_LENGTH = 10;
	private final int CLASS_LENGTH = 2;
	private final int CHAR_SIZE = 8;

	private final int SHA1_DIGEST_SIZE = 20; // 160 bits
	private final int ENCODEDHASH2_LENGTH = 22;
	private final int HASH_LENGTH = 51;

	public static void main(String[] args) {
		String pw = "";
		String hash = "";
		VerifyPassword ob = new VerifyPassword();
		String fileName = "output.txt";
		try {
			File f = new File("./");
			System.out.println("looking here " + f.getAbsolutePath() + "for " + fileName);
			FileReader fileReader = new FileReader(fileName);
			BufferedReader br = new BufferedReader(fileReader);
			pw = br.readLine();
			hash = br.readLine();
			br.close();
		} catch (Exception e) {
			System.out.println("Error while reading file:" + e.getMessage());
		}
		boolean ok = ob.verifyUserPassword(pw, hash);
		if (ok != true) {
			System.out.println("compare error ");
		} else {
			System.out.println("Password and hash compared");
		}
	}
}
