/*
 * Each test starts a real controller process in a fresh temporary directory on a port of its own,
 * then talks to it through TestConsole clients. start writes dcontroller.ini, an admindata.xml
 * with two administrators, one other server and a group, and a webadmin.xml, then waits for the
 * listening message. open records every client, so tearDown closes them all before it stops the
 * controller. The tests cover login replies, relayed server output, rights, controller commands,
 * shell output and the forms of admindata.xml the controller reads.
 */
package lotus.domino.console;

import static lotus.domino.console.ControllerRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

// console sessions on a real controller: login, relay to and from the server, controller and shell commands
public class ConsoleSessionTest {

	private static final String HOST = "127.0.0.1";

	private File dir;
	private ControllerRun run;
	/**
	 * Set by start and read by open, so start must run before any client is opened.
	 */
	private int port;
	private final List<TestConsole> consoles = new ArrayList<>();

	@After
	public void tearDown() throws Exception {
		for (TestConsole c : consoles)
			c.close();
		// run stays null when start failed before the controller was created.
		if (run != null)
			run.stop();
	}

	// the login replies of each kind of user, the three tries, and applet logins by cookie
	@Test
	public void loginRepliesForEachKindOfUser() throws Exception {
		start(22050);
		TestConsole c = open();
		assertEquals("2.0", c.request("#VERSION 2.0"));
		// Before any login, #CHKACCESS is refused as BAD_COMMAND; after localAdmin logs in, it
		// answers FULLACCESS.
		assertEquals("BAD_COMMAND", c.request("#CHKACCESS"));
		assertEquals("VALID_USER", c.request("#UI localAdmin,localAdmin"));
		assertEquals("FULLACCESS", c.request("#CHKACCESS"));
		assertEquals("Srv1/Acme:Linux:Test server:ACME", c.request("#ST"));
		assertEquals("0:0", c.request("#CNTR"));
		// #TIMESTAMP is the controller's clock in milliseconds; a minute of tolerance covers the
		// two processes.
		assertTrue(Math.abs(Long.parseLong(c.request("#TIMESTAMP")) - System.currentTimeMillis()) < 60000);
		c.startSession();

		TestConsole v = open();
		// fullpw belongs to jdoe in admindata.xml, so for aviewer it is a wrong password.
		assertEquals("WRONG_PASSWORD", v.request("#UI aviewer,fullpw"));
		assertEquals("VALID_USER", v.request("#UI aviewer,viewpw"));
		// aviewer, with rights 24,26, gets VALID_USER from #CHKACCESS instead of FULLACCESS.
		assertEquals("VALID_USER", v.request("#CHKACCESS"));

		TestConsole w = open();
		// Every try on this connection counts, the unknown name included. The third failure
		// answers MAXED_TRIALS, and the fourth gets no reply even with jdoe's right password,
		// because the connection has ended.
		assertEquals("NOT_REG_ADMIN", w.request("#UI nobody,x"));
		assertEquals("WRONG_PASSWORD", w.request("#UI John Doe/Acme,x"));
		assertEquals("MAXED_TRIALS", w.request("#UI jdoe,viewpw"));
		assertNull("a fourth try ends the connection", w.request("#UI jdoe,fullpw"));
		TestConsole later = open(); // a good login does not carry a later failed one
		assertEquals("VALID_USER", later.request("#UI jdoe,fullpw"));
		assertEquals("NOT_REG_ADMIN", later.request("#UI nobody,x"));
		later.line("#EXIT");
		// After #EXIT with no session started, the next read finds the stream's end.
		assertNull("no session", later.readLine());

		// a disabled administrator is refused until he is enabled again
		c.send("#disable aviewer,ghost");
		assertNotNull(c.waitFor("Unknown administrator: ghost", 5000)); // after aviewer
		// A fresh connection is used because c is in its session; the disabled account is refused
		// even with its right password.
		assertEquals("RESTRICTED_ADMIN", open().request("#UI aviewer,viewpw"));
		c.send("#enable aviewer");
		// #enable sends no reply of its own, so ask repeats #update admins until Ann Viewer's line
		// appears.
		assertNotNull(ask(c, "#update admins", "Ann Viewer/Ops/Acme,false"));
		assertEquals("VALID_USER", open().request("#UI aviewer,viewpw"));

		// a client without #VERSION (1.0) stays on UTF-8 lines after #EXIT
		TestConsole old = open();
		assertEquals("VALID_USER", old.request("#UI localAdmin,localAdmin"));
		old.line("#EXIT");
		Thread.sleep(500); // the login's reader may read ahead
		// On the same connection after #EXIT, a controller command is still answered, here as
		// unknown.
		assertEquals("Unknown controller command: old", old.request("#old"));

		TestConsole a = open();
		a.line("#APPLET");
		a.line("#USERADDRESS 127.0.0.1");
		assertEquals("WRONG_PASSWORD", a.request("#UI John Doe/Acme,fullpw"));
		a.line("#USERADDRESS 127.0.0.9");
		assertEquals("WRONG_PASSWORD", a.request("#UI John Doe/Acme,3F2A9C0B77E1"));
		a.line("#USERADDRESS 127.0.0.1");
		assertEquals("VALID_USER", a.request("#UI john doe/acme,3f2a9c0b77e1"));
	}

