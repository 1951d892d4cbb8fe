/*
 * Runs a ten-round memory game: each round shuffles eight digit values, shows the first count of
 * them on tiles, and the player must key them back in the same order before a timer of longDelay
 * runs out. setState drives the round cycle: state 2 lays out and draws the board with progress, 4
 * lays out, 5 resets the round, 7 takes input under the timer, 6 pauses on the result, and 8
 * follows the tenth round. update advances states on time and forwards key presses to handleKey.
 * handleKey fills digitPool-matched answers into shownValues, shownCount and highlightIndex, and
 * drawBoard renders that same shared state.
 */
import javax.microedition.lcdui.Graphics;

public final class InvertedNumbersScreen extends GameScreen {
  /**
   * Shuffled copy of digitValues; the first count entries are this round's sequence and are
   * compared, in order, against each key value.
   */
  private int[] digitPool;
  private int[] answers;
  /**
   * Values shown in the answer boxes: keyed by the player, or copied from digitPool after a miss
   * or timeout to reveal the sequence.
   */
  private int[] shownValues;
  public int count;
  /**
   * Added as digitSet * 10 to a digit value to pick the sprite 15 frame, selecting one of two
   * ten-frame runs; resetRound changes it only when count rises, otherwise it keeps its previous
   * value.
   */
  public int digitSet;
  private int[] digitValues;
  public int scorePercent;
  private int roundIndex;
  /**
   * Index of the box awaiting input; drawBoard draws boxes only up to it, so it also decides how
   * many boxes are visible.
   */
  public int highlightIndex;
  private int shownCount;
  public static long longDelay;
  public static long shortDelay;
  public int digitHeight;
  public int tileWidth;
  public int boxSize;
  /**
   * Counts of at most 3 fit on one tile row; drawBoard also uses it as the shownValues index where
   * the second row's answers begin.
   */
  private static int wideThreshold;
  public int tileHeight;
  public int boxGap;
  private int rowOffsetY;
  private int digitOffsetY;

  public final void updateTitle() {
    title = GameMidlet.getText(26);
  }

  private void setupGame() {

    GameMidlet.loadSprite(9);
    GameMidlet.loadSprite(2);
    GameMidlet.loadSprite(12);
    GameMidlet.loadSprite(15);
    stats = (int[]) loadData("InvertedNumbers.bin", 0, 0);
    total = 10;
    // Ten rounds times the per-round input limit, 60000 with longDelay at 6000.
    capacity = 10 * ((int)longDelay);
    // resetRound writes into digitPool and answers, which the constructor allocates before calling
    // here.
    resetRound();
    setState(0);
  }

  public final void releaseAssets() {
    super.releaseAssets();
    GameMidlet.unloadSprite(9);
    GameMidlet.unloadSprite(2);
    GameMidlet.unloadSprite(12);
    GameMidlet.unloadSprite(15);
    System.gc();
  }

  public final void initLayout(int newPhase) {
    super.initLayout(newPhase);
    // calculate frame metrics relative to screen
    this.digitHeight = GameMidlet.sprites[15].getFrameH(0);
    this.boxSize = GameMidlet.sprites[2].getFrameH(2);
    this.boxGap = GameMidlet.sprites[2].getFrameH(1);
    this.tileWidth = GameMidlet.sprites[12].getFrameW(0);
    this.tileHeight = GameMidlet.sprites[12].getFrameH(0);
    // Vertical inset that centres sprite 9 frame 9 in an answer box; the subtraction binds before
    // the shift, so boxSize 20 and a 12-pixel frame give 4.
    this.digitOffsetY = boxSize - GameMidlet.sprites[9].getFrameH(9) >> 1;
    // icons
    this.iconX = this.panelX + (this.panelW >> 1) - (GameMidlet.sprites[36].getFrameW(0) >> 1);
    this.iconY = this.panelY + (this.panelH >> 1) - (GameMidlet.sprites[36].getFrameH(0) >> 1);
  }

