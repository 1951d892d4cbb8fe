import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
