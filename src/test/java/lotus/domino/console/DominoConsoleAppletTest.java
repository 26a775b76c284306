package lotus.domino.console;

import static lotus.domino.console.ControllerRun.*;
import static lotus.domino.console.GuiSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// the applet in its example host (stubs/AppletHost.java) against a real controller; the page's
// JavaScript callbacks are what the JSObject stand-in reports on standard output
public class DominoConsoleAppletTest {

	/**
	 * Parameters for a login by cookie. username, cookievalue and useraddress equal the one user
	 * entry written to webadmin.xml, the file cookiefile names.
	 */
	private static final String[] LOGIN = { "port=29050", "username=Jane Admin", "cookievalue=C00K1E",
			"useraddress=127.0.0.1", "cookiefile=webadmin.xml" };

	private static ControllerRun controller;
	private static PrintStream stdout;
	/**
	 * Everything written to System.out since startController. It is never cleared, so waitCall
	 * also sees calls from earlier tests, and each test waits for callback names only it uses.
	 */
	private static final ByteArrayOutputStream calls = new ByteArrayOutputStream();
	private final List<JFrame> frames = new ArrayList<JFrame>();

	@BeforeClass
	public static void startController() throws Exception {
		assumeDisplay();
		File dir = Files.createTempDirectory("applet").toFile();
		write(dir, "dcontroller.ini", "[DController]\nHost_Name=127.0.0.1\nServer_Name=Web1/Acme\n");
		// Jane Admin's password is stored as hash("secret"), the form admindata.xml holds; the
		// applet logs in by cookie, so no password is typed.
		write(dir, "admindata.xml", "<admindata>\n<admins>\n<admininfo>\n<name>Jane Admin</name>\n"
				+ "<password>" + hash("secret") + "</password>\n<rights>4</rights>\n</admininfo>\n"
				+ "</admins>\n<servers domain=\"ACME\">\n</servers>\n<groups>\n</groups>\n</admindata>\n");
		write(dir, "webadmin.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<webadmin>\n"
				+ "<user name=\"Jane Admin\" cookie=\"C00K1E\" address=\"127.0.0.1\"/>\n</webadmin>\n");
		controller = new ControllerRun(dir, "-ip", "127.0.0.1:29050", "-c");
		assertTrue(controller.output(), controller.waitFor("listening on", 30000));
		// -c: the controller starts its server at once
		long end = System.currentTimeMillis() + 15000;
		// Polls for server.pid for up to 15 seconds but does not fail when it never appears; tests
		// wait for the server's replies themselves.
		while (!new File(dir, "server.pid").exists() && System.currentTimeMillis() < end)
			Thread.sleep(100);

		// The real stream is kept for stopController, and each byte written afterwards goes both
		// to it and to calls, with autoflush on.
		stdout = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				stdout.write(b);
				calls.write(b);
			}

