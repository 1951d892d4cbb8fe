/*
 * Runs a ten-round counting exercise. Each round fills a grid with digits laid out by a pattern,
 * and one digit appears more often than the others. The player presses the key for that digit
 * before the show time runs out. setState and update move through the states: 5 builds a new grid
 * and jumps straight to 7, the timed answer window. State 7 ends either on a digit key (handleKey)
 * or on timeout. State 6 then shows the result with the answer's cells highlighted, and leads to
 * the next round, or to state 8 once round ten is done. shuffleSequence sets sequence and answer,
 * which drawDigits and setHighlight read.
 */
import javax.microedition.lcdui.Graphics;

public final class PredominantNumberScreen extends GameScreen {

	/**
	 * Both delays use the same units as elapsed and duration: showDelay is each round's answer
	 * window and pauseDelay the result pause.
	 */
	public long showDelay = 6000, pauseDelay = 1000;
	private int drawWidth, drawHeight, height8, height9, height10, height25,
			cellWidth, rowHeight, gapWidth, highlightOffset;
	/**
	 * Row 2*group of groupCounts gives how many copies of each of five digits go into the grid,
	 * and groupSizes[group] is that grid's length. The 24-entry sequence only lasts until the
	 * first shuffle replaces it.
	 */
	private int groupCounts[][], groupSizes[] = { 12, 20, 14, 20, 23, 19, 24,
			21, 19, 16, 22, 16 }, patterns[][], answer, sequence[] = new int[24],
			group, round = 0, gridX, gridY;

	private void setupGame() {
		GameMidlet.loadSprite(25);
		GameMidlet.loadSprite(8);
		GameMidlet.loadSprite(9);
		GameMidlet.loadSprite(10);
		seconds = 0;
		total = 10;
		// With 10 rounds and a showDelay of 6000, capacity is 60000, the time of all rounds at
		// full show time.
		capacity = total * (int) showDelay;
		round = 0;
		setState(0);
	}

	public final void releaseAssets() {
		super.releaseAssets();
		GameMidlet.unloadSprite(25);
		GameMidlet.unloadSprite(8);
		GameMidlet.unloadSprite(9);
		GameMidlet.unloadSprite(10);
		System.gc();
	}

	public final void initLayout(int section) {
		super.initLayout(section);
		height25 = GameMidlet.sprites[25].getFrameH(0);
		drawHeight = GameMidlet.sprites[25].getFrameH(3);
		rowHeight = GameMidlet.sprites[25].getFrameH(12);
		// The widths are taken from the heights of the same sprite-25 frames.
		drawWidth = height25;
		cellWidth = drawHeight;
		gapWidth = rowHeight;
		height8 = GameMidlet.sprites[8].getFrameH(0);
		height9 = GameMidlet.sprites[9].getFrameH(0);
		height10 = GameMidlet.sprites[10].getFrameH(0);
		// The five columns start 2.5 cell widths left of the panel centre; e.g. panelX 0, panelW
		// 240 and cellWidth 40 give 120 - 100 = 20, so the grid spans 20 to 220.
		gridX = panelX + (panelW >> 1) - ((cellWidth << 1) + (cellWidth >> 1));
		// The four rows start two row heights above the panel centre, which centres them
		// vertically.
		gridY = panelY + (panelH >> 1) - ((drawHeight << 1));
		iconX = panelX + (panelW >> 1) - (GameMidlet.sprites[36].getFrameW(0) >> 1);
		iconY = panelY + (panelH >> 1) - (GameMidlet.sprites[36].getFrameH(0) >> 1);
	}

	public PredominantNumberScreen(GameMidlet game, byte mode) {
		this.game = game;
		this.mode = mode;
		submsg = new StringBuffer().append("- ")
				.append(GameMidlet.getText(27)).append(" -").append('\n')
				.append(GameMidlet.getText(63)).toString();
		msg = new StringBuffer().append(GameMidlet.getText(80))
				.append('\n').toString();
		msg = new StringBuffer().append(msg)
				.append(GameMidlet.getText(162)).toString();
		loadTexts();
		// The pattern rows, group counts and stats are all read from the same resource, at
		// different offsets.
		patterns = (int[][]) loadData("PredominantNumber.bin", 37, 128);
		groupCounts = (int[][]) loadData("PredominantNumber.bin", 330, 128);
		stats = (int[]) loadData("PredominantNumber.bin", 0, 0);
		setupGame();
	}

	public final void loadTexts() {
		title = GameMidlet.getText(27);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		switch (state) {
			case 2 :
				drawDigits(g, group, false);
				drawProgress(g, false);
				break;
			case 6 :
				g.setColor(16513524);
				drawDigits(g, group, true);
				drawIcon(g, iconX, iconY, lastResult);
				break;
			case 7 :
				drawDigits(g, group, false);
				break;
			default :
				break;
		}
		// Soft keys are hidden while busy is set.
		if (!busy) {
			game.playScreen.paintSoftKeys(g);
		}
	}

