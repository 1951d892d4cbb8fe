/*
 * Seeds the store with a saved hour 48 hours past now and checks that the message leaves all three
 * records untouched. It then presses Reset and checks each record as rewritten.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Clock set back: a saved hour two days later than now shows the message screen 6,
 * which leaves the records as they are until Reset (right soft key) clears them.
 */
public class ClockBackTest {
    @Test
    public void clockSetBackShowsTheMessageAndResetClearsTheData() {
        int base = ProgressTest.hourAt23(10);
        byte[] r0 = ProgressTest.slot0(0, base, ProgressTest.nowHour() + 48, 0);
        byte[] r1 = ProgressTest.slot1();
        byte[] r2 = ProgressTest.slot2();
        Emulator.start(new String[0], ProgressTest.STORE, new byte[][] {r0, r1, r2});
        Emulator.waitScreen(6);
        final GameMidlet midlet = GameMidlet.instance;
        // Screen 6 can be reached before its box exists, so this waits for the box itself.
        Emulator.waitFor("the message", new Emulator.Condition() {
            public boolean holds() {
                return midlet.messageBox != null;
            }
        }, 5000);
        assertEquals(10, midlet.dayIndex);
        // Gives any save the time to happen, so an unwanted write would change the compared
        // records.
        Emulator.sleep(500);
        assertArrayEquals(r0, Emulator.record(ProgressTest.STORE, 1));
        assertArrayEquals(r1, Emulator.record(ProgressTest.STORE, 2));
        assertArrayEquals(r2, Emulator.record(ProgressTest.STORE, 3));

        Emulator.press(Emulator.SOFT2);
        ProgressTest.waitTitle();
        // Whole hours since the epoch, the unit slot0 stores.
        int now = (int) (midlet.currentMillis / 3600000L);
        assertEquals(0, midlet.dayIndex);
        assertArrayEquals(ProgressTest.slot0(1, now, now, 0), Emulator.record(ProgressTest.STORE, 1));
        assertArrayEquals(new byte[183], Emulator.record(ProgressTest.STORE, 2));
        byte[] cleared = Emulator.record(ProgressTest.STORE, 3);
        assertEquals(0, cleared[0]);
        // 1464 is 4 * 366, where session scores start, and -128 is a rating of 0 stored as rating
        // - 128.
        assertEquals(-128, cleared[1464]);
        assertEquals(-128, midlet.sessionScores[0]);
    }
}
