package lotus.domino.console;

import java.io.File;
import java.io.FilenameFilter;

// DeleteFilter class

/*
 * Accepts the expired log files: <prefix><yyyyMMddHHmm><ext> files named
 * before the cut-off name <prefix><yyyyMMddHHmm><ext>, and no other files.
 */

class DeleteFilter
		implements FilenameFilter
{
	private String cutoffName;
	private String prefix;
	private String ext;

	public DeleteFilter (String cutoffName, String prefix)
	{
		this.cutoffName = cutoffName;
		this.prefix     = prefix;
		ext             = cutoffName.substring (cutoffName.lastIndexOf ('.'));
	}

	public boolean accept (File dir, String name)
	{
		if (! name.startsWith (prefix) || ! name.endsWith (ext)
			|| (name.length () != prefix.length () + 12 + ext.length ()))
		{
			return false;
		}

		for (int i = prefix.length (); i < prefix.length () + 12; i++)
		{
			if ((name.charAt (i) < '0') || (name.charAt (i) > '9'))
			{
				return false;
			}
		}

		return name.compareTo (cutoffName) < 0;
	}
}   // DeleteFilter