	// server commands reach the server and its output every console; rights; the password prompt; #quit
	@Test
	public void serverCommandsAndTheirOutput() throws Exception {
		start(22051);
		// The viewer later sends this same password as PasswordCntr0=secret after the prompt, and
		// only then does the server start.
		write(dir, "notes.ini", "StandIn_Password=secret\n");
		TestConsole admin = open().login("jdoe", "fullpw");
		TestConsole viewer = open().login("aviewer", "viewpw");
		admin.send("load webadmin");
		// Before #start domino, a server command is answered with the server not running.
		assertNotNull(admin.waitFor("server is not running", 5000));
		admin.send("#start domino");
		// The password prompt reaches the view-only console too, and its answer is enough to start
		// the server.
		assertNotNull(viewer.waitFor("pw=\"", 10000));
		viewer.send("PasswordCntr0=secret");
		assertNotNull(admin.waitFor("Server started", 10000));
		assertNotNull(viewer.waitFor("Server started", 5000));

		admin.send("load webadmin");
		assertNotNull(admin.waitFor("webadmin: started", 5000));
		assertNotNull(viewer.waitFor("webadmin: started", 5000));
		viewer.send("load spy");
		// The viewer's load is refused, while its sh ta is passed on, and the server's task list
		// then names webadmin.
		assertNotNull(viewer.waitFor("not authorized to run this command: load spy", 5000));
		viewer.send("sh ta");
		assertNotNull(viewer.waitFor("webadmin ", 5000));

		admin.send("#show processes");
		// #show processes answers with lines of a pid and a name; exactly one such line, ending in
		// server, is expected.
		assertTrue(admin.waitFor(" server\n", 10000).matches("\\d+ server\n"));
		admin.send("#update processes");
		BinaryMsgFormat m;
		// #update processes sends the same list as a message of type 8; other messages received
		// meanwhile are skipped, and a null after the 10 s wait ends the loop.
		while ((m = admin.receive(10000)) != null && m.msgType != 8)
			;
		assertTrue(m.data.matches("\\d+ server\n"));

		viewer.send("#quit");
		assertNotNull(viewer.waitFor("not authorized to run this command: quit", 5000));
		admin.send("#quit");
		// After the admin's #quit, the controller process itself exits; -1 here means it had not
		// exited within 30 s.
		assertNotEquals("ends after the server has quit", -1, run.waitForExit(30000));
	}

