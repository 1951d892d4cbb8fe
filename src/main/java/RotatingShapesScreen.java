/*
 * Runs a ten-level game in which a rotor sprite steps sideways through a pattern and the player
 * picks, from three candidate frames, the position reached at the end. Each level takes a pattern
 * row through the shuffled order array, a step count from sequenceLengths and a shape group from
 * groupForLevel. State 5 shows the start frame, state 13 animates each step with applyPatternStep
 * and shiftCursor, and state 14 waits for a pick under a timer. pickChoices computes the answer by
 * replaying the pattern in advancePosition. A pick in checkAnswer or a timeout leads through state
 * 6 to nextLevel, which starts the next level or ends in state 8.
 */
import javax.microedition.lcdui.Graphics;

public final class RotatingShapesScreen extends GameScreen {
  /**
   * Horizontal rotor position; shiftCursor moves it per step and update reapplies it to indicator.
   */
  private int indicatorX = 0;
  /**
   * Index within the group, 0 to sizes[group] - 1; advancePosition replays the pattern on it, so
   * after pickChoices it holds the answer.
   */
  private int position = 0;
  private int cursorX;
  private int level = 0;
  /**
   * Slot 0 to 2 of choices that holds the answer.
   */
  private int answerSlot;
  private static int spriteBase;
  private int frameIndex = 0;
  public static long longDelay;
  public static long shortDelay;
  public static long mediumDelay;
  public static int correctCount;
  /**
   * Direction rows: in advancePosition 1 steps down and any other value steps up, while
   * shiftCursor moves only on 1 or 2.
   */
  private int[][] patterns;
  /**
   * Steps per level; its ten entries also set the number of levels.
   */
  private int[] sequenceLengths = {2, 3, 4, 4, 5, 5, 6, 6, 7, 7};
  private int[] order;
  private int[] rowOffsets;
  private int[] sizes;
  /**
   * Shape group per level; groups 0 to 3 have 3, 4, 5 and 6 positions in sizeTable.
   */
  private int[] groupForLevel = {0, 0, 1, 1, 2, 2, 3, 3, 3, 3};
  private int[] choices = new int[3];
  private int group = 0;
  private int rowY1;
  private int rowY2;
  /**
   * First frame of each group in sprite 29: each entry is the previous one plus the previous
   * group's size (0, 3, 7, 12).
   */
  private int[] offsetTable = {0, 3, 7, 12};
  private int[] sizeTable = {3, 4, 5, 6};
  public RotorSprite indicator;
  /**
   * Set when the rotor reports state 4 and consumed when it is back at 0, so each finished
   * animation shifts the cursor once.
   */
  private boolean stepPending = false;
  private boolean sequenceDone = false;
  public static int dotWidth;
  public static int dotHeight;
  public static int rowHeight;
  /**
   * Picked slot, or -1 when no dot is highlighted.
   */
  public long chosenSlot = -1L;
  public static int cellHalfWidthCache;
  public static int cellHalfWidth;

  public final void updateTitle() {
    title = GameMidlet.getText(31);
  }

  private void setupGame() {
    rowOffsets = offsetTable;
    GameMidlet.loadSprite(30);
    GameMidlet.loadSprite(29);
    GameMidlet.loadSprite(6);
    stats = (int[]) loadData("RotatingShapes.bin", 0, 0);
    patterns = (int[][]) loadData("RotatingShapes.bin", 37, 128);
    // Random start in 0 to 2, the range of group 0 used by the first level.
    position = (GameMidlet.random.nextInt() & Integer.MAX_VALUE) % 3;
    total = 10;
    // Ten levels times longDelay, giving 60000.
    capacity = 10 * ((int)longDelay);
    sizes = sizeTable;
    shuffleOrder();
    setState(0);
  }

  public final void releaseAssets() {
    super.releaseAssets();
    GameMidlet.unloadSprite(30);
    GameMidlet.unloadSprite(29);
    GameMidlet.unloadSprite(6);
    patterns = null;
  }

