/*
 * Runs a timed counting quiz of ten questions, where each question names a colour, a shape or
 * both, and the player counts the matching tiles in a shown group and keys the count one digit at
 * a time. The constructor loads the texts, sprites and tables and then shuffles the question
 * order. update moves through the states 4, 5, 7, 6, back to 5, and finally 8. setState starts
 * each question and its timers, handleKey checks the digits pressed in state 7, and paint draws
 * whichever state is current. The fields loopIndex, value, temp, target, tileX and tileY are
 * shared scratch, so every method that loops overwrites them.
 */
import javax.microedition.lcdui.Graphics;

public final class AnswerTheQuestionScreen extends GameScreen
{
    public final void releaseAssets() {
        super.releaseAssets();
        // Frees the three sheets loaded in setupGame before the collection.
        GameMidlet.unloadSprite(2);
        GameMidlet.unloadSprite(17);
        GameMidlet.unloadSprite(9);
        
        System.gc();
    }

    /**
     * Column and row into groupGrid chosen by drawTile; they keep their values between calls.
     */
    public int offsetX = 0,offsetY = 0;
    private String questionText;
    private int[] rowStarts;
    /**
     * answerState is 0 while unanswered, 1 after a correct digit and 2 after a wrong digit or a
     * timeout; drawAnswers picks the digits, icon and box frame from it.
     */
    public int
            font,
            selected = -1,
            answerState = 0;
    /**
     * Length of the feedback state 6 that follows each answer; the last question gets twice this.
     */
    public static long feedbackTime = 1000l;
    public int timeLimit = 10000;
    /**
     * questionCount also sizes orderA and is the row offset of the second question set;
     * choiceCount is the most digits an answer can have; rowCount is the number of tile groups in
     * each set.
     */
    public short
                 questionCount = 10,
                 choiceCount= 2,
                 rowCount = 3;
    public int
            leftX,
            topY,
            rowSpacing;
    /**
     * Field initialisers run in order, so these arrays get lengths 10 and 2 from the values above.
     */
    private int[] orderA = new int[questionCount],
                               enteredDigits = new int[choiceCount];
    /**
     * Placeholders that loadTexts overwrites; the index is the colour code held in bits 3 to 5 of
     * a tile value.
     */
    private String[] colorNames = {"BLUE", "RED", "YELLOW", "cos", "BLACK"};
    private String[] shapeNames = {"CIRCLE", "SQUARE", "RHOMBUS", "TRIANGLE"};
    /**
     * Rows of x and y in 240 by 320 design units plus a packed value in [2]; a row with negative
     * [2] ends a group.
     */
    public int[][] tiles;
    /**
     * Row [0] is a colour index and [1] a shape index, and -1 in either matches any tile.
     */
    private int[][]
            questions;
    public int loopIndex = 0,value = 0,temp = 0,target = 0,
            orderIndex = 0,
            difficulty = 0,
            matchCount = 0,
            digitCount = 0,
            digitIndex = 0,
            questionIndex = 0;
    /**
     * Per question, 0 or 1, picking the first or second question set and tile groups.
     */
    public int [] questionSet = new int[0xA];
    private int
            tileX,
            tileY;
    private int answerY = 0;
    /**
     * Row r, column c holds 4r + c, which is a frame index of sprite sheet 17.
     */
    private int[][] groupGrid;
    /**
     * 200 matches the starting minimum in computeBounds; all four are overwritten there.
     */
    private int
            gridX = 0xc8,
            gridY = 0xc8,
            gridWidth = 0,
            gridHeight = 0,
            border = 4;
    private int gridOffsetY;
    public int groupIndex;
    private int symbolWidth;
    private int symbolHeight;
    public AnswerTheQuestionScreen(GameMidlet game,
                                                byte mode)
    {
        this.game = game;
        this.mode = mode;
        groupGrid = (new int[][] {
                {0, 1, 2, 3},
                {4, 5, 6, 7},
                {8, 9, 10, 11},
                {12, 13, 14, 15},
                {16, 17, 18, 19},
                {20, 21, 22, 23},
                {24, 25, 26, 27},
                {28, 29, 30, 31},
                {32, 33, 34, 35},
                {36, 37, 38, 39},
                {40, 41, 42, 43},
                {44, 45, 46, 47}
        });
        submsg = (new StringBuffer())
                .append("- ")
                .append(GameMidlet.getText(0x1e))
                .append(" -")
                .append('\n')
                .append(GameMidlet.getText(0x42))
                .toString();
        msg = (new StringBuffer())
                .append(GameMidlet.getText(0x53))
                .append('\n')
                .toString();
        msg = (new StringBuffer())
                .append(msg)
                .append(GameMidlet.getText(0xa2))
                .toString();
        // Order matters. The names must be filled before drawing, and setupGame loads tiles,
        // rowStarts and sheet 17, which both computeBounds and shuffleOrder read.
        loadTexts();
        setupGame();
        shuffleOrder();
    }

