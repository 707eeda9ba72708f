package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The cells of the character menu's pages. A cell is x, y, w, h and what it draws: 0 a frame,
 * 1 a filled box, 2 a label, in its colour. A cell whose x is -1 is hidden; getCellX and getCellY
 * give the place it has in the layout file even then.
 */
public final class Layout {
    /** cells[page][i] = x, y, w, h, kind. */
    public static short[][][] cells;
    /**
     * The x, y read from the file, kept when a cell is hidden or moved by setCellX and setCellY.
     */
    private static short[][][] places;
    private static int[][] colors;
    private static String[][] labels;
    public static int offsetX;
    public static int offsetY;
    /** The row chosen last; a tall text scrolls from its start again when it changes. */
    public static int cursor = -1;
    /** Frames since the last key or cursor move, which scroll a text taller than its cell. */
    public static int fadeTimer;
    private static int lastTick;

    public static void load(String path) {
        try {
            DataInputStream in = new DataInputStream(Layout.class.getResourceAsStream(path));
            int pages = in.readByte();
            cells = new short[pages][][];
            places = new short[pages][][];
            colors = new int[pages][];
            labels = new String[pages][];
            for (int p = 0; p < pages; p++) {
                int count = in.readByte();
                cells[p] = new short[count][];
                places[p] = new short[count][];
                colors[p] = new int[count];
                labels[p] = new String[count];
                for (int i = 0; i < count; i++) {
                    // Cell record: x, y, w, h as shorts, kind byte, colour int, hidden flag, then
                    // a label only for kind 2.
                    short x = in.readShort();
                    short y = in.readShort();
                    cells[p][i] = new short[]{x, y, in.readShort(), in.readShort(), in.readByte()};
                    places[p][i] = new short[]{x, y};
                    colors[p][i] = in.readInt();
                    if (in.readBoolean()) {
                        // drawCell and drawText skip a cell whose x is -1.
                        cells[p][i][0] = -1;
                        cells[p][i][1] = -1;
                    }
                    // Cells of other kinds read no label, and their label stays null.
                    if (cells[p][i][4] == 2) {
                        labels[p][i] = in.readUTF();
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static short[] cellRect(int page, int i) {
        return cells[page][i];
    }

    public static int cellHeight(int page, int i) {
        return cells[page][i][3];
    }

    public static short[][] getRects(short page) {
        return cells[page];
    }

    public static short getCellX(int page, int i) {
        return places[page][i][0];
    }

    public static short getCellY(int page, int i) {
        return places[page][i][1];
    }

    public static void setCellX(int page, int i, short x) {
        cells[page][i][0] = x;
    }

    public static void setCellY(int page, int i, short y) {
        cells[page][i][1] = y;
    }

    public static void setCursor(int row) {
        // Choosing the same row again keeps the text scrolling.
        if (row != cursor) {
            cursor = row;
            fadeTimer = 0;
        }
    }

    public static void drawCell(Graphics g, int page, int i) {
        short[] c = cells[page][i];
        if (c[0] == -1) {
            return;
        }
        // offsetX and offsetY shift every cell of the page alike.
        int x = c[0] - offsetX;
        int y = c[1] - offsetY;
        g.setColor(colors[page][i]);
        if (c[4] == 1) {
            g.fillRect(x, y, c[2], c[3]);
        } else if (c[4] == 2) {
            g.setFont(Fonts.small);
            // Centred across the cell and, for one line of the small font, centred in its height.
            g.drawString(labels[page][i], x + c[2] / 2, y + (c[3] - Fonts.lineHeight) / 2,
                    Graphics.HCENTER | Graphics.TOP);
        } else {
            // drawRect covers w+1 by h+1 pixels, so the -1 keeps the frame within w by h.
            g.drawRect(x, y, c[2] - 1, c[3] - 1);
        }
    }

    /** Marks a cell as chosen, moved by offset (x, y) when given. */
    public static void drawCursor(Graphics g, int page, int i, short[] offset) {
        short[] c = cells[page][i];
        int x = c[0] - offsetX + (offset == null ? 0 : offset[0]);
        int y = c[1] - offsetY + (offset == null ? 0 : offset[1]);
        g.setColor(0xFFCC00);
        g.fillRect(x, y, c[2], c[3]);
    }

    /** Draws text wrapped in a cell; the key names the text and is not needed to draw it. */
    public static void drawText(Graphics g, String text, int page, int i, int anchor, int color,
                                int outline, int key) {
        short[] c = cells[page][i];
        if (c[0] != -1) {
            drawIn(g, text, new Rect(c[0] - offsetX, c[1] - offsetY, c[2], c[3]), anchor, color, outline);
        }
    }

    public static void drawTextRect(Graphics g, String text, Rect r, int color, int outline, int key) {
        drawIn(g, text, r, 0, color, outline);
    }

    private static void drawIn(Graphics g, String text, Rect r, int anchor, int color, int outline) {
        // Counts by DialogBox.tick, so fadeTimer rises once a tick however many texts are drawn.
        if (lastTick != DialogBox.tick) {
            lastTick = DialogBox.tick;
            fadeTimer++;
        }
        // At least one line, even in a cell shorter than a line.
        int shown = Math.max(1, r.h / Fonts.lineHeight);
        int lines = TextBox.wrap(text, r.w).length;
        int first = lines > shown ? fadeTimer / 15 % (lines - shown + 1) : 0;
        TextBox.drawWrapped(g, text, first, r.x, r.y, r.w, r.h, anchor, color, outline);
    }

    /** Draws a short text in a cell at an anchor, in the colour set on g. */
    public static void drawStatText(Graphics g, short[] cell, String text, int anchor) {
        // HCENTER moves x to the middle of the cell and BOTTOM moves y to its bottom edge; other
        // anchors keep the top left.
        int x = cell[0] - offsetX + ((anchor & Graphics.HCENTER) != 0 ? cell[2] / 2 : 0);
        int y = cell[1] - offsetY + ((anchor & Graphics.BOTTOM) != 0 ? cell[3] : 0);
        g.drawString(text, x, y, anchor);
    }
}
