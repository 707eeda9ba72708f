package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped inside a box, '&' breaking a line.
 */
public final class TextBox {
    /** The lines of text wrapped to a width. */
    public static String[] wrap(String text, int width) {
        return Draw.wrapText(text.replace('&', '|'), Fonts.small, width);
    }

    /**
     * Draws the lines from firstLine on that fit in the box; anchor bit HCENTER centres them.
     */
    public static void drawWrapped(Graphics g, String text, int firstLine, int x, int y, int w, int h,
                                   int anchor, int color, int outline) {
        String[] lines = wrap(text, w);
        g.setFont(Fonts.small);
        boolean centred = (anchor & Graphics.HCENTER) != 0;
        // Stops at the first line whose bottom would pass the box, so overflow is cut off rather
        // than drawn. Lines before firstLine are skipped for scrolling.
        for (int i = firstLine, top = y; i < lines.length && top + Fonts.lineHeight <= y + h; i++) {
            // Left-aligned text starts 2 pixels in from the box edge.
            Draw.drawOutlinedString(g, lines[i], centred ? x + w / 2 : x + 2, top,
                    centred ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP, color, outline);
            top += Fonts.lineHeight;
        }
    }
}
