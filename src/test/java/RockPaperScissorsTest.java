import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RockPaperScissorsTest {
    /**
     * Picks the slot that wins against, loses to or draws with the shown sign, as its order asks
     * (sign s beats the sign s + 1, counting 1..3 round); wrong in round 1, none in round 6.
     */
    @Test
    public void playsTenRoundsCountingRightSigns() {
        GamePlay.startToGameList();
        RockPaperScissorsScreen g = (RockPaperScissorsScreen) GamePlay.play(63);
        int right = 0;
        int millis = 0;
        for (int round = 0; round < 10; round++) {
            GamePlay.waitState(7, 20000);
            Emulator.sleep(500);
            assertEquals(round, g.roundIndex);
            int shown = ((int[][]) GamePlay.field(g, "patternTable"))[g.patternId - 1][GamePlay.ints(g, "answerSequence")[round]];
            int answer = g.patternId == 1 ? (shown + 1) % 3 + 1 : g.patternId == 2 ? shown % 3 + 1 : shown;
            int[] slots = GamePlay.ints(g, "symbolIds");
            int slot = 0;
            while (slots[slot] != answer) {
                slot++;
            }
            if (round == 6) {
                Emulator.sleep(2000);
            } else if (round == 1) {
                GamePlay.key((slot + 1) % 3 + 1);
            } else {
                GamePlay.key(slot + 1);
                right++;
            }
            GamePlay.waitState(6, 3000);
            assertEquals("round " + round, right, g.missCount);
            millis = g.seconds;
        }
        GamePlay.waitState(27, 5000);
        assertEquals(8, right);
        assertEquals(right, g.missCount);
        assertEquals(2, g.lossCount);
        assertEquals(10, g.total);
        assertEquals(millis / 1000, g.seconds);
        assertTrue(g.seconds > 0 && g.seconds < 30);
        assertEquals(GamePlay.score(g, millis), GamePlay.integer(g, "rating"));
        GamePlay.leaveResults();
    }
}
