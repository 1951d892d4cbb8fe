/*
 * Runs a timed arithmetic quiz of ten puzzles plus one extra puzzle shown while state 2 is active.
 * setupGame fills sequence with table indices. Each time the flow passes through state 5,
 * pickValue turns the next index into two linked equations and the expected answer. A key press or
 * timeout in state 7 grades the answer, and state 6 shows the result before the flow returns to
 * state 5 or moves on to 8 after the tenth puzzle. drawBoard renders the shared cell layout from
 * upperCells, lowerCells and cells, which pickValue fills.
 */
import javax.microedition.lcdui.Graphics;

public final class ArithmeticScreen extends GameScreen {

    /**
     * Puzzle rows loaded from Arithmetic.bin; pickValue reads rows index*3 and index*3+1 for each
     * puzzle index, so one index spans three rows.
     */
    private int[][] table = null;
    /**
     * Count of puzzles started; state 5 increments it before entering state 7, so it reads 10
     * while the tenth result is shown.
     */
    public int step = 0;
    /**
     * Table indices for the ten puzzles in slots 0..9, plus slot 10, which is read only when state
     * 2 starts.
     */
    public int[] sequence = new int[11];
    /**
     * Expected answer for the current puzzle, returned by pickValue and compared in handleKey.
     */
    public int currentValue;
    /**
     * Slot 0 holds the value of the blank cell shared by both equations, and slot 1 holds the
     * answer; both are drawn only when drawBoard gets showValues.
     */
    private int[] cells = new int[3];
    /**
     * Horizontal equation: left operand, -2 for the shared blank cell, right operand, then the
     * operator frame of sprite 18 drawn directly.
     */
    private int[] upperCells = new int[4];
    /**
     * Vertical equation: left operand, -2 for the shared blank, -3 for the answer box, then an
     * operator code that is mapped through operatorFrames.
     */
    private int[] lowerCells = new int[4];
    /**
     * Top-left origin passed to drawBoard; computed in initLayout.
     */
    private int cursorX;
    private int cursorY = 0;
    /**
     * Time allowed per puzzle, passed to setDuration on entering state 7.
     */
    public static long answerTime = 10000L;
    /**
     * Time the result is shown in state 6; it is doubled after the last puzzle.
     */
    public static long resultTime = 1000L;
    public int[] operatorFrames;
    private int cellSize = 0;
    private int gapY = 0;
    private int offsetY = 0;
    /**
     * Widths of the last drawn left and right upper digits, used to nudge the operators beside
     * them by a quarter of a digit width.
     */
    private int leftDigitWidth = 0;
    private int rightDigitWidth = 0;

    /**
     * The table must be loaded before setupGame runs, because setupGame reads table.length for the
     * extra pick.
     */
    public ArithmeticScreen(GameMidlet game, byte mode) {
        this.game = game;
        this.mode = mode;
        this.submsg = (new StringBuffer()).append("- ").append(GameMidlet.getText(24)).append(" -").append('\n').append(GameMidlet.getText(60)).toString();
        this.msg = (new StringBuffer()).append(GameMidlet.getText(77)).append('\n').toString();
        this.msg = (new StringBuffer()).append(this.msg).append(GameMidlet.getText(162)).toString();
        this.loadTexts();
        this.stats = (int[]) loadData("Arithmetic.bin", 0, 0);
        this.operatorFrames = new int[]{0, 7, 2, 8};
        this.table = (int[][]) loadData("Arithmetic.bin", 37, 128);
        this.setupGame();
    }

    public final void loadTexts() {
        this.title = GameMidlet.getText(24);
    }

    /**
     * Unloads the same four sprites that setupGame loads.
     */
    public final void releaseAssets() {
        super.releaseAssets();
        GameMidlet.unloadSprite(18);
        GameMidlet.unloadSprite(9);
        GameMidlet.unloadSprite(2);
        GameMidlet.unloadSprite(3);
    }

