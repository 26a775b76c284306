package lotus.domino.console;

// Writes the commands queued on the Domino command list to the OS/400 Domino server console,
// one each, in the order they were queued.
class OS400DominoWriter extends DominoWriter
{
	public OS400DominoWriter(DominoController dc)
	{
		super(dc);
	}

	protected void put(String cmd)
	{
		try
		{
			putInputString(cmd);
		}
		catch (Exception e)
		{
			System.out.println("OS400DominoWriter: " + e.getMessage());
			e.printStackTrace();
		}
	}

	protected void close()
	{
	}

	public native void putInputString(String cmd);
}
