/*
 * Runs a timed ladder puzzle: one or two balls start at different column tops and slide down
 * vertical lines, turning along horizontal or diagonal rungs read from pathTable, and the player
 * presses the key of each column a ball will end in. Each round, setupBalls picks a random level
 * and a difficulty from past attempts, runs every ball to its end with moveBall to mark the target
 * columns, then puts the balls back at the top. During play, update advances the balls each tick
 * and handleKey judges presses. A wrong press or a timeout counts as a miss and speeds up every
 * ball not yet sped up, and balls that all end unanswered also count as a miss. Positions and
 * velocities are fixed point with 10 fractional bits, and the superclass state number drives both
 * update and paint.
 */
import javax.microedition.lcdui.Graphics;

public final class FollowThePencilScreen extends GameScreen 
{
	/**
	 * Time in elapsed units when the current result began; update waits 1000 after it before the
	 * next round.
	 */
	public int stepStart = 0; 
	public int cellSize; 
	/**
	 * Rung rows per level; each level spans 12 rows of pathTable but only this many are read.
	 */
	public byte rowCount = 9;	
	public int level;	
	
	
	/**
	 * Values of outcomeState; zero means the round is still open and drawOverlay draws nothing.
	 */
	public static int OUTCOME_WIN = 1;	
	public static int OUTCOME_MISS = 2;  
	
	
	/**
	 * Value of speedState once a ball's velocity has been multiplied up; each speed-up block tests
	 * it so a ball is multiplied only once.
	 */
	public static int SPED_UP = 1;
	public int markerWidth;
	public int markerHeight; 
	public int labelHeight;
	/**
	 * Per column: 0 not yet judged, 1 correctly picked, 2 wrongly picked; drawBoard shows marker
	 * frame 3 for any non-zero value.
	 */
	public int[] columnHits; 	
	public int[] pickedColumns; 
	public int hitCount;	
	/**
	 * 1 where some ball ends, as found by the simulation in assignColumns.
	 */
	public int[] columnIsTarget; 
	public int columnWidth; 
	public int rowHeight; 

	
	private int columnCount; 
	private int patternOffset;	
	private int boardLeft; 
	private int boardTop; 
	private int boardHeight; 
	private int rowSpacing;
	
	/**
	 * Index of the ball ending in each target column, so a correct press can speed up that ball.
	 */
	private int[] columnOwner; 	
	public byte ballCount; 
	public byte ballsLeft;
	
	/**
	 * Coordinates are pixels shifted left by 10, so 1024 units make one pixel.
	 */
	private int[] ballX; 
	private int[] ballY;
	private int[] targetX; 
	private int[] targetY;	
	/**
	 * True from a ball's arrival at a rung end until its pixel y passes savedY, so steering does
	 * not send it straight back along the same rung.
	 */
	private boolean[] reachedTarget; 
	private boolean[] ballActive; 
	private int[] velX; 
	private int[] velY;	
	private int[] savedY; 
	/**
	 * 0 at first and SPED_UP once multiplied; handleKey also tests for 2.
	 */
	private int[] speedState; 
	private int[] ballSpeed; 
	/**
	 * Base speed factor, where 64 means one times in the >>6 scaling of velocities; 32 until
	 * calibrateSpeed replaces it.
	 */
	private int speed; 
	
	

	private int successCount;
	private int missedRounds;
	private int attemptCount;	
	private int outcomeState;
	
