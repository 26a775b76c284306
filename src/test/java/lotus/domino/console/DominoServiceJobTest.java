/*
 * Starts a Service Binder on 23090, an echo add-on on 23095 and a controller on 23051 that
 * publishes six services at the binder. The tests then play consoles by hand through TestConsole:
 * first the binder's subscriber exchange, then the controller's login lines. Publications are
 * counted from the binder's "Service ... is published by" lines, which only accumulate, so a
 * session's end shows up as the count rising by one. The svcinfo test runs its own controller on
 * 23052 twice on one data directory, to see a configuration it set survive a restart. Teardown
 * stops the controller, then the binder and the echo socket.
 */
package lotus.domino.console;

import static lotus.domino.console.ControllerRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// a Service Binder (the sbinder launcher) and a controller publishing its services there; consoles
// subscribe at the binder (console.md 2.2) and log in through it
public class DominoServiceJobTest {

	private static final int BINDER = 23090, CTL = 23051, CTL2 = 23052, ECHO = 23095;
	private static Process binder;
	/**
	 * Combined binder output; published() counts lines in it, so it must never be cleared.
	 */
	private static final StringBuffer binderOut = new StringBuffer();
	private static ControllerRun ctl;
	private static ServerSocket echo;
	/**
	 * The echo service adds "eof" here when a client's end closes.
	 */
	private static final LinkedBlockingQueue<String> echoEvents = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("sbinder").toFile();
		binder = startBinder(dir, BINDER, binderOut);
		echo = startEcho(ECHO, echoEvents);
		// dataDir adds the DSVC_ prefix; svcA and svcU end with echo.
		ctl = new ControllerRun(dataDir(CTL, "Svc=svcA,true,0,0,0,0,0,echo", "Svc=svcT,true,2,0,0,0,0",
				"Svc=svcI,true,0,0,0,2,0", "Svc=svcW,true,0,2,0,0,0", "Svc=svcN,true,0,0,1,0,0", "Svc=svcU,true,0,0,0,2,0,echo"),
				"-c", "-s");
		assertTrue(ctl.output(), ctl.waitFor("port " + CTL, 20000));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (ctl != null)
			ctl.stop();
		binder.destroy();
		binder.waitFor(5, TimeUnit.SECONDS);
		echo.close();
	}

	// the job: sbinder says where it listens, the controller publishes, a console gets through and works
	@Test
	public void consoleReachesTheControllerThroughTheBinder() throws Exception {
		// sbinder's start lines name its host and port.
		assertTrue(binderOut.toString(), binderOut.indexOf("ServiceBinder is started on Host /127.0.0.1.") >= 0);
		assertTrue(binderOut.toString(), binderOut.indexOf("Listening for service connect requests on TCP port "
				+ BINDER) >= 0);
		waitPublished("svcA", 1);
		TestConsole c = subscribe("svcA");
		assertEquals("Found:127.0.0.1", c.readLine());
		// The handshake: version, user and password, then an access check, each answered by one
		// line.
		assertEquals("2.0", c.request("#VERSION 2.0"));
		assertEquals("VALID_USER", c.request("#UI localAdmin,localAdmin"));
		assertEquals("FULLACCESS", c.request("#CHKACCESS"));
		c.startSession();
		c.send("#svcinfo get");
		assertNotNull(c.waitFor("Svc=svcA,true,0,0,0,0,0,echo", 5000));
		assertTrue(ctl.waitFor("[Binder=/127.0.0.1", 1000));

		// the add-on tunnel: bytes both ways, #AOSStop or the add-on's end closing ends it
		assertEquals("AddOnSvcStarted", addOnReply(c, "#AOSStart echo e1 " + ECHO, "e1"));
		// The echoed bytes come back as a type 13 message for instance e1.
		c.send(data("e1", "ping"));
		BinaryMsgFormat m = receive(c, 13);
		assertEquals("e1", m.svcname());
		assertEquals("ping", new String(m.bdata(), StandardCharsets.UTF_8));
		c.send("#AOSStop e1");
		// #AOSStop closes the tunnel, so the echo side reads end of stream, and the console gets
		// "AOSStop e1" as a type 11 reply.
		assertEquals("eof", echoEvents.poll(5, TimeUnit.SECONDS));
		assertEquals("AOSStop e1", addOnReply(c, null, "e1"));
		assertEquals("AddOnSvcStarted", addOnReply(c, "#AOSStart echo e2 " + ECHO, "e2"));
		// "bye" makes the echo side close, which the controller reports as "AOSStop e2".
		c.send(data("e2", "bye"));
		assertEquals("AOSStop e2", addOnReply(c, null, "e2"));
		// dataDir sets only echo as an add-on; the telnet start is answered "Failed.".
		assertEquals("AOSStart telnet e3 23 Failed.", addOnReply(c, "#AOSStart telnet e3 23", "e3"));
		c.close();
		// Closing the console ends the session, so svcA is published a second time.
		waitPublished("svcA", 2);
	}

	// an address that can't be resolved: the binder says so and ends, listening nowhere else
	@Test
	public void binderEndsOnAnUnknownAddress() throws Exception {
		// BINDER + 1 keeps this binder from clashing with the running one.
		Process p = new ProcessBuilder(new File(PROG, "sbinder").getPath(), "-ip", "no.such.host.invalid", "-port",
				String.valueOf(BINDER + 1)).redirectErrorStream(true).start();
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("UnknownHostException") && !out.contains("listening socket"));
	}

	// connected time and inactive time end a session; the service is then published again
	@Test
	public void sessionLimitsEndSessions() throws Exception {
		waitPublished("svcT", 1);
		TestConsole t = login("svcT");
		Thread.sleep(1000);
		// One second in, the session is still open; the count reaches 2 only when the limit ends
		// it.
		assertEquals(1, published("svcT"));
		waitPublished("svcT", 2);
		t.close();

		waitPublished("svcI", 1);
		TestConsole i = login("svcI");
		// Five commands 700 ms apart, 3.5 seconds in all, are activity that keeps the session.
		for (int n = 0; n < 5; n++) {
			Thread.sleep(700);
			i.send("#show users");
		}
		assertEquals("activity keeps the session", 1, published("svcI"));
		waitPublished("svcI", 2);
		i.close();
	}

	// add-on data is activity too: a tunnel in use keeps its session past the inactive time
	@Test
	public void addOnUseKeepsTheSession() throws Exception {
		waitPublished("svcU", 1);
		TestConsole u = login("svcU");
		assertEquals("AddOnSvcStarted", addOnReply(u, "#AOSStart echo u1 " + ECHO, "u1"));
		for (int n = 0; n < 5; n++) {
			Thread.sleep(700);
			u.send(data("u1", "ping"));
		}
		assertEquals("add-on use keeps the session", 1, published("svcU"));
		// "bye" closes the echo end before the console disconnects.
		u.send(data("u1", "bye"));
		u.close();
	}

	// the wait time closes the service to subscribers; so does its number of connections once used up
	@Test
	public void serviceLimitsRefuseSessions() throws Exception {
		waitPublished("svcW", 1);
		waitPublished("svcN", 1);
		TestConsole n = login("svcN");
		// This login uses up svcN's connections, and the 3 second sleep lets svcW's wait time
		// pass.
		n.close();
		Thread.sleep(3000);
		TestConsole w = subscribe("svcW"), again = subscribe("svcN");
		assertEquals("NotFound", w.readLine());
		assertEquals("NotFound", again.readLine());
		assertEquals(1, published("svcN"));
	}

	// #svcinfo: refused to other administrators; set applies the configuration, which the ini keeps
	@Test
	public void svcInfoSetAppliesAndIniKeepsIt() throws Exception {
		// Logs in directly at the controller as viewer, the only administrator in admindata.xml;
		// svcinfo is refused with NOT_A_FULLACCESS_ADMIN.
		TestConsole v = new TestConsole("127.0.0.1", CTL);
		assertEquals("2.0", v.request("#VERSION 2.0"));
		assertEquals("VALID_USER", v.request("#UI viewer,secret"));
		v.startSession();
		v.send("#svcinfo get");
		assertNotNull(v.waitFor("NOT_A_FULLACCESS_ADMIN", 5000));
		v.close();

		File dir = dataDir(CTL2, "Svc=svcR,true,0,0,0,0,0");
		ControllerRun c1 = new ControllerRun(dir, "-c", "-s");
		try {
			waitPublished("svcR", 1);
			TestConsole c = login("svcR");
			c.send("#svcinfo get");
			// The type 10 reply is the configuration as ':'-separated text. svcS is added in the
			// change state, and the whole set is sent back.
			BinaryMsgFormat info = receive(c, 10);
			DominoService ds = new DominoService();
			ds.parseObject(info.data, ":");
			DominoSvcObj s = new DominoSvcObj("svcS", true);
			s.state(DominoSvcObj.SVC_CHG);
			ds.addService(s);
			c.send("#svcinfo set " + ds.toString(null, ":"));
			waitPublished("svcS", 1);
			c.close();
		} finally {
			c1.stop();
		}
		// After stop, the ini holds svcS with the DSVC_ prefix and still has the binder line.
		String ini = read(new File(dir, "dcontroller.ini"));
		assertTrue(ini, ini.contains("DSVC_Svc=svcS,true,0,0,0,0,0"));
		assertTrue(ini, ini.contains("DSVC_Binder=true,127.0.0.1," + BINDER));
		// Count before the restart; the new controller must publish svcR once more and svcS a
		// second time, both taken from the ini.
		int r = published("svcR");
		ControllerRun c2 = new ControllerRun(dir, "-c", "-s");
		try {
			waitPublished("svcS", 2);
			waitPublished("svcR", r + 1);
		} finally {
			c2.stop();
		}
	}

	private static File dataDir(int port, String... services) throws Exception {
		File dir = Files.createTempDirectory("dsvc").toFile();
		StringBuilder ini = new StringBuilder("[DController]\nServer_Name=Srv1/Acme\nHost_Name=127.0.0.1\n"
				+ "Port_Number=" + port + "\nDSVC_Binder=true,127.0.0.1," + BINDER + "\nDSVC_AddOn=echo,127.0.0.1,1,"
				+ ECHO + "\n");
		for (String s : services)
			ini.append("DSVC_").append(s).append('\n');
		write(dir, "dcontroller.ini", ini.toString());
		write(dir, "admindata.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<admindata>\n"
				+ "<admins>\n<admininfo>\n<name>viewer</name>\n<password>" + hash("secret") + "</password>\n<rights>24</rights>\n"
				+ "</admininfo>\n</admins>\n<servers domain=\"ACME\">\n</servers>\n<groups>\n</groups>\n</admindata>\n");
		return dir;
	}

	// the subscriber's lines up to the binder's OK; the next line is Found:<host> or NotFound
	private static TestConsole subscribe(String svc) throws IOException {
		TestConsole c = new TestConsole("127.0.0.1", BINDER);
		// Each line from the binder asks for the next value: the type Subscriber, the service, the
		// user, then host:port.
		assertEquals("ServiceType", c.readLine());
		assertEquals("ServiceName", c.request("Subscriber"));
		assertEquals("ServiceUser", c.request(svc));
		assertEquals("ServiceHost", c.request("localAdmin"));
		assertEquals("OK", c.request("127.0.0.1:0"));
		return c;
	}

	private static TestConsole login(String svc) throws IOException {
		TestConsole c = subscribe(svc);
		assertEquals("Found:127.0.0.1", c.readLine());
		return c.login("localAdmin", "localAdmin");
	}

	private static int published(String svc) {
		String s = binderOut.toString(), p = "Service " + svc + " is published by";
		int n = 0;
		// Counts every occurrence, searching again from one past the last match.
		for (int i = s.indexOf(p); i >= 0; i = s.indexOf(p, i + 1))
			n++;
		return n;
	}

	private static void waitPublished(String svc, int times) throws InterruptedException {
		// Up to 200 polls of 50 ms, about 10 seconds; the assertion then shows the binder output.
		for (int i = 0; i < 200 && published(svc) < times; i++)
			Thread.sleep(50);
		assertTrue(binderOut.toString(), published(svc) >= times);
	}

	private static BinaryMsgFormat receive(TestConsole c, int type) throws InterruptedException {
		// Messages of other types are skipped; a null from c.receive ends the wait, which fails.
		for (BinaryMsgFormat m; (m = c.receive(5000)) != null;)
			if (m.msgType == type)
				return m;
		fail("no message of type " + type);
		// Never reached, since fail throws.
		return null;
	}

	// sends a command (when given) and returns the text of the type 11 reply for the add-on instance
	private static String addOnReply(TestConsole c, String cmd, String inst) throws Exception {
		if (cmd != null)
			c.send(cmd);
		BinaryMsgFormat m = receive(c, 11);
		assertEquals(inst, m.svcname());
		return new String(m.bdata(), StandardCharsets.UTF_8);
	}

	private static BinaryMsgFormat data(String inst, String text) {
		BinaryMsgFormat m = new BinaryMsgFormat(inst, 0, text.getBytes(StandardCharsets.UTF_8));
		m.svcname(inst);
		return m;
	}
}
