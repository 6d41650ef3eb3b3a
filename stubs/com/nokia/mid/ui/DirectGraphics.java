/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: a small working
 * replacement written on MIDP 2.0. Draws an image flipped through Graphics.drawRegion:
 * manipulation 0x2000 flips it horizontally, 0x4000 vertically.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Only the flip bits count; Nokia's class also rotates.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean h = (manipulation & 0x2000) != 0;
        boolean v = (manipulation & 0x4000) != 0;
        int transform = h ? (v ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180
                : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR)
                : (v ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180
                : javax.microedition.lcdui.game.Sprite.TRANS_NONE);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
