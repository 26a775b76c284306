package lotus.domino.console;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/*

Watches the socket of a service that waits in the Service Binder for its
match. When the peer goes away, the waiting NewService is stopped so that
the binder forgets the service. The peer sends nothing while it waits, so
reading here loses nothing. The Service Binder stops this thread once the
match is found; it reads with a short timeout to notice that soon, and
leaves the socket without a timeout for the relay.

*/

class MatchWaitThread extends Thread {
	private static int	POLL_TIME	= 200;

	private NewService	ns;
	private Socket		sokt;
	private boolean		stopflag	= false;

	public MatchWaitThread(NewService ns, Socket s, ThreadGroup tg) {
		super(tg, "MatchWaitThread");
		this.ns = ns;
		sokt = s;
	}

	public void setstop() {
		stopflag = true;
		interrupt();
	}

	public void run() {
		boolean gone = false;
		try {
			sokt.setSoTimeout(POLL_TIME);
			InputStream in = sokt.getInputStream();
			while (!stopflag) {
				try {
					if (in.read() == -1) {
						gone = true;
						break;
					}
				} catch (SocketTimeoutException ste) {
				}
			}
		} catch (IOException e) {
			gone = !stopflag;
		}
		try {
			sokt.setSoTimeout(0);
		} catch (SocketException se) {}
		if (gone) {
			Print.debugMsg(Print.DEBUG_CONNECT, "MatchWaitThread", "run", "service connection closed while waiting");
			ns.setstop();
		}
	}
}
