package lotus.domino.console;

import static lotus.domino.console.ControllerRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

// QoS fault recovery (QOS_ENABLE=1) through a real controller and the stand-in server, whose qosprobe
// add-in reports a probe timeout 2 s after the server hangs; the mails go to an SMTP server here
public class QoSTest {

	private static final int SMTP = 24050;
	private GreenMail smtp;
	private File dir;
	private ControllerRun run;

	@Before
	public void startSmtp() {
		smtp = new GreenMail(new ServerSetup(SMTP, "127.0.0.1", "smtp"));
		smtp.start();
	}

	@After
	public void stop() throws Exception {
		try {
			if (run != null)
				run.stop();
		} finally {
			smtp.stop();
		}
	}

	// the jobs: events are logged to qoscntrlr<stamp>.out and probing starts once the server is ready;
	// a hung server is ended through nsd.sh and started again, a crashed one is started again, and
	// the mail with the reason and the logs reaches the SMTP server
	@Test
	public void hungAndCrashedServersAreStartedAgain() throws Exception {
		File out = start(24051, "QOS_MAIL_ATTACH_LOGS=1\nControllerLogType=1\n", "OpMsg=READY Type=SERVER",
				"QoS Probe: The QoS Probe is probing.");
		String pid = read(new File(dir, "server.pid"));
		TestConsole console = console(24051);

		console.send("qos hang");
		assertTrue(read(out), waitFor(out, "QoS Probe: The qosprobe addin has timed out.",
				"QoS Kill: Reason: The controller has received a probe timeout.",
				"QoS Kill: Ending the server with " + new File(ControllerRun.PROG, "nsd.sh").getPath(),
				"QoS Kill: Restarting the server."));
		assertTrue(run.output(), run.waitFor("NSD: ending the Domino server", 5000));
		assertTrue(read(out), waitForCount(out, "OpMsg=READY Type=SERVER", 2));
		String pid2 = read(new File(dir, "server.pid"));
		assertNotEquals(pid, pid2);

		MimeMessage mail = mail(1);
		assertEquals("Domino [Srv1/Acme] critical exception: The controller has received a probe timeout.", mail.getSubject());
		assertEquals("QoSMailNotifier@Acme", mail.getFrom()[0].toString());
		assertEquals("admin@acme.test", mail.getAllRecipients()[0].toString());
		Multipart mp = (Multipart) mail.getContent();
		assertTrue(mp.getBodyPart(0).getContent().toString().contains("Domain=Acme"));
		List<String> names = new ArrayList<>();
		for (int i = 1; i < mp.getCount(); i++)
			names.add(mp.getBodyPart(i).getFileName());
		assertEquals(2, names.size());
		assertTrue(names.toString(), names.contains(out.getName()));
		assertTrue(names.toString(), names.get(0).startsWith("dcntrlr") || names.get(1).startsWith("dcntrlr"));

		console.send("qos crash");
		assertTrue(read(out), waitForCount(out, "OpMsg=READY Type=SERVER", 3));
		assertTrue(read(out), read(out).contains("Server CN=Srv1/O=Acme has crashed.")
				|| read(out).contains("The server process has terminated abnormally."));
		assertNotEquals(pid2, read(new File(dir, "server.pid")));
		console.close();
	}

	// the TEST and MAIL events send their mails; past QOS_RESTART_LIMIT_MAXIMUM restarts within the
	// period the server is not started again and QOS_NO_RESTART is written
	@Test
	public void pastTheRestartLimitTheServerStaysDown() throws Exception {
		File out = start(24052, "QOS_RESTART_LIMIT_ENABLE=1\nQOS_RESTART_LIMIT_MAXIMUM=1\nQOS_RESTART_LIMIT_PERIOD=30\n",
				"OpMsg=READY Type=SERVER");
		TestConsole console = console(24052);

		console.send("qos mail");
		assertEquals("Domino [Srv1/Acme] Test mail about SMTP mail configurations of QoS.", mail(1).getSubject());
		assertFalse("no attachments unless QOS_MAIL_ATTACH_LOGS=1", mail(1).getContent() instanceof Multipart
				&& ((Multipart) mail(1).getContent()).getCount() > 1);

		console.send("qos test");
		assertTrue(read(out), waitForCount(out, "OpMsg=READY Type=SERVER", 2));
		assertTrue(read(out).contains("QoS Kill: Restarting the server."));
		assertEquals("Domino [Srv1/Acme] Test the functionality of QoS.", mail(2).getSubject());

		console.send("qos test");
		assertTrue(read(out), waitFor(out, "QoS Kill: The server has been restarted 1 times within 30 minutes. It is not restarted."));
		assertEquals("Domino [Srv1/Acme] Test the functionality of QoS.", mail(3).getSubject());
		assertTrue(new File(dir, "QOS_NO_RESTART").exists());
		Thread.sleep(3000);
		assertFalse("the server stays down", new File(dir, "server.pid").exists());
		assertEquals(2, count(read(out), "OpMsg=READY Type=SERVER"));
		console.close();
	}

