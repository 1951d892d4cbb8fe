import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Past two years: records of a run 800 days ago keep nothing of the history; the base
 * moves 435 days forward so that today is day 365, and the cleared slots are written back.
 */
public class ProgressResetTest {
    @Test
    public void historyOlderThanTwoYearsIsCleared() {
        int base = ProgressTest.hourAt23(800);
        Emulator.start(new String[0], ProgressTest.STORE, new byte[][] {
                ProgressTest.slot0(1, base, ProgressTest.nowHour() - 5, 0), ProgressTest.slot1(), ProgressTest.slot2()});
        ProgressTest.waitTitle();
        GameMidlet midlet = GameMidlet.instance;
        int now = (int) (midlet.currentMillis / 3600000L);
        assertEquals(365, midlet.dayIndex);
        assertEquals(base + 435 * 24, midlet.baseHour);
        assertArrayEquals(ProgressTest.slot0(1, base + 435 * 24, now, 0), Emulator.record(ProgressTest.STORE, 1));
        assertArrayEquals(new byte[183], Emulator.record(ProgressTest.STORE, 2));
        byte[] expected = new byte[2572];
        for (int i = 1464; i < expected.length; i++) {
            expected[i] = -128;
        }
        assertArrayEquals(expected, Emulator.record(ProgressTest.STORE, 3));
        assertEquals(-128, midlet.sessionScores[0]);
        assertEquals(0, midlet.getDayStatus(1));
    }
}
