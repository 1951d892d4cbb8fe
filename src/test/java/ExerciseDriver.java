import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Drives the MIDlet through its menus to the daily test, the training, free play and the
 * statistics, and plays a game to its result by answering '1' to every task.
 */
final class ExerciseDriver {
    static final String STORE = "BrainExerciseRMS";

    private ExerciseDriver() {
    }

    static GameMidlet midlet() {
        return GameMidlet.instance;
    }

    /**
     * The day's games follow the weekday (baseHour / 24 + dayIndex) % 7. Moving the start hour by
     * whole days makes it the given weekday, whatever today's date is.
     */
    static void pinWeekday(int weekday) {
        GameMidlet g = midlet();
        int now = (g.baseHour / 24 + g.dayIndex) % 7;
        g.baseHour += (weekday - now + 7) % 7 * 24;
        assertEquals(weekday, (g.baseHour / 24 + g.dayIndex) % 7);
    }

    /** Waits for a game screen of the class on screenId, in its intro (state 0). */
    static GameScreen waitGame(final Class<?> type, final int screenId) {
        Emulator.waitFor(type.getName() + " on screen " + screenId, new Emulator.Condition() {
            public boolean holds() {
                return type.isInstance(GameMidlet.currentScreen) && GameMidlet.screenId == screenId
                        && GameMidlet.currentScreen.state == 0;
            }
        }, 20000);
        return Emulator.game();
    }

    /** Presses fire and waits for the game to go to the next state. */
    static void fire(GameScreen g, int next) {
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(g, next, 10000);
        Emulator.sleep(200);
    }

    /**
     * Through the intro pages (0, 1, 2) and the countdown, answers '1' to every task until the
     * game is over (27), then opens the result (9).
     */
    static void playToResult(GameScreen g) {
        fire(g, 1);
        fire(g, 2);
        fire(g, 3);
        long end = System.currentTimeMillis() + 60000;
        while (g.state != 27) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not end, state " + g.state);
            }
            if (g.state == 3 || g.state == 8) {
                Emulator.sleep(50);
            } else {
                Emulator.press('1');
            }
        }
        fire(g, 9);
    }

    /**
     * Presses fire on the focused item of a menu that is closed for the day (a plain row) and
     * checks that, 0.8 s later, nothing opened: the menu is still idle on screen 20 with no game.
     */
    static void fireDoesNothing() {
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(800);
        assertEquals(20, GameMidlet.screenId);
        assertEquals(0, Emulator.menu().state);
        assertNull(GameMidlet.currentScreen);
    }

    /** What the MIDlet and the emulator print (e.g. the stack trace of a failed paint). */
    static final StringBuffer console = new StringBuffer();

    /** Copies System.out and System.err into console from now on. */
    static void captureConsole() {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    private static PrintStream tee(final PrintStream out) {
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                console.append((char) b);
            }
        }, true);
    }
}
