/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a full-screen Canvas
 * with the Nokia soft-key constants that the game uses. Not part of a build for a real Nokia phone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_SOFTKEY3 = -5;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
