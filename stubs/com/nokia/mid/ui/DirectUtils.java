/*
 * Stand-in for the Nokia UI API class of the same name (part of the phone's firmware): it hands
 * out the DirectGraphics view of a Graphics object.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    /**
     * Ignores g, unlike Nokia's, whose result draws onto g.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics() {
        };
    }
}