	// controller commands, and shell commands whose output goes to the asking console only
	@Test
	public void controllerAndShellCommands() throws Exception {
		start(22052);
		TestConsole a = open().login("localAdmin", "localAdmin");
		a.send("#filedata missing.txt"); // answered once it has not come in time (30 s)
		TestConsole v = open().login("aviewer", "viewpw");
		a.send("#show users");
		// #show users lists each connected user as a name followed by from and the address.
		assertTrue(a.waitFor("localAdmin from", 5000).contains("aviewer from"));
		v.send("#broadcast hello all");
		assertNotNull(a.waitFor("Broadcast from aviewer (", 5000));
		// The broadcast reaches both consoles, the sender's included, with the text after the
		// closing parenthesis.
		assertTrue(v.waitFor("Broadcast from aviewer (", 5000).endsWith("): hello all"));

		a.send("#refresh servers");
		StringBuilder xml = new StringBuilder();
		// #refresh servers answers with type 3 messages; they are collected until another type
		// arrives or 5 s pass with nothing.
		for (BinaryMsgFormat m; (m = a.receive(5000)) != null && m.msgType == 3;)
			xml.append(m.data);
		// Only the servers and groups of admindata.xml come back; the admins section is left out.
		assertEquals("<servers domain=\"ACME\">\n<serverinfo>\n<name>CN=Srv2/O=Acme</name>\n<hostname>srv2.acme.example</hostname>\n"
				+ "</serverinfo>\n</servers>\n<groups>\n<groupinfo>\n<name>LocalDomainServers</name>\n</groupinfo>\n</groups>\n",
				xml.toString());
		a.send("#refresh self");
		// #refresh self describes this controller from dcontroller.ini and the port given with
		// -ip.
		assertTrue(a.waitFor("<serverinfo>", 5000).contains("<name>Srv1/Acme</name>\n<hostname>127.0.0.1</hostname>\n<port>22052</port>"));
		a.send("#refresh admins");
		assertNotNull(a.waitFor("administrator list has been refreshed", 5000));
		a.send("#update admins");
		// Names are sent without their CN=, OU= and O= keys, each followed by a flag.
		assertEquals("John Doe/Acme,false\nAnn Viewer/Ops/Acme,false\n", a.waitFor("Ann Viewer", 5000));

		write(dir, "data.txt", "line 1\nline 2\n");
		a.send("#filedata data.txt");
		// #filedata sends a file from the controller's directory between BeginData and EndData,
		// then deletes it.
		assertEquals("BeginData\nline 1\nline 2\nEndData\n", a.waitFor("BeginData", 5000));
		assertFalse(new File(dir, "data.txt").exists());
		File outside = new File(Files.createTempDirectory("outside").toFile(), "data.txt");
		write(outside.getParentFile(), "data.txt", "not for consoles\n");
		a.send("#filedata " + outside);
		// A path outside the controller's directory is refused as unknown, and the file stays.
		assertNotNull(a.waitFor("Unknown controller command: filedata " + outside, 5000));
		assertTrue(outside.exists());
		a.send("#no such command");
		assertNotNull(a.waitFor("Unknown controller command: no such command", 5000));

		// The shell expands arithmetic and command substitution, so 6*7 becomes 42 and pwd becomes
		// the controller's working directory, the test directory.
		a.send("$echo shell-$((6*7)) $(pwd)");
		assertEquals("shell-42 " + dir.getCanonicalPath(), a.waitFor("shell-42", 5000));
		a.send("#broadcast end");
		// The broadcast marks the end of what v can have received: no line before it may hold the
		// shell output, which goes only to the console that asked.
		for (String s; !(s = v.waitFor("", 5000)).endsWith("): end");)
			assertFalse(s, s.contains("shell-42"));
		v.send("$echo x");
		// The view-only administrator may not run shell commands.
		assertNotNull(v.waitFor("not authorized to run this command: echo x", 5000));

		v.send("#disconnect");
		String users = "aviewer";
		// #disconnect is handled on its own thread, so #show users is polled up to 20 times until
		// aviewer has gone.
		for (int i = 0; i < 20 && users.contains("aviewer"); i++) {
			a.send("#show users");
			users = a.waitFor("localAdmin from", 5000);
		}
		assertFalse(users.contains("aviewer"));
		// The #filedata missing.txt sent at the start is answered empty once its 30 s wait runs
		// out; 40 s covers that.
		assertEquals("BeginData\nEndData\n", a.waitFor("BeginData", 40000));
	}