  public final void initLayout(int newPhase) {
    super.initLayout(newPhase);
    rowHeight = GameMidlet.sprites[30].getFrameH(0);
    cellHalfWidth = GameMidlet.sprites[29].getFrameH(32) >> 1;
    cellHalfWidthCache = cellHalfWidth;
    dotHeight = GameMidlet.sprites[6].getFrameH(0);
    dotWidth = GameMidlet.sprites[6].getFrameW(0);
    // Space left after two half-cells and two dot heights is split in thirds: with panelH 200,
    // cellHalfWidth 20 and dotHeight 10, avail is 140, rowY1 is panelY + 46 and rowY2 panelY +
    // 113.
    int avail = panelH - cellHalfWidth - cellHalfWidth - dotHeight - dotHeight;
    rowY1 = panelY + (avail / 3);
    rowY2 = panelY + cellHalfWidth + ((avail * 2) / 3);
    iconX = panelX + (panelW >> 1) - (GameMidlet.sprites[36].getFrameW(0) >> 1);
    iconY = panelY + (panelH >> 1) - (GameMidlet.sprites[36].getFrameH(0) >> 1);
    // Makes the next update recentre indicatorX on the group's first frame.
    GameScreen.layoutPending = true;
  }

  public final void paint(Graphics g) {
    super.paint(g);
    switch (state) {
      default:
        break;

      case 2:
        // Shows the answer frame at the rotor position, with the candidates below.
        GameMidlet.sprites[29].drawSprite(g, choices[answerSlot] + rowOffsets[group], indicatorX, rowY1, 0);
        drawBackground(g);
        drawProgress(g, false);
        break;

      case 5:
        // Frames 36 onward are drawn here for the start position, and in state 6 for the answer.
        GameMidlet.sprites[29].drawFrame(g, 36 + position + rowOffsets[group], cursorX, rowY1, 0);
        break;

      case 6:
        GameMidlet.sprites[29].drawFrame(g, 36 + choices[answerSlot] + rowOffsets[group], indicatorX, rowY1, 0);
        drawBackground(g);
        drawIcon(g, iconX, iconY, lastResult);
        break;

      case 13:
        indicator.paint(g);
        break;

      case 14:
        indicator.paint(g);

        drawBackground(g);
        drawProgress(g, false);
        break;
    }
    if (!busy) game.playScreen.paintSoftKeys(g);
  }

  public final void setState(int newState) {
    super.setState(newState);
    switch (state) {
      default:
        break;

      // Clears sequenceDone so state 13 can run again next level, and starts the answer timer.
      case 14:
        sequenceDone = false;
        setDuration(longDelay);
        resetTimer();
        break;

      case 13:
        // Starts the first step's animation; later steps are started from update.
        applyPatternStep(group, patterns[order[level]][frameIndex]);
        break;

      case 4:
        initLayout(2);
        // The rotor is created here, so states that use indicator must follow state 4.
        indicator = new RotorSprite(0, GameMidlet.sprites[29]);
        indicator.setPosition(indicatorX, rowY1);
        break;

      case 6:
        seconds += elapsed;
        GameScreen.playTrack(lastResult, lastResult == 0);
        // The pause after the last level is doubled.
        setDuration((level != sequenceLengths.length - 1) ? shortDelay : (shortDelay << 1));
        resetTimer();
        break;

      case 5:
        // Recentres the rotor, dropping the shifts made during the previous level.
        indicatorX = panelX + (panelW >> 1);
        indicatorX -= (cellHalfWidthCache >> 1);
        cursorX = indicatorX;
        setDuration(mediumDelay);
        resetTimer();
        indicator.setPosition(indicatorX, rowY1);
        break;

      case 2:
        initLayout(1);
        cursorX = panelX + (panelW >> 1);
        cursorX -= (cellHalfWidthCache >> 1);
        indicatorX = cursorX;
        pickChoices();
        break;
    }
  }

  public final void handleKey(long key) {
    super.handleKey(key);
    long code = flagIndex();
    switch (state) {
      default:
        break;

      case 14:
        // Codes 17 to 19 map to slots 0 to 2.
        if (code > 16L && code < 20L) checkAnswer(code - 17L);
        break;
    }
  }

