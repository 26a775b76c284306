package lotus.domino.console;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// the console's administration tools against a real controller (and Service Binder), driven through their windows
public class ConsoleAdminJobTest {

	private static final int CTL = 28050, LOCAL = 28060, BINDER = 28090, ECHO = 28095;
	private static ControllerRun controller;
	private static Process binder;
	private static final StringBuffer binderOut = new StringBuffer();
	private static ServerSocket echo;
	private static final LinkedBlockingQueue<String> echoEvents = new LinkedBlockingQueue<>();
	private static File dir;
	private static final List<Window> windows = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		dir = Files.createTempDirectory("admin").toFile();
		binder = new ProcessBuilder(new File(ControllerRun.PROG, "sbinder").getPath(), "-ip", "127.0.0.1", "-port",
				String.valueOf(BINDER)).directory(dir).redirectErrorStream(true).start();
		new Thread(() -> {
			byte[] b = new byte[4096];
			try (InputStream in = binder.getInputStream()) {
				for (int n; (n = in.read(b)) != -1;)
					binderOut.append(new String(b, 0, n, StandardCharsets.UTF_8));
			} catch (IOException e) {
			}
		}).start();
		startEcho();
		DominoConsoleJobTest.write(dir, "dcontroller.ini", "[DController]\nHost_Name=127.0.0.1\nServer_Name=Srv1/Acme\n"
				+ "DSVC_Binder=true,127.0.0.1," + BINDER + "\nDSVC_Svc=svcB,true,0,0,0,0,0\n"
				+ "DSVC_AddOn=echo,127.0.0.1,1," + ECHO + "\n");
		DominoConsoleJobTest.write(dir, "admindata.xml", "<admindata>\n<admins>\n" + admin("Jane Admin", 4)
				+ admin("Bob Viewer", 24) + "</admins>\n<servers domain=\"ACME\">\n</servers>\n<groups>\n</groups>\n</admindata>\n");
		controller = new ControllerRun(dir, "-ip", "127.0.0.1:" + CTL, "-c", "-s");
		assertTrue(controller.output(), controller.waitFor("listening on", 30000));
	}

	private static String admin(String name, int rights) {
		return "<admininfo>\n<name>" + name + "</name>\n<password>" + DominoConsoleJobTest.hash("secret")
				+ "</password>\n<rights>" + rights + "</rights>\n</admininfo>\n";
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Window w : windows)
			SwingUtilities.invokeAndWait(() -> w.dispose());
		if (controller != null)
			controller.stop();
		if (binder != null)
			binder.destroy();
		if (echo != null)
			echo.close();
	}

	// a local log file, sequential plain text or circular meta data, and the viewer showing it
	@Test
	public void localLoggingWritesTheServersOutputAndTheViewerShowsIt() throws Exception {
		DominoConsole dc = login("Jane Admin");
		JMenu admin = onEdt(() -> dc.createAdminMenu());
		File log = new File(dir, "srv1");
		logging(admin, log.getPath(), null);
		type(dc, "#start domino");
		waitShown(dc, "Server started");
		logging(admin, null, null);
		String plain = new String(Files.readAllBytes(new File(dir, "srv1.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(plain, plain.contains("Server started, pid"));
		assertFalse(plain, plain.contains("<ct"));

		logging(admin, log.getPath(), new String[] { "Circular", "Metadata" });
		type(dc, "load ftp");
		waitShown(dc, "ftp: started");
		logging(admin, null, null);
		String meta = new String(Files.readAllBytes(new File(dir, "srv1.meta").toPath()), StandardCharsets.UTF_8);
		assertTrue(meta, meta.startsWith("<servertype os=\""));
		assertTrue(meta, meta.contains("\">ftp: started</ct>"));

		JFrame f = onEdt(() -> LogTableModel.showLogFile(dc, new File(dir, "srv1.meta").getPath()));
		windows.add(f);
		JTable t = (JTable)all(f.getContentPane(), JTable.class).get(0);
		waitUntil("viewer rows", 5000, () -> t.getRowCount() > 0 && "ftp: started".equals(t.getValueAt(t.getRowCount() - 1, 0)));
	}

	// turns logging on (file name given: fills the dialog, choosing the buttons named) or off
	private static void logging(JMenu admin, String file, String[] choose) throws Exception {
		AbstractButton item = (AbstractButton)admin.getMenuComponent(0);
		SwingUtilities.invokeLater(() -> item.doClick());
		if (file == null) {
			waitUntil("logging off", 5000, () -> !item.isSelected());
			return;
		}
		JDialog d = dialog("Local Logging");
		onEdt(() -> {
			for (String c : choose == null ? new String[0] : choose)
				button(d, c).doClick();
			((JTextField)all(d, JTextField.class).get(0)).setText(file);
			button(d, "OK").doClick();
			return null;
		});
		waitUntil("logging on", 5000, () -> item.isSelected());
	}

	// #update admins fills the dialog; moving an administrator to the restricted list disables him
	@Test
	public void restrictedAdministratorCannotLogIn() throws Exception {
		DominoConsole dc = login("Jane Admin");
		restrict(dc, " >> ", 0);
		waitUntil("Bob restricted", 5000, () -> loginReply("Bob Viewer").equals("RESTRICTED_ADMIN"));
		restrict(dc, " << ", 1);
		waitUntil("Bob enabled", 5000, () -> loginReply("Bob Viewer").equals("VALID_USER"));
	}

	private static void restrict(DominoConsole dc, String move, int list) throws Exception {
		onEdt(() -> {
			dc.restrictUsers();
			return null;
		});
		JDialog d = dialog("Restrict Administrators");
		onEdt(() -> {
			JList l = (JList)all(d, JList.class).get(list);
			assertEquals("Bob Viewer", l.getModel().getElementAt(0));
			l.setSelectedIndex(0);
			button(d, move).doClick();
			button(d, "OK").doClick();
			return null;
		});
	}

	private static String loginReply(String user) throws IOException {
		TestConsole c = new TestConsole("127.0.0.1", CTL);
		try {
			c.request("#VERSION 2.0");
			return c.request("#UI " + user + ",secret");
		} finally {
			c.close();
		}
	}

	// #svcinfo get opens the services dialog; a new service there is applied with #svcinfo set;
	// a view-only administrator is told he can't manage services
	@Test
	public void servicesAreEditedAndAppliedViewOnlyIsWarned() throws Exception {
		DominoConsole dc = login("Jane Admin");
		onEdt(() -> {
			dc.manageServices(true);
			return null;
		});
		JDialog d = dialog("Manage Services");
		SwingUtilities.invokeLater(() -> button(d, "New...").doClick());
		JDialog s = dialog("Service");
		onEdt(() -> {
			((JTextField)all(s, JTextField.class).get(0)).setText("svcX");
			button(s, "Enable this service").doClick();
			button(s, "OK").doClick();
			return null;
		});
		waitUntil("service listed", 5000, () -> ((JList)all(d, JList.class).get(0)).getModel().getSize() == 2);
		SwingUtilities.invokeAndWait(() -> button(d, "OK").doClick());
		waitUntil("published\n" + binderOut, 10000, () -> binderOut.indexOf("Service svcX is published") >= 0);

		DominoConsole view = login("Bob Viewer");
		onEdt(() -> {
			view.manageServices(true);
			return null;
		});
		JDialog w = dialog("Manage Services");
		assertTrue(text(w).contains("Only administrators with full access can manage services."));
		onEdt(() -> {
			w.dispose();
			return null;
		});
	}

	// a local port per add-on service; what a program sends there goes to the add-on and back, either end closing ends it
	@Test
	public void addOnTunnelCarriesBothWaysAndEndsFromEitherSide() throws Exception {
		DominoConsole dc = login("Jane Admin");
		onEdt(() -> {
			dc.manageServices(false);
			return null;
		});
		JDialog d = dialog("Start Add-on Service");
		onEdt(() -> {
			((JList)all(d, JList.class).get(0)).setSelectedIndex(0);
			button(d, "Configure").doClick();
			((JTextField)all(d, JTextField.class).get(2)).setText(String.valueOf(LOCAL));
			button(d, "OK").doClick();
			return null;
		});
		Socket s = connect(LOCAL);
		s.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
		assertEquals("ping", read(s));
		s.close();
		assertEquals("eof", echoEvents.poll(10, TimeUnit.SECONDS));

		s = connect(LOCAL);
		s.getOutputStream().write("bye".getBytes(StandardCharsets.UTF_8));
		s.setSoTimeout(10000);
		assertEquals(-1, s.getInputStream().read());
		s.close();
	}

	// a server behind a firewall: the console subscribes to its service at the binder and works as directly
	@Test
	public void consoleReachesTheControllerThroughTheServiceBinder() throws Exception {
		waitUntil("published\n" + binderOut, 15000, () -> binderOut.indexOf("Service svcB is published") >= 0);
		DominoConsole dc = console();
		dc.firewallServer("Srv1/Acme,svcB,127.0.0.1," + BINDER);
		dc.firewallServer("Other/Acme,nosuch,127.0.0.1," + BINDER);
		new ConnectController(dc, "Other/Acme", null, 2050, "Jane Admin", "secret").start();
		waitShown(dc, "The service nosuch of Other/Acme is not published at nosuch@127.0.0.1:" + BINDER);
		new ConnectController(dc, "Srv1/Acme", null, 2050, "Jane Admin", "secret").start();
		waitUntil("session", 15000, () -> dc.cbServers.getItemCount() == 1);
		type(dc, "#show users");
		waitShown(dc, "Jane Admin");
		assertTrue(controller.output(), controller.waitFor("[Binder=/127.0.0.1", 5000));
	}

	private static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				assertTrue(e.toString(), i < 100);
				Thread.sleep(50);
			}
		}
	}

	private static String read(Socket s) throws IOException {
		s.setSoTimeout(10000);
		byte[] b = new byte[100];
		int n = s.getInputStream().read(b);
		return new String(b, 0, Math.max(n, 0), StandardCharsets.UTF_8);
	}

	private static DominoConsole console() throws Exception {
		return onEdt(() -> {
			DominoConsole dc = new DominoConsole();
			JFrame f = new JFrame("Domino Console");
			f.getContentPane().add(dc);
			dc.init();
			f.setSize(900, 500);
			f.setVisible(true);
			windows.add(f);
			return dc;
		});
	}

	private static DominoConsole login(String user) throws Exception {
		DominoConsole dc = console();
		new ConnectController(dc, "127.0.0.1:" + CTL, "127.0.0.1", CTL, user, "secret").start();
		waitUntil("session", 15000, () -> dc.cbServers.getItemCount() == 1);
		return dc;
	}

	private static void type(DominoConsole dc, String text) throws Exception {
		onEdt(() -> {
			dc.tfInput.setText(text);
			dc.tfInput.postActionEvent();
			return null;
		});
	}

	private static void waitShown(DominoConsole dc, String text) throws Exception {
		waitUntil("not shown: " + text, 15000, () -> dc.output.getText().contains(text));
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

	private static void waitUntil(String what, long millis, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!onEdt(c)) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static JDialog dialog(String title) throws Exception {
		JDialog[] d = new JDialog[1];
		waitUntil("dialog " + title, 15000, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle()))
					d[0] = (JDialog)w;
			return d[0] != null;
		});
		return d[0];
	}

	private static List<Component> all(Container c, Class<?> cls) {
		List<Component> l = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (cls.isInstance(x))
				l.add(x);
			if (x instanceof Container)
				l.addAll(all((Container)x, cls));
		}
		return l;
	}

	private static AbstractButton button(Container c, String text) {
		for (Component b : all(c, AbstractButton.class))
			if (text.equals(((AbstractButton)b).getText()))
				return (AbstractButton)b;
		throw new AssertionError("no button " + text);
	}

	private static String text(Container c) {
		StringBuilder s = new StringBuilder();
		for (Component l : all(c, JLabel.class))
			s.append(((JLabel)l).getText()).append('\n');
		return s.toString();
	}

	// the add-on service: echoes what it gets, closes on "bye", reports the other end closing
	private static void startEcho() throws IOException {
		echo = new ServerSocket(ECHO, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				for (;;) {
					Socket s = echo.accept();
					new Thread(() -> {
						byte[] b = new byte[1024];
						try (Socket k = s; InputStream in = k.getInputStream(); OutputStream out = k.getOutputStream()) {
							for (int n; (n = in.read(b)) != -1;) {
								if (new String(b, 0, n, StandardCharsets.UTF_8).equals("bye"))
									return;
								out.write(b, 0, n);
							}
							echoEvents.add("eof");
						} catch (IOException e) {
						}
					}).start();
				}
			} catch (IOException e) {
			}
		}).start();
	}
}
