/*
 * Plays free-play game 69 for ten rounds by keys, checking each board's target columns against its
 * pencils and summing answer times to compare with the game's own timer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FollowThePencilTest {
    /**
     * Free play of game 69 by keys: ten boards, later with two pencils; boards 2 and 6 get an exit
     * no pencil reaches, the others the keys of every exit the game takes as right, which must be
     * one per pencil and where the pencils stop.
     */
    @Test
    public void playsTenBoardsAndCountsTheRightExits() {
        final FollowThePencilScreen g = (FollowThePencilScreen) GameDriver.startGame(69);
        int hits = 0;
        long measured = 0;
        long last = 0;
        int millis = 0;
        for (int round = 0; round < 10; round++) {
            Emulator.waitState(g, 7, 15000);
            int[] targets = g.columnIsTarget.clone();
            int count = 0;
            int wrong = -1;
            for (int k = 0; k < targets.length; k++) {
                count += targets[k];
                // wrong holds the first column whose flag is 0; it stays -1 only if every column
                // is a target.
                wrong = targets[k] == 0 && wrong < 0 ? k : wrong;
            }
            assertEquals("round " + round, g.ballCount, count);
            boolean right = round != 2 && round != 6;
            long now = System.currentTimeMillis();
            // From the second round on, the gap since the previous answer also counts, so measured
            // follows the game's clock across rounds.
            measured += last == 0 ? 0 : now - last;
            for (int k = 0, keys = right ? count : 1; k < targets.length; k++) {
                if (right ? targets[k] == 1 : k == wrong) {
                    // Only the last key goes through answer, which waits for the game to leave
                    // state 7; with two targets, the first key leaves keys at 1 and keeps state 7.
                    if (--keys > 0) {
                        long start = System.currentTimeMillis();
                        GameDriver.digit(k + 1);
                        measured += System.currentTimeMillis() - start;
                        assertEquals(7, g.state);
                    } else {
                        measured += GameDriver.answer(g, k + 1);
                    }
                }
            }
            last = GameDriver.answeredAt;
            millis = g.seconds;
            assertTrue("round " + round + " state " + g.state, g.state == 6 || g.state == 14);
            if (right) {
                hits++;
            }
            Emulator.waitState(g, 14, 10000);
            int[] ballX = (int[]) Emulator.field(g, "ballX");
            for (int j = 0; j < ballX.length; j++) {
                // ballX >> 10 is taken as the pencil's x; relative to boardLeft and divided by
                // columnWidth, it gives the pencil's column.
                int column = ((ballX[j] >> 10) - Emulator.integer(g, "boardLeft")) / g.columnWidth;
                assertEquals("round " + round + " pencil " + j, 1, targets[column]);
            }
        }
        GameDriver.checkResult(g, hits, 10, millis, measured, 1000);
    }
}