	// the server's end asked for is no fault: #stop domino leaves it down, #quit ends the controller
	@Test
	public void stopAndQuitAreNoFaults() throws Exception {
		File out = start(24161, "", "OpMsg=READY Type=SERVER");
		TestConsole console = console(24161);
		console.send("#stop domino");
		assertTrue(read(out), waitFor(out, "OpMsg=END Type=QOS"));
		console.send("#start domino");
		assertTrue(read(out), waitForCount(out, "OpMsg=READY Type=SERVER", 2));
		console.send("#quit");
		assertNotEquals(read(out), -1, run.waitForExit(20000));
		assertFalse(read(out), read(out).contains("QoS Kill"));
	}

	// with QOS_NOKILL=1 the server is left alone and each fault sends its mail; an event may come wrapped
	// in a ConsoleMessage document
	@Test
	public void noKillMailsEachFault() throws Exception {
		File out = start(24162, "QOS_NOKILL=1\n", "OpMsg=READY Type=SERVER");
		TestConsole console = console(24162);
		console.send("qos test");
		assertEquals("Domino [Srv1/Acme] Test the functionality of QoS.", mail(1).getSubject());
		console.send("qos test");
		assertEquals("Domino [Srv1/Acme] Test the functionality of QoS.", mail(2).getSubject());
		assertEquals(1, count(read(out), "OpMsg=READY Type=SERVER"));
		Files.write(new File(dir, "Srv1pipe").toPath(), ("<ConsoleMessage><OpMsg type=\"MAIL\"><OperationType type=\"QOS\"/>"
				+ "</OpMsg></ConsoleMessage>\n").getBytes(), StandardOpenOption.WRITE);
		assertEquals("Domino [Srv1/Acme] Test mail about SMTP mail configurations of QoS.", mail(3).getSubject());
		console.close();
	}

	// the apps rule: a long running application that makes no progress for QOS_APPS_TIMEOUT is reported
	// once, as a TIMEOUT of its task (never PROBE, which would be held while applications run); progress
	// keeps one alive, and the count of running ones follows ADD, REMOVE and CLEAR
	@Test
	public void appsWithoutProgressAreReportedOnce() throws Exception {
		DominoController dc = controllerState();
		dc.QOSAppsTimeout = 2000;
		QOSMsgList qos = new QOSMsgList(100), apps = new QOSMsgList(100);
		File out = File.createTempFile("qosapps", ".out");
		QOSController.set_LongRunningApplications(0);
		QOSAppsThread thread = new QOSAppsThread(dc, Thread.currentThread().getThreadGroup(), qos, apps, out.getPath());
		thread.start();
		try {
			apps.addElement(app("ADD", "COMPACT", "mail/a.nsf"));
			apps.addElement(app("ADD", "FIXUP", "mail/b.nsf"));
			for (int i = 0; i < 16; i++) {
				Thread.sleep(500);
				apps.addElement(app("UPDATE", "FIXUP", "mail/b.nsf"));
			}
			assertEquals(2, QOSController.get_LongRunningApplications());
			assertEquals(1, qos.curIndex());
			QOSMsgInfo t = qos.readElement(1);
			assertEquals("TIMEOUT", t.OpMsg());
			assertEquals("COMPACT", t.Type());
			assertEquals("mail/a.nsf", t.ObjectValue());
			apps.addElement(app("REMOVE", "COMPACT", "mail/a.nsf"));
			waitUntil(() -> QOSController.get_LongRunningApplications() == 1);
			apps.addElement(new QOSMsgInfo("CLEAR", null));
			waitUntil(() -> QOSController.get_LongRunningApplications() == 0);
			assertEquals(1, qos.curIndex());
			assertTrue(read(out).contains("QoS Apps: COMPACT on mail/a.nsf has made no progress"));
		} finally {
			thread.setstop();
		}
	}

