/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a small working
 * replacement written on MIDP 2.0. A Canvas that runs full-screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
