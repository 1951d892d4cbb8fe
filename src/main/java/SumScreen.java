/*
 * Runs a ten-row arithmetic game in which each row shows signed values, and the player keys a
 * digit 0 to 9 that must equal their total before one shared 60-second timer runs out.
 * shuffleCells builds the ten rows from equation data loaded by loadAssets, and stage indexes the
 * current row. In wait state 7, a key or timeout goes through checkAnswer to state 6, which counts
 * the result and moves to 14. After 1.3 seconds, update either ends the game in state 8 or
 * alternates states 130 and 128 to scroll to the next row. drawRow renders the rows in each play
 * state, using layout fields from initLayout or recalcLayout.
 */
import javax.microedition.lcdui.Graphics;

public final class SumScreen extends GameScreen
{
    // Index of the first row that is drawn
    public int rowIndex; 

    // Size of the answer box drawn beside each row
    private int boxOffsetY;
    private int boxHeight;
    private int boxWidth;

    // Where the rows start and the panel centre
    public int leftX;
    public int centerX;

    // Drawn size of the chosen digit
    public int markerDrawW;
    public int markerDrawH;

    // Step of the row scroll animation
    public static int stepsPerTick;

    // Set once the game has started
    public static boolean started;

    // Total of the current row, the right answer
    public int targetSum;

    // Cell size of a row
    public int dotHeight;
    public int cellStep;
    public int cellHeight;

    // Size of a digit frame
    public int markerWidth;
    public int markerHeight;

    /**
     * Number of rows drawRow draws, trimmed from 4 near the end and while scrolling so row indexes
     * stay within 0 to 9.
     */
    public int visibleRows;

    /**
     * Index of the row being answered, 0 to 9. It rises when a scroll ends, and after row 9's
     * feedback the game ends.
     */
    public int stage;

    /**
     * Scratch drawing positions, plus the offset (0 or 1) of the highlighted row from rowIndex.
     * drawRow rewrites all of them on each call.
     */
    public int cursorY;
    public int highlightRow;
    public int cursorX;

    /**
     * Holds elapsed at the last feedback or scroll-tick start. Static, so every instance shares
     * it.
     */
    public static long lastTime;

    // Current vertical drawing offset (for scrolling animation)
    public int sweepPos;
    /**
     * The scroll ends once sweepPos passes one digit height plus one row gap.
     */
    public int sweepLimit;
    public int rowGap;
    public int rowOffset;

    // Equation indices picked for the first five rows
    private int[] pickOrder;

    // Equation indices picked for the last five rows
    private int[] pickIndex;

    // Values of the ten rows in play, and the equation data loaded from the resource
    private int[][] cellValues;
    private int[][] shapeData;
    /**
     * chosenDigit is the digit keyed for the current row. lastChosen is the answer drawn beside
     * the row above, copied from chosenDigit during the scroll paint.
     */
    public int chosenDigit;
    public int lastChosen;
    public boolean showSum;
    public int wrongCount;
    public int hitCount;

    /**
     * Selects the equation ranges and how many columns lose 10 in shuffleCells. Both setup paths
     * set it to 0.
     */
    private int variant;

    static { started = false; }

    /**
     * loadAssets runs before setupGame because shuffleCells in setupGame reads shapeData.
     */
    public SumScreen(GameMidlet game, byte mode)
    {
        correct = false;
        pickOrder = new int[5];
        pickIndex = new int[5];
        cellValues = new int[10][7];
        stage = 0;
        rowIndex = 0;
        this.rowGap = 0;
        rowOffset = 0;
        wrongCount = 0;
        hitCount = 0;
        chosenDigit = 0;
        this.game = game;
        this.mode = mode;
        loadAssets();
        setupGame();
    }

    // Set up the timer, texts and rows
    private void setupGame()
    {
        // One 60-second limit covers the whole game. State 4 sets it again and resets the timer
        // when play starts.
        capacity = 60000;
        setDuration(60000L);
        variant = 0;
        submsg = (new StringBuffer()).append("- ").append(GameMidlet.getText(28)).append(" -").append('\n').append(GameMidlet.getText(64)).toString();
        msg = (new StringBuffer()).append(GameMidlet.getText(81)).append('\n').toString();
        msg = (new StringBuffer()).append(msg).append(GameMidlet.getText(162)).toString();
        loadTexts();
        setState(0);
        // Rows are built here so drawRow has data for the intro. State 4 builds new ones.
        shuffleCells();
    }

