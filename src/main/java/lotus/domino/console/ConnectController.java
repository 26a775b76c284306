package lotus.domino.console;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import javax.net.ssl.SSLSocket;

/**
 * Connects the console to one controller: the TLS socket, the login dialogue
 * line by line (asking for user and password when it has none, or when the
 * controller refused them, three tries), then the object streams of the session
 * with a thread that reads the controller's messages and one that writes the
 * console's commands.
 */
class ConnectController extends Thread {

	private static final int MAXTRIALS = 3;

	private DominoConsole dc;
	private String srvrName;
	private String hostname;
	private int sport;
	private String uname;
	private String passwd;
	private SSLSocket sock = null;
	private InputStream in;
	private OutputStream out;
	private boolean applet = false;
	private String userAddress = null;
	private String cookieFile = null;

	public ConnectController(DominoConsole dc, String srvrName, String hostname, int sport,
			String uname, String passwd) {
		super("ConnectController " + hostname + ":" + sport);
		this.dc = dc;
		this.srvrName = srvrName;
		this.hostname = hostname;
		this.sport = sport;
		this.uname = uname;
		this.passwd = passwd;
	}

	/**
	 * The applet's login: the password is the cookie of its web page, which the
	 * controller checks with the user and the user's address in webadmin.xml.
	 */
	void appletLogin(String userAddress, String cookieFile) {
		applet = true;
		this.userAddress = userAddress;
		this.cookieFile = cookieFile;
	}

	public void run() {
		dc.setWaitCursorOn(true);
		try {
			connect();
		} finally {
			dc.setWaitCursorOn(false);
		}
	}

	private void connect() {
		String where = hostname + ":" + sport;
		// a server behind a firewall: through its Service Binder (and SOCKS proxy)
		ServerMap fw = dc.getServerMap(srvrName);
		if (fw != null && !fw.firewall())
			fw = null;
		try {
			DominoConsole.initSSL();
			if (fw != null) {
				String bport = (fw.binderPort() == null) ? String.valueOf(ServiceBinder.defPort) : fw.binderPort();
				where = fw.serviceName() + "@" + fw.binderName() + ":" + bport;
				DominoServiceStarter.routeThroughSocks(fw.binderName() + ":" + Integer.parseInt(bport),
						(fw.proxyName() == null) ? null : new Proxy(Proxy.Type.SOCKS,
								new InetSocketAddress(fw.proxyName(), Integer.parseInt(fw.proxyPort()))));
				sock = SSL.getClientSocket(fw.binderName(), Integer.parseInt(bport), null, 0);
			} else
				sock = SSL.getClientSocket(hostname, sport, null, 0);
		} catch (ConnectException e) {
			dc.connectFailed(DominoConsoleApplet.onErrorNoControllerMethod,
					"No controller answers at " + where + ": " + e.getMessage());
			return;
		} catch (UnknownHostException e) {
			Object[] o = { hostname };
			dc.connectFailed(DominoConsoleApplet.onErrorOtherMethod,
					MessageFormat.format(DominoConsole.getRes().getString("msgUnknownHost"), o));
			return;
		} catch (IOException | NumberFormatException e) {
			dc.connectFailed(DominoConsoleApplet.onErrorNetworkMethod,
					"Cannot connect to " + where + ": " + e.getMessage());
			return;
		}
		if (sock == null) {
			dc.connectFailed(DominoConsoleApplet.onErrorNoControllerMethod,
					"Cannot open a TLS connection to " + where + ".");
			return;
		}

		try {
			in = sock.getInputStream();
			out = sock.getOutputStream();
			if (fw != null && !subscribe(fw, where))
				return;
			request("#VERSION 2.0");
			if (applet) {
				line("#APPLET");
				if (userAddress != null)
					line("#USERADDRESS " + userAddress);
				if (cookieFile != null)
					line("#COOKIEFILE " + cookieFile);
			}

			String user = uname;
			String pwd = passwd;
			String reply = null;
			boolean ask = (user == null) || (user.length() == 0) || (pwd == null);
			for (int i = 0; i < MAXTRIALS; i++) {
				if (ask) {
					String[] up = dc.askLogin(where, user, (reply == null) ? null : loginText(reply));
					if (up == null) {
						sock.close();
						return;
					}
					user = up[0];
					pwd = up[1];
				}
				reply = request("#UI " + user + "," + pwd);
				if (reply == null)
					throw new EOFException();
				// a cookie can't be typed: the applet tries it once
				if (reply.equals("VALID_USER") || reply.equals("MAXED_OUT") || applet)
					break;
				ask = true;
			}
			if (!reply.equals("VALID_USER")) {
				sock.close();
				dc.connectFailed(DominoConsoleApplet.onErrorLoginMethod, where + ": "
						+ ((applet && reply.equals("WRONG_PASSWORD")) ? "The cookie is not valid." : loginText(reply)));
				return;
			}

			request("#CHKACCESS");	// part of the controller's login exchange; the console does not use the answer
			String st = request("#ST");
			String cntr = request("#CNTR");
			String ts = request("#TIMESTAMP");
			line("#EXIT");

			// the controller's stream header comes first, only then may ours go out
			ObjectInputStream ois = new ObjectInputStream(in);
			ois.setObjectInputFilter(BinaryMsgFormat.filter);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.flush();

			ServerMap sm = dc.loggedIn(srvrName, hostname, sport, st, user, pwd);
			ControllerInfo ci = dc.addController(sm, hostname, sport, sock);
			ci.localAdmin(user.equalsIgnoreCase("localAdmin"));
			int ix = (cntr == null) ? -1 : cntr.indexOf(':');
			if (ix != -1)
				ci.counters(Integer.parseInt(cntr.substring(0, ix).trim()),
						Integer.parseInt(cntr.substring(ix + 1).trim()));
			if (ts != null)
				ci.timeOffset(Long.parseLong(ts.trim()) - System.currentTimeMillis());

			Reader r = new Reader(dc, ci, ois);
			Writer w = new Writer(ci, oos);
			ci.setThreads(r, w);
			r.start();
			w.start();
			dc.sessionStarted(ci);
			// what the controller knows of its server
			ci.send(new BinaryMsgFormat("#refresh self"));
			// the servers and groups of its domain, for the server trees and the tools
			ci.send(new BinaryMsgFormat("#refresh servers"));
		} catch (IOException | NumberFormatException e) {
			try {
				sock.close();
			} catch (IOException e1) {
			}
			dc.connectFailed(DominoConsoleApplet.onErrorNetworkMethod,
					"The connection to " + where + " was lost during login: " + e);
		}
	}