	/**
	 * End row of odd columns, raised by half a marker so odd and even markers sit staggered.
	 */
	private int oddRowY; 
	private int evenRowY; 
	private int startedAt; 
	private int lastAdjustTime;
	private boolean speedSettled = true; 
	public int adjustSteps;
	/**
	 * Counts update calls during the first 500 of elapsed time in state 3, a measure of the tick
	 * rate.
	 */
	private int calibrationSamples; 
	private boolean calibrated; 
	private int topBarHeight; 
	private int bottomBarHeight; 
	/**
	 * Rung codes indexed [level * 12 + row][rung column]: 1 horizontal, 2 diagonal down to the
	 * right, 3 diagonal up to the right, anything else no rung.
	 */
	public int[][] pathTable; 

 
	/**
	 * Builds the intro texts, then setupGame loads data and sprites and prepares the first round.
	 */
	public FollowThePencilScreen(GameMidlet game,  byte mode) 
	{
		this.game = game;
		this.mode = mode;
		
		this.submsg = "- " + GameMidlet.getText(32) + " -\n" + GameMidlet.getText(68);
		this.msg = GameMidlet.getText(85) + "\n" + GameMidlet.getText(164);
		
		loadTexts();
		setupGame(); 
		
	}
 
	
	public final void loadTexts() 
	{
		this.title = GameMidlet.getText(32);
	}
	
 
	/**
	 * Drops the rung table and the three sprite sets loadSprites loads; drawBoard reads pathTable,
	 * so the board cannot be painted after this.
	 */
	public final void releaseAssets() 
	{
		super.releaseAssets();
		pathTable = null; 
		GameMidlet.unloadSprite(6);
		GameMidlet.unloadSprite(19);
		GameMidlet.unloadSprite(20);
		System.gc();
	}
	
 
	/**
	 * Counters are reset before setupBalls because it reads successCount and attemptCount to
	 * choose the difficulty; speed 32 gives a start velocity of 640 * 32 >> 6 = 320 units, about
	 * 0.31 px per tick, until calibration.
	 */
	private void setupGame() 
	{
		// The stats and the rung table come from the same data file.
		stats = (int[]) loadData("FollowThePencil.bin", 0, 0);
		pathTable = (int[][]) loadData("FollowThePencil.bin", 37, 128);
		loadSprites();
		setState(0);
		// Ten matches the attempt limit in update, and 55000 is the same value setState(4) uses as
		// the duration.
		total = 10; 
		capacity = 55000;
		hits = 0;
		successCount = 0;
		missedRounds = 0;
		attemptCount = 0;
		speed = 32;
		setupBalls( );
		calibrated = false;
		calibrationSamples = 0;

	}
	
	
	 /**
	  * Recomputes the board origin for the current panel size and shifts every ball and target by
	  * the same amount, so a relayout during a round keeps balls on their lines.
	  */
	 public final void initLayout(int newPhase) 
	 {
		super.initLayout(newPhase);
		int oldBoardLeft = boardLeft;
		int oldBoardTop = boardTop;
		// Centres the column lines, since subtraction binds before the shift: panelW 240, 3
		// columns and columnWidth 30 span 60 px, so the first line sits at (240 - 60) >> 1 = 90.
		boardLeft = panelW - (columnCount - 1) * columnWidth >> 1;
		// Puts the board 40% down the free height: panelH 300 and boardHeight 180 give 48.
		boardTop = (panelH - boardHeight) * 4 / 10;				
		oddRowY = boardTop + boardHeight - (markerHeight >> 1);
		evenRowY = boardTop + boardHeight;
		int offsetX = boardLeft - oldBoardLeft;
		int offsetY = boardTop - oldBoardTop;
		 

		for(int j = 0; j < ballCount; j++ )
		{
			// The offsets are in pixels, so they are shifted into fixed point before adding.
			ballX[j] += offsetX << 10; 
			ballY[j] += offsetY << 10;
						
			targetX[j] += offsetX << 10; 
			targetY[j] += offsetY << 10;
			
		}
		
	}
	
	
	
 	/**
 	 * Prepares one round; its layout arithmetic needs the sprite sizes from loadSprites.
 	 */
 	private void setupBalls() 
 	{ 
 		// Masking the sign bit keeps the remainder non-negative, so level is 0 to 9.
 		level = ((GameMidlet.random.nextInt() & Integer.MAX_VALUE) % 10);
 		ballCount = 1; 
 		// Two balls once there are more than three successes or more than four attempts.
 		if (successCount > 3 || attemptCount > 4)
 		{
 			ballCount = 2;
 		}
 		ballsLeft = ballCount;
 		// More columns come with a smaller patternOffset: the highest rung column read is
 		// columnCount - 2 + patternOffset, which is 3 for three to five columns and 4 for six.
 		columnCount = 3; 
 		patternOffset = ((GameMidlet.random.nextInt() & Integer.MAX_VALUE) % 3);
 		if (attemptCount > 2)
 		{
 			columnCount = 4;
 			patternOffset = ((GameMidlet.random.nextInt() & Integer.MAX_VALUE) % 2);
 		}
 		if (attemptCount > 4)
 		{
 			columnCount = 5;
 			patternOffset = 0 ;
 		}
 		if (attemptCount > 6 && successCount > 2)
 		{
 			columnCount = 6;
 			patternOffset =0 ;
 		}
 		
 		// Example: rowHeight 20 and 9 rows give boardHeight 180 and a rung spacing of 180 / 10 =
 		// 18.
 		boardHeight = rowHeight * rowCount; 
		cellSize = boardHeight/(rowCount + 1 );
		rowSpacing = cellSize; 
		boardLeft = panelW - (columnCount - 1) * columnWidth >> 1;
		boardTop = (panelH - boardHeight) * 4 / 10;				
		oddRowY = boardTop + boardHeight - (markerHeight >> 1);
		evenRowY = boardTop + boardHeight;
		
		ballX = new int[ballCount];
		ballY = new int[ballCount];
		targetX = new int[ballCount];
		targetY = new int[ballCount];
		velX = new int[ballCount];
		velY = new int[ballCount];
		savedY = new int[ballCount]; 
		speedState =  new int[ballCount];
		ballSpeed =  new int[ballCount];
		reachedTarget = new boolean[ballCount];
		ballActive = new boolean[ballCount];
		columnOwner = new int[columnCount];
		pickedColumns = new int[columnCount];
		columnIsTarget = new int[columnCount];
		columnHits = new int[columnCount];
		int[] startX = new int[columnCount]; 
		
		// Draws start columns until each differs from the earlier balls; with at most two balls
		// and at least three columns a free one always exists.
		for(int j = 0; j < ballCount; j++ )
		{
			
			ballActive[j] = true;
			boolean sameLine = true;
			while(sameLine == true)
			{
				// The whole sum is shifted, since + binds tighter than <<.
				ballX[j] = boardLeft + columnWidth * ((GameMidlet.random.nextInt() & Integer.MAX_VALUE) % columnCount) << 10;	
			
				sameLine = false;
				for(int k = 0; k < j; k++ ) 
				{
					if(ballX[k] == ballX[j])
					{
						sameLine = true;
					}
				}
			}
			
			startX[j] = ballX[j];
			ballY[j] = boardTop << 10;
			
			targetX[j] = ballX[j];
			targetY[j] = (boardTop + boardHeight) << 10;
			velX[j] = 0;
			velY[j] = 640;
			ballSpeed[j] = speed;
		}
		
		// Runs the balls to the bottom to learn where each ends; this changes positions, flags and
		// ballsLeft, which is why they are rebuilt below.
		assignColumns();  
		ballsLeft = ballCount;
		
		
		// Fresh arrays clear the flags, speeds and savedY left by the simulation, while
		// columnOwner and columnIsTarget keep its result.
		ballX = new int[ballCount];
		ballY = new int[ballCount];
		targetX = new int[ballCount];
		targetY = new int[ballCount];
		velX = new int[ballCount];
		velY = new int[ballCount];
		savedY = new int[ballCount]; 
		speedState =  new int[ballCount];
		ballSpeed =  new int[ballCount];
		reachedTarget = new boolean[ballCount];
		ballActive = new boolean[ballCount];
		for(int j = 0; j < ballCount; j++ )
		{
			ballActive[j] = true;
			ballX[j] = startX[j];
			ballY[j] = boardTop << 10;
			
			targetX[j] = ballX[j];
			targetY[j] = (boardTop + boardHeight) << 10;
			velX[j] = 0;
			velY[j] = 640;
			ballSpeed[j] = speed;		  
			// velX stays 0 and velY becomes 640 * 32 >> 6 = 320 at the starting speed.
			velX[j] = (velX[j] * ballSpeed[j]) >> 6;  
			velY[j] = (velY[j] * ballSpeed[j]) >> 6;			 
		}
		
		 
		hitCount = 0;
		outcomeState = 0;		
 	}	
 	
 	
 	/**
 	 * Draws every ball, ended or not, one row height above its path point.
 	 */
 	private void drawBalls(Graphics g) 
 	{  	

		for(int j = 0; j < ballCount; j++ ) 
		{
			
			GameMidlet.sprites[20].drawSprite(g, 3, ballX[j ] >> 10,   (ballY[j ] >> 10 ) - rowHeight, 0);
				
		}
				
	}
 	
