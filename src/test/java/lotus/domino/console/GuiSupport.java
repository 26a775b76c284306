package lotus.domino.console;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// the helpers of the tests that drive the console through its windows
class GuiSupport {

	static void assumeDisplay() {
		assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
	}

	static void dispose(List<? extends Window> windows) throws Exception {
		for (Window w : windows)
			SwingUtilities.invokeAndWait(() -> w.dispose());
	}

	// what c returns, run on the event thread
	static <T> T onEdt(Callable<T> c) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return c.call();
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T)r[0];
		return t;
	}

	static void waitUntil(String what, long millis, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!onEdt(c)) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	// the console in its frame (with its menus, as main builds it, when asked); the frame goes to frames
	static DominoConsole console(List<? super JFrame> frames, boolean menus) throws Exception {
		return onEdt(() -> {
			DominoConsole dc = new DominoConsole();
			JFrame f = new JFrame("Domino Console");
			if (menus)
				f.setJMenuBar(dc.createMenuBar());
			f.getContentPane().add(dc);
			dc.init();
			f.setSize(900, 500);
			f.setVisible(true);
			frames.add(f);
			return dc;
		});
	}

	static void type(JTextField tf, String text) throws Exception {
		onEdt(() -> {
			tf.setText(text);
			tf.postActionEvent();
			return null;
		});
	}

	static void waitShown(DominoConsole dc, String text) throws Exception {
		waitUntil("not shown: " + text, 15000, () -> dc.output.getText().contains(text));
	}

	static JDialog dialog(String title) throws Exception {
		return dialog("dialog " + title, d -> title.equals(d.getTitle()));
	}

	// the (last) showing dialog that which accepts, waited for up to 15 s
	static JDialog dialog(String what, Predicate<JDialog> which) throws Exception {
		JDialog[] d = new JDialog[1];
		waitUntil(what, 15000, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && which.test((JDialog)w))
					d[0] = (JDialog)w;
			return d[0] != null;
		});
		return d[0];
	}

	// the components of a type below c, depth first, the items of its menus included
	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> l = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				l.add(type.cast(x));
			if (x instanceof JMenu)
				l.addAll(all(((JMenu)x).getPopupMenu(), type));
			if (x instanceof Container)
				l.addAll(all((Container)x, type));
		}
		return l;
	}

	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	// the labels' texts, a line each
	static String text(Container c) {
		StringBuilder s = new StringBuilder();
		for (JLabel l : all(c, JLabel.class))
			s.append(l.getText()).append('\n');
		return s.toString();
	}

	// fills in a login dialog and clicks OK; returns the text it showed
	static String login(JDialog d, String user, String password) throws Exception {
		return onEdt(() -> {
			Container c = d.getContentPane();
			for (JTextField f : all(c, JTextField.class))
				f.setText(f instanceof JPasswordField ? password : user);
			String msg = text(c);
			button(c, "OK").doClick();
			return msg;
		});
	}
}
