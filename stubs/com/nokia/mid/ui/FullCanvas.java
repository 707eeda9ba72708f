/*
 * Stand-in for the Nokia UI API class of the same name, which is part of the phone's firmware and
 * not served by any registry. A FullCanvas is a Canvas that always covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks the Nokia class's key constants, such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
