/*
 * Runs a keypad memory game: each round flashes a random key sequence one key at a time, and the
 * player must press the same keys back before a time limit runs out. setState arms a timer when
 * each state is entered, and update moves on when it expires. The order is 4, then 5 to build the
 * round, 14 to wait, 15 and 16 alternating to flash one key per step, 7 to take input through
 * handleKey, and 6 to show the result, which leads to the next round or, after totalRounds, to
 * state 8. keyPressed is the shared lit-key table, indexed by key value 0 to 11; startRound,
 * update and handleKey write it and drawKeypad reads it. Difficulty rises with completedRounds:
 * longer sequences, shorter flashes, and the 12-key grid from the sixth round.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class KeypadMemoryScreen extends GameScreen {
    public boolean showLabels;
    /**
     * Time in milliseconds the player has to repeat a sequence in state 7. setupGame also
     * multiplies it by totalRounds for capacity: 10 × 6000 = 60000. It is static, so a change
     * applies to every instance.
     */
    public static long roundTime = 6000L;
    /**
     * How long state 6 shows the result. It is doubled after the last round, so the final result
     * stays up for 2000 ms.
     */
    public static long pauseTime = 1000L;
    /**
     * Wait in state 14 before the first key of a sequence is flashed.
     */
    public static long resultTime = 1000L;
    /**
     * Percentage of rounds already played, recomputed at the start of each round. It drives
     * sequence length, flash speed and grid size.
     */
    public int scorePercent;
    private int completedRounds;
    private int totalRounds;
    /**
     * Multiplied by 30 to give each flash step in milliseconds: 10 gives 300 ms, and 9 gives 270
     * ms from 50 % on.
     */
    private int delayFactor;
    /**
     * Number of keys the player must repeat in the current round, 3 to 5.
     */
    public int sequenceLength;
    public int buttonCount;
    /**
     * Size of the pool the shuffle draws from: 9 keys (1 to 9) in the 3×3 grid, all 12 in the
     * 4-column grid.
     */
    public int activeButtons;
    public int slotCount;
    /**
     * Key values for the round; only the first sequenceLength entries are flashed and checked.
     */
    private int[] expectedSequence;
    private int[] shuffledIndices;
    /**
     * Set to 1 for each key value 0..11 that is drawn lit (frame 0); drawKeypad maps grid
     * positions to these values through the key tables.
     */
    private int[] keyPressed;
    /**
     * Playback position in state 16. It runs to sequenceLength + 1 because the key lit at the last
     * step is cleared in the same update, so exactly sequenceLength keys are ever painted.
     */
    public int inputIndex;
    public int keyGap;
    /**
     * Rows or columns passed to drawKeypad: 3 shows only keys 1 to 9, and 4 adds *, 0 and #.
     */
    public int gridMode;
    public int selectedKey;
    public int stageNumber;
    /**
     * Next position in expectedSequence that the player must press; it is reset to 0 on every pass
     * or fail.
     */
    public int matchIndex;
    public boolean roundPassed;
    /**
     * Key value for each grid position, row by row, in the 3-column layout; threeColumnLabels
     * holds the matching captions.
     */
    private int[] threeColumnKeys;
    /**
     * Same mapping for the 4-column layout, where * and # end the first two rows and 0 ends the
     * last.
     */
    private int[] fourColumnKeys;
    private String[] threeColumnLabels;
    private String[] fourColumnLabels;
    public int textHeight;
    public int keyHeight;
    public int keyWidth;
    private static boolean musicStopped = false;
    public boolean advancedMode;

    public KeypadMemoryScreen(GameMidlet game, byte mode) {
        this.showLabels = false;
        this.scorePercent = 0;
        this.completedRounds = 0;
        this.totalRounds = 10;
        this.delayFactor = 0;
        this.sequenceLength = 0;
        this.buttonCount = 12;
        this.slotCount = 12;
        this.expectedSequence = new int[this.slotCount];
        this.shuffledIndices = new int[this.slotCount];
        this.keyPressed = new int[this.slotCount];
        this.inputIndex = 0;
        this.selectedKey = 0;
        this.stageNumber = 1;
        this.matchIndex = 0;
        this.threeColumnKeys = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 0, 10};
        this.fourColumnKeys = new int[]{1, 2, 3, 11, 4, 5, 6, 10, 7, 8, 9, 0};
        this.threeColumnLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9","*", "0", "#"};
        this.fourColumnLabels = new String[]{"1", "2", "3","*", "4", "5", "6","#", "7", "8", "9", "0"};
        new Random(765L);
        this.advancedMode = false;
        this.game = game;
        this.mode = mode;
        this.submsg = new StringBuffer().append("- ").append(GameMidlet.getText(23)).append(" -").append('\n').append(GameMidlet.getText(59)).toString();
        this.msg = GameMidlet.getText(76);
        this.updateTexts();
        this.setupGame();

    }

    public final void updateTexts() {
        this.title = GameMidlet.getText(23);
    }

    private void setupGame() {
        int[] data = (int[])this.loadData("Memory.bin", 0, 0);
        this.stats = data;
        GameMidlet.loadSprite(5);
        // capacity is the total answer time of a full game: totalRounds × roundTime.
        this.capacity = this.totalRounds * (int)roundTime;
        this.seconds = 0;

        this.total = this.totalRounds;
        this.gridMode = 3;
        this.advancedMode = false;
        this.setState(0);
    }

    public final void initLayout(int layout) {
        super.initLayout(layout);
        GameMidlet.selectFont(1);
        this.textHeight = GameMidlet.fontHeight;
        // Key size comes from frame 0 of sprite 5, so that sprite must already be loaded, which
        // setupGame does, before a layout is built.
        this.keyHeight = GameMidlet.sprites[5].getFrameH(0);
        this.keyWidth = GameMidlet.sprites[5].getFrameW(0);
        // iconX and iconY centre frame 0 of sprite 36 in the panel, where paint draws the pass or
        // fail icon in state 6.
        this.iconX = this.panelX + (this.panelW >> 1) - (GameMidlet.sprites[36].getFrameW(0) >> 1);
        this.iconY = this.panelY + (this.panelH >> 1) - (GameMidlet.sprites[36].getFrameH(0) >> 1);
    }

    public final void releaseAssets() {
        super.releaseAssets();
        GameMidlet.unloadSprite(5);
        System.gc();
    }

    public final void paint(Graphics g) {
        super.paint(g);
        switch(this.state) {
        case 2:
            g.setColor(16513524);
            // The intro screen draws the 3×3 grid without filling the panel first; setState(2) has
            // lit key 5.
            this.drawKeypad(g, 3);
            this.drawProgress(g, false);
            break;
        case 6:
            g.setColor(16513524);
            g.fillRect(this.panelX, this.panelY, this.panelW, this.panelH);
            this.drawKeypad(g, this.gridMode);
            // roundPassed picks the icon frame: 1 for a repeated sequence, 0 for a wrong key or a
            // timeout.
            this.drawIcon(g, this.iconX, this.iconY, this.roundPassed?1:0);
            break;
        case 7:
            g.setColor(16513524);
            g.fillRect(this.panelX, this.panelY, this.panelW, this.panelH);
            this.drawKeypad(g, this.gridMode);
            break;

        case 14:
        case 15:
        case 16:
            g.setColor(16513524);
            // During playback the fill also covers segmentWidth to the right of the panel.
            g.fillRect(this.panelX, this.panelY, this.panelW + segmentWidth, this.panelH);
            this.drawKeypad(g, this.gridMode);
        }

        if(!this.busy) {
            this.game.playScreen.paintSoftKeys(g);
        }

    }

    public final void handleKey(long key) {
        super.handleKey(key);
        long flag = this.extendedFlagIndex();
        // Input counts only while the answer window is open. A pass or a fail leaves state 7, so
        // later keys are ignored until the next window.
        if(this.state == 7 && this.matchIndex <= this.sequenceLength) {
            // The 12-key grid accepts flag 16 (key 0) and up, plus flags 3 and 10. The 9-key grid
            // accepts only flags from 17 (key 1) up.
            if(this.gridMode == 4) {
                if(flag < 16L && flag < 25L && flag != 10L && flag != 3L) {
                    return;
                }
            } else if(flag < 17L && flag < 25L) {
                return;
            }

            // Only the most recently pressed key stays lit.
            for(int i = 0; i < this.buttonCount; ++i) {
                this.keyPressed[i] = 0;
            }

            // Flag 10 selects key value 11 and flag 3 selects key value 10, the * and # entries of
            // both key tables. Other flags map as flag − 16, so 21 gives key 5.
            if(flag == 10L) {
                this.selectedKey = 11;
            } else if(flag == 3L) {
                this.selectedKey = 10;
            } else {
                this.selectedKey = (int)(flag - 16L);
            }

            this.keyPressed[this.selectedKey] = 1;
            // A single wrong key ends the round as a fail, with no retry within the round.
            if(this.selectedKey != this.expectedSequence[this.matchIndex]) {
                this.roundPassed = false;
                this.lastResult = 0;
                this.setState(6);
                this.matchIndex = 0;
            } else {
                ++this.matchIndex;
                // hits counts fully repeated sequences.
                if(this.state == 7 && this.matchIndex == this.sequenceLength) {
                    this.roundPassed = true;
                    ++this.hits;
                    this.lastResult = 1;
                    this.setState(6);
                    this.matchIndex = 0;
                }
            }
        }
    }

    public final void setState(int newState) {
        super.setState(newState);
        long delay;
        // States 6, 7 and 14 get their duration here. States 15 and 16 return early and are timed
        // by update. States 2, 4 and 5 do their setup and return.
        switch(this.state) {
        case 2:
            this.initLayout(1);
            // Lights key 5 so the intro screen shows a pressed key.
            this.keyPressed[5] = 1;
            this.showLabels = true;
            return;
        case 4:
            this.initLayout(2);
            return;
        case 5:
            // startRound must run before state 14 so that the sequence exists before playback.
            this.startRound();
            this.setState(14);
            return;
        case 6:
            // Adds elapsed to seconds before resetTimer below restarts the clock.
            this.seconds += this.elapsed;
            GameScreen.playTrack(this.lastResult, this.lastResult == 0);
            // completedRounds was already incremented when the answer window opened, so this is
            // true for the result of the tenth round.
            if(this.completedRounds == this.totalRounds) {
                delay = pauseTime << 1;
            } else {
                delay = pauseTime;
            }
            break;
        case 7:
            delay = roundTime;
            break;
        case 14:
            delay = resultTime;
            break;
        default:
            return;
        }

        this.setDuration(delay);
        this.resetTimer();
    }

    private void startRound() {
        for(int i = 0; i < this.buttonCount; ++i) {
            this.keyPressed[i] = 0;
        }

        // This uses the previous round's score. The check below overrides it to 4 once the new
        // score reaches 50, so gridMode ends up 4 exactly from completedRounds 5 on.
        if(this.scorePercent >= 50) {
            this.gridMode = 4;
        } else {
            this.gridMode = 3;
        }

        // With totalRounds 10 this is completedRounds × 10: 0 before the first round, 90 before
        // the last.
        this.scorePercent = this.completedRounds * 100 / this.totalRounds;
        this.delayFactor = 10;
        // Any score of 50 or more lowers delayFactor to 9.
        if(this.scorePercent >= 70 || this.scorePercent >= 50) {
            --this.delayFactor;
        }

        // For example, completedRounds 2 gives 20 % and 3 keys, 4 gives 40 % and 4 keys, and 7
        // gives 70 % and 5 keys.
        if(this.scorePercent >= 60) {
            this.sequenceLength = 5;
        } else {
            if(this.scorePercent >= 30) {
                this.sequenceLength = 4;
            } else {
                this.sequenceLength = 3;
            }
        }

        // From 50 % the full 12-key pool is used; below that, 9 keys matching the 3×3 grid.
        if(this.scorePercent >= 50) {
            this.activeButtons = this.buttonCount;
            this.gridMode = 4;
            this.stageNumber = 1;
            if(!this.advancedMode) {
                this.advancedMode = true;
            }
        } else {
            this.activeButtons = this.buttonCount - 3;
        }

        // The permutation starts as 0..11 and is not reset between steps, so each step reshuffles
        // the order left by the previous one.
        for(int i = 0; i < this.slotCount; ++i) {
            this.shuffledIndices[i] = i;
        }

        // Fills all slotCount entries, although playback reads only the first ones.
        for(int step = 0; step < this.slotCount; ++step) {
            int target;
            // Eight passes of random swaps over the first activeButtons positions. Only those
            // positions move, so entries 0 and 1 always hold pool values.
            for(int pass = 0; pass < 8; ++pass) {
                for(target = 0; target < this.activeButtons; ++target) {
                    // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is
                    // 0..activeButtons − 1.
                    int source = (GameMidlet.random.nextInt() & Integer.MAX_VALUE) % this.activeButtons;
                    int swap = this.shuffledIndices[source];
                    this.shuffledIndices[source] = this.shuffledIndices[target];
                    this.shuffledIndices[target] = swap;
                }
            }

            // avoid repeating the previous key twice in a row
            if(step != 0 && this.expectedSequence[step - 1] == this.shuffledIndices[0] + (this.gridMode == 3?1:0)) {
                // Entries 0 and 1 of the permutation differ, so taking entry 1 gives a different
                // key. In the 3×3 grid the +1 turns pool values 0..8 into keys 1..9, the first
                // nine grid positions.
                this.expectedSequence[step] = this.shuffledIndices[1] + (this.gridMode == 3?1:0);
            } else {
                this.expectedSequence[step] = this.shuffledIndices[0] + (this.gridMode == 3?1:0);
            }
        }

        for(int i = 0; i < this.buttonCount; ++i) {
            this.keyPressed[i] = 0;
        }

        // Labels stay hidden during playback and come back when the answer window opens.
        this.showLabels = false;
        this.inputIndex = 0;
    }

    public final void update() {
        super.update();
        // Keys reach handleKey before the state switch, so a correct final key moves to state 6
        // before the state 7 timeout check can run.
        if(GameMidlet.anyKeyPressed()) {
            this.handleKey(GameMidlet.pressedKeys);
        }

        switch(this.state) {
        // State 4 lasts one update; its setState only set the play layout.
        case 4:
            this.setState(5);
            break;
        case 6:
            if(this.elapsed >= this.duration) {
                if(this.completedRounds == this.totalRounds) {
                    this.setState(8);
                } else {
                    this.setState(5);
                }
                return;
            }
            break;
        case 7:
            // Running out of time before finishing the sequence counts as a fail.
            if(this.isFinished()) {
                this.roundPassed = false;
                this.lastResult = 0;
                this.setState(6);
                return;
            }
            break;
        case 14:
            if(this.elapsed >= this.duration) {
                this.setState(15);
                return;
            }
            break;
        case 15:
            // Each flash step lasts delayFactor × 30 ms. State 15 only arms this timer and hands
            // over to 16.
            this.setDuration(this.delayFactor * 30);
            this.resetTimer();
            this.setState(16);
            return;
        case 16:
            if(this.elapsed >= this.duration) {
                for(int i = 0; i < this.buttonCount; ++i) {
                    this.keyPressed[i] = 0;
                }

                // Lights expectedSequence[inputIndex] alone. Trace with sequenceLength 3: the
                // steps light indices 0, 1 and 2 in turn. The fourth step lights index 3, reaches
                // inputIndex 4, clears it at once and opens state 7.
                this.keyPressed[this.expectedSequence[this.inputIndex]] = 1;
                ++this.inputIndex;
                this.setState(15);
                if(this.inputIndex == this.sequenceLength + 1) {
                    for(int i = 0; i < this.buttonCount; ++i) {
                        this.keyPressed[i] = 0;
                    }

                    this.inputIndex = 0;
                    this.setState(7);
                    this.showLabels = true;
                    // A round is counted when its answer window opens, not when it is scored.
                    ++this.completedRounds;
                }
                return;
            }
            break;
        case 21:
            // Tells the game whether nextAction was 1, then sets nextAction to −1.
            this.game.onFinish(this.nextAction == 1, this.mode);
            this.nextAction = -1;
        }

    }

    /**
     * count is the number of rows in the 3-column layout, or the number of columns in the 4-column
     * layout.
     */
    private void drawKeypad(Graphics g, int count) {
        int width = this.panelW;
        // musicStopped is static. Music stops on the first entry into state 7, and the flag is
        // cleared again in state 6.
        if(this.state == 7 && !musicStopped) {
            GameMidlet.stopMusic();
            musicStopped = true;
        } else if(this.state == 6) {
            musicStopped = false;
        }

        // The 3-column layout is used unless compactLayout or enabled is set.
        if(!CalendarScreen.compactLayout && !GameScreen.enabled) {
            // three columns, one row per count
            int gapX = width - 3 * this.keyWidth >> 2;
            // count rows, spaced by keyGap, are centred vertically.
            int offsetY = this.panelH - count * this.keyHeight - (count - 1) * this.keyGap >> 1;
            int y = this.panelY + offsetY + 1;

            for(int row = 0; row < count; ++row) {
                // Each row starts one gap in from the left. With a 176-pixel panel and 40-pixel
                // keys, gapX is (176 − 120) >> 2 = 14.
                int x = this.panelX + gapX;

                for(int col = 0; col < 3; ++col) {
                    int key = row * 3 + col;
                    // Frame 0 draws a lit key and frame 1 an unlit one.
                    GameMidlet.sprites[5].drawFrame(g, this.keyPressed[this.threeColumnKeys[key]] == 0?1:0, x, y, 0);
                    // paint calls this only in states 2, 6, 7 and 14 to 16, so the sprite 11
                    // overlay appears only during playback.
                    if(this.state != 2 && this.state != 7 && this.state != 6) {
                        GameMidlet.sprites[11].drawPart(g, CalendarScreen.offset,  0, 0, 0, 0);
                    }

                    if(this.showLabels) {
                        GameMidlet.selectFont(1);
                        GameMidlet.setFontFrame(0);
                        byte[] label = GameMidlet.encodeText(this.threeColumnLabels[key]);
                        // The caption is centred in the key, then raised by a quarter of the font
                        // height.
                        GameMidlet.drawBytes(g, label, x + (this.keyWidth - GameMidlet.measureBytes(label) >> 1), y + (this.keyHeight - this.textHeight >> 1) - (this.textHeight >> 2), 0);
                    }

                    x += gapX + this.keyWidth;
                }

                y += this.keyHeight + this.keyGap;
            }
            return;
        }

        // three rows, one column per count
        int offsetX = width - (count * this.keyWidth + (count - 1) * GameMidlet.sprites[5].getFrameW(0)) >> 1;
        // offsetX centres a row of count keys separated by one more frame width each. With
        // 30-pixel keys and count 3, the row spans 150 pixels.
        int offsetY = this.panelH - 3 * this.keyHeight - 2 * this.keyGap >> 1;
        int y = this.panelY + offsetY + 1;

        for(int row = 0; row < 3; ++row) {
            int x = this.panelX + offsetX;

            for(int col = 0; col < count; ++col) {
                // Positions step by 4 per row, so count 3 skips the last column (*, # and 0).
                int key = row * 4 + col;
                GameMidlet.sprites[5].drawFrame(g, this.keyPressed[this.fourColumnKeys[key]] == 0?1:0, x, y, 0);
                if(this.showLabels) {
                    GameMidlet.selectFont(1);
                    GameMidlet.setFontFrame(0);
                    byte[] label = GameMidlet.encodeText(this.fourColumnLabels[key]);
                    // These captions sit one pixel lower than the 3-column captions.
                    GameMidlet.drawBytes(g, label, x + (this.keyWidth - GameMidlet.measureBytes(label) >> 1), y + (this.keyHeight - this.textHeight >> 1) - (this.textHeight >> 2) + 1, 0);
                }

                x += this.keyWidth + GameMidlet.sprites[5].getFrameW(0);
            }

            y += this.keyHeight + this.keyGap;
        }

    }
}
