import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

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

    /**
     * Starts as start() does, with more arguments after the MIDlet's name (e.g. "--propertiesjad"
     * and a jad file of app properties) and, when records is not null, the named record store
     * already holding those records, as a previous run left it. These are Headless.main's steps,
     * with the store filled in between initParams, which makes the in-memory store manager, and
     * initMIDlet, which starts the MIDlet.
     */
    static void start(String[] more, String storeName, byte[][] records) {
        try {
            List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "320", "240", "brainexercise"));
            args.addAll(Arrays.asList(more));
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(headless);
            common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
                    false), J2SEDevice.class);
            if (records != null) {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                for (int i = 0; i < records.length; i++) {
                    store.addRecord(records[i], 0, records[i].length);
                }
                store.closeRecordStore();
            }
            common.initMIDlet(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        waitFor("the engine", new Condition() {
            public boolean holds() {
                return GameMidlet.instance != null;
            }
        }, 10000);
    }

    /** The bytes of record id in the named record store, as the MIDlet saved them. */
    static byte[] record(String storeName, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The path of a file in src/test/resources, e.g. a jad for "--propertiesjad". */
    static String resource(String name) {
        return Emulator.class.getResource("/" + name).getPath();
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

    /** The menus' screen (main menu, its submenus, the boxes and the pages they open). */
    static CalendarScreen menu() {
        return GameMidlet.instance.playScreen;
    }

    /** The running game's screen, or null. */
    static GameScreen game() {
        return GameMidlet.currentScreen;
    }

    /** Waits until the menus' screen exists and is in state (e.g. 142 the language box, 141 the sound question). */
    static void waitMenuState(final int state, long millis) {
        waitFor("menu state " + state, new Condition() {
            public boolean holds() {
                return menu() != null && menu().state == state;
            }
        }, millis);
    }

    /**
     * First run from the MIDlet's start: the language box (fire), then as soundQuestionToMainMenu
     * to the main menu.
     */
    static void firstRunToMainMenu(boolean sound) {
        start();
        languageBoxToMainMenu(sound);
    }

    /** From the first run's language box (fire) on, as soundQuestionToMainMenu, to the main menu. */
    static void languageBoxToMainMenu(boolean sound) {
        waitMenuState(142, 30000);
        // a key pressed in the frame that opens a box is dropped with that frame
        sleep(200);
        press(FIRE);
        soundQuestionToMainMenu(sound);
    }

    /**
     * From the start on to the sound question, answered yes (fire) when sound is true and no (down,
     * fire) otherwise, then the title (key 5 until it goes) to the main menu.
     */
    static void soundQuestionToMainMenu(boolean sound) {
        waitMenuState(141, 30000);
        sleep(200);
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitScreen(11);
        while (GameMidlet.screenId == 11) {
            press('5');
        }
        waitMenuWithoutGame(0);
    }

    /** Waits until menu menuId is open and idle on the menus' screen (20), a game suspended behind it or not. */
    static void waitMenu(int menuId) {
        waitMenu(menuId, false);
    }

    /** Waits as waitMenu does, and also until no game screen is left. */
    static void waitMenuWithoutGame(int menuId) {
        waitMenu(menuId, true);
    }

    private static void waitMenu(final int menuId, final boolean withoutGame) {
        waitFor("menu " + menuId, new Condition() {
            public boolean holds() {
                return GameMidlet.screenId == 20 && (!withoutGame || GameMidlet.currentScreen == null)
                        && menu().state == 0 && menu().model.getMenuId() == menuId;
            }
        }, 20000);
    }

    /** In the open menu, moves the focus down to item itemId and chooses it. */
    static void choose(int itemId) {
        CalendarModel model = menu().model;
        for (int i = 0; i < 20 && model.getSelectedId() != itemId; i++) {
            press(DOWN);
        }
        org.junit.Assert.assertEquals(itemId, model.getSelectedId());
        press(FIRE);
    }

    /** Waits for menu menuId, lets the frame that opened it end, then chooses item itemId in it. */
    static void choose(int menuId, int itemId) {
        waitMenu(menuId);
        sleep(200);
        choose(itemId);
    }

    /**
     * From the main menu, opens free play's game list (item 15, menu 5) and chooses game itemId;
     * returns the game's screen once it runs on screen 100.
     */
    static GameScreen openGame(int itemId) {
        choose(0, 15);
        choose(5, itemId);
        waitFor("game " + itemId, new Condition() {
            public boolean holds() {
                return GameMidlet.currentScreen != null && GameMidlet.screenId == 100;
            }
        }, 20000);
        return game();
    }

    /**
     * From a running game: the pause key (right soft key) into menu 9, its "leave" item (92), the
     * confirmation 72 in menu 7, back to the main menu.
     */
    static void leaveGame() {
        press(SOFT2);
        waitMenu(9);
        choose(92);
        waitMenu(7);
        choose(72);
        waitMenu(0);
    }

    /** Waits until the game's state equals state. */
    static void waitState(final GameScreen game, final int state, long millis) {
        waitFor("game state " + state, new Condition() {
            public boolean holds() {
                return game.state == state;
            }
        }, millis);
    }

    /** Reads a field of owner, private ones and those of its superclasses included. */
    static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static int integer(Object owner, String name) {
        return ((Integer) field(owner, name)).intValue();
    }

    static int[] ints(Object owner, String name) {
        return (int[]) field(owner, name);
    }

    /**
     * The screen as the MIDlet paints it now, on the emulator's event thread between its own paints:
     * the colours (0xRRGGBB) of its pixels, row by row.
     */
    static int[] screen() {
        final Image image = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
        final CountDownLatch painted = new CountDownLatch(1);
        Display.getDisplay(GameMidlet.midlet).callSerially(new Runnable() {
            public void run() {
                GameMidlet.instance.paint(image.getGraphics());
                painted.countDown();
            }
        });
        try {
            if (!painted.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("no paint");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        int width = image.getWidth();
        int[] pixels = new int[width * image.getHeight()];
        image.getRGB(pixels, 0, width, 0, 0, width, image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /** Presses and releases one key, holding it long enough for the main loop to see it. */
    static void press(int keyCode) {
        GameMidlet.instance.keyPressed(keyCode);
        sleep(150);
        GameMidlet.instance.keyReleased(keyCode);
        sleep(100);
    }

    /** Waits until the MIDlet has ended: its loop has stopped and the emulator no longer runs it. */
    static void waitEnd() {
        waitFor("the end", new Condition() {
            public boolean holds() {
                return GameMidlet.stateFlags == 0
                        && !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof brainexercise);
            }
        }, 5000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
