/*
 * Draws each row of the server tree with an icon picked from the node's state, so leaves show what
 * kind of server they hold and folders show an icon supplied by the console. For each flag, the
 * private helpers read the node's user object. If it is a ServerMap, they ask it directly.
 * Otherwise they treat it as a server name and ask the DominoConsole. getTreeCellRendererComponent
 * sets the leaf or folder icons first and then lets the default renderer apply them together with
 * the selection colours loaded in updateUI.
 */
package lotus.domino.console;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class ServerTreeCellRenderer extends DefaultTreeCellRenderer
{	DominoConsole dc;

	public ServerTreeCellRenderer(DominoConsole dc)
	{	super();
		this.dc=dc;
	}
  /** 
   * Resets the UI property to a value from the current look and feel.
   *
   * @see JComponent#updateUI
   */
  public void updateUI() 
  {
    super.updateUI();
    setTextSelectionColor(UIManager.getColor("Tree.selectionForeground"));
    setTextNonSelectionColor(UIManager.getColor("Tree.textForeground"));
    setBackgroundSelectionColor(UIManager.getColor("Tree.selectionBackground"));
    setBackgroundNonSelectionColor(UIManager.getColor("Tree.textBackground"));
    setBorderSelectionColor(UIManager.getColor("Tree.selectionBorderColor"));
  }	
	/**
	 * Sets the font from the tree on every call, so a font change on the tree shows up on the next
	 * repaint without touching the renderer.
	 */
	public Component getTreeCellRendererComponent(JTree tree,Object value,boolean sel,
							  					  boolean expanded,boolean leaf,int row,
							  					  boolean hasFocus)
	{	setFont(tree.getFont());
		// Leaf icons are chosen by precedence. A connected server is split by running state, then
		// local, then DB2. An unconnected one is tested for admin plus DB2 before admin alone,
		// then DB2, then local, so an admin DB2 server never falls through to the plain admin
		// icon.
		if (leaf)
		{	if (isConnected(value))
			{	if (isDominoRunning(value))
				{	if (isLocal(value))
						setLeafIcon(dc.getServerLocalIcon());
					else if (isDB2Server(value))
						setLeafIcon(dc.getServerDB2RemoteIcon());
					else setLeafIcon(dc.getServerRemoteIcon());
				}
				else
				{	if (isLocal(value))
						setLeafIcon(dc.getControllerLocalIcon());
					else setLeafIcon(dc.getControllerRemoteIcon());
				}
			}
			else if (isAdminServerDB2(value))
				setLeafIcon(dc.getServerAdminDB2Icon());
			else if (isAdminServer(value))
				setLeafIcon(dc.getServerAdminIcon());
			else if (isDB2Server(value))
				setLeafIcon(dc.getServerDB2Icon());
			else
			{	if (isLocal(value))
					setLeafIcon(dc.getLocalIcon());
				else setLeafIcon(dc.getServerIcon());
			}
		}
		else
		{	ImageIcon i=dc.getImageIconForNode((DefaultMutableTreeNode)value);
			// Folders use one icon whether expanded or collapsed, so the expanded flag has no
			// visible effect on folder rows.
			setOpenIcon(i);
			setClosedIcon(i);
		}
		// Must come after the icon setters, because the default renderer copies the leaf, open or
		// closed icon onto the label inside this call; setting them afterwards would only show up
		// on the next row painted.
		super.getTreeCellRendererComponent(tree,value,sel,expanded,leaf,row,hasFocus);
		return this;
	}
	/**
	 * The user object must be a ServerMap or a String; any other type fails the cast to String
	 * here and in the helpers below.
	 */
	private boolean isConnected(Object node)
	{	Object uo=((DefaultMutableTreeNode)node).getUserObject();
		if (uo instanceof ServerMap)
			return ((ServerMap)uo).active();
		return dc.isThisConnected((String)uo);
	}
	private boolean isDominoRunning(Object node)
	{	Object uo=((DefaultMutableTreeNode)node).getUserObject();
		if (uo instanceof ServerMap)
			return ((ServerMap)uo).isDominoRunning();
		return dc.isThisRunningDomino((String)uo);
	}
	private boolean isLocal(Object node)
	{	Object uo=((DefaultMutableTreeNode)node).getUserObject();
		if (uo instanceof ServerMap)
			return ((ServerMap)uo).local();
		return dc.isThisALocalServer((String)uo);
	}
	private boolean isAdminServerDB2(Object node)
	{	Object uo=((DefaultMutableTreeNode)node).getUserObject();
		// For a name, the ServerMap is looked up through the console, and a failed lookup counts
		// as not an admin DB2 server rather than an error.
		ServerMap sm=(uo instanceof ServerMap) ?
					(ServerMap)uo : dc.getServerMap((String)uo);
		if (sm==null) return false;
		if (sm.adminserver() && sm.db2server()) return true;
		return false;
	}
	private boolean isAdminServer(Object node)
	{	Object uo=((DefaultMutableTreeNode)node).getUserObject();
		return ((uo instanceof ServerMap) ?
					((ServerMap)uo).adminserver() :
					dc.isThisAdminServer((String)uo));
	}
	private boolean isDB2Server(Object node)
	{	Object uo=((DefaultMutableTreeNode)node).getUserObject();
		return ((uo instanceof ServerMap) ?
					((ServerMap)uo).db2server() :
					dc.isThisDB2Server((String)uo));
	}
}