  public final void update() {
    super.update();
    if (GameMidlet.anyKeyPressed()) handleKey(GameMidlet.pressedKeys);
    if (GameScreen.layoutPending) {
      // Runs once after initLayout sets layoutPending, centring the group's first frame horizontally.
      // The subtraction binds before the shift.
      indicatorX = panelX + (panelW - GameMidlet.sprites[29].getFrameW(rowOffsets[group]) >> 1);
      if (indicator != null) {
        indicator.setPosition(indicatorX, rowY1);
      }
      GameScreen.layoutPending = false;
    }
    switch (state) {
      case 4:
        setState(5);
        break;

      case 5:
        if (elapsed >= duration) setState(13);
        break;

      case 6:
        if (elapsed >= duration) nextLevel();
        break;

      case 13:
        if (sequenceDone) {
          setState(14);
          return;
        }
        if (indicator != null) {
          indicator.update();
          // A state 4 followed by state 0 marks one finished animation; the non-short-circuit &
          // evaluates both operands.
          if (indicator.state == 4) {
            stepPending = true;
          }
          if (indicator.state == 0 & stepPending) {
            stepPending = false;
            shiftCursor(group, patterns[order[level]][frameIndex]);
            frameIndex++;
            // After the last step the answer and candidates are computed, and sequenceDone lets
            // the next update enter state 14.
            if (frameIndex == sequenceLengths[level]) {
              frameIndex = 0;
              pickChoices();
              sequenceDone = true;
            }
            // With frameIndex back at 0, this starts the first step's animation again as the
            // sequence ends.
            applyPatternStep(group, patterns[order[level]][frameIndex]);
          }
          indicator.setPosition(indicatorX, rowY1);
        }
        break;

      case 14:
        if (isFinished()) {
          lastResult = 0;
          setState(6);
        }
        break;
      default:
        break;

      case 21:
        game.onFinish(nextAction == 1, mode);
        nextAction = -1;
        break;
    }
  }

  // moves the shape sideways by a step that depends on the shape group
  private void shiftCursor(int shapeGroup, int dir) {
    // Direction 1 moves left and 2 moves right; larger groups take smaller steps (31, 29, 22, 16),
    // and any other value leaves indicatorX unchanged.
    switch (shapeGroup) {
      case 0:
        switch (dir) {
          case 1:
            indicatorX -= 31;
            break;

          case 2:
            indicatorX += 31;
            break;
        }
        break;

      case 1:
        switch (dir) {
          case 1:
            indicatorX -= 29;
            break;

          case 2:
            indicatorX += 29;
            break;
        }
        break;

      case 2:
        switch (dir) {
          case 1:
            indicatorX -= 22;
            break;

          case 2:
            indicatorX += 22;
            break;
        }
        break;

      case 3:
        switch (dir) {
          case 1:
            indicatorX -= 16;
            break;

          case 2:
            indicatorX += 16;
            break;
        }
        break;
    }
  }

  private void drawBackground(Graphics g) {
    // Left margin that centres three cells of width rowHeight: (panelW - 3 * rowHeight) / 2.
    int totalWidth = panelW - (rowHeight * 3);
    totalWidth >>= 1;
    for (int i = 0, x = totalWidth + panelX; i < 3; i++, x += rowHeight) {
      GameMidlet.sprites[30].drawSprite(g, 0, x, rowY2, 0);
      GameMidlet.sprites[29].drawSprite(g, choices[i] + rowOffsets[group], x + ((rowHeight - GameMidlet.sprites[29].getFrameW(choices[i] + rowOffsets[group])) >> 1), (rowY2 + ((rowHeight - GameMidlet.sprites[29].getFrameH(choices[i] + rowOffsets[group])) >> 1)), 0);
      // Dot frame 1 marks the picked slot; comparing int i with long chosenSlot lets -1 match no
      // slot.
      GameMidlet.sprites[6].drawSprite(g, (i == chosenSlot ? 1 : 0), x + ((rowHeight - dotWidth) >> 1), rowY2 + rowHeight + (dotHeight >> 1), 0);
      // Frames spriteBase + i, 4 to 6, are centred on each slot's dot.
      GameMidlet.sprites[6].drawSprite(g, spriteBase + i, x + ((rowHeight - GameMidlet.sprites[6].getFrameW(spriteBase + i)) >> 1), rowY2 + rowHeight + (dotHeight >> 1) + ((dotHeight - GameMidlet.sprites[6].getFrameH(spriteBase + i)) >> 1), 0);
    }

  }

