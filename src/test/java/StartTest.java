import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One first run (empty record store), driven from the MIDlet's start to its end: the start with
 * the language box, the language, the options, the information pages and quit. The tests run in
 * name order, each going on from where the one before left the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static final String STORE = "BrainExerciseRMS";
    static final String ENGLISH = "Do you want to play with sound?";
    static final String GERMAN = "M\u00f6chtest du mit Ton spielen?";
    static final List<Integer> screens = new ArrayList<Integer>();

    @BeforeClass
    public static void startFirstRun() {
        watchScreens(screens);
        Emulator.start(new String[] {"--propertiesjad", Emulator.resource("version.jad")}, null, null);
    }

    /** Notes each new GameMidlet.screenId as the MIDlet goes from screen to screen. */
    static void watchScreens(final List<Integer> seen) {
        Thread watcher = new Thread() {
            public void run() {
                int last = -1;
                while (true) {
                    int id = GameMidlet.screenId;
                    if (id != last && id != 0) {
                        synchronized (seen) {
                            seen.add(id);
                        }
                        last = id;
                    }
                    Emulator.sleep(5);
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Waits for menu menuId on the menus' screen, whatever the screen id (unlike Emulator.waitMenu), for 5 s. */
    static void waitMenu(final int menuId) {
        Emulator.waitFor("menu " + menuId, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.menu().state == 0 && Emulator.menu().model.getMenuId() == menuId;
            }
        }, 5000);
    }

    /** From the sound question on: the title, and a key 5 to the main menu. */
    static void answerSoundAndReachMainMenu() {
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(5);
        // Screen 20's first paint may land before it sets state 0: the screen must be
        // paintable as the sound question left it.
        Emulator.menu().paint(Image.createImage(320, 240).getGraphics());
        Emulator.waitScreen(11);
        Emulator.sleep(1000);
        Emulator.press('5');
        Emulator.waitScreen(20);
        waitMenu(0);
    }

    @Test
    public void a_firstRunAsksLanguageThenSoundAndReachesTheMainMenu() {
        Emulator.waitMenuState(142, 30000);
        assertEquals(13, Emulator.menu().model.getMenuId());
        // Until a language is chosen the save says so, and the English texts show.
        assertEquals(-1, Emulator.record(STORE, 1)[9]);
        assertEquals(ENGLISH, GameMidlet.getText(4));
        Emulator.press(Emulator.DOWN);
        assertEquals(131, Emulator.menu().model.getSelectedId());
        Emulator.press(Emulator.FIRE);
        Emulator.waitMenuState(141, 30000);
        assertEquals(4, GameMidlet.screenId);
        assertEquals(10, Emulator.menu().model.getMenuId());
        assertEquals(1, GameMidlet.instance.language);
        assertEquals(GERMAN, GameMidlet.getText(4));
        assertEquals(1, Emulator.record(STORE, 1)[9]);
        assertEquals(2, Emulator.menu().model.getSelectedId());
        answerSoundAndReachMainMenu();
        assertTrue(GameMidlet.isSoundOn());
        synchronized (screens) {
            assertEquals(Arrays.asList(1, 2, 142, 4, 5, 10, 11, 20), screens);
        }
    }

    @Test
    public void b_optionsLanguageSwitchesAtOnceAndBackRestoresIt() {
        Emulator.choose(17);
        waitMenu(2);
        Emulator.choose(32);
        waitMenu(13);
        assertEquals(1, Emulator.menu().model.selected);
        Emulator.press(Emulator.UP);
        assertEquals(0, GameMidlet.instance.language);
        assertEquals(ENGLISH, GameMidlet.getText(4));
        assertEquals(0, Emulator.record(STORE, 1)[9]);
        Emulator.press(Emulator.FIRE);
        waitMenu(2);
        assertEquals(32, Emulator.menu().model.getSelectedId());
        // Back in the language list puts back the language it opened with.
        Emulator.press(Emulator.FIRE);
        waitMenu(13);
        Emulator.press(Emulator.DOWN);
        assertEquals(GERMAN, GameMidlet.getText(4));
        Emulator.press(Emulator.SOFT2);
        waitMenu(2);
        assertEquals(0, GameMidlet.instance.language);
        assertEquals(ENGLISH, GameMidlet.getText(4));
        assertEquals(0, Emulator.record(STORE, 1)[9]);
    }

    @Test
    public void c_optionsToggleSoundAndVibrationAndSaveOnBack() {
        Emulator.press(Emulator.DOWN);
        assertEquals(30, Emulator.menu().model.getSelectedId());
        assertTrue(GameMidlet.isSoundOn());
        Emulator.press(Emulator.FIRE);
        assertFalse(GameMidlet.isSoundOn());
        Emulator.press(Emulator.RIGHT);
        assertTrue(GameMidlet.isSoundOn());
        Emulator.press(Emulator.DOWN);
        assertEquals(31, Emulator.menu().model.getSelectedId());
        assertTrue(GameMidlet.isVibrateOn());
        assertEquals(1, Emulator.record(STORE, 1)[0]);
        Emulator.press(Emulator.FIRE);
        assertFalse(GameMidlet.isVibrateOn());
        Emulator.press(Emulator.SOFT2);
        waitMenu(0);
        assertEquals(0, Emulator.record(STORE, 1)[0]);
        assertEquals(0, Emulator.record(STORE, 1)[9]);
    }

    @Test
    public void d_informationPagesOpenAndScroll() {
        Emulator.choose(13);
        waitMenu(3);
        for (int page = 40; page <= 45; page++) {
            Emulator.choose(page);
            Emulator.waitMenuState(page, 30000);
            MenuItem text = Emulator.menu().infoText;
            assertNotNull(text);
            assertEquals(page != 45, text.active);
            if (text.active) {
                Emulator.press(Emulator.DOWN);
                assertEquals(1, Emulator.field(text, "firstRow"));
                Emulator.press(Emulator.UP);
                assertEquals(0, Emulator.field(text, "firstRow"));
            }
            if (page == 45) {
                assertTrue(GameMidlet.decodeText((byte[]) Emulator.field(text, "text")).endsWith("Version 1.0.0"));
            }
            Emulator.press(Emulator.SOFT2);
            waitMenu(3);
            assertEquals(page, Emulator.menu().model.getSelectedId());
        }
        Emulator.press(Emulator.SOFT2);
        waitMenu(0);
    }

    @Test
    public void e_quitAsksOnBackAndItemTwelveEndsTheMidlet() {
        Emulator.press(Emulator.SOFT2);
        waitMenu(6);
        assertEquals(80, Emulator.menu().model.getSelectedId());
        Emulator.press(Emulator.FIRE);
        waitMenu(0);
        Emulator.choose(12);
        Emulator.waitEnd();
    }
}
