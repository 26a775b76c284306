/*
 * Shows a modal two-list dialog for moving users between the unrestricted and restricted sets,
 * then sends the changes as console commands. showDialog builds a dialog, blocks in show until OK
 * or Cancel hides it, then disposes it. The >> and << buttons move the selected names across and
 * keep each list sorted with a US Collator. On OK, EnableOrDisable compares the final restricted
 * list with rUV, the users restricted when the dialog opened. It sends "#disable" for names that
 * were added and "#enable" for names that were dropped.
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

public class RestrictUserDialog extends JDialog {
	/**
	 * Holds the open dialog so the anonymous button listeners can hide it. showDialog sets it back
	 * to null after disposal, so each call builds a new dialog with fresh lists.
	 */
	private static RestrictUserDialog dialog = null;

	private JList aList, rList;
	private DefaultListModel aListModel = new DefaultListModel();
	private DefaultListModel rListModel = new DefaultListModel();
	private Collator collate;	
	private GridBagConstraints gbConstraints;	
	private DominoConsole dc;
	/**
	 * Users restricted when the dialog opened: the vector passed to showDialog, sorted in place by
	 * the constructor and trimmed by EnableOrDisable.
	 */
	private Vector rUV;

    /** Shows a modal RestrictUserDialog. */
    public static void showDialog(
        DominoConsole dc,
        Vector allvec,
       	Vector resultvec) {
        if (dialog == null)
            dialog = new RestrictUserDialog(dc, allvec , resultvec);
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(dc);
        // The dialog is modal, so show blocks here; the lines after it run only once OK or Cancel
        // has hidden the dialog.
        dialog.show();   
    	// Ends any input-method composition still open in the dialog before it is disposed.
    	dialog.getInputContext().endComposition();
    	dialog.dispose();
    	dialog = null;
    }
    
    /**
     * Turns the difference between the final restricted list and rUV into commands. For example,
     * if rUV holds A and B and the list ends with B and C, B is removed from both. That leaves
     * "#disable C" and "#enable A". A command is sent only if it has at least one name, and the
     * names are joined by commas with none after the last.
     */
    public void EnableOrDisable() {
    	int i=0;	
    	
    	//drop users that were already restricted from both the restrict list and rUV
		DefaultListModel dlm = (DefaultListModel)rList.getModel();
		
		// Loops over the copy returned by toArray, so removing items from the model inside the
		// loop skips none of them.
		for (Object element : dlm.toArray()) {	
			if (rUV.contains(element)) {
				dlm.removeElement(element);
				rUV.removeElement(element);
			}
		}
    	
    	Object obj[] = dlm.toArray();
    	StringBuffer disableUsers = new StringBuffer("#disable ");					
		for(i=0;i<obj.length;i++) {
			disableUsers.append(obj[i]+ (i==obj.length-1?"":",") );
		}       
	    if (obj.length>0)
	    	dc.sendCommand(disableUsers.toString());    	
	    
	    obj = rUV.toArray();
	    // Reuses the buffer: setLength(0) clears the disable text before the enable command is
	    // built.
	    disableUsers.setLength(0);
	    disableUsers.append("#enable ");
		for(i=0;i<obj.length;i++) {
			disableUsers.append(obj[i]+ (i==obj.length-1?"":",") );
		}       
        if (obj.length>0)    
	    	dc.sendCommand(disableUsers.toString());
    }

    /**
     * Builds the dialog, titled from resources, with the unrestricted list on the left and the
     * restricted list on the right. The move buttons sit between the lists, the help text below
     * them and OK/Cancel at the bottom. allList and resultList are sorted in place before their
     * items are copied into the list models.
     */
    private RestrictUserDialog(final DominoConsole dc,
    	Vector allList,Vector resultList) {
        super(JOptionPane.getFrameForComponent(dc),
        DominoConsole.getRes().getString("titleRestrictUser"),true); 
 
        this.dc = dc;    
        this.rUV = resultList;
    
        collate = Collator.getInstance(Locale.US);      

        JButton cancelButton = new JButton(DominoConsole.getRes().getString("btnCancel"));

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel only hides the dialog, so show returns in showDialog and no command is
                // sent.
                dialog.setVisible(false);
            }
        });

        JButton okButton = new JButton(DominoConsole.getRes().getString("btnOk"));

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) 
            {
               // OK hides the dialog and then sends the enable/disable commands built from the
               // right-hand list.
               dialog.setVisible(false);
               EnableOrDisable();
            }
        });

        JButton addButton = new JButton(" >> ");
        addButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {

        		// Gathers the right list's names plus the selected left names in vec, sorts them
        		// and writes them back, so the right list stays in collation order.
        		int indices[] = aList.getSelectedIndices();
		    	if (indices.length == 0)
		    		return;

		    	String tmp = null;
		    	
		    	DefaultListModel dlmLeft = (DefaultListModel)aList.getModel();
		    	DefaultListModel dlmRight = (DefaultListModel)rList.getModel();
		    	
		    	Vector vec = new Vector(dlmRight.getSize()+indices.length);	    	
		    	
	    		for (Enumeration enu = dlmRight.elements() ; enu.hasMoreElements() ;)
	    		{
	    			tmp = (String)enu.nextElement();
	    			vec.add(tmp);
		    	}

		    	for (int ix = 0 ; ix < indices.length ; ix++)
		    	{
		    		// getSelectedIndices is ascending, and each removal shifts the later items up
		    		// by one, so subtracting ix reaches the intended item. Selected 2 and 5 are
		    		// read at 2, then at 5-1=4.
		    		tmp = (String)(dlmLeft.getElementAt(indices[ix]-ix));
		    		// A name already on the right is not added twice, but it is still removed from
		    		// the left.
		    		if (!dlmRight.contains(tmp))
		    			vec.add(tmp);			
		    		dlmLeft.removeElementAt(indices[ix]-ix);
		    	}				
		    	
		    	Collections.sort(vec,collate);
		    	dlmRight.removeAllElements();
		    	
		    	for (int ix = 0 ; ix < vec.size() ; ix++)
		    	{
		    		dlmRight.addElement(vec.elementAt(ix));
		    	}
				// After the loop tmp holds the last name moved, so the list scrolls to that name.
				rList.ensureIndexIsVisible(dlmRight.indexOf(tmp));
			}
		 });
		 
        JButton removeButton = new JButton(" << ");
        removeButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
				
				// Does the same as the >> handler with the lists swapped. Selected right-hand
				// names return to the left list, which is re-sorted, and removal uses the same
				// index shift.
				int indices[] = rList.getSelectedIndices();	    	
				if (indices.length == 0)
					return;
				
			    String tmp = null;
		    	DefaultListModel dlmLeft = (DefaultListModel)aList.getModel();
		    	DefaultListModel dlmRight = (DefaultListModel)rList.getModel();
		    	Vector vec = new Vector(dlmLeft.getSize()+indices.length);	    	
		    	
	    		for (Enumeration enu = dlmLeft.elements() ; enu.hasMoreElements() ;)
	    		{
	    			tmp = (String)enu.nextElement();
	    			vec.add(tmp);
		    	}


		    	for (int ix = 0 ; ix < indices.length ; ix++)
		    	{
		    		tmp = (String)(dlmRight.getElementAt(indices[ix]-ix));
		    		if (!dlmLeft.contains(tmp))
		    			vec.add(tmp);			
		    		dlmRight.removeElementAt(indices[ix]-ix);
		    	}		
		    	Collections.sort(vec,collate);
		    	dlmLeft.removeAllElements();
		    	for (int ix = 0 ; ix < vec.size() ; ix++)
		    	{
		    		dlmLeft.addElement(vec.elementAt(ix));
		    	}
				aList.ensureIndexIsVisible(dlmLeft.indexOf(tmp));		
        	}
        });

        String helpText = DominoConsole.getRes().getString("helpRestrictAdminText");
        JTextArea textArea = new JTextArea(helpText);
        textArea.setFocusable(false);
        textArea.setRows(4);
        textArea.setBorder(BorderFactory.createLineBorder(Color.black));
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);  
        
        JScrollPane descriptionPane = new JScrollPane(textArea);
        descriptionPane.setAlignmentX(Component.LEFT_ALIGNMENT);	                
             
		int eleCnt = allList.size();
		
		// Sorting here with the same Collator the buttons use means the list starts in the order
		// the moves keep.
		Collections.sort(allList,collate);
		
		for (int ix = 0 ; ix < eleCnt ; ix++)
		{		
			Object element = allList.elementAt(ix);
			aListModel.addElement(element);
		}

        aList = new JList(aListModel); 
        aList.setVisibleRowCount(10);
        aList.setFont(FontDialog.getCurFont());  
	   	
        JScrollPane pane = new JScrollPane(aList);
	    pane.setPreferredSize(new Dimension(250, 120));	    
	    pane.setMinimumSize(new Dimension(250, 120));
        pane.setAlignmentX(LEFT_ALIGNMENT);	                 
	    
		eleCnt = rUV.size();
		
		// Sorts rUV itself, not a copy, and EnableOrDisable later compares against it.
		Collections.sort(rUV,collate);
		for (int ix = 0 ; ix < eleCnt ; ix++)
		{		
			Object element = rUV.elementAt(ix);
			rListModel.addElement(element);
		}

        rList = new JList(rListModel); 
        rList.setVisibleRowCount(10);  
        rList.setFont(FontDialog.getCurFont());  

        JScrollPane pane2 = new JScrollPane(rList);
	    pane2.setPreferredSize(new Dimension(250, 120));
	    pane2.setMinimumSize(new Dimension(250, 120));
        pane2.setAlignmentX(LEFT_ALIGNMENT);	                  
        	                                                
		JLabel helper = new JLabel(DominoConsole.getRes().getString("labelNormalUser"));
        helper.setLabelFor(pane);
		JLabel helper2 = new JLabel(DominoConsole.getRes().getString("labelRestrictUser"));
        helper2.setLabelFor(pane2);
                
        JPanel buttonPanel = new JPanel();
    	buttonPanel.setLayout (new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
    	buttonPanel.setBorder (BorderFactory.createEmptyBorder(0,0,0,0));
    	buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add (okButton); 
        buttonPanel.add(Box.createRigidArea(new Dimension(10,0)));
        buttonPanel.add (cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());

        // One constraints object is shared. addComponent overwrites every field it uses before
        // each setConstraints call, and GridBagLayout keeps its own copy.
        gbConstraints = new GridBagConstraints();
        GridBagLayout gb = new GridBagLayout();
        JPanel contentPane = new JPanel(gb);
        contentPane.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
        
        int col = 0;
        int row = 0;

		// Row 0 holds the two labels, the left one spanning columns 0 and 1. Rows 1 and 2 hold the
		// left list, the >> and << buttons in column 1 and the right list. Rows 3 and 4 hold the
		// help text and the OK/Cancel panel, each with gridwidth 0 (REMAINDER), so they span to
		// the end of the row.
		addComponent(contentPane, helper, gb,
			col, row, 2, 1, 1.0, 0.0,	GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(20, 0, 0, 0));
		
		addComponent(contentPane, helper2, gb,
			col + 2, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(20, 0, 0, 0));
		
		addComponent(contentPane, pane, gb,
			col, row, 1, 2, 1.0, 0.0,	GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0));
			
		// Anchoring >> to SOUTH and << to NORTH pulls the two buttons together at the middle
		// between the lists.
		addComponent(contentPane, addButton, gb,
			col + 1, row, 1, 1, 1.0, 1.0,	GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
			new Insets(20, 5, 5, 5));
			
		addComponent(contentPane, pane2, gb,
			col + 2, row++, 1, 2, 1.0, 0.0,	GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0));
			
		addComponent(contentPane, removeButton, gb,
			col + 1, row++, 1, 1, 1.0, 1.0,	GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
			new Insets(0, 5, 0, 5));	
			
		addComponent(contentPane, descriptionPane, gb,
			col, row++, 0, 1, 1.0, 0.0,	GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(20, 0, 20, 0));							
			
		addComponent(contentPane, buttonPanel, gb,
			col, row, 0, 1, 1.0, 0.0,	GridBagConstraints.CENTER, GridBagConstraints.NONE,
			new Insets(0, 0, 0, 0));
				
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(contentPane, BorderLayout.CENTER);
    
        pack();
	}

	/**
	 * Copies the position, span, weights, anchor, fill and insets into gbConstraints, registers
	 * them for component and adds it to panel.
	 */
	private void addComponent(JPanel panel, Component component, GridBagLayout grid, int x, int y,
		int width, int height, double weightX, double weightY, int alignment, int stretch,
		Insets inset) {

		gbConstraints.gridx = x;
		gbConstraints.gridy = y;
		gbConstraints.gridwidth = width;
		gbConstraints.gridheight = height;
		gbConstraints.weightx = weightX;
		gbConstraints.weighty = weightY;
		gbConstraints.anchor = alignment;
		gbConstraints.fill = stretch;
		gbConstraints.insets = inset;
		grid.setConstraints(component, gbConstraints);
		panel.add(component);
	}

}
