/*
 * Configures and runs local logging of console output to a file. A modal dialog edits the file's
 * base path, its type (sequential 0 or circular 1), the circular size in MB, and the content
 * (normal 1 or metadata 2). Choices are held in tmpFT/tmpDT and the text fields, and are committed
 * only when OK is pressed. startLogging opens a LogMessages file and starts a LogWriter thread
 * that drains the msgStack queue filled by writeToLog. stopLogging signals that thread and closes
 * the file.
 */
package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class LocalLogger { 
	/**
	 * Static, so it is shared by all instances; it is set only while showDialog is running and is
	 * nulled once the dialog closes.
	 */
	private  static JDialog dialog;
	private  GridBagConstraints			gc;
	/**
	 * 0 means sequential and 1 means circular, as tested by isFileTypeSeq and isFileTypeCir;
	 * likewise dataType 1 is normal and 2 is metadata.
	 */
	private  int 						fileType = 0 ;
	private  int       					dataType = 1;
	
	/**
	 * Base path with no extension; getFileName adds ".log" or ".meta" according to the data type.
	 */
	private  String						logFileName = "dconsole";
	/**
	 * Passed to LogMessages in megabytes; the dialog lets the user edit it only while circular is
	 * selected.
	 */
	private  int						logFileSize = 10; 		//number of MB
	private  LogMessages 				lmess = null;
	private  AbstractAction 			logAction = null;
	
	/**
	 * Queue shared with the LogWriter thread; a new one is made on each start and it is dropped on
	 * stop.
	 */
	private Vector  msgStack = null;	//para almacenar mensajes
	private int     DEF_SIZE = 50;
	private LogWriter logWriter = null;
	private ServerMap sm;
	private String localHostname = null;

	JTextField tfFileSize = null;
	JTextField tfFileName = null;
	JLabel lblFileSize = null;
	/**
	 * Pending radio-button choices; OK copies them into fileType and dataType, and Cancel discards
	 * them.
	 */
	int tmpFT = 0;
	int tmpDT = 0;
	/**
	 * Static parent for the Browse FileDialog, taken from the component passed to showDialog.
	 */
	static Frame frame;
	
	public LocalLogger(ServerMap sm, AbstractAction logAction) {
		this.sm = sm;
		this.logAction = logAction;
	}
	
	public void setLocalHostname(String s) {
		localHostname = s;
	}
	/**
	 * Blocks until the modal dialog is hidden by OK or Cancel, then drops the widget references.
	 * logOff enables OK only while logging is off, so settings cannot change during a running log.
	 */
	public void showDialog(Component c, boolean logOff) {
		// Runs on every call, so any base name chosen earlier is replaced by one derived from the
		// current server name.
		setLogFileByServerName(sm.sname());
		
		frame = JOptionPane.getFrameForComponent(c);
		dialog = new JDialog(frame, true);
		buildLoggingDialog(dialog, logOff);
		dialog.setResizable(false);
	    dialog.setLocationRelativeTo(c);
		dialog.setVisible(true);
		dialog.getInputContext().endComposition();
		dialog = null;
		tfFileName = null;
		tfFileSize = null;
		lblFileSize = null;
	}
	
	/**
	 * Joins slash-separated parts with underscores and resolves the result against the working
	 * directory, e.g. "Srv/Org" becomes "<cwd>/Srv_Org". An empty or all-slash name has no token,
	 * so nextToken throws NoSuchElementException.
	 */
	private void setLogFileByServerName(String serverName) {
		StringTokenizer st = new StringTokenizer(serverName, "/");
		StringBuffer serverNoSlash = new StringBuffer(st.nextToken());
		while (st.hasMoreTokens()) {
			serverNoSlash.append("_" + st.nextToken());
		}
		logFileName = new File(serverNoSlash.toString()).getAbsolutePath();
	}

	/**
	 * Strips an extension only from the last path component. "/tmp/srv.log": the dot is at 8, the
	 * name "srv.log" starts at 12-7=5, and 8 is not below 5, so the result is "/tmp/srv".
	 * "/tmp/a.b/srv": the dot is at 6, the name starts at 9, and 6<9, so the whole string is kept.
	 */
	private void setLogFileName(String fileName) {
		int iDot = fileName.lastIndexOf('.');
		//si no tiene extension, se usa el nombre completo
		if (iDot==-1 || iDot < fileName.length() - new File(fileName).getName().length()) { iDot=fileName.length(); } 
		logFileName =  new File(fileName.substring(0, iDot)).getAbsolutePath();
	}
	public String getFileName() {
		return getFileName(getDataType());
	}
	/**
	 * Only 2 selects ".meta"; every other value gives ".log".
	 */
	public String getFileName(int next_dt) {
		return logFileName + ((next_dt==2)?".meta":".log");
	}
	public int getFileType() {
		return fileType;
	}
	public int getDataType() {
		return dataType;
	}
	public boolean isNormalData() {
		if (dataType == 1) 
			return true;
		else
			return false;
		}
	public boolean isMetaData() {
		if (dataType == 2) 
			return true;
		else
			return false;
		}
	public boolean isFileTypeSeq() {
		if (fileType == 0) 
			return true;
		else
			return false;
		} 
	public boolean isFileTypeCir() {
		if (fileType == 1) 
			return true;
		else
			return false;
		}
	/**
	 * Returns false without opening anything unless logAction exists and is enabled, which is the
	 * "logging on" state that LogAction toggles. The file name is built from the committed
	 * dataType.
	 */
	public boolean startLogging() {
		boolean bRc = false;
		if (logAction==null || !logAction.isEnabled()) 
			return bRc;
		
		LogMessages lm = new LogMessages(getFileName(), this.fileType);
		lm.setLogFileSizeInMB(logFileSize);
		lm.setServerType(sm.stype());
		lm.setParentInfo(DominoConsole.getRes(), localHostname, null);
		// On failure no queue or thread is created, so writeToLog keeps discarding messages.
		boolean OpenFile = lm.OpenFile("rw");
		if(OpenFile){
			msgStack = new Vector(DEF_SIZE);
			// In metadata mode the server type is written to the file before the writer thread
			// starts, so it comes first.
			if(isMetaData()) { //siempre enviar la primera data
				//se escribe directo al archivo para agilizar
				lm.writeServerType(sm.stype());
			}
	 		lmess = lm;
	       	logWriter = new LogWriter(msgStack, lmess);
	       	logWriter.start();
		}
		bRc = OpenFile;
    	return bRc;
	}
	/**
	 * Returns true when nothing is running; otherwise it returns the result of closing the file.
	 */
	public boolean stopLogging() {
		boolean bRc = true;
		if (lmess==null) return bRc;

		// The writer is signalled before the file is closed and the queue dropped.
		logWriter.setstop();
		boolean CloseFile = lmess.CloseFile();
		msgStack = null;
		lmess = null;
		bRc = CloseFile;
		return bRc;
	}
	/**
	 * Messages are discarded unless a file is open and the writer thread is alive. Metadata mode
	 * queues logInfo and normal mode queues stats.
	 */
	public void writeToLog(String logInfo, String stats) {
		if (lmess==null) 
			return;
		if (!logWriter.isAlive())
			return;
		if (isMetaData()) {
			msgStack.addElement(logInfo);
		} else {
			msgStack.addElement(stats);  
		}
	}

	/**
	 * The size field and label must already exist, so this is called only after buildLoggingDialog
	 * creates them.
	 */
	private void setFileSizeEnabled(boolean b) {
		tfFileSize.setEnabled(b);
		lblFileSize.setEnabled(b);
	}

	private void buildLoggingDialog(JDialog dialog, boolean logOff) { 
		ResourceBundle res = DominoConsole.getRes();
		dialog.setTitle(res.getString("lblLocalLogTitle"));
		JButton btnCancel = new JButton(res.getString("btnCancel"));
		JButton btnOk = new JButton(res.getString("btnOk"));
		// Cancel while OK is enabled (logging off) disables logAction, so a later startLogging
		// returns false without opening a file.
		btnCancel.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								if (logAction!=null) {
									if (btnOk.isEnabled())
										logAction.setEnabled(false);
								}
								dialog.setVisible(false);
							}
						});
		btnOk.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								fileType = tmpFT;
								dataType = tmpDT;
								// A non-numeric size makes parseInt throw here, after fileType and
								// dataType are already set and before the name is applied or the
								// dialog is hidden.
								logFileSize = Integer.parseInt(tfFileSize.getText());
								// A typed extension is stripped, so "x.log" is stored as the base
								// "x".
								setLogFileName(tfFileName.getText());
								dialog.setVisible(false);
							}
						});
		btnOk.setEnabled(logOff);
		btnOk.setToolTipText(res.getString((logOff?"ttpOKLogIsOff":"ttpOKLogIsOn")));
		JButton btnBrowse = new JButton(res.getString("btnBrowse"));
		btnBrowse.setToolTipText(res.getString("ttpBtnBrowse"));
		// Shows an AWT file dialog at the current path. Closing it without a choice returns a null
		// file and changes nothing. A chosen path replaces the base name at once, before OK, and
		// is shown with the extension for the pending data type.
		btnBrowse.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent ae) {
								File f = new File(tfFileName.getText());

								Component parent = (Component)ae.getSource();
								JOptionPane.getFrameForComponent(parent);
								FileDialog fd = new FileDialog(frame);
                                                                fd.setMode(FileDialog.LOAD);
								fd.setDirectory(f.getParent());
								fd.setFile(f.getName());
       
								fd.show();
								String fileN = fd.getFile();
								if (fileN == null) {
									return;
								} else {
									String fileToSave = fd.getDirectory();
									java.io.File aFile = new java.io.File(fileToSave, fileN);
									fileToSave = aFile.getAbsolutePath();
									setLogFileName(fileToSave);
									tfFileName.setText(getFileName(tmpDT));
								}
							}
						});
		dialog.getRootPane().setDefaultButton(btnOk);
		
		// One constraints object is shared by every addComponent call; each call overwrites all
		// the fields it uses.
		gc = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();
		JPanel main = new JPanel();
		main.setLayout(gridbag);
		main.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		JLabel lblLogFileName = new JLabel(res.getString("lblLocalLogging"));
		tfFileName = new JTextField(40);
		tfFileName.setText(getFileName());
		tfFileName.setToolTipText(res.getString("ttpLocalLogFileName"));
		tfFileSize = new JTextField(5);
		tfFileSize.setText(String.valueOf(logFileSize));
		lblFileSize = new JLabel(res.getString("lblCirFileSize"));
		
		JLabel lblFileType = new JLabel(res.getString("lblFileType")); 
		ButtonGroup group1 = new ButtonGroup();
		JRadioButton rbSeq = new JRadioButton(res.getString("lblFileTypeSeq"));
		rbSeq.setToolTipText(res.getString("ttpFileTypeSeq"));
		rbSeq.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tmpFT = 0;
				setFileSizeEnabled(false);
			}
		});
		JRadioButton rbCir = new JRadioButton(res.getString("lblFileTypeCir"));
		rbCir.setToolTipText(res.getString("ttpFileTypeCir"));
		rbCir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tmpFT = 1;
				setFileSizeEnabled(true);
			}
		});
		group1.add(rbSeq);
		group1.add(rbCir);
		// A programmatic ButtonGroup selection fires no ActionListener, so the size field's
		// enabled state is set here to match the committed type.
		JRadioButton rb = rbSeq;
		tmpFT = getFileType();
		if (isFileTypeCir()) {
			rb = rbCir;
			setFileSizeEnabled(true);
		} else
			setFileSizeEnabled(false);
		
		group1.setSelected(rb.getModel(), true);
		
		//** Data Type Options
		ButtonGroup group2 = new ButtonGroup();
		JLabel lblDataType = new JLabel(res.getString("lblDataType")); 
		JRadioButton rbNorm = new JRadioButton(res.getString("lblDataTypeNorm"));
		rbNorm.setToolTipText(res.getString("ttpDataTypeNorm"));
		JRadioButton rbMetadata = new JRadioButton(res.getString("lblDataTypeMeta"));
		rbMetadata.setToolTipText(res.getString("ttpDataTypeMeta"));
		rbNorm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tmpDT = 1;
				tfFileName.setText(getFileName(tmpDT));
			}
		});
		rbMetadata.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tmpDT = 2;
				tfFileName.setText(getFileName(tmpDT));
			}
		});
		group2.add(rbNorm);
		group2.add(rbMetadata);
		// Seeds the pending data type from the committed one, so OK without any click keeps the
		// current value.
		tmpDT = getDataType();
		group2.setSelected((isMetaData()?rbMetadata:rbNorm).getModel(), true);

		String helpLogMsg = DominoConsole.getRes().getString(
											(logOff?"helpLocalLoggingOn":"helpLocalLoggingOff"));
		JTextArea jtaLogMsg = new JTextArea(helpLogMsg);
		jtaLogMsg.setFocusable(false);
		jtaLogMsg.setRows(4);
		jtaLogMsg.setBorder(BorderFactory.createLineBorder(Color.gray));
		jtaLogMsg.setEditable(false);
	 	jtaLogMsg.setLineWrap(true);
	  	jtaLogMsg.setWrapStyleWord(true);
		jtaLogMsg.setAlignmentX(0);
		JScrollPane jsp = new JScrollPane(jtaLogMsg); 

		MultilineLabel mltLabel = 
			new MultilineLabel(DominoConsole.getRes().getString("helpLocalLogging"),
							   FontDialog.getCurFont());
		addComponent(main, mltLabel, gridbag, 0, 0,
					 GridBagConstraints.REMAINDER, 1, 0.0, 1.0,
					 GridBagConstraints.WEST,
					 GridBagConstraints.HORIZONTAL,
					 new Insets(0, 0, 30, 0)); 

		// A width of 0 equals GridBagConstraints.REMAINDER, so this label ends its row and the
		// text field starts the next one.
		addComponent(main, lblLogFileName, gridbag, 0, GridBagConstraints.RELATIVE, 0, 1, 0.0, 1.0,
					 GridBagConstraints.WEST,
					 GridBagConstraints.NONE,
					 new Insets(0, 0, 0, 0)); 
		addComponent(main, tfFileName, gridbag, 0, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 0.0, 0.0,
					 GridBagConstraints.CENTER, 
					 GridBagConstraints.BOTH,
					 new Insets(0, 0, 10, 0)); 

		// gridy is fixed at 2 (help is row 0, label row 1) so Browse shares the text field's row,
		// whose RELATIVE width leaves room for it.
		addComponent(main, btnBrowse, gridbag, GridBagConstraints.RELATIVE, 2, 0, 1, 1.0, 0.0,
					 GridBagConstraints.EAST,
					 GridBagConstraints.NONE,
					 new Insets(0, 0, 10, 0)); 
		addComponent(main, lblFileType, gridbag, 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					 GridBagConstraints.WEST,
					 GridBagConstraints.NONE,
					 new Insets(0, 0, 0, 10)); 
		addComponent(main, rbSeq, gridbag, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					 GridBagConstraints.CENTER,
					 GridBagConstraints.HORIZONTAL, 
					 new Insets(0, 0, 0, 0)); 
		addComponent(main, rbCir, gridbag, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					 GridBagConstraints.CENTER,
					 GridBagConstraints.HORIZONTAL, 
					 new Insets(0, 0, 0, 10));
		addComponent(main, this.lblFileSize, gridbag, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					 GridBagConstraints.EAST,
					 GridBagConstraints.NONE, 
					 new Insets(0, 0, 0, 0));
		addComponent(main, this.tfFileSize, gridbag, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 0.0, 0.0,
					 GridBagConstraints.WEST,
					 GridBagConstraints.NONE, 
					 new Insets(0, 0, 0, 0));		
		// An empty REMAINDER cell closes the file-type row, so the data-type label starts a new
		// row.
		addComponent(main, new JLabel(), gridbag, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
					 GridBagConstraints.CENTER,
					 GridBagConstraints.NONE,
					 new Insets(0, 0, 0, 0)); 

		//**Data Type
		addComponent(main,lblDataType, gridbag, 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					 GridBagConstraints.WEST,
					 GridBagConstraints.NONE,	 
					 new Insets(10,0,0,10));
		addComponent(main, rbNorm, gridbag, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					 GridBagConstraints.CENTER,
					 GridBagConstraints.HORIZONTAL, 
					 new Insets(10, 0, 0, 0));
		addComponent(main, rbMetadata, gridbag, GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 
					 0, 1, 1.0, 0.0,
					 GridBagConstraints.CENTER,
					 GridBagConstraints.HORIZONTAL, 
					 new Insets(10, 0, 0, 0));
		 
		addComponent(main, jsp, gridbag, 0, GridBagConstraints.RELATIVE,
					 0, 1, 0.0, 0.0,
					 GridBagConstraints.WEST,
					 GridBagConstraints.HORIZONTAL, 
					 new Insets(30,0,0,0));
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(btnOk);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(btnCancel);
		buttonPane.add(Box.createHorizontalGlue());

		Container contentPane = dialog.getContentPane();
		contentPane.add(main, BorderLayout.CENTER);
        contentPane.add(buttonPane, BorderLayout.SOUTH);
	 
		dialog.pack();
	}
 
	/**
	 * GridBagLayout.setConstraints stores a copy of gc, which is why one instance can be reused.
	 * The panel must already use gridbag as its layout.
	 */
	private void addComponent(JPanel cp, Component component, 
	  						GridBagLayout gridbag,
	  						int xPosition, int yPosition,
	  						int width, int height,
	  						double horWeight, double verWeight,
	  						int align, int ext, Insets ins){ 
	   
	  	gc.gridx = xPosition; 
	  	gc.gridy = yPosition;
		gc.gridwidth = width;
		gc.gridheight = height;
		gc.weightx = horWeight; 
		gc.weighty = verWeight; 
		gc.anchor = align;
		gc.fill = ext; 
		gc.insets = ins;
		
		gridbag.setConstraints(component,gc); 
		cp.add(component); 
	} 

	/**
	 * Shows the dialog alone with logging marked off and no action, so Cancel skips the action
	 * update.
	 */
	public static void main(String [] args) {
		JFrame frame = new JFrame();
		frame.setSize(new Dimension(150, 150));
		
		ServerMap sm = new ServerMap();
		sm.sname("Local Logging");
		LocalLogger ll = new LocalLogger(sm, null);
		ll.showDialog(frame, true);
	}

}