  /**
   * Picks the round length from progress: scorePercent is roundIndex * 10, so rounds 0 to 4 use 3
   * digits, rounds 5 and 6 use 4 with digitSet 1, and rounds 7 to 9 use 5 with digitSet 0.
   */
  private void resetRound() {
    this.count = 3;
    this.scorePercent = (this.roundIndex * 100) / 10;
    if (this.scorePercent >= 70) {
      this.digitSet = 0;
      this.count = 5;
    } else if (this.scorePercent >= 50) {
      this.digitSet = 1;
      this.count = 4;
    }
    this.highlightIndex = 0;
    // copy the digit values, then shuffle them
    for (int i = 0; i < 8; i++)
      digitPool[i] = digitValues[i];
    int temp;
    for (int i = 0, pos, minIndex = 0, maxIndex = 8 - 1, n = maxIndex - minIndex + 1, maxVal; i < 8; i++) {
      // Masking the sign bit keeps the value non-negative, so the modulo yields a slot in 0 to 7;
      // each slot is swapped with a random slot anywhere in the array.
      maxVal = GameMidlet.random.nextInt() & Integer.MAX_VALUE;
      maxVal %= n;
      pos = minIndex + maxVal;
      temp = digitPool[pos];
      digitPool[pos] = digitPool[i];
      digitPool[i] = temp;
    }
    for (int i = 0; i < this.count; i++) {
      answers[i] = -1;
    }
  }

