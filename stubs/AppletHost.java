/*
 * Example host of DominoConsoleApplet: does the part of the web browser with its Java plug-in (which
 * can't be had here) and no more. The arguments NAME=VALUE are the applet's <param>s; the code base is
 * http://127.0.0.1/, so the console connects to the controller on 127.0.0.1 at port=PORT. It puts the
 * applet in a frame, calls init() then start(), and stop() then destroy() when the frame is closed.
 * The page's JavaScript callbacks are reported on standard output by the JSObject stand-in
 * (stubs/netscape/javascript/JSObject.java); the README lists the callbacks. Run by <prog>/appletviewer
 * (stubs/layout.sh), e.g.
 *   target/prog/appletviewer port=2050 "username=John Doe/Acme" cookievalue=3F2A9C0B77E1 \
 *       useraddress=127.0.0.1 onLoad=loaded onErrorLogin=loginFailed onErrorNoController=noController
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {

	private final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final URL codeBase;
	private final Applet applet;

	AppletHost(String[] args) throws Exception {
		for (String a : args) {
			int ix = a.indexOf('=');
			if (ix > 0)
				params.put(a.substring(0, ix), a.substring(ix + 1));
		}
		codeBase = new URL("http://127.0.0.1/");
		applet = (Applet)Class.forName("lotus.domino.console.DominoConsoleApplet").getDeclaredConstructor()
				.newInstance();
		applet.setStub(this);
	}

	public static void main(String[] args) throws Exception {
		final Applet applet = new AppletHost(args).applet;
		final JFrame frame = new JFrame("Domino Console applet");
		frame.getContentPane().add(applet);
		frame.setSize(900, 600);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
			}
		});
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		applet.init();
		frame.setVisible(true);
		applet.start();
	}

	// AppletStub
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext: a page with this one applet
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return applet;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyIterator();
	}
}
