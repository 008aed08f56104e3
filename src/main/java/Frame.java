import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A region of an image, drawn at an offset from the point given. A frame of width 0 draws
 * nothing and has an empty box.
 */
public final class Frame {
    public int width;
    public int height;
    private final Image image;
    private final int sourceX;
    private final int sourceY;
    private final int offsetX;
    private final int offsetY;

    Frame(Image image, int sourceX, int sourceY, int width, int height, int offsetX, int offsetY) {
        this.image = image;
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** flags is the MIDP transform of the region; callers pass 0. */
    public void draw(Graphics graphics, int x, int y, int flags) {
        // Only frames with a width draw; an empty one still gives getBounds a box, which meets
        // nothing.
        if (width > 0) {
            // Point (50, 60) with offset (-8, -16) puts the region's top-left corner at (42, 44).
            graphics.drawRegion(image, sourceX, sourceY, width, height, flags, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void getBounds(Rect rect, int x, int y, int flags) {
        // flags does not change the box.
        rect.set(x + offsetX, y + offsetY, width, height);
    }
}
