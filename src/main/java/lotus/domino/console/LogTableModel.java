package lotus.domino.console;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * The rows of a log file window: one message of the file a row, as the
 * LogFileReader reads it (a .log file's lines, or a .meta file's messages
 * without their markup).
 */
class LogTableModel extends AbstractTableModel {
	private LogMessages lmess;
	private JTable table = null;
	private int size = 0;

	public LogTableModel(LogMessages lmess) {
		this.lmess = lmess;
	}

	/**
	 * Asks for a log file (.log or .meta) and shows it in a window.
	 */
	public static void showLogFile(Component parent) {
		FileDialog fd = new FileDialog(JOptionPane.getFrameForComponent(parent), "Log File", FileDialog.LOAD);
		fd.setVisible(true);
		if (fd.getFile() == null)
			return;
		showLogFile(parent, new File(fd.getDirectory(), fd.getFile()).getAbsolutePath());
	}

	// the window of one log file; a LogFileReader fills it
	public static JFrame showLogFile(Component parent, String fileName) {
		LogMessages lm = new LogMessages(fileName);
		LogTableModel model = new LogTableModel(lm);
		JTable t = new JTable(model);
		t.setFont(FontDialog.getCurFont());
		t.setRowHeight(t.getFontMetrics(t.getFont()).getHeight() + 2);
		t.setTableHeader(null);
		t.setShowGrid(false);
		t.setFillsViewportHeight(true);
		t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		model.table = t;
		JFrame f = new JFrame("Log File - " + fileName);
		f.getContentPane().add(new JScrollPane(t));
		f.setSize(800, 500);
		f.setLocationRelativeTo(parent);
		f.setVisible(true);
		new LogFileReader(model, lm).start();
		return f;
	}

	public void setSize(int rows) {
		size = rows;
	}

	public int getRowCount() {
		return size;
	}

	public int getColumnCount() {
		return 1;
	}

	public String getColumnName(int col) {
		return "Message";
	}

	public Object getValueAt(int row, int col) {
		String s = lmess.getLineInfo(row).msgData;
		return (s == null) ? "" : s;
	}

	// the column is as wide as the longest message
	public void recalcTblSize() {
		if (table == null)
			return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				FontMetrics fm = table.getFontMetrics(table.getFont());
				int w = 100;
				for (int i = 0; i < size; i++)
					w = Math.max(w, fm.stringWidth((String)getValueAt(i, 0)) + 10);
				TableColumn c = table.getColumnModel().getColumn(0);
				c.setPreferredWidth(w);
				c.setWidth(w);
			}
		});
	}

	// rows from firstRow on are new
	public void notifyNewRow(final int firstRow) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (firstRow < size) {
					fireTableRowsInserted(firstRow, size - 1);
					if (table != null)
						table.scrollRectToVisible(table.getCellRect(firstRow, 0, true));
				}
			}
		});
	}
}
