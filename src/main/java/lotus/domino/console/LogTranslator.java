package lotus.domino.console;

import java.io.File;

// LogTranslator class

/*
 * Translates a meta log file (.meta) into a normal log file (.log), the
 * plain text of each message as the controller writes it to its .log.
 * Run by the controller switch -t <in file> <out file>.
 */

class LogTranslator
{
	private String inFile;
	private String outFile;

	public LogTranslator (String inFile, String outFile)
	{
		this.inFile  = inFile;
		this.outFile = outFile;
	}

	public void translate ()
	{
		if ((inFile == null) || (outFile == null))
		{
			System.out.println ("Usage: -t <meta log file> <log file>");
			return;
		}

		File in = new File (inFile);

		if (! in.isFile () || ! in.canRead ())
		{
			System.out.println ("Cannot read the log file " + inFile);
			return;
		}

		LogMessages meta = new LogMessages (inFile);

		meta.readLineInfo ();

		new File (outFile).delete ();   // a new translation, not appended

		LogMessages log = new LogMessages (outFile);

		if (log.OpenFile ("rw") == false)
		{
			return;
		}

		for (int i = 0; i < meta.getVectorInfoSize (); i++)
		{
			log.writeLine (meta.getLineInfo (i).msgData);
		}

		log.CloseFile ();
	}
}   // LogTranslator
