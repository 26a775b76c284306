/*
 * GUI tests that start two controllers once for the whole class, Srv1/Acme on 27050 and Srv2/Acme
 * on 27051, each in its own temporary directory with the same ADMINDATA, then drive DominoConsole
 * windows against them. Before each test the system property dconsole.ini is pointed at a fresh
 * file, so consoles of different tests share no saved settings. After each test, tearDown destroys
 * the consoles, disposes the frames and any dialogs left open, and restores the property. The
 * helpers find components by type and button text, click through invokeLater so a modal dialog
 * does not block the test thread, and poll for sessions, tree leaves and console lines.
 */
package lotus.domino.console;

import static lotus.domino.console.ControllerRun.*;
import static lotus.domino.console.GuiSupport.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the console's tools against two real controllers (ControllerRun), driven through the console's window
public class ConsoleToolsJobTest {

	private static ControllerRun ctl1, ctl2;
	private final List<JFrame> frames = new ArrayList<JFrame>();
	/**
	 * Kept in step with frames: frame i belongs to console i, which menu relies on to find the
	 * menu bar.
	 */
	private final List<DominoConsole> consoles = new ArrayList<DominoConsole>();

	/**
	 * Jane Admin with rights 4, both servers with this host and the test ports, and a group Hubs
	 * holding both servers.
	 */
	static final String ADMINDATA = "<admindata>\n<admins>\n<admininfo>\n<name>Jane Admin</name>\n<password>"
			+ hash("secret") + "</password>\n<rights>4</rights>\n</admininfo>\n</admins>\n"
			+ "<servers domain=\"ACME\">\n"
			+ "<serverinfo>\n<name>Srv1/Acme</name>\n<hostname>127.0.0.1</hostname>\n<port>27050</port>\n</serverinfo>\n"
			+ "<serverinfo>\n<name>Srv2/Acme</name>\n<hostname>127.0.0.1</hostname>\n<port>27051</port>\n</serverinfo>\n"
			+ "</servers>\n<groups>\n<groupinfo>\n<name>Hubs</name>\n<members>\n"
			+ "<memberdata >\n<name>Srv1/Acme</name>\n</memberdata>\n<memberdata >\n<name>Srv2/Acme</name>\n</memberdata>\n"
			+ "</members>\n</groupinfo>\n</groups>\n</admindata>\n";

	@BeforeClass
	public static void startControllers() throws Exception {
		assumeDisplay();
		ctl1 = controller("Srv1/Acme", 27050);
		ctl2 = controller("Srv2/Acme", 27051);
		// Both are started before either is awaited, so their start-ups overlap.
		assertTrue(ctl1.output(), ctl1.waitFor("listening on", 30000));
		assertTrue(ctl2.output(), ctl2.waitFor("listening on", 30000));
	}

	private static ControllerRun controller(String name, int port) throws Exception {
		File dir = Files.createTempDirectory("tools").toFile();
		write(dir, "dcontroller.ini", "[DController]\nHost_Name=127.0.0.1\nServer_Name=" + name + "\n");
		write(dir, "admindata.xml", ADMINDATA);
		return new ControllerRun(dir, "-ip", "127.0.0.1:" + port, "-c", "-s");
	}

	@AfterClass
	public static void stopControllers() throws Exception {
		if (ctl1 != null)
			ctl1.stop();
		if (ctl2 != null)
			ctl2.stop();
	}

	// each test has its own dconsole.ini
	private String iniBefore;

	@Before
	public void setUp() throws Exception {
		// The earlier value, or the default file name, is kept so tearDown can restore it.
		iniBefore = System.getProperty("dconsole.ini", "dconsole.ini");
		System.setProperty("dconsole.ini", Files.createTempDirectory("dconsole").resolve("dconsole.ini").toString());
	}

	@After
	public void tearDown() throws Exception {
		for (DominoConsole dc : consoles)
			dc.destroy();
		dispose(frames);
		// Dialogs left open, for instance by a failed test, are disposed on the event thread.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog)
				SwingUtilities.invokeAndWait(() -> w.dispose());
		System.setProperty("dconsole.ini", iniBefore);
	}

