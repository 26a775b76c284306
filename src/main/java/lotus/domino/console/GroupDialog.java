/*
 * Shows a modal dialog for choosing servers and keeping named server groups, used either to pick
 * the targets of one command (send mode) or only to edit groups (edit mode). The caller's server
 * table fills the left list and the group table fills the combo box. Picking a group loads its
 * members into the selected list, and Add and Remove move servers between the two lists. Save, New
 * and Delete write the selected list back into entries of the group table passed in, or remove
 * them. In send mode, Send stores the selected servers under a fresh temporary group name, and
 * that name is what showGroupDialog returns once the dialog closes.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class GroupDialog extends JDialog
{
    private JList srvrList;
    private JList selectedSrvrList;
    private JComboBox gcb;
    /**
     * Group table from the caller, keyed by group name. It is changed in place: Delete and Send
     * remove or add entries, and Save rewrites the member lists of existing entries, so the
     * changes outlive the dialog.
     */
    private Hashtable ght;
    private DefaultComboBoxModel grpModel = new DefaultComboBoxModel();
    private DefaultListModel srvrModel = new DefaultListModel();
    private DefaultListModel selectedSrvrModel = new DefaultListModel();
    /**
     * Result buffer. It stays empty unless Send appends the temporary group name, so an empty
     * string tells the caller that nothing was sent.
     */
    private StringBuffer gsb;
    /**
     * Localized placeholder that heads the combo list. While it is selected no group is being
     * edited, and every comparison against it goes through the collator.
     */
    private String defaultGrpName;
    /**
     * Static and never reset here, so temporary names keep counting up across every dialog opened
     * in this JVM: tmpUserGrp0, tmpUserGrp1, and so on.
     */
    private static int tmpGrpNum = 0;
    private JButton btnAddGrp;
    private JButton btnModifyGrp;
    private JButton btnDeleteGrp;
    private Component parentComp;
    private int mode;
    /**
     * US-locale collator used both to sort server and group names and to compare a selection with
     * defaultGrpName.
     */
    private Collator collate = Collator.getInstance( Locale.US );
    private GridBagConstraints gbConstraints;
    /**
     * Set by Add and Remove when the selected list is edited, and cleared by New, Save, Delete and
     * a confirmed close. Cancel/Done asks for confirmation only while it is true.
     */
    private boolean groupChanged = false;

    /**
     * Compared with the mode argument: send mode adds the command line and the Send button, and
     * any other value gets the edit title and layout.
     */
    public static int SEND_GRP_MODE = 1;
    public static int EDIT_GRP_MODE = 2;
    /**
     * Prefix of the throwaway groups created by Send. Names starting with it are left out of the
     * combo list.
     */
    public static String TMP_GROUP_NAME = "tmpUserGrp";
    public static DominoConsole dc = null;

    /**
     * Builds the dialog, then blocks in show() because the dialog is modal. It returns gsb's text,
     * which is empty unless Send was pressed, so it is always empty in edit mode, where Send is
     * not laid out.
     */
    public static String showGroupDialog(Component parentComp, Hashtable aht, Hashtable ght,
                                         int mode, String sendCommand)
    {
        GroupDialog sgd = new GroupDialog(parentComp, aht, ght, mode, sendCommand);

        sgd.setResizable(false);
        sgd.setLocationRelativeTo(parentComp);
        sgd.show();
        // Ends any unfinished input-method composition left from the dialog before control returns
        // to the caller.
        sgd.getInputContext().endComposition();

        return sgd.getServersSelected();
    }

    private void setParentComp(Component comp) { parentComp = comp; }
    private String getServersSelected() { return gsb.toString(); }

    /**
     * Removes the group from the table and from the map returned by dc.getGmap(), then resets the
     * editor to the placeholder with Save and Delete disabled. A name that is not in the table is
     * not an error: only the reset happens.
     */
    private void deleteGroup(String grpName)
    {
        if (ght.containsKey(grpName)) {
            // Hashtable.remove returns the removed value, not the key, so it is that GroupMap
            // object that is passed to the second remove.
            Object key = ght.remove(grpName);
            dc.getGmap().remove(key);
            key = null;
        }
        ((DefaultListModel)selectedSrvrList.getModel()).removeAllElements();
        grpModel.setSelectedItem(defaultGrpName);
        btnModifyGrp.setEnabled(false);
        btnDeleteGrp.setEnabled(false);
    }

    /**
     * Copies the selected list into the named group's members and resets the editor. Names missing
     * from the table and server groups are left untouched, and in those cases the selected list
     * and combo are not reset either.
     */
    private void addOrModifyGroup(String grpName)
    {
        GroupMap gmap = (GroupMap)ght.get(grpName);

        // Return for error or server-group
        if (gmap == null) return;
        if (gmap.isServerGroup()) return;

        // Refill the group's own member vector from the selected list
        Vector v = gmap.getMembers();
        v.setSize(0);
        DefaultListModel model = (DefaultListModel)selectedSrvrList.getModel();
        for(Enumeration e = model.elements(); e.hasMoreElements(); )
            v.add((String)e.nextElement());
        // Clearing the list and returning the combo to the placeholder leaves the dialog as it was
        // on opening, so Save and Delete stay disabled until another group is picked.
        model.removeAllElements();
        grpModel.setSelectedItem(defaultGrpName);
        btnModifyGrp.setEnabled(false);
        btnDeleteGrp.setEnabled(false);
    }

    public GroupDialog(Component parentComp, Hashtable aht, Hashtable ght,
                       int mode, String sendCommand)
    {
        // Modal dialog owned by the frame that contains parentComp, which is why show() in
        // showGroupDialog waits until the dialog is hidden.
        super(JOptionPane.getFrameForComponent(parentComp), true);

        if (mode == SEND_GRP_MODE)
            setTitle(DominoConsole.getRes().getString("labelSendToGroup"));
        else
            setTitle(DominoConsole.getRes().getString("labelEditGroup"));

        this.mode = mode;

        // Nested prompts use the dialog itself as their parent, not the component passed in, so
        // they appear over this dialog.
        this.parentComp = this;
        int i = 0;
        String srvr;
        // Server list: the keys of aht, sorted by the collator. Only the keys are read here.
        Vector v = new Vector(aht.keySet());
        Collections.sort(v, collate);
        for(i = 0;i < v.size(); i++) {
            srvr = (String)v.elementAt(i);
            srvrModel.addElement(srvr);
        }

        Enumeration e = ght.keys();
        v = new Vector(ght.size());

        // Add default group name
        defaultGrpName = DominoConsole.getRes().getString("defaultGrpName");
        grpModel.addElement(defaultGrpName);

        // Temporary groups from earlier sends are skipped, so only named groups are offered. The
        // remaining names are sorted and placed after the placeholder.
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            if (key.startsWith(TMP_GROUP_NAME)) continue;
            v.add(key);
        }
        Collections.sort(v, collate);
        for(i=0; i< v.size(); i++) {
            String key = (String)v.elementAt(i);
            grpModel.addElement(key);
        }

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        this.ght = ght;
        gsb = new StringBuffer();

        String str;

        // Command send by user
        JLabel userCmdLabel = null;
        JLabel commandLabel = null;
        JPanel userCmdPanel = null;
        // The command line is built only in send mode. userCmdPanel stays null otherwise and is
        // laid out under the same condition.
        if (mode == SEND_GRP_MODE) {
            commandLabel = new JLabel(sendCommand);
            commandLabel.setFont(FontDialog.getCurFont());
            userCmdLabel = new JLabel(DominoConsole.getRes().getString("labelSendCommand") + " ");
            userCmdPanel = new JPanel(new BorderLayout());
            userCmdPanel.setBorder(BorderFactory.createEmptyBorder());
            userCmdPanel.add(userCmdLabel, BorderLayout.WEST);
            userCmdPanel.add(commandLabel, BorderLayout.CENTER);
            userCmdPanel.setAlignmentX(Component.LEFT_ALIGNMENT);;
        }

        // Group selection
        JLabel grpLabel = new JLabel(DominoConsole.getRes().getString("labelSelectGrp"));
        gcb = new JComboBox();
        grpLabel.setLabelFor(gcb);
        gcb.setModel(grpModel);
        gcb.setFont(FontDialog.getCurFont());
        // Any selection clears the selected list and disables both edit buttons, so the
        // placeholder leaves nothing editable. For a named group, Delete is enabled unless it is a
        // server group, and its members are loaded. Save stays off until Add or Remove changes the
        // list.
        gcb.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                DefaultListModel lmodel = (DefaultListModel)selectedSrvrList.getModel();
                lmodel.removeAllElements();
                btnModifyGrp.setEnabled(false);
                btnDeleteGrp.setEnabled(false);
                String gname = (String)gcb.getSelectedItem();
                if (collate.equals(gname, defaultGrpName)) return;

                btnDeleteGrp.setEnabled(true);
                // A name absent from the table leaves Delete enabled with an empty list.
                if (GroupDialog.this.ght.containsKey(gname)) {
                    GroupMap ght_gmap = (GroupMap)GroupDialog.this.ght.get(gname);
                    if (ght_gmap.isServerGroup())
                        btnDeleteGrp.setEnabled(false);
                    Vector v = ght_gmap.getMembers();
                    for (int i=0; i< v.size(); i++) {
                        lmodel.addElement((String)v.elementAt(i));
                    }
                }
            }
        });
        gcb.setEditable(false);
        gcb.setMaximumRowCount(4);
        gcb.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Add group button
        btnAddGrp = new JButton(DominoConsole.getRes().getString("btnNewGrp"));
        btnAddGrp.setEnabled(true);
        btnAddGrp.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ae)
          {
              String selection = "";
              // Prompts until a non-empty name not already in the table is given, or until the
              // prompt is cancelled (null). The entered text is offered again as the initial
              // value. After a duplicate the message changes, while an empty entry brings back the
              // first message because selection is empty again.
              do {
                 String msg;
                 if (selection.equals(""))
                     msg = DominoConsole.getRes().getString("msgGrpName");
                 else
                     msg = DominoConsole.getRes().getString("msgGrpNameDup");
                 selection = (String)PasswordDialog.showInputDialog(GroupDialog.this.parentComp, msg,
                                    DominoConsole.getRes().getString("titleEnterGrp"),
                                    selection, null);
              } while ((selection != null) &&
                  (selection.equals("") || GroupDialog.this.ght.containsKey(selection)));

              groupChanged = false;
              // dc.addGroup is handed a new GroupMap for the name. addOrModifyGroup then copies
              // the selected list into it only if the name is found in the table. The name is
              // appended at the end of the combo list rather than in collator order.
              if (selection != null) {
                  dc.addGroup(new GroupMap(selection));
                  addOrModifyGroup(selection);
                  grpModel.addElement(selection);
              }
          }
      });

        btnModifyGrp = new JButton(DominoConsole.getRes().getString("btnSaveGrp"));
        btnModifyGrp.setEnabled(false);
        btnModifyGrp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // A missing or blank selection closes the dialog instead of saving. Otherwise the
                // trimmed name is used for the lookup.
                String g = (String)gcb.getSelectedItem();
                groupChanged = false;
                if (g == null) {
                    setVisible(false);
                    return;
                }

                String gname = g.trim();
                if (gname.length() == 0) {
                    setVisible(false);
                    return;
                }
                addOrModifyGroup(gname);
            }
        });

        btnDeleteGrp = new JButton(DominoConsole.getRes().getString("btnDeleteGrp"));
        btnDeleteGrp.setEnabled(false);
        btnDeleteGrp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // With no selection the dialog just closes. Otherwise the user must confirm, and
                // the name is taken out of the combo model before deleteGroup resets the selection
                // to the placeholder.
                String selectedGrp = (String)gcb.getSelectedItem();
                groupChanged = false;
                if (selectedGrp == null) {
                    setVisible(false);
                    return;
                }
                JLabel delLabel =
                    new JLabel(DominoConsole.getRes().getString("msgConfirmDeleteGrp") + " "
                         + selectedGrp);
                delLabel.setFont(FontDialog.getCurFont());

                int rtn = PasswordDialog.showMessageDialog(GroupDialog.this.parentComp, delLabel,
                    DominoConsole.getRes().getString("msgReConfirm"),
                    JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.YES_NO_OPTION);
                if (rtn == JOptionPane.YES_OPTION) {
                    grpModel.removeElement(selectedGrp);
                    deleteGroup(selectedGrp);
                }
            }
        });

        // First List containing all the servers
        JLabel srvrLabel = new JLabel(DominoConsole.getRes().getString("labelSelectSrvrs"));
        srvrList = new JList(srvrModel);
        srvrList.setVisibleRowCount(8);
        srvrLabel.setLabelFor(srvrList);
        srvrList.setFont(FontDialog.getCurFont());
        JScrollPane srvrListScroller = new JScrollPane(srvrList);
        srvrListScroller.setMinimumSize(new Dimension(300, 80));
        srvrListScroller.setPreferredSize(new Dimension(300, 80));
        srvrListScroller.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton addButton = new JButton(DominoConsole.getRes().getString("btnAdd"));
        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Merges the highlighted servers into the selected list, skipping ones already
                // there, then sorts the result and rebuilds the model. Example: selected {Beta},
                // with Alpha and Beta highlighted, gives v = [Beta, Alpha]. Only Alpha is new, so
                // the rebuilt list is [Alpha, Beta].
                int[] selected = srvrList.getSelectedIndices();
                if (selected.length == 0) return;

                DefaultListModel srvrs = (DefaultListModel)srvrList.getModel();
                DefaultListModel selectedSrvrs = (DefaultListModel)selectedSrvrList.getModel();
                String str = null;

                Vector v = new Vector(selectedSrvrs.getSize() + selected.length);
                for(Enumeration en = selectedSrvrs.elements(); en.hasMoreElements();)
                    v.add((String)en.nextElement());
                for(int i = 0;i < selected.length; i++) {
                    str = (String)srvrs.getElementAt(selected[i]);
                    if (!selectedSrvrs.contains(str)) {
                        v.add(str);
                        groupChanged = true;
                    }
                }

                // groupChanged is not reset first, so once an earlier edit has set it, the list is
                // rebuilt even when nothing new was added.
                if (!groupChanged) return;
                Collections.sort(v, collate);
                selectedSrvrs.removeAllElements();
                for (int i = 0; i < v.size(); i++) selectedSrvrs.addElement((String)v.elementAt(i));
                // Save is enabled only for a named group that is found in the table and is not a
                // server group.
                if (selectedSrvrs.getSize() > 0) {
                    String grpName = (String)grpModel.getSelectedItem();
                    if (!collate.equals(grpName, defaultGrpName)) {
                        GroupMap gmap = (GroupMap)GroupDialog.this.ght.get(grpName);
                        btnModifyGrp.setEnabled(gmap != null && !gmap.isServerGroup());
                    }
                }
            }
        });

        // Second list containing selected servers
        JLabel selectedSrvrLabel =
            new JLabel(DominoConsole.getRes().getString("labelSelectedSrvrs"));
        selectedSrvrList = new JList(selectedSrvrModel);
        selectedSrvrList.setVisibleRowCount(8);
        selectedSrvrLabel.setLabelFor(selectedSrvrList);
        selectedSrvrList.setFont(FontDialog.getCurFont());
        JScrollPane selectedSrvrListScroller = new JScrollPane(selectedSrvrList);
        selectedSrvrListScroller.setMinimumSize(new Dimension(300, 80));
        selectedSrvrListScroller.setPreferredSize(new Dimension(300, 80));
        selectedSrvrListScroller.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton removeButton = new JButton(DominoConsole.getRes().getString("btnRemove"));
        removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                int[] sl = selectedSrvrList.getSelectedIndices();
                if (sl.length == 0) return;

                groupChanged = true;

                DefaultListModel model = (DefaultListModel)selectedSrvrList.getModel();
                // getSelectedIndices is ascending, and each removal shifts later rows up by one,
                // so subtracting i keeps pointing at the original rows. For example, selected [1,
                // 3] removes row 1, then row 2, which was row 3.
                for(int i = 0; i < sl.length; i++) model.removeElementAt(sl[i] - i);

                String grpName = (String)grpModel.getSelectedItem();
                if (!collate.equals(grpName, defaultGrpName)) {
                    GroupMap gmap = (GroupMap)GroupDialog.this.ght.get(grpName);
                    btnModifyGrp.setEnabled(gmap != null && !gmap.isServerGroup());
                }
            }
        });

        Box okCancelButtons = Box.createHorizontalBox();
        JButton sendButton = new JButton(DominoConsole.getRes().getString("btnSend"));
        sendButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // The buffer becomes the new temporary name, e.g. tmpUserGrp0, and the counter
                // advances. The group is registered as a TEMP_GROUP and passed to addOrModifyGroup
                // to take the selected servers, then the dialog hides and showGroupDialog returns
                // that name.
                gsb.append(TMP_GROUP_NAME + (tmpGrpNum++));
                GroupDialog.this.ght.put(gsb.toString(), new GroupMap(gsb.toString(), GroupMap.TEMP_GROUP));
                addOrModifyGroup(gsb.toString());
                setVisible(false);
            }
        });

        JButton cancelButton = new JButton(
            DominoConsole.getRes().getString((mode == SEND_GRP_MODE) ? "btnCancel" : "btnDone"));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // rtn starts at 0, the value of JOptionPane.YES_OPTION, so without pending changes
                // the dialog closes at once. With pending changes it closes only if the user
                // answers Yes.
                int rtn = 0;

                if (groupChanged) {
                    JLabel changeLabel =
                        new JLabel(DominoConsole.getRes().getString("msgConfirmGroupChanged"));
                    changeLabel.setFont(FontDialog.getCurFont());
                    rtn = PasswordDialog.showMessageDialog(GroupDialog.this.parentComp, changeLabel,
                        DominoConsole.getRes().getString("msgReConfirm"),
                        JOptionPane.QUESTION_MESSAGE,
                        JOptionPane.YES_NO_OPTION);
                }
                if (rtn == JOptionPane.YES_OPTION) {
                    groupChanged = false;
                    setVisible(false);
                }
            }
        });

        okCancelButtons.add(Box.createHorizontalGlue());
        // Send is laid out only in send mode, so edit mode offers just the Done button.
        if (mode == SEND_GRP_MODE) {
            okCancelButtons.add(sendButton);
            okCancelButtons.add(Box.createHorizontalStrut(10));
        }
        okCancelButtons.add(cancelButton);
        okCancelButtons.add(Box.createHorizontalGlue());

        // Add PopUp Help
        String dialogHelpStr =
            DominoConsole.getRes().getString("helpGrpDialogText")
            + ((mode == SEND_GRP_MODE) ? " " + DominoConsole.getRes().getString("helpGrpDialogText1") : "");
        // Send mode appends a second help text to the first.
        JTextArea dialogHelpArea = new JTextArea(dialogHelpStr);
        dialogHelpArea.setFocusable(false);
        dialogHelpArea.setRows(6);

        dialogHelpArea.setBorder(BorderFactory.createLineBorder(Color.gray));
        dialogHelpArea.setEditable(false);
        dialogHelpArea.setLineWrap(true);
        dialogHelpArea.setWrapStyleWord(true);
        dialogHelpArea.setCaretPosition(0);
        JScrollPane dialogHelpSp = new JScrollPane(dialogHelpArea);
        dialogHelpSp.setMinimumSize(new Dimension(300, 60));
        dialogHelpSp.setPreferredSize(new Dimension(300, 60));
        dialogHelpSp.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Layout for the components
        gbConstraints = new GridBagConstraints();
        GridBagLayout gbLayout = new GridBagLayout();
        JPanel mainPanel = new JPanel(gbLayout);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        int col = 0;
        int row = 0;

        // row counts grid rows, and each component added with row++ ends its row.
        if (mode == SEND_GRP_MODE)
            addComponent(mainPanel, userCmdPanel, gbLayout, col, row++, 1,
                1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 0));

        // Add the label for select group
        addComponent(mainPanel, grpLabel, gbLayout, col, row++, 1,
                1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0));
        // Row 1: [gcb, spanning 3 rows] [btnAddGrp]
        addComponent(mainPanel, gcb, gbLayout, col, row, GridBagConstraints.RELATIVE,
                3, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 10));
        // gridwidth 0 is GridBagConstraints.REMAINDER and ends the row. gcb, added before it with
        // RELATIVE, takes every column up to this button.
        addComponent(mainPanel, btnAddGrp, gbLayout, col+1, row++, 0,
                1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0));
        // Row 2: [] [btnModifyGrp]
        addComponent(mainPanel, btnModifyGrp, gbLayout, col+1, GridBagConstraints.RELATIVE, 0,
                1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0));
        // gridy RELATIVE placed Save just below the previous component, so row is advanced by hand
        // to keep the counter in step with the grid.
        row++;
        // Row 3: [] [ btnDeleteGrp ]
        addComponent(mainPanel, btnDeleteGrp, gbLayout, col+1, GridBagConstraints.RELATIVE, 0,
                1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0));
        row++;

        addComponent(mainPanel, srvrLabel, gbLayout, col, row++, 1,
                1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 0, 0, 0));
        addComponent(mainPanel, srvrListScroller, gbLayout, col, row, GridBagConstraints.RELATIVE,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 10));
        // gridx RELATIVE puts Add directly after the server list in the same row.
        addComponent(mainPanel, addButton, gbLayout, GridBagConstraints.RELATIVE, row++, 0,
                1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0));

        addComponent(mainPanel, selectedSrvrLabel, gbLayout, col, row++, 1,
                1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 0, 0, 0));
        addComponent(mainPanel, selectedSrvrListScroller, gbLayout, col, row, GridBagConstraints.RELATIVE,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 10));
        addComponent(mainPanel, removeButton, gbLayout, GridBagConstraints.RELATIVE, row++, 0,
                1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0));
        // The help area and the button box span the full width with gridwidth 0.
        addComponent(mainPanel, dialogHelpSp, gbLayout, col, row++, 0,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 0, 10, 0));
        addComponent(mainPanel, okCancelButtons, gbLayout, col, row, 0,
                1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0));

        contentPane.add(mainPanel, BorderLayout.CENTER);
        // Enter triggers Cancel/Done, which goes through the unsaved-changes confirmation.
        this.getRootPane().setDefaultButton(cancelButton);
        pack();
    }

    /**
     * Sets every field of the shared gbConstraints and registers the component.
     * GridBagLayout.setConstraints keeps its own copy, so later calls can overwrite the shared
     * object without affecting components already added.
     */
    private void addComponent( JPanel container, Component component,
        GridBagLayout gbl, int x, int y, int width, int height,
        double weightx, double weighty, int align, int fill, Insets insets )
    {
        gbConstraints.gridx = x;
        gbConstraints.gridy = y;
        gbConstraints.gridwidth = width;
        gbConstraints.gridheight = height;
        gbConstraints.weightx = weightx;
        gbConstraints.weighty = weighty;
        gbConstraints.anchor = align;
        gbConstraints.fill = fill;
        gbConstraints.insets = insets;

        gbl.setConstraints( component, gbConstraints );
        container.add( component );
    }

}
