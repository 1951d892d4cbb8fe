/*
 * Runs a timed mini-game screen as a state machine keyed by the integer state. setState does
 * one-time entry work for a state: it loads sprites, builds MenuItem dialogs, sets captions,
 * starts music and saves results. update adds the tick time to elapsed and makes the timed
 * transitions, paint draws the current state, and handleKey turns key presses into transitions.
 * Timing is shared through elapsed, duration and finished, and drawProgress turns elapsed over
 * duration into a bar fill. When a session ends, a rating is built from hits, total, seconds and
 * capacity, stored in the owning game's per-day arrays, and shown with a tier frame, a sound and a
 * text.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Screen wrapper for game flow states, rendering, input, and timing.
public class GameScreen{
    /**
     * Picks the per-mode branches. In state 8, mode 0 stores a session score and category points
     * and mode 1 stores a day cost. Mode 2 skips the best-score history, and confirming in state 9
     * sends it to state 26.
     */
    public int mode;
    /**
     * Numerator of every term in computeScore, and shown on the results screen (state 9) next to
     * text 88.
     */
    public int hits=0;
    public int lastResult=0;

    /**
     * Set from computeScore on entering state 8. It drives ratingTier, playResultSound,
     * ratingText, updateCost and the best-score check.
     */
    private int rating;
    /**
     * Tier index 0..11 from ratingTier. It picks frame pick of sprite 27 and the texts 91+pick and
     * 103+pick.
     */
    private int pick;
	/**
	 * Day cost from updateCost, kept in 20..80 so it fits the byte stored in dayCosts.
	 */
	private int cost;
    /**
     * Written as a side effect of moodText and drawn on the mood screen (state 124).
     */
    private int mood;

	/**
	 * Read by state 25. If hasReturn is true, state is assigned directly and no entry work runs;
	 * otherwise setState(returnState) runs the full entry.
	 */
	private int returnState;
	private boolean hasReturn;

    public boolean busy=false;


    /**
     * Denominator in computeScore, so it must be non-zero before state 8 is entered. It is also
     * shown as the first results row.
     */
    public int total;

    public GameMidlet game=null;
    
    /**
     * Created on entering state 26 from sprite 27, and animated during the first 1800 units of
     * state 10.
     */
    private RotorSprite meter=null;
    
    /**
     * Panel rectangle, set by initLayout. layoutBar later narrows panelW by the bar width.
     */
    public int panelX=0;
    public int panelY=0;
    public int panelW;//actual width
    public int panelH;//actual height
    
	public int iconX=0;
	
    public int iconY=0;
	
    /**
     * The current state. Going through setState runs entry side effects; paths in update that
     * assign it directly skip them.
     */
    public int state;
    
    /**
     * Static, so every instance shares it. Phase 1 zeroes the fill before drawing the bar, phase 2
     * draws a live or frozen fill, and any other phase makes drawProgress draw nothing.
     */
    public static int phase=0;
    
    /**
     * Indices 0..7 are read, so it needs at least 8 entries. 0..3 are the cost polynomial
     * coefficients, 4 is the bonus weight in computeScore, and 5..7 are category points that also
     * switch header lines and icon frames on.
     */
    public int[] stats;
    
    /**
     * Number of segment frames in the progress bar, worked out by layoutBar.
     */
    public int segments=0;
    
    public int barWidth=0;
    public int barHeight=0;
    /**
     * Inner fill height in pixels. drawBar clamps values to it and splits its colour bands by
     * thirds of it.
     */
    public int fillMax=0;
    public int segmentHeight=0;
    public int segmentWidth=0;
    public int barX=0;
    public int barY=0;
	
    /**
     * Set by drawProgress once the fill reaches fillMax and cleared only by resetTimer. Because it
     * is set while painting, it only advances on frames that are drawn.
     */
    private boolean finished=false;

    /**
     * Timer length in the same units as elapsed. It divides the fill in drawProgress, sets the
     * life interval in state 3, and is the timeout of state 28.
     */
    public long duration=0;

    /**
     * Accumulated tick time since the last resetTimer. It also drives the blinking and cycling
     * frames in paint.
     */
    public int elapsed=0;
    
    /**
     * Time allowance in computeScore. It is divided by 100 there, so values below 100 divide by
     * zero.
     */
    public int capacity=0;
    
    /**
     * computeScore reads the raw value. Entering state 8 then divides it by 1000 in place before
     * the results screen shows it: for example 45000 becomes 45.
     */
    public int seconds=0;
    
    /**
     * Countdown shown in state 3. One life goes every duration/3, and reaching 0 moves to state 4.
     */
    private int lives=3;
    
    /**
     * Makes the sound in state 10 and the move to state 11 happen once. Entering state 26 resets
     * it.
     */
    private boolean bonusGiven=false;

    /**
     * Set when the back key leaves a play state for the pause menu (state 23).
     */
    public boolean suspended=false;

    /**
     * Main text bubble for the current state. paint and handleKey dereference it in most states,
     * so setState must build it first.
     */
    public MenuItem dialog;
    public MenuItem subDialog;
    public String title;
    public String msg;
    public String submsg;
    
    /**
     * State saved on suspend. Update in state 24 returns to it directly, without running its entry
     * work again.
     */
    public int savedState=0;
    public long prevDuration=0;
    public long prevElapsed=0;
    /**
     * Timer values captured at suspend time. They are restored in state 24 when the saved state is
     * 6.
     */
    public long resumeDuration=0;
    public long resumeElapsed=0;
    /**
     * Set by paint in state 24. The restore in update waits for it, so at least one frame is drawn
     * before the saved state comes back.
     */
    public boolean drawn=false;
    public static boolean enabled=true;
    public static boolean layoutPending=false;
    private boolean introShown=false;
    
    /**
     * Set to 1 just before each move to state 21.
     */
    public byte nextAction=-1;
    /**
     * Value of elapsed at the last life decrement in state 3.
     */
    public int lifeTimer;
    
    /**
     * Last computed bar fill. A paused drawProgress keeps it, so the bar freezes at that level.
     */
    public int fillLevel=0;
    
    /**
     * Stops sound and unloads the sprites that setState loads for states 2 (36, 35, 11), 3 (7) and
     * 26 (27).
     */
    public void releaseAssets(){
        GameMidlet.stopSound(true);
        GameMidlet.unloadSprite(36);
        GameMidlet.unloadSprite(35);
        GameMidlet.unloadSprite(7);
        GameMidlet.unloadSprite(27);
        GameMidlet.unloadSprite(11);
    }

    /**
     * Computes the panel from the current state, then applies the new phase.
     */
    public void initLayout(int newPhase){
        panelX=8;
        // The panel is inset 8 pixels on both sides: a 240-pixel screen gives panelW 224.
        panelW=GameMidlet.screenWidth-16;

        // Only state 2 reads dialog here, to put the panel under its bubble. State 3 sets dialog
        // to null before calling this, which is fine because it takes the branch with the fixed
        // top.
        switch(state){
            case 2:
                panelY=dialog.bubbleTop+dialog.bubbleHeight;
                break;
            case 3:
                panelY=8;
                break;
            default:
                panelY=8;
                break;
        }

        // The panel ends 8 pixels above the soft-key bar.
        panelH=GameMidlet.screenHeight-panelY-GameMidlet.frameHeight(33,CalendarScreen.softKeyFrame)-8;

        // Must come after panelW and panelH are set, because phases 1 and 2 run layoutBar, which
        // reads them and then shrinks panelW.
        setPhase(newPhase);
    }
  
    /**
     * Shuffles the array in place by swapping each index with a random one on every pass.
     */
    public static void shuffle(int[] values,int passes){
        int n = values.length;
        for (int i = 0;i<passes; i++) {
            for (int j = 0; j < n; j++) {
                // Masking off the sign bit keeps the modulo non-negative. Every index is swapped
                // with a random index once per pass. An empty array or passes <= 0 leaves the array
                // unchanged.
                int r = (GameMidlet.random.nextInt()&Integer.MAX_VALUE)%n;
                int t=values[r];
                values[r]=values[j];
                values[j]=t;
            }
        }
    }

    /**
     * Returns the first count values of a shuffled 0..range-1 as an int[] typed as Object, so
     * callers must cast it. For example, range 5 and count 2 give two distinct values from 0..4. A
     * count above range, or a negative count, makes arraycopy throw.
     */
    public static Object pickRandom(int range, int passes, int count){
        int[] retVal=new int[range];
        for(int i=0; i<range; i++) retVal[i]=i;
        for (int i = 0;i<passes; i++) {
            for (int j = 0; j < range; j++) {
                // Same sign-masked modulo as shuffle. With range 0 the inner loop never runs, so
                // no division by zero happens.
                int r = (GameMidlet.random.nextInt()&Integer.MAX_VALUE)%range;
                int t=retVal[r];
                retVal[r]=retVal[j];
                retVal[j]=t;
            }
        }
        int[] aux=new int[count];
        System.arraycopy(retVal, 0, aux, 0, count);
        return aux;
    }
  
    /**
     * Tests the bits 1, 2, 4 up to 512 in that order and returns 16 plus the position of the
     * lowest pressed one, or -1 if none is pressed. For example, if only bit 8 is pressed it
     * returns 19. When several are pressed, the lowest bit wins.
     */
    public final long flagIndex(){
        if (!GameMidlet.isKeyPressed(1L,1L)) {
            if (!GameMidlet.isKeyPressed(2L,2L)) {
                if (!GameMidlet.isKeyPressed(4L,4L)) {
                    if (!GameMidlet.isKeyPressed(8L,8L)) {
                        if (!GameMidlet.isKeyPressed(16L,16L)) {
                            if (!GameMidlet.isKeyPressed(32L,32L)) {
                                if (!GameMidlet.isKeyPressed(64L,64L)) {
                                    if (!GameMidlet.isKeyPressed(128L,128L)) {
                                        if (!GameMidlet.isKeyPressed(256L,256L)) {
                                            if (!GameMidlet.isKeyPressed(512L,512L)) {
                                                return -1;
                                            }
                                            return 25;
                                        }
                                        return 24;
                                    }
                                    return 23;
                                }
                                return 22;
                            }
                            return 21;
                        }
                        return 20;
                    }
                    return 19;
                }
                return 18;
            }
            return 17;
        }
        return 16;
    }

    /**
     * Same mapping as flagIndex for bits 1..512. After those, bit 2048 gives 10 and then bit 1024
     * gives 3, so 2048 wins if both are pressed.
     */
    public final long extendedFlagIndex(){
        if (!GameMidlet.isKeyPressed(1L,1L)) {
            if (!GameMidlet.isKeyPressed(2L,2L)) {
                if (!GameMidlet.isKeyPressed(4L,4L)) {
                    if (!GameMidlet.isKeyPressed(8L,8L)) {
                        if (!GameMidlet.isKeyPressed(16L,16L)) {
                            if (!GameMidlet.isKeyPressed(32L,32L)) {
                                if (!GameMidlet.isKeyPressed(64L,64L)) {
                                    if (!GameMidlet.isKeyPressed(128L,128L)) {
                                        if (!GameMidlet.isKeyPressed(256L,256L)) {
                                            if (!GameMidlet.isKeyPressed(512L,512L)) {
                                                if (!GameMidlet.isKeyPressed(2048L,2048L)) {
                                                    if (!GameMidlet.isKeyPressed(1024L,1024L)) {
                                                        return -1;
                                                    }
                                                    return 3;
                                                }
                                                return 10;
                                            }
                                            return 25;
                                        }
                                        return 24;
                                    }
                                    return 23;
                                }
                                return 22;
                            }
                            return 21;
                        }
                        return 20;
                    }
                    return 19;
                }
                return 18;
            }
            return 17;
        }
        return 16;
    }

    // lays out the progress bar on the right side of the panel
    public final void layoutBar(){
        // Segment size comes from frame 1 of sprite 35. The other frames supply the top, bottom
        // and end cap.
        this.segmentHeight=GameMidlet.sprites[35].getFrameH(1);
        this.segmentWidth=GameMidlet.sprites[35].getFrameW(1);
        // The bar takes up 60% of the panel height, rounded down to whole segment frames. For
        // example, panelH 200 and segmentHeight 10 give 120/10 = 12 segments. A frame height of 0 throws
        // ArithmeticException.
        this.segments=(panelH*60/100)/this.segmentHeight;
        // Right-aligns the bar inside the panel.
        this.barX=panelX+panelW -this.segmentWidth;
        // Centres the segment stack plus the frame-3 cap vertically. For example, panelY 8, panelH
        // 200, 12 segments of 10 and a cap of 6 give 8+100-63 = 45.
        this.barY=panelY+(panelH>>1) - ((this.segments*this.segmentHeight + GameMidlet.sprites[35].getFrameH(3))>>1);
        this.barWidth=GameMidlet.sprites[35].getFrameW(1);
        this.barHeight=this.segments*this.segmentHeight+GameMidlet.sprites[35].getFrameH(3);
        // fillMax is the inner fill height: the segment stack minus extraGap at the top and bottom.
        this.fillMax=this.segments*this.segmentHeight-2*CalendarScreen.extraGap;
        // Narrows the panel so the other content leaves room for the bar. initLayout resets panelW
        // before each call, so the width is removed once per layout.
        panelW-=GameMidlet.sprites[35].getFrameW(1);
    }

    /**
     * Icons 0 and 1 draw frames 0 and 1 of sprite 36. Any other value draws nothing.
     */
    public final void drawIcon(Graphics g, int x, int y, int icon){
        switch(icon){
            case 0:
                GameMidlet.sprites[36].drawSprite(g,0,x,y,0);
                break;
            case 1:
                GameMidlet.sprites[36].drawSprite(g,1,x,y,0);
                break;
        }
    }

    public  boolean isFinished() {
        return this.finished;
	}

    /**
     * Draws the fill first and the outline frames over it, so the frames cover the edges of the
     * fill.
     */
    private void drawBar(Graphics g, int x, int y, int value){
       int _y=y;
       // The colour band is chosen from the value before clamping. With fillMax 100 the bands
       // split at 33 and 66: 20 gets the first colour, 50 the second and 70 the third.
       if(value<this.fillMax/3){
		   g.setColor(8111886);
	   }
	   else if(value>=this.fillMax/3 & value<2*(this.fillMax/3)){
		   g.setColor(16034907);
	   }
	   else{
		   g.setColor(16711680);
	   }
	   // Clamping keeps the fill height fillMax-value from going negative.
	   if(value>this.fillMax)value=this.fillMax;
	   // The coloured rectangle starts value pixels below the inner top and runs to the bottom. It
	   // is full at value 0 and empty at fillMax, so it shrinks from the top as time passes.
	   g.fillRect(x+CalendarScreen.smallGap,y+CalendarScreen.extraGap+value,CalendarScreen.wideGap,this.fillMax-value);
       // Frame 2 is the top piece. The loop adds segments-2 middle pieces, then frame 0 and the
       // frame-3 cap, which makes up the segments slots plus the cap counted in barHeight.
       GameMidlet.sprites[35].drawSprite(g,2,x,_y,0);
       _y+=this.segmentHeight;
       
       for(int i=0;i<this.segments-2;i++){
           GameMidlet.sprites[35].drawSprite(g,1,x,_y,0);
           _y+=this.segmentHeight;
       }
       
       GameMidlet.sprites[35].drawSprite(g,0,x,_y,0);
       
       _y+=this.segmentHeight;

       GameMidlet.sprites[35].drawSprite(g,3,x,_y,0);
	   
	}

    /**
     * Stores the static phase. Only phases 1 and 2 lay out the bar.
     */
    private void setPhase(int p){
        phase=p;
        switch(phase){
			case 1:
            case 2:
               	layoutBar();
                break;
        }
    }
    
    /**
     * Phase 1 zeroes the fill and still falls through to drawBar. Phase 2 first clears the bar
     * area with the background colour. Any other phase returns without drawing.
     */
    public final void drawProgress(Graphics g, boolean paused){
        switch(phase){
            case 1:
                fillLevel=0;
                break;
			case 2:
               g.setColor(16513524);
               g.fillRect(barX,barY,GameMidlet.sprites[35].getFrameW(1),barHeight);
               if(!paused){
                  // Fill scales elapsed over duration onto fillMax. For example, elapsed 1500, fillMax 100
                  // and duration 3000 give 50. A duration of 0 throws ArithmeticException.
                  // finished stays true until resetTimer clears it.
                  fillLevel = (int)(elapsed*fillMax/duration);
                  if(fillLevel>=fillMax){
                      finished=true;
                  }
             }
             break;
			default:
            return;
        }
        drawBar(g,barX,barY,fillLevel);
    }
    
    /**
     * Only states 10 and 28 leave the switch with break and reach resetTimer at the end. Every
     * other case returns, and any timer reset it needs is done inside the case.
     */
    public void setState(int newState){
        state=newState;
        switch(state){
        case 0:
            // Sprite 4 supplies the icon frames that paint draws in state 0. Entering state 1
            // unloads it.
            GameMidlet.loadSprite(4);
         	dialog = new MenuItem(game,3,title,CalendarScreen.hintTextX,CalendarScreen.hintY,CalendarScreen.hintTextWidth,CalendarScreen.hintY,Graphics.BOTTOM|Graphics.HCENTER,(byte)1);
            game.playScreen.setCaptions(GameMidlet.getText(15),GameMidlet.getText(40));
            // The intro track starts once per instance and only outside mode 0. introShown is
            // never cleared here.
            if(mode!=0 && !introShown){
                GameMidlet.playTrack(32769,-1);

                introShown=true;
            }
            return;
        case 1:
            game.playScreen.setCaptions(GameMidlet.getText(15),GameMidlet.getText(40));
            dialog = new MenuItem(game,3,msg,CalendarScreen.panelX+CalendarScreen.margin,
                                             CalendarScreen.panelY+(CalendarScreen.panelHeight>>1),
                                             CalendarScreen.panelWidth-(CalendarScreen.margin<<1),
                                             CalendarScreen.panelHeight,Graphics.VCENTER|Graphics.HCENTER,(byte)1);
            GameMidlet.unloadSprite(4);
            return;
        case 2:
            // Loads the bar sprite (35), the icon sprite (36) and the background sprite (11) used
            // by the play states.
            GameMidlet.loadSprite(36);
            GameMidlet.loadSprite(35);
            GameMidlet.loadSprite(11);
            game.playScreen.setCaptions(GameMidlet.getText(14),GameMidlet.getText(40));
            dialog= new MenuItem(game,3,msg,CalendarScreen.largeGap,CalendarScreen.mediumGap,GameMidlet.screenWidth-(CalendarScreen.largeGap<<1),GameMidlet.fontHeight()*4,Graphics.TOP|Graphics.HCENTER,(byte)1);
            return;
		case 3:
            // Clears the texts and the bubble, then lays out with phase 3, which skips the bar. It
            // starts a 3000-unit timer and sets lifeTimer to the freshly zeroed elapsed, so lives
            // drop about every 1000 units.
            msg=title=null;
            dialog=null;
            GameMidlet.stopSound(true);
            GameMidlet.loadSprite(7);
            game.playScreen.setCaptions(null,GameMidlet.getText(16));
            initLayout(3);
			setDuration(3000);
			resetTimer();
			lifeTimer=elapsed;
            return;
        case 4:
            GameMidlet.unloadSprite(7);

			// Marks a day bit and saves slot 1. Mode 0 uses bit testIndex-1, mode 1 uses bit 3,
			// and other modes save nothing.
			switch(mode){
			   case 0:
				 game.setDayBit(game.testIndex-1);
				 game.saveSlot(1);
                 return;
			   case 1:
				 game.setDayBit(3);
				 game.saveSlot(1);
                 return;
			}			
			return;
        case 8:
			// computeScore must run before seconds is divided, because it reads seconds in the
			// same units as capacity.
			rating=computeScore();
			seconds/=1000;
            GameMidlet.stopSound(true);
            switch(mode){
                case 0:
                    // Each day has three score slots, so getTestsDone() is expected to be 1..3.
                    // The score is stored as rating-128 so that 0..255 fits in a signed byte. Day
                    // 366 stores Byte.MIN_VALUE, which reads back as 0 once 128 is added.
                    game.sessionScores[game.dayIndex*3+game.getTestsDone()-1]=
					     (byte)(game.dayIndex==366 ? Byte.MIN_VALUE : (byte)(rating-128));
                    // Adds this session's stats[5..7] to today's category totals. On day 366 it
                    // adds nothing.
                    game.categoryPointsA[game.dayIndex]+=
						 (game.dayIndex==366 ? 0 : stats[5]);
                    game.categoryPointsB[game.dayIndex]+=
						 (game.dayIndex==366 ? 0 : stats[6]);
					game.categoryPointsC[game.dayIndex]+=
						 (game.dayIndex==366 ? 0 : stats[7]);
                break;
				case 1:
					updateCost();
					// cost is clamped to 20..80, so the byte cast keeps its value. Day 366 stores
					// 0.
					game.dayCosts[game.dayIndex]=(game.dayIndex==366 ? (byte)0 : (byte)cost);
                break;
			}
			//history
			if(mode!=2){
                // Best scores use the same -128 byte encoding, so they are decoded with +128
                // before the comparison. Only days before 366 can set a new best, and mode 2 skips
                // both the history and saveSlot(2).
                if(rating>game.bestScores[game.playScreen.selectedGame-60]+128 && 
						game.dayIndex<366)
                    game.bestScores[game.playScreen.selectedGame-60]=(byte)(rating-128);
                // Runs for every mode except 2, whether or not a new best was set.
                game.saveSlot(2);
			}
            game.playScreen.setCaptions(GameMidlet.getText(15),null);
            return;
        case 9:
            // Mode 0 picks the track by whether three tests are done. Mode 1 always plays track
            // 32768, and mode 2 plays nothing here.
            switch(mode){
                case 0:
                    if(game.getTestsDone()>=3){
						GameMidlet.playTrack(32768,-1);
					}else{
						GameMidlet.playTrack(32769,-1);
					}
                break;
                case 1:
                    GameMidlet.playTrack(32768,-1);
                break;
            }//switch
            GameMidlet.selectFont(game.textFont);
            
            dialog = new MenuItem(game,3,submsg,CalendarScreen.panelX,
                                                CalendarScreen.panelY,
                                                CalendarScreen.panelWidth,
                                                GameMidlet.fontHeight()<<1,
                                                Graphics.TOP|Graphics.HCENTER,
                                                (byte)0);
            return;
        case 10:
			// This case breaks, so resetTimer follows and the 1800-unit meter phase in update
			// counts from this point.
			GameMidlet.playTrack(6,1);
            break;
        case 11:
            //bonus confirm
            dialog = new MenuItem(game,3,GameMidlet.getText(103+pick),CalendarScreen.hintTextX,CalendarScreen.hintY,CalendarScreen.hintTextWidth,CalendarScreen.hintY,Graphics.BOTTOM|Graphics.HCENTER,(byte)1);
			game.playScreen.setCaptions(GameMidlet.getText(15),null);
            return;
        case 12:
            GameMidlet.loadSprite(4);
            dialog = new MenuItem(game,3,ratingText(),CalendarScreen.hintTextX,CalendarScreen.hintY,CalendarScreen.hintTextWidth,CalendarScreen.hintY,Graphics.BOTTOM|Graphics.HCENTER,(byte)1);            
            // Selecting the highlight font first means the fontHeight values in the subDialog
            // position below use that font.
            GameMidlet.selectFont(game.highlightFont);
            subDialog = new MenuItem(game,3,GameMidlet.getText(131)+" "+cost,CalendarScreen.panelX+CalendarScreen.margin,
                                                CalendarScreen.panelY+
												(GameMidlet.sprites[4].getFrameH(0)+
												(CalendarScreen.panelHeight-GameMidlet.sprites[4].getFrameH(0)>>1))-
												(GameMidlet.fontHeight()>>1)-
												(GameMidlet.fontHeight()>>2),
                                                CalendarScreen.panelWidth-(CalendarScreen.margin<<1),
												GameMidlet.fontHeight()<<2,
                                                Graphics.TOP|Graphics.HCENTER,
                                                (byte)0);
            return;
        case 17:
            GameMidlet.selectFont(1);
            // Converts the day to a week number, e.g. dayIndex 15 gives week 2, before the chart
            // is built.
            game.playScreen.weekIndex = game.dayIndex/7;
            game.playScreen.initChart();
            game.playScreen.setCaptions(GameMidlet.getText(15),null);
            return;
        case 18:
            GameMidlet.selectFont(1);
            game.playScreen.weekIndex = game.dayIndex/7;
            game.playScreen.initChart();
            game.playScreen.setCaptions(GameMidlet.getText(15),null);
            return;
        case 19:
            return;
        case 23:
            game.playScreen.setCaptions(GameMidlet.getText(17),null);
            dialog = new MenuItem(game,3,GameMidlet.getText(86),CalendarScreen.panelX,CalendarScreen.panelY+(CalendarScreen.panelHeight>>1),CalendarScreen.panelWidth,CalendarScreen.panelHeight,Graphics.VCENTER|Graphics.HCENTER,(byte)0);
            // Builds the pause bubble, opens menu 9 on the play screen, resets that screen's state
            // and hands control to game state 20.
            game.playScreen.showMenu(9);
            game.playScreen.setState(0);
			game.switchState(20);
            return;
        case 25:
            return;
	    case 26:
            // Prepares the rating reveal. It clears the one-shot flag, works out the tier and
            // restarts the meter at animation 0. Elapsed is zeroed here, but finished is left as
            // it is.
            bonusGiven=false;
            GameMidlet.stopSound(true);
            GameMidlet.loadSprite(27);
            pick=ratingTier();
            meter=new RotorSprite(0,GameMidlet.sprites[27]);
            meter.setAnimation((short)0);
            elapsed=0;
            game.playScreen.setCaptions(null,null);
            return;
		case 27:
            dialog = new MenuItem(game,3,GameMidlet.getText(86),CalendarScreen.panelX,CalendarScreen.panelY+(CalendarScreen.panelHeight>>1),CalendarScreen.panelWidth,CalendarScreen.panelHeight,Graphics.VCENTER|Graphics.HCENTER,(byte)0);
            GameMidlet.stopMusic();
            GameMidlet.resetPlayer();
            GameMidlet.playTrack(5,1);
            return;
        case 28:
            // A zero duration plus the resetTimer that follows means the first update in state 28
            // finds elapsed >= duration and moves to state 8, as long as elapsed is not negative.
            setDuration(0);
            break;
		case 123:
            String name=GameMidlet.getText(70);
            game.playScreen.setCaptions(GameMidlet.getText(15), name);
			// The bubble text is text 138 followed by the caption name and the closing quote and
			// full stop.
			dialog=new MenuItem(game,3,GameMidlet.getText(138)+name+"'.", 
                                             CalendarScreen.panelX,CalendarScreen.panelY+(CalendarScreen.panelHeight>>1), 
                                             CalendarScreen.panelWidth,CalendarScreen.panelHeight,
                                             Graphics.VCENTER|Graphics.HCENTER, (byte)0);
        return;
		
		case 124:
            GameMidlet.loadSprite(4);
            // moodText also sets the mood field that paint shows in this state.
            dialog = new MenuItem(game,3, moodText(),
                                          CalendarScreen.hintTextX,CalendarScreen.hintY,
                                          CalendarScreen.hintTextWidth,CalendarScreen.hintY,
                                          Graphics.BOTTOM|Graphics.HCENTER,(byte)1);
            return;
        default:
            return;
        }
        resetTimer();
        return;
    } 

    public void loadTexts(){
    }

    public void update(){
        // Time is advanced before any timed check, so every comparison below sees this tick.
        advanceTime();
        switch(state){
		case 3:
            // duration/3 sets the life interval. With duration 3000 the lives go at elapsed 1000,
            // 2000 and 3000, and reaching 0 enters state 4.
            if(elapsed-lifeTimer>=duration/3){
                lifeTimer=elapsed;
                if (--lives == 0){
                    //back
                    setState(4);
                }
            }
            break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 13:
        case 14:
        case 15:
	    case 16:
        case 20:
			break;
        case 8:
            //no input, move on
			setState(27);
            return;
		case 10:
			// For the first 1800 units the meter loops by restarting animation 0 each time it
			// finishes. After that, one sound plays and state 11 is entered once.
			if(elapsed<1800){
				if (meter != null) {
					meter.update();
					if (meter.isFinished()) 
						 meter.setAnimation((short)0);
				}
			}else{
			 if(!bonusGiven){
                playResultSound();
                bonusGiven=true;
                setState(11);
            }
			}
            break;
        case 11:
            break;
        case 22:
			game.switchState(125);
			return;
		case 24:
			// Waits until paint has drawn state 24. For a saved state 6 it puts back the duration
			// (only if positive) and the elapsed time, then returns by direct assignment so no
			// entry work runs again.
			if(drawn){
		        if (savedState==6){
		            //restore saved duration
		            if (resumeDuration>0) setDuration(resumeDuration);
		            elapsed=(int)resumeElapsed;
		        }
		        if(state!=savedState)
		            state=savedState;
		    }
            return;
		case 25:
		    // Clears busy and returns to returnState, either directly or through setState,
		    // depending on hasReturn.
		    busy=false;
		    if(hasReturn)
		        state=returnState;
		    else
		        setState(returnState);
            return;
        case 26:
            setState(10);
            return;
        case 27:
			// Re-applies the bubble geometry on every update from the current panel values.
			dialog.x=CalendarScreen.panelX;
			dialog.y=CalendarScreen.panelY + (CalendarScreen.panelHeight>>1);
			dialog.width=CalendarScreen.panelWidth;
			dialog.height=CalendarScreen.panelHeight;
			return;
        case 28:
			if(elapsed>=duration){
				setState(8);
			}
            break;	
        }
    }
	
    /**
     * v_spacing is a scratch vertical position; each state reuses it on its own.
     */
    public void paint(Graphics g){
        int v_spacing=0;
        switch(state){
        case 0: {
            int x=CalendarScreen.panelX;
            int w=CalendarScreen.panelWidth;
            
            GameMidlet.selectFont(game.textFont);
            // The block height is the icon frame, a heading line, one line for each positive stat
            // and a best-score line. For example, a frame of 40, a font of 12 and two positive
            // stats give 40+12+24+12 = 88.
            v_spacing = GameMidlet.sprites[4].getFrameH(0)+GameMidlet.fontHeight();
            if (stats[5]>0){
                v_spacing+=GameMidlet.fontHeight();
            }
            if (stats[6]>0){
                v_spacing+=GameMidlet.fontHeight();
            }
            if (stats[7]>0){
                v_spacing+=GameMidlet.fontHeight();
            }
            v_spacing += GameMidlet.fontHeight();
            drawBackground(g);
            
            // A full-screen clip is set so that the bubble box and the text are not cut by a clip
            // left from earlier drawing.
            g.setClip(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight);
            game.playScreen.drawBox(g,CalendarScreen.hintFrameX,dialog.bubbleTop,
                                               CalendarScreen.hintFrameWidth,dialog.bubbleHeight,true);
            
            dialog.paint(g);
            
            //frame 1

            int top=CalendarScreen.panelY + (CalendarScreen.panelHeight-v_spacing)/2;
            if ((GameMidlet.sprites!=null)&&(GameMidlet.sprites[4]!=null))
                GameMidlet.sprites[4].drawFrame(g,1,x+((w-GameMidlet.sprites[4].getFrameW(0))>>1),top,0);
            // The stat frames 2, 5 and 3 are overlaid only in the second half of each 1000-unit
            // cycle, which makes them blink.
            if ((elapsed % 1000) > 500){
                if ((GameMidlet.sprites!=null)&&(GameMidlet.sprites[4]!=null)){
                    if (stats[5]>0) GameMidlet.sprites[4].drawFrame(g,2,x+((w-GameMidlet.sprites[4].getFrameW(0))>>1),top,0);
                    if (stats[6]>0) GameMidlet.sprites[4].drawFrame(g,5,x+((w-GameMidlet.sprites[4].getFrameW(0))>>1),top,0);
                    if (stats[7]>0) GameMidlet.sprites[4].drawFrame(g,3,x+((w-GameMidlet.sprites[4].getFrameW(0))>>1),top,0);
                }
            }
            //draw attributes headers;
             if (GameMidlet.screenHeight<150) top = top - (GameMidlet.fontHeight()>>1);
                top = top + (GameMidlet.sprites[4].getFrameH(0)+(GameMidlet.fontHeight()>>1));
                GameMidlet.drawString(g,GameMidlet.getText(71),x+CalendarScreen.margin,top,Graphics.TOP|Graphics.LEFT);
                top = top + GameMidlet.fontHeight();
                GameMidlet.setFontFrame(3);
                if (stats[5]>0){
                  GameMidlet.drawString(g,"- "+GameMidlet.getText(72),x+CalendarScreen.margin,top,Graphics.TOP|Graphics.LEFT);
                  top = top + GameMidlet.fontHeight();
                }
                if (stats[6]>0){
                  GameMidlet.drawString(g,"- "+GameMidlet.getText(73),x+CalendarScreen.margin,top,Graphics.TOP|Graphics.LEFT);
                  top = top + GameMidlet.fontHeight();
                }
                if (stats[7]>0){
                  GameMidlet.drawString(g,"- "+GameMidlet.getText(74),x+CalendarScreen.margin,top,Graphics.TOP|Graphics.LEFT);
                  top = top + GameMidlet.fontHeight();
                }
                GameMidlet.drawString(g,GameMidlet.getText(75),x+CalendarScreen.margin,top,Graphics.TOP|Graphics.LEFT);
                // Best scores are stored minus 128, so 128 is added back before drawing.
                GameMidlet.drawString(g,(game.bestScores[game.playScreen.selectedGame-60]+128)+"",CalendarScreen.panelX+w-CalendarScreen.margin,top,Graphics.RIGHT|Graphics.TOP);
            return;
        }
        case 1:
        case 19:
        case 27:
        case 123:
            drawBackground(g);
            dialog.paint(g);
            return;
        case 2:
            g.setColor(16513524);
            g.fillRect(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight);
            // Background: a full-screen fill, a second colour from the height of a part of sprite
            // 11 down, and then that part drawn on top.
            g.setColor(9012086);
            g.fillRect(0,GameMidlet.sprites[11].getPartHeight(CalendarScreen.offset,0),
							  GameMidlet.screenWidth,GameMidlet.screenHeight);
            GameMidlet.sprites[11].drawPart(g,CalendarScreen.offset,0,0,0,0);                   
            g.setClip(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight);
            game.playScreen.drawBox(g,CalendarScreen.mediumGap,dialog.bubbleTop,
				                GameMidlet.screenWidth-(CalendarScreen.mediumGap<<1),
								dialog.bubbleHeight,false);            
            dialog.paint(g);
            return;
        case 3:
            g.setColor(16513524);
            g.fillRect(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight);            
            g.setColor(9012086);
            g.fillRect(0,GameMidlet.sprites[11].getPartHeight(CalendarScreen.offset,0),
							  GameMidlet.screenWidth,GameMidlet.screenHeight);
            GameMidlet.sprites[11].drawPart(g,CalendarScreen.offset,0,0,0,0);
            // lives is used as the frame index, so the frames for 3, 2 and 1 show in turn.
            drawCountdown(g,lives);
            return;
        case 5:
        case 6:
        case 7:
        case 13:
        case 14:
            g.setColor(16513524);
            g.fillRect(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight);            
            g.setColor(9012086);
            g.fillRect(0,GameMidlet.sprites[11].getPartHeight(CalendarScreen.offset,0),
							  GameMidlet.screenWidth,GameMidlet.screenHeight);
            GameMidlet.sprites[11].drawPart(g,CalendarScreen.offset,0,0,0,0);
            // States 5 and 13 draw only the background. State 6 draws a frozen bar, and states 7
            // and 14 draw a live bar that updates fillLevel and finished.
            if(state!=5 && state!=13){
                if(state==6){
                    drawProgress(g,true);
                    return;
                }
                drawProgress(g,false);
                return;
            }
            break;
        case 9:
			drawBackground(g);
            dialog.paint(g);
            
			// Results start three lines below panelY. If eight lines do not fit, they move up by
			// (7 minus the number of whole lines that fit) lines: with font 12 and panelHeight 80,
			// 6 lines fit, so the shift is one line.
			v_spacing=CalendarScreen.panelY+(3*GameMidlet.fontHeight());
			if((8*GameMidlet.fontHeight())>=CalendarScreen.panelHeight)
				v_spacing-=((7-(CalendarScreen.panelHeight/GameMidlet.fontHeight()))*GameMidlet.fontHeight());
            GameMidlet.drawString(g,GameMidlet.getText(87),
                            CalendarScreen.panelX+CalendarScreen.margin,v_spacing,Graphics.TOP|Graphics.LEFT);
            //show Goals
			GameMidlet.drawString(g,Integer.toString(total),
                            CalendarScreen.panelX+CalendarScreen.panelWidth-CalendarScreen.margin,
                            v_spacing,Graphics.RIGHT|Graphics.TOP);
			v_spacing+=GameMidlet.fontHeight();
			GameMidlet.drawString(g,GameMidlet.getText(88),
                            CalendarScreen.panelX+CalendarScreen.margin,
                            v_spacing,Graphics.TOP|Graphics.LEFT);
			//show Miss
			GameMidlet.drawString(g,Integer.toString(hits),
                            CalendarScreen.panelX+CalendarScreen.panelWidth-CalendarScreen.margin,
                            v_spacing,Graphics.RIGHT|Graphics.TOP);
			v_spacing+=GameMidlet.fontHeight();
			GameMidlet.drawString(g,GameMidlet.getText(89),
                            CalendarScreen.panelX+CalendarScreen.margin,
                            v_spacing,Graphics.TOP|Graphics.LEFT);
			//show Time
			GameMidlet.drawString(g,Integer.toString(seconds),
                            CalendarScreen.panelX+CalendarScreen.panelWidth-CalendarScreen.margin,
                            v_spacing,Graphics.RIGHT|Graphics.TOP);
			// A half-line gap separates the final score row from the three counts above it.
			v_spacing+=(GameMidlet.fontHeight() + (GameMidlet.fontHeight()>>1));
			GameMidlet.drawString(g,GameMidlet.getText(90),
                            CalendarScreen.panelX+CalendarScreen.margin,
                            v_spacing,Graphics.TOP|Graphics.LEFT);
			//show score
			GameMidlet.drawString(g,Integer.toString(rating),
                            CalendarScreen.panelX+CalendarScreen.panelWidth-CalendarScreen.margin,
                            v_spacing,Graphics.RIGHT|Graphics.TOP);
            return;
		case 10: {
            drawBackground(g);
            GameMidlet.selectFont(game.highlightFont);
            // The block is half a line, the rating line, the meter frame and a tier-text line. The
            // meter is placed one line below the centred top and never above panelY. For example,
            // panelY 20, panelHeight 200, font 12 and frame 60 give h 90, v 75 and meter y 87.
            int h =(GameMidlet.fontHeight()>>1)+
            		GameMidlet.fontHeight() + GameMidlet.sprites[27].getHeight(11) +	
                    GameMidlet.fontHeight();
            v_spacing = CalendarScreen.panelY + ((CalendarScreen.panelHeight-h)>>1);
            int w = v_spacing+GameMidlet.fontHeight();
            if (w < CalendarScreen.panelY) w = CalendarScreen.panelY;
            
			meter.setPosition(CalendarScreen.panelX + ((CalendarScreen.panelWidth-GameMidlet.sprites[27].getWidth(11))>>1),w);
            meter.paint(g);
            return;
        }
		case 11: {
            drawBackground(g);
            g.setClip(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight);
            game.playScreen.drawBox(g,CalendarScreen.hintFrameX,dialog.bubbleTop,
                                               CalendarScreen.hintFrameWidth,dialog.bubbleHeight,true);
            
            dialog.paint(g);
            
            GameMidlet.selectFont(game.highlightFont);
            int h =(GameMidlet.fontHeight()>>1)+
            		GameMidlet.fontHeight() + 
                    GameMidlet.sprites[27].getHeight(11) +
                    GameMidlet.fontHeight();
            v_spacing = CalendarScreen.panelY + ((CalendarScreen.panelHeight-h)>>1);
			// The same block as state 10, but here the clamp applies to the rating line, and the
			// tier frame and text follow below it.
			if(v_spacing < CalendarScreen.panelY) v_spacing = CalendarScreen.panelY;            
            GameMidlet.drawString(g,GameMidlet.getText(90)+" "+Integer.toString(rating),
                            CalendarScreen.panelX+(CalendarScreen.panelWidth>>1),
                            v_spacing,
                            Graphics.TOP|Graphics.HCENTER);
            int w=v_spacing+GameMidlet.fontHeight();
            g.setClip(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight);
            GameMidlet.sprites[27].drawFrame(g,0+pick,CalendarScreen.panelX+((CalendarScreen.panelWidth-GameMidlet.sprites[27].getWidth(11))>>1),w,0);
            w += GameMidlet.sprites[27].getHeight(11);
            GameMidlet.drawString(g,GameMidlet.getText(91+pick),CalendarScreen.panelX+(CalendarScreen.panelWidth>>1),w,Graphics.TOP|Graphics.HCENTER);
            return;
        }
		case 12:
            drawBackground(g);
            g.setClip(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight);
            game.playScreen.drawBox(g,CalendarScreen.hintFrameX,dialog.bubbleTop,
                                               CalendarScreen.hintFrameWidth,dialog.bubbleHeight,true);            
            dialog.paint(g);
            v_spacing = CalendarScreen.panelY +
                    ((CalendarScreen.panelHeight-GameMidlet.sprites[4].getFrameH(0))>>1)-
                        (GameMidlet.fontHeight())-
                        (GameMidlet.fontHeight()>>2);

            GameMidlet.sprites[4].drawFrame(g, 1,
                                    CalendarScreen.panelX+((CalendarScreen.panelWidth-GameMidlet.sprites[4].getFrameW(0))>>1),
                                    v_spacing,0);
            // Same half-cycle blinking of the stat frames as in state 0.
            if ((elapsed % 1000) > 500){
                if (stats[5]>0)
                    GameMidlet.sprites[4].drawFrame(g,2,
                            CalendarScreen.panelX+((CalendarScreen.panelWidth-GameMidlet.sprites[4].getFrameW(0))>>1),v_spacing,0);
                if (stats[6]>0)
                    GameMidlet.sprites[4].drawFrame(g,5,
                            CalendarScreen.panelX+((CalendarScreen.panelWidth-GameMidlet.sprites[4].getFrameW(0))>>1),v_spacing,0);
                if (stats[7]>0)
                    GameMidlet.sprites[4].drawFrame(g,3,
                            CalendarScreen.panelX+((CalendarScreen.panelWidth-GameMidlet.sprites[4].getFrameW(0))>>1),v_spacing,0);
            }
            subDialog.paint(g);
            return;
        case 17:
            drawBackground(g);
            game.playScreen.paintStatChart(g);
			return;
        case 18:
            drawBackground(g);
            game.playScreen.paintCategoryChart(g);
            break;
		case 24:
            g.setColor(16513524);
            g.fillRect(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight);            
            g.setColor(9012086);
            g.fillRect(0,GameMidlet.sprites[11].getPartHeight(CalendarScreen.offset,0),
							  GameMidlet.screenWidth,GameMidlet.screenHeight);
            g.fillRect(0,GameMidlet.sprites[11].getPartHeight(CalendarScreen.offset,0),
							  GameMidlet.screenWidth,GameMidlet.screenHeight);
            GameMidlet.sprites[11].drawPart(g,CalendarScreen.offset,0,0,0,0);
            // Draws the bar only when suspended from state 6. Then drawn is set so that the next
            // update can restore the state.
            if(savedState==6)
                drawProgress(g,false);
			drawn=true;
            return;
        case 124: {
            drawBackground(g);           
            g.setClip(0,0,GameMidlet.screenWidth,GameMidlet.screenHeight);
            game.playScreen.drawBox(g,CalendarScreen.hintFrameX,dialog.bubbleTop,
                                               CalendarScreen.hintFrameWidth,dialog.bubbleHeight,true);            
            dialog.paint(g);
           
            // The block is the icon frame plus four lines: the mood and the three category totals.
            int uheight = GameMidlet.sprites[4].getFrameH(0) +
                                            4*GameMidlet.fontHeight();
            v_spacing = CalendarScreen.panelY 
                            + (CalendarScreen.panelHeight-uheight)/2;
            
            //animate mood
            GameMidlet.sprites[4].drawFrame(g, 1,
                    CalendarScreen.panelX+((CalendarScreen.panelWidth-GameMidlet.sprites[4].getFrameW(0))>>1),
                    v_spacing,0);
            // Cycles the overlay every 1500 units: frame 2 below 500, frame 5 below 1000, and
            // frame 3 after that. For example, elapsed 1700 gives 200, which shows frame 2.
            int mf = elapsed % 1500;
            if (mf<500){
                GameMidlet.sprites[4].drawFrame(g,2,
                        CalendarScreen.panelX+((CalendarScreen.panelWidth-GameMidlet.sprites[4].getFrameW(0))>>1),v_spacing,0);
            } else if (mf<1000){
                GameMidlet.sprites[4].drawFrame(g,5,
                        CalendarScreen.panelX+((CalendarScreen.panelWidth-GameMidlet.sprites[4].getFrameW(0))>>1),v_spacing,0);
            } else {
                GameMidlet.sprites[4].drawFrame(g,3,
                        CalendarScreen.panelX+((CalendarScreen.panelWidth-GameMidlet.sprites[4].getFrameW(0))>>1),v_spacing,0);
            } 
            v_spacing += GameMidlet.sprites[4].getFrameH(0);

            GameMidlet.drawString(g,GameMidlet.getText(142),
                           CalendarScreen.panelX+CalendarScreen.margin,
                           v_spacing,
                           Graphics.TOP|Graphics.LEFT);
            GameMidlet.drawString(g,Integer.toString(mood)+" ",
                               CalendarScreen.panelX+
                               CalendarScreen.panelWidth-
                               CalendarScreen.margin,
                               v_spacing,
                               Graphics.RIGHT | Graphics.TOP);
            v_spacing += GameMidlet.fontHeight();
            // effect messages
            GameMidlet.drawString(g,GameMidlet.getText(72)+":",
                            CalendarScreen.panelX+CalendarScreen.margin,
                            v_spacing,
                            Graphics.TOP|Graphics.LEFT);
            // Shows today's accumulated points for each category with a plus sign.
            GameMidlet.drawString(g,"+"+Integer.toString(game.categoryPointsA[game.dayIndex]),
                               CalendarScreen.panelX+
                               CalendarScreen.panelWidth-
                               CalendarScreen.margin,
                               v_spacing,
                               Graphics.RIGHT | Graphics.TOP);
            v_spacing += GameMidlet.fontHeight();
            GameMidlet.drawString(g,GameMidlet.getText(73)+":",
                            CalendarScreen.panelX+CalendarScreen.margin,
                            v_spacing,
                            Graphics.TOP|Graphics.LEFT);
            GameMidlet.drawString(g,"+"+Integer.toString(game.categoryPointsB[game.dayIndex]),
                               CalendarScreen.panelX+
                               CalendarScreen.panelWidth-
                               CalendarScreen.margin,
                               v_spacing,
                               Graphics.RIGHT | Graphics.TOP);
            v_spacing += GameMidlet.fontHeight();
            GameMidlet.drawString(g,GameMidlet.getText(74)+":",
                            CalendarScreen.panelX+CalendarScreen.margin,
                            v_spacing,
                            Graphics.TOP|Graphics.LEFT);
            GameMidlet.drawString(g,"+"+Integer.toString(game.categoryPointsC[game.dayIndex]),
                               CalendarScreen.panelX+
                               CalendarScreen.panelWidth-
                               CalendarScreen.margin,
                               v_spacing,
                               Graphics.RIGHT | Graphics.TOP);
            return;
        }
        }//switch
    }//paint
    
    private void drawCountdown(Graphics g, int idx){
       // idx is passed straight through as the frame index at the panel centre point.
       GameMidlet.sprites[7].drawFrame(g,idx,panelX+(panelW>>1),panelY+(panelH>>1),0);
    }
    
    private void drawBackground(Graphics g){
        // The base frame is drawn first, then the menu overlay for states 17 and 18 or the panel
        // overlay for any other state, then the soft keys on top.
        GameMidlet.sprites[14].drawFrame(g,CalendarScreen.backgroundFrame,0,0,0);
       switch(state){
        case 17://tswitch
        case 18://ogame
           GameMidlet.sprites[14].drawFrame(g,CalendarScreen.menuBackFrame,0,0,0);
           break;
       default:
           GameMidlet.sprites[14].drawFrame(g,CalendarScreen.panelFrame,0,0,0);
           break;
       }//switch        
       game.playScreen.paintSoftKeys(g);
    }
    
    public final void advanceTime(){
        // elapsed is an int and only grows here. resetTimer or a direct assignment is the only way
        // it returns to 0 or to a saved value.
        elapsed+=game.getElapsedTicks();
    }
    
	public final void resetTimer(){
        // Clearing finished lets drawProgress report completion again for the next timer.
        finished=false;
        elapsed=0;
    }
    
    public final void setDuration(long ms){
        // In state 6 the old duration and elapsed are kept in prevDuration and prevElapsed before
        // being overwritten.
        if(state==6){
            //store values, restore later
            prevDuration=duration;
            prevElapsed=elapsed;
        }
        duration=ms;
    }
  	
    /**
     * The local total hides the field total, so loading leaves the field unchanged. Any exception
     * returns null.
     */
    public final Object loadData(String ref, int offset, int index){
        int total=0;
        // Index 0 skips offset*4+1 bytes, reads a count with readStreamInt and then that many
        // ints, and returns an int[].
        if (index == 0) {
            try {
                DataInputStream fp = GameMidlet.openResource(ref);
                fp.readFully(new byte[offset * 4 + 1]);
                total = GameMidlet.readStreamInt(fp);
                int item[] = new int[total];
                for (int t = 0; t < total; t++) {
                    item[t] = GameMidlet.readStreamInt(fp);
                }
                fp.close();
                return item;
            } catch (Exception e) {
                return null;
            }
        }
        try {
            DataInputStream fp = GameMidlet.openResource(ref);
            // Otherwise it skips offset bytes and reads a type byte. Any type other than 1 or 2
            // closes the stream and returns null.
            fp.readFully(new byte[offset]);
            switch (fp.readByte()) {
                case 1: {
                    // Type 1 adds index to the signed count byte and to each signed value. For
                    // example, count byte 2 with index 1 reads three bytes, each raised by 1.
                    total = fp.readByte() + index;
                    int tmp[] = new int[total];
                    for (int t = 0; t < total; t++) {
                        tmp[t] = fp.readByte() + index;
                    }
                    fp.close();
                    return tmp;
                }
                case 2: {
                    // Type 2 reads a row count with readStreamInt. Each row length and each value
                    // is a signed byte plus index, which gives an int[][].
                    total = GameMidlet.readStreamInt(fp);
                    int tmp[][] = new int[total][];
                    for (int t = 0; t < total; t++) {
                        int ls = fp.readByte() + index;
                        tmp[t] = new int[ls];
                        for (int t2 = 0; t2 < ls; t2++) {
                            tmp[t][t2] = fp.readByte() + index;
                        }
                    }
                    fp.close();
                    return tmp;
                }
            }
            fp.close();
        } catch (Exception e) {
        }
		return null;
    } 

	/**
	 * The dialog gets each press first through handleKeys, and the mask checks then choose the
	 * transition.
	 */
	public void handleKey(long keys){
        switch(state){
        case 0:
            dialog.handleKeys();
            // Moves on to state 1. The other mask sets nextAction to 1 and leaves through state
            // 21.
            if (GameMidlet.isKeyPressed(20512L,20512L)) {
               //Continue
               setState(1);
            } else if (GameMidlet.isKeyPressed(532480L,532480L)) {
				nextAction=1;
                setState(21);
            }
            return;
        case 1:
            dialog.handleKeys();
            if (GameMidlet.isKeyPressed(20512L,20512L)) {
               setState(2); // levels
            } else if (GameMidlet.isKeyPressed(532480L,532480L)) {
               setState(0);
            }
            return;
        case 2:
            dialog.handleKeys();
            if (GameMidlet.isKeyPressed(20512L,20512L)) {
               GameMidlet.stopMusic();
               
               setState(3);
            }else if (GameMidlet.isKeyPressed(532480L,532480L)) {
               //back
               GameMidlet.unloadSprite(36);
               GameMidlet.unloadSprite(35);
               GameMidlet.unloadSprite(11);
               setState(1);
            }
            return;
        case 3:
        case 4://end
        case 5://pause
        case 6:
        case 7:
        case 13:
        case 14:
        case 15:
        case 16:
        case 20:
            // In the play states the second mask suspends. It saves the state and the timer
            // values, records the resume screen and opens the pause menu (state 23).
            if (GameMidlet.isKeyPressed(532480L,532480L)) {
                suspended=true;
                if (state!=24) {
                    //Save current state of the state machine
                    savedState=state;
                }
                resumeElapsed=elapsed;
                resumeDuration=duration;
                
                // resumeScreen is written only when it differs from the current screen id.
                if (game.resumeScreen!=GameMidlet.screenId) {
                    game.resumeScreen=GameMidlet.screenId;
                }
                setState(23);
            }
            return;
        case 9:
			dialog.handleKeys();
			// The switch below is the body of this if, so it acts only on a confirm press. Mode 0
			// goes to the mood summary after three tests and to state 123 before that, mode 1 goes
			// to the cost screen and mode 2 goes to the rating reveal.
			if (GameMidlet.isKeyPressed(20512L,20512L))    
                switch(mode){
                    case 0:
                        if(game.getTestsDone()>=3){
							setState(124);
                        }else{
							setState(123);
						}
                    break;
                    case 1:
						setState(12);            	
                    break;
                    case 2:
                        setState(26);
                    break;
                }
            return;
        case 11:
            dialog.handleKeys();
            if (GameMidlet.isKeyPressed(20512L,20512L)) {
                nextAction=1;
                setState(21);
            }
            return;
        case 12:
            dialog.handleKeys();
            if (GameMidlet.isKeyPressed(20512L,20512L)) {
              setState(17);
            }
            return;
       case 17:
            dialog.handleKeys();
            // The chart gets its own key handling before the confirm check.
            game.playScreen.handleChartKeys();
            if (GameMidlet.isKeyPressed(20512L,20512L)) {
                nextAction=1;
                setState(21);
            }
            return;
       case 18:
            dialog.handleKeys();
            game.playScreen.handleChartKeys();
            if (GameMidlet.isKeyPressed(20512L,20512L)) {
                nextAction=1;
                // Same exit as state 17, but it also flags a return to the main menu.
                game.backToMainMenu=true;
                setState(21);
            }
            return;
       case 19:
            if (GameMidlet.isKeyPressed(20512L,20512L)) {
				setState(2);
            }else if(GameMidlet.isKeyPressed(532480L,532480L)){
				setState(1);
			}
            return;
        case 27:
             dialog.handleKeys();
			 if (GameMidlet.isKeyPressed(20512L,20512L))    
				setState(9);
            return;
        case 124:
             dialog.handleKeys();
            if (GameMidlet.isKeyPressed(20512L,20512L)) {
              setState(18);
            }
            return;
        case 123:
             dialog.handleKeys();
            if (GameMidlet.isKeyPressed(20512L,20512L)) {
              setState(22);
            }else if (GameMidlet.isKeyPressed(532480L,532480L)){
                    // The back mask here flags a return to the daily menu before leaving through
                    // state 21.
                    game.backToDailyMenu=true;
					nextAction=1;
					setState(21);
            } 
            return;
        }//switch
    }

	private int computeScore(){
		int time;
		// Time used beyond capacity counts as 0 time left, so overtime earns no time term.
		if((time=capacity-seconds) < 0 ) 
            time = 0;
		// Each term is worked out in tenths and then rounded up by adding 9 and dividing by 10.
		// For example, with hits 3 and total 7 the first term is 100*3*10/7 = 428 tenths, and
		// (428+9)/10 gives 43. When hits equals total and no time is used, the first two
		// terms reach 100 and 66, so rating can go up to 166 plus stats[4]. A total of 0, or a
		// capacity below 100, throws ArithmeticException.
		return	((100 * hits * 10/total + 9)/10) +
                ((66 * (time/100) * hits * 10/(capacity/100) / total + 9)/10) +
                ((stats[4] * hits * 10/total + 9)/10);
	}
	
    /**
     * Splits the rating into 12 tiers, 0..11. For example, 100 gives tier 4, 150 gives tier 10 and
     * anything above 154 gives tier 11.
     */
    private int ratingTier(){
        if(rating<=49) return 0;
        if(rating<=64) return 1;
        if(rating<=79) return 2;
        if(rating<=89) return 3;
        if(rating<=104) return 4;
        if(rating<=119) return 5;
        if(rating<=129) return 6;
        if(rating<=139) return 7;
        if(rating<=144) return 8;
        if(rating<=149) return 9;
        if(rating<=154) return 10;
        return 11;
    }

	public final void playResultSound(){		
		// Uses the same bands as ratingText: up to 89 plays track 8, 90..139 plays track 7 and 140
		// or more plays track 9.
		GameMidlet.playTrack((rating <= 89 ? 8 : (rating<=139 ? 7 : 9)),1);
	}

	private void updateCost(){
        // A cubic in rating with coefficients stats[0..3], in int arithmetic, scaled down by one
        // million and kept in 20..80. For example, stats {1,0,0,0} and rating 150 give 3375000,
        // which becomes 3 and then 20.
        cost = (stats[0] * rating *
                  rating * rating) +
                 (stats[1] * rating * rating) +
                 (stats[2] * rating) +
                 stats[3];
        cost /= 1000000;
        if (cost < 20) cost = 20;
		else if (cost > 80) cost = 80;
	}
	
	private String ratingText(){
        // The same three bands as playResultSound choose texts 132, 133 and 134.
        if (rating <= 89 ) return GameMidlet.getText(132);
        if (rating <=139) return GameMidlet.getText(133);
        return GameMidlet.getText(134);
	}
	
    private String moodText(){
        // Each of today's three scores is stored minus 128, so adding 384 (3*128) gives the sum of
        // the ratings. For example, 100, 120 and 150 sum to 370 and select text 140. Below 270
        // gives text 141 and 420 or more gives text 139.
        mood=game.sessionScores[game.dayIndex*3] +
              game.sessionScores[game.dayIndex*3+1] +
              game.sessionScores[game.dayIndex*3+2]+384;
        if (mood < 270 ) return GameMidlet.getText(141);
        if (mood>=420) return GameMidlet.getText(139);
        return GameMidlet.getText(140);
    }
   	
    /**
     * Stops and resets the player, then plays track 3 for track 1 and track 4 for any other value.
     * If vibrate is set, it also vibrates for 500.
     */
    public static void playTrack(int track, boolean vibrate){
        int t;
        switch(track){
        case 1:
            GameMidlet.stopMusic();
            GameMidlet.resetPlayer();
            t=3;
        break;
        default:
            GameMidlet.stopMusic();
            GameMidlet.resetPlayer();
            t=4;
        }
        GameMidlet.playTrack(t,1);
        if(vibrate) GameMidlet.vibrate(500);
    }
}//class