    // The title of the intro
    public final void loadTexts()
    {
        title = GameMidlet.getText(28);
    }

    // Free the sprites this game loaded
    public final void releaseAssets()
    {
        // Unloads the four sprites loaded in loadAssets.
        super.releaseAssets();
        GameMidlet.unloadSprite(9);
        GameMidlet.unloadSprite(18);
        GameMidlet.unloadSprite(2);
        GameMidlet.unloadSprite(24);
        System.gc();
    }

    // Load data and update layouts
    private void loadAssets()
    {
        // stats come from offset 0 of the same resource.
        shapeData = (int[][]) loadData("RedMinusBlue.bin", 37, 128);
        stats = (int[]) loadData("RedMinusBlue.bin", 0, 0);
        GameMidlet.loadSprite(9);
        GameMidlet.loadSprite(18);
        GameMidlet.loadSprite(2);
        GameMidlet.loadSprite(24);
        boxWidth = GameMidlet.sprites[2].getFrameW(2);
        boxHeight = GameMidlet.sprites[2].getFrameH(2);
        boxOffsetY = GameMidlet.sprites[2].getFrameH(0);
        markerWidth = GameMidlet.sprites[9].getFrameW(0);
        markerHeight = GameMidlet.sprites[9].getFrameH(0);
        // Each term takes half a box width, so six terms span three boxes.
        cellStep = boxWidth >> 1;
        cellHeight = boxHeight;
        markerDrawW = markerWidth;
        markerDrawH = markerHeight;
        dotHeight = GameMidlet.sprites[18].getFrameH(2);
    }

    public final void initLayout(int layout)
    {
        super.initLayout(layout);
        centerX = panelX + (panelW >> 1);
        // leftX = centerX - 3 * boxWidth = centerX - 6 * cellStep, so six terms end at centerX.
        leftX = centerX - ((boxWidth << 1) + boxWidth);
        // Four box-high rows with five equal gaps fill the panel height; for example, panelH 300
        // and boxHeight 50 give rowGap 20. rowOffset, an eighth of the panel height, lifts the
        // intro rows in drawBackground.
        rowGap = (panelH - (boxHeight << 2)) / 5;
        rowOffset = panelH >> 3;
        sweepLimit = markerHeight + rowGap;
    }

    // Recalculate the layout and reset the progress
    private void recalcLayout()
    {
        // Repeats initLayout's geometry without calling the base, then resets stage, counters and
        // seconds. drawBackground calls it on every intro paint.
        centerX = panelX + (panelW >> 1);
        leftX = centerX - ((boxWidth << 1) + boxWidth);
        rowGap = (panelH - (boxHeight << 2)) / 5;
        rowOffset = panelH >> 3;
        sweepLimit = markerHeight + rowGap;
        stage = 0;
        rowIndex = 0;
        wrongCount = 0;
        hitCount = 0;
        seconds = 0;
    }

