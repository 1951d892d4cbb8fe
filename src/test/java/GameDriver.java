import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Drives the real MIDlet by keys from its first start to a game of the free-play list (games
 * 65..69), through the game's intro, and from its result back to the list.
 */
final class GameDriver {
    private GameDriver() {
    }

    /**
     * First run (sound question answered No) to the main menu, then game itemId from free play's
     * game list, and its intro pages (states 0, 1, 2) to the countdown (3). Returns the game screen.
     */
    static GameScreen startGame(int itemId) {
        Emulator.firstRunToMainMenu(false);
        Emulator.openGame(itemId);
        Emulator.waitFor("game " + itemId, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.game() != null && GameMidlet.screenId == 100 && Emulator.game().state == 0;
            }
        }, 20000);
        GameScreen g = Emulator.game();
        assertEquals(2, g.mode);
        Emulator.sleep(300);
        for (int state = 1; state <= 3; state++) {
            if (state > 1) {
                // let the frame that set the state end: a key pressed in it is dropped
                Emulator.sleep(200);
            }
            Emulator.press(Emulator.FIRE);
            Emulator.waitState(g, state, 5000);
        }
        return g;
    }

    /** When answer last saw the game leave its state. */
    static long answeredAt;

    /** Presses the key of digit 0..9. */
    static void digit(int d) {
        Emulator.press('0' + d);
    }

    /**
     * Presses digit d (or none when d is -1) while the game is in the state it waits for answers
     * in, holds it until the game leaves that state, and returns the milliseconds from the call to
     * then.
     */
    static long answer(GameScreen g, int d) {
        long start = System.currentTimeMillis();
        int state = g.state;
        if (d >= 0) {
            GameMidlet.instance.keyPressed('0' + d);
        }
        while (g.state == state && System.currentTimeMillis() - start < 10000) {
            Emulator.sleep(5);
        }
        answeredAt = System.currentTimeMillis();
        long took = answeredAt - start;
        if (d >= 0) {
            Emulator.sleep(100);
            GameMidlet.instance.keyReleased('0' + d);
        }
        return took;
    }

    /**
     * Checks what the game counted once it shows "the exercise is over" (27): hits,
     * total, seconds (millis, the milliseconds the game timed, in whole seconds, which must be
     * within slack of measured, the time the test saw the answers take) and the rating that
     * GameScreen.computeScore gives for them. Then goes through the totals (9) and the rating
     * meter (10, 11) back to the game list.
     */
    static void checkResult(GameScreen g, int hits, int total, int millis, long measured, long slack) {
        Emulator.waitState(g, 27, 20000);
        assertEquals("hits", hits, g.hits);
        assertEquals("total", total, g.total);
        assertEquals("seconds", millis / 1000, g.seconds);
        assertTrue("timed " + millis + " ms, measured " + measured, Math.abs(millis - measured) <= slack);
        assertEquals("rating", GamePlay.score(g, millis), Emulator.integer(g, "rating"));
        GamePlay.leaveResults();
    }
}
