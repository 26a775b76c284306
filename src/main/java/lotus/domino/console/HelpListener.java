package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.Image;
import java.util.MissingResourceException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Opens the help window of a topic: the text "help<topic>Text" of the
 * console's resources (the topic itself when there is none).
 */
class HelpListener {

	public static void showHelp(String topic, Image icon) {
		String text;
		try {
			text = DominoConsole.getRes().getString("help" + topic + "Text");
		} catch (MissingResourceException e) {
			text = topic;
		}
		JTextArea ta = new JTextArea(text, 12, 50);
		ta.setEditable(false);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		JFrame f = new JFrame(topic);
		if (icon != null)
			f.setIconImage(icon);
		f.getContentPane().add(new JScrollPane(ta), BorderLayout.CENTER);
		f.pack();
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.setVisible(true);
	}
}
