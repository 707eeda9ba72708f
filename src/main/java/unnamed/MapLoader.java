package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the level being played: a ground layer and an object layer of 16-pixel tiles.
 * A tile on the object layer (any but 0) blocks walking.
 */
public final class MapLoader {
    public static final int TILE = 16;
    /** The tile images, tile n from /img/tile<n>.png. */
    public static Image[] cache;
    private static MapLoader instance;
    /** Size in pixels. */
    public int width;
    public int height;
    private int columns;
    private int rows;
    private byte[][] tiles;

    public static MapLoader getInstance() {
        if (instance == null) {
            instance = new MapLoader();
        }
        return instance;
    }

    /** Reads one level's map from a file of maps: a level count, then per level the column and
     * row counts and both layers row by row. */
    public void load(int level, String path) {
        try {
            // Levels before the wanted one are read in full only to skip them; the loop stops at
            // the wanted level.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                int c = in.readShort();
                int r = in.readShort();
                // c * r bytes per layer: the tile at (column, row) is at row * c + column.
                byte[][] layers = new byte[2][c * r];
                in.readFully(layers[0]);
                in.readFully(layers[1]);
                if (i == level) {
                    columns = c;
                    rows = r;
                    tiles = layers;
                    break;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the level is not in the file, the size of the map held before stays.
        width = columns * TILE;
        height = rows * TILE;
    }

    public void setTile(int layer, int column, int row, int tile) {
        tiles[layer][row * columns + column] = (byte) tile;
        GameMain.mapDirty = true;
    }

    /** Whether the pixel x, y cannot be walked on. */
    public boolean isSolid(int x, int y) {
        // Everything outside the map is solid, so nothing walks off it.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return true;
        }
        // Pixel to tile: pixel 40, 20 is column 2, row 1.
        return tiles[1][y / TILE * columns + x / TILE] != 0;
    }

    /** Draws both layers of a tile; places outside the map stay black. */
    public void drawTile(Graphics g, int column, int row, int x, int y) {
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            g.setColor(0);
            g.fillRect(x, y, TILE, TILE);
            return;
        }
        if (cache == null) {
            // Holds tiles 0..15; a tile number outside that range throws.
            cache = new Image[16];
        }
        for (int layer = 0; layer < 2; layer++) {
            int tile = tiles[layer][row * columns + column];
            // The ground layer is always drawn; object tile 0 is empty and skipped.
            if (layer == 0 || tile != 0) {
                if (cache[tile] == null) {
                    cache[tile] = Draw.loadImage("tile" + tile);
                }
                g.drawImage(cache[tile], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void release(boolean all) {
        tiles = null;
        // With all set the tile images go too; otherwise they stay for the next map.
        if (all) {
            cache = null;
        }
    }
}
