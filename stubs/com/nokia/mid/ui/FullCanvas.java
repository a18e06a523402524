/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a full-screen Canvas.
 * Not part of a build for a real Nokia phone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