    public final void loadTexts()
    {
        for(byte i = 0; i < colorNames.length; i++) {
            colorNames[i] = GameMidlet.getText(0xd8 + i);
        }
        for(byte i = 0; i < shapeNames.length; i++) {
            shapeNames[i] = GameMidlet.getText(0xdd + i);
        }
        title = GameMidlet.getText(0x1e);
    }
    /**
     * symbolWidth and symbolHeight size the answer-box layout and come from two different frames
     * of sheet 2.
     */
    private void setupGame() {
        GameMidlet.loadSprite(2);
        symbolWidth = GameMidlet.sprites[2].getFrameW(2);
        symbolHeight = GameMidlet.sprites[2].getFrameH(1);
        GameMidlet.loadSprite(17);
        GameMidlet.loadSprite(9);
        font = 3;
        tiles = (int[][])loadData("AnswerTheQuestion.bin", 0x25, 100);
        // Start row in tiles of each of the six groups: groups 0 to 2 belong to set 0 and groups 3
        // to 5 to set 1.
        rowStarts = (new int[] {
                0,
                0xb,
                0x1c,
                0x35,
                0x40,
                0x51
        });
        questions = (int[][])loadData("AnswerTheQuestion.bin", 0x2fe, 100);
        stats = (int[])loadData("AnswerTheQuestion.bin", 0, 0);
        GameMidlet.selectFont(font);
        setState(0);
        total = questionCount;
        // Full time budget: 10 questions times 10000 gives 100000.
        capacity = questionCount * timeLimit;
        seconds = 0;
        hits = 0;
        digitIndex = 0;
        questionIndex = 0;
        orderIndex = questionIndex;
        difficulty = 0;
        computeBounds();
    }

    public final void handleKey(long keys) {
        super.handleKey(keys);
        // Key indexes 16 to 25 are the digits 0 to 9, so index 19 enters 3; any other key is
        // ignored.
        long key = flagIndex();
        switch(state) {
            case 7:
                if(key < 16L || key > 25L) {
                    break;
                }
                selected = (int)(key - 16L);
                enteredDigits[digitIndex] = selected;
                // For counts of ten or more the first digit expects the tens and the second the
                // units; for matchCount 13 the first press must be 1 and the second 3.
                target = matchCount >= 10 ? digitIndex != 0 ? matchCount % 10 : matchCount / 10 : matchCount;
                // elapsed is not reset between digits, so each press adds the time since the
                // question started.
                seconds += elapsed;
                int result;
                if (selected == target) {
                    digitIndex++;
                    answerState = 1;
                    // A correct digit with more digits still to enter stays in state 7 with no
                    // sound and no score; only the last correct digit adds to hits.
                    if (digitIndex < digitCount) break;
                    hits++;
                    result = 1;
                }
                else {
                    result = 0;
                    answerState = 2;
                }
                // A wrong digit ends the question at once with track 0; a full correct answer
                // plays track 1.
                GameScreen.playTrack(result, result == 0);
                setState(6);
                break;

        }
    }
    private void computeLayout() {
        // topY is used as the right edge when centring the question and title text.
        topY = panelW + (panelX >> 1);
        leftX = panelX;
        // 130 design pixels scaled to the screen height, so 260 on a 640-pixel-high screen.
        rowSpacing = 0x82 * GameMidlet.screenHeight / 320;
    }

