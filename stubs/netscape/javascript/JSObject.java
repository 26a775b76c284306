/*
 * Stand-in for netscape.javascript.JSObject of the browser's Java plug-in, through which an applet calls
 * the JavaScript of its web page (the browser with its plug-in can't be had here, and JDK 17's own
 * jdk.jsobject module has no getWindow(Applet)). getWindow gives the page's window; call(name, args)
 * reports the function the applet calls back on standard output: JSObject.call: name("arg", ...).
 * stubs/layout.sh builds it into <prog>/jsobject. Run with it in the place of jdk.jsobject: on the class
 * path of a JVM without that module (<prog>/jvm, as <prog>/appletviewer does), or on a full JDK with
 *   --patch-module jdk.jsobject=<prog>/jsobject --add-reads jdk.jsobject=java.desktop
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	private JSObject() {
	}

	// the window of the applet's web page
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String name, Object[] args) {
		StringBuilder s = new StringBuilder("JSObject.call: ").append(name).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			if (i > 0)
				s.append(", ");
			s.append((args[i] instanceof String) ? "\"" + args[i] + "\"" : String.valueOf(args[i]));
		}
		System.out.println(s.append(')'));
		return null;
	}
}