    // Draw the results
    public final void paint(Graphics g)
    {
        super.paint(g);
        switch(state)
        {
            case 2: // DRAW_INFO
                drawProgress(g, false);
                drawBackground(g);
                break;

            case 6: // DRAW_SUCCESS_OR_FAIL
                g.setColor(0xfbf9f4);
                g.fillRect(8, 8, panelW - 16, panelH - 16);
                // The keyed digit stays visible in the box until time runs out.
                drawRow(g, stage, !isFinished(), 0, 0);

                // Display the right/wrong icon
                if(correct)
                {
                    // panelW - w >> 1 parses as (panelW - w) >> 1, since shift binds looser than
                    // minus, which centres the mark.
                    drawIcon(g, panelW - GameMidlet.sprites[36].getFrameW(1) >> 1, panelH - GameMidlet.sprites[36].getFrameH(1) >> 1, 1);
                }
                else 
                {
                    drawIcon(g, panelW - GameMidlet.sprites[36].getFrameW(0) >> 1, panelH - GameMidlet.sprites[36].getFrameH(0) >> 1, 0);
                    GameMidlet.selectFont(1);

                    // Once the time is up, draw the centred message
                    if(isFinished())
                        GameMidlet.drawString(g, GameMidlet.getText(166), panelW - GameMidlet.stringWidth(GameMidlet.getText(166)) >> 1, panelH - GameMidlet.fontHeight() >> 1, 0);
                }
                drawProgress(g, false);
                break;

            case 7: // Wait for input
                g.setColor(0xfbf9f4);
                g.fillRect(8, 8, panelW - 16, panelH - 16);
                drawRow(g, stage, false, 0, 0);
                drawProgress(g, false);
                break;

            // Copying chosenDigit to lastChosen here makes the answer drawn beside the row moving
            // up the one just given.
            case 128: // DRAW_ANIMATION
                g.setColor(0xfbf9f4);
                g.fillRect(8, 8, panelW - 16, panelH - 16);
                drawRow(g, stage, true, sweepPos, 0);
                drawProgress(g, false);
                lastChosen = chosenDigit;
                break;

            // Drawn the same way as state 6 except for how the time-up text is centred.
            case 14: // Results
                g.setColor(0xfbf9f4);
                g.fillRect(8, 8, panelW - 16, panelH - 16);
                drawRow(g, stage, !isFinished(), 0, 0);

                // Display the right/wrong icon
                if(correct)
                {
                    drawIcon(g, panelW - GameMidlet.sprites[36].getFrameW(1) >> 1, panelH - GameMidlet.sprites[36].getFrameH(1) >> 1, 1);
                }
                else 
                {
                    drawIcon(g, panelW - GameMidlet.sprites[36].getFrameW(0) >> 1, panelH - GameMidlet.sprites[36].getFrameH(0) >> 1, 0);
                    GameMidlet.selectFont(1);

                    // Once the time is up, draw the centred message
                    if(isFinished())
                        GameMidlet.drawString(g, GameMidlet.getText(166), (panelW >> 1) - (GameMidlet.stringWidth(GameMidlet.getText(166)) >> 1), (panelH >> 1) - (GameMidlet.fontHeight() >> 1), 0);
                }
                drawProgress(g, false);
                break;

            default:
                break;
        }
        if(!busy)
            game.playScreen.paintSoftKeys(g);
    }

    // Handle keyboard input
    public final void handleKey(long key)
    {
        super.handleKey(key);
        // Key indexes 16 to 25 map to digits 0 to 9; for example, index 19 gives 3. Other keys and
        // other states are ignored.
        long keyIndex = flagIndex();
        switch(state)
        {
            case 7: // Wait for user input
                if(keyIndex >= 16L && keyIndex <= 25L)
                {
                    chosenDigit = (int)(keyIndex - 16L);
                    checkAnswer();
                }
                break;

            default:
                break;
        }
    }

