import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    /** First run from the MIDlet's start: language box, sound question (answer given), title, main menu. */
    static void toMainMenu(boolean sound) {
        Emulator.start();
        Emulator.waitFor("the language box", new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.instance.playScreen != null && GameMidlet.instance.playScreen.state == 142;
            }
        }, 30000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the sound question", new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.instance.playScreen.state == 141;
            }
        }, 20000);
        if (!sound) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(10);
        for (int i = 0; i < 40 && GameMidlet.screenId != 20; i++) {
            Emulator.press('5');
        }
        waitMenu(0);
    }

    static void waitMenu(final int menuId) {
        Emulator.waitFor("menu " + menuId, new Emulator.Condition() {
            public boolean holds() {
                CalendarScreen menu = GameMidlet.instance.playScreen;
                return GameMidlet.screenId == 20 && menu.state == 0 && menu.model.getMenuId() == menuId;
            }
        }, 20000);
    }

    /** Moves the focus of the current menu to itemId and chooses it. */
    static void choose(int itemId) {
        CalendarModel model = GameMidlet.instance.playScreen.model;
        for (int i = 0; i < 20 && model.getSelectedId() != itemId; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(itemId, model.getSelectedId());
        Emulator.press(Emulator.FIRE);
    }

    /** From the main menu, opens the game list (item 15, menu 5) and starts game itemId in free play. */
    static GameScreen startGame(int itemId) {
        choose(15);
        waitMenu(5);
        choose(itemId);
        Emulator.waitFor("game " + itemId, new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.currentScreen != null && GameMidlet.screenId == 100;
            }
        }, 20000);
        return GameMidlet.currentScreen;
    }

    static void waitState(final GameScreen game, final int state) {
        Emulator.waitFor("game state " + state, new Emulator.Condition() {
            public boolean holds() {
                return game.state == state;
            }
        }, 20000);
    }

    /**
     * Job 19: a hide on the main menu pauses on the pause screen until the resume key ('5'); in a
     * game (Arithmetic, free play) a hide freezes its timer, and the pause key (right soft key)
     * suspends it into menu 9, whose first item resumes it where it was (also in the answer state 6,
     * with that state's timing) and whose "leave" path
     * (92, then 72 in menu 7) ends it back in the main menu.
     */
    @Test
    public void hideAndPauseKeyPauseAndResume() {
        toMainMenu(false);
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
        waitMenu(0);

        GameScreen game = startGame(62);
        for (int i = 0; i < 10 && game.state < 3; i++) {
            Emulator.press(Emulator.FIRE);
        }
        waitState(game, 7);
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
        waitMenu(9);
        assertEquals(23, game.state);
        assertEquals(7, game.savedState);
        elapsed = game.elapsed;
        Emulator.sleep(600);
        assertEquals(elapsed, game.elapsed);
        choose(91);
        waitState(game, 7);
        assertEquals(100, GameMidlet.screenId);
        assertSame(game, GameMidlet.currentScreen);
        assertTrue(game.elapsed >= elapsed && game.elapsed < elapsed + 1500);

        // suspended while an answer is shown (state 6), the game gets that state's timing back
        waitState(game, 7);
        Emulator.press('0' + ((ArithmeticScreen) game).currentValue);
        waitState(game, 6);
        long shownFor = game.duration;
        Emulator.press(Emulator.SOFT2);
        waitMenu(9);
        assertEquals(6, game.savedState);
        elapsed = (int) game.resumeElapsed;
        choose(91);
        waitState(game, 6);
        assertEquals(shownFor, game.duration);
        assertTrue(game.elapsed >= elapsed && game.elapsed < shownFor);

        Emulator.press(Emulator.SOFT2);
        waitMenu(9);
        choose(92);
        waitMenu(7);
        choose(72);
        waitMenu(0);
        assertNull(GameMidlet.currentScreen);
    }
}
