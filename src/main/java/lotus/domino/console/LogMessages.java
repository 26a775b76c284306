package lotus.domino.console;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.Vector;

// LogMessages class

/*
 * One log file of console messages: a normal log (plain text, one line a
 * message) or a meta log (a server type record, then the raw messages).
 * A sequential file grows without limit; a circular file starts again at
 * its beginning when it reaches its maximum size.
 */

class LogMessages
{
	private static final String SERVER_TYPE = "<servertype os=\"";

	private String fileName;
	private int    fileType    = 0;    // Sequential == 0 , Circular == 1
	private long   maxFileSize = 10L * 1024 * 1024;
	private String serverType  = null; // OS of the server, meta logs only

	private DominoMsgList    msgList  = null;
	private RandomAccessFile raf      = null;
	private String           line_sep = System.getProperty ("line.separator");

	private Vector vInfo = new Vector ();   // the entries read by readLineInfo

	public LogMessages (String fileName)
	{
		this (fileName, 0);
	}

	public LogMessages (String fileName, int fileType)
	{
		this.fileName = fileName;
		this.fileType = fileType;
	}

	public void setLogFileSizeInMB (int mb)
	{
		maxFileSize = mb * 1024L * 1024L;
	}

	public void setServerType (String os)
	{
		serverType = os;
	}

	/*
	 * Where errors are reported besides stdout: the consoles of the
	 * controller (msgs is null on the console side).
	 */

	public void setParentInfo (ResourceBundle res, String ownerName, DominoMsgList msgs)
	{
		msgList = msgs;
	}

	public synchronized boolean OpenFile (String mode)
	{
		try
		{
			raf = new RandomAccessFile (fileName, mode);
			raf.seek (raf.length ());   // append
		}
		catch (IOException e)
		{
			raf = null;
			report ("Could not open the log file " + fileName + ": " + e.getMessage ());
			return false;
		}

		return true;
	}

	public synchronized boolean CloseFile ()
	{
		boolean bResult = true;

		if (raf != null)
		{
			try
			{
				raf.close ();
			}
			catch (IOException e)
			{
				bResult = false;
			}
			raf = null;
		}

		return bResult;
	}

	/*
	 * The record that starts a meta log: the OS of the server whose
	 * messages follow.
	 */

	public void writeServerType (String os)
	{
		serverType = os;
		writeLine (serverTypeRecord (os));
	}

	public synchronized void writeLine (String s)
	{
		if ((s == null) || (raf == null))
		{
			return;
		}

		try
		{
			byte[] data = (s.endsWith ("\n") ? s : s + line_sep).getBytes ("UTF8");

			// circular: start again at the beginning, server type first
			if ((fileType == 1) && (raf.getFilePointer () + data.length > maxFileSize)
				&& (raf.getFilePointer () > 0))
			{
				raf.setLength (0);

				if (serverType != null)
				{
					raf.write ((serverTypeRecord (serverType) + line_sep).getBytes ("UTF8"));
				}
			}

			raf.write (data);
		}
		catch (IOException e)
		{
			report ("Could not write the log file " + fileName + ": " + e.getMessage ());
			CloseFile ();
		}
	}

	/*
	 * Reads the whole file, one MetaString an entry; server type records
	 * give the OS the following entries are parsed for.
	 */

	public void readLineInfo ()
	{
		int    osType = (serverType == null) ? ConsoleConstants.getOSType (System.getProperty ("os.name"))
											 : ConsoleConstants.getOSType (serverType);
		Vector info   = new Vector ();
		String line;

		try (BufferedReader in = new BufferedReader (new InputStreamReader (new FileInputStream (fileName), "UTF8")))
		{
			while ((line = in.readLine ()) != null)
			{
				if (line.startsWith (SERVER_TYPE) && line.endsWith ("\">"))
				{
					osType = ConsoleConstants.getOSType (line.substring (SERVER_TYPE.length (), line.length () - 2));
					continue;
				}

				MetaString ms = new MetaString ();

				ms.parseMetaString (line, osType);
				info.addElement (ms);
			}
		}
		catch (IOException e)
		{
			report ("Could not read the log file " + fileName + ": " + e.getMessage ());
		}

		vInfo = info;
	}

	private static String serverTypeRecord (String os)
	{
		return SERVER_TYPE + os + "\">";
	}

	public int getVectorInfoSize ()
	{
		return vInfo.size ();
	}

	public MetaString getLineInfo (int index)
	{
		return (MetaString) vInfo.elementAt (index);
	}

	private void report (String text)
	{
		System.out.println (text);

		if (msgList != null)
		{
			msgList.addElement (new MsgInfo (999, text));
		}
	}
}   // LogMessages