    /**
     * Computes the bounding box of the tile sprites in tile groups 4 and 5,
     * storing the result in {@link #gridX}, {@link #gridY}, {@link #gridWidth}, {@link #gridHeight}.
     * Also computes the vertical offset {@link #gridOffsetY} that places the grid below the text lines.
     */
    private void computeBounds() {
        int left = 200,
                top = 200,
                right = 0,
                bottom = 0;
        gridOffsetY = 0;
        GameMidlet.selectFont(font);
        // Walks group 4 from its start row until the negative end marker, widening the box by each
        // tile's scaled position and frame size.
        for (loopIndex = 0; tiles[loopIndex + rowStarts[4]][2] >= 0; loopIndex++) {
            value = tiles[loopIndex + rowStarts[4]][2];
            tileX = tiles[loopIndex + rowStarts[4]][0];
            tileY = tiles[loopIndex + rowStarts[4]][1];
            if (scaleX(tileX) < left) left = scaleX(tileX);
            if (scaleY(tileY) < top) top = scaleY(tileY);
            int idx;
            // Bits 6 to 8, 3 to 5 and 0 to 2 give the column block, colour and shape; the frame is
            // shape*12 + block*4 + colour, with colour 4 sharing column 3. Value 139 gives 3*12 +
            // 2*4 + 1 = 45.
            idx = value >> 6 & 0x07;
            int idx1  = value >> 3 & 0x07;
            int idx2  = value >> 0 & 0x07;
            if(idx1==4) idx1 = 3;
            idx = idx2*12 + idx*4 + idx1;


            if (scaleX(tileX) + GameMidlet.sprites[17].getFrameW(idx) > right) {
                right = scaleX(tileX) + GameMidlet.sprites[17].getFrameW(idx);
            }
            if (scaleY(tileY) + GameMidlet.sprites[17].getFrameH(idx) > bottom) {
                bottom = scaleY(tileY) + GameMidlet.sprites[17].getFrameH(idx);
            }
        }
        // Same pass over group 5, so the box covers the largest groups of both sets and the frame
        // does not resize between questions.
        for (loopIndex = 0; tiles[loopIndex + rowStarts[5]][2] >= 0; loopIndex++) {
            value = tiles[loopIndex + rowStarts[5]][2];
            tileX = tiles[loopIndex + rowStarts[5]][0];
            tileY = tiles[loopIndex + rowStarts[5]][1];
            if (scaleX(tileX) < left) left = scaleX(tileX);
            if (scaleY(tileY) < top) top = scaleY(tileY);
            int idx;
            idx = value >> 6 & 0x07;
            int idx1  = value >> 3 & 0x07;
            int idx2  = value >> 0 & 0x07;
            if(idx1==4) idx1 = 3;
            idx = idx2*12 + idx*4 + idx1;

            if (scaleX(tileX) + GameMidlet.sprites[17].getFrameW(idx) > right) {
                right = scaleX(tileX) + GameMidlet.sprites[17].getFrameW(idx);
            }
            if (scaleY(tileY) + GameMidlet.sprites[17].getFrameH(idx) > bottom) {
                bottom = scaleY(tileY) + GameMidlet.sprites[17].getFrameH(idx);
            }
        }
        gridWidth = right;
        gridHeight = bottom;
        gridX = left;
        gridY = top;
        // Width and height become right minus left minus one, and likewise for bottom and top.
        gridWidth -= gridX + 1;
        gridHeight -= gridY + 1;
        // Together with the next line this gives panelY + 2 font lines - gridY, so the topmost
        // tile is drawn two text lines below panelY.
        gridOffsetY += panelY + 3 * GameMidlet.fontHeight() - gridY;
        gridOffsetY -= GameMidlet.fontHeight();
    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        switch(state) {
            // State 2 shows the intro with a sample grid; states 5, 6 and 7 show the live
            // question.
            case 2:
                drawProgress(g,
                        false);
                drawBackground(g);
                break;

            case 5:
            case 7:
                drawAnswers(g);
                break;

            case 6:
                drawAnswers(g);
                break;

        }
        if(!busy)
            game.playScreen.paintSoftKeys(g);
        // Restores the quiz font in case the soft-key drawing changed it.
        GameMidlet.selectFont(font);
    }

