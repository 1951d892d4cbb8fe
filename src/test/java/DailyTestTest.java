import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The daily test (main menu item 10, then item 20) lists the weekday's three games and plays
 * them in turn in mode 0; each result stores its score, skill points and best score for the day
 * and saves them; after the third come the mood and the skill chart, and the test closes.
 */
public class DailyTestTest {
    /** Weekday 4 lists Answer the Question, Inverted Numbers and Predominant Number. */
    static final byte[] GAMES = {61, 64, 65};

    private int day;
    private int[] ratings = new int[3];
    private int[] skills = new int[3];

    @Test
    public void threeGamesOfTheDayAreStoredThenTheTestCloses() {
        Emulator.firstRunToMainMenu(false);
        ExerciseDriver.pinWeekday(4);
        GameMidlet g = ExerciseDriver.midlet();
        CalendarScreen menu = Emulator.menu();
        day = g.dayIndex;
        Emulator.choose(10);
        Emulator.waitMenuWithoutGame(1);
        Emulator.choose(20);
        Emulator.waitMenuState(121, 10000);
        assertArrayEquals(GAMES, g.testGames);
        assertEquals(0, g.testIndex);

        // Back from the first game's intro returns to the list, with nothing done.
        Emulator.press(Emulator.FIRE);
        ExerciseDriver.waitGame(AnswerTheQuestionScreen.class, 122);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitMenuState(121, 10000);
        Emulator.waitScreen(20);
        assertNull(GameMidlet.currentScreen);
        assertEquals(0, g.testIndex);
        assertEquals(0, g.getTestsDone());

        // First game, then "Later" back to the daily menu.
        Emulator.press(Emulator.FIRE);
        GameScreen first = ExerciseDriver.waitGame(AnswerTheQuestionScreen.class, 122);
        play(first, 0);
        ExerciseDriver.fire(first, 123);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitMenuWithoutGame(1);
        assertEquals(20, menu.model.getSelectedId());

        // The list again: the first game is marked done and the second comes next.
        Emulator.press(Emulator.FIRE);
        Emulator.waitMenuState(121, 10000);
        assertEquals(1, g.testIndex);
        assertNotNull(GameMidlet.sprites[22]);
        Emulator.press(Emulator.FIRE);
        GameScreen second = ExerciseDriver.waitGame(InvertedNumbersScreen.class, 122);
        play(second, 1);

        // OK after the second result goes straight on to the third game.
        ExerciseDriver.fire(second, 123);
        Emulator.press(Emulator.FIRE);
        GameScreen third = ExerciseDriver.waitGame(PredominantNumberScreen.class, 122);
        play(third, 2);

        // After the third: the day's mood, the skill chart, then the main menu.
        ExerciseDriver.fire(third, 124);
        assertEquals(ratings[0] + ratings[1] + ratings[2], Emulator.integer(third, "mood"));
        ExerciseDriver.fire(third, 18);
        assertEquals(day / 7, menu.weekIndex);
        Emulator.press(Emulator.FIRE);
        Emulator.waitMenuWithoutGame(0);
        assertNull(GameMidlet.currentScreen);

        // The test is closed for the day: its item is a plain row and choosing it does nothing.
        Emulator.choose(10);
        Emulator.waitMenuWithoutGame(1);
        assertEquals(20, menu.model.getSelectedId());
        assertEquals(5, menu.model.itemTypeOf(0));
        ExerciseDriver.fireDoesNothing();

        byte[] bits = Emulator.record(ExerciseDriver.STORE, 2);
        assertEquals(7, bits[day >> 1] >> (day & 1) * 4 & 0xF);
    }

    /**
     * Plays the n-th game of the day to its result and checks what the result stored for the
     * day, in memory and in record 3 (slot 2).
     */
    private void play(GameScreen s, int n) {
        GameMidlet g = ExerciseDriver.midlet();
        assertEquals(0, s.mode);
        assertEquals(GAMES[n], Emulator.menu().selectedGame);
        ExerciseDriver.playToResult(s);
        assertEquals(n + 1, g.getTestsDone());
        assertEquals(10, s.total);
        assertTrue("hits " + s.hits, s.hits >= 0 && s.hits <= 10);
        assertTrue("seconds " + s.seconds, s.seconds >= 0 && s.seconds < 60);
        int rating = Emulator.integer(s, "rating");
        ratings[n] = rating;
        assertEquals((byte) (rating - 128), g.sessionScores[day * 3 + n]);
        for (int i = 0; i < 3; i++) {
            skills[i] += s.stats[5 + i];
        }
        assertEquals(skills[0], g.categoryPointsA[day]);
        assertEquals(skills[1], g.categoryPointsB[day]);
        assertEquals(skills[2], g.categoryPointsC[day]);
        assertEquals((byte) (rating - 128), g.bestScores[GAMES[n] - 60]);

        byte[] saved = Emulator.record(ExerciseDriver.STORE, 3);
        assertEquals(2572, saved.length);
        assertEquals(skills[0], saved[day]);
        assertEquals(skills[1], saved[366 + day]);
        assertEquals(skills[2], saved[2 * 366 + day]);
        assertEquals((byte) (rating - 128), saved[4 * 366 + day * 3 + n]);
        assertEquals((byte) (rating - 128), saved[4 * 366 + 1098 + GAMES[n] - 60]);
    }
}
