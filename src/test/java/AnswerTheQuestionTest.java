
import org.junit.Test;

public class AnswerTheQuestionTest {
    /** Counts the asked tiles of each shown group and types the count; wrong in question 3, none in 8. */
    @Test
    public void playsTenQuestionsCountingRightCounts() {
        labelX g = (labelX) GamePlay.play(61);
        int right = 0;
        int millis = 0;
        for (int question = 0; question < 10; question++) {
            GamePlay.waitState(7, 20000);
            Emulator.sleep(500);
            int[] asked = ((int[][]) Emulator.field(g, "gridCells3"))[g.target];
            int[][] tiles = g.gridCells2;
            int count = 0;
            for (int row = Emulator.ints(g, "rowStarts")[g.groupIndex]; tiles[row][2] >= 0; row++) {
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
            millis = GamePlay.answered(g, "question " + question, right);
        }
        GamePlay.checkResult(g, right, millis, 100);
        GamePlay.leaveResults();
    }
}
