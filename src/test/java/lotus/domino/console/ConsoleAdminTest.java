/*
 * Checks that LogWriter, fed from a shared Vector, has written every queued line to the
 * LogMessages file in order once setstop() and CloseFile() have returned. The 2000 lines are
 * queued after the writer starts, so some may still be pending when it is stopped.
 */
package lotus.domino.console;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class ConsoleAdminTest {

	// LocalLogger closes the file right after setstop(): what is still queued must be in it, in order
	@Test
	public void logWriterWritesAllQueuedLinesBeforeTheFileCloses() throws Exception {
		File f = File.createTempFile("local", ".log");
		LogMessages lm = new LogMessages(f.getPath(), 0);
		assertTrue(lm.OpenFile("rw"));
		Vector q = new Vector();
		LogWriter w = new LogWriter(q, lm);
		w.start();
		for (int i = 0; i < 2000; i++)
			q.addElement("line " + i);
		w.setstop();
		assertTrue(lm.CloseFile());
		w.join(2000);
		assertFalse(w.isAlive());
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		assertEquals(2000, lines.size());
		for (int i = 0; i < 2000; i++)
			assertEquals("line " + i, lines.get(i));
		f.delete();
	}
}
