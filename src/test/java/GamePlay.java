import javax.microedition.lcdui.Image;

/**
 * Drives the real MIDlet by keys from its first start to a game of the free-play list, and
 * through the game's intro to its first round.
 */
final class GamePlay {
    private GamePlay() {
    }

    static CalendarScreen menu() {
        return GameMidlet.instance.playScreen;
    }

    static GameScreen game() {
        return GameMidlet.currentScreen;
    }

    /**
     * Waits until the running game's state equals state, then lets the frame that set it end (a
     * key pressed while that frame still runs is cleared unseen after its update) and draws the
     * game's screen once on an image of its own, where a fault in paint throws.
     */
    static void waitState(final int state, long millis) {
        Emulator.waitFor("game state " + state, new Emulator.Condition() {
            public boolean holds() {
                return game() != null && game().state == state;
            }
        }, millis);
        Emulator.sleep(200);
        game().paint(Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight).getGraphics());
    }

    /** First run: language box, sound question, title (key 5), main menu, then the game list. */
    static void startToGameList() {
        Emulator.start();
        waitMenuState(142);
        Emulator.press(Emulator.FIRE);
        waitMenuState(141);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(11);
        while (GameMidlet.screenId == 11) {
            Emulator.press('5');
        }
        openMenuItem(0, 15);
        Emulator.waitFor("the game list", new Emulator.Condition() {
            public boolean holds() {
                return menu().state == 0 && menu().model.getMenuId() == 5;
            }
        }, 10000);
    }

    private static void waitMenuState(final int state) {
        Emulator.waitFor("menu state " + state, new Emulator.Condition() {
            public boolean holds() {
                return menu() != null && menu().state == state;
            }
        }, 30000);
        Emulator.sleep(200);
    }

    /** In menu menuId, moves down to item id and chooses it. */
    static void openMenuItem(final int menuId, int id) {
        Emulator.waitFor("menu " + menuId, new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.screenId == 20 && menu().state == 0 && menu().model.getMenuId() == menuId;
            }
        }, 20000);
        Emulator.sleep(200);
        for (int i = 0; i < 12 && menu().model.getSelectedId() != id; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /** From the game list, opens game id and goes through its intro pages to the countdown. */
    static GameScreen play(int id) {
        openMenuItem(5, id);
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
                return game().state != 3;
            }
        }, 5000);
        long countdown = System.currentTimeMillis() - start + 200;
        if (countdown < 2500) {
            throw new AssertionError("the countdown took " + countdown + " ms");
        }
        return game();
    }

    /** Reads a field of the game screen, private ones included. */
    static int[] ints(Object screen, String name) {
        return (int[]) field(screen, name);
    }

    static int integer(Object screen, String name) {
        return ((Integer) field(screen, name)).intValue();
    }

    static Object field(Object screen, String name) {
        for (Class c = screen.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(screen);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Presses the key of a digit 0..9, of '#' for 10 or of '*' for 11. */
    static void key(int value) {
        Emulator.press(value < 10 ? '0' + value : value == 10 ? '#' : '*');
    }

    /** The score GameScreen.computeScore gives for hits, total, milliseconds and capacity. */
    static int score(GameScreen g, int millis) {
        int time = Math.max(g.capacity - millis, 0);
        int hits = g.missCount;
        return (100 * hits * 10 / g.total + 9) / 10 + (66 * (time / 100) * hits * 10 / (g.capacity / 100) / g.total + 9) / 10
                + (g.stats[4] * hits * 10 / g.total + 9) / 10;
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
                return GameMidlet.currentScreen == null && GameMidlet.screenId == 20 && menu().state == 0
                        && menu().model.getMenuId() == 5;
            }
        }, 10000);
    }
}
