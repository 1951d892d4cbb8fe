import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A later run: the record store holds the three records a first run leaves (German chosen,
 * vibration switched off), and the jad sets the property named by text 177.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaterRunTest {
    static final List<Integer> screens = new ArrayList<Integer>();

    @BeforeClass
    public static void startLaterRun() {
        int hour = (int) (System.currentTimeMillis() / 3600000L);
        // Slot 0: vibration, base hour, current hour (both big-endian), language.
        byte[] settings = {0, (byte) (hour >> 24), (byte) (hour >> 16), (byte) (hour >> 8), (byte) hour,
                (byte) (hour >> 24), (byte) (hour >> 16), (byte) (hour >> 8), (byte) hour, 1};
        // Slot 1: a nibble of flags a day; slot 2: four 366-day tables, then 1098 + 10 bytes at -128.
        byte[] days = new byte[183];
        byte[] tables = new byte[4 * 366 + 1098 + 10];
        Arrays.fill(tables, 4 * 366, tables.length, (byte) -128);
        StartTest.watchScreens(screens);
        Emulator.start(new String[] {"--propertiesjad", Emulator.resource("hide-quit.jad")}, StartTest.STORE,
                new byte[][] {settings, days, tables});
    }

    @Test
    public void a_laterRunSkipsTheLanguageBoxAndComesUpInTheSavedLanguage() {
        Emulator.waitMenuState(141, 30000);
        assertEquals(10, Emulator.menu().model.getMenuId());
        assertEquals(1, GameMidlet.instance.language);
        assertEquals(StartTest.GERMAN, GameMidlet.getText(4));
        assertFalse(GameMidlet.isVibrateOn());
        // The loaded records are kept, not reset to a new player's.
        assertEquals(1, Emulator.record(StartTest.STORE, 1)[9]);
        assertEquals(0, Emulator.record(StartTest.STORE, 1)[0]);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.menu().model.getSelectedId());
        StartTest.answerSoundAndReachMainMenu();
        assertFalse(GameMidlet.isSoundOn());
        synchronized (screens) {
            assertEquals(Arrays.asList(1, 2, 4, 5, 10, 11, 20), screens);
        }
    }

    @Test
    public void b_quitIsHiddenWhenTheJadPropertyIsSet() {
        assertEquals("Hide-Quit", GameMidlet.getText(177));
        CalendarModel model = Emulator.menu().model;
        assertEquals(6, model.itemCount);
        for (int i = 0; i < model.itemCount; i++) {
            assertTrue(model.getSelectedId() != 12);
            Emulator.press(Emulator.DOWN);
        }
        // Back on the main menu asks no quit question.
        Emulator.press(Emulator.SOFT2);
        Emulator.sleep(300);
        StartTest.waitMenu(0);
        assertEquals(1, model.stackSize);
    }
}
