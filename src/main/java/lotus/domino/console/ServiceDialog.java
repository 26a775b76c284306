/*
 * Builds a modal dialog for editing one service object: its name, four numeric limits, an enable
 * flag, and, when add-on support is on, the allowed add-on services chosen from the available
 * ones. showDialog creates the dialog, blocks while it is shown, then drops the static reference,
 * so each call builds a fresh dialog from the object's current values. OK runs updateService,
 * which writes the fields back and marks the object changed; Cancel only hides the dialog. The
 * arrow buttons edit only the list model until OK copies it into the object.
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ServiceDialog extends JDialog
{
	/**
	 * Holds the open dialog so the button listeners can hide it; showDialog sets it back to null
	 * once the dialog is hidden.
	 */
	private static ServiceDialog dialog;
	/**
	 * US-locale collator used so both add-on lists sort the same way.
	 */
	private Collator collate;
	/**
	 * Shared by addComponent, which overwrites each of the nine fields it uses on every call, so
	 * no setting carries over between components.
	 */
	private GridBagConstraints gbConstraints;
	private DominoConsole dc;
	private DominoService ds;
	private DominoSvcObj dso;
	private JTextField tServiceName, tConnectedTime, tConnectWaitTime;
	private JTextField tListenTimes, tNumOfTrials, tInactiveTime;
	private JCheckBox cbEnableService;
	/**
	 * Working copy of the allowed add-ons; it reaches dso only through updateService.
	 */
	private DefaultListModel aListModel = new DefaultListModel();
	/**
	 * Available add-on names; no button changes it, so a name stays available after it is allowed.
	 */
	private DefaultListModel rListModel = new DefaultListModel();
	private JList aList, rList;
	/**
	 * One check box per add-on instance tied to this service, ticked when that instance is
	 * running.
	 */
	private Vector cbRunAddOns = new Vector(3);
	
	/**
	 * show blocks until the modal dialog is hidden by OK or Cancel, so the lines after it run only
	 * after editing ends.
	 */
	public static void showDialog(DominoConsole dc, DominoService ds, DominoSvcObj dso, boolean bottom)
	{
		// create the Dialog
		if(dialog == null)
			dialog = new ServiceDialog(dc, ds, dso, bottom);
		
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(dc);
		
		// show the dialog
		dialog.show();
		dialog.getInputContext().endComposition();
		// Clearing the field makes the next call build a new dialog from the service's current
		// values instead of reusing old fields.
		dialog = null;
	}
	
	
	/**
	 * Called by the OK listener, which catches the NumberFormatException from a non-numeric limit.
	 * After writing the fields and marking dso SVC_CHG, it clears the vector returned by
	 * allowedAddOns and refills it from the list model. The name is written even when its field
	 * was read-only.
	 */
	public void updateService ()
	{
	    // all limits are read before anything changes: one that is no number changes nothing
	    int conTime = Integer.parseInt(tConnectedTime.getText());
	    int conWaitTime = Integer.parseInt(tConnectWaitTime.getText());
	    int conAllowed = Integer.parseInt(tListenTimes.getText());
	    int inactiveTime = Integer.parseInt(tInactiveTime.getText());
	    dso.name(tServiceName.getText());
	    dso.maxConTime(conTime);
	    dso.maxConWaitTime(conWaitTime);
	    dso.maxConAllowed(conAllowed);
	    dso.maxInactiveTime(inactiveTime);
	    dso.on(cbEnableService.isSelected());
                dso.state(DominoSvcObj.SVC_CHG);
		
	    Vector aVec = dso.allowedAddOns();
		aVec.removeAllElements();
		Enumeration e = aListModel.elements();
		while(e.hasMoreElements()) {
			aVec.add(e.nextElement());
		}
	}

	/**
	 * bottom makes the name field read-only. Fields are filled from dso, the allowed list from
	 * dso's allowed add-ons and the available list from ds's add-on services minus those in state
	 * ASVC_DEL. The layout uses two grid-bag panels: aPanel for the two lists and their buttons,
	 * centerPanel for all the rest.
	 */
	private ServiceDialog(DominoConsole dc, DominoService ds, DominoSvcObj dso, boolean bottom) 
	{
		// The owner frame is found from the console; true makes the dialog modal, which showDialog
		// relies on.
		super(JOptionPane.getFrameForComponent(dc), DominoConsole.getRes().getString("titleService"), true);
		
		this.dc = dc;
		this.ds = ds;
		this.dso = dso;
		this.collate = Collator.getInstance(Locale.US);
		
		// make all the controls in the Dialog
		JLabel lServiceName = new JLabel(DominoConsole.getRes().getString("lblServiceName"));
		JLabel lConnectedTime = new JLabel(DominoConsole.getRes().getString("lblConnectedTime"));
	   	JLabel lConnectWaitTime = new JLabel(DominoConsole.getRes().getString("lblConnectWaitTime"));
		JLabel lListenTimes = new JLabel(DominoConsole.getRes().getString("lblListenTimes"));
		JLabel lNumOfTrials = new JLabel(DominoConsole.getRes().getString("lblNumOfTrials"));
		JLabel lInactiveTime = new JLabel(DominoConsole.getRes().getString("lblInactiveTime"));
		JLabel lAddOnServiceLabel = new JLabel(DominoConsole.getRes().getString("lblAddOnService"));
		
		tServiceName = new JTextField(dso.name());
		if(bottom) { // protect from changes
	    	tServiceName.setEditable(false);
		}
		// Limits are shown as decimal strings; updateService parses them back.
		tConnectedTime = new JTextField(String.valueOf(dso.maxConTime()));
		tConnectWaitTime = new JTextField(String.valueOf(dso.maxConWaitTime()));
		tListenTimes = new JTextField(String.valueOf(dso.maxConAllowed()));
		tInactiveTime = new JTextField(String.valueOf(dso.maxInactiveTime()));
		
		cbEnableService = new JCheckBox(DominoConsole.getRes().getString("lblEnableService"), dso.on());
	    JButton cancel = new JButton(DominoConsole.getRes().getString("btnCancel"));
	    cancel.addActionListener(new ActionListener() { 
	    	// Hiding without updateService discards any list edits made with the arrow buttons,
	    	// since only updateService copies the model into dso.
	    	public void actionPerformed(ActionEvent e) { dialog.setVisible(false); } } );
	    JButton ok = new JButton(DominoConsole.getRes().getString("btnOk"));
	    ok.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		try {
	    			updateService();
	    		} catch (NumberFormatException nfe) {
	    			// the dialog stays open for the limit to be corrected
	    			PasswordDialog.showMessageDialog(dialog, nfe.getMessage(),
	    				DominoConsole.getRes().getString("msgError"), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION);
	    			return;
	    		}
	    		// Reached only when every limit parsed.
	    		dialog.setVisible(false);
	    	} } );

	    JButton removeB = new JButton(" >> ");
	    removeB.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		int[] selArr = aList.getSelectedIndices();
	    		if(selArr.length == 0)
	    			return;
	    		DefaultListModel dlm = (DefaultListModel)aList.getModel();
	    		// each removal shifts the following indices down by one
	    		for(int x=0; x<selArr.length; x++) {
	    			// e.g. with rows 1 and 3 selected: row 1 goes first, old row 3 becomes row 2,
	    			// and 3 - 1 removes it.
	    			dlm.removeElementAt(selArr[x]-x);
	    		}
	    	}});

	    JButton addB = new JButton(" << ");
	    addB.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		// Rebuilds the allowed list as its current entries plus selected available names
	    		// not yet present, sorted by the collator, then scrolls to the last selected name.
	    		int[] selArr = rList.getSelectedIndices();
	    		if(selArr.length == 0)
	    			return;

	    		DefaultListModel dlmA = (DefaultListModel)aList.getModel();
	    		DefaultListModel dlmR = (DefaultListModel)rList.getModel();
	    		String tmp = null;
	    		// Capacity covers the case where every selected name is new.
	    		Vector newVec = new Vector(dlmA.getSize() + selArr.length);

	    		// Save Allowed AddOns in a Vector
	    		Enumeration e2 = dlmA.elements();
	    		while(e2.hasMoreElements()) {
	    			tmp = (String)e2.nextElement();
	    			newVec.add(tmp);
	    		}

	    		// Add the new ones if any
	    		for(int x=0; x<selArr.length; x++) {
	    			tmp = (String)dlmR.getElementAt(selArr[x]);
	    			if(!dlmA.contains(tmp)) { // ignore if already selected
	    				newVec.add(tmp);
	    			}
	    		}

	    		// Sort it and update the list
	    		Collections.sort(newVec, collate);
	    		dlmA.removeAllElements();
		    	for(int i=0; i<newVec.size(); i++) {
		    		dlmA.addElement(newVec.elementAt(i));
		    	}
		    	// tmp is the last selected name, which is in dlmA whether just added or already
		    	// there, so indexOf finds it.
		    	aList.ensureIndexIsVisible(dlmA.indexOf(tmp));
	    	}});

	    Vector aVec = dso.allowedAddOns();
	     // The sort works on the vector dso returned, so that vector is reordered even if the
	     // dialog is cancelled.
	     Collections.sort(aVec, collate); // Sort the allowed AddOns
	    for(int i=0; i<aVec.size(); i++) {
	    	aListModel.addElement(aVec.elementAt(i));
	    }
	    aList = new JList(aListModel);
	    aList.setVisibleRowCount(5);
	    aList.setFont(FontDialog.getCurFont());
	    JScrollPane aPane = new JScrollPane(aList);
	    // Preferred and minimum sizes match so both list panes keep the same 150 by 80 size.
	    aPane.setPreferredSize(new Dimension(150, 80));
	    aPane.setMinimumSize(new Dimension(150, 80));
	    aPane.setAlignmentX(0);

	    Vector aVNames = new Vector();
	    Enumeration e = ds.addOnServices().elements();
	    AddOnService aso = null;
	    while(e.hasMoreElements()) {
	    	aso = (AddOnService)e.nextElement();
	    	// Add-ons marked ASVC_DEL are left out of the available list.
	    	if(aso.state() == AddOnService.ASVC_DEL)
	    		continue;
	    	aVNames.add(aso.name());
	    }

	    Collections.sort(aVNames, collate); // Sort the available AddOn Services
	    for(int i=0; i<aVNames.size(); i++) {
	    	rListModel.addElement(aVNames.elementAt(i));
	    }
	    rList = new JList(rListModel);
	    rList.setVisibleRowCount(5);
	    rList.setFont(FontDialog.getCurFont());
	    JScrollPane rPane = new JScrollPane(rList);
	    rPane.setPreferredSize(new Dimension(150, 80));
	    rPane.setMinimumSize(new Dimension(150, 80));
	    rPane.setAlignmentX(0);

	    JLabel aLabel = new JLabel(DominoConsole.getRes().getString("lblAddOnAllowed"));
	    aLabel.setLabelFor(aPane);
	    JLabel rLabel = new JLabel(DominoConsole.getRes().getString("lblAddOnAvailable"));
	    rLabel.setLabelFor(rPane);

		// Looked up by the name dso has when the dialog opens.
		Vector addOns = ds.getAddOnsForService(dso.name());
		for(int i=0; i<addOns.size(); i++) {
			AddOnSvcObj asvco = (AddOnSvcObj)addOns.elementAt(i);
			cbRunAddOns.add( new JCheckBox( asvco.name() + "[" + asvco.addonname() + "]", asvco.running()));
		}

		String sHelpText = DominoConsole.getRes().getString("helpServiceText");
		JTextArea taHelp = new JTextArea(sHelpText);
		// Not focusable and read-only, so the help text is skipped by keyboard focus and can't be
		// edited.
		taHelp.setFocusable(false);
		taHelp.setRows(4);
		taHelp.setBorder(BorderFactory.createLineBorder(Color.black));
		taHelp.setEditable(false);
		taHelp.setLineWrap(true);
		taHelp.setWrapStyleWord(true);
		JScrollPane spHelp = new JScrollPane(taHelp);
		spHelp.setAlignmentX(0);

	    // Add the buttons on the bottom of the panel
	    JPanel buttonPane = new JPanel();
	    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
	    buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	    buttonPane.add(Box.createHorizontalGlue());
	    buttonPane.add(ok);
	    buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
	    buttonPane.add(cancel);
	    buttonPane.add(Box.createHorizontalGlue());

	    // aPanel grid: row 0 holds the allowed label across columns 0 and 1 and the available
	    // label in column 2. Rows 1 and 2 hold the allowed pane in column 0 and the available pane
	    // in column 2, each two rows tall, with << in row 1 anchored south and >> in row 2
	    // anchored north so the buttons sit together between the lists.
	    gbConstraints = new GridBagConstraints();
	    GridBagLayout aLayout = new GridBagLayout();
	    JPanel aPanel = new JPanel(aLayout);
	    int x = 0, y = 0;
	    addComponent(aPanel, aLabel, aLayout, x, y, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0));
	    addComponent(aPanel, rLabel, aLayout, x+2, y++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0));
	    addComponent(aPanel, aPane, aLayout, x, y, 1, 2, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
	    addComponent(aPanel, addB, aLayout, x+1, y, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(20, 5, 5, 5));
	    addComponent(aPanel, rPane, aLayout, x+2, y++, 1, 2, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
	    addComponent(aPanel, removeB, aLayout, x+1, y++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5));

		GridBagLayout gbLayout = new GridBagLayout();
		JPanel centerPanel = new JPanel(gbLayout);
	    centerPanel.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
	    
		x = 0;
		y = 0;

		// An empty label fills column 0 so the check box lines up with the text fields in column
		// 1.
		addComponent(centerPanel, new JLabel(), gbLayout, x, y, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0));
		addComponent(centerPanel, cbEnableService, gbLayout, x+1, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0));
		// Each setting row has its label right-aligned in column 0 and its field taking the rest
		// of the row through REMAINDER.
		addComponent(centerPanel, lServiceName, gbLayout, x, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10));
		addComponent(centerPanel, tServiceName, gbLayout, x+1, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
		addComponent(centerPanel, lConnectedTime, gbLayout, x, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10));
		addComponent(centerPanel, tConnectedTime, gbLayout, x+1, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
		addComponent(centerPanel, lConnectWaitTime, gbLayout, x, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10));
		addComponent(centerPanel, tConnectWaitTime, gbLayout, x+1, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
		addComponent(centerPanel, lListenTimes, gbLayout, x, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10));
		addComponent(centerPanel, tListenTimes, gbLayout, x+1, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
		addComponent(centerPanel, lInactiveTime, gbLayout, x, y, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10));
		addComponent(centerPanel, tInactiveTime, gbLayout, x+1, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
		
		// The add-on heading, check boxes and list panel appear only with add-on support; y keeps
		// counting either way, so help and buttons follow the last row used.
		if(dc.addonSupportEnabled())
		{
			addComponent(centerPanel, lAddOnServiceLabel, gbLayout, x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0));
			
			// display the checkboxes of AddOn Services available w/ this Service
			for(int i=0; i<cbRunAddOns.size(); i++) {
				addComponent(centerPanel, (JCheckBox)cbRunAddOns.elementAt(i), gbLayout, x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0));
			}
			addComponent(centerPanel, aPanel, gbLayout, x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0));
		}
		
		addComponent(centerPanel, spHelp, gbLayout, x, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0));
		// y is not incremented because nothing follows the button row.
		addComponent(centerPanel, buttonPane, gbLayout, x, y, GridBagConstraints.REMAINDER, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 0, 0, 0));
		
		// Add all the components to the dialog
		Container c = getContentPane();
	    c.setLayout(new BorderLayout());
	    c.add(centerPanel, BorderLayout.CENTER);
	    // pack sizes the dialog to its preferred layout; showDialog then makes it non-resizable.
	    pack();
	    
	}

	/**
	 * Copies the arguments into the shared constraints and registers them; GridBagLayout keeps its
	 * own copy, so reusing gbConstraints for the next component does not change this one.
	 */
	private void addComponent(JPanel jp, Component cmp,
							GridBagLayout gbLayout,
							int x, int y, int width, int height,
							double weightx, double weighty, int anchor,
							int fill, Insets insets)
	{
		gbConstraints.gridx = x;
		gbConstraints.gridy = y;
		gbConstraints.gridwidth = width;
		gbConstraints.gridheight = height;
		gbConstraints.weightx = weightx;
		gbConstraints.weighty = weighty;
		gbConstraints.anchor = anchor;
		gbConstraints.fill = fill;
		gbConstraints.insets = insets;
		
		gbLayout.setConstraints(cmp, gbConstraints);
		jp.add(cmp);
	}
}
