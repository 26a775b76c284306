package lotus.domino.console;

import java.security.NoSuchAlgorithmException;

// the password digest of VerifyPassword: MD5, 16 bytes

class MessageDigest {

	public static final int DIGEST_SIZE = 16;

	// writes the digest of in[0..len) into out[0..16)
	public void PasswordDigest(int len, byte[] in, byte[] out) {
		try {
			java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
			md5.update(in, 0, len);
			System.arraycopy(md5.digest(), 0, out, 0, DIGEST_SIZE);
		} catch (NoSuchAlgorithmException e) {
			System.out.println("PasswordDigest::" + e.getMessage());
		}
	}
}
