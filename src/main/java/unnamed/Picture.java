package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image under /img/ that is loaded when first needed and can be dropped to free memory.
 */
public final class Picture {
    private final String name;
    private Image image;

    public Picture(String name) {
        this.name = name;
    }

    public Image get() {
        if (image == null) {
            image = Draw.loadImage(name);
        }
        return image;
    }

    public void release() {
        // Only the reference goes; get loads the image again on next use.
        image = null;
    }
}
