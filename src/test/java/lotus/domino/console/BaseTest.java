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
		assertEquals("Password and hash compared", runVerify("secret\n" + hash + "\n"));
		assertEquals("compare error", runVerify("wrong\n" + hash + "\n"));
	}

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
		producer.join(300);
		assertTrue("push waits while full", producer.isAlive());
		assertEquals("a", stack.popObject());
		producer.join(2000);
		assertFalse(producer.isAlive());
		assertEquals("b", stack.popObject());
		assertEquals("c", stack.popObject());
	}
}