 	private void assignColumns() // runs each ball down the path to find the column it ends in
 	{
	 	for (int j = 0; j < ballCount; j++ ) 
		{
	 		// The simulation stops each ball half a bottom bar above the board's foot.
	 		while (ballY[j ] >> 10 < boardTop + boardHeight - (bottomBarHeight >> 1))
			{ 
						moveBall(j);
					
			}			
		}
		
		for (int j = 0; j < ballCount; j++ ) 
		{
			for (int k = 0; k < columnCount; k++ )
			{
				// A ball counts only when its pixel x equals a column line exactly.
				if ((ballX[j ] >> 10 ) == boardLeft + k * columnWidth)
				{
					columnIsTarget[k] = 1;
					columnOwner[k] = j;
				}
			}
		}	 	
 	}
 
 	

 	/**
 	 * Sets the clip to a full-width strip from y that is cutHeight shorter than the frame, hiding
 	 * its bottom cutHeight pixels, then restores the previous clip.
 	 */
 	private void drawClippedSprite(Graphics g,  int id, int frame, int x, int y, int cutHeight)
 	{
 		int saveClipX = g.getClipX();
 		int saveClipY = g.getClipY();
 		int saveClipWidth =g.getClipWidth();
 		int saveClipHeight = g.getClipHeight();
 		int imageHeight= GameMidlet.sprites[id].getHeight(frame);
 		// setClip(x, y, width, height)
 		g.setClip(0, y, GameMidlet.screenWidth , imageHeight - cutHeight);
 		GameMidlet.sprites[id].drawFrame(g, frame, x, y, 0);
 		g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
 	
 	}
 	
 	
 	/**
 	 * Draws the column lines, then the current level's rungs, then the numbered marker under each
 	 * column.
 	 */
 	private void drawBoard(Graphics g) 
 	{ 		
		for (int j = 0; j < columnCount; j++ )   
		{
			// One line sprite covers the board when it is at least as tall; otherwise two copies
			// are stacked, the second ending at the board's foot.
			if ( topBarHeight - boardHeight >= 0  )  
			{
				if ( j % 2 == 0 ) 
					drawClippedSprite(g, 19, 0 , boardLeft + j * columnWidth, boardTop, 0);  
				else
					drawClippedSprite(g, 19, 1 , boardLeft + j * columnWidth, boardTop, 0);   
			}
			else
			{
				drawClippedSprite(g, 19, 0 , boardLeft + j * columnWidth, boardTop,0);
				drawClippedSprite(g, 19, 0 , boardLeft + j * columnWidth, boardTop + boardHeight - topBarHeight,0);
			}		
		}
		
		for (int j = 0; j < columnCount - 1; j++ ) 
		{
			for (int k = 0; k < rowCount; k++ ) 
			{
				// Rung column j + patternOffset lies between lines j and j + 1; horizontal rungs
				// sit half a row below diagonal ones, matching the points steerBallToTarget tests.
				switch (pathTable[level * 12 + k][j + patternOffset]) 
				{
					case 1:
						GameMidlet.sprites[20].drawSprite(g, 0, boardLeft + j * columnWidth, boardTop + k * rowSpacing + (rowHeight >> 1), 0);
						break;
					
					case 2:
						GameMidlet.sprites[20].drawSprite(g, 1, boardLeft + j * columnWidth, boardTop + k * rowSpacing, 0);
						break;
					case 3:
						GameMidlet.sprites[20].drawSprite(g, 2, boardLeft + j * columnWidth, boardTop + k * rowSpacing, 0);
		
				}			
			}
		}
		
		for (int j = 0; j < columnCount; j++ )  
		{
			int markerRowY;
			// Odd columns use the raised row, giving a staggered line of markers.
			if (j % 2 == 1)
			{
				markerRowY = oddRowY;
			}
			else {
				markerRowY = evenRowY;
			}
			// The marker frame shows whether the column has been judged; frame 4 + j is the
			// column's label, centred on its line.
			GameMidlet.sprites[6].drawFrame(g, columnHits[j] > 0 ? 3 : 2,  boardLeft - (markerWidth >> 1) + j * columnWidth, markerRowY, 0);
			GameMidlet.sprites[6].drawFrame(g, 4 + j, boardLeft - (GameMidlet.sprites[6].getWidth(4 + j) >> 1) + j * columnWidth, markerRowY + (markerHeight - labelHeight >> 1), 0);
		}
		 
		 
	}
 
