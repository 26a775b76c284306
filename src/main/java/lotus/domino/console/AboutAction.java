/*
 * Shows a modal About dialog for the console, built once on first use and reused afterward. Each
 * call re-packs the dialog, places it offset from the console window while keeping it on screen,
 * and shows it. A mouse press on the panel hides it again.
 */
package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Action for Help/About menu option
 */
class AboutAction extends AbstractAction {
  /**
   * Remember the object of DominoConsole
   */
  DominoConsole dc;

  /**
   * Created by the first actionPerformed call and kept for later calls, so the panel and its mouse
   * listener are added only once.
   */
  JDialog aboutBox = null;

  public AboutAction(DominoConsole dc) {
    super("AboutAction");
    this.dc = dc;
  }

  /**
   * Handles the user's action
   */
  public void actionPerformed(ActionEvent e) {
    if (aboutBox == null) {
      JPanel mainPanel = new AboutPanel(dc);
      mainPanel.setLayout(new BorderLayout());

      aboutBox = new JDialog(dc.getFrame(), DominoConsole.getRes().getString(
          "miAboutDominoConsole"), true);
      aboutBox.getContentPane().add(mainPanel, BorderLayout.CENTER);
      mainPanel.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent event) {
          int x = event.getX();
          int y = event.getY();

          // A press inside the small region x 44–47, y 246–249 also opens the About help page; any
          // press then hides the dialog.
          if (x > 43 && x < 48 && y > 245 && y < 250)
            HelpListener.showHelp("About", dc.getFrame().getIconImage());

          aboutBox.setVisible(false);
        }
      });
    }
    aboutBox.pack();

    // Calculate right location
    Point dcLocation = dc.getLocationOnScreen();
    Dimension aboutBoxSize = aboutBox.getPreferredSize();
    Dimension screenSize = dc.getToolkit().getScreenSize();

    final int XOffset = 200;
    final int YOffset = 200;
    final int marginX = 50;
    final int marginY = 50;

    int xNewLocation = dcLocation.x + XOffset;
    int maxXPoint = xNewLocation + aboutBoxSize.width;
    int yNewLocation = dcLocation.y + YOffset;
    int maxYPoint = yNewLocation + aboutBoxSize.height;

    // Pulls the dialog back so it ends a margin inside the screen edge: with the console at
    // x=1000, a 400-wide box and a 1280-wide screen, 1200+400=1600, so x becomes
    // 1200-(320+50)=830.
    if (maxXPoint > screenSize.width)
      xNewLocation -= maxXPoint - screenSize.width + marginX;
    if (maxYPoint > screenSize.height)
      yNewLocation -= maxYPoint - screenSize.height + marginY;
    // A dialog larger than the screen can be pushed to zero or below, so it is clamped to 5 pixels
    // from the edge.
    if (xNewLocation <= 0)
      xNewLocation = 5;
    if (yNewLocation <= 0)
      yNewLocation = 5;

    aboutBox.setLocation(xNewLocation, yNewLocation);
    aboutBox.setResizable(false);
    aboutBox.show();
  }
}