    public final void setState(int state)
    {
        super.setState(state);
        switch(state)
        {
            case 2: // Game Start
                initLayout(1);
                return;

            case 4:
                initLayout(2);
                // Each scroll tick moves a third of the row pitch plus one pixel, so the third
                // tick always passes sweepLimit. For example, markerHeight 20 and rowGap 10 give a
                // step of 11, and sweepPos goes 11, 22, 33.
                stepsPerTick = (markerHeight + rowGap) / 3 + 1;

                capacity = 60000;
                setDuration(60000L);
                resetTimer();
                // The rows are rebuilt for play, and started enables the timeout checks in update.
                variant = 0;
                shuffleCells();
                started = true;
                rowGap = (panelH - (boxHeight << 2)) / 5;
                setState(7);
                break;

            case 6: // Answer animation
                // lastTime marks the start of the 1.3-second wait in state 14. seconds takes
                // elapsed, the time used so far, because one timer runs across all rows.
                lastTime = elapsed;

                // Count the result
                total = 10;
                capacity = 60000;
                seconds = elapsed;
                GameMidlet.clearKeys();
                int result;
                if(correct)
                {
                    result = 1;
                    hitCount++;
                }
                else 
                {
                    result = 0;
                    wrongCount++;
                }

                // Play sound
                GameScreen.playTrack(result, false);
                // Once time is up, the device vibrates as well.
                if(isFinished())
                    GameMidlet.vibrate(500);
                // hits mirrors hitCount, the number of correct rows.
                hits = hitCount;

                // Shift to the next stage
                setState(14);
                break;

            case 130: // Animation
                // Records the tick start and re-enters 128 at once, restarting its 20 ms wait.
                lastTime = elapsed;
                setState(128);
                break;

            default:
                return;
        }
    }
    public final boolean isFinished()
    {
        // Also true exactly at the limit.
        return elapsed >= duration;
    }
    public final void update()
    {
        super.update();

        // Handle keyboard input
        if(GameMidlet.anyKeyPressed())
            handleKey(GameMidlet.pressedKeys);
        switch(state)
        {
            case 7: // Wait for input
                // started keeps the timeout from firing before state 4. A timeout counts as a
                // wrong answer.
                if(isFinished() && started)
                {
                    correct = false;
                    setState(6);
                }
                break;

            case 21: // Leave the game
                game.onFinish(nextAction == 1, mode);
                nextAction = -1;
                break;

            case 128: // Animation (include moving to the next equation)
                // Wait 0.02 seconds
                if(elapsed - lastTime > 20L)
                {
                    // Advance the scroll
                    sweepPos += stepsPerTick;

                    // Check the end of the row
                    if(sweepPos > sweepLimit)
                    {
                        stage++;
                        setState(7);
                    }
                    else
                    {
                        setState(130);
                    }
                }
                break;

            case 14: // Wait 1.3 seconds
                if(elapsed - lastTime > 1300L)
                {
                    // Game Finished
                    if(stage == 9 || isFinished() && started)
                    {
                        setState(8);
                        collectGarbage();
                    }
                    else
                    {
                        // Each scroll starts from offset 0.
                        sweepPos = 0;
                        setState(130);
                    }
                }
                break;

            case 6: //  Answer animation (do nothing)
                return;
            default:
                return;
        }
    }

    private void drawBackground(Graphics g)
    {
        // The intro shows row 0 and the two rows after it, lifted by rowOffset, after recalcLayout
        // resets the progress.
        recalcLayout();
        drawRow(g, 0, false, 0, rowOffset);
    }

    private void shuffleCells()
    {
        int firstSet[] = new int[60];
        int secondSet[] = new int[60];
        int firstOffsetColumns, secondOffsetColumns;
        // Variant 0 draws the first five rows from equations 0-59 and the last five from 60-119.
        // The other variant shifts both ranges up by 60.
        if(variant == 0)
        {
            for(int i = 0; i < 60; i++)
            {
                firstSet[i] = i;
                secondSet[i] = i + 60;
            }
            firstOffsetColumns = 4;
            secondOffsetColumns = 5;
        }
        else
        {
            for(int i = 0; i < 60; i++)
            {
                firstSet[i] = i + 60;
                secondSet[i] = i + 120;
            }
            firstOffsetColumns = 5;
            secondOffsetColumns = 6;
        }
        GameScreen.shuffle(firstSet, 10);
        GameScreen.shuffle(secondSet, 10);
        // The first five of each shuffled pool are used: pickOrder feeds rows 0-4 and pickIndex
        // feeds rows 5-9.
        for(int i = 0; i < 5; i++)
        {
            pickOrder[i] = firstSet[i];
            pickIndex[i] = secondSet[i];
        }

        for(int i = 0; i < 5; i++)
        {
            for(int col = 0; col < 7; col++)
            {
                // Columns before the offset count lose 10, and the rest keep their stored value.
                // Column 6, the term count, is never reduced because the offsets are at most 6.
                // For example, with offset 4, a stored 13 in column 1 becomes 3, and a stored 2 in
                // column 5 stays 2.
                if(col < firstOffsetColumns)
                    cellValues[i][col] = shapeData[pickOrder[i]][col] - 10;
                else
                    cellValues[i][col] = shapeData[pickOrder[i]][col];
                if(col < secondOffsetColumns)
                    cellValues[i + 5][col] = shapeData[pickIndex[i]][col] - 10;
                else
                    cellValues[i + 5][col] = shapeData[pickIndex[i]][col];
            }

        }

    }

