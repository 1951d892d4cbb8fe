/*
 * Runs a ten-round matching puzzle in which each round shows a 4x4 grid of cells and three 3x3
 * option grids, and the player picks one option by key or lets a six-second timer run out.
 * setupGame loads the grid and option data, fixes the ten patterns once and enters state 0.
 * setState handles states 2, 4, 5, 6 and 7, and update moves state 4 to 5, where shuffleAnswer
 * reorders the options before the wait in state 7. An answer or timeout goes through checkAnswer
 * and recordResult to feedback state 6, whose update raises attempts and returns to 5 or, after
 * the tenth round, goes to 8. paint and drawBoard read the layout fields filled by initLayout
 * together with the shared pickOrder, pickIndex and attempts.
 */
import javax.microedition.lcdui.Graphics;

public final class OrbitScreen extends GameScreen
{
    // Selected option (1: left, 2: middle, 3: right) chosen by the player
    public int selected;

    // Attempt counter; the 'attempts'-th pattern and its options are displayed.
    public int attempts;

    // Number of patterns answered wrongly or not at all
    public int wrongCount;

    /**
     * Layout fields computed by initLayout and read by drawBoard. cellX, cellY, cursorX and
     * cursorY are scratch positions that every drawBoard call rewrites.
     */
    public int centerX;
    public int rowWidth, rowHeight;
    public int slotX;
    public int bodyHeight, contentHeight, blockHeight;
    public int rowX, gapY;
    public int gridX, gridY;
    public int optionsX, optionsY;
    public int buttonWidth, buttonHeight;
    public int cursorX, cursorY;
    public int cellX, cellY;
    public int slotWidth, slotHeight;
    public int cellHeight, cellStep;
    /**
     * The 1-based option position whose pickIndex entry is 1, so it shows shapeData row 3 *
     * pattern, the right answer. shuffleAnswer sets it and checkAnswer compares selected with it.
     */
    public int correctIndex;

    /**
     * Answer time per round in milliseconds. setupGame derives capacity from it: 10 rounds * 6000
     * = 60000.
     */
    private static long slowDelay = 6000L;

    /**
     * Feedback display time in milliseconds, doubled for the last round.
     */
    private static long fastDelay = 1000L;

    // Current order of the 10 patterns to be displayed
    private int[] pickOrder = new int[10];

    // Randomized mapping between option positions (0..2) and item IDs (1..3)
    private int[] pickIndex = new int[3];

    // Pattern data loaded from resource:
    // cellValues[pattern][cell]  - grid pattern representation
    // shapeData[optionSet][op]   - option representations
    private int[][] cellValues;

    /**
     * Option rows come in blocks of three per pattern: rows 3p, 3p + 1 and 3p + 2 for pattern p.
     */
    private int[][] shapeData;

    // Remove loaded resource data
    public final void releaseAssets()
    {
        // Base resources go first. Both arrays and the three sprites loaded in setupGame are then
        // dropped before System.gc is asked to run.
        super.releaseAssets();
        cellValues = null;
        shapeData = null;
        GameMidlet.unloadSprite(30);
        GameMidlet.unloadSprite(32);
        GameMidlet.unloadSprite(6);
        System.gc();
    }

    public OrbitScreen(GameMidlet game, byte mode)
    {
        // The intro texts and title are set before setupGame, so they are in place when it enters
        // state 0.
        attempts = 0;
        wrongCount = 0;
        this.game = game;
        this.mode = mode;
        submsg = (new StringBuffer()).append("- ").append(GameMidlet.getText(29)).append(" -").append('\n').append(GameMidlet.getText(65)).toString();
        msg = (new StringBuffer()).append(GameMidlet.getText(82)).append('\n').append(GameMidlet.getText(163)).toString();
        loadTexts();
        setupGame();
    }

    public final void loadTexts()
    {
        title = GameMidlet.getText(29);
    }

