import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Drives the real MIDlet by keys from its first start to a game of the free-play list (games
 * 65..69), through the game's intro, and from its result back to the list; reads the game's
 * fields, private ones too.
 */
final class GameDriver {
    private GameDriver() {
    }

    static CalendarScreen menu() {
        return GameMidlet.instance.playScreen;
    }

    static GameScreen game() {
        return GameMidlet.currentScreen;
    }

    static void waitMenu(final int menuId) {
        Emulator.waitFor("menu " + menuId, new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.screenId == 20 && menu().state == 0 && menu().model.getMenuId() == menuId;
            }
        }, 20000);
    }

    static void waitState(final GameScreen g, final int state, long millis) {
        Emulator.waitFor("game state " + state, new Emulator.Condition() {
            public boolean holds() {
                return g.state == state;
            }
        }, millis);
    }

    /**
     * First run: the language box, the sound question (No), the title (key 5), the main menu, free
     * play (item 15), then game itemId from the game list, and its intro pages (states 0, 1, 2) to
     * the countdown (3). Returns the game screen.
     */
    static GameScreen startGame(int itemId) {
        Emulator.start();
        Emulator.waitFor("the language box", new Emulator.Condition() {
            public boolean holds() {
                return menu() != null && menu().state == 142;
            }
        }, 30000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the sound question", new Emulator.Condition() {
            public boolean holds() {
                return menu().state == 141;
            }
        }, 20000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(11);
        while (GameMidlet.screenId == 11) {
            Emulator.press('5');
        }
        choose(0, 15);
        choose(5, itemId);
        Emulator.waitFor("game " + itemId, new Emulator.Condition() {
            public boolean holds() {
                return game() != null && GameMidlet.screenId == 100 && game().state == 0;
            }
        }, 20000);
        GameScreen g = game();
        assertEquals(2, g.mode);
        Emulator.sleep(300);
        for (int state = 1; state <= 3; state++) {
            Emulator.press(Emulator.FIRE);
            waitState(g, state, 5000);
        }
        return g;
    }

    /** In menu menuId, moves down to item id and chooses it. */
    private static void choose(int menuId, int id) {
        waitMenu(menuId);
        for (int i = 0; i < 12 && menu().model.getSelectedId() != id; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(id, menu().model.getSelectedId());
        Emulator.press(Emulator.FIRE);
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
     * Checks what the game counted once it shows "the exercise is over" (27): hits in missCount,
     * total, seconds (millis, the milliseconds the game timed, in whole seconds, which must be
     * within slack of measured, the time the test saw the answers take) and the rating that
     * GameScreen.computeScore gives for them. Then goes through the totals (9) and the rating
     * meter (10, 11) back to the game list.
     */
    static void checkResult(GameScreen g, int hits, int total, int millis, long measured, long slack) {
        waitState(g, 27, 20000);
        assertEquals("hits", hits, g.missCount);
        assertEquals("total", total, g.total);
        assertEquals("seconds", millis / 1000, g.seconds);
        assertTrue("timed " + millis + " ms, measured " + measured, Math.abs(millis - measured) <= slack);
        int time = Math.max(g.capacity - millis, 0);
        int rating = (100 * hits * 10 / total + 9) / 10 + (66 * (time / 100) * hits * 10 / (g.capacity / 100) / total + 9) / 10
                + (g.stats[4] * hits * 10 / total + 9) / 10;
        assertEquals("rating", rating, integer(g, "rating"));
        Emulator.press(Emulator.FIRE);
        waitState(g, 9, 5000);
        Emulator.press(Emulator.FIRE);
        waitState(g, 11, 10000);
        Emulator.press(Emulator.FIRE);
        waitMenu(5);
        assertNull(game());
    }

    static int integer(Object o, String name) {
        return ((Integer) field(o, name)).intValue();
    }

    static int[] ints(Object o, String name) {
        return (int[]) field(o, name);
    }

    static Object field(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
