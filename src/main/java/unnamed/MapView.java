package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the map through a buffer that holds the tiles under the screen. The buffer is redrawn
 * only when the view crosses a tile or the map changed.
 */
public final class MapView {
    private static Image buffer;
    private static int bufferColumn;
    private static int bufferRow;
    public MapLoader map;

    public MapView(MapLoader loader) {
        map = loader;
    }

    /** Drops the buffer, so that the next update draws it anew. */
    public static void reset() {
        buffer = null;
    }

    public void update(int viewX, int viewY, boolean dirty) {
        int column = viewX / MapLoader.TILE;
        int row = viewY / MapLoader.TILE;
        if (buffer == null) {
            // 16 by 21 tiles of 16 pixels, the size drawn by the loop below.
            buffer = Image.createImage(256, 336);
            dirty = true;
        }
        // Moving within one tile does not redraw; draw shifts the buffer instead.
        if (dirty || column != bufferColumn || row != bufferRow) {
            bufferColumn = column;
            bufferRow = row;
            Graphics g = buffer.getGraphics();
            for (int r = 0; r < 21; r++) {
                for (int c = 0; c < 16; c++) {
                    map.drawTile(g, column + c, row + r, c * MapLoader.TILE, r * MapLoader.TILE);
                }
            }
        }
    }

    public void draw(Graphics g, int viewX, int viewY) {
        if (buffer != null) {
            // The buffer is placed back by viewX's remainder in its tile: viewX 37 draws it at x
            // -5.
            g.drawImage(buffer, bufferColumn * MapLoader.TILE - viewX, bufferRow * MapLoader.TILE - viewY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