	public final void handleKey(long pressedKey) {
		super.handleKey(pressedKey);
		long flag = flagIndex();
		switch (state) {
			case 7 :
				// indices 16..25 stand for the digits 0..9
				if (flag >= 16L && flag <= 25L) {
					// The key index minus 16 is the digit, so index 19 means 3. The case has no
					// break, but the default it falls into only breaks.
					setHighlight(answer == flag - 16L);
					setState(6);
				}
			default :
				break;
		}
	}

	public final void setState(int newState) {
		// The base call runs first, so state already holds newState when the switch below reads
		// it.
		super.setState(newState);
		switch (state) {
			case 2 :
				initLayout(1);
				shuffleSequence();
				break;
			case 4 :
				initLayout(2);
				break;
			case 5 :
				shuffleSequence();
				// State 5 is passed through within this call, so no frame is ever painted in it.
				setState(7);
				break;
			case 6 :
				// The time spent on this round is added here, before resetTimer below runs.
				seconds += elapsed;
				GameScreen.playTrack(lastResult, lastResult == 0);
				// Round 9 is the tenth and last round, so its pause is doubled before the move to
				// state 8.
				if (round == 9)
					this.setDuration(pauseDelay << 1);
				else
					this.setDuration(pauseDelay);
				resetTimer();
				break;
			case 7 :
				this.setDuration(showDelay);
				resetTimer();
			default :
				break;
		}
	}

	private void shuffleSequence() {
		if (round < 10) {
			// The first five rounds use group 0, and later rounds a random group from 1 to 11. The
			// mask clears the sign bit, so the remainder is always 0 to 10.
			group = round < 5 ? 0 : (GameMidlet.random.nextInt() & Integer.MAX_VALUE) % 11 + 1;
			int[] digits = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
			int[] arr = new int[groupSizes[group]];
			GameScreen.shuffle(digits, 5);
			// Copies are written consecutively: counts 5, 3, 2, 1, 1 give five copies of
			// digits[0], then three of digits[1], and so on. The counts must add up to
			// groupSizes[group] for every slot of arr to be filled without overrunning.
			for (int j = 0, k = 0; j < 5; j++) {
				for (int i = k; i < groupCounts[0 + (2 * group)][j] + k; i++)
					arr[i] = digits[j];
				k += groupCounts[0 + (2 * group)][j];
			}
			// arr[0] is read before the shuffle, so answer is always digits[0]. The first count of
			// the row has to be the largest for it to be the predominant digit.
			answer = arr[0];
			GameScreen.shuffle(arr, 10);

			sequence = arr;
		}
	}

	public final void update() {
		super.update();
		if (GameMidlet.anyKeyPressed()) {
			handleKey(GameMidlet.pressedKeys);
		}
		switch (state) {
			// State 4 only lasts until the next update, after its layout was set in setState.
			case 4 :
				setState(5);
				break;
			case 7 :
				// A timeout without a key counts as a wrong answer.
				if (isFinished()) {
					setHighlight(false);
					setState(6);

				}
				break;
			case 6 : /* WAIT */
				// After the pause the round count goes up, and reaching 10 ends the game in state
				// 8.
				if (elapsed >= duration) {
					round++;
					if (round == 10)
						setState(8);
					else
						setState(5);
				}
				break;
			case 21 :
				// onFinish receives whether nextAction was 1, and nextAction is then set back to
				// -1.
				game.onFinish(nextAction == 1, mode);
				nextAction = -1;
				break;
			default :
				break;
		}
	}

