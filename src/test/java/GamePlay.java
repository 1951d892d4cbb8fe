import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

/**
 * Drives the real MIDlet by keys from its first start (sound on) to a game of the free-play list,
 * through the game's intro to its first round, and from its result back to the list.
 */
final class GamePlay {
    private GamePlay() {
    }

    /**
     * Waits until the running game's state equals state, then lets the frame that set it end (a
     * key pressed while that frame still runs is cleared unseen after its update) and draws the
     * game's screen once on an image of its own, where a fault in paint throws.
     */
    static void waitState(final int state, long millis) {
        Emulator.waitFor("game state " + state, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.game() != null && Emulator.game().state == state;
            }
        }, millis);
        Emulator.sleep(200);
        Emulator.game().paint(Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight).getGraphics());
    }

    /**
     * First run (sound on) to the main menu, then game id from the game list and its intro pages
     * to the end of the countdown.
     */
    static GameScreen play(int id) {
        Emulator.firstRunToMainMenu(true);
        Emulator.openGame(id);
        waitState(0, 20000);
        Emulator.press(Emulator.FIRE);
        waitState(1, 5000);
        Emulator.press(Emulator.FIRE);
        waitState(2, 5000);
        Emulator.press(Emulator.FIRE);
        waitState(3, 5000);
        long start = System.currentTimeMillis();
        Emulator.waitFor("the end of the countdown", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.game().state != 3;
            }
        }, 5000);
        long countdown = System.currentTimeMillis() - start + 200;
        if (countdown < 2500) {
            throw new AssertionError("the countdown took " + countdown + " ms");
        }
        return Emulator.game();
    }

    /** Presses the key of a digit 0..9, of '#' for 10 or of '*' for 11. */
    static void key(int value) {
        Emulator.press(value < 10 ? '0' + value : value == 10 ? '#' : '*');
    }

    /**
     * After a task's answer (or none): waits for the answer's state (6), checks the hits counted so
     * far (what names the task) and returns the milliseconds the game has timed.
     */
    static int answered(GameScreen g, String what, int right) {
        waitState(6, 3000);
        assertEquals(what, right, g.hits);
        return g.seconds;
    }

    /** The score GameScreen.computeScore gives for hits, total, milliseconds and capacity. */
    static int score(GameScreen g, int millis) {
        int time = Math.max(g.capacity - millis, 0);
        int hits = g.hits;
        return (100 * hits * 10 / g.total + 9) / 10 + (66 * (time / 100) * hits * 10 / (g.capacity / 100) / g.total + 9) / 10
                + (g.stats[4] * hits * 10 / g.total + 9) / 10;
    }

    /**
     * Once the game shows "the exercise is over" (27): 8 of 10 right, the seconds of the last
     * answer's millis, in 1..maxSeconds - 1, and the rating computeScore gives for them.
     */
    static void checkResult(GameScreen g, int right, int millis, int maxSeconds) {
        waitState(27, 5000);
        assertEquals(8, right);
        assertEquals(right, g.hits);
        assertEquals(10, g.total);
        assertEquals(millis / 1000, g.seconds);
        assertTrue("seconds " + g.seconds + " ms " + millis, g.seconds > 0 && g.seconds < maxSeconds);
        assertEquals(score(g, millis), Emulator.integer(g, "rating"));
    }

    /** From the result page (27) through the totals (9) and the rating meter (10, 11) back to the game list. */
    static void leaveResults() {
        Emulator.press(Emulator.FIRE);
        waitState(9, 5000);
        Emulator.press(Emulator.FIRE);
        waitState(11, 10000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the game list again", new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.currentScreen == null && GameMidlet.screenId == 20 && Emulator.menu().state == 0
                        && Emulator.menu().model.getMenuId() == 5;
            }
        }, 10000);
    }
}