    public final void initLayout(int newPhase) {
        super.initLayout(newPhase);
        // Bounds and layout depend on screen size and fonts, so they are recomputed whenever the
        // layout is rebuilt.
        computeBounds();
        computeLayout();
    }

    @Override
    public final void setState(int newState) {
        super.setState(newState);
        switch(newState) {
            case 2:
                initLayout(2);
                topY = panelW;
                initLayout(1);
                return;

            case 4:
                initLayout(2);
                computeLayout();
                return;

            case 5:
                // startQuestion resets the digits, counts the matches and starts the answer timer
                // before input is accepted in state 7.
                startQuestion();
                setState(7);
                return;

            case 6:
                // questionIndex is still that of the answered question here; with ten questions
                // index 9 waits twice feedbackTime.
                setDuration(questionIndex != questionCount - 1 ? feedbackTime : feedbackTime << 1);
                resetTimer();
                return;
        }
    }

    public final void update() {
        super.update();
        // Keys are handled before the state switch, so a digit pressed in the same frame as a
        // timeout is still checked.
        if(GameMidlet.anyKeyPressed()) {
            handleKey(GameMidlet.pressedKeys);
        }
        switch(state) {
            case 4:
                setState(5);
                return;

            case 6:
                if(elapsed < duration) {
                    break;
                }
                // Only after the feedback delay does the quiz advance; after index 9 it goes to
                // state 8 instead of another question.
                questionIndex++;
                if(questionIndex >= questionCount) {
                    setState(8);
                    return;
                }
                setState(5);
                return;

            case 7:
                if(!isFinished()) {
                    break;
                }
                // A timeout counts as wrong: answerState 2, no hit and the failure track.
                answerState = 2;
                GameScreen.playTrack(0, true);
                setState(6);
                return;

            case 21:
                // Passes whether nextAction is 1 together with the mode, then clears nextAction to
                // -1.
                game.onFinish(nextAction == 1,
                                                               mode);
                nextAction = -1;
                return;

        }
    }

    public final boolean isFinished() {
        if(elapsed >= duration) {
            return true;
        } else {
            return false;
        }
    }