    private void setupGame()
    {
        GameMidlet.loadSprite(30);
        GameMidlet.loadSprite(32);
        GameMidlet.loadSprite(6);
        // The three reads take different sections of one resource, chosen by the offset arguments.
        // drawBoard indexes cellValues and shapeData directly, so both are loaded here before any
        // paint.
        stats = (int[]) loadData("ShapeConstruction.bin", 0, 0);
        cellValues = (int[][]) loadData("ShapeConstruction.bin", 37, 128);
        shapeData = (int[][]) loadData("ShapeConstruction.bin", 1122, 128);
        // capacity = 10 * 6000 = 60000 and total = 10 match the ten rounds of six seconds each.
        capacity = 10 * (int)slowDelay;
        total = 10;
        // The ten patterns are fixed once per game here, while the option order is reshuffled
        // every round.
        shuffleOrder();
        setState(0);
    }

    public final void initLayout(int layout)
    {
        super.initLayout(layout);
        centerX = panelX + (panelW >> 1);
        buttonHeight = GameMidlet.sprites[6].getFrameH(0);
        buttonWidth = GameMidlet.sprites[6].getFrameW(0);
        cellHeight = GameMidlet.sprites[32].getFrameH(0);
        slotWidth = GameMidlet.sprites[32].getFrameW(6);
        slotHeight = GameMidlet.sprites[32].getFrameH(6);
        rowWidth = GameMidlet.sprites[30].getFrameW(0);
        rowHeight = GameMidlet.sprites[30].getFrameH(0);
        cellStep = cellHeight;
        slotX = centerX - (slotWidth >> 1);
        bodyHeight = slotHeight;
        contentHeight = rowHeight + (buttonHeight >> 1) + buttonHeight;
        blockHeight = contentHeight + bodyHeight;
        // Gives the left edge of the first of three option frames laid side by side, so the middle
        // frame is centred on centerX.
        rowX = (centerX - (rowWidth >> 1) - rowWidth);
        // Leftover height is split into three equal gaps: above the slot frame, between it and the
        // option row, and below the buttons. For example, panelH 200 and blockHeight 140 give gapY
        // 20. A negative result is clamped to 0, so a small panel stacks the parts with no gaps.
        gapY = (panelH - blockHeight) / 3;
        if(gapY < 0)
            gapY = 0;
        // cellStep equals cellHeight, so the 4x4 grid is square. Starting two steps left of
        // centerX and two cell heights above the slot frame's middle centres the grid in that
        // frame.
        gridX = centerX - (cellStep << 1);
        gridY = (panelY + gapY + (bodyHeight >> 1) - (cellHeight << 1));
        // The first option grid starts one and a half steps left of the first frame's centre
        // (centerX - rowWidth), and drawBoard adds i * rowWidth for the others. optionsY centres
        // the grid vertically in the frame row, which starts at panelY + 2 * gapY + bodyHeight.
        optionsX = (centerX - rowWidth - cellStep - (cellStep >> 1));
        optionsY = (panelY + (gapY << 1) + bodyHeight + (rowHeight >> 1) - cellHeight - (cellHeight >> 1));
        // iconX and iconY centre frame 0 of sprite 36 in the panel. drawIcon uses them for the
        // result mark.
        iconX = panelX + (panelW >> 1) - (GameMidlet.sprites[36].getFrameW(0) >> 1);
        iconY = panelY + (panelH >> 1) - (GameMidlet.sprites[36].getFrameH(0) >> 1);
    }

    // Draw the current question board and UI
    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
        // States 2 and 7 draw the same board and progress. State 6 first clears the panel with a
        // fill, then draws the board with the chosen button highlighted and the result mark.
        switch(state)
        {
        case 2: // game start: show board + progress
            drawBoard(graphics, false);
            drawProgress(graphics, false);
            break;

        case 6: // result feedback (correct/incorrect)
            graphics.setColor(0xfbf9f4);
            graphics.fillRect(panelX, panelY, panelW, panelH);
            drawBoard(graphics, true);
            drawIcon(graphics, iconX, iconY, lastResult);
            break;

        case 7: // wait for player input
            drawBoard(graphics, false);
            drawProgress(graphics, false);
            break;
        }

