import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The training of the day (main menu item 10, then item 21) plays the weekday's game in
 * mode 1, shows its result and its cost, stores the cost for the day, shows the daily chart and
 * is then closed for the day.
 */
public class TrainingTest {
    @Test
    public void weekdayGameIsPlayedItsCostStoredThenTheTrainingCloses() {
        Emulator.firstRunToMainMenu(false);
        // Weekday 4 trains with Predominant Number (65).
        ExerciseDriver.pinWeekday(4);
        GameMidlet g = ExerciseDriver.midlet();
        CalendarScreen menu = Emulator.menu();
        int day = g.dayIndex;
        Emulator.choose(10);
        Emulator.waitMenuWithoutGame(1);
        assertEquals(0, menu.model.itemTypeOf(1));
        // Back from the intro returns to the daily menu, the training still open.
        Emulator.choose(21);
        ExerciseDriver.waitGame(PredominantNumberScreen.class, 120);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitMenuWithoutGame(1);
        assertEquals(0, g.getDayStatus(2));

        Emulator.choose(21);
        GameScreen s = ExerciseDriver.waitGame(PredominantNumberScreen.class, 120);
        assertEquals(1, s.mode);
        assertEquals(65, menu.selectedGame);

        ExerciseDriver.playToResult(s);
        assertEquals(1, g.getDayStatus(2));
        assertEquals(0, g.getTestsDone());
        assertEquals(10, s.total);
        int rating = Emulator.integer(s, "rating");
        int cost = Emulator.integer(s, "cost");
        assertTrue("cost " + cost, cost >= 20 && cost <= 80);
        assertEquals(cost, g.dayCosts[day]);
        assertEquals((byte) (rating - 128), g.bestScores[65 - 60]);
        // The training stores no score and no skill points for the day.
        assertEquals(-128, g.sessionScores[day * 3]);
        assertEquals(0, g.categoryPointsA[day] + g.categoryPointsB[day] + g.categoryPointsC[day]);
        byte[] saved = Emulator.record(ExerciseDriver.STORE, 3);
        assertEquals(cost, saved[3 * 366 + day]);
        assertEquals((byte) (rating - 128), saved[4 * 366 + 1098 + 65 - 60]);
        byte[] bits = Emulator.record(ExerciseDriver.STORE, 2);
        assertEquals(8, bits[day >> 1] >> (day & 1) * 4 & 0xF);

        // The cost, the daily chart on this week, then back to the daily menu.
        ExerciseDriver.fire(s, 12);
        ExerciseDriver.fire(s, 17);
        assertEquals(day / 7, menu.weekIndex);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMenuWithoutGame(1);
        assertEquals(21, menu.model.getSelectedId());

        // Once a day: the item is a plain row now and choosing it starts nothing.
        assertEquals(5, menu.model.itemTypeOf(1));
        ExerciseDriver.fireDoesNothing();
    }
}
