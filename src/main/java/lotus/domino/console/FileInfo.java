package lotus.domino.console;

// FileInfo class

/*
 * Position in the current log file and the number of the first message
 * written to it. DominoLogger creates it and sets the number; nothing
 * reads them, so they are not kept.
 */

class FileInfo
{
	public FileInfo (long filePos)
	{
	}

	public void startno (int startno)
	{
	}
}   // FileInfo
