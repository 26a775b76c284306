/*
 * Each action flips the action's own enabled flag and passes the new value to
 * dc.showSecurePassword.
 */
package lotus.domino.console;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SecPasswordAction extends AbstractAction {

    DominoConsole dc;

    public SecPasswordAction(DominoConsole dc, boolean state) {
        super("secPassword");
        this.dc = dc;
        setEnabled(state);
    }

    public void actionPerformed(ActionEvent e) {
        setEnabled(!isEnabled());
        dc.showSecurePassword(isEnabled());	
    }
}
