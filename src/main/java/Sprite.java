import javax.microedition.lcdui.Graphics;

/**
 * A sprite playing one animation of its frame set. setAnimation(n) restarts animation n and sets
 * state and animation to n. A looping animation starts over; a one-shot with a follow-up moves on
 * to it (animation becomes the follow-up, state keeps the one set); a one-shot without one ends,
 * holding its last frame.
 */
public final class Sprite {
    public FrameSet frameSet;
    /**
     * setX and setY keep the low 16 bits: 40000 becomes -25536.
     */
    public short x;
    public short y;
    public int state;
    public int animation;
    private int step;
    private int time;
    private boolean ended;
    private final Rect box = new Rect();

    public void setAnimation(int animation) {
        state = animation;
        this.animation = animation;
        step = 0;
        time = 0;
        ended = false;
    }

    public int getAnimation() {
        return animation;
    }

    public void setX(int x) {
        this.x = (short) x;
    }

    public void setY(int y) {
        this.y = (short) y;
    }

    /** Advances by dt ms; false once the animation has ended with no follow-up. */
    public boolean update(int dt) {
        if (ended) {
            return false;
        }
        int[] steps = frameSet.steps[animation];
        time += dt;
        // One call can pass several steps. With steps of 100 ms, time 0 and dt 250, it ends on
        // step 2 with 50 ms spent.
        while (time >= steps[step * 4 + 1]) {
            time -= steps[step * 4 + 1];
            step++;
            if (step * 4 < steps.length) {
                continue;
            }
            if (frameSet.loops[animation]) {
                step = 0;
                continue;
            }
            if (frameSet.next[animation] < 0) {
                // Back to the last step, so frame() and getDx stay in range.
                step--;
                ended = true;
                return false;
            }
            // The follow-up takes over; state keeps the animation that was set.
            animation = frameSet.next[animation];
            steps = frameSet.steps[animation];
            step = 0;
        }
        return true;
    }

    /** The time left in the playing animation; 0 once it has ended. */
    public int getTimer() {
        if (ended) {
            return 0;
        }
        int[] steps = frameSet.steps[animation];
        // Starts at minus the time spent in the current step. With steps of 100 and 200 ms, at
        // step 0 after 30 ms: 270. Follow-ups are not counted.
        int left = -time;
        for (int i = step * 4; i < steps.length; i += 4) {
            left += steps[i + 1];
        }
        return left;
    }

    public int getDx() {
        return frameSet.steps[animation][step * 4 + 2];
    }

    public int getDy() {
        return frameSet.steps[animation][step * 4 + 3];
    }

    /** Width of frame i of the playing animation. */
    public int getWidth(int i) {
        // i is a step of the playing animation, and the width is that of its frame.
        return frameSet.frames[frameSet.steps[animation][i * 4]].width;
    }

    public int getHeight(int i) {
        return frameSet.frames[frameSet.steps[animation][i * 4]].height;
    }

    private Frame frame() {
        return frameSet.frames[frameSet.steps[animation][step * 4]];
    }

    public void paint(Graphics graphics) {
        frame().draw(graphics, x, y, 0);
    }

    /** The current frame's box at (x, y) with its offset. */
    public void getBounds(Rect rect) {
        frame().getBounds(rect, x, y, 0);
    }

    public boolean collidesWith(Sprite sprite) {
        getBounds(box);
        // Each sprite fills its own box, so the two do not overwrite each other.
        sprite.getBounds(sprite.box);
        return box.intersects(sprite.box);
    }

    public boolean containsPoint(int x, int y) {
        getBounds(box);
        // The point is a 1x1 box.
        return box.intersects(x, y, 1, 1);
    }

    public boolean overlaps(Rect rect) {
        getBounds(box);
        return box.intersects(rect);
    }
}
