/*
 * Builds a modal editor for the service configuration held in a DominoService and sends it back to
 * the server when the user confirms. Text fields and check boxes write into that object as they
 * lose focus or change state. Two lists show its services and add-on services sorted by name;
 * deleted entries are hidden rather than removed. New, Edit and Delete buttons open further
 * dialogs or mark entries, then rebuild the list models. OK hides the dialog and sends the
 * serialized object; Cancel only hides it.
 */
package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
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

public class ManageServiceDialog extends JDialog
{
	/**
	 * The listeners below reach the model through this field, which holds a value only from its
	 * creation in showDialog until the modal dialog closes.
	 */
	private static	ManageServiceDialog dialog;
	/**
	 * US-English collator, so names sort alphabetically rather than by code point:
	 * String.compareTo puts "Mail" before "ldap", while this puts "ldap" first.
	 */
	private Collator collate;
	/**
	 * Reused by addComponent for every cell; GridBagLayout.setConstraints keeps its own copy, so
	 * later changes do not alter components already added.
	 */
	private GridBagConstraints gbConstraints;
	private DominoConsole dc;
	private DominoService ds;
	/**
	 * Both models hold the live objects from ds, so edits made through an entry picked from a list
	 * change ds directly.
	 */
	private DefaultListModel svcsModel = new DefaultListModel();
	private DefaultListModel asvcsModel = new DefaultListModel();
	private JList sList, asList;

	/**
	 * dialog is normally null here because it is cleared at the end, so each call builds a new
	 * dialog bound to the given ds. show blocks because the dialog is modal, so the lines after it
	 * run only once OK, Cancel or the window close hides it.
	 */
	public static void showDialog (DominoConsole dc, DominoService ds)
	{
		if (dialog == null)
			dialog = new ManageServiceDialog(dc, ds);
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(dc);
		dialog.show();
		// Ends any input-method composition still pending when the dialog closes.
		dialog.getInputContext().endComposition();
		// Clearing the field makes the next call start from the ds it is given instead of reusing
		// this dialog.
		dialog = null;
	}

	//sends the edited service info back to the server
	public void ManageServices()
	{
		// Serializes ds with ':' as separator, the same separator ManageService uses to parse the
		// reply, and sends it to whichever controller dc reports as current at that moment.
		dc.sendCommand("#svcinfo set "+ds.toString(null,":"), dc.getCurController(), false);
	}
	
	/**
	 * Rebuilds the services list from ds. It copies the map values, sorts them by name with the
	 * collator and skips entries in state SVC_DEL, which stay in ds but are no longer shown. It
	 * runs at construction and after each add or delete, so the list follows the model.
	 */
	public void updateServices()
	{
		// Clearing first keeps each rebuild from adding the entries a second time.
		svcsModel.removeAllElements();
		if (ds.dominoServices().size() > 0)
		{
			// values() gives a Collection and Collections.sort needs a List, so the entries are
			// copied into a Vector first.
			Vector v = new Vector(ds.dominoServices().values());
			Collections.sort(v, new Comparator() {
				public int compare (Object obj1, Object obj2)
				{
		 			DominoSvcObj dsvc1 = (DominoSvcObj)obj1;
		 			DominoSvcObj dsvc2 = (DominoSvcObj)obj2;
					return collate.compare(dsvc1.name(), dsvc2.name());
				}
		 	});
			for (int i=0; i<v.size(); i++)
			{
				DominoSvcObj dsvcobj = (DominoSvcObj)v.elementAt(i);
				if (dsvcobj.state() != DominoSvcObj.SVC_DEL)
					svcsModel.addElement(dsvcobj);
			}
		}
	}
	
	/**
	 * The same rebuild as updateServices, for add-on services, hiding those in state ASVC_DEL.
	 */
	public void updateAddOnServices()
	{
		asvcsModel.removeAllElements();
		if (ds.addOnServices().size() > 0)
		{
			Vector v = new Vector(ds.addOnServices().values());
			Collections.sort(v, new Comparator()
			{
				public int compare (Object obj1, Object obj2)
				{
		 			AddOnService dsvc1 = (AddOnService)obj1;
		 			AddOnService dsvc2 = (AddOnService)obj2;
					return collate.compare(dsvc1.name(), dsvc2.name());
				}
		 	});
			for (int i=0; i<v.size(); i++)
			{
				AddOnService dsvcobj = (AddOnService)v.elementAt(i);
				if (dsvcobj.state() != AddOnService.ASVC_DEL)
					asvcsModel.addElement(dsvcobj);
			}
		}
	}