        if(!busy)
            game.playScreen.paintSoftKeys(graphics);
    }

    // Handle key input: accept one of the three choices
    public final void handleKey(long key)
    {
        super.handleKey(key);
        // Only index values 17 to 19 from flagIndex count, and only in state 7. For example, 18
        // gives selected = 2.
        long lastKey = flagIndex();
        switch(state)
        {
        case 7: // Wait for input
            if(lastKey > 16L && lastKey < 20L)
            {
                selected = (int)(lastKey - 16L);
                checkAnswer();
            }
            break;
        }
    }

    public final void setState(int state)
    {
        // super.setState runs first, so this.state already holds the new value when the switch
        // reads it.
        super.setState(state);
        switch(this.state)
        {
        case 2: // Start
            initLayout(1);
            shuffleAnswer();
            break;

        case 4:
            initLayout(2);
            break;

        case 5:
            // Each new round reshuffles the options and goes straight into the answer wait.
            shuffleAnswer();
            setState(7);
            break;

        case 6:
            // elapsed still measures the answer phase here, because resetTimer runs after it.
            // Adding it to seconds totals the answer time across rounds.
            seconds += elapsed;
            // The second argument is true only for a wrong or timed-out answer.
            GameScreen.playTrack(lastResult, lastResult == 0);
            // attempts has not been raised yet, so 9 means the tenth round, whose feedback lasts
            // 2000 ms instead of 1000.
            if(attempts == 9)
                setDuration(fastDelay * 2L);
            else
                setDuration(fastDelay);
            resetTimer();
            break;

        case 7: // Wait for the answer
            // Each round gets a fresh six-second window.
            setDuration(slowDelay);
            resetTimer();
            break;
        }
    }

    public final void update()
    {
        super.update();
        // Keys are handled before the state switch. An answer in state 7 therefore reaches state 6
        // before the timeout test below can run.
        if(GameMidlet.anyKeyPressed())
            handleKey(GameMidlet.pressedKeys);
        switch(state)
        {
        // State 4 passes straight to 5 on the next update, so the first round's options are
        // shuffled there.
        case 4:
            setState(5);
            break;

        case 6: // Result feedback
            if(elapsed >= duration)
            {
                // attempts rises only here, after feedback, so every round counts once whether it
                // was answered or timed out.
                attempts++;
                if(attempts == 10)
                    setState(8);
                else
                    setState(5);
            }
            break;

        case 7: // Wait for input
            // A timeout counts as a wrong answer, because selected 0 never equals correctIndex.
            if(isFinished())
            {
                selected = 0;
                lastResult = 0;
                checkAnswer();
            }
            break;

        case 21: // Leave the game
            game.onFinish(nextAction == 1, mode);
            nextAction = -1;
            break;
        }
    }

    // Randomly assign the option roles (which option is correct, distractors).
    private void shuffleAnswer()
    {
        // Positions are filled with items 1 to 3 in order, and the search below finds where item 1
        // ended up. For example, {3,1,2} gives correctIndex 2, and position 0 then shows shapeData
        // row 3p + 2.
        for(int i = 0; i < 3; i++)
            pickIndex[i] = i + 1;
        GameScreen.shuffle(pickIndex, 5);
        for(int i = 0; i < 3; i++)
            if(pickIndex[i] == 1)
                correctIndex = i + 1;
    }

    // Pick 3 patterns from each of the first two groups of 15 and 2 from each of the next two
    private void shuffleOrder()
    {
        // Builds four pools of 15 consecutive pattern numbers: 0-14, 15-29, 30-44 and 45-59.
        int randomIndex[] = new int[15],
            shuffleIndex[] = new int[15],
            tempIndex[] = new int[15],
            nIndex[] = new int[15];
        for(int i = 0; i < 15; i++)
        {
            randomIndex[i] = 0 + i;
            shuffleIndex[i] = 0 + i + 15;
            tempIndex[i] = 0 + i + 30;
            nIndex[i] = 0 + i + 45;
        }

        GameScreen.shuffle(randomIndex, 10);
        GameScreen.shuffle(shuffleIndex, 10);
        GameScreen.shuffle(tempIndex, 10);
        GameScreen.shuffle(nIndex, 10);
        // The first entries of each shuffled pool fill pickOrder in pool order: slots 0-2 from the
        // first pool, 3-5 from the second, 6-7 from the third and 8-9 from the fourth. Rounds
        // therefore follow that order of pools.
        for(int i = 0; i < 3; i++)
        {
            pickOrder[i] = randomIndex[i];
            pickOrder[i + 3] = shuffleIndex[i];
        }

        for(int i = 0; i < 2; i++)
        {
            pickOrder[i + 6] = tempIndex[i];
            pickOrder[i + 8] = nIndex[i];
        }

    }

    // Draw the puzzle board: the main grid and the three options row
    private void drawBoard(Graphics graphics, boolean showChoice)
    {
        GameMidlet.sprites[32].drawSprite(graphics, 6, slotX, panelY + gapY, 0);  // draw slot frame above grid
        // Cells are drawn row by row: after each fourth cell (i % 4 == 3), cellX returns to gridX
        // and cellY moves down one cell.
        cellX = gridX;
        cellY = gridY;
        for(int i = 0; i < 16; i++)
        {
            drawCell(graphics, cellValues[pickOrder[attempts]][i], cellX, cellY);
            cellX += cellStep;
            if(i % 4 == 3)
            {
                cellX = gridX;
                cellY += cellHeight;
            }
        }

        for(int i = 0; i < 3; i++)
        {
            // Each option i uses frame i of a row of three, and its 3x3 grid is offset by i *
            // rowWidth from optionsX.
            cursorX = optionsX + i * rowWidth;
            GameMidlet.sprites[30].drawSprite(graphics, 0, rowX + i * rowWidth, panelY + bodyHeight + (gapY << 1), 0);
            cursorY = optionsY;
            for(int j = 0; j < 9; j++)
            {
                // k picks row 3 * pattern + pickIndex[i] - 1. For example, pattern 4 with
                // pickIndex[i] = 2 gives row 13, while item 1 gives row 12, the right answer.
                int k = pickIndex[i] - 1 + 3 * pickOrder[attempts];
                drawCell(graphics, shapeData[k][j], cursorX, cursorY);
                cursorX += cellStep;
                if(j % 3 == 2)
                {
                    cursorX = optionsX + i * rowWidth;
                    cursorY += cellHeight;
                }
            }

            // Buttons sit half a button height below the frame row, pulled up if needed so their
            // bottom stays inside the panel. In state 2 they sit one pixel below the row instead,
            // without that clamp.
            int buttonY = panelY + bodyHeight + (gapY << 1) + rowHeight + (buttonHeight >> 1);
            if(buttonY + buttonHeight > panelY + panelH)
                buttonY = (panelY + panelH - buttonHeight);
            if(state == 2)
                buttonY = (panelY + bodyHeight + (gapY << 1) + rowHeight + 1);
            // Frame 1 marks only the selected button, and only when showChoice is set. A selected
            // value of 0 makes selected - 1 equal -1, so no button is marked after a timeout.
            // Frame 4 + i is the label, centred on the button.
            GameMidlet.sprites[6].drawSprite(graphics, i != selected - 1 || !showChoice ? 0 : 1, (rowX + i * rowWidth + (rowWidth >> 1)) - (buttonWidth >> 1), buttonY, 0);
            GameMidlet.sprites[6].drawSprite(graphics, 4 + i, (rowX + i * rowWidth + (rowWidth >> 1)) - (GameMidlet.sprites[6].getFrameW(4 + i) >> 1), buttonY + (buttonHeight - GameMidlet.sprites[6].getFrameH(4 + i) >> 1), 0);
        }

    }

    // Draw one cell value; values 6..15 draw two frames, the second to the right of or below the first
    private void drawCell(Graphics graphics, int value, int x, int y)
    {
        // break draw skips the inner block with drawX and drawY already set. break below, and the
        // plain breaks for 9 and 15, reach the code that puts the second frame one cell down. For
        // example, 6 draws frame 0 at (x, y) and frame 2 at (x + cellStep, y), 7 draws frame 0
        // with frame 3 below it, and 9 draws frame 5 with frame 0 below it.
        int frame;
        int drawX;
        int drawY;
draw:
        {
below:
            {
                int firstFrame;
                switch(value)
                {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Values 0 to 5 draw their own frame once.
                    frame = value;
                    drawX = x;
                    drawY = y;
                    break draw;

                case 6:
                    GameMidlet.sprites[32].drawSprite(graphics, 0, x, y, 0);
                    frame = 2;
                    drawX = x + cellStep;
                    drawY = y;
                    break draw;

                case 7:
                    GameMidlet.sprites[32].drawSprite(graphics, 0, x, y, 0);
                    frame = 3;
                    break below;

                case 8:
                    GameMidlet.sprites[32].drawSprite(graphics, 4, x, y, 0);
                    frame = 0;
                    drawX = x + cellStep;
                    drawY = y;
                    break draw;

                case 9:
                    firstFrame = 5;
                    break;

                case 10:
                    GameMidlet.sprites[32].drawSprite(graphics, 5, x, y, 0);
                    frame = 2;
                    drawX = x + cellStep;
                    drawY = y;
                    break draw;

                case 11:
                    GameMidlet.sprites[32].drawSprite(graphics, 2, x, y, 0);
                    frame = 3;
                    break below;

                case 12:
                    GameMidlet.sprites[32].drawSprite(graphics, 4, x, y, 0);
                    frame = 3;
                    drawX = x + cellStep;
                    drawY = y;
                    break draw;

                case 13:
                    GameMidlet.sprites[32].drawSprite(graphics, 5, x, y, 0);
                    frame = 4;
                    break below;

                case 14:
                    GameMidlet.sprites[32].drawSprite(graphics, 0, x, y, 0);
                    frame = 0;
                    drawX = x + cellStep;
                    drawY = y;
                    break draw;

                case 15:
                    firstFrame = 0;
                    break;

                // Values outside 0 to 15 draw nothing.
                default:
                    return;
                }
                // Only 9 and 15 reach this line. They share the first-frame draw and put frame 0
                // below it.
                GameMidlet.sprites[32].drawSprite(graphics, firstFrame, x, y, 0);
                frame = 0;
            }
            // Reached by break below and by the 9 and 15 path, and places the second frame one
            // cell height down.
            drawX = x;
            drawY = y + cellHeight;
        }
        GameMidlet.sprites[32].drawSprite(graphics, frame, drawX, drawY, 0);
    }

    // Evaluate the chosen option and trigger the result feedback state
    private void checkAnswer()
    {
        // A zero selected (timeout) stays wrong. Otherwise the answer is right only when selected
        // equals correctIndex; for example, 2 and 2 give lastResult 1.
        boolean correct = false;
        if(selected != 0)
            if(selected == correctIndex)
                correct = true;
        this.lastResult = correct ? 1 : 0;
        recordResult(lastResult);
    }

    /**
     * attempts is left for update to raise when feedback ends.
     */
    private void recordResult(int result)
    {
        // Entering the feedback state first is fine because its setup reads lastResult, which
        // checkAnswer has already set.
        setState(6);
        // A wrong or timed-out answer (0) adds to wrongCount. A correct one (1) adds to
        // hits.
        if(result == 0)
            wrongCount++;
        else if(result == 1)
            hits++;
    }
}
