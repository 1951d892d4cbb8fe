import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window (in-memory record stores, a 320x240
 * device, the MIDlet's classes shared with the test) and presses its keys through
 * GameMidlet.keyPressed / keyReleased.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private Emulator() {
    }

    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240", "brainexercise"});
        waitFor("the engine", new Condition() {
            public boolean holds() {
                return GameMidlet.instance != null;
            }
        }, 10000);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screenId " + GameMidlet.screenId
                        + ", phase " + GameMidlet.phase + ")");
            }
            sleep(20);
        }
    }

    /** Waits until GameMidlet.screenId equals id. */
    static void waitScreen(final int id) {
        waitFor("screen " + id, new Condition() {
            public boolean holds() {
                return GameMidlet.screenId == id;
            }
        }, 20000);
    }

    /** Presses and releases one key, holding it long enough for the main loop to see it. */
    static void press(int keyCode) {
        GameMidlet.instance.keyPressed(keyCode);
        sleep(150);
        GameMidlet.instance.keyReleased(keyCode);
        sleep(100);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