    private ManageServiceDialog (DominoConsole dc, DominoService ds) 
    {
    	// Passing true makes the dialog modal, which is what lets showDialog block until it
    	// closes.
    	super(JOptionPane.getFrameForComponent(dc), dc.getRes().getString("titleManageService"), true);

    	this.dc = dc;
    	this.ds = ds;
    	collate = Collator.getInstance(Locale.US);
    	JLabel lBinderName = new JLabel(dc.getRes().getString("lblBinderName"));
    	JLabel lBinderPort = new JLabel(dc.getRes().getString("lblBinderPort"));
    	JLabel lProxyHost = new JLabel(dc.getRes().getString("lblSocksProxyHost"));
    	JLabel lProxyPort = new JLabel(dc.getRes().getString("lblSocksProxyPort"));
    	JLabel lSvcs = new JLabel(dc.getRes().getString("lblServices"));
    	JLabel lAddOnSvcs = new JLabel(dc.getRes().getString("lblAddonServices"));
    	
    	JTextField tfBinderHost = new JTextField(ds.svcBinderHost());
    	// Each text field starts from the current value in ds and writes its text back only when
    	// it loses focus, not on every keystroke.
    	tfBinderHost.addFocusListener(new FocusListener()
		{
			public void focusLost (FocusEvent fe)
			{
				dialog.ds.svcBinderHost(((JTextField)fe.getSource()).getText());
			}
			public void focusGained(FocusEvent fe) {}
		});
    	JTextField tfBinderPort = new JTextField(ds.svcBinderPort());tfBinderPort.addFocusListener(new FocusListener()
		{
			public void focusLost (FocusEvent fe)
			{
				dialog.ds.svcBinderPort(((JTextField)fe.getSource()).getText());
			}
			public void focusGained(FocusEvent fe) {}
		});
    	JTextField tfSocksProxyHost = new JTextField(ds.socksProxyHost());
    	tfSocksProxyHost.addFocusListener(new FocusListener()
		{
			public void focusLost (FocusEvent fe)
			{
				dialog.ds.socksProxyHost(((JTextField)fe.getSource()).getText());
			}
			public void focusGained(FocusEvent fe) {}
		});
    	JTextField tfSocksProxyPort = new JTextField(ds.socksProxyPort());
    	tfSocksProxyPort.addFocusListener(new FocusListener()
		{
			public void focusLost (FocusEvent fe)
			{
				dialog.ds.socksProxyPort(((JTextField)fe.getSource()).getText());
			}
			public void focusGained(FocusEvent fe) {}
		});
    	
    	
    	
    	// The check box starts from the flag in ds and sets it true on a SELECTED change and false
    	// on any other change.
    	JCheckBox cbUseBinder = new JCheckBox(dc.getRes().getString("lblUseBinder"),ds.useServiceBinder());
    	cbUseBinder.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				dialog.ds.useServiceBinder(e.getStateChange() == ItemEvent.SELECTED);
			}
        });
    	JCheckBox cbUseSocksProxy = new JCheckBox(dc.getRes().getString("lblUseSocks"),ds.useSocksProxy());
    	cbUseSocksProxy.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				dialog.ds.useSocksProxy(e.getStateChange() == ItemEvent.SELECTED);
			}
        });
    	updateServices();
    	sList = new JList(svcsModel);
        sList.setVisibleRowCount(8);
        lSvcs.setLabelFor(sList);
        Font f = FontDialog.getCurFont();
        sList.setFont(f);
        JScrollPane scrollPane = new JScrollPane(sList);
        // A fixed minimum and preferred size keeps the grid cell from growing with the number of
        // services.
        scrollPane.setMinimumSize(new Dimension(300, 80));
        scrollPane.setPreferredSize(new Dimension(300, 80));
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton nSvcButton = new JButton(dc.getRes().getString("btnNew"));
        nSvcButton.addActionListener(new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
            	// A blank object is handed to ServiceDialog to fill in; if its name is still empty
            	// after the call returns, that counts as cancel and nothing is added to ds.
            	DominoSvcObj dSvcElem = new DominoSvcObj("",false);
            	ServiceDialog.showDialog(dialog.dc, dialog.ds, dSvcElem, false);
            	if (dSvcElem.name().length() == 0)
            	{
            		dSvcElem = null;
            		return;
            	}
            	dialog.ds.addService(dSvcElem);
            	updateServices();
            }
        });
        final JButton eSvcButton = new JButton(dc.getRes().getString("btnEdit"));
        eSvcButton.addActionListener(new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
            	// Only the first selected entry is edited, and with nothing selected the button
            	// does nothing. The object is changed in place in ds, and the list is not rebuilt
            	// here.
            	int [] indices = sList.getSelectedIndices();
    			if (indices.length == 0) return;
    			int selectedIdx = indices[0];
            	DominoSvcObj dSvcObj = (DominoSvcObj)svcsModel.elementAt(selectedIdx);
            	ServiceDialog.showDialog(dialog.dc, dialog.ds, dSvcObj, true);
            }
        });
        final JButton dSvcButton = new JButton(dc.getRes().getString("btnDelete"));
        dSvcButton.addActionListener(new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
            	int [] indices = sList.getSelectedIndices();
    			if (indices.length == 0) return;
    			int selectedIdx = indices[0];
    			DominoSvcObj dSvcObj = (DominoSvcObj)svcsModel.elementAt(selectedIdx);
    			// The entry is marked SVC_DEL rather than removed from ds; the rebuild that
    			// follows hides it.
    			dSvcObj.state(DominoSvcObj.SVC_DEL);
    			updateServices();
            }
        });
        
        sList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked (MouseEvent me)
			{
				if (me.getClickCount() == 2)
				{
					// locationToIndex returns the nearest cell, so a double-click below the last
					// row opens the last entry.
					int index = sList.locationToIndex(me.getPoint());
					// no item under the pointer (e.g. empty list)
					if (index < 0) return;
					DominoSvcObj dSvcObj = (DominoSvcObj)svcsModel.elementAt(index);
	            	ServiceDialog.showDialog(dialog.dc, dialog.ds, dSvcObj, true);
				}
			}
		});


        updateAddOnServices();
    	asList = new JList(asvcsModel);
        asList.setVisibleRowCount(8);
        lAddOnSvcs.setLabelFor(asList);
        f = FontDialog.getCurFont();
        asList.setFont(f);
        JScrollPane asPane = new JScrollPane(asList);
        asPane.setMinimumSize(new Dimension(300, 80));
        asPane.setPreferredSize(new Dimension(300, 80));
        asPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton nASvcButton = new JButton(dc.getRes().getString("btnNew"));
        nASvcButton.addActionListener(new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
            	// As with services, an add-on whose name is still empty after the dialog returns
            	// is dropped.
            	AddOnService dSvcElem = new AddOnService("");
            	AddOnServiceDialog.showDialog(dialog.dc, dialog.ds, dSvcElem, false);
            	if (dSvcElem.name().length() == 0)
            	{
            		dSvcElem = null;
            		return;
            	}
            	// Stored under its name, so a name already in the map replaces the earlier entry.
            	dialog.ds.addOnServices().put(dSvcElem.name(), dSvcElem);
            	updateAddOnServices();
            }
        });
        final JButton eASvcButton = new JButton(dc.getRes().getString("btnEdit"));
        eASvcButton.addActionListener(new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
            	int [] indices = asList.getSelectedIndices();
    			if (indices.length == 0) return;
    			int selectedIdx = indices[0];
            	AddOnService dSvcObj = (AddOnService)asvcsModel.elementAt(selectedIdx);
            	AddOnServiceDialog.showDialog(dialog.dc, dialog.ds, dSvcObj, true);
            }
        });
        final JButton dASvcButton = new JButton(dc.getRes().getString("btnDelete"));
        dASvcButton.addActionListener(new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
            	int [] indices = asList.getSelectedIndices();
    			if (indices.length == 0) return;
    			int selectedIdx = indices[0];
    			AddOnService dSvcObj = (AddOnService)asvcsModel.elementAt(selectedIdx);
    			dSvcObj.state(AddOnService.ASVC_DEL);
    			// Besides marking the add-on deleted, its references are removed through ds, and
    			// the services list is rebuilt too so any change this makes to services shows up.
    			dialog.ds.delAddOnServiceReference(dSvcObj.name());
    			updateServices();
    			updateAddOnServices();
            }
        });


        JButton cancelButton = new JButton(dc.getRes().getString("btnCancel"));
        cancelButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed (ActionEvent evt)
    		{
    			// Cancel only hides the dialog; values the listeners already wrote into ds are not
    			// sent.
    			dialog.setVisible(false);
    		}
    	});
        JButton acceptButton = new JButton(dc.getRes().getString("btnOk"));
        acceptButton.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent evt)
        	{
        		// Of the dialog's buttons, only OK calls ManageServices.
        		dialog.setVisible(false);
        		ManageServices();
        	}
        });

        String notes = dc.getRes().getString("helpManageServiceText");
        JTextArea taNotes = new JTextArea(notes);
        // Not focusable, so keyboard focus skips the help text.
        taNotes.setFocusable(false);
        taNotes.setRows(4);
        taNotes.setBorder(BorderFactory.createLineBorder(Color.black));
        taNotes.setEditable(false); //not editable
        taNotes.setLineWrap(true); //automatic word wrap
        taNotes.setWrapStyleWord(true);

        JScrollPane notesPane = new JScrollPane(taNotes);
        notesPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(acceptButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10,0)));
        buttonPane.add(cancelButton);
        buttonPane.add(Box.createHorizontalGlue());

        gbConstraints = new GridBagConstraints();
		GridBagLayout gbLayout = new GridBagLayout();

		JPanel pane = new JPanel(gbLayout);
		pane.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
		int lftStartX = 0;
		int lftStartY = 0;
		// Each of the four field rows has a label in column 0, then a field whose width RELATIVE
		// fills up to the next-to-last column, then an empty label with width 0
		// (GridBagConstraints.REMAINDER) that closes the row. The lftStartY++ on that last cell
		// moves to the next row.
		addComponent(pane, lBinderName, gbLayout, lftStartX,   lftStartY,   1, 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0));
		addComponent(pane, tfBinderHost,      gbLayout, lftStartX+1, lftStartY,   GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0));
		addComponent(pane, new JLabel(),      gbLayout, lftStartX+2, lftStartY++, 0                           , 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.NONE,       new Insets( 0,0,0,0));

		addComponent(pane, lBinderPort, gbLayout, lftStartX,   lftStartY,   1, 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0));
		addComponent(pane, tfBinderPort,      gbLayout, lftStartX+1, lftStartY,   GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0));
		addComponent(pane, new JLabel(),      gbLayout, lftStartX+2, lftStartY++, 0                           , 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.NONE,       new Insets( 0,0,0,0));

		addComponent(pane, lProxyHost, gbLayout, lftStartX,   lftStartY,   1, 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0));
		addComponent(pane, tfSocksProxyHost,      gbLayout, lftStartX+1, lftStartY,   GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0));
		addComponent(pane, new JLabel(),      gbLayout, lftStartX+2, lftStartY++, 0                           , 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.NONE,       new Insets( 0,0,0,0));

		addComponent(pane, lProxyPort, gbLayout, lftStartX,   lftStartY,   1, 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0));
		addComponent(pane, tfSocksProxyPort,      gbLayout, lftStartX+1, lftStartY,   GridBagConstraints.RELATIVE, 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0));
		addComponent(pane, new JLabel(),      gbLayout, lftStartX+2, lftStartY++, 0                           , 1, 1.0, 0.0, GridBagConstraints.CENTER,    GridBagConstraints.NONE,       new Insets( 0,0,0,0));
		
		// In the check box rows an empty label holds column 0, so the check box, placed with x
		// RELATIVE, lines up under the fields; top insets of 10 and 5 set it apart.
		addComponent(pane, new JLabel(),      gbLayout, lftStartX,   lftStartY,     1, 1, 0.0, 0.0, GridBagConstraints.EAST,      GridBagConstraints.NONE         , new Insets( 10,0,0,0));
		addComponent(pane, cbUseBinder,             gbLayout, GridBagConstraints.RELATIVE, lftStartY++,     0,  1, 0.0, 0.0, GridBagConstraints.WEST,     GridBagConstraints.NONE, new Insets( 10,0,0,0));
		addComponent(pane, new JLabel(),      gbLayout, lftStartX,   lftStartY,     1, 1, 0.0, 0.0, GridBagConstraints.EAST,      GridBagConstraints.NONE         , new Insets( 5,0,0,0));
		addComponent(pane, cbUseSocksProxy,             gbLayout, GridBagConstraints.RELATIVE, lftStartY++,     0,  1, 0.0, 0.0, GridBagConstraints.WEST,     GridBagConstraints.NONE, new Insets( 5,0,0,0));
		
		addComponent(pane, lSvcs, gbLayout, lftStartX,   lftStartY++, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10,0,0,0));
		// The list spans three rows (gridheight 3). The New, Edit and Delete buttons each take one
		// row in the last column, with y advanced once per button, so they stack beside the list.
		addComponent(pane, scrollPane,   gbLayout, lftStartX,     lftStartY,     GridBagConstraints.RELATIVE,  3,  1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,5));
		addComponent(pane, nSvcButton,   gbLayout, GridBagConstraints.RELATIVE, lftStartY++, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets( 0,0,2,0));
		addComponent(pane, eSvcButton,   gbLayout, GridBagConstraints.RELATIVE, lftStartY++, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets( 0,0,2,0));
		addComponent(pane, dSvcButton,   gbLayout, GridBagConstraints.RELATIVE, lftStartY++, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0));

		// The add-on widgets are always created and wired, but they are placed on the panel only
		// when add-on support is enabled.
		if (dc.addonSupportEnabled())
		{
			addComponent(pane, lAddOnSvcs, gbLayout, lftStartX,   lftStartY++, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10,0,0,0));
			addComponent(pane, asPane,   gbLayout, lftStartX,     lftStartY,     GridBagConstraints.RELATIVE,  3,  1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,5));
			addComponent(pane, nASvcButton,   gbLayout, GridBagConstraints.RELATIVE, lftStartY++, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets( 0,0,2,0));
			addComponent(pane, eASvcButton,   gbLayout, GridBagConstraints.RELATIVE, lftStartY++, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets( 0,0,2,0));
			addComponent(pane, dASvcButton,   gbLayout, GridBagConstraints.RELATIVE, lftStartY++, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0));
		}

		// The help text and the OK/Cancel row each take a full row at the bottom, with 15 pixels
		// above them.
		addComponent(pane, notesPane,   gbLayout, lftStartX,   lftStartY++, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 15,0,0,0));
		addComponent(pane, buttonPane,   gbLayout, lftStartX,   lftStartY,   0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 15,0,0,0));

		Container contentPane = getContentPane();
    	contentPane.setLayout(new BorderLayout());
    
    	contentPane.add(pane, BorderLayout.CENTER);
    	// pack sizes the dialog to the panel's preferred size, and showDialog then makes it not
    	// resizable.
    	pack();
    }
    
    /**
     * Copies the grid position, span, weights, anchor, fill and insets into the shared
     * gbConstraints, registers them for the component and adds it to pane. w takes RELATIVE and 0
     * (REMAINDER) as used above.
     */
    private void addComponent (JPanel pane, Component component, GridBagLayout gbLayout,
		                      int x, int y, int w, int h, double weightx, double weighty,
		                      int align, int expand, Insets padding)
	{
		gbConstraints.gridx = x;
		gbConstraints.gridy = y;
	
		gbConstraints.gridwidth = w;
		gbConstraints.gridheight = h;
	
		gbConstraints.weightx = weightx;
		gbConstraints.weighty = weighty;
	
		gbConstraints.anchor = align;
	
		gbConstraints.fill = expand; 
	
		gbConstraints.insets = padding;
	
		gbLayout.setConstraints(component, gbConstraints);
		pane.add(component);
	}
}