    private void drawRow(Graphics g, int rowStage, boolean showDigit, int scroll, int shift)
    {
        // By default the top row is the previous one, shown with its answer, and the highlighted
        // row below it is the current stage.
        rowIndex = stage - 1;
        highlightRow = 1;
        cursorY = panelY + rowGap - scroll - shift;
        showSum = true;
        visibleRows = 4;
        // Trimming keeps the last drawn row at 9: stage 9 starts at row 8 and draws 2 rows, and
        // stage 8 starts at row 7 and draws 3.
        switch(rowStage)
        {
            case 9:
                visibleRows-=2;
                break;
            case 8:
            case 0:
                visibleRows--;
                break;
        }
        // At stage 0 or while scrolling, drawing starts one row pitch lower at the current row
        // itself, with no answer beside the row above. While scrolling, one row fewer is drawn.
        if(rowStage == 0 || scroll != 0)
        {
            showSum = false;
            cursorY = (panelY + (rowGap << 1) + boxHeight - scroll - shift);
            highlightRow = 0;
            rowIndex = rowStage;
            if(rowStage > 0)
                visibleRows--;
        }

        for(int row = rowIndex; row < rowIndex + visibleRows; row++)
        {
            cursorX = leftX;

            // Term counts 4, 5 and 6 start 2, 1 and 0 steps right of leftX, so the terms always
            // end at centerX.
            switch(cellValues[row][6])
            {
            case 5:
                cursorX += cellStep;
                break;

            case 4:
                cursorX += cellStep << 1;
                break;

            case 6:
                cursorX += 0;
                break;
            }
            // A negative value uses frame 10 + |value|; for example, -3 draws frame 13 and 4 draws
            // frame 4.
            for(int col = 0; col < cellValues[row][6]; col++)
            {
               GameMidlet.sprites[24].drawSprite(g, Math.abs(cellValues[row][col]) + (cellValues[row][col]<0?10:0), cursorX, (cursorY + (cellHeight >> 1)) - (markerHeight >> 1), 0);
                cursorX += cellStep;
            }

            // Frame 6 of sprite 18 sits half a step after the terms. The answer box starts 1.5
            // steps later, at centerX + boxWidth.
            cursorX += cellStep >> 1;
            GameMidlet.sprites[18].drawSprite(g, 6, cursorX, (cursorY + (cellHeight >> 1)) - (dotHeight >> 2), 0);
            cursorX += (cellStep >> 1) + cellStep;
            // The previous row's answer is drawn at the fixed top-row position, not at cursorY.
            if(showSum)
                GameMidlet.sprites[24].drawSprite(g, lastChosen, cursorX + (cellStep >> 1), ((panelY + rowGap) + (cellHeight >> 1)) - (markerDrawH >> 1), 0);

            if(row == rowIndex + highlightRow)
            {
                // The box is drawn only when not scrolling.
                if(scroll == 0)
                {
                    GameMidlet.sprites[2].drawSprite(g, 0, cursorX, ((cursorY + boxHeight) + boxOffsetY) + (dotHeight >> 2), 0);
                    GameMidlet.sprites[2].drawSprite(g, 2, cursorX, (cursorY) + (dotHeight >> 2), 0);
                }
                if(showDigit)
                    GameMidlet.sprites[9].drawSprite(g, chosenDigit, (cursorX + (boxWidth >> 1)) - (markerDrawW >> 1), ((cursorY + (cellHeight >> 1)) - (markerDrawH >> 1)) + (dotHeight >> 2), 0);
            }
            // Rows are spaced one box height plus one gap apart.
            cursorY += rowGap + boxHeight;
        }

    }

    private void checkAnswer()
    {
        // Sums all six value columns of the current row; for example, {3,-1,2,0,0,0} gives 4, so
        // digit 4 is correct.
        targetSum = 0;
        for(int i = 0; i < 6; i++)
            targetSum += cellValues[stage][i];

        if(chosenDigit == targetSum)
            correct = true;
        else
        {
            GameMidlet.vibrate(500);
            correct = false;
        }
        setState(6);
    }

    private static void collectGarbage()
    {
        System.gc();
    }
    
    /**
     * Result of the last checked row, read by paint and setState(6). A timeout sets it to false.
     */
    public boolean correct;
}
