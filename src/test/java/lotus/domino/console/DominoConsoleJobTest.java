/*
 * Drives the console window against controllers run as processes. A shared controller on 25050
 * serves the login and command tests, and one more controller on 25051 is started inside the
 * first-console test. The shared data directory sets the server password (domino) in notes.ini and
 * one administrator, Jane Admin, whose password is secret. Each test opens its own console, and
 * all frames are disposed together after the class. Successive login dialogs are told apart by
 * requiring each to differ from the one before.
 */
package lotus.domino.console;

import static lotus.domino.console.ControllerRun.*;
import static lotus.domino.console.GuiSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// the console against real controllers (ControllerRun), driven through its window
public class DominoConsoleJobTest {

	private static ControllerRun controller;
	private static File dataDir;
	/**
	 * Consoles opened by any test stay open until stopController disposes them.
	 */
	private static final List<JFrame> frames = new ArrayList<JFrame>();

	@BeforeClass
	public static void startController() throws Exception {
		assumeDisplay();
		dataDir = Files.createTempDirectory("console").toFile();
		write(dataDir, "dcontroller.ini", "[DController]\nHost_Name=127.0.0.1\nServer_Name=Srv1/Acme\n");
		write(dataDir, "notes.ini", "StandIn_Password=domino\n");
		write(dataDir, "admindata.xml", "<admindata>\n<admins>\n<admininfo>\n<name>Jane Admin</name>\n"
				+ "<password>" + hash("secret") + "</password>\n<rights>4</rights>\n</admininfo>\n</admins>\n"
				+ "<servers domain=\"ACME\">\n</servers>\n<groups>\n</groups>\n</admindata>\n");
		// -s: the server starts on "#start domino", after the console is there to answer its password prompt
		controller = new ControllerRun(dataDir, "-ip", "127.0.0.1:25050", "-c", "-s");
		assertTrue(controller.output(), controller.waitFor("listening on", 30000));
	}

	@AfterClass
	public static void stopController() throws Exception {
		dispose(frames);
		if (controller != null)
			controller.stop();
	}

	private static void waitShown(DominoConsole dc, String text) throws Exception {
		waitUntil("not shown: " + text + "\n" + controller.output(), 15000, () -> dc.output.getText().contains(text));
	}

	private static JDialog dialog(JDialog previous) throws Exception {
		// A retry's dialog counts only if it is not the one already answered.
		return GuiSupport.dialog("login dialog", d -> d != previous);
	}

	@Test
	public void consoleStartedByHandLogsInShowsOutputAndSendsCommands() throws Exception {
		DominoConsole dc = console(frames, false);
		dc.connectController("127.0.0.1", 25050);
		JDialog d = dialog(null);
		login(d, "Jane Admin", "wrong");
		d = dialog(d);
		// The second dialog carries the first refusal's message.
		assertTrue(login(d, "Jane Admin", "secret").contains("The password is not correct."));
		assertTrue(controller.waitFor("User Jane Admin connected", 15000));
		waitUntil("session shown", 15000, () -> dc.cbServers.getItemCount() == 1);

		type(dc.tfInput, "#start domino");
		waitShown(dc, "Enter password");
		// The password prompt switches input to the masked field; its answer must not be echoed as
		// "> domino".
		waitUntil("masked input", 5000, () -> dc.pfInput.isShowing());
		type(dc.pfInput, "domino");
		waitShown(dc, "Server started");
		assertFalse(dc.output.getText().contains("> domino"));

		type(dc.tfInput, "load ftp");
		waitShown(dc, "ftp: started");
		type(dc.tfInput, "#show users");
		waitShown(dc, "Jane Admin");
		type(dc.tfInput, "#disconnect");
		waitShown(dc, "(127.0.0.1:25050) is closed.");
	}

	@Test
	public void loginRefusedThreeTimesGivesUp() throws Exception {
		DominoConsole dc = console(frames, false);
		dc.connectController("127.0.0.1", 25050);
		JDialog d = null;
		for (int i = 0; i < 3; i++)
			login(d = dialog(d), "Jane Admin", "wrong" + i);
		waitShown(dc, "The login failed 3 times.");
		// Leaves the console time to open another dialog; any visible dialog other than the third
		// fails the test.
		Thread.sleep(300);
		for (Window w : Window.getWindows())
			assertFalse("no fourth try", w instanceof JDialog && w != d && w.isShowing());
	}

	@Test
	public void firstConsoleLogsInByItselfAndEndsWithItsController() throws Exception {
		// No admindata.xml here: the controller itself starts a console process that logs in as
		// localAdmin.
		File dir = Files.createTempDirectory("firstconsole").toFile();
		write(dir, "dcontroller.ini", "[DController]\nHost_Name=127.0.0.1\nServer_Name=Srv2/Acme\n");
		ControllerRun first = new ControllerRun(dir, "-ip", "127.0.0.1:25051");
		try {
			assertTrue(first.output(), first.waitFor("User localAdmin connected", 30000));
			// the controller starts the server once its first console is there
			long end = System.currentTimeMillis() + 15000;
			while (!new File(dir, "server.pid").exists() && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertTrue(new File(dir, "server.pid").exists());
			assertEquals(1, firstConsoles());
		} finally {
			first.stop();
		}
		// After stop, that console process must end within 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (firstConsoles() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(0, firstConsoles());
	}

	private static long firstConsoles() {
		// Counts this machine's processes whose command line holds DominoConsole and port=25051; a
		// process with no readable command line is treated as empty and never matches.
		return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("")
				.matches(".*DominoConsole .*port=25051.*")).count();
	}
}
