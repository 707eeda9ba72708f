package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts and text colours of the game.
 */
public final class Fonts {
    public static final Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font medium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * The small font's height, the line step of message boxes.
     */
    public static final int lineHeight = small.getHeight();
    public static final String[] softKeys = {"确定", "返回"};
    /** Text colours by colour index; index 0 is white. */
    public static final int[] colors = {0xFFFFFF, 0xFF0000, 0x00FF00, 0xFFFF00, 0x00FFFF};
    /** Line spacing by font size: small, medium, large. */
    public static final int[] lineSpacings = {20, medium.getHeight() + 4, large.getHeight() + 4};
}
