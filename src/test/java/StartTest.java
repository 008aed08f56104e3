/*
 * Drives the game through the Emulator wrapper and checks the static state it leaves on GameCanvas
 * and BaseCanvas. Each test starts its own emulator, either directly or at the main menu or a
 * level, then advances it with press, hold, until, frames or sync before asserting. gameState
 * values track the screens: SOFT_RIGHT at state 1 leads to 2 with sound off, SOFT_LEFT then leads
 * to 3. Saved progress is checked through record 0 and, with a file-backed store, across a second
 * start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the loop's keys, the exit, saved progress and the screen size. */
public class StartTest {
    @Test
    public void introAsksAboutSoundThenTitleThenMainMenu() throws Exception {
        Emulator game = Emulator.start();
        assertEquals(240, game.canvas.getWidth());
        assertEquals(300, game.canvas.getHeight());
        // Advances frames until the state reaches 1, with 120 as the bound passed to until.
        game.until(() -> GameCanvas.gameState == 1, 120);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(2, GameCanvas.gameState);
        assertFalse(GameCanvas.soundOn);
        game.press(Emulator.SOFT_LEFT);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void menuStepsOncePerPressAndRepeatsWhileHeld() throws Exception {
        Emulator game = Emulator.toMainMenu(false);
        game.press(Emulator.DOWN);
        assertEquals(14, game.canvas.menuIndex);
        // Held for 13 frames: a step at once, none until the 1000 ms delay, then one per 100 ms.
        game.hold(Emulator.DOWN, 13);
        assertEquals(14 + 1 + 3, game.canvas.menuIndex);
    }

    @Test
    public void exitAsksThenSavesAndClosesTheMidlet() throws Exception {
        Emulator game = Emulator.toMainMenu(false);
        // No record 0 exists yet, so the assertion after exit shows that the exit path wrote it.
        assertNull(BaseCanvas.openRecord(0));
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        assertEquals(12, GameCanvas.gameState);
        // SOFT_RIGHT on the state-12 prompt declines and returns to 3. The second attempt, at 53,
        // confirms with SOFT_LEFT.
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(3, GameCanvas.gameState);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.press(Emulator.SOFT_LEFT);
        assertFalse(game.canvas.running);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        assertNotNull(BaseCanvas.openRecord(0));
    }

    @Test
    public void progressSavedOnExitIsThereAfterARestart() throws Exception {
        // The file-backed store keeps data across the second start at 76.
        Emulator game = Emulator.start("--rms", "file");
        try {
            // Clears earlier data so the restart can only find what this run saves. The exception
            // when no store exists yet is ignored.
            RecordStore.deleteRecordStore("save0");
        } catch (RecordStoreException e) {
            // nothing saved yet
        }
        game.until(() -> GameCanvas.gameState == 1, 120);
        game.press(Emulator.SOFT_RIGHT);
        game.press(Emulator.FIRE);
        // Sets distinctive progress values directly, so the assertions after the restart can only
        // pass if the exit path saved them.
        GameCanvas.unlockedLevels = 3;
        GameCanvas.bestScores[2] = 700;
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.press(Emulator.SOFT_LEFT);

        Emulator.start("--rms", "file");
        assertEquals(3, GameCanvas.unlockedLevels);
        assertEquals(700, GameCanvas.bestScores[2]);
    }

    @Test
    public void aWiderScreenShowsTheNoticeInstead() throws Exception {
        Emulator game = Emulator.start("--resizableDevice", "320", "240");
        game.frames(40);
        assertTrue(GameCanvas.unsupportedScreen);
        assertEquals(0, GameCanvas.gameState);
        boolean text = false;
        // Scans row 110 from x 80 to 239 for any pixel whose value is 0, as a sign that the notice
        // text was drawn.
        for (int x = 80; x < 240; x++) {
            text |= Emulator.pixel(x, 110) == 0;
        }
        assertTrue(text);
    }

    @Test
    public void hidingARunningLevelDropsToThePauseList() throws Exception {
        Emulator game = Emulator.atLevel(1);
        game.press(Emulator.FIRE);
        // Showing another screen hides the game canvas while the level is running.
        Display.getDisplay(game.midlet).setCurrent(new Form("other"));
        game.sync();
        game.sync(); // the emulator queues the hiding from the showing of the other screen
        assertEquals(13, GameCanvas.gameState);
    }
}
