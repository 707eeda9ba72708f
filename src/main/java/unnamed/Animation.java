package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Frames cut from one image, side by side in rows, and actions that play lists of those frames.
 * A frame is drawn with its anchor point at the given place.
 */
public final class Animation {
    private final Picture picture;
    private final int width;
    private final int height;
    private final int anchorX;
    private final int anchorY;
    /** The frame indexes of each action. */
    public final byte[][] actions;

    public Animation(Picture picture, int width, int height, int anchorX, int anchorY, byte[][] actions) {
        this.picture = picture;
        this.width = width;
        this.height = height;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.actions = actions;
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        javax.microedition.lcdui.Image image = picture.get();
        // When the picture gives no image, nothing is drawn for this frame.
        if (image == null) {
            return;
        }
        // Frames run left to right, then down: in a 96-wide image of 32-wide frames, frame 4 is at
        // column 1, row 1.
        int columns = image.getWidth() / width;
        g.drawRegion(image, frame % columns * width, frame / columns * height, width, height, 0,
                x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
    }

    public int getHeight() {
        return height;
    }

    public void release() {
        picture.release();
    }
}
