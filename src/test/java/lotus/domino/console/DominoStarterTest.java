package lotus.domino.console;

import static lotus.domino.console.ControllerRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;
import java.util.ResourceBundle;

import org.junit.Assume;
import org.junit.Test;

// The controller runs the Domino server (the stand-in of stubs/) as "<prog>/server -jc" starts it
public class DominoStarterTest {

	private static final ResourceBundle RES = ResourceBundle.getBundle("lotus.domino.console.DomConsole");

	// the job: -c starts the controller without a console, it runs the server, feeds it its commands,
	// quits it on quit and saves dcontroller.ini (keeping the old one as dcontroller1.ini)
	@Test
	public void startRunsTheServerAndQuitSavesTheConfiguration() throws Exception {
		File dir = dataDir("[DController]\nHost_Name=127.0.0.1\nServer_Title=Test title\nCertificate_File=c.p12,pw,keystore\n");
		ControllerRun run = new ControllerRun(dir, "-c", "-ip", "127.0.0.1:21050");
		try {
			assertTrue(run.output(), run.waitFor("port 21050", 20000));
			assertTrue(run.output(), waitForFile(new File(dir, "notes.ini"), "DominoControllerCurrentLog=dcntrlr"));
			assertTrue(new File(dir, "server.pid").exists());
			assertTrue(read(new File(dir, "dconsole.ini")).contains("LocalHost=127.0.0.1:21050"));
		} finally {
			assertEquals(0, run.stop());
		}
		assertTrue("the server was quit, not killed", log(dir).contains("Server shutdown complete"));
		assertFalse(new File(dir, "server.pid").exists());
		String ini = read(new File(dir, "dcontroller.ini"));
		assertTrue(ini, ini.contains("Port_Number=21050") && ini.contains("Server_Title=Test title")
				&& ini.contains("Certificate_File=c.p12,pw,keystore"));
		assertEquals("[DController]\nHost_Name=127.0.0.1\nServer_Title=Test title\nCertificate_File=c.p12,pw,keystore\n",
				read(new File(dir, "dcontroller1.ini")));
		assertFalse(new File(dir, ".jsc_lock").exists());
	}

	// with a display and no -c: the first console (<prog>/jconsole hostname= port=) is run, the server
	// starts once a console has logged in, and that console ends with the controller
	@Test
	public void firstConsoleIsRunAndEndsWithTheController() throws Exception {
		Assume.assumeTrue("needs a display (xvfb-run)", System.getenv("DISPLAY") != null);
		File dir = dataDir("[DController]\nHost_Name=127.0.0.1\n");
		ControllerRun run = new ControllerRun(dir, "-ip", "127.0.0.1:21055");
		try {
			assertTrue(run.output(), waitForLog(dir, "Server started", 1));
			assertTrue(run.output(), run.output().contains("localAdmin"));
			assertTrue(firstConsole().isPresent());
		} finally {
			assertEquals(0, run.stop());
		}
		for (int i = 0; i < 100 && firstConsole().isPresent(); i++)
			Thread.sleep(50);
		assertFalse(firstConsole().isPresent());
	}

	private static Optional<ProcessHandle> firstConsole() {
		return ProcessHandle.allProcesses().filter(p -> p.info().commandLine()
				.map(c -> c.contains("DominoConsole") && c.contains("port=21055")).orElse(false)).findAny();
	}

	// -s: no server; a second instance refuses to start, -sd / -qd start and stop the server of the
	// running controller, -q asks first (n keeps it running, y quits it and its server)
	@Test
	public void secondInstanceSwitchesDriveTheRunningController() throws Exception {
		File dir = dataDir("[DController]\nHost_Name=127.0.0.1\n");
		ControllerRun run = new ControllerRun(dir, "-s", "-c", "-ip", "127.0.0.1:21051");
		try {
			assertTrue(run.output(), run.waitFor("port 21051", 20000));
			ControllerRun second = new ControllerRun(dir, "-c");
			assertTrue(second.output(), second.waitFor(RES.getString("msgStartFailed"), 20000));
			second.send("");
			assertEquals(0, second.waitForExit(10000));
			assertFalse("-s starts no server", new File(dir, "server.pid").exists());

			assertEquals(0, instance(dir, "-sd"));
			assertTrue(waitForLog(dir, "Server started", 1));
			assertEquals(0, instance(dir, "-qd"));
			assertTrue(waitForLog(dir, "Server shutdown complete", 1));
			assertTrue(run.isAlive());
			assertEquals(0, instance(dir, "-sd"));
			assertTrue("started again once stopped", waitForLog(dir, "Server started", 2));

			assertEquals(0, instance(dir, "-q", "n"));
			assertTrue(run.isAlive());
			assertEquals(0, instance(dir, "-q", "y"));
			assertEquals(0, run.waitForExit(20000));
			assertTrue(waitForLog(dir, "Server shutdown complete", 2));
		} finally {
			run.stop();
		}
	}