  private void drawBoard(Graphics g) {
    int boardTop;
    // The combined height of tile and answer rows is centred in the panel; the subtraction binds
    // before the shift.
    if (count <= wideThreshold) {
      // one row of tiles
      int totalHeight = tileHeight + boxGap * 3 + boxSize;
      boardTop = this.panelY + (this.panelH - totalHeight >> 1);
    } else {
      // two rows of tiles
      int totalHeight = tileHeight * 2 + boxGap * 5 + boxSize * 2;
      boardTop = this.panelY + (this.panelH - totalHeight >> 1);
    }
    // Three tiles are centred; the first row always shows three digits because count is at least
    // 3.
    int startX = this.panelX + (this.panelW - (this.tileWidth * 3) >> 1);
    for (int i = 0, x = startX, y = boardTop; i < 3; i++, x += this.tileWidth) {
      GameMidlet.sprites[12].drawSprite(g, 0, x, y, 0);
      GameMidlet.sprites[15].drawSprite(g, digitPool[i] + digitSet * 10, x + (tileWidth >> 2), y + (tileHeight - digitHeight >> 1), 0);
    }
    if (this.count > 3) {
      // second row of tiles
      startX = this.panelX + (this.panelW - (this.tileWidth << 1) >> 1);
      for (int i = 0, x = startX, y = boardTop + this.tileHeight; i < this.count - 3; i++, x += this.tileWidth) {
        GameMidlet.sprites[12].drawSprite(g, 0, x, y, 0);
        GameMidlet.sprites[15].drawSprite(g, digitPool[i + 3] + digitSet * 10, x + (tileHeight >> 2), y + (tileHeight - digitHeight >> 1), 0);
      }
    }
    // answer boxes
    startX = this.panelX + (this.panelW - (this.tileWidth * 3) >> 1);
    // Shifts each box to the middle of its tile column.
    startX += ((this.tileWidth - this.boxSize)) >> 1;
    // The answer row starts one boxGap below the last tile row.
    int y = boardTop + (this.tileHeight * (count > 3 ? 2 : 1)) + this.boxGap;
    for (int i = 0, x = startX; i < 3; i++, x += this.tileWidth) {
      // Frame 0 goes one box plus one gap below each of the three box positions.
      GameMidlet.sprites[2].drawFrame(g, 0, x, y + boxSize + boxGap, 0);
    }
    // numbers
    startX = this.panelX + (this.panelW - (this.tileWidth * 3) >> 1);
    startX += ((this.tileWidth - this.boxSize)) >> 1;
    // Draws boxes up to the current one, capped at three for this row; once highlightIndex passes
    // 2 the row is complete and no box here is marked current.
    for (int i = 0, x = startX; i < (this.highlightIndex > 2 ? 3 : this.highlightIndex + 1); i++, x += this.tileWidth) {
      if (i == this.highlightIndex && highlightIndex <= 2) {
        // current box
        GameMidlet.sprites[2].drawFrame(g, 2, x, y, 0);
        GameMidlet.sprites[2].drawFrame(g, 1, x, y + boxSize + boxGap, 0);
      } else {
        // draw an empty box
        g.setColor(0xFBF9F4);
        g.fillRect(x, y, this.boxSize, this.boxSize);
      }
      if (i < this.shownCount) { // shown answer
        // The digit frame is centred by its own width, so narrow and wide digits line up.
        GameMidlet.sprites[9].drawSprite(g, this.shownValues[i], x + (this.boxSize - GameMidlet.sprites[9].getFrameW(this.shownValues[i]) >> 1), y + this.digitOffsetY + this.rowOffsetY, 0);
      }
    }
    // second row of answer boxes
    startX = this.panelX + (this.panelW - (this.tileWidth) >> 1);
    startX += ((this.tileWidth - this.boxSize)) >> 1;
    // Centres one tile, then moves half a tile left, which centres a two-column row.
    startX -= this.tileWidth >> 1;
    // The second answer row sits boxSize plus three gaps below the first.
    y += (this.boxSize + this.boxGap + (this.boxGap << 1));
    if (this.count > 3) {
      for (int i = 0, x = startX; i < this.count - 3; i++, x += this.tileWidth) {
        GameMidlet.sprites[2].drawFrame(g, 0, x, y + boxSize + boxGap, 0);
      }
    }
    // numbers
    startX = this.panelX + (this.panelW - (this.tileWidth) >> 1);
    startX += ((this.tileWidth - this.boxSize)) >> 1;
    startX -= this.tileWidth >> 1;
    if (this.count < 4) {
      return;
    }
    // Runs highlightIndex - 2 times: with highlightIndex 3 one box is drawn and it is current;
    // with 4, two boxes are drawn and the second is current.
    for (int i = 0, x = startX; i < this.highlightIndex - 2; i++, x += this.tileWidth) {
      if (i == this.highlightIndex - 3) {
        // current box
        GameMidlet.sprites[2].drawFrame(g, 2, x, y, 0);
        GameMidlet.sprites[2].drawFrame(g, 1, x, y + boxSize + boxGap, 0);
      } else {
        // draw an empty box
        g.setColor(0xFBF9F4);
        g.fillRect(x, y, this.boxSize, this.boxSize);
      }
      // Second-row box i shows shownValues entry i + 3.
      if (i + wideThreshold < shownCount) {
        // shown answer
        GameMidlet.sprites[9].drawSprite(g, this.shownValues[i + wideThreshold], x + (this.boxSize - GameMidlet.sprites[9].getFrameW(this.shownValues[i + wideThreshold]) >> 1), y + this.boxGap, 0);
      }
    }
  }

  public final void paint(Graphics g) {
    super.paint(g);
    // States 6, 2 and 7 all draw the board; 6 adds the result icon and 2 the progress bar.
    switch (state) {
      default:
        break;

      case 6:
        drawBoard(g);
        drawIcon(g, iconX, iconY, lastResult);
        break;

      case 2:
        drawBoard(g);
        drawProgress(g, true);
        break;

      case 7:
        drawBoard(g);
        break;
    }
    if (!busy) game.playScreen.paintSoftKeys(g);
  }

  public final void setState(int newState) {
    super.setState(newState);
    switch (state) {
      default:
        break;

      // Starts a new round with fresh digits and an empty answer row.
      case 5:
        resetRound();
        this.highlightIndex = 0;
        this.shownCount = 0;
        break;

      case 7:
        setDuration(longDelay);
        resetTimer();
        break;

      case 4:
        initLayout(2);
        break;

      case 6:
        // Adds the input time to seconds before the timer is reset for the pause.
        this.seconds += this.elapsed;
        GameScreen.playTrack(this.lastResult, this.lastResult == 0);
        // The pause after the last round (index 9) is twice shortDelay.
        setDuration(this.roundIndex != 9 ? shortDelay : (shortDelay << 1));
        resetTimer();
        break;

      case 2:
        initLayout(1);
        resetRound();
        break;
    }
  }

