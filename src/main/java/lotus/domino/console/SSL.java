package lotus.domino.console;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class deals with files for importing certificates and building truststores 
 * to store all the certificate information.
 * It is not instantiated; all its methods are called statically.
 */
class SSL {
	private boolean cauth;
	private static SSLContext sslctx = null;
	private static boolean consoleIsApplet = false;
	private static Class parentClass; 
	private static String[] enabledCiphers;
	private static String[] supportedCiphers;
	private static String sFileSep = System.getProperty("file.separator");
	public static String CONTROLLER_APP = "s";
	public static String CONSOLE_APP = "c";	
	private static ArrayList<CertificateFileType> readcertificateFileArray;
	
	private SSL(boolean cauth) {
		this.cauth = cauth;
	}

	public static void setConsoleIsApplet(boolean b) {
		consoleIsApplet = b;
	}

	public static void setClassLoader(Class pc) {
		parentClass = pc;
	}
	
	public static boolean strongCiphersAvailable() {
		boolean flag = true;
		int size;
		
		size = 0;
		try {
			size = Cipher.getMaxAllowedKeyLength("AES");
		} catch (Exception e) {e.printStackTrace(); }
		if (size < 256) {
			System.out.println();
			System.out.println("WARNING: Attempting to use AES_256, but the JVM only " +
					"supports a maximum key length of " + size + ".");
			System.out.println("WARNING: The JVM should be upgraded to use " +
					"the JCE unlimited strength jars.");
			System.out.println();
			flag = false;
		}
		return flag;
	}
	
	public static void setCipherList(String[] list) {
		enabledCiphers = new String[list.length];
		enabledCiphers = Arrays.copyOf(list, list.length);
	}
	
	public static void setCertificateInfo(ArrayList<CertificateFileType>  certificateFileArray) {
		readcertificateFileArray = certificateFileArray;
	}
	
	public static String[] getSupportedCipherList() {
		return ((SSLServerSocketFactory)SSLServerSocketFactory.getDefault()).getSupportedCipherSuites();
	}
	
	
	/**
	 * The method buildStore(String alias, String storeName, Object cert, char[] storePass)
	 * takes alias, file name, object and password as input.
	 * Keystores contain either: 
	 *  1) private and public key pair of user certificate along with the 
	 *     signers(A,B,and possibly other CA's) public key certificates,
	 *     each with an associated alias;
	 *  2) certificates (public keys) for other parties. Any such certificate 
	 *     is called a "trusted certificate" by the keystore owner. 
	 *  
	 *     
	 * Format of a Java keystore: 
	 * There are two types of entries allowed in a keystore: 
	 * key entries and trusted certificate entries.
	 * 
	 * 1) A key entry contains: 
	 * (1) the owner's private key, and 
	 * (2) the corresponding certificate chain.
	 * Key entries store the number of certificates that (transitively) 
	 * certify the corresponding public key. 
	 * 
	 *         
	 * 2) A trusted certificate entry does not contain a private key, 
	 *    only a single, trusted certificate.
	 */
	
