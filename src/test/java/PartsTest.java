/*
 * Unit checks of the pieces the levels use: Sprite timing and follow-ups over a FrameSet,
 * frame-relative boxes and overlap, key taps, the level reader's callback order, and TextPainter
 * wrapping. The sprite helper gives each test a fresh sprite with three animations, so no state
 * carries over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The rules the levels rest on: animations, boxes, key taps, the level reader and wrapping. */
public class PartsTest {
    /**
     * Each test frame has no image and is 10 pixels high; only width and the two offsets vary.
     */
    private static Frame frame(int width, int offsetX, int offsetY) {
        return new Frame(null, 0, 0, width, 10, offsetX, offsetY);
    }

    /** Animation 0 runs once into 1, 1 runs once and ends, 2 loops; each step: frame, ms, dx, dy. */
    private static Sprite sprite() {
        FrameSet set = new FrameSet(new int[] {0, 0, 1, 1, 0, 200, 3, 0, 1, 0, -1, 1, 1, 300, 0, 0, 2, 1, -1, 2, 0, 100, 0, 0, 2, 100, 5, -5});
        set.frames = new Frame[] {frame(10, 0, 0), frame(20, 5, -5), frame(0, 0, 0)};
        Sprite sprite = new Sprite();
        sprite.frameSet = set;
        return sprite;
    }

    @Test
    public void oneShotMovesToItsFollowUpKeepingStateThenEnds() {
        Sprite sprite = sprite();
        sprite.setAnimation(0);
        // The first step lasts 200 ms, so 150 ms leaves 50 on the timer.
        assertTrue(sprite.update(150));
        assertEquals(50, sprite.getTimer());
        assertEquals(3, sprite.getDx());
        // The 100 ms spill over by 50 into animation 1, whose 300 ms step keeps 250; state stays 0
        // because a follow-up leaves it alone, while setAnimation(2) below sets it to 2.
        assertTrue(sprite.update(100));
        assertEquals(1, sprite.getAnimation());
        assertEquals(0, sprite.state);
        assertEquals(250, sprite.getTimer());
        // Once the one-shot follow-up ends, update returns false and keeps doing so.
        assertFalse(sprite.update(300));
        assertEquals(0, sprite.getTimer());
        assertFalse(sprite.update(10));
        sprite.setAnimation(2);
        assertEquals(2, sprite.state);
        // Two 100 ms steps loop: 1150 ms is five 200 ms rounds plus 150, which lands in the second
        // step with dy -5.
        assertTrue(sprite.update(1150));
        assertEquals(-5, sprite.getDy());
    }

    @Test
    public void boxesFollowTheCurrentFrameAndAnEmptyOneMeetsNothing() {
        Sprite sprite = sprite();
        sprite.setAnimation(1);
        sprite.setX(100);
        sprite.setY(50);
        Rect box = new Rect();
        sprite.getBounds(box);
        // Frame 1 is offset by 5 and -5 and is 20 wide and 10 high, so the box spans x 105 to 124
        // and y 45 to 54; x 125 is just outside.
        assertEquals(105, box.x);
        assertEquals(45, box.y);
        assertTrue(sprite.containsPoint(124, 49));
        assertFalse(sprite.containsPoint(125, 45));
        assertTrue(sprite.overlaps(new Rect(124, 49, 3, 3, 3)));
        Sprite other = sprite();
        other.setAnimation(2);
        other.setX(100);
        other.setY(50);
        assertTrue(other.collidesWith(sprite));
        // After 100 ms the other sprite shows its zero-width frame, and an empty box meets nothing
        // from either side.
        other.update(100);
        assertFalse(other.collidesWith(sprite));
        assertFalse(sprite.collidesWith(other));
    }

    @Test
    public void aTapReleasedBeforeTheNextFrameCountsOnce() throws Exception {
        Emulator game = Emulator.toMainMenu(false);
        game.display.keyPressed(Emulator.DOWN);
        game.display.keyReleased(Emulator.DOWN);
        // Pressing and releasing before sync must still move the highlight one row, from 13 to 14.
        game.sync();
        game.frames(3);
        assertEquals(14, game.canvas.menuIndex);
    }

    @Test
    public void levelReaderCallsBackInOrderWithEachObjectsFields() throws Exception {
        Emulator game = Emulator.toMainMenu(false);
        StringBuffer calls = new StringBuffer();
        new BaseCanvas(game.midlet) {
            public void updateFrame() {
            }

            public void paintFrame(Graphics graphics) {
            }

            public void setTileset(int imageId, int tileWidth, int tileHeight) {
                calls.append("view ").append(imageId).append(' ').append(tileWidth).append(' ').append(tileHeight);
            }

            public void setLevelSize(int cols, int rows) {
                calls.append(", size ").append(cols).append(' ').append(rows);
            }

            public void placeTile(int column, int row, int tile) {
                calls.append(", ").append(column).append(row).append(' ').append(tile);
            }

            public void allocateLevelArrays(int type, int count) {
                calls.append(", type ").append(type).append(' ').append(count);
            }

            public void addLevelObject(int type, int x, int y) {
                calls.append(", ").append(x).append(' ').append(y).append(' ').append(readObjectField(type));
            }
        }.loadBlock(0);
        // Tiles come column by column within each row (00, 10, 01, 11), and objects come by type,
        // each block announced by allocateLevelArrays with its count before its objects.
        assertEquals("view 7 4 2, size 2 2, 00 1, 10 2, 01 3, 11 -4, type 0 2, 5 6 0, -7 8 0, type 3 1, 9 10 11", calls.toString());
    }

    @Test
    public void textWrapsAtSpacesToItsWidth() {
        Frame[] glyphs = new Frame[95];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = frame(6, 0, 0);
        }
        TextPainter painter = new TextPainter(null);
        // With 6-pixel glyphs "aa bb" fills exactly 30, so "cc" wraps to a second line.
        painter.setFont(Font.create(glyphs), "aa bb cc", 30);
        assertEquals(2, painter.getLineCount());
        assertEquals(30, painter.width);
        assertEquals(10, painter.getLineHeight());
        painter.setFont(Font.create(glyphs), "abcdefgh ij", 30);
        assertEquals(2, painter.getLineCount());
        // "abcdefgh" is 8 glyphs, 48 pixels, and is kept whole, so the painter's width grows past
        // 30 to 48.
        assertEquals(48, painter.width);
    }
}
