/*
 * Checks the controller's logging: MetaString turning raw server units into log text and prompt
 * flags, DeleteFilter choosing expired dated log files, LogTranslator turning a .meta log into
 * plain text, and a circular LogMessages log starting over when full. The last test runs a whole
 * controller process through ControllerRun, which writes, expires and translates its logs and
 * follows #set commands from a TestConsole session on port 26050. The helpers at the end poll
 * files, build date stamps and capture System.out.
 */
package lotus.domino.console;

import static lotus.domino.console.ControllerRun.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class ControllerLoggingTest {

	/**
	 * The logger ends each line with the platform separator, so the expected texts are built with
	 * it.
	 */
	private static final String SEP = System.lineSeparator();

	// what the .log gets of each raw server unit, and which units put the server at a prompt
	@Test
	public void metaStringParsesEachUnitForm() {
		MetaString ms = new MetaString();
		// Tag attributes are dropped and only the text between the ct tags is kept; a unit without
		// ct tags passes through unchanged.
		ms.parseMetaString("<ct pi=\"12\" co=\"2\">Server started</ct>", ConsoleConstants.OS_UNIX);
		assertEquals("Server started", ms.msgData);
		assertFalse(ms.passwdStr || ms.promptStr);
		ms.parseMetaString("plain <b>text</b>", ConsoleConstants.OS_UNIX);
		assertEquals("plain <b>text</b>", ms.msgData);
		ms.parseMetaString("<ct>bare</ct>", ConsoleConstants.OS_UNIX);
		assertEquals("bare", ms.msgData);
		// A ct unit missing its closing tag still gives its text.
		ms.parseMetaString("<ct pi=\"1\">cut off", ConsoleConstants.OS_UNIX);
		assertEquals("cut off", ms.msgData);
		ms.parseMetaString("\n", ConsoleConstants.OS_UNIX);
		assertEquals("\n", ms.msgData);
		// The pw attribute sets passwdStr, and pr sets promptStr without setting passwdStr.
		ms.parseMetaString("<ct pw=\"1\">Enter password: </ct>", ConsoleConstants.OS_WINDOWS);
		assertEquals("Enter password: ", ms.msgData);
		assertTrue(ms.passwdStr);
		ms.parseMetaString("<ct pr=\"1\">Continue? (Y/N)</ct>", ConsoleConstants.OS_UNIX);
		assertTrue(ms.promptStr && !ms.passwdStr);
		ms.parseMetaString("<ct>next</ct>", ConsoleConstants.OS_UNIX);
		assertFalse("each unit is parsed afresh", ms.passwdStr || ms.promptStr);
		String writeln = "<writeln tid=\"1\" pi=\"15408\" th=\"3\">Hello</writeln>";
		// A writeln unit is unwrapped only for OS_OS400; for Unix the same unit passes through
		// whole.
		ms.parseMetaString(writeln, ConsoleConstants.OS_OS400);
		assertEquals("Hello", ms.msgData);
		ms.parseMetaString(writeln, ConsoleConstants.OS_UNIX);
		assertEquals(writeln, ms.msgData);
	}

	// expiry deletes only <prefix><12 digits><ext> files named before the cut-off
	@Test
	public void deleteFilterPicksOnlyExpiredLogFiles() throws IOException {
		File dir = Files.createTempDirectory("expiry").toFile();
		// Against the cut-off 202612110000, only the first name has the prefix, 12 digits, .log
		// and an earlier stamp; the equal stamp, the later one, the 10-, 0- and 13-digit forms,
		// the letter, the .meta extension and the other prefixes are all rejected.
		String[] names = { "dcntrlr202601010000.log", "dcntrlr202612110000.log", "dcntrlr202612180000.log",
				"dcntrlr.log", "dcntrlr2026010100.log", "dcntrlr2026010100001.log", "dcntrlrA02601010000.log",
				"dcntrlr202601010000.meta", "other202601010000.log", "xdcntrlr202601010000.log" };
		for (String n : names)
			new File(dir, n).createNewFile();
		// The first argument carries the cut-off stamp in a log file name, and the second is the
		// prefix.
		File[] picked = dir.listFiles(new DeleteFilter("dcntrlr202612110000.log", "dcntrlr"));
		assertEquals(Arrays.asList("dcntrlr202601010000.log"), Arrays.asList(names(picked)));
	}

	// -t: a meta log, with the server type record each (re)open writes, becomes the plain text log;
	// an earlier output file is replaced
	@Test
	public void translatorWritesThePlainTextOfAMetaLog() throws IOException {
		File dir = Files.createTempDirectory("translate").toFile();
		File meta = new File(dir, "in.meta");
		LogMessages lm = new LogMessages(meta.getPath());
		assertTrue(lm.OpenFile("rw"));
		// The translation leaves out both server type records and turns the bare newline unit into
		// an empty line, which gives first, an empty line, then stderr line.
		lm.writeServerType("Linux");
		lm.writeLine("<ct pi=\"7\">first</ct>");
		lm.writeLine("\n");
		lm.writeServerType("Linux");
		lm.writeLine("stderr line");
		lm.CloseFile();
		File out = new File(dir, "out.log");
		// The existing output file must be replaced, not appended to.
		write(dir, "out.log", "old translation\n");
		new LogTranslator(meta.getPath(), out.getPath()).translate();
		assertEquals("first" + SEP + SEP + "stderr line" + SEP, read(out));
	}

	// -t with no or a bad input: a message, no output file, no exception
	@Test
	public void translatorReportsBadInput() throws IOException {
		File dir = Files.createTempDirectory("translate").toFile();
		File out = new File(dir, "out.log");
		// This covers a missing file, a directory and no arguments at all; each prints a message
		// and none creates out.log.
		String said = captureOut(() -> {
			new LogTranslator(new File(dir, "missing.meta").getPath(), out.getPath()).translate();
			new LogTranslator(dir.getPath(), out.getPath()).translate();
			new LogTranslator(null, null).translate();
		});
		assertTrue(said, said.contains("Cannot read the log file " + new File(dir, "missing.meta").getPath()));
		assertTrue(said, said.contains("Cannot read the log file " + dir.getPath()));
		assertTrue(said, said.contains("Usage: -t"));
		assertFalse(out.exists());
	}

	// a circular log starts again at its beginning, with its server type record, when it is full
	@Test
	public void circularLogStartsAgainWhenFull() throws IOException {
		File dir = Files.createTempDirectory("circular").toFile();
		String name = new File(dir, "srv.meta").getPath();
		LogMessages lm = new LogMessages(name, 1);
		// With a size of 0 MB, the file is already full when two is written, so it starts over
		// with its server type record and two, and one is lost.
		lm.setLogFileSizeInMB(0);
		lm.setServerType("Windows/64");
		assertTrue(lm.OpenFile("rw"));
		lm.writeServerType("Windows/64");
		lm.writeLine("<ct>one</ct>");
		lm.writeLine("<ct>two</ct>");
		assertTrue(lm.CloseFile());
		// A write after CloseFile adds nothing to the file.
		lm.writeLine("after close");
		assertEquals("<servertype os=\"Windows/64\">" + SEP + "<ct>two</ct>" + SEP, read(new File(name)));
		LogMessages reader = new LogMessages(name);
		// Reading back skips the server type record, so the only parsed unit is two, without its
		// ct tags.
		reader.readLineInfo();
		assertEquals(1, reader.getVectorInfoSize());
		assertEquals("two", reader.getLineInfo(0).msgData);
	}

	// the job: a controller writes .log and .meta as ControllerLogType says, deletes only expired
	// logs, tells the server its log file, follows #set and saves it; -t turns its .meta into its .log
	@Test
	public void controllerWritesAndTranslatesItsLogs() throws Exception {
		File dir = Files.createTempDirectory("ctrllog").toFile();
		File logs = new File(dir, "logs");
		logs.mkdir();
		// ControllerLogType=3 makes the controller write both a .log and a .meta, and expiry is 7
		// days.
		write(dir, "dcontroller.ini", "[DController]\nHost_Name=127.0.0.1\n"
				+ "Port_Number=26050\nControllerLogLocation=logs\nControllerLogType=3\n"
				+ "ControllerLogExpiration=7\nConfigVersion=2\n");
		// Ten days back is past the 7-day expiry and two days back is within it; each stamp has
		// the 12-digit form the filter expects.
		String old = stamp(-10), recent = stamp(-2);
		// These files survive: a recent stamp, no stamp, another prefix, and the .txt extension.
		String[] kept = { "dcntrlr" + recent + ".log", "dcntrlr.log", "other" + old + ".log", "dcntrlr" + old + ".txt" };
		for (String n : kept)
			new File(logs, n).createNewFile();
		for (String ext : new String[] { ".log", ".meta", ".out" })
			new File(logs, "dcntrlr" + old + ext).createNewFile();

		ControllerRun run = new ControllerRun(dir, "-c", "-ip", "127.0.0.1:26050");
		File metaFile, logFile;
		try {
			// notes.ini gaining DominoControllerCurrentLog=logs shows that the server was told its
			// log file; on failure the process output becomes the message.
			assertTrue(run.output(), waitForFile(new File(dir, "notes.ini"), "DominoControllerCurrentLog=logs"));
			String[] metas = logs.list((d, n) -> n.endsWith(".meta"));
			// Exactly one .meta file: the old one was deleted and this run created one.
			assertEquals(1, metas.length);
			metaFile = new File(logs, metas[0]);
			logFile = new File(logs, metas[0].replace(".meta", ".log"));
			assertTrue(waitForFile(logFile, "Configuration updated: DominoControllerCurrentLog"));
			assertTrue(read(logFile).contains("Server started, pid "));
			assertTrue(read(metaFile).contains(SEP + "<ct pi=\""));
			for (String n : kept)
				assertTrue(n, new File(logs, n).exists());
			assertFalse(new File(logs, "dcntrlr" + old + ".log").exists());
			assertFalse(new File(logs, "dcntrlr" + old + ".meta").exists());
			assertFalse(new File(logs, "dcntrlr" + old + ".out").exists());

			TestConsole console = new TestConsole("127.0.0.1", 26050);
			// The version line and the user login must come before startSession opens the session
			// that takes the #set commands.
			console.request("#VERSION 2.0");
			assertEquals("VALID_USER", console.request("#UI localAdmin,localAdmin"));
			console.startSession();
			console.send("#set ControllerLogExpiration=9");
			console.send("#set ControllerLogFileName=srvlog");
			console.send("#set ControllerLogType=1");
			File ini = new File(dir, "dcontroller.ini");
			// All three settings must be present at once, and waitForFile tolerates the moments
			// when dcontroller.ini is missing during a save.
			assertTrue(read(ini), waitForFile(ini, "ControllerLogType=1", "ControllerLogExpiration=9",
					"ControllerLogFileName=srvlog"));
			console.send("after the change");
			assertNotNull(console.waitFor("Unknown command: after the change", 10000));
			console.close();
			// The 12-digit stamps sort in time order, so the last name is the newest dcntrlr log,
			// and it must receive the line sent after the #set commands.
			String[] logsNow = logs.list((d, n) -> n.startsWith("dcntrlr2") && n.endsWith(".log") && !n.contains(recent));
			Arrays.sort(logsNow);
			assertTrue(waitForFile(new File(logs, logsNow[logsNow.length - 1]), "Unknown command: after the change"));
			assertFalse("a type 1 logger writes no .meta", read(metaFile).contains("after the change"));
		} finally {
			run.stop();
		}

		// Translates the run's .meta into translated.log; both paths are relative to dir.
		ControllerRun translate = new ControllerRun(dir, "-t", "logs/" + metaFile.getName(), "translated.log");
		try {
			assertTrue(translate.output(), translate.waitFor("The log file has been translated.", 20000));
			// An empty line goes to the process, which must then exit with code 0 within 10 s.
			translate.send("");
			assertEquals(0, translate.waitForExit(10000));
		} finally {
			translate.stop();
		}
		String translation = read(new File(dir, "translated.log"));
		assertTrue(translation, translation.contains("Configuration updated: DominoControllerCurrentLog" + SEP));
		// The .meta was written only while the type was 3, so its translation must match the start
		// of the .log, which went on after the switch to type 1.
		assertTrue("the .log begins with the translation of the .meta", read(logFile).startsWith(translation));
	}

	// waits up to 15 s until the file holds every text (dcontroller.ini is away a moment at each save)
	private static boolean waitForFile(File f, String... texts) throws Exception {
		// 300 polls of 50 ms give the 15 s limit; an IOException, as when the file is absent,
		// counts as not yet and the polling goes on.
		for (int i = 0; i < 300; i++) {
			try {
				String s = read(f);
				if (Arrays.stream(texts).allMatch(s::contains))
					return true;
			} catch (IOException e) {
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static String stamp(int days) {
		// The long literal makes the offset arithmetic long; for example, -10 gives the time ten
		// days back, formatted as a 12-digit yyyyMMddHHmm stamp.
		return new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	private static String[] names(File[] files) {
		String[] n = new String[files.length];
		for (int i = 0; i < files.length; i++)
			n[i] = files[i].getName();
		return n;
	}

	private static String captureOut(Runnable r) {
		PrintStream saved = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The auto-flushing stream sends everything printed into the buffer, and the finally block
		// puts System.out back even if r throws.
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			System.setOut(saved);
		}
		return b.toString();
	}
}
