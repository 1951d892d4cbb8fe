import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Calendar;

import org.junit.Test;

/**
 * The three records of BrainExerciseRMS, laid out as GameMidlet.saveSlot writes them, are
 * read at the next start; here they come from a run 400 days ago, so the day index passes a year
 * and the history shifts by 35 days and is written back.
 */
public class ProgressTest {
    static final String STORE = "BrainExerciseRMS";

    /** Hours since the epoch at 23:00 local time, days before today. */
    static int hourAt23(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTime().getTime() / 3600000L);
    }

    static int nowHour() {
        return (int) (System.currentTimeMillis() / 3600000L);
    }

    /** Slot 0: vibration byte, base hour, saved current hour (big-endian ints), language. */
    static byte[] slot0(int vibrate, int baseHour, int savedHour, int selected) {
        return new byte[] {(byte) vibrate, (byte) (baseHour >> 24), (byte) (baseHour >> 16), (byte) (baseHour >> 8),
                (byte) baseHour, (byte) (savedHour >> 24), (byte) (savedHour >> 16), (byte) (savedHour >> 8),
                (byte) savedHour, (byte) selected};
    }

    /** Slot 1: 183 bytes of day nibbles, filled with a pattern. */
    static byte[] slot1() {
        byte[] bits = new byte[183];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (byte) (i * 13 + 5);
        }
        return bits;
    }

    /** Slot 2: categoryPointsA..C and dayCosts (366 each), sessionScores (1098), bestScores (10), filled with patterns. */
    static byte[] slot2() {
        byte[] data = new byte[2572];
        for (int i = 0; i < 1464; i++) {
            data[i] = (byte) (i % 366 + i / 366);
        }
        for (int i = 1464; i < 2572; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    static int nibble(byte[] bits, int day) {
        return bits[day >> 1] >> (day & 1) * 4 & 0xF;
    }

    static int readInt(byte[] data, int at) {
        return data[at] << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF;
    }

    static void waitTitle() {
        Emulator.waitFor("the title", new Emulator.Condition() {
            public boolean holds() {
                return GameMidlet.screenId == 4;
            }
        }, 30000);
    }

    @Test
    public void recordsReadBackAndShiftedAfterAYear() {
        int base = hourAt23(400);
        int saved = nowHour() - 30;
        byte[] bits = slot1();
        byte[] tables = slot2();
        Emulator.start(new String[0], STORE, new byte[][] {slot0(0, base, saved, 1), bits, tables});
        waitTitle();
        GameMidlet midlet = GameMidlet.instance;
        int now = (int) (midlet.currentMillis / 3600000L);

        // read back: language set 1 and vibration off from slot 0, no first-run questions
        assertEquals(1, midlet.language);
        assertFalse(GameMidlet.isVibrateOn());
        // day 400 after the base: shifted by 35 so that today is day 365
        assertEquals(365, midlet.dayIndex);
        assertEquals(base + 35 * 24, midlet.baseHour);
        // days 366..400 were never stored, so today (day 365 now) starts empty
        assertEquals(0, midlet.getDayStatus(1));

        byte[] r0 = Emulator.record(STORE, 1);
        byte[] r1 = Emulator.record(STORE, 2);
        byte[] r2 = Emulator.record(STORE, 3);
        assertArrayEquals(slot0(0, base + 35 * 24, now, 1), r0);
        assertEquals(183, r1.length);
        for (int day = 0; day < 366; day++) {
            assertEquals("day nibble " + day, day + 35 < 366 ? nibble(bits, day + 35) : 0, nibble(r1, day));
        }
        assertEquals(2572, r2.length);
        for (int table = 0; table < 4; table++) {
            for (int day = 0; day < 366; day++) {
                assertEquals("table " + table + " day " + day,
                        day < 331 ? tables[table * 366 + day + 35] : 0, r2[table * 366 + day]);
            }
        }
        for (int i = 0; i < 1098; i++) {
            assertEquals("sessionScores " + i, i < 993 ? tables[1464 + i + 105] : -128, r2[1464 + i]);
            assertEquals(r2[1464 + i], midlet.sessionScores[i]);
        }
        for (int i = 0; i < 10; i++) {
            assertEquals(tables[2562 + i], r2[2562 + i]);
            assertEquals(tables[2562 + i], midlet.bestScores[i]);
        }
        assertEquals(r2[0], midlet.categoryPointsA[0]);
        assertEquals(r2[366 * 3 + 330], midlet.dayCosts[330]);
    }
}
