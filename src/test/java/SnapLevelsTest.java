/*
 * Drives the animated title and menus, levels 1 and 2, their end screens and the pause list
 * through the Emulator. The boxX helper packs a sprite's box into y * 1000 + x, so a box at (105,
 * 45) gives 45105 and a single inequality catches movement on either axis. Level tests press FIRE
 * to start, snap pieces through the harness, then check counts, best scores, unlocked levels and
 * states.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu animations, levels 1 and 2, their results and the pause list. */
public class SnapLevelsTest {
    private static int boxX(Sprite sprite) {
        Rect box = new Rect();
        sprite.getBounds(box);
        return box.y * 1000 + box.x;
    }

    @Test
    public void titleScreenAndMenusAnimate() throws Exception {
        Emulator game = Emulator.start();
        // The title state is awaited for up to 120 frames.
        game.until(() -> GameCanvas.gameState == 1, 120);
        int behind = boxX(game.canvas.menuSpriteB);
        game.frames(5);
        assertNotEquals(behind, boxX(game.canvas.menuSpriteB));
        game.press(Emulator.SOFT_RIGHT);
        int title = boxX(game.canvas.menuSpriteA);
        game.frames(4);
        assertNotEquals(title, boxX(game.canvas.menuSpriteA));
    }

    @Test
    public void levelOneSnapsSixPiecesAndUnlocksLevelTwo() throws Exception {
        Emulator game = Emulator.atLevel(1);
        GameCanvas canvas = game.canvas;
        game.press(Emulator.FIRE);
        assertFalse(canvas.waitingStart);
        // The digit keys '6' and '2' move the cursor, leaving it at (100, 101).
        game.press('6');
        game.press('2');
        assertEquals(100, canvas.cursorX);
        assertEquals(101, canvas.cursorY);
        game.frames(18);
        // After 18 frames level one's clock shows 58, while level two below shows 59 after 20
        // frames.
        assertEquals(58, canvas.timeLeft);
        game.snapPieces(1);
        assertEquals(1, canvas.matchCount);
        // Each snap records its piece type as lastChoice - 3 in placedTypes.
        assertEquals(canvas.lastChoice - 3, canvas.placedTypes[0]);
        game.snapPieces(6);
        game.settle();
        assertEquals(15, GameCanvas.gameState);
        // The best score is 600 after six snaps here and 700 after seven in level two, 100 a
        // match.
        assertEquals(600, GameCanvas.bestScores[0]);
        game.press(Emulator.FIRE);
        assertEquals(2, GameCanvas.unlockedLevels);
        // Finishing the level writes record 0 as well as unlocking level 2.
        assertTrue(BaseCanvas.openRecord(0) != null);
        assertEquals(25, GameCanvas.gameState);
        assertEquals(1, GameCanvas.gameMode);
    }

    @Test
    public void twoMissesEndLevelOneAndRetryReplaysIt() throws Exception {
        Emulator game = Emulator.atLevel(1);
        GameCanvas canvas = game.canvas;
        game.press(Emulator.FIRE);
        game.frames(5);
        // FIRE with nothing lined up records -1 as a miss.
        game.press(Emulator.FIRE);
        assertEquals(-1, canvas.placedTypes[0]);
        game.settle();
        game.press(Emulator.FIRE);
        game.settle();
        assertEquals(16, GameCanvas.gameState);
        assertFalse(canvas.timedOut);
        game.press(Emulator.SOFT_LEFT);
        assertEquals(14, GameCanvas.gameState);
        // The retry clears placedCount before the level starts again.
        assertEquals(0, canvas.placedCount);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.settle();
        game.press(Emulator.FIRE);
        game.settle();
        assertEquals(16, GameCanvas.gameState);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void levelOneClockRunningOutWithFewPicksIsTimeOver() throws Exception {
        Emulator game = Emulator.atLevel(1);
        game.press(Emulator.FIRE);
        // Without snaps the clock runs out within 620 frames, reaching state 16 with timedOut set.
        game.until(() -> GameCanvas.gameState != 14, 620);
        assertEquals(16, GameCanvas.gameState);
        assertTrue(game.canvas.timedOut);
    }

    @Test
    public void levelTwoWinsWithMoreThanSixPicksWhenItsSlowerClockRunsOut() throws Exception {
        Emulator game = Emulator.atLevel(2);
        GameCanvas canvas = game.canvas;
        game.press(Emulator.FIRE);
        game.frames(20);
        assertEquals(59, canvas.timeLeft);
        game.snapPieces(7);
        assertEquals(7, canvas.matchCount);
        // Level two ends only by its clock, up to 1300 frames here, with one more frame for state
        // 17 to show.
        game.until(() -> GameCanvas.gameState != 14, 1300);
        game.frames(1);
        assertEquals(17, GameCanvas.gameState);
        assertEquals(700, GameCanvas.bestScores[1]);
        game.press(Emulator.FIRE);
        assertEquals(3, GameCanvas.unlockedLevels);
        assertEquals(25, GameCanvas.gameState);
        assertEquals(2, GameCanvas.gameMode);
    }

    @Test
    public void pauseListContinuesTogglesSoundAndQuits() throws Exception {
        Emulator game = Emulator.atLevel(1);
        game.press(Emulator.FIRE);
        game.frames(25);
        int clock = game.canvas.timeLeft;
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(13, GameCanvas.gameState);
        game.frames(30);
        game.press(Emulator.FIRE);
        assertEquals(14, GameCanvas.gameState);
        // The thirty paused frames did not run the clock.
        assertEquals(clock, game.canvas.timeLeft);
        game.press(Emulator.SOFT_RIGHT);
        // DOWN and FIRE in the pause list toggle sound.
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertTrue(GameCanvas.soundOn);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(26, GameCanvas.gameState);
        game.press(Emulator.SOFT_LEFT);
        assertEquals(3, GameCanvas.gameState);
    }
}