 	/**
 	 * Centres the win or miss icon from sprite 36; a miss after time has run out also prints text
 	 * 166 in the middle.
 	 */
 	private void drawOverlay(Graphics g) 
 	{
 		if( outcomeState == OUTCOME_WIN )
 			drawIcon(g, panelW - GameMidlet.sprites[36].getFrameW(1) >> 1,  panelH - GameMidlet.sprites[36].getFrameH(1) >> 1,  1); 
		 if (outcomeState == OUTCOME_MISS) 
		 {
			drawIcon(g,panelW - GameMidlet.sprites[36].getFrameW(0) >> 1, panelH - GameMidlet.sprites[36].getFrameH(0) >> 1, 0);
			if (isFinished()) 
			{				
				GameMidlet.selectFont(1);
				GameMidlet.drawString(g, GameMidlet.getText(166), (panelW >> 1) - ( GameMidlet.stringWidth( GameMidlet.getText(166)) >> 1), (panelH >> 1) - (  GameMidlet.fontHeight() >> 1),0 );
			}			
		}	 
		
	}
 	
 	// moves a ball one update step along the path
 	private void moveBall(int ball) 		
 	{ 		 		
 		int maxVel;
 		// The step is split into maxVel + 1 sub-steps, each under one pixel, so the exact-pixel
 		// tests never skip a rung end. Example: a sped-up velY of 32000 gives 31, so 32 sub-steps
 		// of 1000 units.
 		int xVel = Math.abs(velX[ball] >> 10);
 		
 		int yVel = Math.abs(velY[ball] >> 10);
 		if (xVel > yVel)
 			maxVel = xVel;
 		else
 			maxVel = yVel;
 		 			
 		for (int seg = 0;seg < maxVel + 1; seg++ ) 
 		{
 			if (!ballActive[ball])
 				return;
 			// Adding one lets a ball a pixel left of a line still count as on it.
 			int column = ((ballX[ball]>> 10) -  boardLeft + 1) / columnWidth;
 			// A ball ends at its column's end row; if nothing has been judged yet, every other
 			// ball not yet sped up is sped up.
 			if (ballActive[ball] == true && ((column % 2 == 1 && ballY[ball] >> 10 >= oddRowY) || (column % 2 == 0 && ballY[ball] >> 10 >= evenRowY))) 
 			{
 				if (hitCount == 0 && columnHits[column] == 0) { 					
 					for (int i = 0; i < ballCount; i++ )
 					{
 						if ((i != ball && speedState[i] != SPED_UP) ) 
 						{   					
 							speedState[i] = SPED_UP;
 							ballSpeed[i] = speed * 25;
 							velX[i] = velX[i] * (ballSpeed[i] << 3) >> 6;
 							velY[i] = velY[i] * (ballSpeed[i] << 3) >> 6;
 						}			
 					}		
 				}	
 				ballActive[ball] = false; 						
 				ballsLeft--;			
 			}
 			// Each axis stops once its pixel equals the target's; with sub-pixel steps it cannot
 			// jump past.
 			if (ballX[ball] >> 10 != targetX[ball] >> 10)
 				ballX[ball] += velX[ball] / (maxVel + 1);
 			if (ballY[ball] >> 10 != targetY[ball] >> 10)
 				ballY[ball] += velY[ball] / (maxVel + 1);
 			// On reaching a rung end the ball heads straight down to the board's foot at its own
 			// ballSpeed, and savedY remembers the arrival row.
 			if (((ballX[ball] >> 10 == targetX[ball] >> 10) && (ballY[ball] >> 10 == targetY[ball] >> 10 )) && !reachedTarget[ball]) 
 			{ 			
 				reachedTarget[ball] = true;
 				savedY[ball] = targetY[ball];
 				targetY[ball] = boardTop + boardHeight << 10;
 				velX[ball] = 0;
 				velY[ball] = 640; 				
 				velX[ball] = (velX[ball] * ballSpeed[ball]) >> 6;
 				velY[ball] = (velY[ball]  * ballSpeed[ball]) >> 6;
 				return;
 			}
 			// Once the ball is a pixel below the arrival point it may be steered again.
 			if (ballY[ball] >> 10 > savedY[ball] >> 10)
 				reachedTarget[ball] = false;
 			// A successful steer ends this call, so the new velocity applies from the next one.
 			if (!reachedTarget[ball] && steerBallToTarget(ball))
 				return;
 		}
 	}
 
 	
	/**
	 * Looks for a rung end at the ball's exact pixel and, if found, aims the ball at the rung's
	 * other end and returns true. It scans rung columns from the one left of the ball rightwards,
	 * in rows row and row + 1; with y 40 below boardTop and spacing 18, row is 40 / 18 - 1 = 1.
	 */
	private boolean steerBallToTarget(int ball) 
	{
		int column = ((ballX[ball]>> 10) -  boardLeft + 1) / columnWidth;
		int row = ((ballY[ball]>> 10) -  boardTop ) / rowSpacing - 1;								
		// A horizontal rung divides by diagonalOffset * 10 / 9 and a diagonal by diagonalOffset *
		// 5 / 4. With columnWidth 30 that is 40, so a 30720-unit horizontal move gives 30720 / 44
		// = 698, then 698 * 32 >> 6 = 349; a diagonal gives 614, then 307.
		int diagonalOffset = 4 * columnWidth / 3;		
		column = column - 1;
		int counter = column;
		while (counter < columnCount - 1)  
		{
			if (counter >= 0)
			{
				

				int rowIndex = row;
				while (rowIndex < row + 2) 
				{
					// Negative rows are skipped, and reaching rowCount ends the row scan.
					if (rowIndex >= 0) 
					{
						if (rowIndex >= rowCount)
							break;
						switch (pathTable[level * 12 + rowIndex][counter + patternOffset])
						{
							// Horizontal rung at half a row height; a ball on either end is sent
							// to the other.
							case 1:
								if ( ((ballX[ball]>> 10) == boardLeft + counter * columnWidth)  && ( (ballY[ball] >> 10) == boardTop + rowIndex * rowSpacing + (rowHeight >> 1))) 
								{
									targetX[ball] = boardLeft + (counter + 1) * columnWidth << 10;
									targetY[ball] = boardTop + rowIndex * rowSpacing + (rowHeight >> 1) << 10;
																
									velX[ball] = (targetX[ball] - ballX[ball]) / ((diagonalOffset * 10) / 9);
									velY[ball] = (targetY[ball] - ballY[ball]) / ((diagonalOffset * 10) / 9);
					
									velX[ball] = (velX[ball] * ballSpeed[ball]) >> 6;
									velY[ball] = (velY[ball] * ballSpeed[ball]) >> 6;							
									return true;
								}
								if ((ballX[ball]>> 10) == boardLeft + (counter + 1) * columnWidth && (ballY[ball]>> 10) == boardTop + rowIndex * rowSpacing + (rowHeight >> 1)) {
									targetX[ball] = boardLeft + counter * columnWidth << 10;
									targetY[ball] = boardTop + rowIndex * rowSpacing + (rowHeight >> 1) << 10;							 
								
									velX[ball] = (targetX[ball] - ballX[ball]) / ((diagonalOffset * 10) / 9);
									velY[ball] = (targetY[ball] - ballY[ball]) / ((diagonalOffset * 10) / 9);
							
									velX[ball] = (velX[ball] * ballSpeed[ball]) >> 6;
									velY[ball] = (velY[ball] * ballSpeed[ball]) >> 6;

									return true;		 
								}
								break;
						
							// Diagonal from the left line's row top down to the right line's row
							// top plus rowHeight, travelled either way.
							case 2:
								if ((ballX[ball]>> 10) == boardLeft + counter * columnWidth && (ballY[ball]>> 10) == boardTop + rowIndex * rowSpacing) {
									targetX[ball] = boardLeft + (counter + 1) * columnWidth << 10;
									targetY[ball] = boardTop + rowIndex * rowSpacing + rowHeight << 10;									
							
									velX[ball] = (targetX[ball] - ballX[ball]) / (diagonalOffset * 5 / 4);
									velY[ball] = (targetY[ball] - ballY[ball]) / (diagonalOffset * 5 / 4);
						
									velX[ball] = (velX[ball] * ballSpeed[ball]) >> 6;
									velY[ball] = (velY[ball] * ballSpeed[ball]) >> 6;									
									return true;
								}
								if ((ballX[ball]>> 10) == boardLeft + (counter + 1) * columnWidth && (ballY[ball]>> 10) == boardTop + rowIndex * rowSpacing + rowHeight) {
									targetX[ball] = boardLeft + counter * columnWidth << 10;
									targetY[ball] = boardTop + rowIndex * rowSpacing << 10;								
								
									velX[ball] = (targetX[ball] - ballX[ball]) / (diagonalOffset * 5 / 4);
									velY[ball] = (targetY[ball] - ballY[ball]) / (diagonalOffset * 5 / 4);	 
							
									velX[ball] = (velX[ball] * ballSpeed[ball]) >> 6;
									velY[ball] = (velY[ball] * ballSpeed[ball]) >> 6;								 
						
									return true;
								}
								break;
								 	
							// Diagonal from the left line's lower end up to the right line's row
							// top, travelled either way.
							case 3:
								if ((ballX[ball] >> 10) == boardLeft + counter * columnWidth && (ballY[ball]>> 10) == boardTop + rowIndex * rowSpacing + rowHeight) {
									targetX[ball] = boardLeft + (counter + 1) * columnWidth << 10;
									targetY[ball] = boardTop + rowIndex * rowSpacing << 10;
									
									velX[ball] = (targetX[ball] - ballX[ball]) / (diagonalOffset * 5 / 4);
									velY[ball] = (targetY[ball] - ballY[ball]) / (diagonalOffset * 5 / 4);
									
									velX[ball] = (velX[ball] * ballSpeed[ball]) >> 6;
									velY[ball] = (velY[ball] * ballSpeed[ball]) >> 6;
									return true;
								}
								if ((ballX[ball]>> 10) == boardLeft + (counter + 1) * columnWidth && (ballY[ball]>> 10) == boardTop + rowIndex * rowSpacing) {
										targetX[ball] = boardLeft + counter * columnWidth << 10;
										targetY[ball] = boardTop + rowIndex * rowSpacing + rowHeight << 10;
										
										velX[ball] = (targetX[ball] - ballX[ball]) / (diagonalOffset * 5 / 4);
										velY[ball] = (targetY[ball] - ballY[ball]) / (diagonalOffset * 5 / 4);
										
										velX[ball] = (velX[ball] * ballSpeed[ball]) >> 6;
										velY[ball] = (velY[ball] * ballSpeed[ball]) >> 6;
										return true;
								}
								break;
						    	 
						}
					}
					rowIndex++;
				}							
			}
			counter++;
		}	
		return false;
		
	}	
	
	