	// a shell command's output comes in blocks of lines, so that a long one arrives whole
	@Test
	public void longShellOutputArrivesWhole() throws Exception {
		start(22161);
		TestConsole a = open().login("localAdmin", "localAdmin");
		// seq prints 1200 lines, which come back in blocks, and waitFor returns one text at a
		// time, so the pieces are joined until the text ends with 1200.
		a.send("$seq 1 1200");
		StringBuilder got = new StringBuilder(), all = new StringBuilder();
		for (String s; !got.toString().endsWith("\n1200\n") && (s = a.waitFor("", 5000)) != null;)
			got.append(s).append('\n');
		for (int i = 1; i <= 1200; i++)
			all.append(i).append('\n');
		// Ending with every number from 1 to 1200 shows that all arrived once and in order, with
		// none missing in between.
		assertTrue(got.toString(), got.toString().endsWith("\n" + all));
	}

	// an administrator added to admindata.xml is re-read as admins changed (the timed re-read's rule) after #refresh servers
	@Test
	public void newAdministratorIsSeenAfterTheRefreshes() throws Exception {
		start(22162);
		TestConsole a = open().login("localAdmin", "localAdmin");
		File data = new File(dir, "admindata.xml");
		// The new administrator is written to the file on disk while the controller runs.
		write(dir, "admindata.xml", read(data).replace("</admins>", "<admininfo>\n<name>CN=Neil New/O=Acme</name>\n"
				+ "<shortname>nnew</shortname>\n<password>" + hash("newpw") + "</password>\n<rights>4</rights>\n</admininfo>\n</admins>"));
		// After #refresh servers the new administrator shows in #update admins without name keys,
		// and can log in by short name.
		a.send("#refresh servers");
		assertNotNull(a.waitFor("<servers", 5000));
		a.send("#update admins");
		assertTrue(a.waitFor("Ann Viewer", 5000).contains("Neil New/Acme,false"));
		assertEquals("VALID_USER", open().request("#UI nnew,newpw"));
	}

	// admindata.xml with CRLF line ends, a commands block over three lines, an administrator without a
	// password before another, names whose first components have no key
	@Test
	public void adminDataInOtherForms() throws Exception {
		start(22163);
		// CRLF ends throughout, and the sections come in another order than in start's file, with
		// admins last.
		write(dir, "admindata.xml", String.join("\r\n", "<admindata>", "<rescommands>echo,", "ls,", "pwd</rescommands>",
				"<servers domain=\"ACME\">", "<serverinfo>", "<name>CN=Srv2/O=Acme</name>", "</serverinfo>", "</servers>",
				"<groups>", "<groupinfo>", "<name>G1</name>", "</groupinfo>", "</groups>", "<admins>", "<admininfo>",
				"<name>CN=No Password/O=Acme</name>", "<shortname>nopw</shortname>", "</admininfo>", "<admininfo>",
				"<name>John Doe/OU=Ops/O=Acme</name>", "<password>" + hash("fullpw") + "</password>", "<rights>24,26</rights>",
				"</admininfo>", "</admins>", "</admindata>", ""));
		TestConsole local = open().login("localAdmin", "localAdmin");
		local.send("#refresh admins");
		assertNotNull(local.waitFor("administrator list has been refreshed", 5000));
		// The administrator without a password cannot log in at all and gets NOT_REG_ADMIN.
		assertEquals("NOT_REG_ADMIN", open().request("#UI nopw,fullpw"));
		TestConsole a = open().login("John Doe/Ops/Acme", "fullpw");
		// With echo, ls and pwd as rescommands, this user with rights 24,26 gets $ls run, unlike
		// the viewer refused $echo in controllerAndShellCommands; the listing shows the
		// controller's directory.
		a.send("$ls");
		assertNotNull(a.waitFor("admindata.xml", 5000));
		a.send("#refresh servers");
		StringBuilder xml = new StringBuilder();
		for (BinaryMsgFormat m; (m = a.receive(5000)) != null && m.msgType == 3;)
			xml.append(m.data);
		// Servers and groups come back with LF line ends, although the file uses CRLF.
		assertEquals("<servers domain=\"ACME\">\n<serverinfo>\n<name>CN=Srv2/O=Acme</name>\n</serverinfo>\n</servers>\n"
				+ "<groups>\n<groupinfo>\n<name>G1</name>\n</groupinfo>\n</groups>\n", xml.toString());
	}