	// the console in its frame with its menus, as main builds it
	private DominoConsole console() throws Exception {
		// true asks for the frame with its menus; the frame is added to frames at the same index
		// the console gets in consoles.
		DominoConsole dc = GuiSupport.console(frames, true);
		consoles.add(dc);
		return dc;
	}

	private static ControllerInfo session(DominoConsole dc, String sname) throws Exception {
		ControllerInfo[] ci = new ControllerInfo[1];
		// Polls the console's server list for an open session of sname; the last match wins, and
		// the one-element array carries it out of the lambda.
		waitUntil("session of " + sname, 15000, () -> {
			for (int i = 0; i < dc.cbServers.getItemCount(); i++) {
				ControllerInfo c = (ControllerInfo)dc.cbServers.getItemAt(i);
				if (!c.closed() && sname.equals(c.serverMap().sname()))
					ci[0] = c;
			}
			return ci[0] != null;
		});
		return ci[0];
	}

	private static ControllerInfo localAdmin(DominoConsole dc, String sname, int port) throws Exception {
		// Starts the connect thread as localAdmin and waits up to 15 s for its session.
		new ConnectController(dc, sname, "127.0.0.1", port, "localAdmin", "localAdmin").start();
		return session(dc, sname);
	}

	/**
	 * Counts the session's console lines that contain text, so a line repeated twice counts twice.
	 */
	private static int count(ControllerInfo ci, String text) {
		int n = 0;
		for (Object l : ci.getLines())
			if (((DominoConsole.ConsoleLine)l).text.contains(text))
				n++;
		return n;
	}

