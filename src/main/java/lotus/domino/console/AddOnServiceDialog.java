/*
 * Shows a modal dialog that edits one AddOnService's name, host and list of listen ports.
 * showDialog builds the dialog from the service, blocks while it is visible, and then drops it.
 * Port edits happen only in the dialog's own list model, which starts as a copy of the service's
 * ports. Add accepts text only if it parses as an integer, and Delete removes the selected rows.
 * Only OK writes name, host and the list back into the service through updateService; Cancel just
 * hides the dialog.
 */
package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;

/**
 * Dialog for editing an AddOnService.
 *
 */
public class AddOnServiceDialog extends JDialog{
    /**
     * The button listeners reach the open dialog through this field to hide it, so it must be set
     * before show() is called; showDialog clears it once the dialog closes.
     */
    @SuppressWarnings({"StaticVariableMayNotBeInitialized", "StaticVariableMayNotBeInitialized"})
    // Statics just used for processing a single modal dialog.
    private static AddOnServiceDialog dialog;
    @SuppressWarnings({"UnusedDeclaration"})
    private Collator collate;
    private GridBagConstraints gbConstraints;
    private DominoConsole dc;
    private DominoService ds;
    private AddOnService as;
    @SuppressWarnings({"RawUseOfParameterizedType"})
    private JList pList;
    private JTextField tAddonName;
    private JTextField tAddonHost;
    private JTextField tAddonPort = new JTextField("");
    private DefaultListModel dlm = new DefaultListModel();

    /**
     * Calls the dialog.
     */
    public static void showDialog(DominoConsole dc, DominoService ds, AddOnService as, boolean selection) {
        // Because the field is cleared after every show, each call normally builds a new dialog
        // from the given arguments. If the field were still set, the existing dialog would be
        // reused and the new arguments ignored.
        if (dialog == null) {
            dialog = new AddOnServiceDialog(dc, ds, as, selection);
        }
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(dc);
        // The dialog is modal, so show() blocks until OK or Cancel hides it; the lines after it
        // run only then.
        dialog.show();
        // Ends any unfinished input-method composition left in the text fields before the dialog
        // is discarded.
        dialog.getInputContext().endComposition();
        dialog = null;
    }

