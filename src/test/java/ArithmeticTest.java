/*
 * Plays ten arithmetic puzzles by reading each puzzle's rows from the screen's table, working out
 * the single-digit answer the game expects, and typing it. Puzzle 0 gets a wrong digit and puzzle
 * 5 no key, so eight answers count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArithmeticTest {
    /** Solves the sum across for the hidden number and types the sum down; wrong in puzzle 0, none in 5. */
    @Test
    public void playsTenPuzzlesCountingRightResults() {
        ArithmeticScreen g = (ArithmeticScreen) GamePlay.play(62);
        int[][] table = (int[][]) Emulator.field(g, "table");
        int right = 0;
        int millis = 0;
        for (int puzzle = 0; puzzle < 10; puzzle++) {
            GamePlay.waitState(7, 20000);
            Emulator.sleep(500);
            assertEquals(puzzle + 1, g.step);
            int[] across = table[3 * g.sequence[puzzle]];
            int[] down = table[3 * g.sequence[puzzle] + 1];
            int a = across[0];
            int b = across[2];
            // Across reads a (op) hidden = b, so hidden undoes it: a=3, op 2, b=12 gives 12/3 = 4.
            int hidden = across[1] == 0 ? b - a : across[1] == 1 ? a - b : across[1] == 2 ? b / a : a / b;
            // Down uses codes 0 to 3 as +, -, *, /, so down 5 with op 0 and hidden 4 gives 9.
            int result = down[1] == 0 ? down[0] + hidden : down[1] == 1 ? down[0] - hidden
                    : down[1] == 2 ? down[0] * hidden : down[0] / hidden;
            // The answer is one key press, so only 0 to 9 can be typed.
            assertTrue("puzzle " + puzzle + " result " + result, result >= 0 && result <= 9);
            if (puzzle == 5) {
                Emulator.sleep(9000);
            } else if (puzzle == 0) {
                // Adding one modulo 10 always gives a digit other than result.
                GamePlay.key((result + 1) % 10);
            } else {
                GamePlay.key(result);
                right++;
            }
            millis = GamePlay.answered(g, "puzzle " + puzzle, right);
        }
        GamePlay.checkResult(g, right, millis, 100);
        GamePlay.leaveResults();
    }
}