    /**
     * Loads the board sprites, resets the score counters, then fills sequence and enters state 0.
     */
    private void setupGame() {
        GameMidlet.loadSprite(18);
        GameMidlet.loadSprite(9);
        GameMidlet.loadSprite(2);
        GameMidlet.loadSprite(3);
        this.step = 0;
        this.hits = 0;
        this.total = 10;
        // Ten puzzles times answerTime; with the default 10000 this gives 100000.
        capacity = 10 * (int) answerTime;
        // Four picks come from groupA and three each from groupB and groupC; adding 35 and 70
        // below shifts the later groups to higher table indices, so the ten puzzles are played in
        // that order.
        int[] groupA = (int[]) pickRandom(35, 3, 4);
        int[] groupB = (int[]) pickRandom(35, 3, 3);
        int[] groupC = (int[]) pickRandom(35, 3, 3);
        int[] groupD = (int[]) pickRandom(table.length / 3, 3, 1);

        for (int i = 0; i < 4; i++) {
            this.sequence[i] = groupA[i];
        }

        for (int i = 0; i < 3; i++) {
            this.sequence[i + 4] = groupB[i] + 35;
        }

        for (int i = 0; i < 3; i++) {
            this.sequence[i + 4 + 3] = groupC[i] + 70;
        }

        // The extra pick is scaled by table.length / 3 because each index covers three table rows.
        this.sequence[10] = groupD[0];
        this.setState(0);
    }

    /**
     * Derives the cell metrics from sprite 2 and centres the board inside the panel.
     */
    public final void initLayout(int layout) {
        super.initLayout(layout);
        cellSize = GameMidlet.sprites[2].getFrameH(2);
        gapY = GameMidlet.sprites[2].getFrameH(0);
        // Subtraction binds tighter than the shift, so this is (cellSize - digitH) / 2; with
        // cellSize 20 and a digit 12 high it gives 4, centring the digit in its cell.
        offsetY = cellSize - GameMidlet.sprites[9].getFrameH(9) >> 1;
        // The board spans four cell sizes (three cells at a pitch of 1.5 cells); with panelX 0,
        // panelW 240 and cellSize 20, it starts at 80 and ends at 160, centred on 120.
        cursorX = panelX + (panelW >> 1) - cellSize - cellSize;
        cursorY = panelY + (panelH >> 1) - cellSize - cellSize - GameMidlet.sprites[2].getFrameH(1);
        iconX = panelX + (panelW - GameMidlet.sprites[36].getFrameW(0) >> 1);
        iconY = panelY + panelH - GameMidlet.sprites[36].getFrameH(0);
    }

