import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RedMinusBlueTest {
    /**
     * Free play of game 66 by keys: ten rows on one clock; rows 2, 5 and 9 get a wrong total, the
     * others red minus blue of the row's cells, which must be 0..9 and take in no cell the row
     * does not draw.
     */
    @Test
    public void playsTenRowsAndCountsTheRightTotals() {
        final GameScreen g = GameDriver.startGame(66);
        int hits = 0;
        long measured = 0;
        long last = 0;
        int millis = 0;
        for (int row = 0; row < 10; row++) {
            Emulator.waitState(g, 7, 8000);
            assertEquals(row, ((SumScreen) g).stage);
            int[] cells = ((int[][]) Emulator.field(g, "cellValues"))[row];
            int drawn = 0;
            int all = 0;
            for (int i = 0; i < 6; i++) {
                drawn += i < cells[6] ? cells[i] : 0;
                all += cells[i];
            }
            assertEquals("row " + row, drawn, all);
            assertTrue("row " + row + " totals " + all, all >= 0 && all <= 9);
            boolean right = row != 2 && row != 5 && row != 9;
            long now = System.currentTimeMillis();
            measured += last == 0 ? 0 : now - last;
            measured += GameDriver.answer(g, right ? all : (all + 4) % 10);
            last = GameDriver.answeredAt;
            millis = g.seconds;
            if (right) {
                hits++;
            }
            assertEquals("row " + row, hits, g.hits);
        }
        GameDriver.checkResult(g, hits, 10, millis, measured, 1000);
    }
}
