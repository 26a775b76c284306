package lotus.domino.console;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// the console against real controllers (ControllerRun), driven through its window
public class DominoConsoleJobTest {

	private static ControllerRun controller;
	private static File dataDir;
	private static final List<JFrame> frames = new ArrayList<JFrame>();

	@BeforeClass
	public static void startController() throws Exception {
		assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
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
		for (JFrame f : frames)
			SwingUtilities.invokeAndWait(() -> f.dispose());
		if (controller != null)
			controller.stop();
	}

	static void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String hash(String pw) {
		byte[] digest = new byte[16];
		byte[] b = pw.getBytes(StandardCharsets.UTF_8);
		new MessageDigest().PasswordDigest(b.length, b, digest);
		StringBuilder s = new StringBuilder("(");
		for (byte x : digest)
			s.append(String.format("%02X", x));
		return s.append(')').toString();
	}

	private static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T)r[0];
		return t;
	}

	private static DominoConsole console() throws Exception {
		return onEdt(() -> {
			DominoConsole dc = new DominoConsole();
			JFrame f = new JFrame("Domino Console");
			f.getContentPane().add(dc);
			dc.init();
			f.setSize(900, 500);
			f.setVisible(true);
			frames.add(f);
			return dc;
		});
	}

	private static void waitUntil(String what, long millis, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!onEdt(c)) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static void waitShown(DominoConsole dc, String text) throws Exception {
		waitUntil("not shown: " + text + "\n" + controller.output(), 15000, () -> dc.output.getText().contains(text));
	}

	private static void type(JTextField tf, String text) throws Exception {
		onEdt(() -> {
			tf.setText(text);
			tf.postActionEvent();
			return null;
		});
	}

	private static JDialog dialog(JDialog previous) throws Exception {
		JDialog[] d = new JDialog[1];
		waitUntil("login dialog", 15000, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w != previous && w.isShowing())
					d[0] = (JDialog)w;
			return d[0] != null;
		});
		return d[0];
	}

	private static void collect(Container c, List<Component> all) {
		for (Component x : c.getComponents()) {
			all.add(x);
			if (x instanceof Container)
				collect((Container)x, all);
		}
	}

	// fills in the login dialog and clicks OK; returns the text it showed
	private static String login(JDialog d, String user, String password) throws Exception {
		return onEdt(() -> {
			List<Component> all = new ArrayList<Component>();
			collect(d.getContentPane(), all);
			StringBuilder msg = new StringBuilder();
			AbstractButton ok = null;
			for (Component c : all) {
				if (c instanceof JPasswordField)
					((JPasswordField)c).setText(password);
				else if (c instanceof JTextField)
					((JTextField)c).setText(user);
				else if (c instanceof JLabel)
					msg.append(((JLabel)c).getText()).append('\n');
				else if (c instanceof AbstractButton && "OK".equals(((AbstractButton)c).getText()))
					ok = (AbstractButton)c;
			}
			ok.doClick();
			return msg.toString();
		});
	}

	@Test
	public void consoleStartedByHandLogsInShowsOutputAndSendsCommands() throws Exception {
		DominoConsole dc = console();
		dc.connectController("127.0.0.1", 25050);
		JDialog d = dialog(null);
		login(d, "Jane Admin", "wrong");
		d = dialog(d);
		assertTrue(login(d, "Jane Admin", "secret").contains("The password is not correct."));
		assertTrue(controller.waitFor("User Jane Admin connected", 15000));
		waitUntil("session shown", 15000, () -> dc.cbServers.getItemCount() == 1);

		type(dc.tfInput, "#start domino");
		waitShown(dc, "Enter password");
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
		DominoConsole dc = console();
		dc.connectController("127.0.0.1", 25050);
		JDialog d = null;
		for (int i = 0; i < 3; i++)
			login(d = dialog(d), "Jane Admin", "wrong" + i);
		waitShown(dc, "The login failed 3 times.");
		Thread.sleep(300);
		for (Window w : Window.getWindows())
			assertFalse("no fourth try", w instanceof JDialog && w != d && w.isShowing());
	}

	@Test
	public void firstConsoleLogsInByItselfAndEndsWithItsController() throws Exception {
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
		long end = System.currentTimeMillis() + 10000;
		while (firstConsoles() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(0, firstConsoles());
	}

	private static long firstConsoles() {
		return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("")
				.matches(".*DominoConsole .*port=25051.*")).count();
	}
}
