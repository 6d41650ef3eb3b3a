package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hud {
  public int index;
  private int cancelIcon;
  public int okCommand = 0;
  public int cancelCommand = 0;
  private boolean visible = true;
  public Label background = null;
  public Label foreground = null;
  private int fillColor;

  /**
   * A MenuList foreground receives this Hud as its selection.
   */
  Hud(int i, Label back, Label front, int ok, int cancel, int icon) {
    index = i;
    background = back;
    foreground = front;
    okCommand = ok;
    cancelCommand = cancel;
    cancelIcon = icon;
    fillColor = -1;
    if (foreground instanceof MenuList) {
      ((MenuList) foreground).hud = this;
    }
  }

  public final void setEnabled(boolean cleanBackground) {
    visible = false;
  }

  public final void setFillColor(int color) {
    fillColor = color;
  }

  /**
   * The background image is drawn while visible. After hide, the screen is filled only if a colour
   * other than -1 was set. Softkey images are anchored to the lower corners.
   */
  public final void draw(Graphics g) {
    if (visible) {
      g.drawImage(MenuController.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else if (fillColor != -1) {
      g.setColor(fillColor);
      g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
    }
    if (background != null) {
      background.paint(g);
    }
    if (foreground != null) {
      foreground.paint(g);
    }
    if (okCommand != 0) {
      g.drawImage(MenuController.instance.lskImage, 0, GameCanvas.canvasHeight,
          Graphics.BOTTOM | Graphics.LEFT);
    }
    if (cancelCommand != 0) {
      // cancelIcon 0 draws rskImage, 1 draws noImage, and any other value draws nothing.
      if (cancelIcon == 0) {
        g.drawImage(MenuController.instance.rskImage, GameCanvas.canvasWidth, GameCanvas.canvasHeight,
            Graphics.BOTTOM | Graphics.RIGHT);
      } else if (cancelIcon == 1) {
        g.drawImage(MenuController.instance.noImage, GameCanvas.canvasWidth, GameCanvas.canvasHeight,
            Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }
}
