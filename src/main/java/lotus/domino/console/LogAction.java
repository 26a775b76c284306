/*
 * Toggles its own enabled flag on every action and passes the new state to the console; it starts
 * disabled.
 */
package lotus.domino.console;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class LogAction extends AbstractAction {
    DominoConsole dc;
    public LogAction(DominoConsole dc) {
    	super("log");
    	this.dc = dc;
    	this.setEnabled(false);
    }

	public void actionPerformed(ActionEvent ae){ 
		this.setEnabled(!this.isEnabled());
		dc.enableLocalLogging(this.isEnabled()); 
	 
	} 
}
