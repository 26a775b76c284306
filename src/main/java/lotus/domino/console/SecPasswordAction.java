package lotus.domino.console;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SecPasswordAction extends AbstractAction {

    DominoConsole dc;

    public SecPasswordAction(DominoConsole p, boolean state) {
        super("secPassword");
        dc = p;
        setEnabled(state);
    }

    public void actionPerformed(ActionEvent e) {
        setEnabled(!isEnabled());
        dc.showSecurePassword(isEnabled());	
    }
}
