import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Free play (main menu item 15, the game list) plays any game in mode 2 to its result, then
 * the rating meter and the rating's text, and returns to the game list; it stores nothing for the
 * day.
 */
public class FreePlayTest {
    /** Upper rating of each of the meter's twelve tiers, the last open-ended. */
    static final int[] TIERS = {49, 64, 79, 89, 104, 119, 129, 139, 144, 149, 154};

    @Test
    public void gameFromTheListEndsOnTheRatingMeterAndItsText() {
        Emulator.firstRunToMainMenu(false);
        GameMidlet g = ExerciseDriver.midlet();
        CalendarScreen menu = Emulator.menu();
        int day = g.dayIndex;
        byte[] before = Emulator.record(ExerciseDriver.STORE, 3);
        Emulator.choose(15);
        Emulator.waitMenuWithoutGame(5);
        // Back from the intro returns to the game list.
        Emulator.choose(62);
        ExerciseDriver.waitGame(ArithmeticScreen.class, 100);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitMenuWithoutGame(5);

        Emulator.choose(62);
        GameScreen s = ExerciseDriver.waitGame(ArithmeticScreen.class, 100);
        assertEquals(2, s.mode);
        assertEquals(62, menu.selectedGame);

        ExerciseDriver.playToResult(s);
        assertEquals(10, s.total);
        int rating = Emulator.integer(s, "rating");
        // Free play keeps no score, best score or day bit.
        assertEquals(0, g.getTestsDone());
        assertEquals(0, g.getDayStatus(2));
        assertEquals(-128, g.sessionScores[day * 3]);
        assertEquals(-128, g.bestScores[62 - 60]);
        assertArrayEquals(before, Emulator.record(ExerciseDriver.STORE, 3));

        // OK: the meter (26, then 10) spins, then settles on the rating's tier and text (11).
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(s, 10, 5000);
        Emulator.waitState(s, 11, 5000);
        Emulator.sleep(200);
        int tier = 0;
        while (tier < TIERS.length && rating > TIERS[tier]) {
            tier++;
        }
        assertEquals(tier, Emulator.integer(s, "pick"));
        assertNotNull(s.dialog);
        assertEquals(GameMidlet.getText(15), menu.leftText);

        Emulator.press(Emulator.FIRE);
        Emulator.waitMenuWithoutGame(5);
        assertEquals(62, menu.model.getSelectedId());
        assertNull(GameMidlet.currentScreen);
    }
}