	// Server_Password= in dcontroller.ini answers the server's password prompt
	@Test
	public void serverPasswordAnswersThePrompt() throws Exception {
		File dir = dataDir("[DController]\nHost_Name=127.0.0.1\nServer_Password=secret\n");
		write(dir, "notes.ini", "StandIn_Password=secret\n");
		ControllerRun run = new ControllerRun(dir, "-c", "-ip", "127.0.0.1:21052");
		try {
			assertTrue(run.output(), waitForLog(dir, "Server started", 1));
			String log = log(dir);
			assertTrue(log, log.contains("Enter password") && !log.contains("Wrong password"));
		} finally {
			run.stop();
		}
	}

	// #restart / #kill / #start domino from a console; a server ending by itself is seen: after it had
	// come up it is started again (fault recovery), after #kill domino it stays down
	@Test
	public void consoleCommandsAndAServerEndingByItself() throws Exception {
		File dir = dataDir("[DController]\nHost_Name=127.0.0.1\n");
		ControllerRun run = new ControllerRun(dir, "-c", "-ip", "127.0.0.1:21053");
		try {
			assertTrue(run.output(), waitForLog(dir, "Server started", 1));
			TestConsole console = new TestConsole("127.0.0.1", 21053).login("localAdmin", "localAdmin");
			long pid1 = pid(dir, 0);

			console.send("#restart domino");
			long pid2 = pid(dir, pid1);
			assertTrue(waitForLog(dir, "Server started", 2));
			assertTrue(log(dir).contains("Server shutdown complete"));

			ProcessHandle.of(pid2).get().destroyForcibly();
			pid(dir, pid2);
			assertTrue("a crashed server is started again", waitForLog(dir, "Server started", 3));

			console.send("#kill domino");
			String notRunning = RES.getString("msgDominoNotRunning");
			String reply = null;
			for (int i = 0; i < 20 && reply == null; i++) {
				console.send("show tasks");
				reply = console.waitFor(notRunning, 500);
			}
			assertNotNull("a killed server stays down", reply);

			console.send("#start domino");
			assertTrue(waitForLog(dir, "Server started", 4));
			console.close();
		} finally {
			run.stop();
		}
	}

	// -svc: a server that ends by itself ends the controller with the server's exit status
	// (the stand-in gives up with status 1 after three wrong passwords)
	@Test
	public void serviceModeEndsWithTheServersExitStatus() throws Exception {
		File dir = dataDir("[DController]\nHost_Name=127.0.0.1\nServer_Password=wrong\n");
		write(dir, "notes.ini", "StandIn_Password=secret\n");
		ControllerRun run = new ControllerRun(dir, "-c", "-svc", "-ip", "127.0.0.1:21054");
		try {
			assertEquals(run.output(), 1, run.waitForExit(20000));
			assertTrue(log(dir).contains("Server startup aborted"));
		} finally {
			run.stop();
		}
	}

	private static File dataDir(String ini) throws Exception {
		File dir = Files.createTempDirectory("dstarter").toFile();
		write(dir, "dcontroller.ini", ini);
		return dir;
	}

	// a second controller instance with a switch; its stdin answers a y/n question
	private static int instance(File dir, String sw, String... answer) throws Exception {
		ControllerRun r = new ControllerRun(dir, sw);
		try {
			for (String a : answer)
				r.send(a);
			return r.waitForExit(30000);
		} finally {
			r.stop();
		}
	}

	// waits for server.pid to name a server other than the one given
	private static long pid(File dir, long other) throws Exception {
		File f = new File(dir, "server.pid");
		for (int i = 0; i < 300; i++) {
			String s = f.exists() ? read(f).trim() : "";
			if (s.length() > 0 && Long.parseLong(s) != other)
				return Long.parseLong(s);
			Thread.sleep(50);
		}
		fail("no new server");
		return 0;
	}

	// waits up to 15 s until the controller's log holds text at least n times
	private static boolean waitForLog(File dir, String text, int n) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (log(dir).split(text, -1).length > n)
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	private static String log(File dir) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (File f : dir.listFiles((d, n) -> n.startsWith("dcntrlr") && n.endsWith(".log")))
			sb.append(read(f));
		return sb.toString();
	}

	private static boolean waitForFile(File f, String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (f.exists() && read(f).contains(text))
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
