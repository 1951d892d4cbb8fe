import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * With a full record store from the first start, the first write (the defaults after the
 * splash) fails; the quit key group (right soft key) ends the MIDlet from the error screen.
 */
public class SaveFailureQuitTest {
    @Test
    public void failedWriteAtTheStartAndSoftKeyQuits() {
        Emulator.start();
        SaveFailureTest.fillStore();
        SaveFailureTest.waitError();
        assertEquals(2, GameMidlet.screenId);
        Emulator.press(Emulator.LEFT);
        assertEquals(2, GameMidlet.saveState);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitEnd();
    }
}
