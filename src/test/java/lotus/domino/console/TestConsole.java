package lotus.domino.console;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// a console that speaks the controller's protocol over TLS through the project's own SSL class
public class TestConsole {

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private ObjectOutputStream oos;
	private final LinkedBlockingQueue<BinaryMsgFormat> received = new LinkedBlockingQueue<>();

	public TestConsole(String host, int port) throws IOException {
		SSL.setClassLoader(TestConsole.class);
		SSL.setCipherList(new String[] { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
				"TLS_RSA_WITH_AES_256_GCM_SHA384" });
		SSL.setCertificateInfo(new ArrayList<>());
		socket = SSL.getClientSocket(host, port, InetAddress.getByName(host), 0);
		if (socket == null)
			throw new IOException("no SSL socket");
		socket.setSoTimeout(10000); // line phase: no reply within 10 s fails the test
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	// line phase: writes a line and reads the one-line reply (byte by byte, no read-ahead)
	public String request(String line) throws IOException {
		line(line);
		return readLine();
	}

	// reads one line, e.g. the Service Binder's lines before the controller's (null at the end)
	public String readLine() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1)
				return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
			b.write(c);
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	public void line(String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	// #EXIT, then the controller's object stream first, then ours
	public void startSession() throws IOException {
		line("#EXIT");
		ObjectInputStream ois = new ObjectInputStream(in);
		socket.setSoTimeout(0);
		oos = new ObjectOutputStream(out);
		oos.flush();
		Thread reader = new Thread(() -> {
			try {
				for (;;)
					received.add((BinaryMsgFormat) ois.readObject());
			} catch (Exception e) {
			}
		}, "TestConsoleReader");
		reader.setDaemon(true);
		reader.start();
	}

	// #VERSION 2.0 and #UI user,password, answered as they should be, then the session
	public TestConsole login(String user, String password) throws IOException {
		assertEquals("2.0", request("#VERSION 2.0"));
		assertEquals("VALID_USER", request("#UI " + user + "," + password));
		startSession();
		return this;
	}

	public void send(String text) throws IOException {
		send(new BinaryMsgFormat(text));
	}

	// any message, e.g. add-on data (type 13)
	public void send(BinaryMsgFormat m) throws IOException {
		oos.writeObject(m);
		oos.flush();
	}

	public BinaryMsgFormat receive(long millis) throws InterruptedException {
		return received.poll(millis, TimeUnit.MILLISECONDS);
	}

	// receives until a message's data contains text; returns that data, or null on timeout
	public String waitFor(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
			BinaryMsgFormat m = receive(left);
			if (m == null)
				return null;
			if (m.data != null && m.data.contains(text))
				return m.data;
		}
		return null;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
