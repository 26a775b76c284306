package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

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
	private boolean firstConsole = false;	// started by the controller: ends with it

	private Vector jscList = new Vector();
	private int curController = -1;
	private Hashtable srvrList = new Hashtable();
	private Hashtable usrPasswords = new Hashtable();
	private Vector noSessionLines = new Vector();

	// severity filters, indexed by MapMetaInfo.SEV_*
	private boolean[] showEvent = { true, true, true, true, true, true };
	private boolean paused = false;
	private boolean securePassword = true;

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

		if (dc.hostname != null)
			dc.connectController();
		else
			dc.connectDialog();
	}

	/**
	 * Builds the window: the server and filter bar, the output and the input
	 * line. It does not connect.
	 */
	public void init() {
		setLayout(new BorderLayout());

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		cbServers = new JComboBox();
		cbServers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object o = cbServers.getSelectedItem();
				if (o instanceof ControllerInfo && ((ControllerInfo)o).index() != curController) {
					curController = ((ControllerInfo)o).index();
					showLines();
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

		output = new JTextPane();
		output.setEditable(false);
		output.setBackground(MsgColorDialog.getBackground());
		output.setFont(FontDialog.getCurFont());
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
	}

	// the menus of the console's own frame
	private JMenuBar createMenuBar() {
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
					output.setFont(FontDialog.getCurFont());
					showLines();
				}
			}
		});
		m.add(mi);
		mi = new JMenuItem("Colours...");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (MsgColorDialog.showDialog(DominoConsole.this)) {
					output.setBackground(MsgColorDialog.getBackground());
					showLines();
				}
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
		return mb;
	}

	public void destroy() {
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
		File f = new File(CONFIG_FILE);
		if (!f.exists())
			return;
		ArrayList ciphers = new ArrayList();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"));
			String s;
			while ((s = br.readLine()) != null) {
				s = s.trim();
				if (s.regionMatches(true, 0, "LocalHost=", 0, 10))
					localHost = s.substring(10).trim();
				else if (s.regionMatches(true, 0, "User_Selected_Cipher=", 0, 21))
					ciphers.add(s.substring(21).trim());
			}
			br.close();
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

	void connectController(String host, int sport) {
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
		new ConnectController(this, sname, host, sport, uname, passwd).start();
	}

	// asks for host[:port] and connects
	private void connectDialog() {
		String def = (hostname == null) ? "" : hostname + ":" + port;
		Object o = PasswordDialog.showInputDialog(this, "Controller (host:port):",
				getRes().getString("btnConnect"), def, null);
		if (o == null || o.toString().trim().length() == 0)
			return;
		String s = o.toString().trim();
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
		case 11:	// add-on service commands
		case 13:	// add-on service data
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
		if (l.passwd || l.prompt)
			ci.promptReceived(l.passwd);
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
			}
			if (ci.adminParser.parseServersAndGroups(ci.adminServers, new Vector(), lines[i])) {
				mergeServers(ci.adminServers);
				ci.adminParser = null;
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
	 * disconnected. The first console ends with its controller.
	 */
	void connectionClosed(final ControllerInfo ci) {
		boolean wasOpen = ci.setClosed();
		ci.close(ci.closedByUser());
		ci.serverMap().active(false);
		if (!wasOpen && ci.closedByUser())
			return;
		if (firstConsole && ci.localAdmin() && !ci.closedByUser())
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
			}
		});
	}

	// answers to password prompts are typed masked
	public void showSecurePassword(boolean b) {
		securePassword = b;
		updateInput();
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
			if (root.getElementCount() > 2000)
				doc.remove(0, root.getElement(root.getElementCount() - 2000).getStartOffset());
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
				(masked ? (Component)pfInput : tfInput).requestFocusInWindow();
			}
		});
	}

	// the server list and the frame title
	private void updateServers() {
		cbServers.removeAllItems();
		for (int i = 0; i < jscList.size(); i++)
			cbServers.addItem(jscList.elementAt(i));
		ControllerInfo ci = current();
		if (ci != null)
			cbServers.setSelectedItem(ci);
		if (frame != null)
			frame.setTitle("Domino Console" + ((ci == null) ? "" : " - " + ci));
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
