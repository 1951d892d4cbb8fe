/*
 * Plays free-play game 60 for ten rounds by repeating the lit key sequence, with two rounds missed
 * so that checkResult sees 8 right.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeypadMemoryTest {
    /** Repeats the lit keys of rounds 0..9, but for a wrong first key in round 2 and no key in round 7. */
    @Test
    public void playsTenRoundsCountingRepeatedSequences() {
        KeypadMemoryScreen g = (KeypadMemoryScreen) GamePlay.play(60);
        int right = 0;
        int millis = 0;
        for (int round = 0; round < 10; round++) {
            GamePlay.waitState(7, 20000);
            int[] sequence = Emulator.ints(g, "expectedSequence");
            if (round == 7) {
                // Pressing no key for 5.5 s lets the round end unanswered.
                Emulator.sleep(5500);
            } else if (round == 2) {
                // sequence[0] % 9 + 1 always differs from the lit key, e.g. 9 becomes 1 and 4
                // becomes 5.
                GamePlay.key(sequence[0] % 9 + 1);
            } else {
                for (int i = 0; i < g.sequenceLength; i++) {
                    GamePlay.key(sequence[i]);
                }
                right++;
            }
            millis = GamePlay.answered(g, "round " + round, right);
        }
        assertEquals(5, g.sequenceLength);
        assertEquals(4, g.gridMode);
        GamePlay.checkResult(g, right, millis, 60);
        GamePlay.leaveResults();
    }
}