  private void shuffleOrder() {
    order = new int[20];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    GameScreen.shuffle(order, 10);
  }

  private void pickChoices() {
    // advancePosition must run first, since it moves position to the answer.
    int answer = advancePosition();
    int others[] = new int[sizes[group] - 1];
    // Fills others with group values in order, skipping the answer: size 3 with answer 1 gives 0
    // and 2; only the first two are used.
    for (int i = 0, a = 0; i < others.length; i++) {
      if (answer == a) a++;
      others[i] = a;
      a++;
    }
    group = groupForLevel[level];
    choices[0] = answer;
    choices[1] = others[0];
    choices[2] = others[1];
    // After shuffling, the loop finds where the answer landed; the values are distinct, so exactly
    // one slot matches.
    GameScreen.shuffle(choices, 10);
    for (int index = 0; index < 3; index++) {
      if (choices[index] == answer) {
        answerSlot = index;
        break;
      }
    }

  }

  private int advancePosition() {
    int last = sizes[group] - 1;
    int seq = order[level];
    // Example: group 0 (last 2), position 0, pattern 1, 2 gives 2, then wraps to 0.
    for (int i = 0; i < sequenceLengths[level]; i++) {
      if (patterns[seq][i] == 1) {
        position = (position == 0 ? last : position - 1);
      } else {
        position = (position == last ? 0 : position + 1);
      }
    }

    return position;
  }

  private void nextLevel() {
    if (level == sequenceLengths.length - 1) {
      setState(8);
    } else {
      level++;
      group = groupForLevel[level];
      int minIndex = 0;
      int maxIndex = sizes[group] - 1;
      int n = maxIndex - minIndex + 1;
      // New start in 0 to size - 1 of the new group; masking keeps the random value non-negative.
      int maxVal = (GameMidlet.random.nextInt() & Integer.MAX_VALUE) % n;
      position = minIndex + maxVal;
      setState(5);
    }
    // Clears the pick so the next level shows no highlighted dot.
    chosenSlot = -1L;
  }

  private void checkAnswer(long choice) {
    chosenSlot = choice;
    lastResult = 0;
    // chosenSlot is 0 to 2 here, so it equals answerSlot only on a correct pick. lastResult 1 then
    // selects the success track and icon.
    if (answerSlot == chosenSlot) {
      hits++;
      // correctCount is static, so it accumulates across instances; nothing in this class resets
      // it.
      correctCount++;
      lastResult = 1;
    }
    setState(6);
  }

  private void applyPatternStep(int shapeGroup, int desiredDir) {
    switch (shapeGroup) {
      case 0:
        // Animations 0 to 3 serve direction 2 and 4 to 7 any other value, one pair per group.
        indicator.setAnimation(desiredDir == 2 ? (short) 0 : (short) 4);
        break;

      case 1:
        indicator.setAnimation(desiredDir == 2 ? (short) 1 : (short) 5);
        break;

      case 2:
        indicator.setAnimation(desiredDir == 2 ? (short) 2 : (short) 6);
        break;

      case 3:
        indicator.setAnimation(desiredDir == 2 ? (short) 3 : (short) 7);
        break;
    }
    // Drops any pending step so an earlier state-4 flag cannot trigger an extra shift.
    stepPending = false;
  }

  public RotatingShapesScreen(GameMidlet game, byte mode) {
    this.game = game;
    this.mode = mode;
    submsg = new StringBuffer().append("- ").append(GameMidlet.getText(31)).append(" -").append('\n').append(GameMidlet.getText(67)).toString();
    msg = new StringBuffer().append(GameMidlet.getText(84)).append('\n').append(GameMidlet.getText(163)).toString();
    updateTitle();
    setupGame();
  }

  static {
    // First label frame, then the answer limit, the result pause and the start display time.
    spriteBase = 4;
    longDelay = 6000L;
    shortDelay = 1000L;
    mediumDelay = 1500L;
  }
}
