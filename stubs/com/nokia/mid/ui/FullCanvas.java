/*
 * Stand-in for the Nokia UI API's FullCanvas, which only the phone's own runtime provides and no
 * package registry serves. It is a MIDP Canvas that asks the host for full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