	/**
	 * Loads sprite sets 6, 19 and 20 and reads the sizes layout depends on; it runs before
	 * setupBalls, which uses rowHeight and columnWidth.
	 */
	private void loadSprites() 
	{
		GameMidlet.loadSprite(6);
		
		GameMidlet.loadSprite(19);
		topBarHeight = GameMidlet.sprites[19].getHeight(0);		
		markerWidth = GameMidlet.sprites[6].getWidth(2);
		markerHeight = GameMidlet.sprites[6].getHeight(2);	
		bottomBarHeight = GameMidlet.sprites[6].getHeight(3);
		
		GameMidlet.loadSprite(20);
		rowHeight = GameMidlet.sprites[20].getFrameH(1);
		columnWidth = GameMidlet.sprites[20].getFrameW(0);
		labelHeight = GameMidlet.sprites[6].getHeight(5);
		 
	}
	
	
	
	/**
	 * Judges presses in play state 7 after calibration, taking the flag index minus 17 as a
	 * column. The first picked, unjudged column is judged: a target records a hit and speeds up
	 * its ball, and the last needed hit wins; any other column is a miss that speeds up every
	 * ball. Either way hitCount grows by one.
	 */
	public final void handleKey(long buttons) 
	{
		super.handleKey(buttons);	
		int column = (int)(flagIndex() - 17L);
		if (column > ballCount && column < 0)
			return;		
		if ((state == 7) && (calibrated)) 
		{
			// Once hitCount reaches ballCount, further presses are ignored.
			if (hitCount == ballCount)
				return;
			if (column >= 0 && column <  columnCount)
				pickedColumns[column] = 1;
 			for (int j = 0; j < columnCount; j++ )  
 			{
 				if (pickedColumns[j] <= 0 || columnHits[j] != 0)
 					continue;
 				if (columnIsTarget[j] == 1) {
 					columnHits[j] = 1;
 					lastResult = 1;
 					// This hit completes the set, as hitCount is only incremented below.
 					if (hitCount + 1 == ballCount) {
 						outcomeState = OUTCOME_WIN;
 						attemptCount++;
 						successCount++;
 						 					
 						setState(6);
 					}
 					if (speedState[columnOwner[j]] != 2) {
 						if (speedState[columnOwner[j]] != SPED_UP) {
 							speedState[columnOwner[j]] = SPED_UP;
 							ballSpeed[columnOwner[j]] = speed * 25;
 							// Multiplies velocity by speed * 25 * 8 / 64; at speed 32 that is 100
 							// times, turning velY 320 into 32000.
 							velX[columnOwner[j]] = velX[columnOwner[j]] * (ballSpeed[columnOwner[j]] << 3) >> 6;
 							velY[columnOwner[j]] = velY[columnOwner[j]] * (ballSpeed[columnOwner[j]] << 3) >> 6;
 						}
 						// Track 1 plays for a hit while another ball is still unanswered.
 						if (ballCount > 1 && hitCount + 1 != ballCount)
 						{ 								
 							GameScreen.playTrack(1, false);
 						}
 					}
 					hitCount++;
 					return;
 				}
 				columnHits[j] = 2; //wrong
 				outcomeState = OUTCOME_MISS;		 	
 				attemptCount++;
 				missedRounds++;	
 				for (int i = 0; i < ballCount; i++ ) 
 				{ 					
 					if (speedState[i] != SPED_UP) {
 						speedState[i] = SPED_UP;
 						ballSpeed[i] = speed * 25;
 						velX[i] = velX[i] * (ballSpeed[i] << 3) >> 6;
 						velY[i] = velY[i] * (ballSpeed[i] << 3) >> 6;
 					}
 				}
 				lastResult = 0;
 				setState(6);
 				hitCount++;
 				return;
 				 
 			}
 			return;
	
		}
	}
	
	
	/**
	 * State 2 shows the instruction panel; states 6 and 20 fill a background before the board,
	 * states 7 and 14 draw the board without it.
	 */
	public final void paint(Graphics g) 
	{
		super.paint(g);
		switch (state) 
		{
			case 2:
				drawProgress(g, false);
				drawPanel(g);
				break;
			
			case 6:
			case 20:
				g.setColor(16513524);
				g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
				// The background part is chosen by CalendarScreen.offset.
				GameMidlet.sprites[11].drawPart(g, CalendarScreen.offset, 0, 0, 0, 0);
				g.setColor(9012086);
				g.fillRect(0, GameMidlet.sprites[11].getPartHeight(CalendarScreen.offset, 0), GameMidlet.screenWidth, GameMidlet.screenHeight);
				drawBoard(g);
				drawBalls(g);
				drawOverlay(g);
				drawProgress(g, false);
				break;
			
			case 14:
			case 7:
				drawProgress(g, false);
				drawBoard(g);
				drawBalls(g);
				drawOverlay(g);
		}
		if (!busy) {
			game.playScreen.paintSoftKeys(g);
		}

	}
	
	
	public final void setState(int newState) 
	{
		super.setState(newState);	
		switch (newState) 
		{
		case 2:
			initLayout(1);
			break;
		
		case 4:
			initLayout(2);
			// setupBalls follows initLayout(2), so the balls are placed on the new layout.
			setupBalls(); 
			setDuration(55000L);
			resetTimer();
			startedAt = elapsed;			
			// State 20 hands over to play state 7 on the next update.
			setState(20);
			break;
		
		case 6:
			// A zero lastResult, meaning a miss, passes true as the second argument.
			playTrack(lastResult, lastResult == 0);
			// stepStart and seconds both mark when the result began.
			stepStart = elapsed;
			seconds = elapsed;
		}

	}
	
	
	