	private static void buildStore(String alias, String storeName, Object cert, char[] storePass) {
		InputStream is;
		try {
			KeyStore ks;
			String fn = "." + sFileSep + storeName;
			File storefile = new File(fn);
			is = null;
			if (storefile.exists() || (storefile.length() != 0)) {			
				is = new FileInputStream(fn);
			}
			ks = KeyStore.getInstance("PKCS12");
			ks.load(is, storePass);
			/* If existing alias already present, replace with the new one*/
			if (ks.containsAlias(alias)) {
				System.out.println("keystore contains alias already, replacing with the new one.");
				ks.deleteEntry(alias);
			}
			if(cert instanceof java.security.KeyStore.PrivateKeyEntry) {
				KeyStore.PasswordProtection protParam = new KeyStore.PasswordProtection(storePass);
				KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) cert;
				ks.setEntry(alias, pkEntry,protParam);
			}
			else if(cert instanceof java.security.cert.X509Certificate)
			{
				ks.setCertificateEntry(alias, (java.security.cert.X509Certificate) cert);
			}
			else if(cert instanceof java.security.KeyStore.TrustedCertificateEntry)
			{
				KeyStore.TrustedCertificateEntry trEntry = (KeyStore.TrustedCertificateEntry)cert;
				ks.setEntry(alias, trEntry, null);
			} else {
				System.out.println("Buildstore can not add to a store"+alias);
			}
			FileOutputStream os = new FileOutputStream(fn);
			ks.store(os, storePass);
			os.close();
		} catch (Exception e) {e.printStackTrace(); }
	}
	
	 
	/**
	* Imports pending certificate files into the on-disk keystore/truststore,
	* then loads both stores (or the bundled default) and builds the SSL context.
	**/
	
	private static void initSSLContext(String type) {
		if (sslctx != null) {  //if we already have an sslctx, return
			return;
		}

		if (!strongCiphersAvailable())
			return;

		try {
			InputStream is;
			char storepass[] = "CHANGE_ME".toCharArray();
			String tstoreFilename = "jconsole"+"_"+type+"_"+"ts"+".p12";
			String disk_keyfile = "jconsole"+"_"+type+"_"+"ks"+".p12";
			String algType = null;
			if (System.getProperty("java.vm.vendor").regionMatches(true, 0, "Sun", 0, 3) || System.getProperty("java.vm.vendor").regionMatches(true, 0, "Oracle", 0, 6)) {
				algType = "SunX509";
			} else if (System.getProperty("java.vm.vendor").regionMatches(true, 0, "Eclipse OpenJ9", 0, 14)) {
				algType = "PKIX";
			}
			else {
				algType = "IbmX509";
			}

			int certFileCount = readcertificateFileArray.size();
			for (CertificateFileType  currCertificate : readcertificateFileArray) {
				if (currCertificate.imported()) {
					certFileCount--; //ignore already imported file for count.
					continue;
				}
				String fn = "."+sFileSep+currCertificate.fileName();
				File certFile = new File(fn);
				if((certFile.exists()) || (certFile.length() != 0)) { 

					is = new FileInputStream(certFile);
					KeyStore ks = null;
					char[] passphrase = null;
					KeyStore.PasswordProtection param = null;
					
					ks = KeyStore.getInstance("PKCS12");
					String password = currCertificate.filePassword();
						
					char[] cfinp = password.toCharArray();
					
					ks.load(is, cfinp);
					
					passphrase = password.toCharArray();
					param = new KeyStore.PasswordProtection(passphrase);						
					
					for(Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ){
						
						String alias = e.nextElement();
						
						if (ks.isKeyEntry(alias)) {
							KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, param);
							if (keyEntry == null)
								continue;
							
							//call build keystore here
							buildStore(alias, disk_keyfile, keyEntry, storepass);
							Certificate[] certChain = keyEntry.getCertificateChain();
							
							if (certChain == null)
								continue;						
							
							for(int i = 0; i < certChain.length; i++) {
	
								X509Certificate cert = (X509Certificate) certChain[i];
	
								if (cert.getBasicConstraints() < 0)
									continue;
								
								//call build trust store
								buildStore(alias, tstoreFilename, cert, storepass);								
							}
						} else if(ks.isCertificateEntry(alias)){
							KeyStore.TrustedCertificateEntry trEntry = (KeyStore.TrustedCertificateEntry) ks.getEntry(alias, null);
							
							if(trEntry == null)
								continue;
							
							//call build truststore
							buildStore(alias, tstoreFilename, trEntry, storepass);
							
						}
					}
					currCertificate.imported(true);
					String bkpfn = certFile.getPath() + ".old";
						File certFileBackup = new File(bkpfn);
						if (certFileBackup.exists()) {
							certFileBackup.delete();
						}
						if (!certFile.renameTo(certFileBackup)) {
							System.out.println(" unable to create backup "+certFileBackup.getPath());
						}	
				} else {
					System.out.println("Certificate file entered does not exist"+fn);
				}
			}
			System.out.println("Files imported = " + certFileCount);
			
			/** Truststore initialization**/
			is = null;
			String inptruststore = "."+sFileSep+tstoreFilename;
			File tstorefile = new File(inptruststore);
			KeyStore ts;
			TrustManagerFactory tmf;

			if ((tstorefile.exists()) && (tstorefile.length() != 0)) {
				ts = KeyStore.getInstance("PKCS12");
		        is = new FileInputStream(tstorefile);
			} else {
				ts = KeyStore.getInstance("jks");
				is = parentClass.getResourceAsStream("/jconsole.jks");
				if (is == null) {
					System.out.println("Could NOT read default jconsole.jks file");
					return;
				}
			}
			//create a new trust manager factory
			ts.load(is, storepass);
			tmf = TrustManagerFactory.getInstance(algType);
			tmf.init(ts);
			
			/**Keystore initialization**/
			is = null;
			String inpkeystore = "."+sFileSep+disk_keyfile;
			File kstore = new File(inpkeystore);
			KeyStore ks;
			if ((kstore.exists()) && (kstore.length() != 0)) {
				ks = KeyStore.getInstance("PKCS12");
				is = new FileInputStream(kstore);
			} else {
				ks = KeyStore.getInstance("jks");
				is = parentClass.getResourceAsStream("/jconsole.jks");
				if (is == null) {
					System.out.println("Could NOT read default jconsole.jks file");
					return;
				}
			}
			ks.load(is, storepass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algType);
			kmf.init(ks, storepass);
			
			sslctx = SSLContext.getInstance("TLS");
			sslctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	    } catch (Exception e) {
	    	sslctx = null;
	    	e.printStackTrace();
	    } 
	 
	}
	 
	 
	public static SSLServerSocket createServerSocket(int port, int backlog, InetAddress inetaddress) throws IOException {
		
		initSSLContext(CONTROLLER_APP);
		if(sslctx == null)
			return null;
		
		SSLServerSocketFactory sslserversocketfactory = sslctx.getServerSocketFactory();
		 
		SSLServerSocket sslserversocket = null;
		if (inetaddress.isLoopbackAddress())
			inetaddress = null;
		
		try {
			sslserversocket = (SSLServerSocket) sslserversocketfactory.createServerSocket(port, backlog, inetaddress);
			//require client_auth
			sslserversocket.setNeedClientAuth(true);
		}
		catch (IOException ioe) {
			System.out.println("createServerSocket="+ioe.getMessage());
			throw ioe;
		}
		return sslserversocket;		
	}
	 
		
	public static SSLSocket getServerSocket (SSLServerSocket sslserversocket) throws IOException {
		 SSLSocket sslsock = null;
		 try {
	        sslsock = (SSLSocket) sslserversocket.accept();
	        sslsock.setEnabledProtocols(new String[] {"TLSv1.2"});
	        sslsock.setEnabledCipherSuites(enabledCiphers);
	        sslsock.addHandshakeCompletedListener(new SimpleHandshakeListener(CONTROLLER_APP, null, sslsock));
	        sslsock.startHandshake();
	    } catch (IOException ioe) {
	    	if(sslsock != null) 
	    		try { sslsock.close(); } catch(IOException e) {}
	    	sslsock = null;
	    	throw ioe;
	    }
		 return sslsock;
	}
		
	public static SSLSocket getClientSocket(String s, int port, InetAddress localAddr, int localport) throws IOException {
		 initSSLContext(CONSOLE_APP);
		 if (sslctx == null)
			 return null;
		 SSLSocketFactory sslSocketFactory = sslctx.getSocketFactory();
		 SSLSocket socket = null;
		
		 try {
			 socket = (SSLSocket)sslSocketFactory.createSocket(s, port, localAddr, localport);

			 socket.setEnabledProtocols(new String[] {"TLSv1.2"});
			 socket.setEnabledCipherSuites(enabledCiphers);
			 socket.addHandshakeCompletedListener(new SimpleHandshakeListener(CONSOLE_APP, s, socket));
			 //act as the client side of the handshake
			 socket.setUseClientMode(true); 
		 	   	
		 	socket.startHandshake(); 
		 	System.out.println("ClientSide: established protocol: " + socket.getSession().getProtocol());
		 } 
		 catch (IOException ioe) {
			 System.out.println ("getClientSocket="+ioe.toString());
			 ioe.printStackTrace();
			 if(socket != null) 
		    	try { socket.close(); } catch(IOException e) {}
			 socket = null;
			 throw ioe;
		 }
		 return socket;
	}
}
