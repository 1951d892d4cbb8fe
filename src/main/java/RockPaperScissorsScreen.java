/*
 * Runs ten timed rounds: a prompt symbol and a pattern label are shown, and the player picks one
 * of three shuffled answer slots with flags 17 to 19. setupGame draws all ten answerSequence
 * values up front; startRound then picks the pattern and slot order for the current roundIndex.
 * setState sets each state's timer, and update moves from 4 to 5 (board with the pattern hidden),
 * to 7 (answer window), to 6 (result), and back to 5 until roundIndex reaches 10, then to state 8.
 * checkAnswer works out the correct symbol from patternTable, marks its slot and passes the
 * outcome to recordResult, which keeps winCount, lossCount, hits and lastResult.
 */
import javax.microedition.lcdui.Graphics;

public final class RockPaperScissorsScreen extends GameScreen {
   /**
    * Answer window in milliseconds for state 7; with 10 rounds, capacity is 30000.
    */
   public static long roundTime = 3000L;

   /**
    * How long state 6 shows the result; it is doubled after round index 9.
    */
   public static long pauseTime = 1000L;
   /**
    * How long state 5 shows the board with the pattern hidden before answers open.
    */
   public static long resultTime = 1000L;
   /**
    * Current round, 0..9. update increments it when a result pause ends and ends the game at 10.
    */
   public int roundIndex;
   public int centerX;

   public int lossCount;
   
  public int winCount;

   
   /**
    * Slot chosen in state 7, 1..3, or 0 for no answer. drawBoard puts the cursor under slot
    * playerChoice − 1.
    */
   public int playerChoice;
   
   /**
    * Symbol id in the chosen slot, compared against the derived answer.
    */
   public int pickedSymbol;
   
   /**
    * Pattern 1..3 for this round, one more than its patternTable row. It stays 0 until startRound
    * first runs.
    */
   public int patternId;
   
   /**
    * Slot 1..3 holding the correct symbol after checkAnswer, or −1 before the first answer. It is
    * drawn highlighted only after a wrong answer.
    */
   public int highlightSlot;
   
   /**
    * One value 0..2 per round, used as a patternTable column.
    */
   private int[] answerSequence;
   
   /**
    * Symbol id shown in each of the three slots, reset and shuffled every round.
    */
   private int[] symbolIds;
   
   public String levelLabel;
   
   public static int labelX;
   
   private int symbolX;
   
   public boolean isCorrect;
   
   public int progress;
   
   /**
    * Level 1..3. patternId is drawn from 1..difficultyLevel, so later rounds can use every
    * pattern.
    */
   public int difficultyLevel;
   public int slotWidth;
   
   public int slotHeight;
   
   /**
    * Row patternId − 1 gives the symbol shown for each answerSequence value; checkAnswer reads the
    * answer from the same row at a shifted column.
    */
   private int[][] patternTable;
   /**
    * First of three sprite 6 frames (4, 5, 6); one is drawn under each slot.
    */
   private static int fieldIndex = 4;
   private int iconWidth;
   private int iconHeight;
   public int gridX;
   public int cursorWidth;
   public int cursorHeight;
   public int labelHeight;
   public int sectionHeight;
   public int contentHeight;
   public int rowGap;

   public final void releaseAssets() {
      super.releaseAssets();
      GameMidlet.unloadSprite(6);
      GameMidlet.unloadSprite(28);
      System.gc();
   }

 

   public RockPaperScissorsScreen(GameMidlet game, byte mode) {
	   this.patternTable = new int[][]{{3, 1, 2}, {2, 3, 1}, {1, 2, 3}};
	   this.isCorrect = false;
	   this.symbolIds = new int[3];
	   this.answerSequence = new int[10];
	   this.highlightSlot = -1;
	   this.patternId = 0;
	   this.pickedSymbol = 0;
	   this.playerChoice = 0;
	   this.winCount = 0;
	   this.lossCount = 0;
	   this.centerX = 0;
	   this.roundIndex = 0;
	   this.levelLabel = "";
	   this.symbolX = 0;
	   this.game = game;

      this.mode = mode;
	   this.submsg = new StringBuffer().append("- ").append(GameMidlet.getText(25)).append(" -").append('\n').append(GameMidlet.getText(61)).toString();

      this.msg = new StringBuffer().append(GameMidlet.getText(78)).append('\n').append(GameMidlet.getText(163)).toString();
		this.updateTexts();
		this.setupGame();
	}

