/*
 * Draws the About image at its natural size and overlays the license string from the resources
 * near its bottom edge. The preferred size equals the image size, which sets the dialog's size
 * when packed.
 */
package lotus.domino.console;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel for displaying the About box.
 */
class AboutPanel extends JPanel {
  ImageIcon aboutimage = null;
  DominoConsole dc = null;
  String license = null;

  public AboutPanel(DominoConsole dc) {
    this.dc = dc;
    aboutimage = dc.loadImage("AboutConsole.gif", dc);
    license = DominoConsole.getRes().getString("ZZZLicense");
    setOpaque(false);
  }

  public void paint(Graphics g) {
    aboutimage.paintIcon(this, g, 0, 0);
    if (license != null) {
      Font f = new Font("Helvetica", Font.PLAIN, 12);
      g.setFont(f);
      g.setColor(ConsoleConstants.SPLASH_FONT_COLOR);
      // The baseline sits 18 pixels above the image's bottom and 25 from its left edge.
      g.drawString(license, 25, aboutimage.getIconHeight() - 16 - 2);
    }
    super.paint(g);
  }

  public Dimension getPreferredSize() {
    return new Dimension(aboutimage.getIconWidth(), aboutimage.getIconHeight());
  }
}
