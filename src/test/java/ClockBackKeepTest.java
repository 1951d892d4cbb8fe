import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Clock set back: on the message screen 6, Quit (left soft key) ends the MIDlet and keeps
 * the records as they were.
 */
public class ClockBackKeepTest {
    @Test
    public void quitKeepsTheData() {
        byte[] r0 = ProgressTest.slot0(0, ProgressTest.hourAt23(10), ProgressTest.nowHour() + 48, 0);
        byte[] r1 = ProgressTest.slot1();
        byte[] r2 = ProgressTest.slot2();
        Emulator.start(new String[0], ProgressTest.STORE, new byte[][] {r0, r1, r2});
        Emulator.waitScreen(6);
        Emulator.sleep(300);
        Emulator.press(Emulator.SOFT1);
        Emulator.waitEnd();
        assertArrayEquals(r0, Emulator.record(ProgressTest.STORE, 1));
        assertArrayEquals(r1, Emulator.record(ProgressTest.STORE, 2));
        assertArrayEquals(r2, Emulator.record(ProgressTest.STORE, 3));
    }
}