   public final void updateTexts() {


      // Recomputes levelLabel from patternId with the same texts as startRound. While patternId is
      // 0, before any round, the label keeps its value.
      switch(this.patternId) {
      case 1:
    	  this.levelLabel = GameMidlet.getText(115);
    	  break;
      case 2:
    	  this.levelLabel = GameMidlet.getText(116);
    	  break;
      case 3:
    	  this.levelLabel = GameMidlet.getText(117);
    	  break;
      }
      this.title = GameMidlet.getText(25);

   }

   private void setupGame() {
      this.stats = (int[]) this.loadData("RockPaperScissors.bin", 0, 0);
      GameMidlet.loadSprite(6);
      GameMidlet.loadSprite(28);

      // Each of the ten answers is 0..2; the mask keeps the remainder non-negative.
      for(int round = 0; round < 10; ++round) {
         this.answerSequence[round] = (GameMidlet.random.nextInt() & Integer.MAX_VALUE) % 3;
      }

      this.total = 10;
      this.capacity = 10 * (int)roundTime;
      GameScreen.shuffle(this.symbolIds, 5);
      this.setState(0);
   }

   public final void initLayout(int layout) {
      super.initLayout(layout);
      this.centerX = this.panelX + (this.panelW >> 1);
      this.cursorWidth = GameMidlet.sprites[6].getFrameW(0);
      this.cursorHeight = GameMidlet.sprites[6].getFrameH(0);
      this.slotWidth = GameMidlet.sprites[28].getFrameW(3);
      this.slotHeight = GameMidlet.sprites[28].getFrameH(3);
      this.labelHeight = GameMidlet.sprites[28].getFrameH(2);
      this.iconWidth = GameMidlet.sprites[28].getFrameW(9);
      this.iconHeight = GameMidlet.sprites[28].getFrameH(9);
      this.sectionHeight = this.labelHeight + this.cursorHeight;
      // Left edge of three equal slots centred on centerX: half a slot plus one whole slot to the
      // left.
      this.gridX = this.centerX - (this.slotWidth >> 1) - this.slotWidth;
      this.contentHeight = this.sectionHeight + this.labelHeight;
      // Splits the height left after the label and cursor rows into thirds; with panelH 160 and
      // contentHeight 100, rowGap is 20.
      this.rowGap = (this.panelH - this.contentHeight) / 3;
      // iconX and iconY centre frame 0 of sprite 36 in the panel. paint passes them to drawIcon for
      // the result icon.
      this.iconX = this.panelX + (this.panelW >> 1) - (GameMidlet.sprites[36].getFrameW(0) >> 1);
      this.iconY = this.panelY + (this.panelH >> 1) - (GameMidlet.sprites[36].getFrameH(0) >> 1);
   }

   public final void paint(Graphics g) {
      super.paint(g);
      GameMidlet.selectFont(1);
      switch(this.state) {

      case 2:
          // The intro shows the first round's pattern; setState(2) already ran startRound, so
          // patternId is set.
          this.drawBoard(g, this.roundIndex, true, false);
          this.drawProgress(g, false);
    	  break;

      // The prompt is hidden in state 5, and text 118 stands in its place until answers open.
      case 5:
         g.setColor(16513524);
         g.fillRect(this.panelX, this.panelY, this.panelW + this.segmentWidth, this.panelH);
         this.drawBoard(g, this.roundIndex, false, true);
         break;
      case 6:
         this.drawBoard(g, this.roundIndex, true, false);
         // lastResult 1 or 0 picks the win or loss icon.
         this.drawIcon(g, this.iconX, this.iconY, this.lastResult);
         break;
      case 7:
         // During the answer window, no cursor or highlight is drawn.
         this.drawBoard(g, this.roundIndex, false, false);
      }

      if(!this.busy) {
         this.game.playScreen.paintSoftKeys(g);
      }

   }

   public final void handleKey(long key) {
      super.handleKey(key);
      long flag = this.flagIndex();
      switch(this.state) {
      case 7:
    	  // flags 17..19 select one of the three answers
    	  if( flag >16L && flag <20L) {
        	   // Flag 17 gives slot 1 and flag 19 gives slot 3. Only the first valid key counts,
        	   // because setState(6) leaves state 7 at once.
        	   this.playerChoice =(int)( flag -16L);
        	 
             // checkAnswer must run before setState(6), because state 6 plays the track chosen by
             // lastResult.
             this.checkAnswer();
        	  this.setState(6);
        	   
           
          }
         break;
      }
   }