    private static int scaleY(int i) {
        // Maps 320-high design units to the screen, so scaleY(36) is 72 on a 640-pixel-high
        // screen; the multiply comes first to keep precision.
        return i*GameMidlet.screenHeight / 320;
    }
    private static int scaleX(int i) {
        return i * GameMidlet.screenWidth / 240;
    }
    private void drawBackground(Graphics g) {
        int colour =0x0,
                height =0;
        computeLayout();
        height = panelY + GameMidlet.fontHeight();
        GameMidlet.selectFont(font);
        int boxTop = height + GameMidlet.fontHeight();
        int boxBottom = boxTop + gridHeight;
        // Width of this string is used as a fixed text width for centring the title text drawn
        // from id 220.
        int levelW = GameMidlet.stringWidth("BLACK");
        GameMidlet.drawTextById(g, 220, leftX - scaleX(2) + (topY - scaleX(4) - panelX - levelW) / 2, height, colour);

        // Same colours as the integer values 16051929 and 4605510 used for the grid box in
        // drawAnswers.
        g.setColor(244, 238, 217);
        g.fillRect(gridX, boxTop, gridWidth, gridHeight);
        g.setColor(70, 70, 70);
        g.drawRect(gridX, boxTop, gridWidth, gridHeight);
        // Six sample tiles drawn from two-digit ids, with heights spread by fractions of
        // rowSpacing below the box top.
        drawTile(g, 30, scaleX(93), (rowSpacing + scaleY(4)>>2) + boxTop);
        drawTile(g, 23, scaleX(36), (rowSpacing + scaleY(4)>>1) + boxTop);
        drawTile(g, 17,
                                         scaleX(119), (rowSpacing + scaleY(4)>>1) + boxTop);
        drawTile(g, 64,
                                         scaleX(141), (rowSpacing + scaleY(4)<<1) / 3 + boxTop);
        drawTile(g, 61, scaleX(61), (rowSpacing + scaleY(4)) / 7 + boxTop);
        drawTile(g, 15, scaleX(61), (rowSpacing + scaleY(4)>>1) + boxTop);
        int y = boxBottom + symbolWidth / 10;
        GameMidlet.sprites[2].drawFrame(g, 0,
                                                           gridX + gridWidth / 2 - (symbolWidth >> 1), y + (symbolWidth + symbolHeight), colour);
    }
    /**
     * Draws the question text, the tile group of the current question and the
     * answer boxes with the entered digit and the right/wrong icon.
     * Used in game states 5, 6 and 7.
     */
    private void drawAnswers(Graphics g) {
        int shift = 0;
        GameMidlet.selectFont(font);
        g.setColor(16513524);
        // Screens narrower than the design width move the question text 4 pixels further left.
        if(GameMidlet.screenWidth < 240) {
            shift = 4;
        }
        answerY =(panelY - scaleY(4)) + scaleY(36);
        // Question row in questions: the shuffled slot plus 10 for the second set. questionSet is 0 or
        // 1, so rows 0 to 19 are used.
        target = orderA[orderIndex] + questionSet[questionIndex] * questionCount;
        questionText = "";
        // Builds the question from the colour name, then a space and the shape name, skipping any
        // part that is -1.
        if(questions[target][0] != -1) {
            questionText = (new StringBuffer()).append(questionText).append(colorNames[questions[target][0]]).toString();
        }
        if(questions[target][1] != -1) {
            questionText = (new StringBuffer()).append(questionText).append(" ").append(shapeNames[questions[target][1]]).toString();
        }
        GameMidlet.drawString(g, questionText, (leftX - scaleX(2) - shift + (topY + scaleX(5) - shift)) / 2 - GameMidlet.stringWidth(questionText) / 3, panelY, 0);
        // Answer boxes start just below the grid's bottom edge in its shifted position.
        answerY = gridY + gridHeight + gridOffsetY;
        g.setColor(16051929);
        // The grid box is padded by border pixels on each side of the computed bounds.
        g.fillRect(gridX - border, gridY - border + gridOffsetY, gridWidth + border * 2, gridHeight + border * 2);
        g.setColor(4605510);
        g.drawRect(gridX - border, gridY - border + gridOffsetY, gridWidth + border * 2, gridHeight + border * 2);
        // Same group that startQuestion counted, so the drawn tiles are the ones the answer is
        // checked against.
        int group = difficulty + questionSet[questionIndex] * rowCount;
        for(loopIndex = 0; tiles[loopIndex + rowStarts[group]][2] >= 0; loopIndex++) {
            value = tiles[loopIndex + rowStarts[group]][2];
            tileX = tiles[loopIndex + rowStarts[group]][0];
            tileY = tiles[loopIndex + rowStarts[group]][1];
            int idx = value >> 6  & 0x07;
            int idx1= value >> 3  & 0x07;
            int idx2= value >> 0  & 0x07;
            tileX = scaleX(tileX);
            tileY = scaleY(tileY) + gridOffsetY;
            if(idx1==4) idx1 = 3;
            idx = idx2*12 + idx*4 + idx1;
            drawTileFrame(g, idx, tileX, tileY);
        }
        // Horizontal position that centres a box frame of sheet 2 under the grid.
        int boxX = gridX + gridWidth / 2 - (symbolWidth >> 1);
for(loopIndex = 0; loopIndex < digitCount; loopIndex++)
{
    // answerY grows on each pass, so the second digit of a two-digit answer sits lower than the
    // first.
    answerY += symbolWidth / 10;
    if(answerState == 1 ||
                       answerState == 2)
    {
        // Entries still -1 are digits not yet entered and are not drawn; taller screens use a
        // smaller vertical nudge.
        if(GameMidlet.screenHeight > 320 && enteredDigits[loopIndex] != -1)
            GameMidlet.sprites[9].drawSprite(g, enteredDigits[loopIndex]
            , gridX + gridWidth / 2 - (GameMidlet.sprites[9].getFrameW(enteredDigits[loopIndex]) >> 1),
            panelY + answerY + GameMidlet.sprites[9].getFrameH(enteredDigits[loopIndex]) / 10,
            0);
        else
        if(enteredDigits[loopIndex] != -1)
            GameMidlet.sprites[9].drawSprite(g, enteredDigits[loopIndex],
                                             gridX + gridWidth / 2 - (GameMidlet.sprites[9].getFrameW(enteredDigits[loopIndex]) >> 1),
                                             panelY + answerY + GameMidlet.sprites[9].getFrameH(enteredDigits[loopIndex]) / 4,  0);
    }
    // Icon frame 1 marks a correct digit and frame 0 a wrong answer, centred in the panel.
    if(answerState == 1)
        drawIcon(g, (panelX + (panelW >> 1)) - (GameMidlet.sprites[36].getFrameW(1) >> 1), (panelY + (panelH - (2 * panelY) >> 1)) - (GameMidlet.sprites[36].getFrameH(1) >> 1), 1);
    if(answerState == 2)
        drawIcon(g, (panelX + (panelW >> 1)) - (GameMidlet.sprites[36].getFrameW(0) >> 1), (panelY + (panelH - (2 * panelY) >> 1)) - (GameMidlet.sprites[36].getFrameH( 0) >> 1), 0);
    answerY += symbolWidth;
    answerY += symbolHeight;
    // Box frame 0 is drawn until the first answer, then frame 1.
    GameMidlet.sprites[2].drawFrame(g, ( answerState == 0 ? 0 : 1),  boxX, panelY  + answerY,  0);
}
    }


