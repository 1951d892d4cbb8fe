import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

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

    static CalendarScreen menu() {
        return GameMidlet.instance.playScreen;
    }

    static GameScreen game() {
        return GameMidlet.currentScreen;
    }

    /** First run: the language box, the sound question (No), the title (key 5), the main menu. */
    static void firstRun() {
        Emulator.start();
        Emulator.waitFor("the language box", new Emulator.Condition() {
            public boolean holds() {
                return menu() != null && menu().state == 142;
            }
        }, 30000);
        Emulator.press(Emulator.FIRE);
        toMainMenu();
    }

    /** From the sound question (No) through the title to the main menu. */
    static void toMainMenu() {
        Emulator.waitFor("the sound question", new Emulator.Condition() {
            public boolean holds() {
                return menu() != null && menu().state == 141;
            }
        }, 30000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(11);
        while (GameMidlet.screenId == 11) {
            Emulator.press('5');
        }
        waitMenu(0);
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

    static void waitMenu(final int menuId) {
        Emulator.waitFor("menu " + menuId, new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.screenId == 20 && GameMidlet.currentScreen == null && menu().state == 0
                        && menu().model.getMenuId() == menuId;
            }
        }, 20000);
    }

    static void waitMenuState(final int state) {
        Emulator.waitFor("menu state " + state, new Emulator.Condition() {
            public boolean holds() {
                return menu().state == state;
            }
        }, 10000);
    }

    /** In the open menu, moves down to the item and chooses it. */
    static void choose(int itemId) {
        for (int i = 0; i < 12 && menu().model.getSelectedId() != itemId; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(itemId, menu().model.getSelectedId());
        Emulator.press(Emulator.FIRE);
    }

    /** Waits for a game screen of the class on screenId, in its intro (state 0). */
    static GameScreen waitGame(final Class<?> type, final int screenId) {
        Emulator.waitFor(type.getName() + " on screen " + screenId, new Emulator.Condition() {
            public boolean holds() {
                return type.isInstance(GameMidlet.currentScreen) && GameMidlet.screenId == screenId
                        && GameMidlet.currentScreen.state == 0;
            }
        }, 20000);
        return game();
    }

    static void waitState(final GameScreen g, final int state, long millis) {
        Emulator.waitFor("game state " + state, new Emulator.Condition() {
            public boolean holds() {
                return g.state == state;
            }
        }, millis);
    }

    /** Presses fire and waits for the game to go to the next state. */
    static void fire(GameScreen g, int next) {
        Emulator.press(Emulator.FIRE);
        waitState(g, next, 10000);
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

    /** A private int field of the game screen (rating, cost, pick, mood). */
    static int field(GameScreen g, String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(g);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
