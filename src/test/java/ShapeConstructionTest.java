import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ShapeConstructionTest {
    /**
     * Free play of game 67 by keys: ten boards; boards 0, 3 and 8 get a wrong option, the others
     * the option the game accepts, which must be the one piece that lies in the board as drawn.
     */
    @Test
    public void playsTenBoardsAndCountsTheRightPieces() {
        final OrbitScreen g = (OrbitScreen) GameDriver.startGame(67);
        int[][] boards = (int[][]) Emulator.field(g, "cellValues");
        int[][] pieces = (int[][]) Emulator.field(g, "shapeData");
        int hits = 0;
        int millis = 0;
        long measured = 0;
        for (int round = 0; round < 10; round++) {
            Emulator.waitState(g, 7, 8000);
            assertEquals(round, g.attempts);
            int board = Emulator.ints(g, "pickOrder")[round];
            int[] items = Emulator.ints(g, "pickIndex");
            for (int option = 1; option <= 3; option++) {
                int[] piece = pieces[3 * board + items[option - 1] - 1];
                assertEquals("board " + board + " option " + option, option == g.correctIndex, fits(boards[board], piece));
            }
            boolean right = round != 0 && round != 3 && round != 8;
            measured += GameDriver.answer(g, right ? g.correctIndex : g.correctIndex % 3 + 1);
            assertEquals(6, g.state);
            if (right) {
                hits++;
            }
            assertEquals("round " + round, hits, g.hits);
            assertEquals("round " + round, round + 1 - hits, g.wrongCount);
            millis = g.seconds;
        }
        GameDriver.checkResult(g, hits, 10, millis, measured, 1000);
    }

    /** Whether the 3x3 piece is one of the four 3x3 blocks of the 4x4 board. */
    private static boolean fits(int[] board, int[] piece) {
        for (int top = 0; top < 2; top++) {
            for (int left = 0; left < 2; left++) {
                boolean same = true;
                for (int i = 0; i < 9; i++) {
                    same &= board[(top + i / 3) * 4 + left + i % 3] == piece[i];
                }
                if (same) {
                    return true;
                }
            }
        }
        return false;
    }
}
