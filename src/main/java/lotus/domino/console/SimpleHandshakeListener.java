/*
 * Prints the app type, the peer and the negotiated cipher suite once a TLS handshake completes,
 * but only while the system property debug.ssl is true; the peer is the given host, or the
 * socket's address when host is null.
 */
package lotus.domino.console;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

// reports a finished TLS handshake when debugging

class SimpleHandshakeListener implements HandshakeCompletedListener {

	private String appType;
	private String host;
	private SSLSocket sock;

	public SimpleHandshakeListener(String appType, String host, SSLSocket sock) {
		this.appType = appType;
		this.host = host;
		this.sock = sock;
	}

	public void handshakeCompleted(HandshakeCompletedEvent event) {
		if (Boolean.getBoolean("debug.ssl"))
			System.out.println(appType + ": handshake with " + (host == null ? sock.getInetAddress().toString() : host)
					+ " completed, " + event.getCipherSuite());
	}
}