   public final void setState(int newState) {
      super.setState(newState);
      long delay;

      switch(this.state) {
      // The intro needs a layout, a patternId and a label before drawBoard can draw it.
      case 2:
    	  this.initLayout(1);
          this.startRound();
          return;
      case 4:
         this.initLayout(2);
         return;
      // Each round is prepared on entry to state 5, before the hidden-pattern board is shown.
      case 5:
         this.startRound();
         delay = resultTime;
         break;
      case 6:
         // Adds elapsed to seconds before resetTimer below restarts the clock.
         this.seconds += this.elapsed;
         GameScreen.playTrack(this.lastResult, this.lastResult == 0);
         // roundIndex still refers to the round just answered; update increments it after this
         // pause.
         if(this.roundIndex == 9) {
            delay = pauseTime << 1;
            break;
         }

         delay = pauseTime;
         break;
      case 7:
         delay = roundTime;
         break;

      default:
         return;
      }

      this.setDuration(delay);
      this.resetTimer();
   }

   public final void update() {
      super.update();
      if(GameMidlet.anyKeyPressed()) {
         this.handleKey(GameMidlet.pressedKeys);
      }


      switch(this.state) {
      // State 4 only set the play layout, so it moves straight on.
      case 4:
         this.setState(5);
         return;
      case 5:
         if(this.elapsed >= this.duration) {
            this.setState(7);
            return;
         }
         break;
      case 6:
         if(this.elapsed >= this.duration) {
            // The round advances only after the result pause; at 10 the game goes to state 8
            // instead of starting a new round.
            ++this.roundIndex;
            if(this.roundIndex == 10) {
               System.gc();
               setState(8);
            } else {
               this.setState(5);
            }
            return;
         }
         break;
      case 7:
         if(this.isFinished()) {
        	 // A timeout is scored as no choice, which checkAnswer counts as a loss while still
        	 // marking the correct slot.
        	 this.playerChoice = 0;
            this.lastResult = 0;
            this.checkAnswer();
            this.setState(6);
            return;
         }
         break;
         
      // Tells the game whether nextAction was 1, then sets nextAction to −1.
      case 21:
          this.game.onFinish(this.nextAction == 1, this.mode);
          this.nextAction = -1;
      }

   }

   private void startRound() {
      // Progress counts the round being started: roundIndex 0 gives 10, 3 gives 40, and 9 gives
      // 100.
      this.progress = (this.roundIndex + 1) * 100 / 10;
      this.difficultyLevel = 1;
      // Round indexes 0–1 use level 1, 2–4 use level 2, and 5–9 use level 3.
      if(this.progress >= 60) {
         this.difficultyLevel = 3;
      } else if(this.progress >= 30) {
         this.difficultyLevel = 2;
      }

      // Level 2 picks pattern 1 or 2 at random, and level 3 any of the three. For example,
      // roundIndex 3 gives progress 40 and level 2.
      this.patternId = (GameMidlet.random.nextInt() & Integer.MAX_VALUE) % this.difficultyLevel + 1;

      // Starts from ids 1, 2, 3 in order before GameScreen.shuffle reorders them.
      for(int slot = 0; slot < 3; ++slot) {
         this.symbolIds[slot] = slot + 1;
      }

      GameScreen.shuffle(this.symbolIds, 5);
      switch(this.patternId) {
      case 1:
          this.levelLabel = GameMidlet.getText(115);
          return;
      case 2:
          this.levelLabel = GameMidlet.getText(116);
          return;
      case 3:
          this.levelLabel = GameMidlet.getText(117);
          return;

      }


   }

