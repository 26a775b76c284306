/*
 * Checks the console's own tools: a periodic command queues its text on the session's command
 * stack while it is started, a command for a server with no session is never queued, the recent
 * servers, groups and auto-connect settings survive a save and a new console, and the number field
 * keeps only digits. setUp points the dconsole.ini system property at a file in a fresh temp
 * directory, and tearDown puts the old value back, so the tests never touch the usual settings
 * file.
 */
package lotus.domino.console;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// the rules of the console's tools: periodic commands, the recent servers and auto-connect settings in dconsole.ini
public class ConsoleToolsTest {

	private File ini;
	private ControllerInfo ci;

	/**
	 * Value of the dconsole.ini property before the test, or the plain name when it was unset,
	 * which tearDown restores so later tests in the same JVM see the usual path.
	 */
	private String iniBefore;

	@Before
	public void setUp() throws Exception {
		// A new temp directory for each test means the settings file is absent unless the test
		// writes it.
		ini = Files.createTempDirectory("dconsole").resolve("dconsole.ini").toFile();
		iniBefore = System.getProperty("dconsole.ini", "dconsole.ini");
		System.setProperty("dconsole.ini", ini.getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("dconsole.ini", iniBefore);
	}

	// the next command queued for the session's controller, or null after millis
	private String sent(long millis) throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			// The pop runs on a worker thread so that get can bound the wait; a timeout means
			// nothing was queued within millis, and the method returns null.
			return ((BinaryMsgFormat)pool.submit(() -> ci.cmdStack().popObject()).get(millis, TimeUnit.MILLISECONDS)).data;
		} catch (TimeoutException e) {
			return null;
		} finally {
			pool.shutdownNow();
			pool.awaitTermination(5, TimeUnit.SECONDS);	// its worker takes no later command
		}
	}

	// a console with a session of Srv1/Acme (the ci) and its started periodic command "show server" for srvr
	private PeriodicCmd periodic(int port, String srvr, int delay) throws Exception {
		DominoConsole dc = new DominoConsole();
		ServerMap sm = new ServerMap();
		sm.sname("Srv1/Acme");
		// The session is registered under the server name Srv1/Acme, which is how a periodic
		// command for that server finds ci.
		ci = dc.addController(sm, "127.0.0.1", port, new Socket());
		PeriodicCmd pc = new PeriodicCmd(dc, "pcmd0");
		pc.srvr(srvr);
		pc.cmd("show server");
		// An initial delay of 0 sends the first command at once; a delay of 1 gives the roughly
		// one-second gap checked below, and a delay of 0 runs the command once.
		pc.idelay(0);
		pc.delay(delay);
		pc.start();
		return pc;
	}

	@Test
	public void periodicCommandRunsWhileStartedAndStartsAgainAfterStop() throws Exception {
		PeriodicCmd pc = periodic(27098, "Srv1/Acme", 1);
		assertEquals("show server", sent(500));
		// The clock starts after the first command is taken, so a gap of at least 900 ms shows the
		// one-second interval with some slack for timing.
		long t = System.currentTimeMillis();
		assertEquals("show server", sent(2000));
		assertTrue("after its interval", System.currentTimeMillis() - t >= 900);
		pc.stop();
		assertFalse(pc.isRunning());
		// 1500 ms is longer than one interval, so a command that was still scheduled would show up
		// here.
		assertNull("nothing after stop", sent(1500));

		// edited and started again, as the dialog does
		pc.cmd("show tasks");
		pc.start();
		assertEquals("show tasks", sent(1000));
		assertTrue(pc.isRunning());
		pc.stop();
	}

	@Test
	public void commandOfAServerWithoutSessionIsNotSent() throws Exception {
		PeriodicCmd pc = periodic(27097, "Srv2/Acme", 0);	// once
		// No controller here has the name Srv2/Acme, so nothing is queued, and as a one-shot
		// command it has stopped by now.
		assertNull(sent(800));
		assertFalse(pc.isRunning());
	}

	@Test
	public void recentServersAndAutoConnectSettingsOutliveARestart() throws Exception {
		// These settings are written first and must reappear at the head of the saved file;
		// AutoConnectServers=2 caps the recent list at two entries.
		ControllerRun.write(ini.getParentFile(), ini.getName(), "[DominoConsole]\n\nLocalHost=127.0.0.1:27096\n"
				+ "User_Selected_Cipher=TLS_AES_128_GCM_SHA256\nAutoConnect=false\nAutoConnectServers=2\n");
		DominoConsole dc = new DominoConsole();
		dc.loggedIn("a", "127.0.0.1", 27096, "Srv1/Acme:Linux:T:ACME", "localAdmin", "localAdmin");
		dc.loggedIn("b", "host2", 2050, "Srv2/Acme:Linux:T:ACME", "Jane, Admin", "secret");
		// A second login to Srv1 does not add a duplicate; after four logins the cap of 2 leaves
		// the last two distinct servers, Srv1 then Srv3.
		dc.loggedIn("a", "127.0.0.1", 27096, "Srv1/Acme:Linux:T:ACME", "localAdmin", "localAdmin");
		dc.loggedIn("c", "host3", 2051, "Srv3/Acme:Linux:T:ACME", "Jane, Admin", "secret");
		assertEquals("only the latest 2 are kept", "[Srv1/Acme, Srv3/Acme]", dc.getMostRecentConnectedServers().toString());
		GroupMap g = new GroupMap("Mine");
		g.addMember("Srv1/Acme");
		g.addMember("Srv3/Acme");
		dc.addGroup(g);
		// The temporary group is not saved, which is why the reloaded map below holds only Mine.
		dc.addGroup(new GroupMap(GroupDialog.TMP_GROUP_NAME + 7, GroupMap.TEMP_GROUP));
		dc.saveConfig();

		String text = ControllerRun.read(ini);
		assertTrue("the controller's and the other settings stay", text.startsWith("[DominoConsole]\n\nLocalHost=127.0.0.1:27096\n"
				+ "User_Selected_Cipher=TLS_AES_128_GCM_SHA256\n"));
		assertFalse("no password is kept", text.contains("secret"));
		// indexOf equals lastIndexOf only when AutoConnect= occurs once, so the save rewrites the
		// setting rather than appending a copy; AutoConnectServers= does not match this text.
		assertEquals("each setting once", text.indexOf("AutoConnect="), text.lastIndexOf("AutoConnect="));

		DominoConsole next = new DominoConsole();
		assertEquals("[Srv1/Acme, Srv3/Acme]", next.getMostRecentConnectedServers().toString());
		ServerMap s3 = next.getServerMap("Srv3/Acme");
		assertEquals("host3", s3.hostname());
		assertEquals(2051, s3.sport());
		assertEquals("Jane, Admin", s3.uname());
		assertNull(s3.passwd());
		assertEquals("[Srv1/Acme, Srv3/Acme]", ((GroupMap)next.getGmap().get("Mine")).getMembers().toString());
		assertEquals(1, next.getGmap().size());
		next.autoConnect(null);
		// With AutoConnect=false, autoConnect starts no AutoConnect thread; the check scans every
		// live thread in the JVM.
		assertFalse("auto-connect is off", Thread.getAllStackTraces().keySet().stream().anyMatch(th -> th instanceof AutoConnect));
	}

	@Test
	public void numberFieldTakesDigitsOnlyAndIsNeverEmpty() {
		JNumberField f = new JNumberField(10);
		assertEquals("0", f.getText());
		// Non-digits are dropped, so "1a2 3-" becomes 123, and the 14-digit entry is cut to its
		// first 9 digits, which always fit in an int.
		f.setText("1a2 3-");
		assertEquals("123", f.getText());
		f.setText("12345678901234");
		assertEquals("an int", "123456789", f.getText());
		assertEquals(123456789, Integer.valueOf(f.getText()).intValue());
	}
}