	// the text shown for a refused login
	static String loginText(String reply) {
		if (reply.equals("WRONG_PASSWORD"))
			return "The password is not correct.";
		if (reply.equals("NOT_REG_ADMIN"))
			return "This user is not an administrator of the controller.";
		if (reply.equals("RESTRICTED_ADMIN"))
			return "This administrator's access to the controller is restricted.";
		if (reply.equals("NOT_LOCAL_ADMIN"))
			return "localAdmin can log in only on the controller's own computer.";
		if (reply.equals("MAXED_OUT"))
			return "The controller has as many consoles connected as it allows.";
		if (reply.equals("MAXED_TRIALS"))
			return "The login failed " + MAXTRIALS + " times.";
		return "The login was refused: " + reply;
	}

	/**
	 * Subscribes to the server's service at the binder, which answers "Found:<host>"
	 * once the controller has published it, and from then on joins the two.
	 */
	private boolean subscribe(ServerMap fw, String where) throws IOException {
		if (DominoServiceStarter.identify(in, out, NewService.SB_SUBSCRIBER, fw.serviceName(),
				(uname == null) ? NewService.NS_ALLUSERS : uname,
				sock.getLocalAddress().getHostAddress() + ":" + sock.getLocalPort()) != null)
			return true;
		sock.close();
		dc.connectFailed(DominoConsoleApplet.onErrorNoControllerMethod,
				"The service " + fw.serviceName() + " of " + srvrName + " is not published at " + where + ".");
		return false;
	}

	// a line of the login dialogue: writes it, reads the reply (no read-ahead: the
	// object streams follow on the same socket); null when the controller closed
	private String request(String s) throws IOException {
		line(s);
		return DominoServiceStarter.readLine(in);
	}

	private void line(String s) throws IOException {
		DominoServiceStarter.writeLine(out, s);
	}

	/**
	 * Reads the controller's messages of a session and hands them to the console.
	 */
	static class Reader extends Thread {
		private DominoConsole dc;
		private ControllerInfo ci;
		private ObjectInputStream ois;
		private boolean stopflag = false;

		Reader(DominoConsole dc, ControllerInfo ci, ObjectInputStream ois) {
			super(ci.getThreadGroup(), "ConsoleReader" + ci.index());
			this.dc = dc;
			this.ci = ci;
			this.ois = ois;
		}

		public void setstop() {
			stopflag = true;
			interrupt();
		}

		public void run() {
			try {
				while (!stopflag) {
					Object o = ois.readObject();
					if (o == null)
						break;
					if (o instanceof BinaryMsgFormat)
						dc.messageReceived(ci, (BinaryMsgFormat)o);
				}
			} catch (IOException | ClassNotFoundException e) {
			}
			dc.connectionClosed(ci);
		}
	}

	/**
	 * Writes the console's commands of a session to the controller, in order.
	 */
	static class Writer extends Thread {
		private ControllerInfo ci;
		private ObjectOutputStream oos;
		private boolean stopflag = false;

		Writer(ControllerInfo ci, ObjectOutputStream oos) {
			super(ci.getThreadGroup(), "ConsoleWriter" + ci.index());
			this.ci = ci;
			this.oos = oos;
		}

		public void setstop() {
			stopflag = true;
			interrupt();
		}

		public void run() {
			int count = 0;
			while (!stopflag) {
				try {
					BinaryMsgFormat m = (BinaryMsgFormat)ci.cmdStack().popObject();
					oos.writeObject(m);
					oos.flush();
					if (++count % 100 == 0)
						oos.reset();
				} catch (InterruptedException e) {
				} catch (IOException e) {
					// the reader sees the end of the connection
					stopflag = true;
				}
			}
		}
	}
}