        private void startQuestion() {
            digitIndex = 0;
            orderIndex = questionIndex;
            // Progress in percent sets difficulty: with ten questions, indexes 0 to 4 give 0, 5
            // and 6 give 1, and 7 to 9 give 2.
            loopIndex = questionIndex * 100 / questionCount;
            if(loopIndex >= 70) {
                difficulty = 2;
            } else
            if(loopIndex >= 50) {
                difficulty = 1;
            } else {
                difficulty = 0;
            }
            // Clears the digits of the previous question so drawAnswers shows none.
            for(loopIndex = 0; loopIndex < choiceCount; loopIndex++) {
                enteredDigits[loopIndex] = -1;
            }
            answerState = 0;
            target = orderA[orderIndex] + questionSet[questionIndex] * questionCount;
            matchCount = 0;
            groupIndex = difficulty + questionSet[questionIndex] * rowCount;
            // counts the tiles of the group that match the asked colour and shape
            for(loopIndex = 0; tiles[loopIndex + rowStarts[groupIndex]][2] >= 0; loopIndex++) {
                value = tiles[loopIndex + rowStarts[groupIndex]][2];
                // Colour comes from bits 3 to 5 and shape from bits 0 to 2, the same fields
                // computeBounds and drawAnswers unpack.
                temp = value >> 3  & 0x07;
                if(questions[target][0] == -1 || questions[target][0] == temp) {
                    temp = value >> 0  & 0x07;
                    if(questions[target][1] == -1 || questions[target][1] == temp) {
                        matchCount++;
                    }
                }
            }
            // Counts of 10 or more need two digits; handleKey checks them one at a time.
            digitCount =  matchCount < 10 ? 1 : 2;
            selected = -1;
            // Each question gets the full timeLimit; update ends it as a timeout when elapsed
            // reaches it.
            setDuration(timeLimit);
            resetTimer();
        }
private void shuffleOrder() {
    questionSet[questionIndex] = 0;
    int i;
    for(i = 0; i < 10; i++) {
        // Masking off the sign bit keeps the value non-negative, so % 2 yields only 0 or 1.
        questionSet[i] = (GameMidlet.random.nextInt() & Integer.MAX_VALUE) % 2;
    }

    // Builds a random permutation of 0 to 9 in orderB, then copies it into orderA; with
    // questionCount entries copied per pass, one pass fills orderA.
    int orderB[] = new int[questionCount];
    int k1 = -1;
    for(loopIndex = 0; loopIndex < questionCount;) {
        for(value = 0;
        value < questionCount; value++) {
            orderB[value] = value;
        }

        for(value = 0;
        value < questionCount; value++) {
            // Swaps each position with a random one, so orderB stays a permutation.
            temp = (GameMidlet.random.nextInt() & Integer.MAX_VALUE) % questionCount;
            target = orderB[value];
            orderB[value] = orderB[temp];
            orderB[temp] = target;
        }

        // avoids repeating the last question of the previous pass
        if(orderB[0] == k1) {
            // temp is 1 to questionCount-1, so the first entry is always swapped with a different
            // slot.
            temp = 1 + ((GameMidlet.random.nextInt() & Integer.MAX_VALUE) % (questionCount - 1)) ;
            target = orderB[0];
            orderB[0] = orderB[temp];
            orderB[temp] = target;
        }
        value = 0;
        while(      loopIndex < questionCount && value
                              < questionCount) {
            orderA[loopIndex] = orderB[value];
            k1 = orderA[loopIndex];
            value++;
            loopIndex++;
        }
    }
    for(loopIndex = 0;
    loopIndex < rowCount; loopIndex++) {
        // walks each tile group up to its end marker
        for(value = 0;
        value < 24 && tiles[value + rowStarts[loopIndex]][2] != -1; value++) {
        }
    }
    // Start value for the first draw before startQuestion sets the real digit count.
    digitCount = 1;    
}

