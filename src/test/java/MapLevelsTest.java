/*
 * Drives levels 3 and 4 through the Emulator harness, which presses keys and steps frames, then
 * reads GameCanvas fields and painted pixels. Each test builds its own Emulator with atLevel and
 * presses FIRE before play begins. Level 3 tests check the scrolling camera, the arrows toward an
 * off-screen target and the chain of states after winning or missing. Level 4 tests check the
 * people's walks and the checkpoint table. The last test edits that table and the random source
 * directly so a scan has only one checkpoint left to find.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Levels 3 and 4: the scrolling maps, their level blocks, the target and the four people. */
public class MapLevelsTest {
    @Test
    public void levelThreeFindsTheTargetOnTheMapAndWins() throws Exception {
        Emulator game = Emulator.atLevel(3);
        GameCanvas canvas = game.canvas;
        // The map must exceed 240 by 300 pixels before the scroll checks below can depend on it.
        assertTrue(GameCanvas.mapPixelWidth > 240 && GameCanvas.mapPixelHeight > 300);
        game.press(Emulator.FIRE);
        game.hold(Emulator.RIGHT, 12);
        // The camera must have moved so the tree's sampled column moves with it: with cameraX 20
        // the sample is taken at 220 - 20 + 12 = 212, the middle of its 24-pixel width.
        assertTrue(canvas.cameraX > 0);
        // a tree of the map (decoration 2 at 220, 90: 24x32 above its point) moves with the scroll
        assertEquals(0x43A047, Emulator.pixel(220 - canvas.cameraX + 12, 70));
        // Before the target leaves the view no arrow pixels are painted, so the later count can
        // only come from the arrows.
        assertEquals(0, Emulator.count(0xD81B60));
        int first = GameCanvas.targetIndex;
        // First wait, up to 101 frames, for a new target to be chosen, then up to 300 frames for
        // its sprite to lie wholly outside viewRect.
        game.until(() -> GameCanvas.targetIndex != first, 101);
        game.until(() -> !canvas.targetSprite.overlaps(canvas.viewRect), 300);
        // One more frame lets the paint catch up with the off-screen target before the arrow
        // pixels are counted.
        game.frames(1);
        assertTrue(Emulator.count(0xD81B60) > 0); // the arrows that point to it
        game.shootTargets(1);
        assertEquals(1, canvas.playerSpriteA.state);
        assertEquals(1, canvas.resultMarks[0]);
        // Ten more hits, then settle, lead to state 19, and two FIREs walk through 27 to 25 with
        // level 4 unlocked and gameMode 3.
        game.shootTargets(10);
        game.settle();
        assertEquals(19, GameCanvas.gameState);
        game.press(Emulator.FIRE);
        assertEquals(27, GameCanvas.gameState);
        game.press(Emulator.FIRE);
        assertEquals(4, GameCanvas.unlockedLevels);
        assertEquals(25, GameCanvas.gameState);
        assertEquals(3, GameCanvas.gameMode);
    }