   /**
    * round selects the answerSequence entry. showCursor enables the choice cursor and the
    * wrong-answer highlight. hidePattern replaces the prompt with text 118.
    */
   private void drawBoard(Graphics g, int round, boolean showCursor, boolean hidePattern) {
      if(!hidePattern) {
          // The prompt is frame patternTable[patternId − 1][answerSequence[round]] − 1 of sprite
          // 28, one of frames 0..2. The prompt, a gap of half the cursor height, and the icon are
          // centred together on centerX.
          this.symbolX = this.centerX - (GameMidlet.sprites[28].getFrameW(this.patternTable[this.patternId - 1][this.answerSequence[round]] - 1) >> 1)-(this.iconWidth>>1)-(this.cursorHeight>>2);
          
          // Icon frame 9 is vertically centred against the prompt frame.
          GameMidlet.sprites[28].drawFrame(g, 9, this.symbolX +GameMidlet.sprites[28].getFrameW(this.patternTable[this.patternId - 1][this.answerSequence[round]] - 1)+(cursorHeight>>1), panelY + this.rowGap + (GameMidlet.sprites[28].getFrameH(this.patternTable[this.patternId - 1][this.answerSequence[round]] - 1)-this.iconHeight>>1), 0);
          GameMidlet.sprites[28].drawFrame(g, this.patternTable[this.patternId - 1][this.answerSequence[round]] - 1, this.symbolX, this.panelY + this.rowGap, 0);
          GameMidlet.selectFont(1);
          // levelLabel is centred horizontally on the icon and vertically on its middle.
          GameMidlet.drawString(g, this.levelLabel, this.symbolX + GameMidlet.sprites[28].getFrameW(this.patternTable[this.patternId - 1][this.answerSequence[round]] - 1)+(cursorHeight>>1)+(iconWidth>>1), this.panelY + rowGap + (GameMidlet.sprites[28].getFrameH(this.patternTable[this.patternId - 1][this.answerSequence[round]] - 1)-iconHeight>>1) + (iconHeight >> 1) + (GameMidlet.fontHeight() >> 1), Graphics.BOTTOM | Graphics.HCENTER);
      } else {
         this.symbolX = this.centerX - (this.slotWidth >> 1) - (labelX >> 1);
         GameMidlet.drawString(g, GameMidlet.getText(118), this.centerX, this.panelY + this.rowGap + (this.iconHeight >> 1) + (GameMidlet.fontHeight() >> 1), Graphics.BOTTOM | Graphics.HCENTER);
      }
      for(int slot = 0; slot < 3; ++slot) {
    	  // Sprite 6 frame 1 marks the chosen slot when showCursor is set; every other slot gets
    	  // frame 0.
    	  GameMidlet.sprites[6].drawSprite(g, slot == this.playerChoice - 1 && showCursor ?1:0, this.gridX + slot * this.slotWidth + (this.slotWidth >> 1) - (this.cursorWidth >> 1),  this.panelY+labelHeight + 2 * this.rowGap + this.slotHeight+(cursorHeight>>2), 0);
    	 
    	  // frames 3..5 are plain symbols, 6..8 the highlighted answer
    	  GameMidlet.sprites[28].drawFrame(g, (this.isCorrect || this.highlightSlot != slot + 1 || !showCursor?2:5) + this.symbolIds[slot], this.gridX + slot * this.slotWidth,  this.panelY + labelHeight + 2 * this.rowGap, 0);
    	                                                                                                                                                                                          
    	  // Frame fieldIndex + slot is centred in the cursor cell below its slot.
    	  GameMidlet.sprites[6].drawSprite(g, fieldIndex + slot, this.gridX + slot * this.slotWidth + (this.slotWidth >> 1) - (GameMidlet.sprites[6].getFrameW(fieldIndex + slot) >> 1),  this.panelY+labelHeight + 2 * this.rowGap + this.slotHeight+(cursorHeight>>2)+(cursorHeight-GameMidlet.sprites[6].getFrameH(fieldIndex + slot)>>1), 0);
      }
   }

   private void checkAnswer() {

      int answer = -1;
      // Let a be the round's answerSequence value; the shown symbol is row[a]. Pattern 1 answers
      // with row[(a + 2) % 3], the entry before it. Pattern 2 answers with row[(a + 1) % 3], the
      // entry after it. Pattern 3 answers with row[a] itself. For example, pattern 1 with a = 0
      // shows 3, and the answer is patternTable[0][2] = 2.
      switch(this.patternId) {

      case 1:
    	  if (this.answerSequence[this.roundIndex] == 0) {
    		  answer = this.patternTable[0][2];
    	  } else {
    		  answer = this.patternTable[0][this.answerSequence[this.roundIndex] -1];
    	  }
         break;
      case 2:
    	  if (this.answerSequence[this.roundIndex] == 2) {
    		  answer = this.patternTable[1][0];
    	  } else {
    		  answer = this.patternTable[1][this.answerSequence[this.roundIndex] + 1];
    	  }    	 
         break;
      
      case 3:
    	  answer = this.patternTable[2][this.answerSequence[this.roundIndex]];
          
          break;
      
      }
      // Finds the slot showing the answer, for the highlight, whatever the player chose.
      for(int slot = 0; slot < 3; ++slot) {
         if(answer == this.symbolIds[slot]) {
            this.highlightSlot = slot + 1;
         }
      }
      boolean correct;
      // playerChoice 0 means a timeout and always scores as wrong.
      if(this.playerChoice != 0) {
         this.pickedSymbol = this.symbolIds[this.playerChoice - 1];
         if(this.pickedSymbol == answer) {

         correct = true;
         } else {
   		  
     
         correct = false;
         }
      } else {
         correct = false;
      }

      this.isCorrect = correct;
      this.recordResult(this.isCorrect);
   }

   /**
    * Each call counts exactly one round as a win or a loss.
    */
   private void recordResult(boolean correct) {
      if(correct) {
         ++this.winCount;
         // lastResult 1 selects the winning icon and track; 0 selects the losing ones.
         this.lastResult = 1;
      } else {
         ++this.lossCount;
         this.lastResult = 0;
      }

      // hits mirrors winCount here.
      this.hits = this.winCount;
   }
}
