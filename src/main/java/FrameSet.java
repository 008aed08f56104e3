/**
 * A sprite's animations, read from a frame-set file: per animation its number, whether it loops,
 * the animation that follows it (-1 for none) and its steps, each a frame, a duration in ms and a
 * step dx, dy. The frames are set by whoever loads it.
 */
public final class FrameSet {
    public Frame[] frames;
    /** Per animation: frame, ms, dx, dy of each step. */
    final int[][] steps;
    final boolean[] loops;
    final int[] next;

    FrameSet(int[] data) {
        int count = 0;
        // Each animation takes 4 header ints plus 4 per step: 3 steps take 16. Sizing to the
        // highest number + 1 lets animations come in any order; numbers left out keep null steps.
        for (int at = 0; at < data.length; at += 4 + 4 * data[at + 3]) {
            count = Math.max(count, data[at] + 1);
        }
        steps = new int[count][];
        loops = new boolean[count];
        next = new int[count];
        for (int at = 0; at < data.length; at += 4 + 4 * data[at + 3]) {
            int animation = data[at];
            loops[animation] = data[at + 1] != 0;
            next[animation] = data[at + 2];
            steps[animation] = new int[4 * data[at + 3]];
            System.arraycopy(data, at + 4, steps[animation], 0, steps[animation].length);
        }
    }
}
