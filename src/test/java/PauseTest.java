import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    /**
     * A hide on the main menu pauses on the pause screen until the resume key ('5'); in a
     * game (Arithmetic, free play) a hide freezes its timer, and the pause key (right soft key)
     * suspends it into menu 9, whose first item resumes it where it was (also in the answer state 6,
     * with that state's timing) and whose "leave" path
     * (92, then 72 in menu 7) ends it back in the main menu.
     */
    @Test
    public void hideAndPauseKeyPauseAndResume() {
        Emulator.firstRunToMainMenu(false);
        brainexercise.app.pauseApp();
        assertEquals(2, GameMidlet.stateFlags & 2);
        Emulator.waitFor("the pause screen", new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.instance.pauseMenu != null;
            }
        }, 5000);
        CalendarScreen.panelWidth = 0;
        Emulator.press(Emulator.FIRE);
        assertEquals("only the resume key acts", 2, GameMidlet.stateFlags & 2);
        Emulator.press('5');
        assertEquals(5, GameMidlet.stateFlags);
        assertNull(GameMidlet.instance.pauseMenu);
        assertEquals(252, CalendarScreen.panelWidth);
        Emulator.waitMenu(0);

        GameScreen game = Emulator.openGame(62);
        for (int i = 0; i < 10 && game.state < 3; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitState(game, 7, 20000);
        GameMidlet.instance.hideNotify();
        Emulator.sleep(150);
        int elapsed = game.elapsed;
        Emulator.sleep(600);
        assertEquals("no time passes while hidden", elapsed, game.elapsed);
        Emulator.press('5');
        assertEquals(100, GameMidlet.screenId);
        assertEquals(7, game.state);
        Emulator.sleep(300);
        assertTrue(game.elapsed > elapsed);

        Emulator.press(Emulator.SOFT2);
        Emulator.waitMenu(9);
        assertEquals(23, game.state);
        assertEquals(7, game.savedState);
        elapsed = game.elapsed;
        Emulator.sleep(600);
        assertEquals(elapsed, game.elapsed);
        Emulator.choose(91);
        Emulator.waitState(game, 7, 20000);
        assertEquals(100, GameMidlet.screenId);
        assertSame(game, GameMidlet.currentScreen);
        assertTrue(game.elapsed >= elapsed && game.elapsed < elapsed + 1500);

        // suspended while an answer is shown (state 6), the game gets that state's timing back
        Emulator.waitState(game, 7, 20000);
        Emulator.press('0' + ((ArithmeticScreen) game).currentValue);
        Emulator.waitState(game, 6, 20000);
        long shownFor = game.duration;
        Emulator.press(Emulator.SOFT2);
        Emulator.waitMenu(9);
        assertEquals(6, game.savedState);
        elapsed = (int) game.resumeElapsed;
        Emulator.choose(91);
        Emulator.waitState(game, 6, 20000);
        assertEquals(shownFor, game.duration);
        assertTrue(game.elapsed >= elapsed && game.elapsed < shownFor);

        Emulator.leaveGame();
        assertNull(GameMidlet.currentScreen);
    }
}
