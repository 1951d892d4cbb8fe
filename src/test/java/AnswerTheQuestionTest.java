import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnswerTheQuestionTest {
    /** Counts the asked tiles of each shown group and types the count; wrong in question 3, none in 8. */
    @Test
    public void playsTenQuestionsCountingRightCounts() {
        GamePlay.startToGameList();
        labelX g = (labelX) GamePlay.play(61);
        int right = 0;
        int millis = 0;
        for (int question = 0; question < 10; question++) {
            GamePlay.waitState(7, 20000);
            Emulator.sleep(500);
            int[] asked = ((int[][]) GamePlay.field(g, "gridCells3"))[g.target];
            int[][] tiles = g.gridCells2;
            int count = 0;
            for (int row = GamePlay.ints(g, "rowStarts")[g.groupIndex]; tiles[row][2] >= 0; row++) {
                if ((asked[0] == -1 || asked[0] == (tiles[row][2] >> 3 & 7))
                        && (asked[1] == -1 || asked[1] == (tiles[row][2] & 7))) {
                    count++;
                }
            }
            if (question == 8) {
                Emulator.sleep(9000);
            } else if (question == 3) {
                GamePlay.key(((count >= 10 ? count / 10 : count) + 1) % 10);
            } else {
                if (count >= 10) {
                    GamePlay.key(count / 10);
                }
                GamePlay.key(count % 10);
                right++;
            }
            GamePlay.waitState(6, 3000);
            assertEquals("question " + question, right, g.missCount);
            millis = g.seconds;
        }
        GamePlay.waitState(27, 5000);
        assertEquals(8, right);
        assertEquals(right, g.missCount);
        assertEquals(10, g.total);
        assertEquals(millis / 1000, g.seconds);
        assertTrue("seconds " + g.seconds + " ms " + millis, g.seconds > 0 && g.seconds < 100);
        assertEquals(GamePlay.score(g, millis), GamePlay.integer(g, "rating"));
        GamePlay.leaveResults();
    }
}
