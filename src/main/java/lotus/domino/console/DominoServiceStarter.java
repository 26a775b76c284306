package lotus.domino.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/*

Publishes one Domino service at the Service Binder and waits there for a
console that subscribes to it. The binder asks for the service type, name,
user and host, then says OK; once a subscriber matches it sends
"Found:<subscriber host>" and from then on relays the bytes of both ends.
The socket is then handed to a NewClient, which logs the console in as if
it had connected to the controller directly.

The lines of the binder are read byte by byte, so that nothing the console
sends after them is lost for the NewClient. When the binder cannot be
reached, or drops the connection before a subscriber came, the service is
published again after a pause, until the starter is stopped.

*/

class DominoServiceStarter extends Thread {
	private static int	RETRY_DELAY	= 5000;
	private static Hashtable	socksRoutes	= null;	// "binderhost:port" -> SOCKS proxy

	private DominoController	dc;
	private DominoService		ds;
	private DominoSvcObj		dso;
	private Socket			sokt		= null;
	private boolean			stopflag	= false;

	public DominoServiceStarter(DominoController dc, DominoService ds, DominoSvcObj dso) {
		super("DominoServiceStarter-" + dso.name());
		this.dc = dc;
		this.ds = ds;
		this.dso = dso;
	}

	public void setstop() {
		stopflag = true;
		closeSocket();
		interrupt();
	}

	private synchronized void closeSocket() {
		if (sokt != null)
			try { sokt.close(); } catch (IOException e) {}
		sokt = null;
	}

	public void run() {
		boolean told = false;	// a failing binder is reported once
		while (!stopflag) {
			String host = null;
			try {
				host = publish();
			} catch (Exception e) {
				if (!stopflag && !told)
					System.out.println("DominoServiceStarter: service " + dso.name() + " at "
						+ ds.svcBinderHost() + ":" + ds.svcBinderPort() + ": " + e.toString());
				told = true;
			}
			if (host != null) {
				// a console subscribed: hand it over to a NewClient
				Socket s;
				synchronized (this) {
					s = sokt;
					sokt = null;
				}
				if (s == null)
					return;
				if (dso.starter() == this)
					dso.starter(null);
				dso.cancelTimers();
				dso.connections(dso.connections() + 1);
				NewClient nc = new NewClient(dc, s);
				nc.SetClientHost(dso.name(), host);
				nc.start();
				return;
			}
			closeSocket();
			try {
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException ie) {}
		}
	}

	// publishes the service; returns the subscriber's host, or null
	private String publish() throws IOException {
		String bhost = ds.svcBinderHost();
		int bport = Integer.parseInt(ds.svcBinderPort().trim());
		routeThroughSocks(bhost + ":" + bport, ds.useSocksProxy() ?
			new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(ds.socksProxyHost(), Integer.parseInt(ds.socksProxyPort().trim()))) : null);
		Socket s = SSL.getClientSocket(bhost, bport, null, 0);
		if (s == null)
			throw new IOException("no SSL context");
		synchronized (this) {
			sokt = s;
			if (stopflag) {
				closeSocket();
				return null;
			}
		}
		return identify(s.getInputStream(), s.getOutputStream(), NewService.SB_PUBLISHER, dso.name(),
			NewService.NS_ALLUSERS, dc.getHostAddress() + ":" + dc.getSrvrPort());
	}

	/*
	 * Answers the binder's questions for a publisher or a subscriber of a
	 * service; returns the host of the match ("Found:<host>"), or null when
	 * the binder has none (NotFound) or closes.
	 */
	static String identify(InputStream in, OutputStream out, String type, String svc, String user, String host) throws IOException {
		String line;
		while ((line = readLine(in)) != null) {
			if (line.equals(NewService.SB_IDENTIFY_TYPE))
				writeLine(out, type);
			else if (line.equals(NewService.SB_IDENTIFY_SVC))
				writeLine(out, svc);
			else if (line.equals(NewService.SB_IDENTIFY_USER))
				writeLine(out, user);
			else if (line.equals(NewService.SB_IDENTIFY_HOST))
				writeLine(out, host);
			else if (line.startsWith(NewService.SB_IDENTIFY_FOUND + ":"))
				return line.substring(NewService.SB_IDENTIFY_FOUND.length() + 1);
			else if (!line.equals(NewService.SB_IDENTIFY_OK))
				break;	// NotFound or an unknown answer
		}
		return null;
	}

	static void writeLine(OutputStream out, String s) throws IOException {
		out.write((s + "\n").getBytes("UTF8"));
		out.flush();
	}

	// reads one line without reading ahead (what follows is for another reader); null at the end
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1)
				return null;
			buf.write(c);
		}
		return buf.toString("UTF8").trim();
	}

	/*
	 * The SSL sockets are made by the SSL class; a connection to the binder
	 * goes through the SOCKS proxy by the proxy selector, which the sockets
	 * ask for every address they connect to.
	 */
	static synchronized void routeThroughSocks(String binder, Proxy proxy) {
		if (socksRoutes == null) {
			if (proxy == null)
				return;
			socksRoutes = new Hashtable();
			final ProxySelector dflt = ProxySelector.getDefault();
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI uri) {
					Proxy p = (Proxy)socksRoutes.get(uri.getHost() + ":" + uri.getPort());
					if (p != null)
						return Collections.singletonList(p);
					return dflt != null ? dflt.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
				}
				public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
					if (dflt != null)
						dflt.connectFailed(uri, sa, ioe);
				}
			});
		}
		if (proxy == null)
			socksRoutes.remove(binder);
		else
			socksRoutes.put(binder, proxy);
	}
}