	/**
	 * Sets speed so a straight drop takes about 9.6 sample windows: boardHeight 180 and 15 samples
	 * give 17280 / 135 = 128, so velY = 1280, 1.25 px per tick, and 180 px in 144 ticks, 4.8 s at
	 * 15 ticks per 500.
	 */
	private void calibrateSpeed() 
	{
		if (calibrationSamples > 0) 
		{
			speed = (((boardHeight * 3) / 2 << 6) / (9 * calibrationSamples));			
			for (int j = 0; j < ballCount; j++ )
			{
				ballSpeed[j] = speed;
				velX[j] = (0 * ballSpeed[j]) >> 6;
				velY[j] = (640 * ballSpeed[j]) >> 6;
			}
			calibrated = true;
		}
	}
 
	
	private void adjustSpeed() 
	{
		if (elapsed - lastAdjustTime > 500) 
		{
			// Scales speed by adjustSteps / calibrationSamples in 64ths: speed 128, 30 steps and
			// 15 samples give 128 * 1920 / 15 >> 6 = 256.
			speed = ((speed * (adjustSteps << 6)) / calibrationSamples) >> 6;
			speedSettled = true;
		} 
		else 
		{
			adjustSteps++;
		}
	}
	
	

	@Override
	public final void update() 
	{
		// Keys are read before the state switch, so a press is judged before the balls move this
		// tick.
		super.update();	
		if (GameMidlet.anyKeyPressed()) {
			handleKey(GameMidlet.pressedKeys);
		}
		if (!speedSettled) {
			adjustSpeed();
			return;
		}
		switch (state) {
		// While uncalibrated, update calls are counted for 500 time units after startedAt, with
		// the balls moving at the starting speed.
		case 3:
			if (!calibrated) {
				
				if (elapsed - startedAt > 500) {
					calibrateSpeed();
				} else {
					calibrationSamples++;
				}
				advanceBalls();
				return;
			}
			break;

		// After a result the balls keep running until all have ended, then the round moves to
		// state 14.
		case 6:
			if (ballsLeft == 0) {
				setState(14);
				return;
			}
			advanceBalls();
			return;

		case 7:
			// Running out of time counts as a miss and speeds up every ball not yet sped up.
			if (isFinished()) {
				stepStart = elapsed;
				outcomeState = OUTCOME_MISS;
				attemptCount++;
				missedRounds++;
				for (int j = 0; j < ballCount; j++) 
				{ 
					if (speedState[j] == SPED_UP) {
						continue;
					}
					speedState[j] = SPED_UP;
					ballSpeed[j] = speed * 25;
					velX[j] = velX[j] * (ballSpeed[j] << 3) >> 6;
					velY[j] = velY[j] * (ballSpeed[j] << 3) >> 6;
				}
				lastResult = 0;
				setState(6);
				return;
			}
			advanceBalls();
			return;

		case 14:
			// stepStart was set on entering state 6, so the one-second pause counts from the
			// result, not from reaching state 14.
			if (elapsed - stepStart > 1000) {
				
				// New rounds go straight to state 7 without setState(4), so one 55000 duration
				// covers all rounds; after 10 attempts or time up, successCount is stored as hits.
				if (attemptCount < 10 && !isFinished()) {
					setupBalls();
					setState(7);
					return;
				}
				capacity = 55000;
				hits = successCount;
				setState(8);
				return;
			}
			break;

		case 20:
			setState(7);
			advanceBalls();
			return;

		case 21:
			game.onFinish(nextAction == 1, mode);
			nextAction = -1;
		}

	}
	
	
	
 
	
