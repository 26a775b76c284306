/*
 * Tests two pieces on their own. The password check runs as a separate JVM over an output.txt
 * written into a fresh temporary directory. The ObjectStack test checks first-in-first-out order
 * with a producer thread held while the stack is full.
 */
package lotus.domino.console;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class BaseTest {

	// VerifyPassword's own check, as an administrator's password in admindata.xml is checked
	@Test
	public void verifyPasswordMainComparesHashOfOutputTxt() throws Exception {
		String hash = ControllerRun.hash("secret");
		// The verdict is the last line VerifyPassword prints; the same hash with a wrong password
		// gives the compare error.
		assertEquals("Password and hash compared", runVerify("secret\n" + hash + "\n"));
		assertEquals("compare error", runVerify("wrong\n" + hash + "\n"));
		// A password that itself starts with a parenthesis must still be compared as plain text,
		// since the salted form built by saltedHash also starts with one.
		assertEquals("Password and hash compared", runVerify("(paren\n" + ControllerRun.hash("(paren") + "\n"));
		assertEquals("Password and hash compared", runVerify("secret\n" + saltedHash("secret", "s4lt!") + "\n"));
	}

	// "(G" + 19 characters of 6 bits + ")": the salt's 5 bytes (the fourth plus 4), then the digest of salt
	// and plain hash
	private static String saltedHash(String password, String salt) throws Exception {
		byte[] b = new byte[21];
		System.arraycopy(salt.getBytes(), 0, b, 0, 5);
		java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
		md5.update(salt.getBytes());
		System.arraycopy(md5.digest(ControllerRun.hash(password).getBytes()), 0, b, 5, 16);
		b[3] += 4;
		// The 21 bytes are read as one unsigned 168-bit number. Character i takes the six bits
		// above bit 168 - 6i, so the first comes from bits 167..162 and the nineteenth from bits
		// 59..54.
		java.math.BigInteger bits = new java.math.BigInteger(1, b);
		StringBuilder h = new StringBuilder("(G");
		for (int i = 1; i <= 19; i++)
			h.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+/".charAt(bits.shiftRight(168 - 6 * i).intValue() & 63));
		return h.append(')').toString();
	}

	/**
	 * Runs VerifyPassword's main in a child JVM with the test's class path, working in the
	 * temporary directory so it finds output.txt there; stderr is merged, and the last line of the
	 * trimmed output is returned.
	 */
	private String runVerify(String outputTxt) throws Exception {
		File dir = Files.createTempDirectory("verify").toFile();
		ControllerRun.write(dir, "output.txt", outputTxt);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "lotus.domino.console.VerifyPassword")
				.directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		String[] lines = out.trim().split("\n");
		return lines[lines.length - 1].trim();
	}

	// add-on byte streams and shell commands keep their order, and a full stack holds its producer
	@Test
	public void objectStackIsABoundedFifo() throws Exception {
		ObjectStack stack = new ObjectStack(2);
		stack.pushObject("a");
		stack.pushObject("b");
		Thread producer = new Thread(() -> {
			try {
				stack.pushObject("c");
			} catch (InterruptedException e) {
			}
		});
		producer.start();
		// The 300 ms join only gives the producer time to block; it should still be alive, because
		// the stack of capacity 2 already holds a and b.
		producer.join(300);
		assertTrue("push waits while full", producer.isAlive());
		assertEquals("a", stack.popObject());
		producer.join(2000);
		assertFalse(producer.isAlive());
		assertEquals("b", stack.popObject());
		assertEquals("c", stack.popObject());
	}
}