    /**
     * Draws the two equations as a cross: the vertical column sits at x plus one pitch, and the
     * horizontal row sits at y plus one pitch, so the column's second cell and the row's second
     * cell overlap on the shared blank.
     */
    private void drawBoard(Graphics graphics, int x, int y, boolean showValues) {
        int startY = y;
        int startX = x;
        int secondX = x + cellSize + (cellSize >> 1);
        int rowY = startY;

        int i;
        // Column rows step by one pitch (cellSize * 1.5); the left operand takes the default
        // branch, the blank uses sprite 3, and the answer box uses frames 2 and 1 of sprite 2.
        for (i = 0; i < 3; ++i) {
            switch (lowerCells[i]) {
                case -3:
                    GameMidlet.sprites[2].drawSprite(graphics, 2, secondX, rowY + i * (cellSize + (cellSize >> 1)), 0);
                    GameMidlet.sprites[2].drawSprite(graphics, 1, secondX, rowY + i * (cellSize + (cellSize >> 1)) + cellSize + gapY, 0);
                    if (showValues) {
                        GameMidlet.sprites[9].drawSprite(graphics, cells[1], secondX + (cellSize - GameMidlet.sprites[9].getFrameW(cells[1]) >> 1), rowY + i * (cellSize + (cellSize >> 1)) + offsetY, 0);
                    }
                    break;
                case -2:
                    GameMidlet.sprites[3].drawSprite(graphics, 0, secondX, rowY + i * (cellSize + (cellSize >> 1)), 0);
                    break;
                default:
                    GameMidlet.sprites[9].drawSprite(graphics, lowerCells[i], secondX + (cellSize - GameMidlet.sprites[9].getFrameW(lowerCells[i]) >> 1), rowY + offsetY, 0);
            }
        }

        // Operator codes 0..3 map through operatorFrames to frames 0, 7, 2, 8 of sprite 18.
        GameMidlet.sprites[18].drawSprite(graphics, operatorFrames[lowerCells[3]], secondX + (cellSize - GameMidlet.sprites[18].getFrameW(operatorFrames[lowerCells[3]]) >> 1), rowY + cellSize - (GameMidlet.sprites[18].getFrameH(operatorFrames[lowerCells[3]]) >> 1) + (GameMidlet.sprites[9].getFrameH(0) >> 2), 0);
        // Frame 9 of sprite 18 sits between the blank and the answer box, a quarter cell above the
        // column's third row.
        GameMidlet.sprites[18].drawSprite(graphics, 9, secondX + (cellSize - GameMidlet.sprites[18].getFrameW(9) >> 1), rowY + 2 * (cellSize + (cellSize >> 1)) - (cellSize >> 2) - (GameMidlet.sprites[18].getFrameH(9) >> 1), 0);
        int firstX = startX;
        int secondY = startY + cellSize + (cellSize >> 1);

        // Upper row cells step horizontally by the same pitch; when showValues is true, the blank
        // shows cells[0].
        for (i = 0; i < 3; ++i) {
            switch (upperCells[i]) {
                case -3:
                    GameMidlet.sprites[9].drawSprite(graphics, lowerCells[i], firstX + (cellSize - GameMidlet.sprites[9].getFrameW(lowerCells[i]) >> 1), secondY + i * (cellSize + (cellSize >> 1)), 0);
                    break;
                case -2:
                    GameMidlet.sprites[3].drawSprite(graphics, 0, firstX + i * (cellSize + (cellSize >> 1)), secondY, 0);
                    if (showValues) {
                        GameMidlet.sprites[9].drawSprite(graphics, cells[0], firstX + i * (cellSize + (cellSize >> 1)) + (cellSize - GameMidlet.sprites[9].getFrameW(cells[0]) >> 1), secondY + offsetY, 0);
                    }
                    break;
                case -1:
                    break;
                default:
                    if (i == 0) {
                        // These widths are recorded before the operators below use them, so the
                        // operator offsets match the digits drawn in this call.
                        leftDigitWidth = GameMidlet.sprites[9].getFrameW(upperCells[i]);
                    } else {
                        rightDigitWidth = GameMidlet.sprites[9].getFrameW(upperCells[i]);
                    }

                    GameMidlet.sprites[9].drawSprite(graphics, upperCells[i], firstX + i * (cellSize + (cellSize >> 1)) + (cellSize - GameMidlet.sprites[9].getFrameW(upperCells[i]) >> 1), secondY + offsetY, 0);
            }
        }

        // The row operator sits on the boundary between the first and second cells, and frame 6
        // sits between the second and third cells, each shifted by a quarter of the neighbouring
        // digit width.
        GameMidlet.sprites[18].drawSprite(graphics, upperCells[3], firstX + cellSize - (GameMidlet.sprites[18].getFrameW(upperCells[3]) >> 1) + (leftDigitWidth >> 2), secondY + (cellSize - GameMidlet.sprites[18].getFrameH(upperCells[3]) >> 1), 0);
        GameMidlet.sprites[18].drawSprite(graphics, 6, firstX + 2 * (cellSize + (cellSize >> 1)) - (GameMidlet.sprites[18].getFrameW(6) >> 1) - (rightDigitWidth >> 2), secondY + (cellSize - GameMidlet.sprites[18].getFrameH(6) >> 1), 0);
    }

    /**
     * State 2 shows progress and a board with hidden values, state 7 hides the values while the
     * player answers, and state 6 reveals them together with the result icon.
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        switch (state) {
            case 2:
                drawProgress(graphics, false);
                drawBoard(graphics, cursorX, cursorY, false);
                break;
            case 6:
                drawBoard(graphics, cursorX, cursorY, true);
                drawIcon(graphics, iconX, iconY, lastResult);
            case 3:
            case 4:
            case 5:
            default:
                break;
            case 7:
                drawBoard(graphics, cursorX, cursorY, false);
        }

        if (!busy) {
            game.playScreen.paintSoftKeys(graphics);
        }

    }

    /**
     * Besides the base transition, each state sets up its own layout, puzzle or timer.
     */
    public final void setState(int newState) {
        super.setState(newState);
        switch (state) {
            case 2:
                initLayout(1);
                currentValue = pickValue(sequence[10]);
                break;
            case 3:
            default:
                break;
            case 4:
                initLayout(2);
                break;
            case 5:
                break;
            case 6:
                // Adds the time spent on this puzzle to seconds, then starts the result timer.
                seconds += elapsed;
                GameScreen.playTrack(lastResult, lastResult == 0);
                // With the default resultTime of 1000, the last result stays for 2000 before
                // update moves to state 8.
                if (step == 10)
                    setDuration(resultTime << 1);
                else
                    setDuration(resultTime);
                resetTimer();
                break;
            case 7:
                setDuration(answerTime);
                resetTimer();
        }

    }

