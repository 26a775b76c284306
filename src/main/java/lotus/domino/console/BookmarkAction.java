/*
 * Swing action labelled "bookmark" that flips its own enabled state on each invocation and shows
 * or hides the console's bookmark panel to match.
 */
package lotus.domino.console;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class BookmarkAction
extends AbstractAction
{

    DominoConsole dc;

    public BookmarkAction(DominoConsole dc, boolean enabled)
    {
        super("bookmark");
        this.dc = dc;
        setEnabled(enabled);
    }

    public void actionPerformed(ActionEvent e)
    {
        setEnabled(!isEnabled());
        dc.makeBookmarkPanelVisible(isEnabled());
    }
}
