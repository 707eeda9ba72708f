package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers, text layout and the integer geometry of the game.
 */
public final class Draw {
    /** sin of 0..90 degrees, scaled by 1024. */
    private static final int[] SIN = new int[91];
    private static final Random rnd = new Random();

    static {
        for (int a = 0; a <= 90; a++) {
            // Adding 0.5 rounds, e.g. 30 degrees gives 512.
            SIN[a] = (int) (Math.sin(Math.toRadians(a)) * 1024 + 0.5);
        }
    }

    /** Loads /img/name.png, or gives null when it is missing. */
    public static Image loadImage(String name) {
        try {
            // Any failure, not only a missing file, gives null.
            return Image.createImage("/img/" + name + ".png");
        } catch (Exception e) {
            System.out.println("no image " + name);
            return null;
        }
    }

    /** Draws a string with a one-pixel outline; an outline of -1 draws none. */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color,
                                          int outline) {
        // Four copies shifted one pixel in the outline colour, then the text on top.
        if (outline >= 0) {
            g.setColor(outline);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Draws lines 20 pixels apart on the screen. */
    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedString(GameMain.screenGraphics, lines[i], x, y + 20 * i, anchor, color, outline);
        }
    }

    /**
     * A box in the middle of the screen with the text wrapped inside, and the soft key labels
     * (null for none). A background of -1 leaves the box unfilled.
     */
    public static void drawMessageBox(Graphics g, String text, String left, String right, int color,
                                      int background) {
        g.setFont(Fonts.small);
        // Wraps to 180 of the box's 200 pixels, leaving 10 on each side.
        String[] lines = wrapText(text, Fonts.small, 180);
        int h = lines.length * Fonts.lineHeight + 16;
        // Centres the box on row 160, with 8 pixels of padding above and below the lines.
        int y = 160 - h / 2;
        if (background >= 0) {
            g.setColor(background);
            g.fillRect(20, y, 200, h);
        }
        g.setColor(color);
        g.drawRect(20, y, 199, h - 1);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 120, y + 8 + i * Fonts.lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        GameMain.drawSoftKeys(g, left == null ? "" : left, right == null ? "" : right);
    }

    /** Breaks text into lines no wider than width; '|' starts a new line. */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '|') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(ch);
            // i > start keeps at least one character on each line, so a character wider than width
            // still gets through.
            if (lineWidth + w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        // The rest is always added: empty text gives one empty line, and a trailing '|' an empty
        // last line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Covers a rectangle with a translucent colour given as 0xAARRGGBB. */
    public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        // One row drawn h times with alpha on, so the top byte blends it over what is there.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /** The angle in degrees (0..359, y growing downward) of the vector dx, dy. */
    public static int angleOf(int dx, int dy) {
        int d = distance(dx, dy);
        if (d == 0) {
            return 0;
        }
        // The sine of the angle, scaled by 1024, then the largest table angle not above it; e.g.
        // dx 3, dy 4 gives d 5, s 819, 53 degrees.
        int s = (int) ((long) Math.abs(dy) * 1024 / d);
        int a = 0;
        while (a < 90 && SIN[a + 1] <= s) {
            a++;
        }
        // Mirrors into the quadrant given by the signs; dy < 0 points up the screen.
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        return a % 360;
    }

    private static int sin(int angle) {
        // Brings any angle, negatives included, into 0..359.
        angle = (angle % 360 + 360) % 360;
        if (angle <= 90) {
            return SIN[angle];
        } else if (angle <= 180) {
            return SIN[180 - angle];
        } else if (angle <= 270) {
            return -SIN[angle - 180];
        }
        return -SIN[360 - angle];
    }

    public static int cosScale(int value, int angle) {
        // cos a is sin(a + 90); the division truncates toward zero.
        return value * sin(angle + 90) / 1024;
    }

    public static int sinScale(int value, int angle) {
        return value * sin(angle) / 1024;
    }

    public static int distance(int dx, int dy) {
        // Doubles keep large squares from overflowing int; the result is rounded down.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** Draws text centred in a box. */
    public static void drawTextInBox(Graphics g, String text, int x, int y, int w, int h, int color,
                                     int outline) {
        drawOutlinedString(g, text, x + w / 2, y + (h - g.getFont().getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP, color, outline);
    }

    /** Whether two rectangles given as left, top, right, bottom overlap. */
    public static boolean intersects(short[] a, short[] b) {
        // Edges are inclusive, so boxes sharing only a border row or column overlap.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** Draws digits from a strip of 10 glyphs side by side, from x = rect[1], y = rect[2]. */
    public static void drawDigits(Graphics g, Image strip, String digits, int[] rect) {
        int w = strip.getWidth() / 10;
        int h = strip.getHeight();
        for (int i = 0; i < digits.length(); i++) {
            // Expects only the characters 0 to 9; rect[0] and rect[3] are not used.
            g.drawRegion(strip, (digits.charAt(i) - '0') * w, 0, w, h, 0, rect[1] + i * w, rect[2], 0);
        }
    }

    /** A random number from min to max inclusive. */
    public static int random(int min, int max) {
        // nextInt % n lies in -(n-1)..n-1, so its absolute value stays in 0..n-1.
        return min + Math.abs(rnd.nextInt() % (max - min + 1));
    }
}
