import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RotatingShapesTest {
    /**
     * Free play of game 68 by keys: ten levels whose shape turns 2 to 7 steps; levels 1, 4 and 6
     * get a wrong figure, the others the figure the game accepts, which must be where the turns
     * shown lead from the figure shown first.
     */
    @Test
    public void playsTenLevelsAndCountsTheRightFigures() {
        final GameScreen g = GameDriver.startGame(68);
        int[] lengths = Emulator.ints(g, "sequenceLengths");
        int[] sizes = Emulator.ints(g, "sizes");
        int[] groups = Emulator.ints(g, "groupForLevel");
        int hits = 0;
        int millis = 0;
        long measured = 0;
        for (int level = 0; level < 10; level++) {
            Emulator.waitState(g, 5, 15000);
            assertEquals(level, Emulator.integer(g, "level"));
            int position = Emulator.integer(g, "position");
            Emulator.waitState(g, 14, 15000);
            int[] turns = ((int[][]) Emulator.field(g, "patterns"))[Emulator.ints(g, "order")[level]];
            int last = sizes[groups[level]] - 1;
            for (int i = 0; i < lengths[level]; i++) {
                position = turns[i] == 1 ? (position == 0 ? last : position - 1) : (position == last ? 0 : position + 1);
            }
            int[] choices = Emulator.ints(g, "choices");
            int slot = Emulator.integer(g, "answerSlot");
            assertEquals("level " + level, position, choices[slot]);
            assertTrue(choices[0] != choices[1] && choices[1] != choices[2] && choices[0] != choices[2]);
            boolean right = level != 1 && level != 4 && level != 6;
            measured += GameDriver.answer(g, right ? slot + 1 : (slot + 1) % 3 + 1);
            assertEquals(6, g.state);
            if (right) {
                hits++;
            }
            assertEquals("level " + level, hits, g.hits);
            millis = g.seconds;
        }
        GameDriver.checkResult(g, hits, 10, millis, measured, 1000);
    }
}