	/**
	 * Administrators in the file: jdoe (John Doe) with rights 4 and aviewer (Ann Viewer) with
	 * rights 24,26; the tests also log in as localAdmin, who is not in the file.
	 */
	private void start(int port) throws Exception {
		this.port = port;
		dir = Files.createTempDirectory("session").toFile();
		write(dir, "dcontroller.ini", "[DController]\nServer_Name=Srv1/Acme\nServer_Title=Test server\nServer_Domain=ACME\n"
				+ "Server_OSName=Linux\nHost_Name=127.0.0.1\n");
		write(dir, "admindata.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<admindata>\n"
				+ "<rescommands>dir</rescommands>\n<viewonlycommands>show</viewonlycommands>\n<admins>\n"
				+ "<admininfo>\n<name>CN=John Doe/O=Acme</name>\n<shortname>jdoe</shortname>\n"
				+ "<password>" + hash("fullpw") + "</password>\n<rights>4</rights>\n</admininfo>\n"
				+ "<admininfo>\n<name>CN=Ann Viewer/OU=Ops/O=Acme</name>\n<shortname>aviewer</shortname>\n"
				+ "<password>" + hash("viewpw") + "</password>\n<rights>24,26</rights>\n</admininfo>\n</admins>\n"
				+ "<servers domain=\"ACME\">\n<serverinfo>\n<name>CN=Srv2/O=Acme</name>\n<hostname>srv2.acme.example</hostname>\n"
				+ "</serverinfo>\n</servers>\n<groups>\n<groupinfo>\n<name>LocalDomainServers</name>\n</groupinfo>\n</groups>\n"
				+ "</admindata>\n");
		// Ties a cookie and an address to John Doe/Acme for the #APPLET logins.
		write(dir, "webadmin.xml", "<webadmin>\n<user name=\"John Doe/Acme\" cookie=\"3F2A9C0B77E1\" address=\"127.0.0.1\"/>\n</webadmin>\n");
		run = new ControllerRun(dir, "-ip", HOST + ":" + port, "-c", "-s");
		// On a timeout, the controller's output so far becomes the failure message.
		assertTrue(run.output(), run.waitFor("listening on", 30000));
	}

	private TestConsole open() throws IOException {
		TestConsole c = new TestConsole(HOST, port);
		// Recorded so that tearDown closes it.
		consoles.add(c);
		return c;
	}

	// a controller command runs in a thread of its own: sends it again until a reply contains text
	private static String ask(TestConsole c, String cmd, String text) throws Exception {
		// Up to 20 tries of 500 ms, about 10 s in all; returns null if no reply holds the text.
		for (int i = 0; i < 20; i++) {
			c.send(cmd);
			String reply = c.waitFor(text, 500);
			if (reply != null)
				return reply;
		}
		return null;
	}
}
