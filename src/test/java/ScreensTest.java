/*
 * Walks the main menu and the screens its rows open through the Emulator, each test starting from
 * toMainMenu(false). Each press is followed by checks of GameCanvas fields such as gameState,
 * menuIndex, selectedIndex and the scroll values, and the text screen test also samples painted
 * pixels. Together the tests cover the wrapping highlights, the story pages before the level list,
 * line scrolling with its markers, the options screen and the level intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus and text screens, as the main menu's rows open them. */
public class ScreensTest {
    @Test
    public void mainMenuHighlightWrapsAndOpensItsRows() throws Exception {
        Emulator game = Emulator.toMainMenu(false);
        // The highlight runs from 13 to 19, and UP from the first row wraps to the last.
        assertEquals(13, game.canvas.menuIndex);
        game.press(Emulator.UP);
        assertEquals(19, game.canvas.menuIndex);
        game.press(Emulator.DOWN);
        assertEquals(13, game.canvas.menuIndex);
        int[] states = {5, 9, 8, 6, 10, 11, 12};
        for (int row = 0; row < states.length; row++) {
            // Even rows are opened with FIRE and odd rows with SOFT_LEFT, so both keys are tested
            // as opening a row.
            game.press(row % 2 == 0 ? Emulator.FIRE : Emulator.SOFT_LEFT);
            assertEquals(states[row], GameCanvas.gameState);
            game.press(Emulator.SOFT_RIGHT);
            if (row == 0) {
                game.press(Emulator.SOFT_RIGHT); // the level list goes back to the main menu
            }
            assertEquals(3, GameCanvas.gameState);
            // Pressing DOWN row + 1 times reaches the next row only because returning to the main
            // menu puts the highlight back on its first row.
            for (int i = 0; i <= row; i++) {
                game.press(Emulator.DOWN);
            }
        }
    }

    @Test
    public void playTurnsTwoStoryPagesThenListsOnlyUnlockedLevels() throws Exception {
        Emulator game = Emulator.toMainMenu(false);
        // With two levels unlocked the list holds rows 0 and 1, so DOWN from 1 wraps to 0 and UP
        // from 0 wraps to 1.
        GameCanvas.unlockedLevels = 2;
        game.press(Emulator.FIRE);
        assertEquals(5, GameCanvas.gameState);
        assertEquals(1, game.canvas.storyPage);
        game.press(Emulator.FIRE);
        assertEquals(2, game.canvas.storyPage);
        game.press(Emulator.FIRE);
        assertEquals(4, GameCanvas.gameState);
        game.press(Emulator.DOWN);
        assertEquals(1, GameCanvas.selectedIndex);
        game.press(Emulator.DOWN);
        assertEquals(0, GameCanvas.selectedIndex);
        game.press(Emulator.UP);
        assertEquals(1, GameCanvas.selectedIndex);
        // From the level list one SOFT_RIGHT returns to the main menu.
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void textScreenScrollsALineAtATimeWithMarkers() throws Exception {
        Emulator game = Emulator.toMainMenu(false);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals(9, GameCanvas.gameState);
        int top = GameCanvas.scrollBarY;
        // The scroll can move at most textLineCount - visibleLines lines, and the test needs at
        // least one.
        int lines = GameCanvas.textLineCount - GameCanvas.visibleLines;
        assertTrue(lines > 0);
        // the down marker shows below the box while more text lies below, the up one not yet
        assertEquals(0x424242, Emulator.pixel(112, 240));
        assertNotEquals(0x424242, Emulator.pixel(122, 240));
        game.press(Emulator.DOWN);
        assertEquals(1, GameCanvas.scrollOffset);
        // Each line scrolled moves the scroll bar up by one line height, read from the private
        // textPainter through Emulator.field.
        assertEquals(top - ((TextPainter) Emulator.field(game.canvas, GameCanvas.class, "textPainter")).getLineHeight(), GameCanvas.scrollBarY);
        assertEquals(0x424242, Emulator.pixel(122, 240));
        // Three extra DOWN presses show the offset stops at its limit instead of passing it.
        for (int i = 0; i < lines + 3; i++) {
            game.press(Emulator.DOWN);
        }
        assertEquals(lines, GameCanvas.scrollOffset);
        assertNotEquals(0x424242, Emulator.pixel(112, 240));
        game.press(Emulator.UP);
        assertEquals(lines - 1, GameCanvas.scrollOffset);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void optionsToggleSoundAndResetTheBestScores() throws Exception {
        Emulator game = Emulator.toMainMenu(false);
        GameCanvas.bestScores[1] = 400;
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals(8, GameCanvas.gameState);
        game.press(Emulator.FIRE);
        // The menu was opened with sound off, so the first FIRE turns it on and the second turns
        // it off.
        assertTrue(GameCanvas.soundOn);
        game.press(Emulator.FIRE);
        assertFalse(GameCanvas.soundOn);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals(7, GameCanvas.gameState);
        // SOFT_RIGHT backs out of the reset screen, leaving the stored score of 400.
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(3, GameCanvas.gameState);
        assertEquals(400, GameCanvas.bestScores[1]);
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        // SOFT_LEFT confirms the reset, clearing the score and going to state 6.
        game.press(Emulator.SOFT_LEFT);
        assertEquals(6, GameCanvas.gameState);
        assertEquals(0, GameCanvas.bestScores[1]);
    }

    @Test
    public void levelIntroStartsTheLevelOrGoesBack() throws Exception {
        Emulator game = Emulator.toMainMenu(false);
        // The four FIREs pass both story pages and the level list to the first level's intro.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertEquals(25, GameCanvas.gameState);
        assertEquals(35, GameCanvas.titleId);
        assertEquals(42, GameCanvas.labelId);
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(4, GameCanvas.gameState);
        game.press(Emulator.FIRE);
        game.press(Emulator.SOFT_LEFT);
        assertEquals(14, GameCanvas.gameState);
        assertTrue(game.canvas.waitingStart);
        assertEquals(49, GameCanvas.titleId);
        int clock = game.canvas.timeLeft;
        // While waitingStart is set, thirty frames leave timeLeft where it was.
        game.frames(30);
        assertEquals(clock, game.canvas.timeLeft);
    }
}
