/*
 * Modal Swing dialog for viewing and editing a set of periodic console commands held in a
 * Hashtable keyed by command name. showDialog builds the dialog and initializeData copies each
 * live command into a row of the table model; the call then blocks until the dialog is hidden. One
 * row at a time can be edited, tracked by editIndex, and Add, Edit/Save, Delete and Done/Cancel
 * move between the viewing and editing states through changeEditStatus. Saving writes the row back
 * into a PeriodicCmd, stopping and restarting it as needed, while deleting only clears the
 * command's name so initializeData skips it next time.
 */
package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class PeriodicCmdDialog extends JDialog {
	public static int WIDTH  = 700;
	public static int HEIGHT = 250;

	/**
	 * Commands shared with the caller, keyed by command name; entries are added or changed in this
	 * same Hashtable, so saved edits are visible to the caller after the dialog closes.
	 */
	private Hashtable cmdsList = null;

	private DominoConsole parent = null;

	private ResourceBundle res;
	PeriodicCmdTableModel tableModel = new PeriodicCmdTableModel();

	/**
	 * Model row index currently open for editing, or -1 when none is; isCellEditable, the Tab
	 * handling and the Done/Cancel button all read it.
	 */
	int editIndex = -1;
	JTable table;
	JComboBox serverComboBox = new JComboBox();
	Container frameContainer;

	/**
	 * Header texts for the five visible columns, filled from resources in the constructor; it is
	 * static, so each new dialog overwrites it, and the model's column count and the hidden
	 * indexes 5 and 6 derive from its length.
	 */
	static String[] columnNames = new String[5];

	JButton btnAddRow;
	JButton btnSaveRow;
	JButton btnCancel;
	JButton btnDelRow;

	JPopupMenu popup = new JPopupMenu();
	JMenuItem popupAddRow;
	JMenuItem popupEditRow;
	JMenuItem popupSaveRow;
	JMenuItem popupDeleteRow;

	public PeriodicCmdDialog(Component parent) {
		// Modal dialog owned by the frame that contains parent; the cast below requires parent to
		// be a DominoConsole.
		super( JOptionPane.getFrameForComponent(parent), true);

		this.parent = (DominoConsole) parent;
		this.res    = DominoConsole.getRes();

		setTitle(res.getString("pcmdDlgTitle"));

		btnAddRow     = new JButton(res.getString("pcmdBtnAdd"));
		btnSaveRow    = new JButton(res.getString("pcmdBtnSave"));
		btnCancel     = new JButton(res.getString("btnDone"));

		popupAddRow   = new JMenuItem(res.getString("pcmdBtnAdd"));
		popupEditRow  = new JMenuItem(res.getString("pcmdBtnEdit"));
		popupSaveRow  = new JMenuItem(res.getString("pcmdBtnSave"));
		popupDeleteRow= new JMenuItem(res.getString("pcmdBtnDelete"));

		// Column names must be set before layoutComponents, which creates the table columns and
		// looks up their editors by these names.
		columnNames[0] = new String(res.getString("pcmdSrvrName"));
		columnNames[1] = new String(res.getString("pcmdCommand"));
		columnNames[2] = new String(res.getString("pcmdIDelay"));
		columnNames[3] = new String(res.getString("pcmdDelay"));
		columnNames[4] = new String(res.getString("pcmdEnable"));

		layoutComponents();
		setupEventHandlers();
	}

	/**
	 * Because the dialog is modal, show() blocks until Done hides it, so on return the caller's
	 * Hashtable holds every saved change.
	 */
	public static void showDialog(Component parent, Hashtable cmds) {
		PeriodicCmdDialog dlg = new PeriodicCmdDialog(parent);

		dlg.initializeData(cmds);

		dlg.pack();
		dlg.setResizable(false);

		dlg.setLocationRelativeTo(parent);

		dlg.show();

		dlg.getInputContext().endComposition();
		parent = null;
	}

	public void initializeData(Hashtable cmdsList) {
		PeriodicCmd cmd = null;

		/*
		 * Populate the server combo box.
		 */
		Vector serverVector = new Vector(parent.getSrvrList().keySet());
		// Server names come from the keys of the parent's server map, sorted with its collator
		// before filling the combo box.
		Collections.sort(serverVector, parent.getCollator());
		for (int ii = 0; ii < serverVector.size(); ++ii) {
			String serverName = (String) serverVector.elementAt(ii);
			serverComboBox.addItem(serverName);
		}

		this.cmdsList = cmdsList;
		// With no commands the table stays empty, but the combo box is already filled so new rows
		// can still pick a server.
		if (cmdsList.size() <= 0) {
			return;
		}

		Enumeration enumeration = null;
		String name  = null;

		Vector rowData = null;

		// add the commands to the JTable
		for (enumeration = this.cmdsList.keys(); enumeration.hasMoreElements();) {
			// Each row holds seven values: server, command, initial delay, delay, enabled, a
			// hidden changed flag at index 5 and the hidden key at index 6; the model shows only
			// the first five.
			rowData = new Vector(columnNames.length + 2);

			name = (String) enumeration.nextElement();
			cmd = (PeriodicCmd)cmdsList.get(name);
			// Commands deleted in an earlier session keep their entry but have a null name, so
			// they get no row.
			if (cmd.name() == null)
				continue;

			rowData.addElement(new String(cmd.srvr()));
			rowData.addElement(new String(cmd.cmd()));
			rowData.addElement(new Integer(cmd.idelay()));
			rowData.addElement(new Integer(cmd.delay()));
			rowData.addElement(new Boolean(cmd.state()));
			rowData.addElement(new Boolean(false));
			rowData.addElement(new String(cmd.name()));
			// addRowData fires no event; table.validate() below refreshes once after all rows are
			// loaded.
			tableModel.addRowData(rowData);
		}

		table.validate();
	}

	private void buildPopup() {
		popup.add(popupAddRow);
		popup.add(popupEditRow);
		popup.add(popupSaveRow);
		popup.add(popupDeleteRow);
	}

	// layout the components in the dialog
	private Component layoutTable() {
		table = new JTable(tableModel) {
			// Outside row editing, Tab and Shift-Tab leave the table for the next or previous
			// component instead of moving between cells; while a row is edited, Tab keeps its
			// normal cell-to-cell behaviour.
			protected void processComponentKeyEvent(KeyEvent e) {
				super.processComponentKeyEvent(e);
				if (table.hasFocus() && editIndex == -1 &&
				    e.getKeyCode() == KeyEvent.VK_TAB &&
					e.getID() == KeyEvent.KEY_PRESSED) {
					if ((e.getModifiers() & KeyEvent.SHIFT_MASK) == KeyEvent.SHIFT_MASK)
						FocusManager.getCurrentManager().focusPreviousComponent(this);
					else
						FocusManager.getCurrentManager().focusNextComponent(this);

					e.consume();
				}
			}
		};

		table.setOpaque(true);
		table.createDefaultColumnsFromModel();
		table.setGridColor(Color.gray);
		table.setShowGrid(true);

		table.setFont(FontDialog.getCurFont());
		// Rows are four pixels taller than the current font size, e.g. a 12-point font gives
		// 16-pixel rows.
		table.setRowHeight(FontDialog.getCurFont().getSize() + 4);
		table.getTableHeader().setReorderingAllowed(false);

		table.createDefaultColumnsFromModel();
		// The preferred widths add up to 700 (200+320+60+60+60); with auto-resize off, the
		// header's preferred width below takes that total and sets the scroll pane's width.
		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		table.getColumnModel().getColumn(1).setPreferredWidth(320);
		table.getColumnModel().getColumn(2).setPreferredWidth(60);
		table.getColumnModel().getColumn(3).setPreferredWidth(60);
		table.getColumnModel().getColumn(4).setPreferredWidth(60);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setOpaque(true);
		scrollPane.getViewport().setBackground(table.getBackground());

		Dimension size = new Dimension (
			table.getTableHeader().getPreferredSize().width,
			HEIGHT);

		scrollPane.setMinimumSize(size);
		scrollPane.setPreferredSize(size);

		scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));

		panel.add(new MultilineLabel(DominoConsole.getRes().getString("helpPeriodicCmdText0")));

		panel.add(scrollPane);

		return panel;
	}

	private Component layoutButtons() {
		String helpText = DominoConsole.getRes().getString("helpPeriodicCmdText1");
		JTextArea helpArea = new JTextArea(helpText);
		helpArea.setFocusable(false);
		helpArea.setRows(4);
		helpArea.setBorder(BorderFactory.createLineBorder(Color.black));
		helpArea.setEditable(false);
		helpArea.setLineWrap(true);
		helpArea.setWrapStyleWord(true);

		JScrollPane helpPanel = new JScrollPane(helpArea);

		JPanel buttonPanel = new JPanel();

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(btnAddRow);
		buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPanel.add(btnSaveRow);
		buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPanel.add(btnCancel);
		buttonPanel.add(Box.createHorizontalGlue());

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		panel.add(helpPanel);
		panel.add(buttonPanel);

		return panel;
	}

	public void layoutComponents() {
		frameContainer = getContentPane();
		frameContainer.setLayout (new BorderLayout ());
		frameContainer.setBackground(Color.lightGray);

		frameContainer.add("Center", layoutTable());
		frameContainer.add("South",  layoutButtons());

		buildPopup();
		// Starting in the viewing state sets the button labels and disables the Save popup item.
		changeEditStatus(false);

		//set up the data entry for each column in jtable
        JNumberField numField = new JNumberField(10);
        DefaultCellEditor numEditor = new DefaultCellEditor(numField);

        // getColumn looks columns up by identifier, which createDefaultColumnsFromModel set to
        // these header names.
        table.getColumn(columnNames[0]).setCellEditor(new DefaultCellEditor(serverComboBox));
        table.getColumn(columnNames[2]).setCellEditor(numEditor);
        table.getColumn(columnNames[3]).setCellEditor(numEditor);
    }

	void setupEventHandlers() {
		AddAction  addAction  = new AddAction();
		EditAction editAction = new EditAction();
		SaveAction saveAction = new SaveAction();
		DeleteAction deleteAction = new DeleteAction();

		PopupListener popupListener = new PopupListener();

		table.addMouseListener(popupListener);

		btnAddRow.addActionListener(addAction);
		btnSaveRow.addActionListener(saveAction);
		btnCancel.addActionListener(
			new ActionListener() {
				// The same button reads Done when idle and hides the dialog, and reads Cancel
				// while a row is edited and asks whether to save first.
				public void actionPerformed(ActionEvent e) {
					if (editIndex != -1)
						confirmChanges();
					else
						setVisible(false);
				}
			}
		);

		popupAddRow.addActionListener(addAction);
		popupEditRow.addActionListener(editAction);
		popupSaveRow.addActionListener(saveAction);
		popupDeleteRow.addActionListener(deleteAction);
	}

	/**
	 * Yes saves the edited row through saveRow; any other answer discards the edits with
	 * restoreRowData, which removes a new row that was never saved.
	 */
	public void confirmChanges() {
		if (PasswordDialog.showMessageDialog(this,
					res.getString("msgDataChanged"), res.getString("msgSelect"),
					JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_OPTION)
				== JOptionPane.YES_OPTION)
			saveRow();
		else
			restoreRowData(editIndex);
	}

	/**
	 * Moves the selected row into editing; if another row is already open, the user first decides
	 * on its changes.
	 */
	public void editRow() {
		int curRow = table.getSelectedRow();

		if (editIndex != -1) {
			confirmChanges();
			// a new row whose changes were not saved is gone
			if (curRow >= tableModel.getRowCount())
				return;
		}

		if (curRow != -1) {
			editIndex = curRow;

			// setEditingRow only records the row; its cells become editable because isCellEditable
			// now matches editIndex.
			table.setEditingRow(curRow);
			table.setEditingColumn(0);
			table.revalidate();

			changeEditStatus(true);

		} else {
			PasswordDialog.showMessageDialog(this,
					res.getString("msgPlsSelectRow"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE, JOptionPane.CLOSED_OPTION);
		}
	}

	/**
	 * cmdData is a full model row whose key at index 6 selects the command in cmdsList; a running
	 * command is stopped before any change and, on save, restarted only when its enabled value is
	 * true.
	 */
	private void updatePeriodicCommand(Vector cmdData, boolean deleteCommand) {
		String key = (String)cmdData.elementAt(columnNames.length + 1);

		PeriodicCmd cmd = (PeriodicCmd)cmdsList.get(key);
		if (cmd == null) {
			// if it is to delete command and the command is not in list, simply return
			if (deleteCommand) {
				return;
			}

			// A key not yet in cmdsList comes from a new row, so a new command is created and
			// registered under it.
			cmd = new PeriodicCmd(parent, key);
			cmdsList.put(key, cmd);
		} else if (cmd.isRunning()){
			cmd.stop();
		}

		if (deleteCommand) {
			// Deletion keeps the entry in cmdsList and only clears its name, which initializeData
			// treats as absent.
			cmd.name(null);
			return;
		}

		cmd.srvr((String)cmdData.elementAt(0));
		cmd.cmd((String)cmdData.elementAt(1));
		// The casts expect Integer and Boolean values, which setValueAt ensures for the delay
		// columns by converting text.
		cmd.idelay(((Integer)cmdData.elementAt(2)).intValue());
		cmd.delay(((Integer)cmdData.elementAt(3)).intValue());
		cmd.state(((Boolean)cmdData.elementAt(4)).booleanValue());

		if (cmd.state()) {
			cmd.start();
		}
	}

	// discard edits: reload the row from its command, or drop it if the command is new
	private void restoreRowData(int rowNumber) {
		changeEditStatus(false);

		// The key sits in hidden column 6, past the five visible ones.
		String key = (String)tableModel.getValueAt(rowNumber, columnNames.length + 1);
		PeriodicCmd cmd = (PeriodicCmd)cmdsList.get(key);
		if (cmd == null) {
			tableModel.deleteRow(rowNumber);
			return;
		}

		tableModel.setValueAt(new String(cmd.srvr()), rowNumber, 0);
		tableModel.setValueAt(new String(cmd.cmd()), rowNumber, 1);
		tableModel.setValueAt(new Integer(cmd.idelay()), rowNumber, 2);
		tableModel.setValueAt(new Integer(cmd.delay()), rowNumber, 3);
		tableModel.setValueAt(new Boolean(cmd.state()), rowNumber, 4);
		tableModel.setValueAt(new Boolean(false), rowNumber, 5);
		tableModel.setValueAt(new String(cmd.name()), rowNumber, 6);

		// One data-changed event repaints all rows after the individual cell updates.
		tableModel.fireTableDataChanged();
	}

	/**
	 * false returns to viewing: editIndex becomes -1, Save reads Edit and Done replaces Cancel;
	 * true switches the labels for editing. Add is disabled while editing, so at most one unsaved
	 * new row exists at a time.
	 */
	private void changeEditStatus(boolean EditStatus) {
		// recover the status of the dialog
		if (!EditStatus) {
			editIndex = -1;
			btnCancel.setText(res.getString("btnDone"));
			btnSaveRow.setText(res.getString("pcmdBtnEdit"));

		} else {
			btnCancel.setText(res.getString("btnCancel"));
			btnSaveRow.setText(res.getString("pcmdBtnSave"));
		}

		popupSaveRow.setEnabled(EditStatus);
		btnAddRow.setEnabled(!EditStatus);
		popupAddRow.setEnabled(!EditStatus);
	}

	//
	// Save the row being edited and finish the current operation
	//
	private void saveRow() {
		boolean disconnect = false;

		// not editing yet: start editing the selected row
		if (editIndex == -1) {
			editRow();
			return;
		}

		// what is typed into a cell counts: end its editing first
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();

		// Server and command must both be non-empty; on failure the row stays in editing so the
		// user can fill it in.
		if (((String)tableModel.getValueAt(editIndex, 0)).length() == 0 ||
			((String)tableModel.getValueAt(editIndex, 1)).length() == 0) {
			PasswordDialog.showMessageDialog(this, res.getString("msgDataMissing"),
				res.getString("msgError"), JOptionPane.ERROR_MESSAGE, JOptionPane.CLOSED_OPTION);
			return;
		}

		// An enabled command whose server is not active is saved as disabled, and the message
		// appears only after the save.
		if (((Boolean)tableModel.getValueAt(editIndex, 4)).booleanValue() &&
			(parent.getServerMap((String)tableModel.getValueAt(editIndex, 0)).active() == false)) {
			tableModel.setValueAt(new Boolean(false), editIndex, 4);
			disconnect = true;
		}

		// editIndex is copied first because changeEditStatus(false) resets it to -1.
		int tmpRow = editIndex;
		changeEditStatus(false);

		updatePeriodicCommand(tableModel.getRowData(tmpRow), false);
		table.invalidate();

		if (disconnect) {
			PasswordDialog.showMessageDialog(this, res.getString("msgNotConnected"),
				res.getString("msgError"), JOptionPane.ERROR_MESSAGE, JOptionPane.CLOSED_OPTION);
		}

		table.clearSelection();

	}

	// delete the selected row
	private void deleteRow() {
		int curRow = table.getSelectedRow();

		if (curRow < 0) {
			PasswordDialog.showMessageDialog(this, res.getString("msgPlsSelectRow"),
				res.getString("msgError"), JOptionPane.ERROR_MESSAGE, JOptionPane.CLOSED_OPTION);
			return;
		}

		if (PasswordDialog.showMessageDialog(this,
					res.getString("msgDeleteCommand"), res.getString("msgSelect"),
					JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_OPTION)
				!= JOptionPane.YES_OPTION)
			return;

		// Keeps editIndex on the same row after removal: e.g. while editing row 3, deleting row 1
		// moves editing to row 2; deleting a later row changes nothing.
		if (curRow == editIndex)
			changeEditStatus(false);
		else if (curRow < editIndex)
			editIndex--;	// the row being edited moves up

		// The command is updated before the row is removed, since its data is read by row index.
		updatePeriodicCommand(tableModel.getRowData(curRow), true);
		// remove the data from the table.
		tableModel.deleteRow(curRow);
		table.clearSelection();
	}

	// picks a color for the edit status; the color is not applied anywhere
	public void setEditingMode(boolean EditStatus) {
		Color Fcolor = Color.white;
		if (EditStatus) {
			Fcolor = Color.yellow;
		}
	}

	/**
	 * The popup trigger is checked on both press and release because platforms differ in which of
	 * the two reports it.
	 */
	public class PopupListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e);

		}

		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				popup.show(e.getComponent(),
						   e.getX(), e.getY());
			}
		}

		public void mouseClicked(MouseEvent e) {
			// A double click on a row starts editing it.
			if (e.getClickCount() == 2) {
				editRow();
			}
		}
	}

	class AddAction extends AbstractAction {
		public AddAction() {
			super("AddAction");
		}

		public void actionPerformed(ActionEvent ae) {
			Vector rowData = new Vector(columnNames.length + 2);

			rowData.addElement(new String());
			rowData.addElement(new String());
			rowData.addElement(new Integer(1));
			rowData.addElement(new Integer(2));
			rowData.addElement(new Boolean(false));
			rowData.addElement(new Boolean(false));	// hidden flag, set when a value in the row changes
			// The key is "pcmd" plus the current map size, e.g. "pcmd3" when three entries exist;
			// it enters cmdsList only when the row is saved.
			rowData.addElement("pcmd" + String.valueOf(cmdsList.size()));

			tableModel.addRow(rowData);
			// Selecting the new last row lets editRow pick it up as the current selection.
			table.setRowSelectionInterval(tableModel.getRowCount()-1,
										  tableModel.getRowCount()-1);

			editRow();
		}
	}

	class DeleteAction extends AbstractAction {
		public DeleteAction() {
			super("DeleteAction");
		}

		public void actionPerformed(ActionEvent ae) {
			deleteRow();
		}
	}

	class SaveAction extends AbstractAction {
		public SaveAction() {
			super("SaveAction");
		}

		public void actionPerformed(ActionEvent ae) {
			saveRow();
		}
	}

	class EditAction extends AbstractAction {
		public EditAction() {
			super("EditAction");
		}

		public void actionPerformed(ActionEvent ae) {
			editRow();
		}
	}



	class PeriodicCmdTableModel extends AbstractTableModel {
		/**
		 * Each element is one row Vector of seven values; the table sees only the first five.
		 */
		Vector dataVector = new Vector();

		public PeriodicCmdTableModel() {
		}

		public int getRowCount() {
			return dataVector.size();
		}

		public Object getValueAt(int rowIdx, int colIdx) {
			return ((Vector)dataVector.elementAt(rowIdx)).elementAt(colIdx);
		}

		public Vector getRowData(int rowIdx) {
			// Returns null for an index past the last row instead of throwing.
			if (rowIdx >= getRowCount())
				return null;

			return (Vector)dataVector.elementAt(rowIdx);
		}

		// Add one row data, but do not fire the event to table.
		public void addRowData(Vector row) {
			dataVector.addElement(row);
		}

		// Add one row data and fire out the event to table
		public void addRow(Vector row) {
			dataVector.addElement(row);
			this.fireTableRowsInserted(dataVector.size() - 1,
									   dataVector.size() - 1);
		}

		// Delete one row data and fire out the event to table.
		public void deleteRow(int row) {
			dataVector.removeElementAt(row);
			this.fireTableRowsDeleted(row, row);
		}

		public String getColumnName(int col) {
			return columnNames[col].toString();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		// update the table by fire event
		public void tableChanged(TableModelEvent e) {
			fireTableChanged(e);
		}

		public boolean isCellEditable(int row, int col) {
			// Only the row being edited accepts cell edits; every other row is read-only.
			if (row == editIndex)
				return true;

			return false;
		}

		// Be sure to count the hidden column in.
		public void setValueAt(Object value, int row, int col) {
			Vector rowData = (Vector)dataVector.elementAt(row);
			Object oldValue = rowData.elementAt(col);

			// Delay columns may arrive as text from the number editor, e.g. "30" becomes Integer
			// 30.
			if (col == 2 || col == 3) {
				if (!(value instanceof Integer))
					value = Integer.valueOf((String) value);
			}

			// Only a real change stores the value, fires a cell event and sets the hidden changed
			// flag at index 5.
			if (!oldValue.equals(value)) {
				rowData.setElementAt(value, col);
				this.fireTableCellUpdated(row, col);

				rowData.setElementAt(new Boolean(true), columnNames.length);
			}
		}

		public Class getColumnClass(int columnIndex) {
			// Column types follow the values in row 0, e.g. Integer for the delays and Boolean for
			// the enabled column, which picks the matching default renderer and editor.
			return getValueAt(0, columnIndex).getClass();
		}
	}
}
