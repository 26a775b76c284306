/*
 * Lets the user pick one configured add-on service of a Domino service and start listeners for it
 * on this machine. The constructor builds a sorted list of service names plus a hidden panel with
 * a name field, a host field and enough port rows for the service with the most ports. Config
 * loads the first selected service into that panel and locks the list. OK then checks that the
 * entered host resolves to one of this machine's addresses before startAddOnService launches one
 * AddOnClientAcceptor thread per configured port. The chosen service and its name pass between
 * these steps through instance fields.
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
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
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

public class AddOnSvcDialog extends JDialog{
    /**
     * Holds the dialog while it is shown; the listeners use it to hide the dialog, show messages
     * over it and reach ds and dc. showDialog clears it after the dialog closes.
     */
    @SuppressWarnings({"StaticVariableMayNotBeInitialized", "StaticVariableMayNotBeInitialized"})
    private static AddOnSvcDialog dialog;
    private GridBagConstraints gbConstraints;
    private DominoConsole dc;
    private DominoService ds;
    @SuppressWarnings({"RawUseOfParameterizedType", "UseOfObsoleteDatastructure"})
    private DefaultListModel asvcsModel = new DefaultListModel();
    @SuppressWarnings({"RawUseOfParameterizedType"})
    private JList asList;

    /**
     * vtPorts holds the editable port fields and vlPorts the labels showing each configured port.
     * Both have the same length, and index j in each belongs to the j-th port of the selected
     * service.
     */
    @SuppressWarnings({"UseOfObsoleteDatastructure"})
    private Vector vtPorts, vlPorts;
    private JTextField tAddOnSvcName,
            tAddOnSvcHost;

    /**
     * Set by Config to the chosen service; startAddOnService reads its ports, so Config must run
     * before OK.
     */
    private AddOnService aos=null;

    JLabel lAddOnSvcName, lAddOnSvcHost,lAddOnSvcPort;

    /**
     * Key of the chosen service in ds.addOnServices(), passed on to every acceptor.
     */
    String sAddOnSvcName;

    JPanel aPanel;

    /**
     * Calls the dialog.
     */
    public static void showDialog(DominoConsole dc, DominoService ds) {
        // Each call normally builds a fresh dialog, so the service list reflects
        // ds.addOnServices() at the time of the call. show() blocks until the modal dialog is
        // hidden.
        if (dialog == null) {
            dialog = new AddOnSvcDialog(dc, ds);
        }
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(dc);
        dialog.show();
        dialog.getInputContext().endComposition();
        dialog = null;
    }

    /**
     * For port j the configured value comes from the service and the listen value from field j, so
     * a port can be changed. For example, a configured "1352" with a field of "11352" starts an
     * acceptor on 11352 that also receives "1352". Parsing stops at the first non-integer field
     * and returns: acceptors already started keep running and the remaining ports get none. With
     * fields "1352" and "abc", only the first acceptor is started.
     */
    public void startAddOnService (){
		String aosName = tAddOnSvcName.getText();
		String aosHost = tAddOnSvcHost.getText();
		Vector aosPorts = aos.ports();

		// for each port read from the AddOnService configuration
		for (int j = 0; j < aosPorts.size(); j++) {

			// Only the first aosPorts.size() fields are read; the constructor made at least that
			// many because it sized vtPorts by the largest port list.
			JTextField tf = (JTextField) vtPorts.elementAt(j);
			String tfPort = (String) aosPorts.elementAt(j);
			int iPort;

			try { iPort = Integer.parseInt(tf.getText());} 
			catch (NumberFormatException pe){
                return;
            }

			// get the jsc acceptor's thread group
			ControllerInfo ci = 
				(ControllerInfo) dc.getJscList().get(dc.getCurController());

			// create a new thread group for the acceptor/session
			ThreadGroup tg = new ThreadGroup(ci.getThreadGroup(), "AddOnSvc");

			// create the acceptor thread...
            // note that the jsc's index is used, NOT the jsc's domino server name

			AddOnClientAcceptor aca = new AddOnClientAcceptor(dc, sAddOnSvcName, tfPort, aosName,aosHost,iPort,ci.index(),tg);
			// start() runs the acceptor on its own thread, so the loop moves on to the next port
			// without waiting.
			aca.start();
		}
    }

    /**
     * Constructor for the dialog.
     */
    @SuppressWarnings({"UseOfObsoleteDatastructure"})
    private AddOnSvcDialog(DominoConsole dc, DominoService ds) {
        super(JOptionPane.getFrameForComponent(dc),
                DominoConsole.getRes().getString("titleAddOnSvc"), true);
        this.dc = dc;
        this.ds = ds;
        // labels:
        JLabel lAddonSvcs = new JLabel(DominoConsole.getRes().getString("lblAddonSvcs"));
        lAddOnSvcName = new JLabel(DominoConsole.getRes().getString("lblAddOnSvcName"));
        lAddOnSvcHost = new JLabel(DominoConsole.getRes().getString("lblAddOnSvcHost"));
        lAddOnSvcPort = new JLabel(DominoConsole.getRes().getString("lblAddOnSvcPort"));

        // text fields:
        tAddOnSvcName = new JTextField("");
        tAddOnSvcName.setColumns(20);
        tAddOnSvcHost = new JTextField("");
        tAddOnSvcHost.setColumns(20);
        vtPorts = new Vector();			// editable fields
        vlPorts = new Vector();			// read-only fields
        // For example, services with 3 and 7 ports give 7 rows; if no service has more than 5
        // ports, 5 rows are built.
        int maxPorts=5;					// at least five port fields, more for a service with more ports
        for (Enumeration svcs = ds.addOnServices().elements(); svcs.hasMoreElements();)
            maxPorts = Math.max(maxPorts, ((AddOnService)svcs.nextElement()).ports().size());
        for (int i = 0; i < maxPorts; i++){
            JTextField tf = new JTextField("");
            tf.setColumns(20);
            JLabel l = new JLabel("");
            vtPorts.add(tf);
            vlPorts.add(l);
        }

        // The keys are copied out of the service table and sorted with the console's Collator, so
        // the list does not follow the table's own iteration order.
        Vector v = new Vector();
        Enumeration e = ds.addOnServices().keys();
        while (e.hasMoreElements())	{
            v.add(e.nextElement());
        }

        Collections.sort(v, dc.getCollator());
        asvcsModel.removeAllElements();
        for (int i = 0; i < v.size(); i++) {
            asvcsModel.addElement(v.elementAt(i));
        }

        asList = new JList(asvcsModel);
        asList.setVisibleRowCount(4);

        lAddonSvcs.setLabelFor(asList);
        asList.setFont(FontDialog.getCurFont());
        JScrollPane jspList = new JScrollPane(asList);
        jspList.setMinimumSize(new Dimension(200, 60));
        jspList.setPreferredSize(new Dimension(200, 60));
        jspList.setAlignmentX(Component.LEFT_ALIGNMENT);



        // buttons:
        JButton btnConfig = new JButton(DominoConsole.getRes().getString("btnConfig"));
        btnConfig.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
				int[] selectedItems = asList.getSelectedIndices();

				// An empty selection only shows a message and leaves the dialog as it is.
				if (selectedItems.length == 0) {
					PasswordDialog.showMessageDialog(AddOnSvcDialog.dialog, 
										DominoConsole.getRes().getString("msgNoSelection"), 
										DominoConsole.getRes().getString("msgError"),
										JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
				}
				else {
					// Disabling the Config button and the list limits each dialog to configuring
					// one service. This also keeps the label suffixes below from being appended
					// twice.
					aPanel.setVisible(true);
               		((JButton)e.getSource()).setEnabled(false);
					asList.setEnabled(false);	//gray out AddOn Service list
					// When several rows are selected, only the first selected index counts.
					sAddOnSvcName = (String)asvcsModel.getElementAt(selectedItems[0]);
					aos = (AddOnService) dialog.ds.addOnServices().get(sAddOnSvcName);
					tAddOnSvcName.setText(aos.name());
					// The host field starts with this machine's name, while the label shows the
					// host stored in the service; OK accepts only hosts that resolve to this
					// machine.
					tAddOnSvcHost.setText(dialog.dc.getLocalHostName());
					Vector aosPorts = aos.ports();
					// Rows beyond the service's port count stay hidden; e.g. a 2-port service
					// shows rows 0 and 1 of the 5 built.
					for (int j = 0; j < aosPorts.size(); j++) {
						String s = (String) aosPorts.elementAt(j);
						JTextField tf = (JTextField) vtPorts.elementAt(j);	//set port from the service configuration
						tf.setText(s);
						tf.setVisible(true);
						JLabel l = (JLabel) vlPorts.elementAt(j);
						String labelTxt = "[ " + s + " ]";
						l.setText(labelTxt);
						l.setVisible(true);
					}
					lAddOnSvcName.setText(lAddOnSvcName.getText() + " [ "+aos.name()+" ]");	
					lAddOnSvcHost.setText(lAddOnSvcHost.getText() + " [ "+aos.host()+" ]");	
					// pack() resizes the dialog now that the settings panel and its port rows are
					// visible.
					dialog.pack();
				}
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
                // Clicking OK checks whether the entered host resolves to this machine.
                // If so the Add On service is started; if not an error dialog is shown
                // and the Add On service is not started.

                boolean thisComputer = false;
                // The entered host is resolved to a single address, and its text form is compared
                // with every address of the local host name. Failure to resolve either name counts
                // as not this machine.
                try {
                    InetAddress userAOHost = InetAddress.getByName(tAddOnSvcHost.getText());
                    InetAddress[] localHosts = InetAddress.getAllByName(dialog.dc.getLocalHostName());

                    String inetReadable = userAOHost.getHostAddress();

                    for(int i=0; i<localHosts.length;i++) {
                        if(inetReadable.equalsIgnoreCase(localHosts[i].getHostAddress())) {
                            thisComputer=true;
                            break;
                        }
                    }
                }
                catch (UnknownHostException unknown) {
                    thisComputer=false;
                }

                if(!thisComputer) {
                    String aosHostError = DominoConsole.getRes().getString("msgNotAValidHost");
                    String aosHostErrorTitle = DominoConsole.getRes().getString("msgError");

                    PasswordDialog.showMessageDialog(AddOnSvcDialog.dialog,
                                                    aosHostError,
                                                    aosHostErrorTitle,
                                                    JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
                }
                else {
                    // Hides the dialog before starting the acceptors; both happen within the same
                    // button event.
                    dialog.setVisible(false);
                    startAddOnService();
                }
            }
        } );


        // text area with detail information:
        String helpString = DominoConsole.getRes().getString("helpAddOnSvcText");
        JTextArea taHelp = new JTextArea(helpString);
        taHelp.setFocusable(false);
        taHelp.setRows(4);
        taHelp.setBorder(BorderFactory.createLineBorder(Color.black));
        taHelp.setEditable(false);
        taHelp.setLineWrap(true);
        taHelp.setWrapStyleWord(true);
        JScrollPane jspHelp = new JScrollPane(taHelp);
        jspHelp.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        p.add(Box.createHorizontalGlue());
        p.add(btnOk);
        p.add(Box.createRigidArea(new java.awt.Dimension(10, 0)));
        p.add(btnCancel);
        p.add(Box.createHorizontalGlue());

        // Both panels' layouts are filled through addComponent, which shares this one constraints
        // object.
        gbConstraints = new GridBagConstraints();
        GridBagLayout gbl = new GridBagLayout();

        // create the add-on settings panel:
		aPanel = new JPanel(gbl);
        aPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        int x = 0;
        int y = 0;
        // The aPanel rows are: name, host, a Port header with an empty filler cell, then one row
        // per port with its read-only label to the left of its editable field.
        addComponent(aPanel, lAddOnSvcName,      gbl, x, y, 1, 1, 1.0,1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,5));			// Name
        addComponent(aPanel, tAddOnSvcName,      gbl, x+1, y++, GridBagConstraints.REMAINDER, 1, 1.0,1.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));	// Name text field
        addComponent(aPanel, lAddOnSvcHost, 	   gbl, x, y, 1, 1, 1.0,1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,5));	// Host
        addComponent(aPanel, tAddOnSvcHost, 	   gbl, GridBagConstraints.RELATIVE, y++, GridBagConstraints.REMAINDER, 1, 1.0,1.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));	// Host text field
        addComponent(aPanel, lAddOnSvcPort,			   gbl, x, y, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,5));	// Port
		addComponent(aPanel, new JLabel(""),gbl,GridBagConstraints.RELATIVE,y++,GridBagConstraints.REMAINDER,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0));				// Ports
		for (int j = 0; j < maxPorts; j++) {
			JLabel l = (JLabel) vlPorts.elementAt(j);	//get read-only port labels
			JTextField tf = (JTextField) vtPorts.elementAt(j);	//get editable port fields
			// All port rows start hidden; Config shows only the rows the chosen service uses.
			l.setVisible(false);				//start with invisible fields
			tf.setVisible(false);				//start with invisible fields
       		addComponent(aPanel, l,			   	gbl, x, y, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,5));	// Port (read-only)
			addComponent(aPanel, tf,gbl,GridBagConstraints.RELATIVE,y++,GridBagConstraints.REMAINDER,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0));				// Ports
		}
		// The whole settings panel stays hidden until Config, so the pack() below sizes the dialog
		// without it.
		aPanel.setVisible(false);			//don't display this panel for now

        // create the top panel:
        GridBagLayout gbl1 = new GridBagLayout();
        JPanel topPanel = new JPanel(gbl1);
        topPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        x = 0;
        y = 0;
        // A grid width of 0 equals GridBagConstraints.REMAINDER, so these components end their
        // row.
        addComponent(topPanel, lAddonSvcs,   gbl1, x, y++, 0, 1, 1.0,0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));
		addComponent(topPanel, jspList,      gbl1, x, y, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,5));
		// Config sits in the cell beside the list, anchored to its top left.
		addComponent(topPanel, btnConfig,	 gbl1, GridBagConstraints.RELATIVE, y++, 0, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,0,2,0));	
		addComponent(topPanel, aPanel,  	 gbl1, x, y++,0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,0,5,0));
		addComponent(topPanel, jspHelp,		 gbl1, x, y++,0, 1, 1.0,0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(15,0,0,0));
		addComponent(topPanel, p,      		 gbl1, x, y, 0, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15,0,0,0));

        Container root = getContentPane();
        root.setLayout(new BorderLayout());
        root.add(topPanel, BorderLayout.CENTER);

        pack();
    }



    /**
     * Overwrites every field of the shared constraints before each add; setConstraints keeps a
     * copy per component, so later calls do not disturb earlier ones.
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