	/**
	 * Walks four rows of five pattern cells from patterns rows 4*index to 4*index+3, while n walks
	 * sequence. Cell kinds 0, 1, 4 and 5 use one entry, kind 3 two, kind 2 three and kind 10 none.
	 * The total used must not exceed the length of sequence. With highlightOnce set, each cell
	 * holding the answer digit is drawn with its frame shifted by highlightOffset.
	 */
	private void drawDigits(Graphics g, int index, boolean highlightOnce) {
		int posX = gridX, posY = gridY;
		for (int i = 0, n = 0; i < 4; i++, posX = gridX, posY += drawHeight) {
			for (int j = 0; j < 5; j++, n++, posX += cellWidth) {
				switch (patterns[i + (4 * index)][j]) {
					case 5 :
						// Frame 6, plus 1 after a right answer or 2 after a wrong one, for cells
						// holding the answer.
						GameMidlet.sprites[25].drawSprite(g, 6 + (highlightOnce
								&& sequence[n] == answer ? highlightOffset : 0),
								posX, posY, 0);
						// The digit is centred in the left half of drawWidth and over the full
						// height25.
						GameMidlet.sprites[9].drawSprite(g, sequence[n], posX
								+ ((drawWidth >> 1) - GameMidlet.sprites[9]
										.getFrameW(sequence[n]) >> 1), posY
								+ (height25 - height9 >> 1), 0);
						break;
					case 4 :
						GameMidlet.sprites[25].drawSprite(g, 9 + (highlightOnce
								&& sequence[n] == answer ? highlightOffset : 0),
								posX, posY, 0);
						// The digit is centred across drawWidth and in the top half of height25.
						GameMidlet.sprites[9].drawSprite(g, sequence[n], posX
								+ (drawWidth - GameMidlet.sprites[9]
										.getFrameW(sequence[n]) >> 1), posY
								+ ((height25 >> 1) - height9 >> 1), 0);
						break;
					case 0 :
						GameMidlet.sprites[25].drawSprite(g, 3 + (highlightOnce
								&& sequence[n] == answer ? highlightOffset : 0),
								posX, posY, 0);
						GameMidlet.sprites[9].drawSprite(g, sequence[n], posX
								+ (cellWidth - GameMidlet.sprites[9]
										.getFrameW(sequence[n]) >> 1), posY
								+ (drawHeight - height9 >> 1), 0);
						break;
					case 1 :
						GameMidlet.sprites[25].drawSprite(g, 0 + (highlightOnce
								&& sequence[n] == answer ? highlightOffset : 0),
								posX, posY, 0);
						// This cell kind alone uses the digits of sprite 8.
						GameMidlet.sprites[8].drawSprite(g, sequence[n], posX
								+ (drawWidth - GameMidlet.sprites[8]
										.getFrameW(sequence[n]) >> 1), posY
								+ (height25 - height8 >> 1), 0);
						break;
					case 2 : /* one cell on top, two cells below */
						GameMidlet.sprites[25].drawSprite(g, 18
								+ (highlightOnce && sequence[n] == answer
										? highlightOffset
										: 0), posX, posY, 0);
						GameMidlet.sprites[10]
								.drawSprite(g, sequence[n], posX
										+ (cellWidth - GameMidlet.sprites[10]
												.getFrameW(sequence[n]) >> 1),
										posY
												+ ((drawHeight >> 1) - height10 >> 1),
										0);
						// Each n++ inside a cell moves to the next sequence entry for the next
						// sub-cell.
						n++;
						GameMidlet.sprites[25].drawSprite(g, 12
								+ (highlightOnce && sequence[n] == answer
										? highlightOffset
										: 0), posX, posY
								+ (drawHeight >> 1), 0);
						// Both lower sub-cells are gapWidth wide and rowHeight tall, and each
						// centres its digit in that box.
						GameMidlet.sprites[10].drawSprite(g, sequence[n], posX
								+ (gapWidth - GameMidlet.sprites[10]
										.getFrameW(sequence[n]) >> 1), posY
								+ (drawHeight >> 1)
								+ (rowHeight - height10 >> 1),
								0);
						n++;
						GameMidlet.sprites[25].drawSprite(g, 12
								+ (highlightOnce && sequence[n] == answer
										? highlightOffset
										: 0), posX	+ gapWidth,
										posY+ (drawHeight >> 1),
										0);
						GameMidlet.sprites[10].drawSprite(g, sequence[n], posX
								+ gapWidth + (gapWidth - GameMidlet.sprites[10]
										.getFrameW(sequence[n]) >> 1), posY
								+ (drawHeight >> 1)
								+ (rowHeight - height10 >> 1),
								0);
						break;
					case 3 : /* two cells side by side */
						GameMidlet.sprites[25].drawSprite(g, 15
								+ (highlightOnce && sequence[n] == answer
										? highlightOffset
										: 0), posX, posY, 0);
						GameMidlet.sprites[10]
								.drawSprite(g, sequence[n], posX
										+ ((cellWidth >> 1) - GameMidlet.sprites[10]
												.getFrameW(sequence[n]) >> 1),
										posY + (drawHeight - height10 >> 1),
										0);
						n++;
						GameMidlet.sprites[25].drawSprite(g, 15
								+ (highlightOnce && sequence[n] == answer
										? highlightOffset
										: 0), posX
								+ (cellWidth >> 1), posY, 0);
						GameMidlet.sprites[10].drawSprite(g, sequence[n], posX
								+ (cellWidth >> 1)
								+ ((cellWidth >> 1) - GameMidlet.sprites[10]
										.getFrameW(sequence[n]) >> 1), posY
								+ (drawHeight - height10 >> 1),
								0);
						break;
					case 10 : /* EMPTY */
						// This cancels the loop's n++, so an empty cell uses no sequence entry.
						n--;
						break;
				}
			}
		}
	}

	private void setHighlight(boolean ok) {
		if (ok) {
			// A correct answer uses offset 1 and is counted in hits; a wrong one uses offset
			// 2.
			highlightOffset = 1;
			// lastResult picks the icon drawn in state 6 and the track played on entering it.
			lastResult = 1;
			hits++;
		} else {
			highlightOffset = 2;
			lastResult = 0;
		}
	}
}
