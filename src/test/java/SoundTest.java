/*
 * Checks which track Emulator.playing reports after each screen change, with -1 when nothing
 * plays, as the sound-off level start shows. Sound is chosen on in the first two tests and left
 * off in the last, where toggling it in the pause list starts and stops the music.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The music each state plays through the sound player, with sound on and off. */
public class SoundTest {
    @Test
    public void soundOnPlaysEachStatesMusicButNothingInThePauseList() throws Exception {
        Emulator game = Emulator.start();
        game.until(() -> GameCanvas.gameState == 1, 120);
        game.press(Emulator.SOFT_LEFT);
        // Choosing sound on at the first prompt starts track 0.
        assertEquals(0, Emulator.playing());
        game.press(Emulator.FIRE);
        assertEquals(-1, Emulator.playing());
        game.press(Emulator.FIRE);
        assertEquals(1, Emulator.playing());
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        // The story pages and level list keep the same track 1.
        assertEquals(1, Emulator.playing());
        game.press(Emulator.FIRE);
        assertEquals(2, Emulator.playing());
        game.press(Emulator.FIRE);
        game.press(Emulator.SOFT_RIGHT);
        // The pause list stops the music and continuing brings back track 2.
        assertEquals(-1, Emulator.playing());
        game.press(Emulator.FIRE);
        assertEquals(2, Emulator.playing());
        game.snapPieces(6);
        game.settle();
        assertEquals(6, Emulator.playing());
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertEquals(3, Emulator.playing());
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.settle();
        game.press(Emulator.FIRE);
        game.settle();
        // After the win and two misses in level two, state 18 plays track 7.
        assertEquals(18, GameCanvas.gameState);
        assertEquals(7, Emulator.playing());
    }

    @Test
    public void soundOnPlaysTheMapLevelsAndTheFinalWin() throws Exception {
        Emulator game = Emulator.toMainMenu(true);
        GameCanvas.unlockedLevels = 4;
        game.openLevel(3);
        // Level 3 plays track 4 and level 4 track 5.
        assertEquals(4, Emulator.playing());
        game.press(Emulator.FIRE);
        game.press(Emulator.SOFT_RIGHT);
        game.press(Emulator.SOFT_RIGHT);
        game.press(Emulator.SOFT_LEFT);
        game.openLevel(4);
        assertEquals(5, Emulator.playing());
        game.press(Emulator.FIRE);
        game.shootCouple(10);
        game.settle();
        game.press(Emulator.FIRE);
        assertEquals(24, GameCanvas.gameState);
        // Winning level four reaches state 24 and plays track 8.
        assertEquals(8, Emulator.playing());
    }

    @Test
    public void soundOffOrToggledOffPlaysNothing() throws Exception {
        Emulator game = Emulator.atLevel(1);
        assertEquals(-1, Emulator.playing());
        game.press(Emulator.FIRE);
        for (int toggle = 0; toggle < 2; toggle++) {
            // Each pass opens the pause list, toggles sound with DOWN and FIRE, then moves UP and
            // continues.
            game.press(Emulator.SOFT_RIGHT);
            game.press(Emulator.DOWN);
            game.press(Emulator.FIRE);
            game.press(Emulator.UP);
            game.press(Emulator.FIRE);
            // The first toggle turns sound on and plays level one's track 2; the second turns it
            // off again.
            assertEquals(toggle == 0 ? 2 : -1, Emulator.playing());
        }
    }
}
