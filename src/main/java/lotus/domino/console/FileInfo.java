package lotus.domino.console;

// FileInfo class

/*
 * Position in the current log file and the number of the first message
 * written to it.
 */

class FileInfo
{
	private long filePos;
	private int  startno = 0;

	public FileInfo (long filePos)
	{
		this.filePos = filePos;
	}

	public void startno (int startno)
	{
		this.startno = startno;
	}
}   // FileInfo
