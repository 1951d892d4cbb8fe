import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PredominantNumberTest {
    /**
     * Free play of game 65 by keys: ten grids; rounds 1 and 7 get a wrong digit, round 4 runs out
     * of time, the others get the digit that appears most often. Each grid must have exactly one
     * such digit, the one the game accepts.
     */
    @Test
    public void playsTenGridsAndCountsTheRightDigits() {
        final GameScreen g = GameDriver.startGame(65);
        int hits = 0;
        int millis = 0;
        long measured = 0;
        for (int round = 0; round < 10; round++) {
            Emulator.waitState(g, 7, 8000);
            int answer = Emulator.integer(g, "answer");
            int[] counts = new int[10];
            int[] sequence = Emulator.ints(g, "sequence");
            for (int i = 0; i < sequence.length; i++) {
                counts[sequence[i]]++;
            }
            for (int d = 0; d < 10; d++) {
                assertTrue("round " + round + ": digit " + d + " against " + answer,
                        d == answer || counts[d] < counts[answer]);
            }
            boolean right = round != 1 && round != 4 && round != 7;
            measured += GameDriver.answer(g, right ? answer : round == 4 ? -1 : (answer + 3) % 10);
            assertEquals(6, g.state);
            if (right) {
                hits++;
            }
            assertEquals("round " + round, hits, g.hits);
            millis = g.seconds;
        }
        GameDriver.checkResult(g, hits, 10, millis, measured, 1500);
    }
}