	// an interrupt (the controller's shutdown) ends the probe thread, waiting for the server or probing
	@Test
	public void anInterruptEndsTheProbeThread() throws Exception {
		DominoController dc = controllerState();
		set(DominoController.class, dc, "DominoCmdList", new Vector<String>());
		String out = File.createTempFile("qosprobe", ".out").getPath();
		set(QOSController.class, null, "QoSOutFile", out);
		try {
			for (boolean probing : new boolean[] { false, true }) {
				QOSController.set_QOS_PROBE_Active(probing);
				QOSProbeThread probe = new QOSProbeThread(dc, null, null, "qos", new QOSMsgList(100), new QOSMsgList(100), out);
				probe.start();
				probe.interrupt();
				probe.join(5000);
				assertFalse("probing: " + probing, probe.isAlive());
			}
			assertEquals("[load qosprobe]", dc.getDominoCmdList().toString());
		} finally {
			QOSController.set_QOS_PROBE_Active(false);
		}
	}

	// a controller's state only: its constructor runs the program
	private static DominoController controllerState() throws Exception {
		return (DominoController) sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(DominoController.class, Object.class.getDeclaredConstructor()).newInstance();
	}

	private static void set(Class<?> c, Object target, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static QOSMsgInfo app(String op, String type, String db) {
		QOSMsgInfo m = new QOSMsgInfo(op, type);
		m.ObjectType = db;
		return m;
	}

	private static void waitUntil(java.util.function.BooleanSupplier ok) throws Exception {
		for (int i = 0; i < 50 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(ok.getAsBoolean());
	}

	// a controller with QoS on port, more in its dcontroller.ini; its QoS log, once that holds the texts
	private File start(int port, String more, String... texts) throws Exception {
		dir = Files.createTempDirectory("qos").toFile();
		write(dir, "dcontroller.ini", "[DController]\nServer_Name=Srv1/Acme\nServer_Domain=Acme\n"
				+ "Host_Name=127.0.0.1\nPort_Number=" + port + "\nConfigVersion=2\nQOS_ENABLE=1\n"
				+ "QOS_MAIL_TO=admin@acme.test\nQOS_MAIL_SMTP_SERVER=127.0.0.1:" + SMTP + "\n" + more);
		write(dir, "notes.ini", "ServerName=CN=Srv1/O=Acme\nStandIn_QOSProbe_Interval=1\nStandIn_QOSProbe_Timeout=2\n");
		run = new ControllerRun(dir, "-c", "-ip", "127.0.0.1:" + port);
		File out = qosOut(dir);
		assertTrue(read(out), waitFor(out, texts));
		return out;
	}

	private static TestConsole console(int port) throws Exception {
		return new TestConsole("127.0.0.1", port).login("localAdmin", "localAdmin");
	}

	// the QoS log of the controller, once it is there
	private static File qosOut(File dir) throws Exception {
		for (int i = 0; i < 300; i++) {
			String[] names = dir.list((d, n) -> n.startsWith("qoscntrlr") && n.endsWith(".out"));
			if (names.length == 1)
				return new File(dir, names[0]);
			Thread.sleep(50);
		}
		fail("no qoscntrlr*.out in " + dir);
		return null;
	}

	// the n-th mail (1-based), waiting up to 20 s for it
	private MimeMessage mail(int n) {
		assertTrue("mail " + n + " not received", smtp.waitForIncomingEmail(20000, n));
		return smtp.getReceivedMessages()[n - 1];
	}

	// waits up to 30 s until the file holds every text
	private static boolean waitFor(File f, String... texts) throws Exception {
		for (int i = 0; i < 300; i++) {
			String s = read(f);
			boolean all = true;
			for (String t : texts)
				all &= s.contains(t);
			if (all)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	private static boolean waitForCount(File f, String text, int n) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (count(read(f), text) >= n)
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	private static int count(String s, String text) {
		int n = 0;
		for (int i = s.indexOf(text); i != -1; i = s.indexOf(text, i + 1))
			n++;
		return n;
	}

	private static String read(File f) throws Exception {
		return f.exists() ? ControllerRun.read(f) : "";
	}
}
