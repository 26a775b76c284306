package lotus.domino.console;

// MetaString class

/*
 * This class parses one raw unit of Domino console output, as the server
 * writes it to the controller: plain text or one <ct ...>text</ct> element.
 * It gives the text that is shown and logged, and whether the server waits
 * at a password or other prompt.
 */

class MetaString
{
	public String  msgData   = null;  // plain text of the unit
	public boolean passwdStr = false; // a password prompt: pw="..."
	public boolean promptStr = false; // any other prompt: pr="..."

	public MetaString ()
	{
	}

	public void parseMetaString (String raw, int osType)
	{
		msgData   = raw;
		passwdStr = false;
		promptStr = false;

		if (raw == null)
		{
			return;
		}

		passwdStr = (raw.indexOf ("pw=\"") != -1);
		promptStr = (raw.indexOf ("pr=\"") != -1);

		String tag = "ct";
		int    ix1 = findTag (raw, tag);

		// OS/400 servers write their lines as <writeln ...>text</writeln>
		if ((ix1 == -1) && (osType == ConsoleConstants.OS_OS400))
		{
			tag = "writeln";
			ix1 = findTag (raw, tag);
		}

		int ix2 = (ix1 == -1) ? -1 : raw.indexOf (">", ix1);

		if (ix2 == -1)
		{
			return;   // plain text, the whole unit is shown
		}

		// the text of the element; without its end tag, all that follows
		int ix3 = raw.indexOf ("</" + tag + ">", ix2);

		msgData = (ix3 == -1) ? raw.substring (ix2 + 1)
							  : raw.substring (ix2 + 1, ix3);
	}

	private static int findTag (String raw, String tag)
	{
		int ix = raw.indexOf ("<" + tag + " ");

		return (ix != -1) ? ix : raw.indexOf ("<" + tag + ">");
	}
}   // MetaString
