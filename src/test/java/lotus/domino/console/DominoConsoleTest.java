/*
 * Checks the console's rendering, filtering and prompt answering with no network. setUp creates
 * the console on the event thread, adds one controller for Srv1/Acme with an unconnected socket
 * and starts its session. Messages are fed straight into messageReceived. Commands the console
 * sends are taken back from the session's command stack on a separate thread with a timeout, so a
 * missing command fails the test instead of hanging it.
 */
package lotus.domino.console;

import static org.junit.Assert.*;

import java.awt.Color;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// the console's own rules on a session with no controller behind it: what it sends stays in the session's queue
public class DominoConsoleTest {

	private DominoConsole dc;
	private ControllerInfo ci;
	/**
	 * Runs sent()'s pop off the test thread; shutdownNow interrupts a pop still waiting after the
	 * test.
	 */
	private final ExecutorService pool = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws Exception {
		dc = new DominoConsole();
		SwingUtilities.invokeAndWait(() -> dc.init());
		ServerMap sm = new ServerMap();
		sm.sname("Srv1/Acme");
		sm.stype("Linux");
		ci = dc.addController(sm, "127.0.0.1", 25099, new Socket());
		dc.sessionStarted(ci);
		flush();
	}

	@After
	public void tearDown() {
		pool.shutdownNow();
	}

	private void receive(int type, String text) throws Exception {
		BinaryMsgFormat m = new BinaryMsgFormat(text);
		m.msgType = type;
		dc.messageReceived(ci, m);
		flush();
	}

	private void flush() throws Exception {
		// An update posted while the first empty task runs has finished once the second one
		// returns.
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
	}

	private String shown() throws Exception {
		flush();
		return dc.output.getText();
	}

	// the next command the console queued for the controller (bounded wait)
	private String sent() throws Exception {
		return ((BinaryMsgFormat)pool.submit(() -> ci.cmdStack().popObject()).get(2, TimeUnit.SECONDS)).data;
	}

	private Color colourOf(String text) throws Exception {
		StyledDocument doc = dc.output.getStyledDocument();
		// The first character of the text's first occurrence gives its foreground colour.
		int ix = shown().indexOf(text);
		return StyleConstants.getForeground(doc.getCharacterElement(ix).getAttributes());
	}

	@Test
	public void metaLinesAreColouredAndFilteredBySeverity() throws Exception {
		// The se attribute picks the colour: 1 gives the fatal colour, 5 the normal one, and 9 the
		// default foreground.
		receive(0, "<ct se=\"1\" co=\"0x4f\" pi=\"7\">Disk full</ct>");
		receive(0, "<ct se=\"5\" pi=\"7\">Server started</ct>");
		receive(0, "<ct se=\"9\">Odd severity</ct>");
		receive(0, "plain line");
		// Type 1 lines are controller replies, which no severity filter hides.
		receive(1, "Jane Admin connected");
		String s = shown();
		assertFalse("the markup is not shown", s.contains("<ct"));
		assertTrue(s.contains("Disk full\nServer started\nOdd severity\nplain line\nJane Admin connected"));
		assertEquals(MsgColorDialog.getFatalColor(), colourOf("Disk full"));
		assertEquals(MsgColorDialog.getNormalColor(), colourOf("Server started"));
		assertEquals(MsgColorDialog.getForeground(), colourOf("Odd severity"));

		dc.setEventFatal(false);
		s = shown();
		assertFalse(s.contains("Disk full"));
		assertTrue(s.contains("Server started"));
		dc.setEventUnknown(false);
		s = shown();
		// Unknown severity covers both se 9 and lines with no markup.
		assertFalse(s.contains("Odd severity") || s.contains("plain line"));
		assertTrue("replies of the controller are not filtered", s.contains("Jane Admin connected"));
		dc.setEventFatal(true);
		assertTrue(shown().contains("Disk full"));

		dc.setPaused(true);
		receive(0, "<ct se=\"5\">While paused</ct>");
		assertFalse(shown().contains("While paused"));
		dc.setPaused(false);
		assertTrue(shown().contains("While paused"));
	}

	@Test
	public void promptsAreAnsweredWithTheirCounters() throws Exception {
		ci.counters(3, 7);	// "#CNTR" gave 3:7
		dc.sendConsoleCommand("show server");
		assertEquals("show server", sent());

		// pw marks a password prompt: the answer is sent with password counter 3, is not shown,
		// and input then returns to the plain field.
		receive(0, "<ct pw=\"1\">Enter password (press the Esc key to abort): </ct>");
		assertTrue("the answer is typed masked", dc.pfInput.isVisible());
		dc.sendConsoleCommand("domino");
		assertEquals("PasswordCntr3=domino", sent());
		assertFalse(shown().contains("domino"));
		flush();
		assertTrue(dc.tfInput.isVisible());

		receive(15, "<ct pw=\"1\">Enter password: </ct>");	// the controller answered it itself
		// After the type 15 prompt, the next input is sent as a plain command.
		dc.sendConsoleCommand("load ftp");
		assertEquals("load ftp", sent());

		// pr marks a yes/no prompt, answered with prompt counter 7.
		receive(0, "<ct pr=\"1\">Do you want to continue? (Y/N)</ct>");
		dc.sendConsoleCommand("y");
		assertEquals("PromptCntr7=y", sent());

		// a prompt another console answered still takes its number
		receive(0, "<ct pw=\"1\">Enter password: </ct>");
		receive(0, "<ct pw=\"1\">Enter password: </ct>");
		dc.sendConsoleCommand("secret");
		// Because each prompt takes a number, the answer to the later of the two goes with 5.
		assertEquals("PasswordCntr5=secret", sent());
		// With secure input off, a password prompt leaves the plain field in use.
		dc.showSecurePassword(false);
		receive(0, "<ct pw=\"1\">Enter password: </ct>");
		flush();
		assertTrue(dc.tfInput.isVisible());
	}
}
