/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: a small working
 * replacement written on MIDP 2.0. Wraps a Graphics in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
