/*
 * Builds one collapsible panel per domain holding a title, a close button and a JTree of server
 * nodes grouped under folder nodes, with a hidden root. Nodes are found, added, removed and
 * selected by comparing their toString text with a secondary-strength Collator, so these lookups
 * ignore case. addTreeNode creates any missing folders along a path and inserts children in sorted
 * order. Within each folder, leaves come before subfolders. Clicks and popup menus on the tree
 * pass server names back to the DominoConsole, which performs connect, disconnect, remove and
 * display actions.
 */
package lotus.domino.console;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ServerTreePanel extends JPanel
{	private DominoConsole dc;
	private String domain,topNodeLabel;
	/**
	 * Shared action fired by the close button; its Name value also decides whether the title gets
	 * the localized domain suffix.
	 */
	private Action treeCloseAction;
	private JTree serversTree;
	// locale stuff
	private Collator collate=null;
	private ResourceBundle res;
	
	public ServerTreePanel(DominoConsole dc,String domain,Action treeCloseAction,String topNodeLabel)
	{	super();
		this.dc=dc;
		this.domain=domain;
		this.topNodeLabel=topNodeLabel;
		this.treeCloseAction=treeCloseAction;
		// locale stuff
		collate=dc.getCollator();
		// At secondary strength, accent differences still count but case differences do not, so
		// "srv1" and "SRV1" are treated as the same node everywhere below.
		collate.setStrength(Collator.SECONDARY);	// no tricky cases
		res=DominoConsole.getRes();
		// set up tree in panel
		initTree();
	}
	public void showRootHandles(boolean show)
		{ serversTree.setShowsRootHandles(show); }
	private void initTree()
	{	GridBagLayout g=new GridBagLayout();
		GridBagConstraints c=new GridBagConstraints();
		setLayout(g);
		setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(topNodeLabel,true);
		// With asksAllowsChildren set, a node is drawn and handled as a leaf only when it
		// disallows children, so an empty folder still shows as a folder. The mouse handler relies
		// on the same flag.
		serversTree = new JTree(top,true);
		serversTree.enableInputMethods(false);
		serversTree.setRootVisible(false);
		serversTree.setShowsRootHandles(true);
		serversTree.setExpandsSelectedPaths(false);
		setTreeFontAndRowHt(FontDialog.getCurFont());
		serversTree.getSelectionModel().setSelectionMode(
										TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		serversTree.setCellRenderer(new ServerTreeCellRenderer(dc));
		// Acts on button release: a left click on a server node opens that server, and a right
		// click opens the server popup or, on a folder, the expand/collapse popup. Clicks off any
		// row or on the root are ignored.
		serversTree.addMouseListener(new MouseAdapter()
		{	public void mouseReleased(MouseEvent e)
			{	JTree t=(JTree)e.getSource();
				DefaultTreeModel tm=(DefaultTreeModel)serversTree.getModel();
				MutableTreeNode root=(MutableTreeNode)tm.getRoot();
				// get mouse location in tree
				TreePath tp=t.getPathForLocation(e.getX(),e.getY());
				if (tp==null) return;
				DefaultMutableTreeNode n=(DefaultMutableTreeNode)tp.getLastPathComponent();
				// we ignore the root node, and if tp is null
				if (n==null || n.isRoot()) return;
				// process click
				if (SwingUtilities.isLeftMouseButton(e))
				{	Object o=n.getUserObject();
					// bind to server node
					if (!n.getAllowsChildren()) 
					{	dc.showSelectedServer(o); 
					}
				}
				else if (SwingUtilities.isRightMouseButton(e))
					if (!n.getAllowsChildren())
						showSrvrInfoPopup(t,n.getUserObject(),e.getX(),e.getY());
					else showNodeInfoPopup(t,t.getRowForLocation(e.getX(),e.getY()),
										   n.getUserObject(),e.getX(),e.getY());
			}
		});
		// tree label
		String treeLabel = domain + " " +
			((treeCloseAction!=null && treeCloseAction.getValue("Name").equals("Active")) ?
			 "" : res.getString("smDomain"));
		// The title is the domain name followed by the localized domain word, except when the
		// close action is named "Active", where only the domain name (plus a trailing space) is
		// shown.
		JLabel lbl=new JLabel(treeLabel);
		// Row 0: the label fills the left side and the close button is anchored at the right end
		// of the same row.
		c.gridx=0; c.gridy=0;
		c.gridwidth=GridBagConstraints.RELATIVE; c.gridheight=1;
		c.weightx=1.0;
		c.fill=GridBagConstraints.BOTH; c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(0,0,0,0);
		g.setConstraints(lbl,c);
		// tree close button
		JButton bCloseTree=new JButton(dc.getBtnCloseIcon());
		bCloseTree.enableInputMethods(false);
		bCloseTree.setToolTipText(res.getString("ttipBtnClose"));
		bCloseTree.setMargin(new Insets(1,1,1,1));
		// The domain is the action command, so one shared close action can tell which panel's
		// button was pressed.
		bCloseTree.setActionCommand(domain);	// tree identifier
		bCloseTree.addActionListener(treeCloseAction);
		c.gridx=GridBagConstraints.RELATIVE; c.gridy=0;
		c.gridwidth=GridBagConstraints.REMAINDER; c.gridheight=1;
		c.weightx=1.0;
		c.fill=GridBagConstraints.NONE; c.anchor=GridBagConstraints.EAST;
		c.insets=new Insets(0,0,0,0);
		g.setConstraints(bCloseTree,c);
		// servers tree scroll pane
		JScrollPane sp=new JScrollPane(serversTree);
		sp.setMinimumSize(new Dimension(150,250));
		sp.setBorder(BorderFactory.createEmptyBorder(2,0,0,0));
		// Row 1: the scroll pane spans the full width and takes all vertical weight, so resizing
		// grows the tree, not the title row.
		c.gridx=0; c.gridy=1;
		c.gridwidth=GridBagConstraints.REMAINDER; c.gridheight=1;
		c.weightx=1.0; c.weighty=1.0; 
		c.fill=GridBagConstraints.BOTH; c.anchor=GridBagConstraints.CENTER;
		c.insets=new Insets(0,0,0,0);
		g.setConstraints(sp,c);
		add(lbl);
		add(bCloseTree);
		add(sp);
		// The panel starts hidden; showing it is left to the caller.
		setVisible(false);
	}
	public JTree getTree() { return serversTree; }
	/**
	 * Resolves each path element as a child folder name, descending one level per element, then
	 * looks o up in the last folder. For example, path {"A","B"} finds A under the root, B under
	 * A, and o under B. A null element or any missing folder makes the result null.
	 */
	public MutableTreeNode getChildNode(Object o,Object[] parentPath)
	{	DefaultTreeModel tm=(DefaultTreeModel)serversTree.getModel();
		MutableTreeNode root=(MutableTreeNode)tm.getRoot();
		MutableTreeNode parent=root;
		if (parentPath!=null)
			for (int i=0; i<parentPath.length; ++i)
			{	if (parentPath[i]==null) { parent=null; break; }
				parent=getChildNode(tm,root,(String)parentPath[i]);
				if (parent==null) break;
				root=parent;
			}
		// parent equals root only when every path element resolved (or there was no path), since
		// root is advanced to each found folder.
		if (parent==root)
			parent=getChildNode(tm,root,o);
		return parent;
	}
	public MutableTreeNode getChildNode(Object o)
		{ return getChildNode(o,null); }
	/**
	 * Linear scan of direct children only; returns the first collator match, or null when o is
	 * null or nothing matches.
	 */
	public MutableTreeNode getChildNode(DefaultTreeModel tm,MutableTreeNode p,Object o)
	{	MutableTreeNode n=null;
		if (o==null) return n;
		MutableTreeNode ctn;
		for (int i=0;i<p.getChildCount();++i)
		{	ctn=(MutableTreeNode)tm.getChild(p,i);
			if (collate.compare(ctn.toString(),o.toString())==0)
			{	n=ctn; break; }
		}
		return n;
	}
	public void addTreeNode(Object o)
		{ addTreeNode(o,null); }
	/**
	 * Unlike getChildNode, missing folders on the path are created as it walks. A null element
	 * stops the walk, so folders made before it remain but no leaf is added.
	 */
	public void addTreeNode(Object o,Object[] parentPath)
	{	boolean parentNotOK=false;
		DefaultTreeModel tm=(DefaultTreeModel)serversTree.getModel();
		MutableTreeNode parent=null;
		MutableTreeNode root=(MutableTreeNode)tm.getRoot();
		if (parentPath!=null)
			for (int i=0; i<parentPath.length; ++i)
				if (parentPath[i]==null) { parentNotOK=true; break; }
				else
				{	parent=getChildNode(tm,root,(String)parentPath[i]);
					if (parent!=null) root=parent;
					else {addTreeNode(tm,root,(String)parentPath[i],true); root=getChildNode(tm,root,(String)parentPath[i]);}
				}
		// add leaf node to parent, unless the parent path was not usable
		if (parentNotOK || o==null) return;
		// Adds o as a leaf under the deepest folder reached; a null o leaves just the folders.
		addTreeNode(tm,root,o,false);
	}
	/**
	 * Keeps each folder's children ordered as sorted leaves followed by sorted subfolders, and
	 * skips the insert if an equal node already sits in that section. For example, with children
	 * [s1, s3, F] where F is a folder, adding leaf s2 stops at s3 and inserts at index 1; adding
	 * folder G passes the leaves and F, then appends at index 3.
	 */
	public void addTreeNode(DefaultTreeModel tm,MutableTreeNode parent,
							Object o,boolean isFolder)
	{	DefaultMutableTreeNode n,c=null;
		int insIdx=-1;
		for (int i=0; i<parent.getChildCount(); ++i) {
			c=(DefaultMutableTreeNode)tm.getChild(parent,i);
			// A folder is compared only with existing folders, so a folder and a leaf with the
			// same text can coexist.
			if (isFolder && !c.getAllowsChildren()) { c=null; continue; }
			// A new leaf goes before the first folder met, which keeps all leaves ahead of
			// folders.
			if (!isFolder && c.getAllowsChildren()) { insIdx=i; c=null; break; }
			int er=collate.compare(c.toString(),o.toString());
			if (er==0) break;
			else if (er>0) { insIdx=i; c=null; break; }
			c=null;
		}
		// c is non-null only when the loop broke on an equal node; every other path resets it.
		if (c==null) {	// doesn't exist, so create it
			n=new DefaultMutableTreeNode(o,isFolder);
			if (insIdx<0) insIdx=parent.getChildCount();
			tm.insertNodeInto(n,parent,insIdx);
		}
	}
	// recursive node removal
	private void removeTreeNode(DefaultTreeModel tm,MutableTreeNode parent,
							Object o,boolean isFolder)
	{	MutableTreeNode c=null;
		// Any child that has children is searched as a folder; a childless child whose text
		// matches o is removed.
		for (int i=0; i<parent.getChildCount(); ++i) {
			c=(MutableTreeNode)tm.getChild(parent,i);
			if (c == null)
				continue;
			if (c.getChildCount() > 0) removeTreeNode(tm,c,o,true);
			else if (collate.equals(c.toString(),o.toString()))
				tm.removeNodeFromParent(c);
		}
		// A folder left empty by the removal is removed too; the starting node is passed with
		// isFolder false, so it is never removed itself.
		if (parent.getChildCount() == 0 && isFolder)
			tm.removeNodeFromParent(parent);
	}
	/**
	 * Limits the search to the folder named dname under the root when it exists, otherwise
	 * searches the whole tree.
	 */
	public void removeTreeNode(Object o,String dname)
	{	DefaultTreeModel tm=(DefaultTreeModel)serversTree.getModel();
		MutableTreeNode parent=null;
		MutableTreeNode root=(MutableTreeNode)tm.getRoot();
		if (dname!=null) parent=getChildNode(tm,root,dname);
		if (parent==null) parent=root;
		removeTreeNode(tm,parent,o,false);
	}
	// recursive node selection
	private void selectTreeNode(Vector v,DefaultTreeModel tm,MutableTreeNode n,Object o)
	{	MutableTreeNode c=null;
		// Depth-first search that records the path of each matching childless node.
		for (int i=0; i<n.getChildCount(); ++i)
		{	c=(MutableTreeNode)tm.getChild(n,i);
			if (c == null) continue;
			if (c.getChildCount() > 0) selectTreeNode(v,tm,c,o);
			else 
			{	if (collate.equals(c.toString(),o.toString()))
				{	v.add(((DefaultMutableTreeNode)c).getPath());
					// Returning ends only this level's scan, so at most one match per folder is
					// recorded, but matches in other folders are still collected.
					return;
				}
			}
		}
	}
	/**
	 * Selects every recorded path at once, which the discontiguous selection mode set in initTree
	 * allows.
	 */
	public void setSelection(Object o)
	{	Vector v=new Vector();
		DefaultTreeModel tm=(DefaultTreeModel)serversTree.getModel();
		selectTreeNode(v,tm,(MutableTreeNode)tm.getRoot(),o);
		TreePath[] tp=new TreePath[v.size()];
		for (int i=0; i<v.size(); ++i)
			tp[i]=new TreePath((Object[])v.elementAt(i));
		serversTree.setSelectionPaths(tp);
	}
	public void clearSelection()
		{ serversTree.clearSelection(); }
	public void updateServerNode(Object o)
		{ updateServerNode(o,null); }
	/**
	 * Adds the node if it is absent; otherwise it fires nodeChanged so the renderer recomputes
	 * that row's icon from the server's current state.
	 */
	public void updateServerNode(Object o,Object[] parentPath)
	{	DefaultTreeModel tm=(DefaultTreeModel)serversTree.getModel();
		MutableTreeNode n=getChildNode(o,parentPath);
		if (n==null) addTreeNode(o,parentPath);
		else tm.nodeChanged(n);
	}
	public void setTreeFont(Font f) 
		{ setTreeFontAndRowHt(f); serversTree.repaint(); }
	/**
	 * Row height follows the font size plus 4 pixels, e.g. a 12-point font gives 16-pixel rows.
	 */
	private void setTreeFontAndRowHt(Font f)
		{ serversTree.setFont(f);
		  serversTree.setRowHeight(f.getSize()+4); }

	/**
	 * The node's user object must be a ServerMap here; a null one shows no menu.
	 */
	public void showSrvrInfoPopup(Component c,Object o,int x,int y)
	{	ServerMap s=(ServerMap)o; if (s==null) return;
		JPopupMenu popup=makeSrvrInfoPopup(s.sname(),s.active());
		dc.showPopup(c,popup,x,y);
	}
	/**
	 * Each item carries the server name as its action command, so listeners get it from the event.
	 * Connect and Remove are enabled only while the server is inactive. Disconnect and Show Server
	 * are enabled only while active, and Show Info always.
	 */
	public JPopupMenu makeSrvrInfoPopup(String srvr,boolean active)
	{	JPopupMenu popup=new JPopupMenu(srvr);
		JMenuItem m=new JMenuItem(res.getString("miSiConnect"));
		m.setMnemonic(res.getString("miSiConnectMKey").charAt(0));
		m.enableInputMethods(false); m.setActionCommand(srvr);
		m.setEnabled(!active);
		m.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
				{ dc.showSelectedServer(e.getActionCommand()); }
		});
		popup.add(m);
		m=new JMenuItem(res.getString("miSiDisconnect"));
		m.setMnemonic(res.getString("miSiDisconnectMKey").charAt(0));
		m.enableInputMethods(false); m.setActionCommand(srvr);
		m.setEnabled(active);
		m.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	String srvr=e.getActionCommand();
				Object[] msgArgs={srvr};
				String msg=MessageFormat.format(res.getString("msgConfirmDisconnect"),msgArgs);
				MultilineLabel message=new MultilineLabel(msg,FontDialog.getCurFont());
				if (PasswordDialog.showMessageDialog(dc,message,res.getString("msgReConfirm"),
												JOptionPane.QUESTION_MESSAGE,JOptionPane.YES_NO_OPTION) != 
					JOptionPane.YES_OPTION) return;
				// The disconnect is queued to run after the current event and its confirmation
				// dialog have finished.
				SwingUtilities.invokeLater(new Runnable()
				{	public void run() { dc.disconnectServer(srvr,false); }
				});
			}
		});
		popup.add(m);
		JMenuItem ma=new JMenuItem(res.getString("miSiShowServer"));
		ma.setMnemonic(res.getString("miSiShowServerMKey").charAt(0));
		ma.enableInputMethods(false); ma.setActionCommand(srvr);
		ma.setEnabled(active);
		ma.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
				{ dc.showSelectedServer(e.getActionCommand()); }
		});
		m=new JMenuItem(res.getString("miSiRemoveServer"));
		m.setMnemonic(res.getString("miSiRemoveServerMKey").charAt(0));
		m.enableInputMethods(false); m.setActionCommand(srvr);
		m.setEnabled(!active);
		m.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
				{ dc.deleteSelectedServer(e.getActionCommand()); }
		});
		// The Show Server item is added here, before Remove, because the variable m was reused for
		// the Remove item.
		popup.add(ma);
		popup.add(m);
		final JMenuItem mb=new JMenuItem(res.getString("miSiShowInfo"));
		mb.setMnemonic(res.getString("miSiShowInfoMKey").charAt(0));
		mb.enableInputMethods(false); mb.setActionCommand(srvr);
		mb.setEnabled(true);
		mb.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	ServerMap s=dc.getServerMap(e.getActionCommand());
				if (s==null) return;
				// Seven arguments feed the info message; null fields become empty strings and the
				// port is turned into text.
				Object[] msgArgs={ s.sname(),
								   (s.title()==null ? "" : s.title()),
								   (s.version()==null ? "" : s.version()),
								   (s.hostname()==null ? "" :
								   ConsoleConstants.getHostname(s.hostname())),
								   (s.stype()==null ? "" : s.stype()),
								   String.valueOf(s.sport()),
								   (s.domain()==null ? "" : s.domain())};
				String info=MessageFormat.format(res.getString("msgServerInfo"),msgArgs);
				// Firewall servers get a second block with service, binder and proxy details
				// appended to the same message.
				if (s.firewall())
				{	Object[] fmsgArgs={ s.serviceName(),
									(s.binderName()==null ? "" : s.binderName()),
									(s.binderPort()==null ? "" : s.binderPort()),
									(s.proxyName()==null ? "" : s.proxyName()),
									(s.proxyPort()==null ? "" : s.proxyPort())};
					info+=MessageFormat.format(res.getString("msgServiceInfo"),fmsgArgs);
				}
				MultilineLabel message=new MultilineLabel(info,FontDialog.getCurFont());
				PasswordDialog.showMessageDialog(dc,message,res.getString("miSiShowInfo"),
												JOptionPane.INFORMATION_MESSAGE,
												JOptionPane.DEFAULT_OPTION);
			}
		});
		popup.add(mb);
		return popup;
	}
	/**
	 * The folder's user object must be a String for the popup title. Expand is enabled only when
	 * row r is collapsed, Collapse only when it is expanded.
	 */
	public void showNodeInfoPopup(Component c,int r,Object o,int x,int y)
	{	final JTree t=(JTree)c;
		JPopupMenu popup=new JPopupMenu((String)o);
		JMenuItem m=new JMenuItem(res.getString("miSiExpand"));
		m.setMnemonic(res.getString("miSiExpandMKey").charAt(0));
		// The row number travels as the action command text and is parsed back when the item is
		// chosen.
		m.enableInputMethods(false); m.setActionCommand(String.valueOf(r));
		m.setEnabled(t.isCollapsed(r));
		m.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	int r=Integer.parseInt(e.getActionCommand());
				t.expandRow(r); }
		});
		popup.add(m);
		m=new JMenuItem(res.getString("miSiCollapse"));
		m.setMnemonic(res.getString("miSiCollapseMKey").charAt(0));
		m.enableInputMethods(false); m.setActionCommand(String.valueOf(r));
		m.setEnabled(!t.isCollapsed(r));
		m.addActionListener(new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{	int r=Integer.parseInt(e.getActionCommand());
				t.collapseRow(r); }
		});
		popup.add(m);
		dc.showPopup(c,popup,x,y);
	}
}