  /**
   * Only acts in state 7; the key value is code minus 16, recorded even when wrong, then compared
   * with digitPool at highlightIndex. With count 3 and digitPool starting 4, 7, 1, codes 20, 23
   * and 17 move highlightIndex to 1, then 2, then score a hit.
   */
  public final void handleKey(long key) {
    super.handleKey(key);
    long code = flagIndex();
    switch (state) {
      case 7:
        if (code < 16L && code < 25L) {
          return;
        }
        this.shownValues[this.shownCount] = (int) (code - 16L);
        this.shownCount++;
        // A correct value at the last index ends the round as a success before the increment
        // below, so highlightIndex never passes count - 1.
        if (this.highlightIndex == (this.count - 1) && this.digitPool[this.highlightIndex] == code - 16L) {
          this.lastResult = 1;
          hits++;
          setState(6);
          return;
        }
        // On a miss every box is filled with the correct sequence and highlightIndex is set to the
        // last box, so drawBoard shows all rows.
        if (this.digitPool[this.highlightIndex] != code - 16L) {
          this.shownCount = this.count;
          this.highlightIndex = this.count - 1;
          for (int i = 0; i < this.count; i++) {
            this.shownValues[i] = this.digitPool[i];
          }
          this.lastResult = 0;
          setState(6);
          return;
        }
        this.highlightIndex++;
        break;
    }
  }

  public final void update() {
    super.update();
    if (GameMidlet.anyKeyPressed()) {
      handleKey(GameMidlet.pressedKeys);
    }
    switch (state) {
      default:
        return;

      // State 5 lasts one update: setState(5) already reset the round, and entering 7 starts the
      // input timer.
      case 5:
        setState(7);
        return;

      case 6:
        if (this.elapsed >= this.duration) {
          // roundIndex stops at 10; reaching it ends the game in state 8, otherwise state 5 starts
          // the next round.
          if (this.roundIndex < 10) {
            this.roundIndex++;
          }
          if (this.roundIndex == 10) {
            setState(8);
          } else {
            setState(5);
          }
        }
        return;

      case 4:
        setState(5);
        return;

      case 7:
        // A timeout reveals the sequence exactly as a wrong key does and counts as a miss.
        if (isFinished()) {
          this.shownCount = this.count;
          this.highlightIndex = this.count - 1;
          for (int i = 0; i < this.count; i++) {
            this.shownValues[i] = this.digitPool[i];
          }
          this.lastResult = 0;
          setState(6);
        }
        return;
      case 21:
        // Passes whether nextAction is 1, then sets it to -1 so the call is not repeated on later
        // updates.
        game.onFinish(nextAction == 1, this.mode);
        this.nextAction = -1;
        return;
    }
  }

  public InvertedNumbersScreen(GameMidlet game, byte mode) {
    // Allocated before setupGame, whose resetRound writes into them; answers and shownValues have
    // room for the largest count of 5.
    digitPool = new int[8];
    answers = new int[5];
    shownValues = new int[5];
    digitSet = 1;
    // Eight source values; the shuffle decides which of them form each round's sequence.
    digitValues = new int[]{
      0, 1, 2, 3, 4, 5, 7, 8
    };
    scorePercent = 0;
    roundIndex = 0;
    shownCount = 0;
    rowOffsetY = 0;
    digitOffsetY = 0;
    this.game = game;
    this.mode = mode;
    submsg = new StringBuffer().append("- ").append(GameMidlet.getText(26)).append(" -").append('\n').append(GameMidlet.getText(62)).toString();
    msg = new StringBuffer().append(GameMidlet.getText(79)).append('\n').toString();
    msg = new StringBuffer().append(msg).append(GameMidlet.getText(162)).toString();
    updateTitle();
    setupGame();
  }

  static {
    // Input limit per round and pause after a result, passed to setDuration.
    longDelay = 6000L;
    shortDelay = 1000L;
    wideThreshold = 3;
  }
}