			// Without this override a block write would reach both streams one byte at a time.
			public void write(byte[] b, int off, int len) {
				stdout.write(b, off, len);
				calls.write(b, off, len);
			}
		}, true));
	}

	@AfterClass
	public static void stopController() throws Exception {
		if (stdout != null)
			System.setOut(stdout);
		if (controller != null)
			controller.stop();
	}

	@After
	public void closePage() throws Exception {
		for (JFrame f : frames) {
			((DominoConsoleApplet)f.getContentPane().getComponent(0)).destroy();
			SwingUtilities.invokeAndWait(() -> f.dispose());
		}
	}

	// the example host with these <param>s; the applet it runs
	private DominoConsoleApplet page(String... params) throws Exception {
		// Any frame missing from this snapshot after main returns was opened by the host for this
		// page.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		// The host is called by reflection; casting params to Object passes the array as the
		// single String[] argument instead of spreading it as varargs.
		Class.forName("AppletHost").getMethod("main", String[].class).invoke(null, (Object)params);
		for (Frame f : Frame.getFrames())
			if (!before.contains(f))
				frames.add((JFrame)f);
		return (DominoConsoleApplet)frames.get(frames.size() - 1).getContentPane().getComponent(0);
	}

	private static DominoConsole console(DominoConsoleApplet a) {
		return (DominoConsole)a.getContentPane().getComponent(0);
	}

	private static void waitUntil(String what, Callable<Boolean> c) throws Exception {
		try {
			GuiSupport.waitUntil(what, 15000, c);
		} catch (AssertionError e) {
			// Replaces GuiSupport's message with the wait's name and the controller output so far.
			throw new AssertionError(what + "\n" + controller.output());
		}
	}

	private static boolean shown(DominoConsole dc, String text) throws Exception {
		return onEdt(() -> dc.output.getText().contains(text));
	}

	private static void waitCall(String call) throws Exception {
		// Only the start of the call is matched, so a check may leave out the end of a message
		// that is not fixed, as the noController check does.
		waitUntil("no call " + call + " in\n" + calls, () -> calls.toString().contains("JSObject.call: " + call));
	}

	@Test
	public void appletLogsInByCookieShowsServerOutputAndSendsCommands() throws Exception {
		DominoConsoleApplet a = page(LOGIN);
		DominoConsole dc = console(a);
		assertTrue(controller.output(), controller.waitFor("User Jane Admin connected", 15000));
		waitUntil("session shown", () -> dc.cbServers.getItemCount() == 1);
		a.sendConsoleCommand("show tasks");
		// (?s) lets .* run across lines; the reply must hold "Server", spaces, "pid" and a number.
		waitUntil("reply shown", () -> dc.output.getText().matches("(?s).*Server +pid \\d+.*"));
	}

	@Test
	public void callbacksReportLoadAndErrorsWithTheirMessages() throws Exception {
		// STALE is not the cookie in webadmin.xml, so the login is refused and loginFailed gets
		// the message with the controller's address in front.
		page("port=29050", "username=Jane Admin", "cookievalue=STALE", "useraddress=127.0.0.1",
				"onLoad=pageLoaded", "onErrorLogin=loginFailed");
		waitCall("pageLoaded(\"\")");
		waitCall("loginFailed(\"127.0.0.1:29050: The cookie is not valid.\")");
		// Nothing listens on 29059, and both error callbacks name noController, so either error
		// path passes.
		page("port=29059", "username=Jane Admin", "cookievalue=C00K1E", "useraddress=127.0.0.1",
				"onErrorNoController=noController", "onErrorNetwork=noController");
		waitCall("noController(\"No controller answers at 127.0.0.1:29059");
	}

	// a page that shows the output itself: each message as received and as shown, and the filter bar's changes
	@Test
	public void callbacksGiveEachResponseAndEachFilterChange() throws Exception {
		DominoConsoleApplet a = page(Stream.concat(Arrays.stream(LOGIN), Stream.of("consoleOutput=false",
				"onResponseMethod=r", "onResponseDecodedMethod=d", "onFilterPanel=f")).toArray(String[]::new));
		DominoConsole dc = console(a);
		waitUntil("session shown", () -> dc.cbServers.getItemCount() == 1);
		a.sendConsoleCommand("load ftp");
		waitCall("d(\"ftp: started\")");
		// r gets the raw message with its ct markup and any pi number, while d got only the text.
		assertTrue(calls.toString(), calls.toString().matches("(?s).*JSObject.call: r\\(\"<ct pi=\"\\d+\">ftp: started</ct>\"\\).*"));
		onEdt(() -> {
			button(dc, "Fatal").doClick();
			return null;
		});
		waitCall("f(\"Fatal=false\")");
	}

	@Test
	public void javaScriptSettersChangeTheConsoleAtOnce() throws Exception {
		DominoConsoleApplet a = page(LOGIN);
		DominoConsole dc = console(a);
		// Colour and font are held statically by MsgColorDialog and FontDialog, so they are saved
		// here and restored in finally for the other tests.
		Color bg = MsgColorDialog.getBackground();
		Font font = FontDialog.getCurFont();
		try {
			// The hex string 0x336600 must give the same colour as new Color(0x336600): red 0x33,
			// green 0x66, blue 0x00.
			a.setBGColor("0x336600");
			a.setConsoleFontSize("20");
			a.setLabelFontSize("20");
			waitUntil("style shown", () -> dc.output.getBackground().equals(new Color(0x336600))
					&& dc.output.getFont().getSize() == 20);
			// the filter bar wraps: its last control, the pause button, is seen whole
			AbstractButton pause = button(dc, "Pause");
			// Seen whole means y plus height is no more than the parent's height.
			waitUntil("pause button seen", () -> pause.getFont().getSize() == 20 && pause.isShowing()
					&& pause.getY() + pause.getHeight() <= pause.getParent().getHeight());
		} finally {
			MsgColorDialog.setBackground(bg);
			FontDialog.setCurFont(font);
		}
		waitUntil("session shown", () -> dc.cbServers.getItemCount() == 1);
		a.sendConsoleCommand("load ftp");
		waitUntil("reply shown", () -> dc.output.getText().contains("ftp: started"));

		// server output of unknown severity
		a.setEventUnknown(false);
		// The filter also applies to lines already shown: the reply disappears and comes back.
		assertFalse(shown(dc, "ftp: started"));
		a.setEventUnknown(true);
		assertTrue(shown(dc, "ftp: started"));

		a.setPaused(true);
		a.sendConsoleCommand("load http");
		// While paused the output is not updated, so the reply's arrival is checked in the
		// session's stored lines.
		ControllerInfo ci = (ControllerInfo)dc.cbServers.getItemAt(0);
		waitUntil("reply received", () -> {
			for (Object l : ci.getLines())
				if (((DominoConsole.ConsoleLine)l).text.contains("http: started"))
					return true;
			return false;
		});
		assertFalse(shown(dc, "http: started"));
		a.setPaused(false);
		assertTrue(shown(dc, "http: started"));

		a.setInputPanel(false);
		assertFalse(onEdt(() -> dc.tfInput.isShowing()));
		a.setConsoleOutput("false");
		assertFalse(onEdt(() -> dc.output.isShowing()));
		a.setInputPanel(true);
		a.setConsoleOutput("true");
		assertTrue(onEdt(() -> dc.tfInput.isShowing() && dc.output.isShowing()));
	}
}