    @Test
    public void threeMissesEndLevelThreeWithRetry() throws Exception {
        Emulator game = Emulator.atLevel(3);
        game.press(Emulator.FIRE);
        // Ending by misses must not set timeUp, which tells this ending apart from the clock
        // running out.
        game.missUntilOver();
        assertEquals(20, GameCanvas.gameState);
        assertFalse(game.canvas.timeUp);
        game.press(Emulator.SOFT_LEFT);
        assertEquals(14, GameCanvas.gameState);
        assertTrue(game.canvas.waitingStart);
        game.press(Emulator.FIRE);
        game.frames(20);
        // After the retry the clock counts down again from the new start.
        assertEquals(58, game.canvas.timeRemaining);
        game.missUntilOver();
        // SOFT_RIGHT at the same end screen leaves for state 3 instead of retrying.
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void levelFourCoupleIsSnappedTenTimesToWinTheGame() throws Exception {
        Emulator game = Emulator.atLevel(4);
        game.press(Emulator.FIRE);
        // Ten snaps of the couple then settle reach state 21, and two FIREs go through 24 to 6.
        game.shootCouple(10);
        game.settle();
        assertEquals(21, GameCanvas.gameState);
        game.press(Emulator.FIRE);
        assertEquals(24, GameCanvas.gameState);
        game.press(Emulator.FIRE);
        assertEquals(6, GameCanvas.gameState);
    }

    @Test
    public void levelFourPeopleWalkAndUseTheWindowsUntilTheClockEnds() throws Exception {
        Emulator game = Emulator.atLevel(4);
        GameCanvas canvas = game.canvas;
        game.press(Emulator.FIRE);
        int walker = GameCanvas.enemyCX;
        boolean turned = false;
        boolean inWindow = false;
        // States are sampled before each frame, so the first frame's states count too; the loop
        // ends early once gameState leaves 14.
        for (int frame = 0; frame < 900 && GameCanvas.gameState == 14; frame++) {
            turned |= canvas.enemySpriteC.state == 13 || canvas.enemySpriteC.state == 14;
            inWindow |= canvas.coupleSprite.state >= 17;
            game.frames(1);
        }
        assertNotEquals(walker, GameCanvas.enemyCX);
        assertTrue(turned && inWindow);
        // The loop stops on the frame that leaves 14, so one more frame is needed before the end
        // state 22 shows with timeUp set.
        game.frames(1);
        assertEquals(22, GameCanvas.gameState);
        assertTrue(canvas.timeUp);
    }

    @Test
    public void threeMissesEndLevelFourAndRetryLoadsItAgain() throws Exception {
        Emulator game = Emulator.atLevel(4);
        game.press(Emulator.FIRE);
        game.missUntilOver();
        assertEquals(22, GameCanvas.gameState);
        assertFalse(game.canvas.timeUp);
        game.press(Emulator.SOFT_LEFT);
        assertEquals(14, GameCanvas.gameState);
        // The retry reloads the level, so attemptCount is back at zero.
        assertEquals(0, game.canvas.attemptCount);
        game.press(Emulator.FIRE);
        game.frames(50);
        assertEquals(14, GameCanvas.gameState);
    }

    @Test
    public void levelFourCheckpointsLetEveryScanFindOne() throws Exception {
        Emulator game = Emulator.atLevel(4);
        short[][] checkpoints = game.canvas.checkpoints;
        assertTrue(checkpoints.length > 8);
        for (short[] checkpoint : checkpoints) {
            boolean done = false;
            boolean free = false;
            for (short[] other : checkpoints) {
                // Each checkpoint's group, column 3, includes the checkpoint itself, so a group of
                // one needs a checkpoint that is both flagged and free and fails here.
                if (other[3] == checkpoint[3]) {
                    done |= other[4] != 0 && other[2] != 2;
                    free |= other[4] == 0;
                }
            }
            assertTrue(done && free);
        }
    }

    /**
     * The 20-second timeout makes a scan that never ends fail the test instead of holding the run.
     */
    @Test(timeout = 20000)
    public void levelFourScansRetestTheFirstCheckpointWhenItIsTheOnlyOneLeft() throws Exception {
        // after its pause (5) the couple walks to a window of the group (18); in a window (18) it leaves by a free checkpoint (7)
        scanFromCheckpointFindsOnlyTheFirst(5, 1, 18);
        scanFromCheckpointFindsOnlyTheFirst(18, 0, 7);
    }

    /** Every checkpoint in one group, the first alone with that done flag; the couple at checkpoint 10 in that state. */
    private static void scanFromCheckpointFindsOnlyTheFirst(int state, int done, int found) throws Exception {
        Emulator game = Emulator.atLevel(4);
        GameCanvas canvas = game.canvas;
        game.press(Emulator.FIRE);
        short[][] checkpoints = canvas.checkpoints;
        for (short[] checkpoint : checkpoints) {
            // All checkpoints join group 1 with flag 1 - done, and checkpoint 0 alone gets done:
            // with done 1 every other flag is 0 and only checkpoint 0 holds 1.
            checkpoint[3] = 1;
            checkpoint[4] = (short) (1 - done);
        }
        checkpoints[0][2] = 0;
        checkpoints[0][4] = (short) done;
        // The couple stands 10 pixels left of checkpoint 10, so a scan that finishes on checkpoint
        // 0 moves it a visible distance.
        GameCanvas.coupleX = checkpoints[10][0] - 10;
        GameCanvas.coupleY = checkpoints[10][1];
        canvas.coupleSprite.x = (short) (GameCanvas.coupleX - canvas.cameraX); // as the next paint sets it
        canvas.coupleSprite.y = (short) (GameCanvas.coupleY - canvas.cameraY);
        // Both hazard timers are zeroed and coinTimer is set to 50 before the scan runs.
        GameCanvas.hazardTimerA = 0;
        GameCanvas.hazardTimerB = 0;
        GameCanvas.coinTimer = 50;
        canvas.coupleSprite.setAnimation(state);
        GameCanvas.random = new Random(1); // its first roll at checkpoint 0 fails
        game.until(() -> canvas.coupleSprite.state == found, 30);
        // Reaching the expected state at checkpoint 0's x shows the scan came back to the first
        // entry after the seeded roll there failed.
        assertEquals(checkpoints[0][0], GameCanvas.coupleX);
    }
}
