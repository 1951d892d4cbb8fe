import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * When the record store is full, the write of the options (slot 0, on the way back from
 * the options menu) fails and the error screen takes over the loop; the "go on" key group (fire)
 * returns to the menu, and later saves are skipped without a second error.
 */
public class SaveFailureTest {
    /** A memory store with no room left: every setRecord and addRecord throws RecordStoreFullException. */
    static class FullStore extends MemoryRecordStoreManager {
        public int getSizeAvailable(RecordStoreImpl store) {
            return 0;
        }
    }

    static void fillStore() {
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new FullStore());
    }

    static void waitError() {
        Emulator.waitFor("the save error", new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.saveState == 2;
            }
        }, 10000);
    }

    @Test
    public void failedWriteShowsTheErrorAndFireGoesOn() {
        Emulator.firstRunToMainMenu(false);
        fillStore();
        boolean vibrate = GameMidlet.isVibrateOn();
        Emulator.choose(17);
        Emulator.waitMenu(2);
        Emulator.choose(31);
        assertEquals(!vibrate, GameMidlet.isVibrateOn());
        Emulator.press(Emulator.SOFT2);
        waitError();
        assertTrue(GameMidlet.saveFailed);
        int frames = GameMidlet.instance.fpsFrames;
        Emulator.sleep(300);
        assertEquals("the menu waits behind the error", frames, GameMidlet.instance.fpsFrames);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, GameMidlet.saveState);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, GameMidlet.saveState);
        Emulator.waitMenu(0);
        assertEquals(20, GameMidlet.screenId);

        Emulator.choose(17);
        Emulator.waitMenu(2);
        Emulator.choose(31);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitMenu(0);
        Emulator.sleep(300);
        assertEquals("a later save is skipped", 0, GameMidlet.saveState);
    }
}
