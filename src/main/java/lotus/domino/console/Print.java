/*
 * Static debug and error output gated by bit flags: debugCode collects the flags switched on, and
 * debugMsg prints a message only when all bits of its level are set or every flag is on. Messages
 * are built from caller, component and text, and each method is synchronized on the class.
 */
package lotus.domino.console;

/**
 * Prints debug and error messages to standard output.
 */

class Print {
	// debug codes (bit flags)
	public static int DEBUG_NONE            = 0x00;
	public static int DEBUG_ALL             = 0xff;
	public static int DEBUG_NORMAL          = 0x01;
	public static int DEBUG_CONNECT         = 0x02;
	public static int DEBUG_DOMINO_CONNECT  = 0x04;
	public static int DEBUG_DATA_FLOW 		= 0x08;
	public static int DEBUG_ADMIN_REFRESH	= 0x10;
	public static int DEBUG_SHELL	 		= 0x20;

	/**
	 * Built up with OR by debugCode(int); nothing shown here clears it.
	 */
	private static int debugCode = Print.DEBUG_NONE;

	private static boolean logEnabled           = false;

	/**
	 * Only switches logging on for a non-empty path; the path itself is not kept.
	 */
	public static void logFile(String logFilePath) {
		if (logFilePath != null && logFilePath.length() > 0) {
			logEnabled = true;
		}
	}

	public synchronized static void logMsg(String s) {
	}

	public synchronized static void debugCode(int debug_code) {
		debugCode |= debug_code;
	}

	public synchronized static void debugMsg(int debugLevel, String component, String s) {
		Print.debugMsg(debugLevel, "", component, s);
	}

	public synchronized static void debugMsg(int debugLevel, String s) {
		// The shorter overloads pass an empty caller and component, so debugMsg(1, "x") prints
		// "::: x".
		Print.debugMsg(debugLevel, "", s);
	}

	public synchronized static void debugMsg(String s) {
		Print.debugMsg(DEBUG_NORMAL, s);
	}

	public synchronized static void debugMsg(int debugLevel, String caller, String component, String s) {
		boolean printMessage = false;
		StringBuffer msg = new StringBuffer();

		if (debugCode == DEBUG_NONE) {
			return;
		}

		if (debugCode == DEBUG_ALL) {
			printMessage = true;
		} else if ((debugCode & debugLevel) == debugLevel) {
			printMessage = true;
		}

		if (printMessage) {
			if (caller != null) {
				msg.append(caller + ":");
			}

			if (component != null) {
				msg.append(component + ":: ");
			}

			if (s != null) {
				msg.append(s);
			}

			Print.printMsg(msg.toString());

			if (logEnabled) {
				Print.logMsg(msg.toString());
			}
		}
	}

	public synchronized static void errorMsg(String caller, String component, String s) {
		StringBuffer msg = new StringBuffer();

		if (caller != null) {
			msg.append(caller + ":");
		}

		if (component != null) {
			msg.append(component + ":: ");
		}

		if (s != null) {
			msg.append(s);
		}

		// Goes through errorMsg(String), so the printed line gains the prefix "Error: ".
		Print.errorMsg(msg.toString());

		if (logEnabled) {
			Print.logMsg(msg.toString());
		}
	}

	public synchronized static void errorMsg(String s) {
		Print.printMsg("Error: " + s);
	}

	public synchronized static void printMsg(String s) {
			System.out.println(s);
	}
}
