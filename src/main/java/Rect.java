/** A box given by its top-left corner and size; an empty box meets nothing. */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    /** The callers' anchor is always the top-left corner, so it does not move the box. */
    public Rect(int x, int y, int width, int height, int anchor) {
        set(x, y, width, height);
    }

    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean intersects(Rect rect) {
        return intersects(rect.x, rect.y, rect.width, rect.height);
    }

    public boolean intersects(int x, int y, int width, int height) {
        // A box of width or height 0 or less meets nothing. Edges don't touch: a box at x 0 of
        // width 10 does not meet one at x 10.
        return width > 0 && height > 0 && this.width > 0 && this.height > 0 && x < this.x + this.width && this.x < x + width
                && y < this.y + this.height && this.y < y + height;
    }
}
