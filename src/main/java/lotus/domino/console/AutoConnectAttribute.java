/*
 * Builds the settings panel for auto-connect: an enable check box, a cut-off count, and the
 * recent-server list with a Remove button. The three settings live in fields that the accessors
 * return and that the panel's listeners update as the user edits. buildList fills the list model
 * from the recent-server vector. The Remove button shrinks that same vector, so the caller who
 * passed it in sees the removals.
 */
package lotus.domino.console;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Collator;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AutoConnectAttribute {
  private GridBagConstraints gc;

  private boolean mrcsEnabled = true;
  /**
   * Number of most recent servers shown in the list; zero or less shows every entry.
   */
  private int mrcsMaxServers = 0;
  /**
   * The caller's own vector, not a copy; Remove edits it in place.
   */
  private Vector mrcsList = null;

  public boolean mrcsEnabled() { return mrcsEnabled; }
  public int mrcsMaxServers() { return mrcsMaxServers; }
  public Vector mrcsList() { return mrcsList; }

  /**
   * Backing model of acServerList; buildList clears and refills it.
   */
  private DefaultListModel mrcsModel = new DefaultListModel();

  JTextField acCutOffSizeTxt;
  JList acServerList;

  public AutoConnectAttribute (boolean enabled, int maxServers, Vector mrcs) {
    mrcsEnabled = enabled;
    mrcsMaxServers = maxServers;
    mrcsList = mrcs;
  }

  /**
   * Takes the last mrcsMaxServers entries when the list is longer and the cut-off is positive,
   * otherwise all of them. It then sorts them with the default locale's collator. Example: 7
   * entries with cut-off 5 give s = 2, so entries 2 to 6 are shown; cut-off 0 gives s = 0 and
   * shows all 7.
   */
  public void buildList() {
    int s = 0;
    mrcsModel.removeAllElements();

    int siz = mrcsList.size();

    if ((siz > mrcsMaxServers) && (mrcsMaxServers > 0)) {
      s = siz - mrcsMaxServers;
    }

    // the most recent ones (the list is oldest first), shown sorted
    Vector v = new Vector(mrcsList.subList(s, siz));
    Collections.sort(v, Collator.getInstance());
    for (int i=0; i < v.size(); i++) {
      mrcsModel.addElement(v.elementAt(i));
    }
  }

  public JComponent buildAttributesDialog() {

    ResourceBundle res = DominoConsole.getRes();

    gc = new GridBagConstraints();
    GridBagLayout gb = new GridBagLayout();      
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(gb);      
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,0,10));

    JComponent label = new MultilineLabel(res.getString("AutoConnectAttrHeader"), FontDialog.getCurFont());

    JCheckBox enableCB = new JCheckBox(res.getString("AutoConnectEnable"), mrcsEnabled);
    enableCB.addItemListener( new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // The flag follows the check box at once; the list is not rebuilt for it.
        boolean state = (e.getStateChange() == ItemEvent.SELECTED);
        mrcsEnabled = state;
      }
    });

    JPanel mc_panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    JLabel acCutOffLabel = new JLabel(res.getString("AutoCutOffLabel"));
    acCutOffSizeTxt = new JTextField(4);
    acCutOffSizeTxt.setText(String.valueOf(mrcsMaxServers));
    acCutOffSizeTxt.addFocusListener( new FocusAdapter() {
      public void focusGained(FocusEvent e) {
      }
      // The text is parsed when the field loses focus. The list is rebuilt only if the value
      // changed and either the old or the new cut-off is below the list size, since otherwise both
      // show every entry. Example: with 4 entries, going from 10 to 6 leaves the list alone, while
      // going from 10 to 3 rebuilds it. Text that is not a number is replaced by the last valid
      // value.
      public void focusLost(FocusEvent e) {
        try {
          int old = mrcsMaxServers;
          mrcsMaxServers = Integer.parseInt(acCutOffSizeTxt.getText());
          if ((old != mrcsMaxServers) && ((old < mrcsList.size())
             || (mrcsMaxServers < mrcsList.size()))) {
            buildList();
          }
        } catch (NumberFormatException nfe) {
          acCutOffSizeTxt.setText(String.valueOf(mrcsMaxServers));
        }
      }
    });
    acCutOffSizeTxt.setToolTipText(res.getString("ttpAutoConnectSize"));
    acCutOffLabel.setToolTipText(res.getString("ttpAutoConnectSize"));

    mc_panel.add(acCutOffSizeTxt);
    mc_panel.add(acCutOffLabel);

    JLabel acServerHdrLabel = new JLabel(DominoConsole.getRes().getString("AutoConncetAttrServers"));

    buildList();

    acServerList = new JList(mrcsModel);    
    acServerList.setVisibleRowCount(8);
    acServerHdrLabel.setLabelFor(acServerList);
    acServerList.setFont (FontDialog.getCurFont());
    JScrollPane serverListPane = new JScrollPane(acServerList);
    serverListPane.setMinimumSize(new Dimension(300, 80));
    serverListPane.setPreferredSize(new Dimension(300, 80));
    serverListPane.setAlignmentX(Component.LEFT_ALIGNMENT);

    JButton acRemoveButton = new JButton(DominoConsole.getRes().getString("btnRemove"));
    acRemoveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each selected server leaves both the visible model and the settings vector.
        Object[] items = acServerList.getSelectedValues();
        if (items.length == 0)
          return;

        for (int s=0; s < items.length; s++) { 
          mrcsModel.removeElement(items[s]);
          mrcsList.removeElement(items[s]);
        }

        // recalc and display new list...
        if (mrcsList.size() > mrcsMaxServers) {
          buildList();
        }
      }
    });


    String helpText = DominoConsole.getRes().getString("helpAutoConnectAttrText");
    JTextArea helpArea = new JTextArea(helpText);
    helpArea.setFocusable(false);
    helpArea.setRows(6);
    helpArea.setBorder(BorderFactory.createLineBorder(Color.gray));
    helpArea.setEditable(false);
    helpArea.setLineWrap(true);
    helpArea.setWrapStyleWord(true);
    helpArea.setCaretPosition(0);
    JScrollPane helpPane = new JScrollPane(helpArea);
    helpPane.setMinimumSize(new Dimension(300, 60));
    helpPane.setPreferredSize(new Dimension(300, 60));
    helpPane.setAlignmentX(Component.LEFT_ALIGNMENT);

    // Rows: header text, check box, cut-off field, list label, server list with Remove beside it,
    // help text. The mix of y++ and ++y puts the list and the button on the same row, 4.
    int x = 0;
    int y = 0;

    addComponent(mainPanel, label, gb, x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0, GridBagConstraints.WEST, 
    GridBagConstraints.HORIZONTAL, new Insets(0,0,10,0));

    addComponent(mainPanel, enableCB, gb, x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0, GridBagConstraints.WEST, 
    GridBagConstraints.HORIZONTAL, new Insets(10,0,10,0));

    addComponent(mainPanel, mc_panel, gb, x, y, GridBagConstraints.REMAINDER, 1, 0, 0, GridBagConstraints.WEST, 
       GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));

    addComponent(mainPanel, acServerHdrLabel, gb, x, ++y, GridBagConstraints.REMAINDER, 1, 1.0, 0,
    			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10,0,0,0));

    // RELATIVE width leaves the last column free for the Remove button, which goes on the same row
    // next.
    addComponent(mainPanel, serverListPane, gb, x, ++y, GridBagConstraints.RELATIVE, 1, 
          1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,5));

    addComponent(mainPanel, acRemoveButton, gb, GridBagConstraints.RELATIVE, y, 
        GridBagConstraints.REMAINDER, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0,0,0,0));

    addComponent(mainPanel, helpPane, gb, x, ++y, GridBagConstraints.REMAINDER, 1, 1.0, 0, GridBagConstraints.CENTER, 
        GridBagConstraints.HORIZONTAL, new Insets(20,0,10,0));

    return mainPanel;
  }

  /**
   * Reuses the single gc object. GridBagLayout.setConstraints stores a copy, and every field is
   * reset on each call, so earlier components keep their own settings.
   */
  private void addComponent(JPanel panel, Component comp, GridBagLayout gb, int x, int y, int width, 
          int height, double weightx, double weighty, int align, int fill, Insets insets) {              
    gc.gridx = x; 	       gc.gridy = y;        gc.gridwidth = width;
    gc.gridheight = height; gc.weightx = weightx; gc.weighty = weighty;
    gc.anchor = align;      gc.fill = fill;	     gc.insets = insets;
    gb.setConstraints(comp, gc);
    panel.add(comp);
  }

}
