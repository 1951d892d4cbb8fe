/*
 * Plays free-play game 64 for ten rounds by typing the digits shown, with two rounds missed so
 * that checkResult sees 8 right.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InvertedNumbersTest {
    /** Types the shown digits in order; in round 4 the second digit is wrong, in round 9 none is typed. */
    @Test
    public void playsTenRoundsCountingRightRows() {
        InvertedNumbersScreen g = (InvertedNumbersScreen) GamePlay.play(64);
        int right = 0;
        int millis = 0;
        for (int round = 0; round < 10; round++) {
            GamePlay.waitState(7, 20000);
            Emulator.sleep(500);
            // Rows hold 3 digits in rounds 0 to 4, 4 in rounds 5 and 6, and 5 from round 7.
            assertEquals(round < 5 ? 3 : round < 7 ? 4 : 5, g.count);
            int[] digits = Emulator.ints(g, "digitPool");
            if (round == 9) {
                Emulator.sleep(5000);
            } else if (round == 4) {
                GamePlay.key(digits[0]);
                // (d + 1) % 10 always differs from d, e.g. 9 becomes 0, so this row must count as
                // wrong.
                GamePlay.key((digits[1] + 1) % 10);
            } else {
                for (int i = 0; i < g.count; i++) {
                    GamePlay.key(digits[i]);
                }
                right++;
            }
            millis = GamePlay.answered(g, "round " + round, right);
        }
        GamePlay.checkResult(g, right, millis, 60);
        GamePlay.leaveResults();
    }
}
