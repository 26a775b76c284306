package lotus.domino.console;

import static lotus.domino.console.ControllerRun.*;
import static lotus.domino.console.GuiSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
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

	private static final int CTL = 28050, LOCAL = 28060, LOCAL6 = 28076, BINDER = 28090, ECHO = 28095;
	private static ControllerRun controller;
	private static Process binder;
	private static final StringBuffer binderOut = new StringBuffer();
	private static ServerSocket echo;
	private static final LinkedBlockingQueue<String> echoEvents = new LinkedBlockingQueue<>();
	private static File dir;
	private static final List<Window> windows = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		assumeDisplay();
		dir = Files.createTempDirectory("admin").toFile();
		binder = startBinder(dir, BINDER, binderOut);
		echo = startEcho(ECHO, echoEvents);
		write(dir, "dcontroller.ini", "[DController]\nHost_Name=127.0.0.1\nServer_Name=Srv1/Acme\n"
				+ "DSVC_Binder=true,127.0.0.1," + BINDER + "\nDSVC_Svc=svcB,true,0,0,0,0,0\n"
				+ "DSVC_AddOn=echo,127.0.0.1,1," + ECHO + "\n"
				+ "DSVC_AddOn=six,127.0.0.1,1,28071,28072,28073,28074,28075," + ECHO + "\n");
		write(dir, "admindata.xml", "<admindata>\n<admins>\n" + admin("Jane Admin", 4)
				+ admin("Bob Viewer", 24) + "</admins>\n<servers domain=\"ACME\">\n</servers>\n<groups>\n</groups>\n</admindata>\n");
		controller = new ControllerRun(dir, "-ip", "127.0.0.1:" + CTL, "-c", "-s");
		assertTrue(controller.output(), controller.waitFor("listening on", 30000));
	}

	private static String admin(String name, int rights) {
		return "<admininfo>\n<name>" + name + "</name>\n<password>" + hash("secret")
				+ "</password>\n<rights>" + rights + "</rights>\n</admininfo>\n";
	}

	@AfterClass
	public static void stop() throws Exception {
		dispose(windows);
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
		String plain = logged(dc, admin, null, "#start domino", "Server started", ".log");
		assertTrue(plain, plain.contains("Server started, pid"));
		assertFalse(plain, plain.contains("<ct"));

		String meta = logged(dc, admin, new String[] { "Circular", "Metadata" }, "load ftp", "ftp: started", ".meta");
		assertTrue(meta, meta.startsWith("<servertype os=\""));
		assertTrue(meta, meta.contains("\">ftp: started</ct>"));

		JFrame f = onEdt(() -> LogTableModel.showLogFile(dc, new File(dir, "srv1.meta").getPath()));
		windows.add(f);
		JTable t = all(f.getContentPane(), JTable.class).get(0);
		waitUntil("viewer rows", 5000, () -> t.getRowCount() > 0 && "ftp: started".equals(t.getValueAt(t.getRowCount() - 1, 0)));
	}

	// logs to srv1 (choosing the buttons named) while a command runs until its text is shown; the log file of ext
	private static String logged(DominoConsole dc, JMenu admin, String[] choose, String cmd, String shown, String ext)
			throws Exception {
		logging(admin, new File(dir, "srv1").getPath(), choose);
		type(dc.tfInput, cmd);
		waitShown(dc, shown);
		logging(admin, null, null);
		return ControllerRun.read(new File(dir, "srv1" + ext));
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
			all(d, JTextField.class).get(0).setText(file);
			button(d, "OK").doClick();
			return null;
		});
		waitUntil("logging on", 5000, () -> item.isSelected());
	}

	// the Local Logging dialog's own start
	@Test
	public void localLoggerMainOpensItsDialog() throws Exception {
		Thread t = new Thread(() -> LocalLogger.main(new String[0]));
		t.setDaemon(true);
		t.start();
		JDialog d = dialog("Local Logging");
		onEdt(() -> {
			button(d, "Cancel").doClick();
			return null;
		});
		t.join(5000);
		assertFalse(t.isAlive());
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
		JDialog d = open("Restrict Administrators", () -> dc.restrictUsers());
		onEdt(() -> {
			JList l = all(d, JList.class).get(list);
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
		JDialog d = open("Manage Services", () -> dc.manageServices(true));
		SwingUtilities.invokeLater(() -> button(d, "New...").doClick());
		JDialog s = dialog("Service");
		onEdt(() -> {
			all(s, JTextField.class).get(0).setText("svcX");
			all(s, JTextField.class).get(1).setText("5 min");
			button(s, "Enable this service").doClick();
			return null;
		});
		// a limit that is no number is refused, the dialog stays open
		SwingUtilities.invokeLater(() -> button(s, "OK").doClick());
		JDialog error = dialog("Error");
		SwingUtilities.invokeAndWait(() -> button(error, "OK").doClick());
		onEdt(() -> {
			assertTrue(s.isShowing());
			all(s, JTextField.class).get(1).setText("300");
			button(s, "OK").doClick();
			return null;
		});
		waitUntil("service listed", 5000, () -> all(d, JList.class).get(0).getModel().getSize() == 2);
		SwingUtilities.invokeAndWait(() -> button(d, "OK").doClick());
		waitUntil("published\n" + binderOut, 10000, () -> binderOut.indexOf("Service svcX is published") >= 0);

		DominoConsole view = login("Bob Viewer");
		JDialog w = open("Manage Services", () -> view.manageServices(true));
		assertTrue(text(w).contains("Only administrators with full access can manage services."));
		onEdt(() -> {
			w.dispose();
			return null;
		});
	}

	// a local port per add-on service; what a program sends there goes to the add-on and back, either end closing ends it
	@Test
	public void addOnTunnelCarriesBothWaysAndEndsFromEitherSide() throws Exception {
		tunnelEchoes("echo", 2, LOCAL);
		Socket s = connect(LOCAL);
		s.getOutputStream().write("bye".getBytes(StandardCharsets.UTF_8));
		s.setSoTimeout(10000);
		assertEquals(-1, s.getInputStream().read());
		s.close();
	}

	// an add-on service of six ports: the sixth has its local port too
	@Test
	public void addOnServiceOfSixPortsTunnelsTheSixth() throws Exception {
		tunnelEchoes("six", 7, LOCAL6);
	}

	// starts the add-on's tunnel with the local port in the dialog's text field #field; a ping comes back
	private void tunnelEchoes(String addOn, int field, int port) throws Exception {
		DominoConsole dc = login("Jane Admin");
		JDialog d = open("Start Add-on Service", () -> dc.manageServices(false));
		onEdt(() -> {
			all(d, JList.class).get(0).setSelectedValue(addOn, false);
			button(d, "Configure").doClick();
			all(d, JTextField.class).get(field).setText(String.valueOf(port));
			button(d, "OK").doClick();
			return null;
		});
		Socket s = connect(port);
		s.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
		assertEquals("ping", read(s));
		s.close();
		assertEquals("eof", echoEvents.poll(10, TimeUnit.SECONDS));
	}

	// a server behind a firewall: the console subscribes to its service at the binder and works as directly
	@Test
	public void consoleReachesTheControllerThroughTheServiceBinder() throws Exception {
		waitUntil("published\n" + binderOut, 15000, () -> binderOut.indexOf("Service svcB is published") >= 0);
		DominoConsole dc = console(windows, false);
		dc.firewallServer("Srv1/Acme,svcB,127.0.0.1," + BINDER);
		dc.firewallServer("Other/Acme,nosuch,127.0.0.1," + BINDER);
		new ConnectController(dc, "Other/Acme", null, 2050, "Jane Admin", "secret").start();
		waitShown(dc, "The service nosuch of Other/Acme is not published at nosuch@127.0.0.1:" + BINDER);
		new ConnectController(dc, "Srv1/Acme", null, 2050, "Jane Admin", "secret").start();
		waitUntil("session", 15000, () -> dc.cbServers.getItemCount() == 1);
		type(dc.tfInput, "#show users");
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

	private static DominoConsole login(String user) throws Exception {
		DominoConsole dc = console(windows, false);
		new ConnectController(dc, "127.0.0.1:" + CTL, "127.0.0.1", CTL, user, "secret").start();
		waitUntil("session", 15000, () -> dc.cbServers.getItemCount() == 1);
		return dc;
	}

	// runs opens on the event thread; the dialog of title it opened
	private static JDialog open(String title, Runnable opens) throws Exception {
		SwingUtilities.invokeAndWait(opens);
		return dialog(title);
	}
}