    /**
     * Draws frame {@code frame} of the tile sprite sheet at screen position ({@code x}, {@code y}).
     */
    private void drawTileFrame(Graphics g, int frame, int x, int y) {
        GameMidlet.sprites[17].drawSprite(g, frame, x, y, 0);
    }
    /**
     * Maps a two-digit tile id to a frame of {@link #groupGrid} and draws it
     * at position ({@code x}, {@code y}).
     */
    private void drawTile(Graphics g, int idx, int x, int y) {
        // d is the tens digit and e the units digit of the id; each family of ranges below sets
        // the groupGrid row and column.
        int d = idx / 10;
        int e = idx % 10;

        // First family: units 1 to 5 map to columns 0 to 3 and units 6 to 0 map to columns 0 to 3,
        // with both 5 and 0 clamped to 3. Id 30 gives d 3, e 0, column 3, row 3, so frame 15.
        if ((idx > 0xa && idx < 0x10)
                || (idx > 0x1a && idx < 0x1f)
                || (idx > 0x28 && idx < 0x2e)
                || (idx > 0x37 && idx < 0x3d)) {
            if (d == 1 || d == 4) {
                offsetX = e - 1;
                if (e == 5) offsetX = e - 2;
            } else {
                offsetX = e - 6;
                if (e == 0) offsetX = 3;
            }
            offsetY = 0;
            if (d == 2 || d == 3) offsetY = 3;
            if (d == 4) offsetY = 6;
            if (d == 5 || d == 6) offsetY = 9;
        }

        // Second family starts on row 1; id 64 gives d 6, e 4, column 3, row 10, so frame 43.
        if ((idx > 0xf && idx < 0x15)
                || (idx > 0x1e && idx < 0x24)
                || (idx > 0x2d && idx < 0x33)
                || (idx > 0x3c && idx < 0x42)) {
            if (d == 3 || d == 6) {
                offsetX = e - 1;
                if (e == 5) offsetX = e - 2;
            } else {
                offsetX = e - 6;
                if (e == 0) offsetX = 3;
            }
            offsetY = 1;
            if (d == 3) offsetY = 4;
            if (d == 4 || d == 5) offsetY = 7;
            if (d == 6) offsetY = 10;
        }

        // Third family starts on row 2; id 23 gives d 2, e 3, column 2, row 2, so frame 10.
        if ((idx > 0x14 && idx < 0x1a)
                || (idx > 0x23 && idx < 0x29)
                || (idx > 0x32 && idx < 0x38)
                || (idx > 0x41 && idx < 0x47)) {
            if (d == 2 || d == 5) {
                offsetX = e - 1;
                if (e == 5) offsetX = e - 2;
            } else {
                offsetX = e - 6;
                if (e == 0) offsetX = e + 3;
            }
            offsetY = 2;
            if (d == 3 || d == 4) offsetY = 5;
            if (d == 5) offsetY = 8;
            if (d == 6 || d == 7) offsetY = 11;
        }

        // An id outside every range keeps the row and column from the previous call.
        GameMidlet.sprites[17].drawSprite( g, groupGrid[offsetY][offsetX], x, y, 0);
    }
}