    /**
     * Copies the name and host text into the service, then clears its port vector and refills it
     * in list order, so the service ends up with exactly the rows shown. For example, a list of
     * "80" and "8080" leaves ports() holding those two strings, and an empty list leaves it empty.
     */
    public void updateService () {
        as.name(tAddonName.getText());
        as.host(tAddonHost.getText());
        ListModel list = pList.getModel();
        as.ports().removeAllElements();
        for (int i = 0; i < list.getSize();i++)
            as.ports().add(list.getElementAt(i));
    }   	
    /**
     * Constructor for the dialog.
     */
    private AddOnServiceDialog(DominoConsole dc, DominoService ds, AddOnService as, boolean selection) {
        // The owner is the frame that contains the console, and true makes the dialog modal, which
        // is what lets showDialog block on show().
        super(JOptionPane.getFrameForComponent(dc),
                DominoConsole.getRes().getString("titleAddonService"), true);
        this.dc = dc;
        this.ds = ds;
        this.as = as;
        collate = Collator.getInstance(java.util.Locale.US);

        // labels:
        JLabel lName = new JLabel(DominoConsole.getRes().getString("lblAddonServiceName"));
        JLabel lHost = new JLabel(DominoConsole.getRes().getString("lblAddonServiceHost"));
        JLabel lPort = new JLabel(DominoConsole.getRes().getString("lblAddonListenPorts"));

        // buttons:
        JButton btnAdd = new JButton(DominoConsole.getRes().getString("btnAdd"));
        // parseInt only validates; the list stores the original string, so "8080" is added as
        // "8080". Text with spaces, such as " 80", fails parsing, and the same port can be added
        // twice as two rows.
        btnAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				String port = tAddonPort.getText();
				try {
				  Integer.parseInt(port);
				  ((DefaultListModel)pList.getModel()).addElement(port);
				  tAddonPort.setText("");
				}
				catch (NumberFormatException pe)
				{				
				 // On invalid input nothing is added and the text stays in the field for
				 // correction; the message goes only to standard output.
				 System .out.println("Wrong formated string");
				}
            }
        } );
        JButton btnDel = new JButton(DominoConsole.getRes().getString("btnDelete"));
        btnDel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				DefaultListModel list = (DefaultListModel) pList.getModel();
				// getSelectedIndices returns indices in ascending order, so walking the array
				// backwards deletes the higher rows first. With no selection the loop does
				// nothing.
				int[] delete = pList.getSelectedIndices();
				// remove from the end so the remaining indices stay valid
				for (int i=delete.length-1; i>=0;i--)
					list.removeElementAt(delete[i]);
            }
        } );
        JButton btnCancel = new JButton(DominoConsole.getRes().getString("btnCancel"));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        } );
        JButton btnOk = new JButton(DominoConsole.getRes().getString("btnOk"));
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				// Hides the dialog first, then writes back; updateService reads the fields and the
				// list, which still hold their values after hiding.
				dialog.setVisible(false);
				updateService();
            }
        } );


        // text area with detail information:
        String helpString = DominoConsole.getRes().getString("helpAddOnServiceText");
        JTextArea taHelp = new JTextArea(helpString);
        taHelp.setFocusable(false);
        taHelp.setRows(4);
        taHelp.setBorder(BorderFactory.createLineBorder(Color.black));
        taHelp.setEditable(false);
        taHelp.setLineWrap(true);
        taHelp.setWrapStyleWord(true);
        JScrollPane jspHelp = new JScrollPane(taHelp);
        jspHelp.setAlignmentX(Component.LEFT_ALIGNMENT);

        // text fields:
        tAddonName = new JTextField(as.name());
        tAddonHost = new JTextField(as.host());
        {
            // set the width of the Port text field to about 20 columns
            FontMetrics fm = tAddonPort.getFontMetrics(tAddonPort.getFont());
            // The width is twenty times the width of 'w' in the field's font, e.g. 20 × 9 = 180
            // pixels for a 9-pixel 'w'. The height is borrowed from the host field so both rows
            // line up. tAddonPort already exists here because its field initializer runs before
            // this constructor body.
            int wc = 20 * fm.charWidth('w');
            tAddonPort.setPreferredSize(new Dimension(wc, tAddonHost.getMinimumSize().height));
        }

        // When selection is true the name cannot be changed, while the host and ports stay
        // editable.
        if(selection) {
            tAddonName.setEditable(false);
        }
        // Copying into dlm keeps Add and Delete away from the service itself until OK. dlm must
        // stay a DefaultListModel because both listeners cast the list's model to it.
        Vector portList = as.ports();
		for (int i = 0; i< portList.size(); i++)
		   dlm.add(i, portList.elementAt(i));
           pList = new JList(dlm);
           pList.setVisibleRowCount(4);
           lPort.setLabelFor(pList);
           pList.setFont(FontDialog.getCurFont());
           JScrollPane jsList = new JScrollPane(pList);
			jsList.setMinimumSize(new Dimension(200, 40));
			jsList.setPreferredSize(new Dimension(200, 40));
			jsList.setAlignmentX(Component.LEFT_ALIGNMENT);
	


        // Glue on both sides centres OK and Cancel, with a fixed 10-pixel gap between them.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        p.add(Box.createHorizontalGlue());
        p.add(btnOk);
        p.add(Box.createRigidArea(new java.awt.Dimension(10, 0)));
        p.add(btnCancel);
        p.add(Box.createHorizontalGlue());

        gbConstraints = new GridBagConstraints();
        GridBagLayout gbl = new GridBagLayout();

        // create the top panel:
        JPanel topPanel = new JPanel(gbl);
        topPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // A y++ inside a call passes the current row and then advances. The rows run: name, host,
        // port field with Add, an empty label then the port list with Delete, help text, and the
        // button row.
        int x = 0;
        int y = 0;

        addComponent(topPanel, lName,      gbl, x, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,0));
        addComponent(topPanel, tAddonName, gbl, x+1, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));
        addComponent(topPanel, lHost,  gbl, x, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,0));
        addComponent(topPanel, tAddonHost, gbl, x+1, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));	
		addComponent(topPanel, lPort, gbl, x, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,0));	
		addComponent(topPanel, tAddonPort, gbl, x+1, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));	
		addComponent(topPanel, btnAdd, gbl, x+2, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));	
		addComponent(topPanel, new JLabel(), gbl, x, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));	
		// RELATIVE width lets the list take all but the last column of its row, leaving that cell
		// for Delete.
		addComponent(topPanel, jsList, gbl, x+1, y, GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));	
		addComponent(topPanel, btnDel, gbl, GridBagConstraints.RELATIVE, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));	
        addComponent(topPanel, jspHelp,  gbl, x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15,0,0,0));
        addComponent(topPanel, p,        gbl, x, y, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15,0,0,0));

        Container root = getContentPane();
        root.setLayout(new BorderLayout());
        root.add(topPanel, BorderLayout.CENTER);

        pack();
    }



    /**
     * Reuses one GridBagConstraints for every component; setConstraints stores a copy, so
     * overwriting the fields for the next call does not change components already added.
     */
    private void addComponent(JPanel p, Component c, GridBagLayout gbl,
                              int x, int y,
                              int w, int h,
                              double wx, double wy,
                              int anchor, int fill,
                              Insets insets) {
        gbConstraints.gridx = x;
        gbConstraints.gridy = y;

        gbConstraints.gridwidth = w;
        gbConstraints.gridheight = h;

        gbConstraints.weightx = wx;
        gbConstraints.weighty = wy;

        gbConstraints.anchor = anchor;
        gbConstraints.fill = fill;
        gbConstraints.insets = insets;

        gbl.setConstraints(c, gbConstraints);
        p.add(c);
    }
}
