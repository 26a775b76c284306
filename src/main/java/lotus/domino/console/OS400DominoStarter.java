package lotus.domino.console;

/**
 * Starts the Domino server on OS/400. The server's console output and input go through the
 * OS/400 natives of OS400DominoInputReader and OS400DominoWriter instead of the process streams.
 */
public class OS400DominoStarter extends DominoStarter
{
	private OS400DominoInputReader inputReader;
	private OS400DominoWriter writer;

	public OS400DominoStarter(DominoController dc, boolean autoStarted)
	{
		super(dc, autoStarted);
	}

	// Also asked by a second controller, so the server's jobs are looked for on the system
	public static boolean isDominoRunning()
	{
		return DominoStarter.isDominoRunning() || isServerActive();
	}

	private static native boolean isServerActive();

	protected void connect(Process p)
	{
		inputReader = new OS400DominoInputReader(dc.getMsgList());
		writer = new OS400DominoWriter(dc);
		inputReader.start();
		writer.start();
	}

	protected void disconnect()
	{
		inputReader.setstop();
		writer.setstop();
	}
}
