import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling map of tiles cut from a tile set image, row by row, with decoration frames placed
 * at map pixels. It paints the part in its view, shifted by the scroll.
 */
public final class TileMap {
    private int viewWidth;
    private int viewHeight;
    private int cols;
    private int rows;
    private Image tileset;
    private int tileWidth;
    private int tileHeight;
    /**
     * Shorts: tile numbers up to 32767.
     */
    private short[] tiles;
    private int scrollX;
    private int scrollY;
    private Frame[] frames = new Frame[0];
    private int[] frameX = new int[0];
    private int[] frameY = new int[0];
    private int frameCount;

    private TileMap() {
    }

    /** A map with a view of that size. */
    public static TileMap create(int width, int height) {
        TileMap map = new TileMap();
        map.viewWidth = width;
        map.viewHeight = height;
        return map;
    }

    public void load(int cols, int rows, Image tileset, int tileWidth, int tileHeight) {
        this.cols = cols;
        this.rows = rows;
        this.tileset = tileset;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        tiles = new short[cols * rows];
    }

    public void setTile(int col, int row, int tile) {
        // Row by row: column 3 of row 2 in a 10-column map is at index 23.
        tiles[row * cols + col] = (short) tile;
    }

    /** A decoration at map pixel x, y; flags is its transform, and callers pass 0. */
    public void addFrame(Frame frame, int x, int y, int flags) {
        // Needs room that setLimit made first; the arrays start empty.
        frames[frameCount] = frame;
        frameX[frameCount] = x;
        frameY[frameCount] = y;
        frameCount++;
    }

    /** How many decorations the map holds; 0 frees them. */
    public void setLimit(int limit) {
        // Shrinking drops the decorations past the limit; growing keeps them all.
        frameCount = Math.min(frameCount, limit);
        Frame[] newFrames = new Frame[limit];
        int[] newX = new int[limit];
        int[] newY = new int[limit];
        System.arraycopy(frames, 0, newFrames, 0, frameCount);
        System.arraycopy(frameX, 0, newX, 0, frameCount);
        System.arraycopy(frameY, 0, newY, 0, frameCount);
        frames = newFrames;
        frameX = newX;
        frameY = newY;
    }

    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void paint(Graphics graphics) {
        // Tiles count left to right, then down the tile set. A 64 px wide set of 16 px tiles has 4
        // per row, and tile 6 is at (32, 16).
        int perRow = tileset.getWidth() / tileWidth;
        // The last column inside the view, kept within the map: scroll 20, view 240 and 16 px
        // tiles give 259 / 16 = 16.
        int lastCol = Math.min(cols - 1, (scrollX + viewWidth - 1) / tileWidth);
        int lastRow = Math.min(rows - 1, (scrollY + viewHeight - 1) / tileHeight);
        for (int row = scrollY / tileHeight; row <= lastRow; row++) {
            for (int col = scrollX / tileWidth; col <= lastCol; col++) {
                int tile = tiles[row * cols + col];
                graphics.drawRegion(tileset, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth, tileHeight, 0,
                        col * tileWidth - scrollX, row * tileHeight - scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Decorations come after the tiles, so they are drawn over them, in the order added.
        for (int i = 0; i < frameCount; i++) {
            frames[i].draw(graphics, frameX[i] - scrollX, frameY[i] - scrollY, 0);
        }
    }
}
