package lotus.domino.console;

import java.awt.Color;
import java.net.InetAddress;

// constants and small helpers shared by the controller and the console

public class ConsoleConstants {

	public static final int OS_WINDOWS = 0;
	public static final int OS_UNIX = 1;
	public static final int OS_OS400 = 2;

	public static final Color SPLASH_FONT_COLOR = Color.white;

	// a colon in a server title would split the "#ST" reply name:os:title:domain
	private static final String COLON_ESCAPE = "%3A";

	public static int getOSType(String osName) {
		if (osName.regionMatches(true, 0, "Windows", 0, 7))
			return OS_WINDOWS;
		if (osName.regionMatches(true, 0, "OS/400", 0, 6))
			return OS_OS400;
		return OS_UNIX;
	}

	// host name of an address, the address itself when it can't be resolved
	public static String getHostname(String addr) {
		try {
			return InetAddress.getByName(addr).getHostName();
		} catch (Exception e) {
			return addr;
		}
	}

	public static String changeColonFromNative(String s) {
		return (s == null) ? s : s.replace("%", "%25").replace(":", COLON_ESCAPE);
	}

	public static String changeColonToNative(String s) {
		return (s == null) ? s : s.replace(COLON_ESCAPE, ":").replace("%25", "%");
	}

	// the default password of a certificate file that has none
	public static String generateCertPassword(String fileName) {
		String name = new java.io.File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}
}