	public final boolean isFinished() 
	{	
		if (elapsed >= duration) {
			return true;
		}
		return false;
		
	}
	
	

	/**
	 * Draws a fixed three-column example for the instruction screen, independent of pathTable:
	 * column lines, five rungs, numbered markers and a ball.
	 */
	private void drawPanel(Graphics g) 
	{
		
		int panelMidX = panelW - (2 * columnWidth) >> 1;
		int panelTopY = topBarHeight;
		
		int imageIndex = 0; 
		int clippingHeight = 0; 
		int tempPanelHeight = panelH;
		// If a line sprite plus a marker would overflow the panel, the overflow is clipped off the
		// line and the drawing starts higher.
		if (panelTopY + markerHeight > tempPanelHeight)
		{
			imageIndex = 1;
			clippingHeight = panelTopY - (tempPanelHeight - markerHeight); 
			panelTopY = tempPanelHeight - markerHeight;
			
		}
		
		// Rungs sit at multiples of spacing, the line height split into rowCount + 1 steps.
		int spacing = panelTopY / (rowCount + 1);
		int panelBaseY = panelY + ((tempPanelHeight - panelTopY - markerHeight) >> 1);
		// Keeps at least 2 px between the panel top and the drawing.
		if (panelBaseY <= panelY) 
			panelBaseY = panelY + 2; 
		
		for (int column = 0; column < 3; column++ ) 
		{
			if (imageIndex != 0) 
			{
				drawClippedSprite(g, 19, column % 2 ,  panelMidX + column * columnWidth, panelBaseY, clippingHeight);
			} 
			else 
			{
				// panelTopY equals topBarHeight here, so frame 0 and the alternating frame are
				// drawn at the same place.
				GameMidlet.sprites[19].drawFrame(g, 0, panelMidX + column * columnWidth, panelBaseY, 0);
				
				drawClippedSprite(g, 19,column % 2 ,  panelMidX + column * columnWidth, panelBaseY + panelTopY - topBarHeight, 0);
		
			}
					
		}
		GameMidlet.sprites[20].drawSprite(g, 0,  panelMidX,   panelBaseY + spacing, 0);
		GameMidlet.sprites[20].drawSprite(g, 0,  panelMidX,   panelBaseY + 7 * spacing, 0);
		
		GameMidlet.sprites[20].drawSprite(g, 0,  panelMidX + columnWidth,   panelBaseY + 2 * spacing, 0);
		GameMidlet.sprites[20].drawSprite(g, 1,  panelMidX + columnWidth,   panelBaseY + 5 * spacing, 0);
		GameMidlet.sprites[20].drawSprite(g, 1,  panelMidX + columnWidth,   panelBaseY + 8 * spacing - 3, 0);
		
		// Markers alternate between the two rows as on the real board.
		int markerOddY = panelBaseY + panelTopY - markerHeight;
		int markerEvenY = panelBaseY + panelTopY;
		for (int marker = 0; marker < 3; marker++ ) 
		{
			int markerRowY;
			if (marker % 2 == 1)
				markerRowY = markerOddY;
			else
				markerRowY = markerEvenY;
			
			GameMidlet.sprites[6].drawFrame(g, 2, panelMidX - (markerWidth >> 1) + marker * columnWidth, markerRowY, 0);
			GameMidlet.sprites[6].drawFrame(g, 4 + marker, panelMidX - (GameMidlet.sprites[6].getWidth(4 + marker) >> 1) + marker * columnWidth, markerRowY + (markerHeight - labelHeight >> 1), 0);
		  
		}
		GameMidlet.sprites[20].drawSprite(g, 3,  panelMidX,  panelBaseY + panelTopY - (rowHeight <<1), 0);
		
		
	}

	 
 	
	/**
	 * Moves each active ball one step, then handles ended balls and the case where every ball
	 * ended unanswered.
	 */
	private void advanceBalls() 
	{	
		for (int j = 0; j < ballCount; j++ )
		{
			if (ballActive[j]) {
				moveBall(j);	
			}
		}
		for (int j = 0; j < ballCount; j++ ) 
		{
			// An ended ball not yet sped up is marked SPED_UP with its velocity scaled, so later
			// speed-up loops skip it.
			if ((ballActive[j] || speedState[j] == SPED_UP)) {
				continue;
			}
			speedState[j] = SPED_UP;
			ballSpeed[j] = speed * 25;
			velX[j] = (velX[j] * (ballSpeed[j] << 3)) >> 6;
			velY[j] = (velY[j] * (ballSpeed[j] << 3)) >> 6;
		}
		// Every ball ended before all were answered, outside result states 6 and 14: a miss, and
		// the result state starts now.
		if ( ( (ballsLeft == 0 && hitCount < ballCount ) && state != 14) 
				&& state != 6) 
		{
			outcomeState = OUTCOME_MISS;
			attemptCount++;
			missedRounds++;
			lastResult = 0;
			stepStart = elapsed;			
			setState(6);
		}
		
	}

	

}
