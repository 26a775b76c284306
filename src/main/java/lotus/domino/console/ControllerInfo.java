package lotus.domino.console;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * One open controller session of the console: its socket, the threads that
 * read and write it (all in the session's thread group), the server it shows,
 * the prompt counters and the lines received.
 */
class ControllerInfo {

	public static final int NO_PROMPT = 0;
	public static final int PROMPT = 1;
	public static final int PASSWORD_PROMPT = 2;

	static final int MAXLINES = 2000;

	private int index;
	private ServerMap sm;
	private String hostname;
	private int sport;
	private Socket sock;
	private ThreadGroup tg;
	private ObjectStack cmdStack = new ObjectStack();
	private Vector lines = new Vector();
	private boolean localAdmin = false;
	private int passwdCntr = 0;
	private int promptCntr = 0;
	private int prompt = NO_PROMPT;
	private int promptNo = 0;
	private long timeOffset = 0;
	private boolean closed = false;
	private boolean closedByUser = false;
	private ConnectController.Reader reader = null;
	private ConnectController.Writer writer = null;
	AdminDataParser adminParser = null;	// the admin data document being received
	Vector adminServers = null;
	Vector adminGroups = null;

	public ControllerInfo(int index, ServerMap sm, String hostname, int sport, Socket sock) {
		this.index = index;
		this.sm = sm;
		this.hostname = hostname;
		this.sport = sport;
		this.sock = sock;
		tg = new ThreadGroup("Controller" + index);
	}

	public int index() {
		return index;
	}

	public ThreadGroup getThreadGroup() {
		return tg;
	}

	public ServerMap serverMap() {
		return sm;
	}

	public void serverMap(ServerMap sm) {
		this.sm = sm;
	}

	public String hostname() {
		return hostname;
	}

	public int sport() {
		return sport;
	}

	// the address of this computer the session runs from
	public InetAddress localAddress() {
		return sock.getLocalAddress();
	}

	public ObjectStack cmdStack() {
		return cmdStack;
	}

	public boolean localAdmin() {
		return localAdmin;
	}

	public void localAdmin(boolean b) {
		localAdmin = b;
	}

	public void timeOffset(long l) {
		timeOffset = l;
	}

	// the local time of a time stamp of the controller
	public long localTime(long controllerTime) {
		return controllerTime - timeOffset;
	}

	// the counters as the controller sent them at login ("#CNTR")
	public synchronized void counters(int passwd, int prompt) {
		passwdCntr = passwd;
		promptCntr = prompt;
	}

	/**
	 * The server asks for input: the prompt takes the current counter of its
	 * kind, and the counter moves on for the next one, whether this console
	 * answers or another one does.
	 */
	public synchronized void promptReceived(boolean password) {
		if (password) {
			prompt = PASSWORD_PROMPT;
			promptNo = passwdCntr++;
		} else {
			prompt = PROMPT;
			promptNo = promptCntr++;
		}
	}

	public synchronized int prompt() {
		return prompt;
	}

	/**
	 * The text that answers the open prompt ("PasswordCntr<N>=..." or
	 * "PromptCntr<N>=..."); the prompt is answered then.
	 */
	public synchronized String answer(String text) {
		String s = ((prompt == PASSWORD_PROMPT) ? "PasswordCntr" : "PromptCntr") + promptNo + "=" + text;
		prompt = NO_PROMPT;
		return s;
	}

	public void addLine(Object line) {
		synchronized (lines) {
			lines.addElement(line);
			if (lines.size() > MAXLINES)
				lines.removeElementAt(0);
		}
	}

	public Vector getLines() {
		synchronized (lines) {
			return (Vector)lines.clone();
		}
	}

	public void setThreads(ConnectController.Reader reader, ConnectController.Writer writer) {
		this.reader = reader;
		this.writer = writer;
	}

	public void send(BinaryMsgFormat msg) {
		if (closed)
			return;
		try {
			cmdStack.pushObject(msg);
		} catch (InterruptedException e) {
		}
	}

	public boolean closed() {
		return closed;
	}

	public boolean closedByUser() {
		return closedByUser;
	}

	// marks the session closed; false when it was already
	public synchronized boolean setClosed() {
		boolean was = closed;
		closed = true;
		prompt = NO_PROMPT;
		return !was;
	}

	// ends the session: stops its threads and closes the socket
	public void close(boolean byUser) {
		closedByUser = byUser;
		setClosed();
		if (reader != null)
			reader.setstop();
		if (writer != null)
			writer.setstop();
		// the add-on tunnels end with the session: listeners close (accept ignores interrupt)
		Thread[] t = new Thread[tg.activeCount() + 10];
		int n = tg.enumerate(t, true);
		for (int i = 0; i < n; i++) {
			if (t[i] instanceof AddOnClientAcceptor) {
				((AddOnClientAcceptor)t[i]).setstop();
				((AddOnClientAcceptor)t[i]).finalize();
			} else if (t[i] instanceof AddOnClientWriter) {
				((AddOnClientWriter)t[i]).setstop();
			}
		}
		try {
			sock.close();
		} catch (IOException e) {
		}
	}

	public String toString() {
		String s = (sm.sname() != null) ? sm.sname() : hostname + ":" + sport;
		return closed ? s + " (closed)" : s;
	}
}