	/**
	 * With text null the first component of the type is taken; otherwise only a button with
	 * exactly that text matches, and null is returned when none does.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) throws Exception {
		return onEdt(() -> {
			for (T x : all(c, type))
				if (text == null || (x instanceof AbstractButton && text.equals(((AbstractButton)x).getText())))
					return x;
			return null;
		});
	}

	// clicks a menu item of the console's frame; a dialog it opens does not block the test
	private void menu(DominoConsole dc, String text) throws Exception {
		// The frame is found by the console's index in consoles, which matches its index in
		// frames.
		JMenuItem mi = find(frames.get(consoles.indexOf(dc)).getJMenuBar(), JMenuItem.class, text);
		assertNotNull(text, mi);
		SwingUtilities.invokeLater(() -> mi.doClick());
	}

	private static void click(Container c, String button) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, button);
		assertNotNull(button, b);
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	// types text into the dialog's field and clicks OK
	private static void enter(JDialog d, String text) throws Exception {
		// Fills the dialog's first text field.
		onEdt(() -> {
			find(d, JTextField.class, null).setText(text);
			return null;
		});
		click(d, "OK");
	}

	/**
	 * With folder null, returns the root's leaves that cannot have children, meaning the servers
	 * outside any folder; with a folder name, returns the names under that folder. For ACME both
	 * forms give [Srv1/Acme, Srv2/Acme].
	 */
	private static List<String> leaves(ServerTreePanel t, String folder) throws Exception {
		return onEdt(() -> {
			List<String> l = new ArrayList<String>();
			DefaultMutableTreeNode root = (DefaultMutableTreeNode)t.getTree().getModel().getRoot();
			for (int i = 0; i < root.getChildCount(); i++) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)root.getChildAt(i);
				if (folder == null && n.isLeaf() && !n.getAllowsChildren())
					l.add(n.toString());
				if (folder != null && folder.equals(n.toString()))
					for (int j = 0; j < n.getChildCount(); j++)
						l.add(n.getChildAt(j).toString());
			}
			return l;
		});
	}

	/**
	 * The tree whose root label is the domain, or Active for the connected servers; null until the
	 * trees exist.
	 */
	private static ServerTreePanel tree(DominoConsole dc, String label) throws Exception {
		return onEdt(() -> {
			for (ServerTreePanel t : all(dc, ServerTreePanel.class))
				if (t.getTree().getModel().getRoot().toString().equals(label))
					return t;
			return null;
		});
	}

	// the server of the session shown
	private static String shown(DominoConsole dc) throws Exception {
		return onEdt(() -> ((ControllerInfo)dc.cbServers.getSelectedItem()).serverMap().sname());
	}

	// the item of a server's popup in a tree, clicked
	private static void popup(ServerTreePanel t, String sname, String item, boolean enabled) throws Exception {
		// Builds the popup just as the tree would for sname, passing whether that leaf's ServerMap
		// is active, so the item's enabled state can be checked before the click.
		JPopupMenu p = onEdt(() -> t.makeSrvrInfoPopup(sname, dcActive(t, sname)));
		JMenuItem mi = find(p, JMenuItem.class, item);
		assertNotNull(item, mi);
		assertEquals(item + " enabled", enabled, mi.isEnabled());
		SwingUtilities.invokeLater(() -> mi.doClick());
	}

	/**
	 * Walks the leaves from the first; returns false when no leaf holds a ServerMap named sname.
	 */
	private static boolean dcActive(ServerTreePanel t, String sname) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)t.getTree().getModel().getRoot();
		for (DefaultMutableTreeNode n = root.getFirstLeaf(); n != null; n = n.getNextLeaf())
			if (n.getUserObject() instanceof ServerMap && sname.equals(n.toString()))
				return ((ServerMap)n.getUserObject()).active();
		return false;
	}

	@Test
	public void serverTreesShowTheDomainAndConnectDisconnectAndRemoveServers() throws Exception {
		DominoConsole dc = console();
		localAdmin(dc, "Srv1/Acme", 27050);
		// The console knows of Srv2 only from Srv1's reply, before any connection to Srv2.
		waitUntil("servers of #refresh servers", 15000, () -> dc.getServerMap("Srv2/Acme") != null);

		menu(dc, "Server Trees");
		waitUntil("trees shown", 5000, () -> tree(dc, "ACME") != null && tree(dc, "ACME").isShowing());
		ServerTreePanel acme = tree(dc, "ACME");
		ServerTreePanel active = tree(dc, "Active");
		assertEquals("[Srv1/Acme, Srv2/Acme]", leaves(acme, null).toString());
		assertEquals("[Srv1/Acme, Srv2/Acme]", leaves(acme, "Hubs").toString());
		assertEquals("[Srv1/Acme]", leaves(active, null).toString());

		// connect Srv2 from its popup: the console has no user for it and asks
		popup(acme, "Srv2/Acme", "Connect", true);
		// The console has no saved user for Srv2, so Jane Admin logs in through the password
		// dialog, and ctl2 records her.
		login(dialog("Password Required"), "Jane Admin", "secret");
		session(dc, "Srv2/Acme");
		assertTrue(ctl2.waitFor("User Jane Admin connected", 10000));
		waitUntil("both active", 5000, () -> leaves(active, null).size() == 2);
		// The new session becomes the one shown.
		waitUntil("the new session shown", 5000, () -> shown(dc).equals("Srv2/Acme"));

		// "Show server" makes Srv1 the one shown
		popup(acme, "Srv1/Acme", "Show Server", true);
		waitUntil("Srv1 shown", 5000, () -> shown(dc).equals("Srv1/Acme"));

		// disconnect Srv2, after confirming
		popup(acme, "Srv2/Acme", "Remove Server", false);
		// Remove Server is disabled while Srv2 is connected; Disconnect is enabled.
		popup(acme, "Srv2/Acme", "Disconnect", true);
		click(dialog("Please Confirm"), "Yes");
		assertTrue(ctl2.waitFor("User Jane Admin from", 10000));
		waitUntil("Srv2 not active", 5000, () -> leaves(active, null).toString().equals("[Srv1/Acme]"));

		// remove it: out of the server list and the trees
		popup(acme, "Srv2/Acme", "Remove Server", true);
		waitUntil("Srv2 removed", 5000, () -> dc.getServerMap("Srv2/Acme") == null);
		assertEquals("[Srv1/Acme]", leaves(acme, null).toString());
		assertEquals("[Srv1/Acme]", leaves(acme, "Hubs").toString());
		// Removing it also drops it from the most recent servers kept for auto connect.
		assertFalse(dc.getMostRecentConnectedServers().contains("Srv2/Acme"));

		// the trees go with the menu item
		menu(dc, "Server Trees");
		// The same menu item hides the trees again.
		waitUntil("trees hidden", 5000, () -> !acme.isShowing());
	}

	// with three domains, each tree can be scrolled to
	@Test
	public void everyServerTreeCanBeScrolledTo() throws Exception {
		DominoConsole dc = console();
		String[] domains = { "D1", "D2", "D3" };
		// The fourth argument has the form of a #ST reply, name:OS:title:domain, so each session
		// brings a domain of its own and the trees get three panels with no controller involved.
		for (String d : domains)
			dc.loggedIn(d, "127.0.0.1", 27090, "Srv/" + d + ":Linux:T:" + d, "localAdmin", "localAdmin");
		menu(dc, "Server Trees");
		waitUntil("trees shown", 5000, () -> tree(dc, "D3") != null && tree(dc, "D3").isShowing());
		for (String d : domains) {
			ServerTreePanel t = tree(dc, d);
			Rectangle seen = onEdt(() -> {
				t.scrollRectToVisible(new Rectangle(t.getSize()));
				return t.getVisibleRect();
			});
			// After scrolling, the visible part of each tree must cover its full height, so no
			// tree is cut off.
			assertEquals(d, t.getHeight(), seen.height);
		}
	}

	// a console started for a controller stays open with its other sessions when that controller ends
	@Test
	public void firstConsoleStaysWhileAnotherSessionIsOpen() throws Exception {
		DominoConsole dc = console();
		// Marked like a console started for a controller; it must not close when Srv1's session
		// ends.
		dc.firstConsole = true;
		ControllerInfo s1 = localAdmin(dc, "Srv1/Acme", 27050);
		ControllerInfo s2 = localAdmin(dc, "Srv2/Acme", 27051);
		dc.sendCommand("#disconnect", s1.index(), false);
		// The closed line appears exactly once, and Srv2's session stays open.
		waitUntil("Srv1 closed", 10000, () -> count(s1, "(127.0.0.1:27050) is closed.") == 1);
		assertFalse(s2.closed());
	}

	@Test
	public void groupCommandReachesEveryServerOfTheGroup() throws Exception {
		DominoConsole dc = console();
		ControllerInfo s1 = localAdmin(dc, "Srv1/Acme", 27050);
		ControllerInfo s2 = localAdmin(dc, "Srv2/Acme", 27051);
		// Hubs comes from the controllers' groups.
		waitUntil("server group", 15000, () -> dc.getGmap().get("Hubs") != null);

		menu(dc, "Send Command to Servers...");
		JDialog ask = dialog("Send Command to Servers");
		enter(ask, "#broadcast hello group");
		waitUntil("asked", 5000, () -> !ask.isShowing());
		// The first dialog asks for the command; after its OK, a second dialog with the same title
		// picks the target group.
		JDialog g = dialog("Send Command to Servers");
		onEdt(() -> {
			find(g, JComboBox.class, null).setSelectedItem("Hubs");
			return null;
		});
		click(g, "Send");
		waitUntil("broadcast on Srv1", 15000, () -> count(s1, "Broadcast from localAdmin") == 1);
		waitUntil("broadcast on Srv2", 15000, () -> count(s2, "Broadcast from localAdmin") == 1);
		assertTrue(count(s1, "hello group") >= 2);	// the command shown, and the controller's broadcast
		// GroupDialog's temporary group numbered 0 is gone after sending.
		assertNull("the dialog's temporary group is gone", dc.getGmap().get(GroupDialog.TMP_GROUP_NAME + 0));

		// a user group made in the dialog is kept
		menu(dc, "Edit Server Groups...");
		JDialog e = dialog("Edit Server Groups");
		click(e, "New Group...");
		JDialog name = dialog("New Group");
		enter(name, "Mine");
		waitUntil("new group", 5000, () -> !name.isShowing() && dc.getGmap().get("Mine") != null);
		onEdt(() -> {
			find(e, JComboBox.class, null).setSelectedItem("Mine");
			JList<?> all = find(e, JList.class, null);
			// Selects the first two servers of the list, which the assertion below expects to be
			// Srv1 and Srv2, to add to Mine.
			all.setSelectedIndices(new int[] { 0, 1 });
			return null;
		});
		click(e, "Add");
		click(e, "Save Group");
		click(e, "Done");
		waitUntil("saved", 5000, () -> !e.isShowing());
		assertEquals("[Srv1/Acme, Srv2/Acme]", ((GroupMap)dc.getGmap().get("Mine")).getMembers().toString());
		// Saved as a UserGroup line in this test's dconsole.ini.
		assertTrue(read(DominoConsole.configFile()).contains("UserGroup=Mine,Srv1/Acme,Srv2/Acme\n"));
	}

	@Test
	public void periodicCommandRunsOnItsServerAtItsInterval() throws Exception {
		DominoConsole dc = console();
		ControllerInfo s1 = localAdmin(dc, "Srv1/Acme", 27050);
		menu(dc, "Periodic Commands...");
		JDialog d = dialog("Periodic Commands");
		PeriodicCmdDialog pd = (PeriodicCmdDialog)d;
		click(d, "Add");
		// Add appends row 0 and sets editIndex to it.
		waitUntil("new row", 5000, () -> pd.tableModel.getRowCount() == 1 && pd.editIndex == 0);
		long saved = onEdt(() -> {
			pd.tableModel.setValueAt("Srv1/Acme", 0, 0);
			pd.tableModel.setValueAt("#broadcast tick", 0, 1);
			// The two numeric columns are both 1; the timing asserts below treat them as a first
			// delay of about 1 s and an interval of about 1 s.
			pd.tableModel.setValueAt("1", 0, 2);
			pd.tableModel.setValueAt("1", 0, 3);
			pd.tableModel.setValueAt(Boolean.TRUE, 0, 4);
			pd.btnSaveRow.doClick();
			return System.currentTimeMillis();
		});
		click(d, "Done");
		waitUntil("first run", 5000, () -> count(s1, "Broadcast from localAdmin (") >= 1);
		long first = System.currentTimeMillis();
		// Checking for 900 ms instead of 1000 allows for the gap between reading the clock and
		// scheduling.
		assertTrue("after the initial delay", first - saved >= 900);
		waitUntil("every second", 5000, () -> count(s1, "Broadcast from localAdmin (") >= 3);
		// Three runs span two intervals, so at least 1800 ms must pass after the first one is
		// seen.
		assertTrue("at its interval", System.currentTimeMillis() - first >= 1800);
	}

	@Test
	public void autoConnectOffersAndReconnectsTheServersOfTheLastSession() throws Exception {
		DominoConsole last = console();
		localAdmin(last, "Srv1/Acme", 27050);
		// Destroying the first console saves Srv1 as a most recent server in this test's
		// dconsole.ini, which the second console then reads.
		last.destroy();

		DominoConsole dc = console();
		assertEquals("[Srv1/Acme]", dc.getMostRecentConnectedServers().toString());
		dc.autoConnect(null);
		JDialog d = dialog("Auto Connect");
		assertEquals(1, find(d, JList.class, null).getModel().getSize());
		click(d, "Connect");
		session(dc, "Srv1/Acme");
	}

	// the servers kept are the ones the dialog lists: the most recent ones, shown sorted
	@Test
	public void autoConnectKeepsTheServersItsListShows() throws Exception {
		File ini = DominoConsole.configFile();
		// Three saved servers in file order, with Srv9/Gone first.
		write(ini.getParentFile(), ini.getName(), "[DominoConsole]\nMRCServer=Srv9/Gone,host9,2050,\n"
				+ "MRCServer=Srv1/Acme,127.0.0.1,27050,\nMRCServer=Srv2/Beta,host2,2050,\n");
		DominoConsole dc = console();
		menu(dc, "Auto Connect...");
		JDialog d = dialog("Auto Connect");
		JTextField n = find(d, JTextField.class, null);
		onEdt(() -> {
			n.setText("2");
			for (FocusListener l : n.getFocusListeners())	// the user leaves the field
				l.focusLost(new FocusEvent(n, FocusEvent.FOCUS_LOST));
			return null;
		});
		// With 2 kept, Srv9/Gone drops out, so the later entries in the file count as the more
		// recent ones; the list shows them sorted.
		assertEquals("[Srv1/Acme, Srv2/Beta]", onEdt(() -> find(d, JList.class, null).getModel().toString()));
		click(d, "OK");
		waitUntil("closed", 5000, () -> !d.isShowing());
		// OK keeps exactly the two the list showed.
		assertEquals("[Srv1/Acme, Srv2/Beta]", dc.getMostRecentConnectedServers().toString());
	}

	// a server removed while auto-connect asks is left out; the others are connected
	@Test
	public void autoConnectLeavesOutAServerRemovedMeanwhile() throws Exception {
		File ini = DominoConsole.configFile();
		write(ini.getParentFile(), ini.getName(), "[DominoConsole]\nMRCServer=Srv1/Acme,127.0.0.1,27050,localAdmin\n"
				+ "MRCServer=Srv2/Acme,127.0.0.1,27051,localAdmin\n");
		DominoConsole dc = console();
		dc.autoConnect(null);
		JDialog d = dialog("Auto Connect");
		onEdt(() -> {
			// Srv1 is removed while the dialog is open; Connect must then connect only Srv2.
			dc.deleteSelectedServer("Srv1/Acme");
			return null;
		});
		click(d, "Connect");
		session(dc, "Srv2/Acme");
	}

	// the periodic commands dialog saves what is still typed in a cell, and edits the right row
	// after a row above it is deleted or a new row is discarded
	@Test
	public void periodicCommandDialogSavesTheRowBeingEdited() throws Exception {
		DominoConsole dc = console();
		// The dialog edits this table directly, keyed by pcmd plus a number, as in pcmd0 and pcmd1
		// below.
		Hashtable<String, PeriodicCmd> cmds = new Hashtable<>();
		SwingUtilities.invokeLater(() -> PeriodicCmdDialog.showDialog(dc, cmds));
		PeriodicCmdDialog pd = (PeriodicCmdDialog)dialog("Periodic Commands");
		for (int i = 0; i < 2; i++) {
			click(pd, "Add");
			int row = i;
			waitUntil("new row", 5000, () -> pd.editIndex == row);
			onEdt(() -> {
				pd.tableModel.setValueAt("Srv1/Acme", row, 0);
				pd.table.editCellAt(row, 1);
				((JTextField)pd.table.getEditorComponent()).setText("show " + row);
				return null;
			});
			click(pd, "Save");	// the cell is still being edited
			waitUntil("saved " + row, 5000, () -> pd.editIndex == -1 && cmds.size() == row + 1);
			assertEquals("show " + row, cmds.get("pcmd" + row).cmd());
		}

		// row 1 is edited while row 0 is deleted
		onEdt(() -> {
			pd.table.setRowSelectionInterval(1, 1);
			pd.btnSaveRow.doClick();
			pd.table.setRowSelectionInterval(0, 0);
			return null;
		});
		click(pd.popup, "Delete");
		click(dialog("Please Confirm"), "Yes");
		// After the delete, the row being edited sits at index 0 while its key stays pcmd1.
		waitUntil("deleted", 5000, () -> pd.tableModel.getRowCount() == 1);
		onEdt(() -> {
			pd.tableModel.setValueAt("show tasks", 0, 1);
			pd.btnSaveRow.doClick();
			return null;
		});
		assertEquals("show tasks", cmds.get("pcmd1").cmd());
		// The deleted command's entry is still present under pcmd0, but it has no name.
		assertNull(cmds.get("pcmd0").name());

		// a new row, edited again and its changes not saved, is gone and nothing is edited
		click(pd, "Add");
		// The new row sits at index 1, after the row that is left.
		waitUntil("new row", 5000, () -> pd.editIndex == 1);
		click(pd.popup, "Edit");
		// Answering No discards the unsaved new row.
		click(dialog("Please Confirm"), "No");
		waitUntil("discarded", 5000, () -> pd.tableModel.getRowCount() == 1 && pd.editIndex == -1);
	}

	@Test
	public void aboutBoxShowsTheSplashAndClosesOnAClick() throws Exception {
		DominoConsole dc = console();
		menu(dc, "About Domino Console");
		JDialog d = dialog("About Domino Console");
		AboutPanel p = find(d, AboutPanel.class, null);
		assertEquals(400, p.getWidth());
		assertEquals(260, p.getHeight());
		// A mouse press anywhere on the panel closes the dialog.
		SwingUtilities.invokeAndWait(() -> p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 10, 10, 1, false)));
		waitUntil("closed", 5000, () -> !d.isShowing());
	}

	@Test
	public void fontAndColoursChangeTheConsoleAtOnce() throws Exception {
		DominoConsole dc = console();
		// The font is a global setting, so it is saved here and restored in finally for the other
		// tests.
		java.awt.Font font = FontDialog.getCurFont();
		ServerMap sm = new ServerMap();
		sm.sname("Srv9/Acme");
		// A session over an unconnected socket: lines are passed straight to messageReceived, with
		// no controller involved.
		ControllerInfo ci = dc.addController(sm, "127.0.0.1", 27099, new java.net.Socket());
		dc.sessionStarted(ci);
		// co carries the server's colour for the line; it should be used only when server colours
		// are on.
		BinaryMsgFormat m = new BinaryMsgFormat("<ct se=\"5\" co=\"0x1e\">Server started</ct>");
		m.msgType = 0;
		dc.messageReceived(ci, m);
		menu(dc, "Server Trees");
		waitUntil("tree", 5000, () -> tree(dc, "Active") != null);
		try {
			menu(dc, "Font...");
			JDialog f = dialog("Font");
			onEdt(() -> {
				for (JComboBox<?> c : all(f.getContentPane(), JComboBox.class))
					if (c.isEditable())
						c.setSelectedItem("18");
				return null;
			});
			click(f, "OK");
			waitUntil("output font", 5000, () -> dc.output.getFont().getSize() == 18);
			// The new size reaches both the output and the server tree at once.
			assertEquals(18, tree(dc, "Active").getTree().getFont().getSize());

			waitUntil("line shown", 5000, () -> dc.output.getText().contains("Server started"));
			assertEquals(MsgColorDialog.getNormalColor(), colour(dc));
			serverColours(dc, true);
			waitUntil("the server's colour", 5000, () -> !colour(dc).equals(MsgColorDialog.getNormalColor()));
			// With server colours on, the line takes the colour MapMetaInfo gives for 0x1e at
			// normal severity.
			assertEquals(MapMetaInfo.getFGColor(0x1e, MapMetaInfo.SEV_NORMAL), colour(dc));
		} finally {
			// Put back even when an assertion fails, because server colours are a global setting.
			serverColours(dc, false);
			FontDialog.setCurFont(font);
		}
	}

	/**
	 * The foreground colour of the character where the line's text starts in the output.
	 */
	private static java.awt.Color colour(DominoConsole dc) {
		javax.swing.text.StyledDocument doc = dc.output.getStyledDocument();
		int ix = dc.output.getText().indexOf("Server started");
		return javax.swing.text.StyleConstants.getForeground(doc.getCharacterElement(ix).getAttributes());
	}

	private void serverColours(DominoConsole dc, boolean on) throws Exception {
		// Skips the dialog when the setting already has the wanted value.
		if (MsgColorDialog.useServerSetColors() == on)
			return;
		menu(dc, "Colours...");
		JDialog c = dialog("Colours");
		onEdt(() -> {
			find(c, AbstractButton.class, "Use the colours the server sets").setSelected(on);
			return null;
		});
		click(c, "OK");
		waitUntil("server colours " + on, 5000, () -> MsgColorDialog.useServerSetColors() == on);
	}
}
