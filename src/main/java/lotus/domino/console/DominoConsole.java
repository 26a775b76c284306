package lotus.domino.console;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * The Domino Console: shows the output of the Domino server of the current
 * controller session, coloured and filtered by severity, and sends what is
 * typed in its input line to that controller: Domino commands, "#" controller
 * commands, "$" shell commands, and the answers to the server's prompts.
 * It runs in its own frame (main) or in the DominoConsoleApplet.
 */
public class DominoConsole extends JPanel {

	private static final String CONFIG_FILE = "dconsole.ini";
	private static final String SUPER_USER = "localAdmin";
	private static final int DEFAULT_PORT = 2050;
	private static final String[] eventNames = { "Unknown", "Fatal", "Failure", "Warning (high)",
			"Warning (low)", "Normal" };

	private static ResourceBundle res = null;
	private static boolean sslReady = false;
	private static String[] cipherList = { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_RSA_WITH_AES_256_GCM_SHA384" };

	private DominoConsoleApplet applet;
	private JFrame frame = null;
	private String hostname = null;
	private int port = DEFAULT_PORT;
	private String localHost = null;		// LocalHost= of dconsole.ini: host:port of this computer's controller
	boolean firstConsole = false;	// started for a controller: ends with it when no other session is open

	private Vector jscList = new Vector();
	private int curController = -1;
	private Hashtable srvrList = new Hashtable();
	private Hashtable usrPasswords = new Hashtable();
	private Vector noSessionLines = new Vector();

	// administration: local logging, the pending RestrictUser (type 9) and
	// ManageService (type 10) of each session, the add-on tunnels' maps
	private LogAction logAction = null;
	private JCheckBoxMenuItem logItem;
	private LocalLogger localLogger = null;
	private ServerMap logServer = null;
	private Hashtable pending = new Hashtable();
	private boolean addonSupport = true;
	private ObjectStack cmap = new ObjectStack();
	private CmapSender cmapSender = null;
	private Hashtable addOnDataMap = new Hashtable();
	private Hashtable addOnCmdMap = new Hashtable();

	// tools: the server groups and user groups, the periodic commands, the most
	// recently connected servers (latest last) and auto-connect, the server trees
	private Hashtable gmap = new Hashtable();
	private Hashtable periodicCmds = new Hashtable();
	private Vector mrcs = new Vector();
	private boolean mrcsEnabled = true;
	private int mrcsMaxServers = 10;
	private BookmarkAction bookmarkAction = new BookmarkAction(this, false);
	private JCheckBoxMenuItem bookmarkItem = new JCheckBoxMenuItem("Server Trees", false);
	private JPanel bookmarkPanel = new JPanel();
	private Hashtable trees = new Hashtable();		// domain -> ServerTreePanel
	private ServerTreePanel activeTree = null;
	private Hashtable icons = new Hashtable();

	// severity filters, indexed by MapMetaInfo.SEV_*
	private boolean[] showEvent = { true, true, true, true, true, true };
	private boolean paused = false;
	private boolean securePassword = true;

	// the applet's login and layout (its parameters, JavaScript)
	private String userName = null;
	private String password = null;
	private String userAddress = null;
	private String cookieFile = null;
	private String cookieValue = null;
	private Font labelFont = null;
	private boolean filterPanel = true;
	private boolean inputPanel = true;
	private boolean consoleOutput = true;

	JComboBox cbServers;
	private JCheckBox[] cbEvents;
	private JToggleButton btnPause;
	JTextPane output;
	private JLabel lblInput;
	private JPanel inputCards;
	JTextField tfInput;
	JPasswordField pfInput;

	// the console in its own frame
	public DominoConsole() {
		this(null);
	}

	public DominoConsole(DominoConsoleApplet applet) {
		this.applet = applet;
		readConfig();
	}

	public static ResourceBundle getRes() {
		if (res == null)
			res = ResourceBundle.getBundle("lotus.domino.console.DomConsole");
		return res;
	}

	/**
	 * The console started as a program:
	 * <code>jconsole [-svc] [hostname=H] [port=P]</code>. The controller starts
	 * its first console so, with its own address; without a host name the
	 * console connects to LocalHost= of dconsole.ini.
	 */
	public static void main(String[] args) {
		String host = null;
		int p = DEFAULT_PORT;
		for (int i = 0; i < args.length; i++) {
			if (args[i].regionMatches(true, 0, "hostname=", 0, 9)) {
				host = args[i].substring(9).trim();
			} else if (args[i].regionMatches(true, 0, "port=", 0, 5)) {
				try {
					p = Integer.parseInt(args[i].substring(5).trim());
				} catch (NumberFormatException e) {
				}
			}
			// -svc: the controller runs as a service; nothing changes for the console
		}

		if (GraphicsEnvironment.isHeadless()) {
			Object[] o = { "headless" };
			System.out.println(MessageFormat.format(getRes().getString("msgJVMProblem"), o));
			System.exit(1);
		}

		final DominoConsole dc = new DominoConsole();
		if (host != null) {
			dc.firstConsole = true;
			dc.hostname = host;
			dc.port = p;
		} else if (dc.localHost != null) {
			int ix = dc.localHost.lastIndexOf(':');
			dc.hostname = (ix == -1) ? dc.localHost : dc.localHost.substring(0, ix);
			if (ix != -1) {
				try {
					dc.port = Integer.parseInt(dc.localHost.substring(ix + 1).trim());
				} catch (NumberFormatException e) {
				}
			}
		}

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dc.frame = new JFrame("Domino Console");
					dc.frame.setJMenuBar(dc.createMenuBar());
					dc.frame.getContentPane().add(dc, BorderLayout.CENTER);
					dc.init();
					dc.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					dc.frame.addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							dc.exit();
						}
					});
					dc.frame.setSize(900, 600);
					dc.frame.setVisible(true);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		// the servers of the last session are offered once the first connection is made
		Thread first = null;
		if (dc.hostname != null)
			first = dc.connectController(dc.hostname, dc.port);
		else if (!dc.mrcsEnabled || dc.mrcs.size() == 0)
			dc.connectDialog();
		dc.autoConnect(first);
	}

	// offers the servers of the last session, after the first connection
	void autoConnect(Thread first) {
		if (!mrcsEnabled)
			return;
		AutoConnect ac = new AutoConnect(this);
		ac.SetFirstConnectThread(first);
		ac.start();
	}

	/**
	 * Builds the window: the server and filter bar, the output and the input
	 * line. It does not connect.
	 */
	public void init() {
		setLayout(new BorderLayout());

		// the bar is as high as the rows its controls wrap into, so that none is hidden
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT)) {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				int w = (getParent() == null) ? 0 : getParent().getWidth() - 10, x = 0, rows = 1;
				for (int i = 0; w > 0 && i < getComponentCount(); i++) {
					int cw = getComponent(i).getPreferredSize().width;
					if (x > 0 && x + cw > w) {
						rows++;
						x = 0;
					}
					x += ((x > 0) ? 5 : 0) + cw;
				}
				d.height = (d.height - 5) * rows + 5;
				return d;
			}
		};
		cbServers = new JComboBox();
		cbServers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object o = cbServers.getSelectedItem();
				if (o instanceof ControllerInfo && ((ControllerInfo)o).index() != curController) {
					curController = ((ControllerInfo)o).index();
					showLines();
					if (frame != null)
						frame.setTitle("Domino Console - " + o);
				}
			}
		});
		top.add(cbServers);
		cbEvents = new JCheckBox[showEvent.length];
		int[] order = { MapMetaInfo.SEV_FATAL, MapMetaInfo.SEV_FAILURE, MapMetaInfo.SEV_WARNINGH,
				MapMetaInfo.SEV_WARNINGL, MapMetaInfo.SEV_NORMAL, MapMetaInfo.SEV_UNKNOWN };
		for (int i = 0; i < order.length; i++) {
			final int sev = order[i];
			cbEvents[sev] = new JCheckBox(eventNames[sev], showEvent[sev]);
			cbEvents[sev].addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					setEvent(sev, e.getStateChange() == ItemEvent.SELECTED);
				}
			});
			top.add(cbEvents[sev]);
		}
		btnPause = new JToggleButton("Pause", paused);
		btnPause.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				setPaused(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		top.add(btnPause);
		add(top, BorderLayout.NORTH);
		initBookmarks();

		output = new JTextPane();
		output.setEditable(false);
		add(new JScrollPane(output), BorderLayout.CENTER);

		JPanel bottom = new JPanel(new BorderLayout(5, 0));
		lblInput = new JLabel("Command:");
		bottom.add(lblInput, BorderLayout.WEST);
		inputCards = new JPanel(new CardLayout());
		tfInput = new JTextField();
		pfInput = new JPasswordField();
		ActionListener send = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JTextField tf = (JTextField)e.getSource();
				String s = (tf == pfInput) ? new String(pfInput.getPassword()) : tf.getText();
				tf.setText("");
				sendConsoleCommand(s);
			}
		};
		tfInput.addActionListener(send);
		pfInput.addActionListener(send);
		inputCards.add(tfInput, "text");
		inputCards.add(pfInput, "password");
		bottom.add(inputCards, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);
		showStyle();
		showPanels();
	}

	// the menus of the console's own frame
	JMenuBar createMenuBar() {
		JMenuBar mb = new JMenuBar();
		JMenu m = new JMenu("File");
		JMenuItem mi = new JMenuItem("Connect...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new Thread() {
					public void run() {
						connectDialog();
					}
				}.start();
			}
		});
		m.add(mi);
		mi = new JMenuItem("Disconnect");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ControllerInfo ci = current();
				if (ci != null && !ci.closed())
					disconnectServer(ci.serverMap().sname(), false);
			}
		});
		m.add(mi);
		m.addSeparator();
		mi = new JMenuItem("Exit");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		m.add(mi);
		mb.add(m);

		m = new JMenu("Options");
		mi = new JMenuItem("Font...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (FontDialog.showDialog(DominoConsole.this)) {
					showStyle();
					updateTreeFonts();
				}
			}
		});
		m.add(mi);
		mi = new JMenuItem("Colours...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (MsgColorDialog.showDialog(DominoConsole.this))
					showStyle();
			}
		});
		m.add(mi);
		// the action keeps the state in isEnabled(), so the item only calls it
		final SecPasswordAction spa = new SecPasswordAction(this, securePassword);
		final JCheckBoxMenuItem cmi = new JCheckBoxMenuItem("Mask password answers", securePassword);
		cmi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				spa.actionPerformed(e);
			}
		});
		m.add(cmi);
		mb.add(m);
		mb.add(createAdminMenu());
		addToolMenus(mb);
		return mb;
	}

	public void destroy() {
		if (cmapSender != null)
			cmapSender.setstop();
		if (localLogger != null)
			localLogger.stopLogging();
		for (int i = 0; i < jscList.size(); i++) {
			ControllerInfo ci = (ControllerInfo)jscList.elementAt(i);
			if (!ci.closed())
				ci.close(true);
		}
	}

	private void exit() {
		destroy();
		System.exit(0);
	}

	// reads LocalHost= and User_Selected_Cipher= of dconsole.ini in the working directory
	private void readConfig() {
		File f = configFile();
		if (!f.exists())
			return;
		ArrayList ciphers = new ArrayList();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"))) {
			String s;
			while ((s = br.readLine()) != null) {
				s = s.trim();
				if (s.regionMatches(true, 0, "LocalHost=", 0, 10))
					localHost = s.substring(10).trim();
				else if (s.regionMatches(true, 0, "User_Selected_Cipher=", 0, 21))
					ciphers.add(s.substring(21).trim());
				else if (s.regionMatches(true, 0, "EnableAddonSupport=", 0, 19))
					addonSupport = Boolean.valueOf(s.substring(19).trim()).booleanValue();
				else if (s.regionMatches(true, 0, "Firewall=", 0, 9))
					firewallServer(s.substring(9));
				else
					toolSetting(s);
			}
		} catch (IOException e) {
			System.out.println(CONFIG_FILE + ": " + e.getMessage());
		}
		if (ciphers.size() > 0)
			cipherList = (String[])ciphers.toArray(new String[ciphers.size()]);
	}

	// the SSL setup of the console, once for all connections
	static synchronized void initSSL() {
		if (sslReady)
			return;
		SSL.setClassLoader(DominoConsole.class);
		SSL.setCipherList(cipherList);
		SSL.setCertificateInfo(new ArrayList<CertificateFileType>());
		sslReady = true;
	}

	// true for the controller of this computer (LocalHost= of dconsole.ini)
	boolean isLocalController(String host, int sport) {
		return localHost != null && localHost.equalsIgnoreCase(host + ":" + sport);
	}

	/**
	 * Connects to the controller at the console's host and port: the one of
	 * this computer logs in as localAdmin, a known server with its user; any
	 * other asks for user and password.
	 */
	public void connectController() {
		connectController(hostname, port);
	}

	Thread connectController(String host, int sport) {
		if (applet != null) {
			// the applet logs in as the user of its web page: by the page's cookie, else the password
			ConnectController cc = new ConnectController(this, host + ":" + sport, host, sport, userName,
					(cookieValue != null) ? cookieValue : password);
			if (cookieValue != null)
				cc.appletLogin(userAddress, cookieFile);
			cc.start();
			return cc;
		}
		String uname = null;
		String passwd = null;
		String sname = host + ":" + sport;
		if (isLocalController(host, sport)) {
			uname = SUPER_USER;
			passwd = SUPER_USER;
		} else {
			ServerMap sm = findServer(host, sport);
			if (sm != null && sm.uname() != null) {
				sname = sm.sname();
				uname = sm.uname();
				passwd = (String)usrPasswords.get(uname);
			}
		}
		Thread t = new ConnectController(this, sname, host, sport, uname, passwd);
		t.start();
		return t;
	}

	// asks for host[:port] and connects
	private void connectDialog() {
		String def = (hostname == null) ? "" : hostname + ":" + port;
		Object o = PasswordDialog.showInputDialog(this, "Controller (host:port) or server name:",
				getRes().getString("btnConnect"), def, null);
		if (o == null || o.toString().trim().length() == 0)
			return;
		String s = o.toString().trim();
		// a server behind a firewall is reached through its Service Binder
		ServerMap fw = getServerMap(s);
		if (fw != null && fw.firewall()) {
			String u = fw.uname();
			new ConnectController(this, fw.sname(), fw.hostname(), fw.sport(), u,
					(u == null) ? null : (String)usrPasswords.get(u)).start();
			return;
		}
		int sport = DEFAULT_PORT;
		int ix = s.lastIndexOf(':');
		try {
			if (ix != -1)
				sport = Integer.parseInt(s.substring(ix + 1).trim());
		} catch (NumberFormatException e) {
			ix = -1;
		}
		connectController((ix == -1) ? s : s.substring(0, ix).trim(), sport);
	}

	private ServerMap findServer(String host, int sport) {
		for (Enumeration e = srvrList.elements(); e.hasMoreElements();) {
			ServerMap sm = (ServerMap)e.nextElement();
			if (host.equalsIgnoreCase(sm.hostname()) && sm.sport() == sport)
				return sm;
		}
		return null;
	}

	/**
	 * Asks for user and password on the event thread.
	 * @param reason why the last login failed, or null
	 * @return { user, password }, or null when the user cancelled
	 */
	String[] askLogin(final String where, final String user, final String reason) {
		final String[][] up = new String[1][];
		Runnable r = new Runnable() {
			public void run() {
				String msg = "Log in to the controller at " + where;
				if (reason != null)
					msg = reason + " " + msg;
				up[0] = PasswordDialog.showLoginDialog(DominoConsole.this, msg,
						getRes().getString("msgPasswdUser"), user);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				return null;
			}
		}
		return up[0];
	}

	/**
	 * The login succeeded: the server's entry is made from the "#ST" reply
	 * (name:os:title:domain) and keeps the user who logged in.
	 */
	ServerMap loggedIn(String srvrName, String host, int sport, String st, String user, String pwd) {
		String name = srvrName;
		String[] f = (st == null) ? new String[0] : st.split(":", 4);
		if (f.length > 0 && f[0].length() > 0)
			name = f[0];
		ServerMap sm = getServerMap(name);
		if (sm == null) {
			sm = new ServerMap();
			sm.sname(name);
		}
		if (f.length > 1)
			sm.stype(f[1]);
		if (f.length > 2)
			sm.title(ConsoleConstants.changeColonToNative(f[2]));
		if (f.length > 3)
			sm.domain(f[3]);
		sm.hostname(host, false);
		sm.sport(sport);
		sm.uname(user);
		sm.passwd(pwd);
		sm.local(isLocalController(host, sport));
		sm.active(true);
		srvrList.put(name, sm);
		usrPasswords.put(user, pwd);
		mostRecent(name);
		return sm;
	}

	// the session takes the slot of an earlier closed one of the same server, else a new one
	synchronized ControllerInfo addController(ServerMap sm, String host, int sport, Socket sock) {
		int index = jscList.size();
		for (int i = 0; i < jscList.size(); i++) {
			ControllerInfo ci = (ControllerInfo)jscList.elementAt(i);
			if (ci.closed() && ci.serverMap().equals(sm)) {
				index = i;
				break;
			}
		}
		ControllerInfo ci = new ControllerInfo(index, sm, host, sport, sock);
		if (index == jscList.size())
			jscList.addElement(ci);
		else
			jscList.setElementAt(ci, index);
		return ci;
	}

	// the new session becomes the one shown
	void sessionStarted(final ControllerInfo ci) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				curController = ci.index();
				updateServers();
				showLines();
			}
		});
	}

	public ServerMap getServerMap(String sname) {
		return (sname == null) ? null : (ServerMap)srvrList.get(sname);
	}

	private ControllerInfo current() {
		if (curController < 0 || curController >= jscList.size())
			return null;
		return (ControllerInfo)jscList.elementAt(curController);
	}

	void connectFailed(int type, String msg) {
		if (!callAppletMethod(type, msg))
			addLine(current(), new ConsoleLine(6, msg, 0));
	}

	public boolean callAppletMethod(int type, String msg) {
		return applet != null && applet.callAppletMethod(type, msg);
	}

	public void setWaitCursorOn(final boolean on) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Cursor c = Cursor.getPredefinedCursor(on ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR);
				setCursor(c);
				if (frame != null)
					frame.setCursor(c);
			}
		});
	}

	/**
	 * A message of the controller. Server output and the controller's replies
	 * are shown; a server prompt takes the next counter of its kind; admin data
	 * updates the server list.
	 */
	void messageReceived(ControllerInfo ci, BinaryMsgFormat m) {
		String text = m.data;
		switch (m.msgType) {
		case 3:
		case 4:
			adminData(ci, text);
			return;
		case 9:		// administrators to restrict (RestrictUser)
		case 10:	// service configuration (ManageService)
			Object p = pending.remove(m.msgType + ":" + ci.index());
			if (p instanceof RestrictUser)
				((RestrictUser)p).setStopFlag(text);
			else if (p instanceof ManageService)
				((ManageService)p).setStopFlag(text);
			return;
		case 11:	// add-on service commands
			addOnCommand(ci, m);
			return;
		case 13:	// add-on service data
			addOnData(m);
			return;
		case 6:
			text = localTimeStamp(ci, text);
			break;
		default:
			break;
		}
		if (text == null)
			return;
		int osType = (ci.serverMap().stype() == null) ? ConsoleConstants.OS_UNIX
				: ConsoleConstants.getOSType(ci.serverMap().stype());
		ConsoleLine l = new ConsoleLine(m.msgType, text, osType);
		// a web page gets each message as received and as shown
		callAppletMethod(DominoConsoleApplet.onResponseMethod, m.data);
		callAppletMethod(DominoConsoleApplet.onResponseDecodedMethod, l.text);
		if (l.passwd || l.prompt)
			ci.promptReceived(l.passwd);
		LocalLogger ll = localLogger;
		if (ll != null && ci.serverMap().equals(logServer))
			ll.writeToLog((m.msgType == 0 || m.msgType == 15) ? m.data : text, l.text);
		addLine(ci, l);
	}

	// a broadcast starts with the controller's time: "[millis]\n"
	private String localTimeStamp(ControllerInfo ci, String text) {
		if (text == null || !text.startsWith("["))
			return text;
		int ix = text.indexOf("]\n");
		try {
			long t = ci.localTime(Long.parseLong(text.substring(1, ix)));
			String d = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(t));
			return "[" + d + "] " + text.substring(ix + 2);
		} catch (RuntimeException e) {
			return text;
		}
	}

	// type 3/4: admindata.xml parts, whole lines; a parser is good for one document
	private void adminData(ControllerInfo ci, String text) {
		if (text == null)
			return;
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (ci.adminParser == null) {
				ci.adminParser = new AdminDataParser();
				ci.adminServers = new Vector();
				ci.adminGroups = new Vector();
			}
			if (ci.adminParser.parseServersAndGroups(ci.adminServers, ci.adminGroups, lines[i])) {
				mergeServers(ci.adminServers);
				mergeGroups(ci.adminGroups);
				ci.adminParser = null;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateTrees();
					}
				});
			}
		}
	}

	// new entries keep what the console knows of a server: its session, user, password
	private synchronized void mergeServers(Vector servers) {
		for (int i = 0; i < servers.size(); i++) {
			ServerMap sm = (ServerMap)servers.elementAt(i);
			ServerMap old = getServerMap(sm.sname());
			if (old != null) {
				sm.active(old.active());
				sm.uname(old.uname());
				sm.passwd(old.passwd());
				sm.local(old.local());
				sm.hostname(old.hostname(), false);
				sm.sport(old.sport());
				sm.firewall(old.firewall());
				sm.serviceName(old.serviceName());
				sm.binderName(old.binderName());
				sm.binderPort(old.binderPort());
				sm.proxyName(old.proxyName());
				sm.proxyPort(old.proxyPort());
				for (int j = 0; j < jscList.size(); j++) {
					ControllerInfo ci = (ControllerInfo)jscList.elementAt(j);
					if (ci.serverMap() == old)
						ci.serverMap(sm);
				}
			}
			srvrList.put(sm.sname(), sm);
		}
	}

	/**
	 * The session ended: the controller went down or closed it, or the user
	 * disconnected. The first console ends with its controller, unless another session is open.
	 */
	void connectionClosed(final ControllerInfo ci) {
		boolean wasOpen = ci.setClosed();
		ci.close(ci.closedByUser());
		ci.serverMap().active(false);
		if (!wasOpen && ci.closedByUser())
			return;
		if (firstConsole && ci.localAdmin() && !ci.closedByUser() && openSession(null) == -1)
			System.exit(0);
		addLine(ci, new ConsoleLine(6, "The connection to " + ci.serverMap().sname() + " ("
				+ ci.hostname() + ":" + ci.sport() + ") is closed.", 0));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateServers();
			}
		});
	}

	public void disconnectServer(String srvrName, boolean exiting) {
		for (int i = 0; i < jscList.size(); i++) {
			ControllerInfo ci = (ControllerInfo)jscList.elementAt(i);
			if (!ci.closed() && ci.serverMap().sname().equalsIgnoreCase(srvrName)) {
				ci.close(true);
				ci.serverMap().active(false);
				if (!exiting)
					addLine(ci, new ConsoleLine(6, "Disconnected from " + srvrName + ".", 0));
			}
		}
		if (!exiting) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateServers();
				}
			});
		}
	}

	/**
	 * What is typed in the input line: the answer to an open prompt of the
	 * server, else a command for the current controller.
	 */
	public void sendConsoleCommand(String cmd) {
		ControllerInfo ci = current();
		if (ci == null || ci.closed()) {
			addLine(ci, new ConsoleLine(6, "Not connected to a controller.", 0));
			return;
		}
		if (ci.prompt() != ControllerInfo.NO_PROMPT) {
			if (ci.prompt() == ControllerInfo.PROMPT)
				addLine(ci, new ConsoleLine(1, "> " + cmd, 0));
			sendCommand(ci.answer(cmd), ci.index(), false);
			updateInput();
			return;
		}
		if (cmd.trim().length() == 0)
			return;
		sendCommand(cmd);
	}

	// a command for the current controller, shown in the output as typed
	public void sendCommand(String cmd) {
		ControllerInfo ci = current();
		if (ci != null)
			sendCommand(cmd, ci.index(), true);
	}

	/**
	 * Sends a command to a controller session.
	 * @param echo the command is shown in the output
	 */
	public void sendCommand(String cmd, int index, boolean echo) {
		if (index < 0 || index >= jscList.size())
			return;
		ControllerInfo ci = (ControllerInfo)jscList.elementAt(index);
		if (echo)
			addLine(ci, new ConsoleLine(1, "> " + cmd, 0));
		ci.send(new BinaryMsgFormat(cmd));
	}

	public void setPaused(final boolean b) {
		onEventThread(new Runnable() {
			public void run() {
				if (paused == b)
					return;
				paused = b;
				btnPause.setSelected(b);
				callAppletMethod(DominoConsoleApplet.onFilterPanelMethod, "Pause=" + b);
				if (!paused)
					showLines();
			}
		});
	}

	public void setEventFatal(boolean b) {
		setEvent(MapMetaInfo.SEV_FATAL, b);
	}

	public void setEventFailure(boolean b) {
		setEvent(MapMetaInfo.SEV_FAILURE, b);
	}

	public void setEventWarningHigh(boolean b) {
		setEvent(MapMetaInfo.SEV_WARNINGH, b);
	}

	public void setEventWarningLow(boolean b) {
		setEvent(MapMetaInfo.SEV_WARNINGL, b);
	}

	public void setEventNormal(boolean b) {
		setEvent(MapMetaInfo.SEV_NORMAL, b);
	}

	public void setEventUnknown(boolean b) {
		setEvent(MapMetaInfo.SEV_UNKNOWN, b);
	}

	private void setEvent(final int severity, final boolean b) {
		onEventThread(new Runnable() {
			public void run() {
				if (showEvent[severity] == b)
					return;
				showEvent[severity] = b;
				cbEvents[severity].setSelected(b);
				showLines();
				callAppletMethod(DominoConsoleApplet.onFilterPanelMethod, eventNames[severity] + "=" + b);
			}
		});
	}

	// answers to password prompts are typed masked
	public void showSecurePassword(boolean b) {
		securePassword = b;
		updateInput();
	}

	// the applet's parameters (DominoConsoleApplet): set before init() and connectController()
	public void setHostname(String s) {
		hostname = s;
	}

	public void setPort(int p) {
		port = p;
	}

	public void setUserName(String s) {
		userName = s;
	}

	public void setPassword(String s) {
		password = s;
	}

	public void setUserAddress(String s) {
		userAddress = s;
	}

	public void setCookieFile(String s) {
		cookieFile = s;
	}

	public void setCookieValue(String s) {
		cookieValue = s;
	}

	public void setBGColor(Color c) {
		MsgColorDialog.setBackground(c);
		showStyle();
	}

	public void setConsoleFontName(String name) {
		Font f = FontDialog.getCurFont();
		FontDialog.setCurFont(new Font(name, f.getStyle(), f.getSize()));
		showStyle();
	}

	public void setConsoleFontSize(int size) {
		FontDialog.setCurFont(FontDialog.getCurFont().deriveFont((float)size));
		showStyle();
	}

	public void setLabelFontName(String name) {
		Font f = (labelFont != null) ? labelFont : UIManager.getFont("Label.font");
		labelFont = new Font(name, f.getStyle(), f.getSize());
		showStyle();
	}

	public void setLabelFontSize(int size) {
		Font f = (labelFont != null) ? labelFont : UIManager.getFont("Label.font");
		labelFont = f.deriveFont((float)size);
		showStyle();
	}

	// "false" hides the bar of the severity filters and the pause button
	public void setFilterPanel(String s) {
		filterPanel = !s.equalsIgnoreCase("false");
		showPanels();
	}

	public void setInputPanel(boolean b) {
		inputPanel = b;
		showPanels();
	}

	// "false" hides the output, any other value shows it; null leaves it as it is
	public void setConsoleOutput(String s) {
		if (s == null)
			return;
		consoleOutput = !s.equalsIgnoreCase("false");
		showPanels();
	}

	// the filter bar, the output and the input line shown or hidden as set
	private void showPanels() {
		if (output == null)
			return;
		onEventThread(new Runnable() {
			public void run() {
				btnPause.getParent().setVisible(filterPanel);
				SwingUtilities.getAncestorOfClass(JScrollPane.class, output).setVisible(consoleOutput);
				lblInput.getParent().setVisible(inputPanel);
				revalidate();
				repaint();
			}
		});
	}

	// the background, the console font and the label font as set, once the console is built
	private void showStyle() {
		if (output == null)
			return;
		onEventThread(new Runnable() {
			public void run() {
				output.setBackground(MsgColorDialog.getBackground());
				output.setFont(FontDialog.getCurFont());
				if (labelFont != null) {
					lblInput.setFont(labelFont);
					btnPause.setFont(labelFont);
					for (int i = 0; i < cbEvents.length; i++)
						cbEvents[i].setFont(labelFont);
				}
				showLines();
				revalidate();
			}
		});
	}

	private void onEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	// the filters: server output by its severity, the controller's messages always
	boolean isShown(ConsoleLine l) {
		if (l.type == 0 || l.type == 15)
			return showEvent[l.severity];
		return true;
	}

	// keeps the line with its session (or the console's own) and shows it unless paused
	private void addLine(final ControllerInfo ci, final ConsoleLine l) {
		if (ci != null)
			ci.addLine(l);
		else
			noSessionLines.addElement(l);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (ci == current() && !paused && isShown(l))
					appendLine(l);
				if (ci == current() && (l.passwd || l.prompt))
					updateInput();
			}
		});
	}

	// shows the lines of the current session again, through the filters
	private void showLines() {
		if (output == null)
			return;
		output.setText("");
		ControllerInfo ci = current();
		Vector v = (ci == null) ? (Vector)noSessionLines.clone() : ci.getLines();
		for (int i = 0; i < v.size(); i++) {
			ConsoleLine l = (ConsoleLine)v.elementAt(i);
			if (isShown(l))
				appendLine(l);
		}
		updateInput();
	}

	private void appendLine(ConsoleLine l) {
		if (output == null)
			return;
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setForeground(a, MapMetaInfo.getFGColor(l.attr, l.severity));
		Color bg = MapMetaInfo.getBGColor(l.attr);
		if (!bg.equals(output.getBackground()))
			StyleConstants.setBackground(a, bg);
		Document doc = output.getDocument();
		try {
			String s = l.text.endsWith("\n") ? l.text : l.text + "\n";
			doc.insertString(doc.getLength(), s, a);
			// the window keeps as many lines as a session does
			Element root = doc.getDefaultRootElement();
			if (root.getElementCount() > ControllerInfo.MAXLINES)
				doc.remove(0, root.getElement(root.getElementCount() - ControllerInfo.MAXLINES).getStartOffset());
		} catch (BadLocationException e) {
		}
		output.setCaretPosition(doc.getLength());
	}

	// the input line: masked while the server waits for a password
	private void updateInput() {
		if (inputCards == null)
			return;
		onEventThread(new Runnable() {
			public void run() {
				ControllerInfo ci = current();
				int p = (ci == null) ? ControllerInfo.NO_PROMPT : ci.prompt();
				boolean masked = (p == ControllerInfo.PASSWORD_PROMPT) && securePassword;
				lblInput.setText((p == ControllerInfo.PASSWORD_PROMPT) ? "Password:"
						: (p == ControllerInfo.PROMPT) ? "Answer:" : "Command:");
				((CardLayout)inputCards.getLayout()).show(inputCards, masked ? "password" : "text");
				(masked ? pfInput : tfInput).requestFocusInWindow();
			}
		});
	}

	// the server list and the frame title
	private void updateServers() {
		// read first: the first item added is selected, and the combo box's listener makes it current
		ControllerInfo ci = current();
		cbServers.removeAllItems();
		for (int i = 0; i < jscList.size(); i++)
			cbServers.addItem(jscList.elementAt(i));
		if (ci != null)
			cbServers.setSelectedItem(ci);
		if (frame != null)
			frame.setTitle("Domino Console" + ((ci == null) ? "" : " - " + ci));
		updateTrees();
	}

	// the Administration menu: local logging and the log viewer, administrators, services, add-ons
	JMenu createAdminMenu() {
		JMenu m = new JMenu("Administration");
		// the action keeps the logging state in isEnabled(), so the item only calls it
		logAction = new LogAction(this);
		logItem = new JCheckBoxMenuItem(getRes().getString("lblLocalLogTitle"), false);
		logItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logAction.actionPerformed(e);
				logItem.setSelected(logAction.isEnabled());
			}
		});
		m.add(logItem);
		JMenuItem mi = new JMenuItem("View Log File...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LogTableModel.showLogFile(DominoConsole.this);
			}
		});
		m.add(mi);
		m.addSeparator();
		mi = new JMenuItem(getRes().getString("titleRestrictUser") + "...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restrictUsers();
			}
		});
		m.add(mi);
		mi = new JMenuItem(getRes().getString("titleManageService") + "...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				manageServices(true);
			}
		});
		m.add(mi);
		mi = new JMenuItem(getRes().getString("titleAddOnSvc") + "...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				manageServices(false);
			}
		});
		m.add(mi);
		return m;
	}

	// asks the current controller for its administrators; the type 9 reply opens the dialog
	void restrictUsers() {
		ControllerInfo ci = current();
		if (ci == null || ci.closed())
			return;
		RestrictUser ru = new RestrictUser(this, ci.index());
		pending.put("9:" + ci.index(), ru);
		ru.start();
	}

	// asks the current controller for its services; the type 10 reply opens the
	// services dialog, or the dialog that starts add-on tunnels
	void manageServices(boolean manage) {
		ControllerInfo ci = current();
		if (ci == null || ci.closed())
			return;
		ManageService ms = new ManageService(this, ci.index(), manage ? "ManageSvc" : ci.serverMap().sname());
		pending.put("10:" + ci.index(), ms);
		ms.start();
	}

	/**
	 * Local logging of the current server's messages on or off. On asks for
	 * the file first; when the user cancels, the action is off again.
	 */
	public void enableLocalLogging(boolean on) {
		if (!on) {
			if (localLogger != null)
				localLogger.stopLogging();
			localLogger = null;
			logServer = null;
			return;
		}
		ControllerInfo ci = current();
		if (ci == null || ci.closed()) {
			logAction.setEnabled(false);
			PasswordDialog.showMessageDialog(this, "Not connected to a controller.",
					getRes().getString("lblLocalLogTitle"), JOptionPane.INFORMATION_MESSAGE,
					JOptionPane.DEFAULT_OPTION);
			return;
		}
		LocalLogger ll = new LocalLogger(ci.serverMap(), logAction);
		ll.setLocalHostname(getLocalHostName());
		ll.showDialog(this, true);
		if (!logAction.isEnabled())
			return;
		if (!ll.startLogging()) {
			logAction.setEnabled(false);
			PasswordDialog.showMessageDialog(this, "The log file " + ll.getFileName() + " cannot be opened.",
					getRes().getString("msgError"), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
			return;
		}
		logServer = ci.serverMap();
		localLogger = ll;
	}

	public Vector getJscList() {
		return jscList;
	}

	public int getCurController() {
		return curController;
	}

	// the address this computer reaches the current controller from, where add-on tunnels listen
	public InetAddress getLocalInetAddress() {
		ControllerInfo ci = current();
		if (ci != null)
			return ci.localAddress();
		try {
			return InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	public String getLocalHostName() {
		return getLocalInetAddress().getHostName();
	}

	public Collator getCollator() {
		return Collator.getInstance();
	}

	// EnableAddonSupport= of dconsole.ini: the services dialogs edit add-on services
	public boolean addonSupportEnabled() {
		return addonSupport;
	}

	/**
	 * A server behind a firewall, from a Firewall= line of dconsole.ini:
	 * server name, service name, binder host[, binder port[, SOCKS host, SOCKS port]].
	 */
	void firewallServer(String def) {
		String[] f = def.split(",");
		if (f.length < 3)
			return;
		ServerMap sm = new ServerMap();
		sm.sname(f[0].trim());
		sm.serviceName(f[1].trim());
		sm.binderName(f[2].trim());
		if (f.length > 3)
			sm.binderPort(f[3].trim());
		if (f.length > 5) {
			sm.proxyName(f[4].trim());
			sm.proxyPort(f[5].trim());
		}
		sm.firewall(true);
		srvrList.put(sm.sname(), sm);
	}

	// the controller's answers for an add-on instance: the tunnel's start, or "AOSStop <inst>" its end
	public synchronized ObjectStack getAddOnCmdMap(String inst) {
		ObjectStack s = (ObjectStack)addOnCmdMap.get(inst);
		if (s == null) {
			s = new ObjectStack();
			addOnCmdMap.put(inst, s);
		}
		return s;
	}

	// the data of the add-on service for an add-on instance
	public synchronized ObjectStack getAddOnDataMap(String inst) {
		ObjectStack s = (ObjectStack)addOnDataMap.get(inst);
		if (s == null) {
			s = new ObjectStack(50);
			addOnDataMap.put(inst, s);
		}
		return s;
	}

	public synchronized void delAddOnDataMap(String inst) {
		addOnDataMap.remove(inst);
		addOnCmdMap.remove(inst);
	}

	private void addOnCommand(ControllerInfo ci, BinaryMsgFormat m) {
		String inst = m.svcname();
		if (inst == null)
			return;
		String s = (m.bdata() == null) ? m.data : new String(m.bdata());
		if (s.startsWith("AOSStop ")) {
			// the tunnel's writer closes the local connection, so its reader ends too
			ThreadGroup tg = ci.getThreadGroup();
			Thread[] t = new Thread[tg.activeCount() + 10];
			int n = tg.enumerate(t, true);
			for (int i = 0; i < n; i++)
				if (t[i] instanceof AddOnClientWriter && t[i].getThreadGroup() != null
						&& inst.equals(t[i].getThreadGroup().getName()))
					((AddOnClientWriter)t[i]).setstop();
			delAddOnDataMap(inst);
			return;
		}
		ObjectStack cm;
		synchronized (this) {
			cm = (ObjectStack)addOnCmdMap.get(inst);
		}
		try {
			if (cm != null)
				cm.pushObject(s);
		} catch (InterruptedException e) {
		}
	}

	private void addOnData(BinaryMsgFormat m) {
		ObjectStack dm;
		synchronized (this) {
			dm = (m.svcname() == null) ? null : (ObjectStack)addOnDataMap.get(m.svcname());
		}
		try {
			if (dm != null)
				dm.pushObject(m);
		} catch (InterruptedException e) {
		}
	}

	// the requests (CommandMap) of the add-on tunnels, which one sender hands to their sessions
	public synchronized ObjectStack getCmap() {
		if (cmapSender == null) {
			cmapSender = new CmapSender();
			cmapSender.start();
		}
		return cmap;
	}

	class CmapSender extends Thread {
		private boolean stopflag = false;

		CmapSender() {
			super("CommandMapSender");
			setDaemon(true);
		}

		public void setstop() {
			stopflag = true;
			interrupt();
		}

		public void run() {
			while (!stopflag) {
				try {
					CommandMap cm = (CommandMap)cmap.popObject();
					if (cm.type() != 13 || cm.indx() < 0 || cm.indx() >= jscList.size())
						continue;
					// add-on data: a type 13 message named after the add-on instance
					BinaryMsgFormat b = new BinaryMsgFormat(cm.cmd(), cm.indx(), cm.data());
					b.svcname(cm.cmd());
					((ControllerInfo)jscList.elementAt(cm.indx())).send(b);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// ---- tools: server trees, groups, periodic commands, auto-connect, about ----

	// the Tools and Help menus of the console's own frame
	private void addToolMenus(JMenuBar mb) {
		JMenu m = new JMenu("Tools");
		// the action keeps the state in isEnabled(), so the item only calls it
		bookmarkItem.addActionListener(bookmarkAction);
		m.add(bookmarkItem);
		m.addSeparator();
		JMenuItem mi = new JMenuItem(getRes().getString("labelSendToGroup") + "...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object o = PasswordDialog.showInputDialog(DominoConsole.this, getRes().getString("labelSendCommand"),
						getRes().getString("labelSendToGroup"), tfInput.getText(), null);
				if (o != null && o.toString().trim().length() > 0)
					sendToGroup(o.toString().trim());
			}
		});
		m.add(mi);
		mi = new JMenuItem(getRes().getString("labelEditGroup") + "...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GroupDialog.dc = DominoConsole.this;
				GroupDialog.showGroupDialog(DominoConsole.this, getSrvrList(), getGmap(), GroupDialog.EDIT_GRP_MODE, "");
				saveConfig();
				updateTrees();
			}
		});
		m.add(mi);
		mi = new JMenuItem(getRes().getString("pcmdDlgTitle") + "...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PeriodicCmdDialog.showDialog(DominoConsole.this, periodicCmds);
			}
		});
		m.add(mi);
		mi = new JMenuItem(getRes().getString("titleAutoConnect") + "...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				autoConnectSettings();
			}
		});
		m.add(mi);
		mb.add(m);

		m = new JMenu("Help");
		mi = new JMenuItem(getRes().getString("miAboutDominoConsole"));
		mi.addActionListener(new AboutAction(this));
		m.add(mi);
		mb.add(m);
	}

	public Frame getFrame() {
		return (frame != null) ? frame : JOptionPane.getFrameForComponent(this);
	}

	// an image of the console's resources (lotus/domino/console/name)
	public static ImageIcon loadImage(String name, DominoConsole dc) {
		URL u = DominoConsole.class.getResource(name);
		return (u == null) ? new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)) : new ImageIcon(u);
	}

	public void showPopup(Component c, JPopupMenu p, int x, int y) {
		p.show(c, x, y);
	}

	public Hashtable getUsrPasswords() {
		return usrPasswords;
	}

	public Hashtable getSrvrList() {
		return srvrList;
	}

	public Vector getMostRecentConnectedServers() {
		return mrcs;
	}

	public Hashtable getGmap() {
		return gmap;
	}

	public void addGroup(GroupMap g) {
		gmap.put(g.name(), g);
	}

	/**
	 * Sends a command to every server the user picks in the group dialog: the
	 * dialog hands back a temporary group of them, which goes again.
	 */
	void sendToGroup(String cmd) {
		GroupDialog.dc = this;
		String g = GroupDialog.showGroupDialog(this, getSrvrList(), getGmap(), GroupDialog.SEND_GRP_MODE, cmd);
		GroupMap gm = (GroupMap)gmap.remove(g);
		saveConfig();
		updateTrees();
		if (gm == null)
			return;
		Vector v = gm.getMembers();
		for (int i = 0; i < v.size(); i++) {
			if (!sendToServer((String)v.elementAt(i), cmd))
				addLine(current(), new ConsoleLine(6, v.elementAt(i) + " is not connected; \"" + cmd
						+ "\" was not sent to it.", 0));
		}
	}

	// sends a command to the open session of a server (shown there); false when it has none
	boolean sendToServer(String sname, String cmd) {
		int i = openSession(sname);
		if (i >= 0)
			sendCommand(cmd, i, true);
		return i >= 0;
	}

	// the index of the open session of a server (of any server: null), -1 when it has none
	private int openSession(String sname) {
		for (int i = 0; i < jscList.size(); i++) {
			ControllerInfo ci = (ControllerInfo)jscList.elementAt(i);
			if (!ci.closed() && (sname == null || ci.serverMap().sname() != null && ci.serverMap().sname().equalsIgnoreCase(sname)))
				return i;
		}
		return -1;
	}

	// a server the console logged in to is the most recent one; the list keeps mrcsMaxServers (0: all)
	private void mostRecent(String sname) {
		mrcs.remove(sname);
		mrcs.addElement(sname);
		trimMostRecent();
		saveConfig();
	}

	private void trimMostRecent() {
		while (mrcsMaxServers > 0 && mrcs.size() > mrcsMaxServers)
			mrcs.removeElementAt(0);
	}

	// the auto-connect settings: on/off, the number of servers kept, the list less the ones removed
	private void autoConnectSettings() {
		AutoConnectAttribute aca = new AutoConnectAttribute(mrcsEnabled, mrcsMaxServers, (Vector)mrcs.clone());
		if (PasswordDialog.showMessageDialog(this, aca.buildAttributesDialog(), getRes().getString("titleAutoConnect"),
				JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		mrcsEnabled = aca.mrcsEnabled();
		mrcsMaxServers = aca.mrcsMaxServers();
		// the servers kept are the ones the dialog's list shows
		mrcs.retainAll(Arrays.asList(((DefaultListModel)aca.acServerList.getModel()).toArray()));
		saveConfig();
	}

	// the file of the console's settings: dconsole.ini in the working directory
	static File configFile() {
		return new File(System.getProperty("dconsole.ini", CONFIG_FILE));
	}

	/**
	 * A setting of the tools in dconsole.ini: AutoConnect=true|false,
	 * AutoConnectServers=n, MRCServer=name,host,port,user (oldest first),
	 * UserGroup=name,server,...
	 */
	private void toolSetting(String s) {
		int ix = s.indexOf('=');
		if (ix == -1)
			return;
		String key = s.substring(0, ix).trim();
		String[] v = s.substring(ix + 1).trim().split(",", -1);
		try {
			if (key.equalsIgnoreCase("AutoConnect")) {
				mrcsEnabled = Boolean.valueOf(v[0].trim()).booleanValue();
			} else if (key.equalsIgnoreCase("AutoConnectServers")) {
				mrcsMaxServers = Integer.parseInt(v[0].trim());
			} else if (key.equalsIgnoreCase("MRCServer") && v.length >= 3) {
				ServerMap sm = new ServerMap();
				sm.sname(v[0].trim());
				sm.hostname(v[1].trim(), false);
				sm.sport(Integer.parseInt(v[2].trim()));
				if (v.length > 3 && v[3].trim().length() > 0)
					sm.uname(s.substring(s.indexOf(',', s.indexOf(',', s.indexOf(',') + 1) + 1) + 1).trim());
				srvrList.put(sm.sname(), sm);
				mrcs.remove(sm.sname());
				mrcs.addElement(sm.sname());
			} else if (key.equalsIgnoreCase("UserGroup") && v[0].trim().length() > 0) {
				GroupMap g = new GroupMap(v[0].trim());
				for (int i = 1; i < v.length; i++)
					if (v[i].trim().length() > 0)
						g.addMember(v[i].trim());
				gmap.put(g.name(), g);
			}
		} catch (NumberFormatException e) {
		}
	}

	// writes the tools' settings into dconsole.ini, keeping its other lines
	synchronized void saveConfig() {
		File f = configFile();
		StringBuffer sb = new StringBuffer();
		try {
			if (f.exists()) {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"))) {
					String s;
					while ((s = br.readLine()) != null) {
						String k = (s.indexOf('=') == -1) ? "" : s.substring(0, s.indexOf('=')).trim();
						if (!k.equalsIgnoreCase("AutoConnect") && !k.equalsIgnoreCase("AutoConnectServers")
								&& !k.equalsIgnoreCase("MRCServer") && !k.equalsIgnoreCase("UserGroup"))
							sb.append(s).append('\n');
					}
				}
			} else {
				sb.append("[DominoConsole]\n\n");
			}
			sb.append("AutoConnect=").append(mrcsEnabled).append('\n');
			sb.append("AutoConnectServers=").append(mrcsMaxServers).append('\n');
			for (int i = 0; i < mrcs.size(); i++) {
				ServerMap sm = getServerMap((String)mrcs.elementAt(i));
				if (sm != null && sm.hostname() != null)
					sb.append("MRCServer=").append(sm.sname()).append(',').append(sm.hostname()).append(',')
							.append(sm.sport()).append(',').append((sm.uname() == null) ? "" : sm.uname()).append('\n');
			}
			for (Enumeration e = gmap.elements(); e.hasMoreElements();) {
				GroupMap g = (GroupMap)e.nextElement();
				if (g.isServerGroup() || g.name().startsWith(GroupDialog.TMP_GROUP_NAME))
					continue;
				sb.append("UserGroup=").append(g.name());
				for (int i = 0; i < g.getMembers().size(); i++)
					sb.append(',').append(g.getMembers().elementAt(i));
				sb.append('\n');
			}
			try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF8")) {
				w.write(sb.toString());
			}
		} catch (IOException e) {
			System.out.println(f + ": " + e.getMessage());
		}
	}

	// the admin data's server groups replace the ones the console had
	private void mergeGroups(Vector groups) {
		for (int i = 0; i < groups.size(); i++) {
			GroupMap g = (GroupMap)groups.elementAt(i);
			gmap.put(g.name(), g);
		}
	}

	// the bookmarks: the server trees, one above the other at the left of the output
	private void initBookmarks() {
		bookmarkPanel.setLayout(new BoxLayout(bookmarkPanel, BoxLayout.Y_AXIS));
		JScrollPane sp = new JScrollPane(bookmarkPanel);	// the trees scroll
		sp.setPreferredSize(new Dimension(230, 100));
		sp.getVerticalScrollBar().setUnitIncrement(16);
		sp.setVisible(bookmarkAction.isEnabled());
		add(sp, BorderLayout.WEST);
	}

	public void makeBookmarkPanelVisible(boolean b) {
		bookmarkItem.setSelected(b);
		Component[] c = bookmarkPanel.getComponents();
		for (int i = 0; i < c.length; i++)
			c[i].setVisible(b);
		updateTrees();
		SwingUtilities.getAncestorOfClass(JScrollPane.class, bookmarkPanel).setVisible(b);
		revalidate();
	}

	// a tree of the servers of a domain, or of the active servers; its close button hides it
	private ServerTreePanel newTree(String domain, String closeName) {
		final ServerTreePanel[] t = new ServerTreePanel[1];
		Action close = new AbstractAction(closeName) {
			public void actionPerformed(ActionEvent e) {
				t[0].setVisible(false);
				Component[] c = bookmarkPanel.getComponents();
				for (int i = 0; i < c.length; i++)
					if (c[i].isVisible()) {
						bookmarkPanel.revalidate();
						return;
					}
				// the last one closed: no more bookmarks
				bookmarkAction.actionPerformed(e);
			}
		};
		t[0] = new ServerTreePanel(this, domain, close, domain);
		t[0].setVisible(bookmarkAction.isEnabled());
		bookmarkPanel.add(t[0]);
		return t[0];
	}

	/**
	 * Brings the trees up to date: the active servers; for each domain its
	 * servers and, as folders, its server groups.
	 */
	private void updateTrees() {
		if (!bookmarkAction.isEnabled())
			return;
		if (activeTree == null)
			activeTree = newTree("Active", "Active");
		for (Enumeration e = srvrList.elements(); e.hasMoreElements();) {
			ServerMap sm = (ServerMap)e.nextElement();
			if (sm.active())
				updateTreeNode(activeTree, sm, null);
			else
				activeTree.removeTreeNode(sm, null);
			if (sm.domain() != null && sm.domain().length() > 0)
				updateTreeNode(domainTree(sm.domain()), sm, null);
		}
		for (Enumeration e = gmap.elements(); e.hasMoreElements();) {
			GroupMap g = (GroupMap)e.nextElement();
			if (!g.isServerGroup() || g.domain() == null)
				continue;
			Object[] path = { g.name() };
			for (int i = 0; i < g.getMembers().size(); i++) {
				ServerMap sm = getServerMap((String)g.getMembers().elementAt(i));
				if (sm != null)
					updateTreeNode(domainTree(g.domain()), sm, path);
			}
		}
		bookmarkPanel.revalidate();
		bookmarkPanel.repaint();
	}

	private ServerTreePanel domainTree(String domain) {
		ServerTreePanel t = (ServerTreePanel)trees.get(domain);
		if (t == null) {
			t = newTree(domain, domain);
			trees.put(domain, t);
		}
		return t;
	}

	// the node shows the server's entry now in srvrList (admin data replaces entries)
	private void updateTreeNode(ServerTreePanel t, ServerMap sm, Object[] path) {
		MutableTreeNode n = t.getChildNode(sm, path);
		if (n != null)
			n.setUserObject(sm);
		t.updateServerNode(sm, path);
	}

	private void updateTreeFonts() {
		Component[] c = bookmarkPanel.getComponents();
		for (int i = 0; i < c.length; i++)
			((ServerTreePanel)c[i]).setTreeFont(FontDialog.getCurFont());
	}

	// a click on a server: its session becomes the one shown; a server not connected is connected
	public void showSelectedServer(Object o) {
		if (o != null)
			showSelectedServer(o.toString());
	}

	public void showSelectedServer(String sname) {
		int i = openSession(sname);
		if (i >= 0) {
			curController = i;
			updateServers();
			showLines();
			return;
		}
		ServerMap sm = getServerMap(sname);
		if (sm != null && sm.hostname() != null)
			connectController(sm.hostname(), sm.sport());
	}

	// a server no longer wanted: out of the server list, the recent servers and the trees
	public void deleteSelectedServer(String sname) {
		srvrList.remove(sname);
		mrcs.remove(sname);
		Component[] c = bookmarkPanel.getComponents();
		for (int i = 0; i < c.length; i++) {
			((ServerTreePanel)c[i]).removeTreeNode(sname, null);
			// and out of each group's folder
			for (Enumeration e = gmap.keys(); e.hasMoreElements();)
				((ServerTreePanel)c[i]).removeTreeNode(sname, (String)e.nextElement());
		}
		saveConfig();
	}

	public boolean isThisConnected(String sname) {
		ServerMap sm = getServerMap(sname);
		return sm != null && sm.active();
	}

	public boolean isThisRunningDomino(String sname) {
		ServerMap sm = getServerMap(sname);
		return sm != null && sm.isDominoRunning();
	}

	public boolean isThisALocalServer(String sname) {
		ServerMap sm = getServerMap(sname);
		return sm != null && sm.local();
	}

	public boolean isThisAdminServer(String sname) {
		ServerMap sm = getServerMap(sname);
		return sm != null && sm.adminserver();
	}

	public boolean isThisDB2Server(String sname) {
		ServerMap sm = getServerMap(sname);
		return sm != null && sm.db2server();
	}

	// the trees' icons, drawn: a server in the colour of its state (green: Domino
	// runs, yellow: only the controller is connected, grey: not connected) with
	// a letter for local (L), administration (A) and DB2 (D) servers
	private static final Color RUNNING = new Color(0x33cc33);
	private static final Color CONTROLLER = new Color(0xffcc00);
	private static final Color OFF = new Color(0xc8c8c8);

	public Icon getServerLocalIcon() {
		return icon("runLocal", RUNNING, "L");
	}

	public Icon getServerDB2RemoteIcon() {
		return icon("runDB2", RUNNING, "D");
	}

	public Icon getServerRemoteIcon() {
		return icon("run", RUNNING, "");
	}

	public Icon getControllerLocalIcon() {
		return icon("ctlLocal", CONTROLLER, "L");
	}

	public Icon getControllerRemoteIcon() {
		return icon("ctl", CONTROLLER, "");
	}

	public Icon getServerAdminDB2Icon() {
		return icon("offAdminDB2", OFF, "AD");
	}

	public Icon getServerAdminIcon() {
		return icon("offAdmin", OFF, "A");
	}

	public Icon getServerDB2Icon() {
		return icon("offDB2", OFF, "D");
	}

	public Icon getLocalIcon() {
		return icon("offLocal", OFF, "L");
	}

	public Icon getServerIcon() {
		return icon("off", OFF, "");
	}

	public ImageIcon getImageIconForNode(DefaultMutableTreeNode n) {
		return icon("folder", new Color(0xe8c060), null);
	}

	public Icon getBtnCloseIcon() {
		return icon("close", Color.darkGray, null);
	}

	private ImageIcon icon(String key, Color c, String mark) {
		ImageIcon i = (ImageIcon)icons.get(key);
		if (i != null)
			return i;
		BufferedImage im = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(c);
		if (key.equals("close")) {
			g.setStroke(new BasicStroke(2));
			g.drawLine(4, 4, 11, 11);
			g.drawLine(11, 4, 4, 11);
		} else if (key.equals("folder")) {
			g.fillRect(1, 2, 6, 3);
			g.fillRect(1, 4, 14, 10);
			g.setColor(Color.darkGray);
			g.drawRect(1, 4, 14, 10);
		} else {
			g.fillRect(2, 0, 12, 15);
			g.setColor(Color.darkGray);
			g.drawRect(2, 0, 12, 15);
			g.drawLine(4, 3, 11, 3);
			g.setFont(new Font("SansSerif", Font.BOLD, 8));
			g.drawString(mark, 4, 13);
		}
		g.dispose();
		i = new ImageIcon(im);
		icons.put(key, i);
		return i;
	}

	/**
	 * One message as shown: its text, and for server output the severity and
	 * colour attribute of its &lt;ct ...&gt; element (se="N" 0-5 as
	 * MapMetaInfo.SEV_*, co="N" background/foreground nibbles) and whether it
	 * is a prompt (pr=") or a password prompt (pw=").
	 */
	static class ConsoleLine {
		int type;
		String text;
		int attr = 0;
		int severity = MapMetaInfo.SEV_UNKNOWN;
		boolean passwd = false;
		boolean prompt = false;

		ConsoleLine(int type, String raw, int osType) {
			this.type = type;
			text = raw;
			if (type == 0 || type == 15) {
				MetaString ms = new MetaString();
				ms.parseMetaString(raw, osType);
				text = ms.msgData;
				// the controller has answered the password prompts of type 15
				passwd = (type == 0) && ms.passwdStr;
				prompt = (type == 0) && ms.promptStr && !ms.passwdStr;
				int ix = raw.indexOf("<ct ");
				String tag = (ix == -1) ? "" : raw.substring(ix, Math.max(ix, raw.indexOf('>', ix)));
				int sev = intAttr(tag, "se", MapMetaInfo.SEV_UNKNOWN);
				if (sev >= MapMetaInfo.SEV_UNKNOWN && sev <= MapMetaInfo.SEV_NORMAL)
					severity = sev;
				attr = intAttr(tag, "co", 0) & 0xff;
			} else {
				// the controller's own messages: errors and notices stand out
				severity = (type == 6) ? MapMetaInfo.SEV_WARNINGH : MapMetaInfo.SEV_NORMAL;
			}
		}

		private static int intAttr(String tag, String name, int def) {
			int ix = tag.indexOf(" " + name + "=\"");
			if (ix == -1)
				return def;
			ix += name.length() + 3;
			int end = tag.indexOf('"', ix);
			try {
				return Integer.decode(tag.substring(ix, (end == -1) ? tag.length() : end).trim()).intValue();
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}
}
