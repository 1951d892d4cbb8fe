import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RockPaperScissorsTest {
    /**
     * Picks the slot that wins against, loses to or draws with the shown sign, as its order asks
     * (sign s beats the sign s + 1, counting 1..3 round); wrong in round 1, none in round 6.
     */
    @Test
    public void playsTenRoundsCountingRightSigns() {
        RockPaperScissorsScreen g = (RockPaperScissorsScreen) GamePlay.play(63);
        int right = 0;
        int millis = 0;
        for (int round = 0; round < 10; round++) {
            GamePlay.waitState(7, 20000);
            Emulator.sleep(500);
            assertEquals(round, g.roundIndex);
            int shown = ((int[][]) Emulator.field(g, "patternTable"))[g.patternId - 1][Emulator.ints(g, "answerSequence")[round]];
            int answer = g.patternId == 1 ? (shown + 1) % 3 + 1 : g.patternId == 2 ? shown % 3 + 1 : shown;
            int[] slots = Emulator.ints(g, "symbolIds");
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
            millis = GamePlay.answered(g, "round " + round, right);
        }
        GamePlay.checkResult(g, right, millis, 30);
        assertEquals(2, g.lossCount);
        GamePlay.leaveResults();
    }
}
