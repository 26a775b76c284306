package lotus.domino.console;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class BookmarkAction
extends AbstractAction
{

    DominoConsole dc;

    public BookmarkAction(DominoConsole dominoconsole, boolean flag)
    {
        super("bookmark");
        dc = dominoconsole;
        setEnabled(flag);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        setEnabled(!isEnabled());
        dc.makeBookmarkPanelVisible(isEnabled());
    }
}
