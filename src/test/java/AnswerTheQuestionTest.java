import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnswerTheQuestionTest {
    /**
     * Counts the asked tiles of each shown group and types the count; wrong in question 3, none in 8.
     * Question 7 has a two-digit count: its second box stays empty until the units digit is typed.
     */
    @Test
    public void playsTenQuestionsCountingRightCounts() {
        AnswerTheQuestionScreen g = (AnswerTheQuestionScreen) GamePlay.play(61);
        int right = 0;
        int millis = 0;
        for (int question = 0; question < 10; question++) {
            GamePlay.waitState(7, 20000);
            Emulator.sleep(500);
            if (question == 0) {
                twoDigitsInQuestion7(g);
            }
            int count = count(g, g.target, g.groupIndex);
            if (question == 8) {
                Emulator.sleep(9000);
            } else if (question == 3) {
                GamePlay.key(((count >= 10 ? count / 10 : count) + 1) % 10);
            } else {
                int tens = 0;
                if (count >= 10) {
                    GamePlay.key(count / 10);
                    tens = digitPixels();
                }
                GamePlay.key(count % 10);
                if (count >= 10) {
                    assertEquals(14 * 20, digitPixels() - tens);
                }
                right++;
            }
            millis = GamePlay.answered(g, "question " + question, right);
        }
        GamePlay.checkResult(g, right, millis, 100);
        GamePlay.leaveResults();
    }

    /** The tiles of group that match question row (colour, shape; -1 matches any). */
    private static int count(AnswerTheQuestionScreen g, int question, int group) {
        int[] asked = ((int[][]) Emulator.field(g, "questions"))[question];
        int[][] tiles = g.tiles;
        int count = 0;
        for (int row = Emulator.ints(g, "rowStarts")[group]; tiles[row][2] >= 0; row++) {
            if ((asked[0] == -1 || asked[0] == (tiles[row][2] >> 3 & 7))
                    && (asked[1] == -1 || asked[1] == (tiles[row][2] & 7))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Question 7 is asked on a 24-tile group (2, or 5 in set 1): its slot in the shuffled order
     * takes a row not asked yet whose count there has two digits, and its set that row's.
     */
    private static void twoDigitsInQuestion7(AnswerTheQuestionScreen g) {
        int[] order = Emulator.ints(g, "orderA");
        for (int set = 0; set < 2; set++) {
            for (int i = 1; i < 10; i++) {
                if (count(g, order[i] + 10 * set, 2 + 3 * set) >= 10) {
                    g.questionSet[7] = set;
                    int row = order[i];
                    order[i] = order[7];
                    order[7] = row;
                    return;
                }
            }
        }
        throw new AssertionError("no two-digit question left");
    }

    /** The pixels of the answer digits' colour (sprite 9, 14 x 20 each) on the game's screen. */
    private static int digitPixels() {
        int[] pixels = Emulator.screen();
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            n += pixels[i] == 0x303030 ? 1 : 0;
        }
        return n;
    }
}
