/*
 * Modal dialog asking whether to connect the listed recently used servers. showDialog builds a
 * fresh dialog, blocks until Connect or Cancel hides it, reads the connect flag and drops the
 * static reference, so the next call builds a new one. The list shown is sorted in place, and
 * Delete removes entries from the passed vector itself. The caller therefore sees the sorted,
 * shortened list afterwards. The flag starts false and only Connect sets it, so closing the window
 * any other way counts as no.
 */
package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.Collections;
import java.util.ResourceBundle;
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

public class AutoConnectDialog extends JDialog {
  /**
   * The dialog currently shown; the Connect and Cancel listeners hide it through this reference,
   * and showDialog clears it after use.
   */
  private static AutoConnectDialog dialog = null;
  private Collator collate;
  private GridBagConstraints gbConstraints;
  private DominoConsole dc;

  private DefaultListModel mrcsModel = new DefaultListModel();
  private JList sList;

  private boolean connect = false;
  private Vector mrcsList;

  /**
   * show() blocks until the dialog is hidden because the dialog is modal. endComposition ends any
   * pending input-method text before the reference is dropped.
   */
  public static boolean showDialog(DominoConsole c, Vector v)
  {
    if (dialog == null) {
      dialog = new AutoConnectDialog(c, v);
    }

    dialog.setResizable(false);
    dialog.setLocationRelativeTo(c);
    dialog.show();
    boolean connect = dialog.connect();

    dialog.getInputContext().endComposition();

    dialog = null;

    return connect;
  }

  public void connect(boolean s)
  {
    connect = s;
  }

  public boolean connect() {
    return connect;
  }

  private AutoConnectDialog(DominoConsole c, Vector v) {
    // The third argument makes the dialog modal, and it is owned by the frame containing the
    // console, so that frame takes no input while it is open.
    super(JOptionPane.getFrameForComponent(c), DominoConsole.getRes().getString("titleAutoConnect"), true);
    dc = c;
    mrcsList = v;

    ResourceBundle res = DominoConsole.getRes();
    collate = Collator.getInstance();

    JLabel autoConnectQuestion = new JLabel(res.getString("lblAutoConnect"));

    JLabel servers = new JLabel(res.getString("lblServers"));
    // Sorting with the default locale's collator reorders the caller's vector as well, not only
    // the display.
    Collections.sort(mrcsList, collate);
    for (int i=0; i < mrcsList.size(); i++) {
      mrcsModel.addElement(mrcsList.elementAt(i));
    }
    sList = new JList(mrcsModel);    
    sList.setVisibleRowCount(8);
    servers.setLabelFor(sList);
    sList.setFont (FontDialog.getCurFont());

    JScrollPane scrollPane = new JScrollPane(sList);
    scrollPane.setMinimumSize(new Dimension(300, 80));
    scrollPane.setPreferredSize(new Dimension(300, 80));
    scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

    JButton deleteButton = new JButton(res.getString("btnDelete"));
    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Deleted names leave both the visible list and the passed vector, and that vector decides
        // which servers are connected afterwards.
        Object[] list = sList.getSelectedValues();
        if (list.length == 0)
          return;

        for (int s=0; s < list.length; s++) { 
          mrcsModel.removeElement(list[s]);
          mrcsList.removeElement(list[s]);
        }
      }
    });

    JButton cancel = new JButton(res.getString("btnCancel"));
    cancel.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent ae) {
        if (dialog!= null)
        {
          dialog.setVisible(false);
        }
      }
    });

    JButton connectButton = new JButton(res.getString("btnConnect"));
    connectButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {

        // The flag is set before hiding because hiding lets showDialog return and read it right
        // away.
        connect(true);
        if (dialog != null) {
          dialog.setVisible(false);
        }
      }
    });


    String helpText = res.getString("helpAutoConnectText");

    JTextArea helpArea = new JTextArea(helpText);
    helpArea.setFocusable(false);
    helpArea.setRows(4);
    helpArea.setBorder(BorderFactory.createLineBorder(Color.black));
    helpArea.setEditable(false);
    helpArea.setLineWrap(true);
    helpArea.setWrapStyleWord(true);

    JScrollPane helpPane = new JScrollPane(helpArea);
    helpPane.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(connectButton);
    buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    buttonPanel.add(cancel);
    buttonPanel.add(Box.createHorizontalGlue());


    gbConstraints = new GridBagConstraints();
    GridBagLayout gbLayout = new GridBagLayout();      
    JPanel mainPanel = new JPanel(gbLayout);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));

    int x = 0;
    int y = 0;

    // Rows: question, list label, server list with Delete to its right, help text, then the
    // centred Connect and Cancel row. The list and the button share row 2 because only the second
    // of them increments y.
    addComponent(mainPanel, autoConnectQuestion, gbLayout, x, y++, 1, 1, 1.0, 0.0, 
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));

    addComponent(mainPanel, servers, gbLayout, x, y++, 1, 1, 1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0));

    // RELATIVE width leaves the last column of this row for the Delete button added next.
    addComponent(mainPanel, scrollPane, gbLayout, x, y, GridBagConstraints.RELATIVE, 1, 
          1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,10));

    addComponent(mainPanel, deleteButton, gbLayout, GridBagConstraints.RELATIVE, y++, 
          GridBagConstraints.REMAINDER, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));

    addComponent(mainPanel, helpPane, gbLayout, x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
        GridBagConstraints.HORIZONTAL, new Insets(15,0,0,0));

    addComponent(mainPanel, buttonPanel, gbLayout, x, y, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(15,0,0,0));

    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(mainPanel, BorderLayout.CENTER);

    pack();
  }

  /**
   * Reuses one constraints object; setConstraints stores a copy per component, so each call sets
   * every field again.
   */
  private void addComponent(JPanel panel, Component comp, GridBagLayout gb, int x, int y, int width, 
      int height, double weightx, double weighty, int align, int fill, Insets is) {              
    gbConstraints.gridx = x; 	    gbConstraints.gridy = y; gbConstraints.gridwidth = width;
    gbConstraints.gridheight = height; gbConstraints.weightx = weightx; gbConstraints.weighty = weighty;
    gbConstraints.anchor = align;   gbConstraints.fill = fill;	 gbConstraints.insets = is;
    gb.setConstraints(comp, gbConstraints);
    panel.add(comp);
  }
}