    /**
     * Keys are handled before the state step, so an answer given in state 7 moves to state 6
     * before the timeout check runs.
     */
    public final void update() {
        super.update();
        if (GameMidlet.anyKeyPressed()) {
            handleKey(GameMidlet.pressedKeys);
        }

        switch (state) {
            case 4:
                setState(5);
                break;
            case 5:
                // Reads sequence[step] before incrementing, so puzzles 0..9 use slots 0..9, and
                // slot 10 is never reached here.
                currentValue = pickValue(sequence[step]);
                ++step;
                setState(7);
                break;
            case 6:
                // Leaves the result screen only after the duration set on entering state 6 has
                // passed.
                if (elapsed >= duration) {
                    if (step == 10) {
                        setState(8);
                    } else {
                        setState(5);
                    }

                }
            case 3:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            default:
                break;
            case 7:
                // Running out of time sets lastResult to 0, the same as the non-matching branch in
                // handleKey.
                if (isFinished()) {
                    lastResult = 0;
                    setState(6);
                }
                break;
            // Reports the finish to the game and resets nextAction to -1 after reporting.
            case 21:
                game.onFinish(nextAction == 1, mode);
                nextAction = -1;
        }

    }

    /**
     * Only state 7 reacts; a matching key adds a hit and sets lastResult to 1, otherwise
     * lastResult is 0, and either way state 6 shows the result.
     */
    public final void handleKey(long keys) {
        super.handleKey(keys);
        long key = flagIndex();
        switch (state) {
            case 3:
            case 4:
            case 5:
            case 6:
            default:
                break;
            case 7:
                if (key < 16L && key < 25L) {
                    return;
                }
                // the answer is compared with the key value offset by 16
                if (key - 16L == (long) currentValue) {
                    ++hits;
                    lastResult = 1;
                } else {
                    lastResult = 0;
                }
                setState(6);
        }

    }

    /**
     * Builds both equations for one puzzle index and returns the answer; the first row holds left,
     * operator and right, and the second row supplies the vertical operand and its operator.
     */
    private int pickValue(int index) {
        int op = table[index * 3][1];
        int left = table[index * 3][0];
        int right = table[index * 3][2];
        upperCells[3] = op;
        upperCells[0] = left;
        upperCells[1] = -2;
        // addition and multiplication are inverted, swapping the operands
        switch (op) {
            case 0:
                op = 1;
                left = table[index * 3][2];
                right = table[index * 3][0];
                break;
            case 1:
            default:
                break;
            case 2:
                op = 3;
                left = table[index * 3][2];
                right = table[index * 3][0];
        }

        // The blank is solved from its row; for the row [3, 0, 8], which reads 3 + ? = 8, the
        // inverted form gives 8 - 3 = 5, and subtraction and division use left op right directly.
        int first = applyOperator(left, right, op);
        cells[0] = first;
        upperCells[2] = table[index * 3][2];
        // The vertical equation applies its own operator to left2 and the blank; with left2 9, op2
        // 1 and the blank 5, the answer is 9 - 5 = 4.
        int op2 = table[1 + index * 3][1];
        int left2 = table[1 + index * 3][0];
        int second = applyOperator(left2, first, op2);
        lowerCells[3] = op2;
        lowerCells[0] = left2;
        lowerCells[1] = -2;
        cells[1] = second;
        // -3 marks the answer box, which drawBoard fills from cells[1] only when showing values.
        lowerCells[2] = -3;
        return cells[1];
    }

    /**
     * Codes 0..3 are add, subtract, multiply and integer division, which truncates toward zero;
     * any other code yields 1.
     */
    private static int applyOperator(int left, int right, int opKind) {
        switch (opKind) {
            case 0:
                return left + right;
            case 1:
                return left - right;
            case 2:
                return left * right;
            case 3:
                return left / right;
            default:
                return 1;
        }
    }
}
