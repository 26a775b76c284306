package lotus.domino.console;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class LogAction extends AbstractAction {
    DominoConsole dc;
    public LogAction(DominoConsole dc) {
    	super("log");
    	this.dc = dc;
    	boolean initial = false;
    	this.setEnabled(initial);
    }

	public void actionPerformed(ActionEvent ae){ 
		boolean bRc = !this.isEnabled();
		this.setEnabled(bRc);
		dc.enableLocalLogging(this.isEnabled()); 
	 
	} 
}
