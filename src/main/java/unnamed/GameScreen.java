/*
 * Runs one round of a tile-matching board game drawn on a MIDP canvas. onCommand builds the round
 * one step per command index, and the steps must run in order: step 1 loads the layout and creates
 * the board, step 2 sets the board up, step 3 configures mode-specific timers and goals, and step
 * 4 renders the board buffer. After that, handleInput, update and paint each switch on the integer
 * state, which only setState changes; setState also pauses or resumes the score timer, clears the
 * selection and redraws. checkLevelEnd or checkWinCondition call endRound, which sets finished and
 * lost, and finishLevel and processResult then score the round, save progress and raise flags on
 * Ui. Much of the state is static, including instance, levelIndex, gameMode, the theme sprites and
 * the layout memory, so it carries over between rounds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameConstants {

	/**
	 * Caches the screen size and registers this object as the static instance, so static calls
	 * such as showDialog act on the most recently built screen. State -1 makes paint fill the
	 * screen with black until the first real state is set.
	 */
	public GameScreen(boolean newGame){
		Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
		panelY = 22;
		layoutTotal = 55;
		font = Fonts.get(0);
		screenWidth = GameCanvas.canvasWidth;
		screenHeight = GameCanvas.canvasHeight;

		instance = this;

		state = -1;

		paused = false;
	}


	/**
	 * Runs one loading step. It returns true only for step 4. Every other index returns false, and
	 * so does any exception thrown inside a step, which includes a null layout from loadLayout.
	 * Step 2 needs the layoutData and board from step 1, and step 3 uses that same board after
	 * step 2 has set it up.
	 */
	public final boolean onCommand(int level,int commandIndex){
		try{
			switch(commandIndex){
			case 0:
				font = Fonts.get(0);
				scoreTracker = null;
				totalScore = 0;
				bonusTotal=0;

				resetPending = false;

				maxCount = 50;
				moveCount = 0;
				tickCounter = 0;
				stepCounter=0;

				undoCount = 0;
				comboCount = 0;

				// The panel height is twice the font height, so a 12 px font gives 24.
				panelY = font.getHeight()<<1;

				BubbleHint.current = new BubbleHint(0);
				floatingTexts = new String[10];
				floatingInfo = new int[10][3];
				levelDone = false;
				levelIndex = level;
				// Endless mode opens a session on the shared Cleanup object each time the round is
				// reset.
				if (isEndlessMode()){
					Cleanup.getInstance().startSession();
				}
				return false;

			case 1:
				// the back buffer is only created once
				if(backBuffer == null || backGraphics == null){
					backBuffer = Image.createImage(GameCanvas.canvasWidth,GameCanvas.canvasHeight);
					backGraphics = backBuffer.getGraphics();
				}

				hoverRow = 0;

				int layoutIndex;
				// Mode 0 replays the layout stored by rememberLayout if there is one; otherwise it
				// picks a random layout.
				if(gameMode == 0){
					if(pendingLayout>=0){
						layoutIndex = pendingLayout;
						pendingLayout=-1;
						System.out.println("theLayoutIndex:" + layoutIndex);
					}
					else{
						// Math.abs of nextInt() % layoutTotal always falls in 0..layoutTotal-1,
						// because the remainder is smaller than the divisor in magnitude; for
						// example, -123 % 55 is -13, which becomes 13. The loop below keeps
						// drawing until the index differs from lastLayout and its
						// Cleanup.unlockedLayouts entry is true.
						layoutIndex =  Math.abs(MahjongBoard.random.nextInt() % layoutTotal);
						int tempLayoutIndex;
						// pick an unlocked layout other than the last one
						while((tempLayoutIndex =  Math.abs(MahjongBoard.random.nextInt() % layoutTotal)) == lastLayout
								|| !Cleanup.unlockedLayouts[tempLayoutIndex]){
						}
						layoutIndex = tempLayoutIndex;
					}
				}
				else if(gameMode == 1){
					// Timed mode takes the layout whose name column equals "DP" followed by the
					// level number, or -1 if there is none.
					layoutIndex=findLayoutIndex(levelIndex);
				}
				else{
					layoutIndex = pickRandomLayout();
				}

				lastLayout=layoutIndex; // prevention for playing the same layout twice in a row
				currentLayout=lastLayout;
				layoutData = loadLayout(layoutIndex);
				// layoutData is indexed [layer][row][column]. The row dimension is laid out
				// horizontally at 7 px per cell, and the column dimension vertically at 8 px per
				// cell.
				layerCount=(byte) layoutData.length;
				rowCount=(byte) layoutData[0].length;
				columnCount=(byte) layoutData[0][0].length;

				// This centres the board horizontally. With a screen width of 176 and 20 rows,
				// (176-140)>>1 gives 18.
				offsetX = (screenWidth - (rowCount * 7))>>1;
				offsetY =panelY-16;
				// The vertical offset is whichever is larger, panelY-16 or centring with 8 px
				// cells, and then it is moved up by 4 in total. With panelY 24, a screen height of
				// 208 and 20 columns: max(8, 24) = 24, and the final value is 20.
				offsetY = Math.max(offsetY,(screenHeight - (columnCount<<3))>>1);
				offsetY-=8;
				offsetY+=4;
				board = new MahjongBoard();
				return false;

			case 2:
				board.setup(layoutData);
				return false;

			case 3:
				// The cursor starts on the first entry of the board's pairPath.
				cursor = new Cursor((Tile) board.pairPath.elementAt(0));
				goalIndex=-1;
				finished = false;
				// The status indices select what formatStatus shows: 0 is the timer text and 1 is
				// the total score. The existing array is reused.
				if (statusIndices == null) {
					statusIndices = new int[]{0,1};
				}
				else {
					statusIndices[0] = 0;
					statusIndices[1] = 1;
				}
				if (font == null) font = Fonts.get(0);
				// Rows 0 and 1 sit at the left, and rows 2 and 3 are shifted right by the label
				// width. paint reads only the y value of each row.
				int labelWidth = Layout.getWidth(0,Strings.statusLabel)+2;
				statusPositions=new int[][]{
						{0,0},
						{0,0+Layout.getHeight(0)},
						{labelWidth+0,0},
						{labelWidth+0,0+Fonts.get(0).getHeight()},
				};
				totalScore = 0;

				// Classic mode gets a 300 s limit, 3 retries and 5 extras. Timed mode sets
				// goalIndex 49, so the level card reads out of 50. Its goal score depends on
				// levelIndex%10: with 72 tiles the low goal is 7200 and the medium and high goals
				// are 10800. Endless mode sets bonusRound, so its level card leads to the hud in
				// state 12.
				switch(gameMode)
				{
				case 0:
					timeLimit= 5 * 60;	// time is in seconds
					scoreTracker = new ScoreTimer();
					retries=3;
					extras=5;
					bonusRound=false;
					bonusTotal=0;
					break;
				case 1:
					//Defined Score
					timeLimit= 5 * 60;	// time is in seconds
					scoreTracker = new ScoreTimer();
					goalIndex=49;
					bonusTotal=0;
					switch(levelIndex%10)
					{
					case 3:
					case 4:
					case 5:
						//Defined Score Medium
						goalScore=board.tileTotal*100* 3/2;
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						//Defined Score High
						goalScore=board.tileTotal*100* 3/2;
						break;
					default:
						//Defined Score Low
						goalScore=board.tileTotal*100;
						break;
					}
					break;
				case 2:
					scoreTracker = null;
					bonusRound=true;
					if(scoreTracker == null){
						scoreTracker = new ScoreTimer();
					}
					goalIndex=sprites[2]-1;
					break;
				default:
					break;
				}
				// Classic mode starts with the board log sequence in state 6; the other modes
				// first show the level title card in state 14.
				setState(isClassicMode() ? 6 : 14);
				return false;

			case 4:
				// Marking the board dirty makes updateBuffer redraw the whole board into the
				// buffer.
				board.dirty=true;
				board.updateBuffer();
				break;

			default:
				return false;
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}


	/**
	 * Copies the back buffer to the screen, overlays the four status lines when they are shown,
	 * and then draws the layer for the current state.
	 */
	public final void paint(Graphics g){
		g.setClip(0, 0, screenWidth, screenHeight);

		g.drawImage(backBuffer, 0, 0, 0);

		if (showStatus) {
			String[]  ss = new String[] {formatStatus(statusIndices[0]),formatStatus(statusIndices[1]),
					new StringBuffer().append(Strings.text[43]).append(":").append(board.remaining).toString(),
					new StringBuffer().append(Strings.text[44]).append(":").append(board.freePairs).toString()};

			// The entries are drawn from last to first. A null entry, which formatStatus returns
			// for an unknown index, is skipped. Entries 2 and 3 show the remaining tiles and the
			// free pairs, placed 2 px in from the right edge.
			int depthIdx2 = ss.length-1;
			while(depthIdx2>=0) {
				int i1=statusPositions[depthIdx2][1];
				if(ss[depthIdx2]!=null){
					if(depthIdx2 != 2 && depthIdx2 != 3){
						Layout.drawText(0, ss[depthIdx2], 2, i1, Graphics.TOP | Graphics.LEFT);
					}
					else{
						// the last two entries are right aligned
						Layout.drawText(0, ss[depthIdx2], GameCanvas.canvasWidth - Layout.getWidth(0, ss[depthIdx2]) - 2, i1, Graphics.TOP | Graphics.LEFT);
					}
				}
				depthIdx2 = depthIdx2-1;
			}
		}

		// State -1 draws a black screen. States 0, 5, 10 and 11 draw only the board. State 1 draws
		// the board plus the result bubble. States 6 and 17 draw the board log. States 7 and 9
		// draw the board plus a message box. State 12 draws the hud, state 13 an end bubble and
		// state 14 the level card.
		switch (state) {
		case -1:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			g.setColor(0xff0000);
			break;
		case 0:
		case 5:
			drawBoard(g);
			break;
		case 1:
			drawBoard(g);
			// When the bubble reports that it is done, the result is processed here, the same as
			// when an action key is pressed in handleInput.
			if (BubbleHint.current.drawBubble(g, messageText, messageImage)) {
				processResult();
			}
			break;
		case 17:
		case 6:
			board.log.paint(g);
			break;
		case 7:
		case 9:
			drawBoard(g);
			drawMessageBox(g,statusMessage);
			break;
		case 10:
		case 11:
			drawBoard(g);
			break;
		case 12:
			hud.draw(g);
			break;
		case 13:
			g.setColor(0);
			g.fillRect(0,0,screenWidth,screenHeight);
			g.setColor(0xffffff);
			// State 13 shows text 12 or 13 depending on hintShown. When the bubble finishes, it
			// adds levelIndex to accumulatedScore and flags the round as lost, just as a key press
			// does in handleInput.
			if (BubbleHint.current.drawBubble(g, hintShown?Strings.text[12]:Strings.text[13], null)) {
				accumulatedScore+=levelIndex;
				Ui.roundLost = true;
			}
			break;
		case 14:
			MenuController.instance.paintBox(g);
			// The line step is half the font height plus 2, so a 12 px font gives 8.
			int i = (Fonts.get(0).getHeight()>>1)+2;
			int indexBuf = (screenHeight >> 1);
			if(gameMode==1){
				indexBuf-=i;
			}
			String valueBuf = new StringBuffer().append("").append((levelIndex + 1)).toString();
			// With a goal, the label is drawn above the centre and the progress, such as "3/50",
			// below it. Without a goal, the label and level number share one line. Timed mode
			// moves the block up by one step and adds the level name under it.
			if (goalIndex >= 0) {
				String valuesBuf = new StringBuffer().append(valueBuf).append("/").append((goalIndex + 1)).toString();
				Fonts.get(0).drawCentered(g, Strings.text[58], indexBuf - i);
				indexBuf+=i;
				Fonts.get(0).drawCentered(g, valuesBuf, indexBuf);
			} else {
				Fonts.get(0).drawCentered(g, new StringBuffer().append(Strings.text[58]).append(valueBuf).toString(), indexBuf);
			}
			if(gameMode==1){
				Fonts.get(0).drawCentered(g, levelLabel , indexBuf+(i<<1));
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Reads keys for the current state. Each handled key is cleared with clearKeys so it does not
	 * fire again on the next frame.
	 */
	public final void handleInput(){
		switch (state)
		{
		case 0:
		case 5:
			int selectedIndexPrevious=selectedIndex;
			if(isClassicMode()){

				// In classic mode, key 8192 spends an extra and key 4096 retries the level, but
				// only once cooldown has gone negative. Keys 1024 and 16384 are consumed without
				// any action.
				if(GameCanvas.isKeyDown(8192)){	//use an extra (shuffle)
					useExtra();
					GameCanvas.clearKeys();
					break;
				}
				else if(GameCanvas.isKeyDown(4096)){ 	//retry level
					if(cooldown<0)
					{
						retryLevel();
					}
					GameCanvas.clearKeys();
				}
				else if(GameCanvas.isKeyDown(1024)){
					GameCanvas.clearKeys();
				}
				else if(GameCanvas.isKeyDown(16384)){
					GameCanvas.clearKeys();
				}
			}
			else{
				if(GameCanvas.isKeyDown(1024)){
					GameCanvas.clearKeys();
				}
			}

			//select tile
			if (GameCanvas.isKeyDown(256))
			{
				// A selection is applied only in state 0; in state 5 the key is consumed and
				// nothing else happens.
				if(state==0||state==9)
				{
					board.select(selectedIndex);
				}
				GameCanvas.clearKeys();
			}
			else
			{
				cursor.moveCursor();
			}

			// If the selection is missing or inactive, the layers are searched from the top down
			// for a tile under the cursor. Each layer is shifted by cellStep*z pixels; for
			// example, a pixel offset of 40 on layer 2 with cellStep 2 gives column (40+4)/7 = 6.
			if (!isSelectionValid() || !MahjongBoard.getTile(selectedIndex).isActive()) {
				int u = playerX - offsetX + 3;
				int iy = playerY - offsetY + 4;
				int z = layerCount - 1;
				short found = -1;

				// search the layers from the top down for a tile under the cursor
				while (z >= 0) {
					int ix = (u + (cellStep * z)) / 7;
					int ziy = (iy + (cellStep * z)) / 8;
					short idx;
					if (isInBounds(ix, ziy, z) && (idx = board.findNearby(ix, ziy, z)) >= 0) {
						found = idx;
						break;
					}
					z--;
				}
				if (found >= 0 && MahjongBoard.getTile(found).isActive()) {
					selectedIndex = found;
				}
				else {
					// The fallback picks the active, visible tile with the smallest Manhattan
					// distance in cells. Because the loop runs downward with a strict comparison,
					// a tie goes to the higher index. If there is no such tile, the index is -1,
					// which leaves the selection invalid and the cursor where it was.
					int x = ((playerX - offsetX) / 7);
					int y = ((playerY - offsetY) / 8);
					int vx = x;
					// fall back to the nearest active tile
					int si = Integer.MAX_VALUE;
					int ti = -1;
					Tile[] _tiles = board.getTiles();
					for(int i = _tiles.length - 1; i>= 0; i--){
						Tile x2 = _tiles[i];
						if(x2.isActive() && x2.visible) {
							int sum = Math.abs(x2.cellX - vx) + Math.abs(x2.cellY - y);
							if (sum < si) {
								si = sum;
								ti = i;
							}
						}
					}
					selectedIndex = (short) ti;
				}

				if (isSelectionValid()) {
					playerX = MahjongBoard.getTile(selectedIndex).homeX;
					playerY = MahjongBoard.getTile(selectedIndex).homeY;
				}
			}
			// The board is redrawn only when the selected tile actually changed.
			if(selectedIndex!=selectedIndexPrevious){
				board.dirty=true;
			}
			break;

		case 1:
			if (GameCanvas.isActionPressed()) {
				processResult();
				GameCanvas.clearKeys();
			}
			break;
		case 6:
			// Key 256 runs the board log to its end straight away.
			if(GameCanvas.isKeyDown(256)) {
				board.log.runUntilDone();
				GameCanvas.clearKeys();
			}
			break;
		case 12:
			if (GameCanvas.isAnyKeyPressed()) {
				setState(6);
			}
			break;
		case 13:
			if (GameCanvas.isAnyKeyPressed()) {
				accumulatedScore+=levelIndex;
				Ui.roundLost = true;
				GameCanvas.clearKeys();
			}
			break;
		case 14:
			// setState(14) resets counter to 0, so the card closes on any key press or on the 17th
			// frame.
			if (GameCanvas.isAnyKeyPressed() || ++counter > 16){
				if(bonusRound){
					setState(12);
					bonusRound = false;
				}
				else{
					setState(6);
				}
				GameCanvas.clearKeys();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Advances the game by one frame: it updates storage unless paused, runs the logic for the
	 * current state, ages the floating texts and checks for the end of the round while play is
	 * going on.
	 */
	public final void update(){

		if(!paused)
		{
			GameCanvas.gameStorage.update();
		}

		// frameCount wraps to 0 before it can reach Integer.MAX_VALUE, so the modulo checks never
		// see a negative value.
		frameCount = (frameCount + 1) >= Integer.MAX_VALUE ? 0 : (frameCount + 1);
		int previousState=state;
		switch (state) {
		case 0:
			// Each frame in state 0 lowers cooldown, and the retry key is accepted only once
			// cooldown is negative.
			cooldown--;

			clearSelectionState();

			board.updateBuffer();

			break;
		case 5:
			clearSelectionState();

			board.onIdle();
			if (frameCount % 50 == 49) {
				// advances the random sequence
				int index = Math.abs(MahjongBoard.random.nextInt()
						% board.getTiles().length);
			}
			// Leaves state 5 for nextState, which onTimeout sets to 17.
			if (maxCount > codes.length)
				setState(nextState);
			break;

		case 17:
			// The end checks and the buffer reset run only once board.log.update reports true;
			// until then, only the buffer is refreshed.
			if (board.log.update()) {
				isFinished();
				if(maxCount > codes.length) {
					finishLevel();
				}
				clearSelectionState();
				board.updateBuffer();
			} else {
				board.updateBuffer();
			}
			break;
		// State 6 lasts a single update before play begins in state 0.
		case 6:
			setState(0);
			break;
		case 7:
			// In the retry sequence, frame 2 sets log phase 2. From frame 5 on, it waits for the
			// log, then adds 20 to the score tracker, checks for the end of the level and returns
			// to state 0.
			flashCount++;
			if (flashCount > 4) {
				if (board.log.update()) {
					scoreTracker.add(20);
					checkLevelEnd();
					setState(0);
				}
			} else if(flashCount == 2) {
				board.log.setPhase(2);
			}
			break;
		default:
			break;
		}
		// A text starts with an age of 0 and is removed on the update that finds its age above 5,
		// which is the seventh update after it was added.
		for(int i = 0; i < 10; i++){
			if(floatingTexts[i] != null) {
				if(floatingInfo[i][0]++ > 5) {
					floatingTexts[i] = null;
				}
			}
		}
		if(isPlaying()){
			isFinished();
			// The end of the level is handled only if the state logic above did not already change
			// the state this frame.
			if(previousState == state && maxCount > codes.length){
				finishLevel();
			}
		}
	}


	/**
	 * Ignores its argument. It enters state 5 with 17 queued, so state 5 hands over to the end
	 * sequence.
	 */
	public final void onTimeout(int counter) {
		nextState = 17;
		setState(5);
	}
	
	/**
	 * Does nothing if the state is unchanged. Leaving state 0 pauses the score timer and entering
	 * it resumes the timer. Defaults are reset first: a frame rate of 120, no hud and visible
	 * status. The target state can then override them, and at the end the frame rate is applied
	 * and the board is redrawn.
	 */
	private void setState(int newState){
		if(newState == state){
			return;
		}
		stateTimer = 120;
		switch (state) {
		case 0:
			scoreTracker.pause();
			break;
		default:
			break;
		}
		hud=null;
		//Set default state settings
		showStatus = true;
		// State 5 keeps the previous keepSelection value, so a selection survives the timeout.
		// State 4 also keeps statusMessage.
		if(newState != 5){
			keepSelection = true;
			if(newState != 4){
				statusMessage = null;
			}
		}
		// Mode 0 sets the Ui cell size to (4, 5) and the other modes to (-1, 5). States 15 and 16
		// replace this with (0, -1).
		if(gameMode == 0){
			setTransition(4, 5);
		}
		else{
			setTransition(-1, 5);
		}
		switch (newState) {
		case 0:
			scoreTracker.resume();
			break;
		case 1:
		case 13:
			BubbleHint.current.reset();
			counter = 0;
			keepSelection = false;
			break;
		case 4:
			keepSelection = false;
			break;
		case 6:
			keepSelection = false;
			stateTimer=50;
			board.log.setPhase(4+levelIndex%5);
			break;
		case 7:
			keepSelection = false;
			stateTimer=50;
			flashCount = 0;
			statusMessage = Strings.text[33];
			break;
		case 9:
			keepSelection = false;
			statusMessage = Strings.text[41];
			playEffect(3);
			break;
		case 14:
			counter = 0;
			keepSelection = false;
			levelLabel = Cleanup.levelName(levelIndex);
			break;
		case 15:
			// Case 15 falls through into 16, so both hide the status lines and set the same
			// transition; only 15 also builds the result message.
			Object[] msgObj = buildMessage();
			messageText = (String)msgObj[0];
			messageImage = (Cell)msgObj[1];
		case 16:
			showStatus = false;
			setTransition(0, -1);
			break;
		case 17:
			keepSelection = false;
			break;
		default:
			break;
		}
		// -1 means nothing is selected, which makes isSelectionValid false.
		if(keepSelection == false){
			selectedIndex=-1;
		}
		state = newState;

		GameCanvas.setFrameRate(stateTimer);
		//Force a redraw.
		board.dirty=true;
	}

	/**
	 * Draw the current layout with the tiles
	 */
	private void drawBoard(Graphics g) {
		board.paintTiles(g, true);
	}

	/**
	 * Clears the screen and draws the backdrop with the current theme's sprite.
	 */
	public final void drawBackground(Graphics g){
		g.setColor(0);

		g.fillRect(0,0,GameCanvas.canvasWidth,GameCanvas.canvasHeight);
		Ui.drawBackdrop(g, panelY, currentTheme);

		final short s = LevelTable.themeSprites[currentTheme];
		tileSprites[s].draw(g, 0, 0);
	}

	/**
	 * Uses sprite 4 when the selected tile's drawMode is 4 and sprite 3 otherwise, and advances
	 * the sprite's animation after drawing it.
	 */
	protected final void drawCursor(Graphics g){
		Cell sprite;
		int x2 = playerX;
		int y2 = playerY;
		if(isSelectionValid()){
			Tile t = MahjongBoard.getTile(selectedIndex);
			if( t.drawMode() == 4 ){
				sprite = tileSprites[4];
			}
			else{
				sprite = tileSprites[3];
			}
		}
		else{
			sprite = tileSprites[3];
		}

		sprite.draw(g,x2,y2);
		sprite.advance();
	}

	/**
	 * Directions 0 to 7 limit the search to tiles strictly above, below, left or right of the
	 * point, or in one diagonal quadrant; any other value allows every direction. It returns the
	 * nearest active, visible tile by Manhattan distance, the higher index on a tie, or -1 if none
	 * qualifies. From (5,5) with direction 3, a tile at (8,5) at distance 3 beats one at (6,9) at
	 * distance 5.
	 */
	protected final short findNearestTile(int dir,int x,int y){
		int md = Integer.MAX_VALUE;
		int closest = -1;
		Tile[] tiles = board.getTiles();
		for(int i = tiles.length - 1; i>= 0; i--){
			Tile t = tiles[i];
			if(t.isActive() && t.visible){
				switch(dir){
				case 0:	//UP
					if(t.cellY < y){
						int vx = Math.abs(t.cellX - x) + Math.abs(t.cellY - y);
						if (vx < md) {
							md = vx;
							closest = i;
						}
					}
					break;
				case 1:	//DOWN
					if(t.cellY > y){
						int vx = Math.abs(t.cellX - x) + Math.abs(t.cellY - y);
						if (vx < md) {
							md = vx;
							closest = i;
						}
					}
					break;
				case 2:	//LEFT
					if(t.cellX < x){
						int vx = Math.abs(t.cellX - x) + Math.abs(t.cellY - y);
						if (vx < md) {
							md = vx;
							closest = i;
						}
					}
					break;
				case 3:	//RIGHT
					if(t.cellX > x){
						int vx = Math.abs(t.cellX - x) + Math.abs(t.cellY - y);
						if (vx < md) {
							md = vx;
							closest = i;
						}
					}
					break;
				case 4:	//UP LEFT
					if(t.cellY < y && t.cellX < x){
						int vx = Math.abs(t.cellX - x) + Math.abs(t.cellY - y);
						if (vx < md) {
							md = vx;
							closest = i;
						}
					}
					break;
				case 5:	//UP RIGHT
					if(t.cellY < y && t.cellX > x){
						int vx = Math.abs(t.cellX - x) + Math.abs(t.cellY - y);
						if (vx < md) {
							md = vx;
							closest = i;
						}
					}
					break;
				case 6:	//DOWN LEFT
					if(t.cellX < x && t.cellY > y){
						int vx = Math.abs(t.cellX - x) + Math.abs(t.cellY - y);
						if (vx < md) {
							md = vx;
							closest = i;
						}
					}
					break;
				case 7:	//DOWN RIGHT
					if(t.cellX > x && t.cellY > y){
						int vx = Math.abs(t.cellX - x) + Math.abs(t.cellY - y);
						if (vx < md) {
							md = vx;
							closest = i;
						}
					}
					break;
				default:	//ANY DIRECTION
					{
						int vx = Math.abs(t.cellX - x) + Math.abs(t.cellY - y);
						if (vx < md) {
							md = vx;
							closest = i;
						}
					}
					break;
				}
			}
		}
		return (short)(closest);
	}
	/**
	 * Stops if updateTiles returns true. Otherwise it tries a match and, outside state 9, resets
	 * the undo and move counts.
	 */
	private final void clearSelectionState(){
		if (board.updateTiles()) {
			return;
		}
		board.tryMatch();
		if (state != 9) {
			undoCount = 0;
			moveCount = 0;
		}
	}
	protected final boolean isInBounds(int x,int y,int z){
		// x is checked against the row dimension, y against the column dimension and z against the
		// number of layers of layoutData.
		return (x >= 0 && y >= 0 && z >= 0 && x < layoutData[0].length && y <layoutData[0][0].length && z < layoutData.length);
	}

	/**
	 * The resource starts with three header bytes: the layout count, the row count and the column
	 * count. These overwrite the fields of the same name. Each layout is one layer-count byte
	 * followed by layers*rows*cols bytes, so 3 layers of 16x8 take 384 bytes. skip is repeated
	 * because a single call may skip fewer bytes than asked. An IOException returns null, and the
	 * stream is closed in every case.
	 */
	private final byte[][][] loadLayout(int layout_index){
		DataInputStream dis = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/layout.dat"));
		try{
			layoutTotal = dis.readByte();
			rowCount = dis.readByte();
			columnCount = dis.readByte();
			for(int i = 0; i < layout_index; i++){
				int n = dis.readByte();
				n*=rowCount*columnCount;
				while (n > 0) {
					n -= dis.skip(n); // skip the layouts before the wanted one
				}
			}
			int us = dis.readByte();
			byte[][][] u = new byte[us][rowCount][columnCount];
			for (int i = 0; i < u.length; i++) {
				for (int d = 0; d < u[i].length; d++) {
					for (int c = 0; c < u[i][d].length; c++) {
						u[i][d][c] = dis.readByte();
					}
				}
			}
			return u;
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Endless mode passes the check to checkWinCondition(0). The other modes win when the board is
	 * cleared. Any mode that reaches the free-pairs check with none left ends as a loss.
	 */
	protected final boolean checkLevelEnd() {
		if (gameMode == 2) {
			if (checkWinCondition(0)) {
				return true;
			}
		} else if (board.isCleared()) {
			endRound(true);
			return true;
		}
		if (board.freePairs <= 0) {
			endRound(false);
			return true;
		}

		return false;
	}

	/**
	 * levelDone makes this run only once per round. A classic loss caused by running out of pairs,
	 * with retries left, only marks the level done so the player can retry. A timed win is scored
	 * straight away, while the other outcomes play a sound and show the result bubble in state 1.
	 */
	private final void finishLevel(){

		if (levelDone) {
			return;
		}

		if(finished)
		{
			if (lost && gameMode == 0 && board.freePairs <= 0 && retries > 0) {
				finished = false;
				levelDone = true;
			} else {
				if (isTimedMode()) {
					if(!lost){
						awardScore();
						notifyResult();
					}
					else{
						bonusReached = false;
						playEffect(7);
						setState(1);
					}
				} else {
					if(lost){
						playEffect(7);
					}
					else{
						playEffect(6);
					}
					setState(1);
				}
			}
		}
	}

	/**
	 * Records the outcome and prepares the result text that paint and drawMessage show.
	 */
	private void endRound(boolean youWin){
		lost = !youWin;
		finished = true;

		Object[] res = buildMessage();
		messageText = (String) res[0];
		messageImage = (Cell) res[1];
	}

	private void setPendingAdvance(boolean detailed){
		// hintShown picks the text in state 13, and pendingAdvance changes how awardScore and
		// notifyResult behave in endless mode.
		hintShown = false;
		pendingAdvance = true;
	}

	public static final void showDialog(String title) {
		// The title is not used; this only moves the shared instance into state 3.
		instance.setState(3);
	}

	/**
	 * With retries left, one is spent, levelDone is cleared so finishLevel can run again, and the
	 * retry sequence in state 7 starts.
	 */
	public final void retryLevel() {
		if (retries > 0) {
			retries--;
			levelDone = false;
			setState(7);
			return;
		}
		setState(0);
	}

	public final void useExtra() {
		// With no extras left, the board is not shuffled and play simply resumes in state 0.
		if (extras > 0) {
			extras--;
			board.shuffle();
			board.dirty = true;
		}
		setState(0);
	}

	/**
	 * With the random theme selected, it steps forward to the next unlocked theme, wrapping to 0.
	 * The tile image is loaded only once. For each of the 15 sprite slots, a slot listed in
	 * themeSprites is loaded only if its first listing belongs to the current theme; slots not
	 * listed are always loaded. load and computeBounds then run on the loader.
	 */
	public static void loadTiles() {
		if(Cleanup.selectedTheme == Cleanup.randomTheme){
			do{
				if(++currentTheme >= LevelTable.themeCount){
					currentTheme = 0;
				}
			}while(Cleanup.lockedThemes[currentTheme]);
		}
		else{
			currentTheme = Cleanup.selectedTheme;
		}
		try {
			if (tileImage == null) {
				tileImage = Image.createImage("/tiles_front_end.png");
			}
		} catch(IOException e){
			e.printStackTrace();
		}
		if (tileSprites ==null) {
			tileSprites = new Cell[15];
		}

		Sprite loader = getSpriteLoader();
		// only the sprite of the current theme is kept from the theme sprites
		for(int i = 0; i < tileSprites.length; i++){
			boolean continueLoad = true;
			for(int j = 0; j < LevelTable.themeSprites.length; j++ ){
				short w = LevelTable.themeSprites[j];
				if( w != i ){continue;}
				if(j == currentTheme){
					continueLoad = true;
				}

				else{
					continueLoad = false;
				}
				break;
			}
			if(continueLoad){
				tileSprites[i] = loader.getCell(i);
			}
			else{
				tileSprites[i] = null;
			}

		}
		loader.load();
		loader.computeBounds();
	}

	public static final Cell getTile(short idx) {
		return getSpriteLoader().getCell(idx);
	}
	private static Sprite spriteLoader;
	public static Cell[] tileSprites;
	protected static Image tileImage;
	private static int currentTheme;
	private static Image backBuffer;
	public static Graphics backGraphics;
	public static  boolean cheatsEnabled = false;
	public static int	levelIndex;
	public static int cellStep = 2;
	private static int accumulatedScore;
	public static int	frameCount;
	/**
	 * The current screen state, read by paint, handleInput and update and changed only in setState
	 * or the constructor.
	 */
	protected int	state;
	private static boolean initialized=false;
	private int statusIndices[];
	private int[][] statusPositions;
	private TextFont font;
	private boolean	finished;
	private boolean	hintShown;
	private boolean	showStatus;
	protected boolean lost;
	protected MahjongBoard board;
	protected int	offsetX;
	protected int	offsetY;
	/**
	 * The index of the selected tile in the board's tile array, or -1 for none.
	 */
	protected short	selectedIndex;

	/**
	 * The cursor position in pixels; it snaps to the selected tile's home position.
	 */
	protected int	playerX, playerY;
	private int stateTimer;
	private int nextState;
	public int hoverRow;
	public boolean	paused;
	private int	screenWidth;
	private int	screenHeight;
	protected boolean keepSelection;
	private  int moveCount;
	private  int undoCount;
	private int	flashCount;
	protected  int tickCounter;
	protected int stepCounter;
	private int comboCount;
	private int maxCount;
	private boolean	resetPending;
	private byte[][][] layoutData;
	private String messageText;
	private Cell messageImage;
	protected ScoreTimer 		scoreTracker;
	private int panelY;
	protected int	timeLimit;
	private int	totalScore;
	private int	multiplier;
	protected int	roundScore;
	private int		goalScore;
	protected int		bonusTotal;
	public boolean bonusReached;
	private int	layoutTotal;
	protected byte columnCount;
	protected byte rowCount;
	protected byte layerCount;
	private static int pendingLayout=-1;	//-1: pick at random, otherwise the layout to replay
	private Cursor cursor;
	private String statusMessage;
	private Hud hud;
	private String[] floatingTexts;
	//[0] = time, [1] = x, [2] = y
	private int[][]	floatingInfo;
	public int	retries;
	public int	extras;
	private boolean bonusRound;
	private static int lastLayout;
	private static int currentLayout;
	private String levelLabel;
	private int counter;
	public boolean levelDone;
	private int goalIndex;
	private int targetCount;
	private int tilesDone;
	private boolean pendingAdvance;
	public static GameScreen instance;

	private int goalMax;
	private int goalDone;
	/**
	 * Decremented every frame in state 0; retry is allowed only while it is below zero.
	 */
	public static int cooldown=0;
	public static int gameMode;	// Game mode (0 classic,1 timed,2 endless)
	/**
	 * Returns the saved layout if one is stored; Integer.MIN_VALUE means none is. Otherwise
	 * levelIndex%3 chooses a band of the layout's numeric first column: 0 means 60 or less, 1
	 * means 61 to 80 and 2 means above 80. Level 4, for example, needs a value between 61 and 80.
	 * The choice is saved so the same layout is used again.
	 */
	private int pickRandomLayout(){
		if(Cleanup.getInstance().getSavedLayout() != Integer.MIN_VALUE){
			return Cleanup.getInstance().getSavedLayout();
		}
		else {
			int level = levelIndex % 3;
			while(true) {
				int u = Math.abs(MahjongBoard.random.nextInt() % layoutTotal);
				if(u == lastLayout){
					continue;
				}
				int a = Integer.parseInt(Cleanup.layouts[u][0]);

				if(level == 0 && a <= 60 ||
						level == 1 && a > 60 && a <= 80 ||
						level == 2 && a > 80){
					Cleanup.getInstance().setSavedLayout(u);
					return u;
				}
			}
		}
	}

	/**
	 * Index 0 gives the timer text, 1 the total score, 2 and 3 two "done/max" counters, and any
	 * other index null.
	 */
	private final String formatStatus(int idx2) {
		String gameString = null;
		switch(idx2){
		case 0:{
			gameString = new StringBuffer().append("").append(scoreTracker.getText()).toString();
			break;
		}
		case 1:{
			gameString= new StringBuffer().append("").append(totalScore).toString();
			break;
		}
		case 2:{
			gameString= new StringBuffer().append("").append(goalDone).append("/").append(goalMax).toString();
			break;
		}
		case 3:{
			gameString= new StringBuffer().append("").append(tilesDone).append("/").append(targetCount).toString();
			break;
		}
		default:
			break;
		}
		return gameString;
	}

	/**
	 * Searches from the end, so if several rows match, the one with the highest index is returned;
	 * -1 means there is no match.
	 */
	public static final int findLayoutIndex(int levelIndex){
		int dp_id = Cleanup.layouts.length-1;
		while(dp_id>=0){
			String setName = Cleanup.layouts[dp_id][1];
			if(setName.equals(new StringBuffer().append("DP").append(levelIndex).toString())){
				return dp_id;
			}
			dp_id--;
		}
		return -1;
	}
	/**
	 * Endless mode adds the total to bonusTotal. A pending advance calls saveWin and then also
	 * reaches saveLoss, a plain win calls only saveProgress, and a loss calls only saveLoss. The
	 * other modes scale the total in tenths by elapsed time: with a 300 s limit, under 100 s gives
	 * 40, under 150 s gives 30, over 300 s gives 10 and anything else 20. For example, 5000 points
	 * at 120 s gives 15000.
	 */
	private final void awardScore(){
		if(isEndlessMode()){
			roundScore=totalScore;
			bonusTotal+=roundScore;
			if(pendingAdvance){
				Cleanup.saveWin();
			}
			else if(!lost){
				Cleanup.saveProgress();
				return;
			}
			Cleanup.saveLoss();
			return;
		}
		multiplier=10;
		if(!lost){
			// the faster the round, the higher the multiplier
			if(scoreTracker.getElapsedSeconds() < timeLimit / 3){
				multiplier=40;
			}
			else if(scoreTracker.getElapsedSeconds() < (timeLimit / 2)){
				multiplier=30;
			}
			else if(scoreTracker.getElapsedSeconds() > timeLimit){
				multiplier=10;
			}
			else{
				multiplier=20;
			}
			roundScore = (totalScore * multiplier)/10;
			bonusTotal = roundScore;
			if(isTimedMode()){
				bonusReached = (roundScore >= goalScore);
			}
			Cleanup.saveWin();
		}
		else{
			// A loss keeps the multiplier of 10 tenths, so the score is totalScore.
			roundScore = (totalScore * multiplier)/10;
			bonusTotal = roundScore;
			Cleanup.saveLoss();
		}
	}
	/**
	 * Raises Ui.roundLost or Ui.resultReady for the mode. Endless mode raises no flag while an
	 * advance is pending, but always unlocks the current layout.
	 */
	private final void notifyResult(){
		switch(gameMode){
		case 0:
			if (lost) {
				Ui.roundLost = true;
			} else {
				Ui.resultReady = true;
			}
			break;
		case 1:
			if(lost){
				Ui.roundLost = true;
			}
			else if(bonusReached){
				if(levelIndex>=goalIndex){
					Ui.resultReady = true;
				}
				else{
					Ui.resultReady = true;
				}
			}
			else{
				Ui.resultReady = true;
			}
			break;
		case 2:
			if(!pendingAdvance){
				if(lost){
					Ui.roundLost=true;
				}
				else{
					Ui.resultReady=true;
				}
			}
			if(Cleanup.unlockedLayouts[currentLayout]==false){
				Cleanup.unlockedLayouts[currentLayout]=true;
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Fills the first free slot of the ten with "+value"; if all ten are in use, the text is
	 * dropped.
	 */
	private void addFloatingText(int value,int x,int y){
		int i = 0;
		while(i < 10) {
			if(floatingTexts[i] == null) {
				floatingInfo[i][0] = 0;
				floatingInfo[i][1] = x;
				floatingInfo[i][2] = y;
				floatingTexts[i] = new StringBuffer().append("+").append(value).toString();
				break;
			}
			i ++;
		}
	}
	private static void setTransition(int width,int height){
		// Integer.MAX_VALUE leaves the matching Ui field as it is.
		if(width!=Integer.MAX_VALUE)
		{
			Ui.cellWidth=width;
		}
		if(height!=Integer.MAX_VALUE)
		{
			Ui.cellHeight=height;
		}
	}
	protected final void addScore(int baseScore,Tile tile){
		// The base value is multiplied by 100, so 3 becomes 300. In state 17 the text appears at
		// the tile's current position, otherwise at its home position, 8 px to the right.
		int score = baseScore * 100;

		totalScore += score;

		if (state == 17) addFloatingText(score, tile.curX+ 8, tile.curY);
		else addFloatingText(score, tile.homeX + 8, tile.homeY);
	}
	public final void pauseTimer(){
		scoreTracker.pause();
	}
	public final void resumeGame(){
		if(state==0)
		{
			scoreTracker.resume();
		}
	}
	private static boolean isTimedMode(){
		return gameMode==1;
	}
	private static boolean isClassicMode(){
		return gameMode==0;
	}
	public static final boolean isEndlessMode(){
		return 		gameMode==2;
	}
	private final void processResult(){
		// Timed mode only raises a flag based on bonusReached; the other modes score the round and
		// then raise their flags.
		if(isTimedMode()){
			if(bonusReached){
				if(levelIndex>=goalIndex){
					Ui.resultReady=true;
				}
				else{
					Ui.resultReady=true;
				}
			}
			else{
				Ui.roundLost=true;
			}
		}
		else{
			awardScore();
			notifyResult();
		}
	}
	private final Object[] buildMessage(){
		// In timed mode, a win that misses the goal score is still reported with the loss text.
		// The image is always null.
		boolean lose = lost;
		if(isTimedMode()){
			if(lost == false){
				lose = !bonusReached;
			}
		}
		String message;
		Cell cell = null;

		if(lose){
			message=Strings.text[12];
		}
		else {
			message=Strings.text[13];
		}
		return new Object[]{message,cell};
	}
	public static void releaseResources() {
		// Clears the loader's cells only if sprites were loaded, then drops the static references
		// so they can be collected.
		if (tileSprites !=null) {
			getSpriteLoader().clear();
		}
		instance = null;
		tileImage = null;
		tileSprites =null;
		System.gc();
	}
	protected static void playEffect(int val) {
		GameCanvas.instance.playSound(val,1);
	}
	protected final boolean isSelectionValid() {
		return selectedIndex >= 0 && selectedIndex < board.getTiles().length;
	}
	private static void drawMessageBox(Graphics g,String msg) {
		// A message without spaces is not wrapped. The box is (lines+2) line heights tall, centred
		// vertically, with 10 px margins. With 12 px lines and 2 lines, the height is 48 and y is
		// 104-24-6 = 74 on a 208 px screen, and the first text line sits at 104-7-15+3 = 85.
		if(msg!=null&&msg.length()>0){
			String[] buf = null;
			if(msg.indexOf(' ')==-1){
				buf = new String[1];
				buf[0] = msg;
			}
			else {
				buf = GameCanvas.wrapText(msg,0,GameCanvas.canvasWidth-20);
			}
			int height =  (Layout.getHeight(0)*(buf.length+2));
			int col=g.getColor();
			int x = 10;
			int y = GameCanvas.canvasHeight/2 - ((Layout.getHeight(0)*(buf.length+2))/2) - Layout.getHeight(0)/2;
			int w = GameCanvas.canvasWidth - x * 2;
			int h = height;
			int arcW=20;
			int arcH=20;
			g.setColor(0x005e14);
			g.fillRoundRect(x, y, w, h, arcW, arcH);
			g.setColor(0x330836);
			g.drawRoundRect(x, y, w, h, arcW, arcH);
			g.setColor(col);
			int xx = GameCanvas.canvasHeight/2;
			int spacing =  (Layout.getHeight(0)+3);
			int totalRowSpace = spacing * buf.length;
			for (int i = 0; i < buf.length; i++){
				Layout.drawText(0, buf[i], GameCanvas.canvasWidth/2, xx - spacing/2 - (totalRowSpace/2) + 3,Graphics.HCENTER | Graphics.TOP);
				xx += spacing;
			}
		}
	}
	protected final boolean isNotEndState(){
		return state!=17;
	}
	private static Sprite getSpriteLoader(){
		if (spriteLoader==null) {
			spriteLoader = new Sprite("a");
		}
		return spriteLoader;
	}
	/**
	 * Formats timeLimit, in seconds, as hh:mm:ss with zero padding, so 300 becomes "00:05:00".
	 */
	public final String formatTime() {
		int time[] = new int[3];
		time[2]=timeLimit%60;
		time[1]=(timeLimit%3600)/60;
		time[0]=timeLimit/3600;
		StringBuffer word = new StringBuffer();
		if(time[0]<10)
		{
			word.append(0);
		}
		word.append(time[0]);
		word.append(":");
		if(time[1]<10)
		{
			word.append(0);
		}
		word.append(time[1]);
		word.append(":");
		if(time[2]<10)
		{
			word.append(0);
		}
		word.append(time[2]);
		return word.toString();
	}
	public final String getScoreText()
	{
		return scoreTracker.getText();
	}
	/**
	 * The multiplier is in tenths: 40 shows "x 4", 25 shows "x 2.5", and anything up to 10 shows
	 * Strings.text[59].
	 */
	public final String getMultiplierText() {
		String value = "";
		if(multiplier>10){
			int r = multiplier/10;
			int s = multiplier%10;
			if(s>0){
				value = new StringBuffer().append("x ").append(r).append(".").append(s).toString();
			}
			else
			{
				value = new StringBuffer().append("x ").append(r).toString();
			}
		}
		else{
			value=Strings.text[59];
		}
		return value;
	}

	public final int getTotalScore() {
		return totalScore;
	}
	public final int getRoundScore() {
		return roundScore;
	}
	public final int getGoalScore() {
		return goalScore;
	}
	/**
	 * Adds 10000 points, shows them at the screen centre and ends the round as a win.
	 */
	public final void addBonus() {
		totalScore+=10000;
		addFloatingText(10000,screenWidth>>1,screenHeight>>1);
		checkWinCondition(4);
		endRound(true);
	}
	public final void forceEnd() {
		// Setting the free pairs to zero makes checkLevelEnd end the round unless the board is
		// already cleared.
		board.freePairs=0;
		checkLevelEnd();
	}
	/**
	 * Unlocks the first locked theme and returns its name, or null if no theme is locked.
	 */
	public static String takeNextText() {
		int i = 0;
		while(i < Cleanup.lockedThemes.length) {
			if (Cleanup.lockedThemes[i]) {
				Cleanup.lockedThemes[i] = false;
				return Strings.themeNames[i];
			}
			i++;
		}
		return null;
	}
	public static final void rememberLayout() {
		pendingLayout=currentLayout;
	}
	/**
	 * Returns true once the round is finished. Past the guard, only level 0 in endless mode is
	 * evaluated: clearing the board wins, and a pending advance is also set once levelIndex has
	 * reached goalIndex.
	 */
	private boolean checkWinCondition(int level) {
		if(finished){
			return true;
		}
		if(level!=0||gameMode!=2){
			return false;
		}
		switch(level){
		case 0:
			if (board.isCleared()) {
				endRound(true);
				if(levelIndex >= goalIndex){
					setPendingAdvance(true);
				}
				return true;
			}
			break;
		case 1:
			if(board.isCleared()){
				endRound(true);
				return true;
			}
			if(board.freePairs<=0){
				endRound(false);
				setPendingAdvance(true);
				return true;
			}
			break;
		case 2:
			if(board.isCleared()){
				endRound(false);
				return true;
			}
			if(board.freePairs<=0){
				endRound(false);
				setPendingAdvance(true);
				return true;
			}
			break;
		case 3:
			//Get a certain amount of tiles
			if(tilesDone >= targetCount){
				endRound(true);
				return true;
			}
			if(board.isCleared()){
				endRound(false);
				return true;
			}
			if(board.freePairs<=0){
				endRound(false);
				setPendingAdvance(true);
				return true;
			}
			break;
		case 4:
			//Get a certain goal score
			if(totalScore >= goalScore){
				endRound(true);
				return true;
			}
			if(board.isCleared()){
				endRound(false);
				return true;
			}
			if(board.freePairs<=0){
				endRound(false);
				setPendingAdvance(true);
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}
	private boolean isFinished() {
		if(finished){
			return true;
		}
		if(gameMode!=2){
			return false;
		}
		return false;
	}
	protected final void onTileTouched(Tile tile) {
	}
	protected final boolean isPlaying() {
		// States 0, 4 and 5 count as play, and only in them does update check for the end of the
		// level.
		return state==0||state==4||state==5;
	}
	public final boolean isStartState(){
		return state==0;
	}
	public final boolean drawMessage(Graphics g,String title){
		return BubbleHint.current.drawBubble(g,title,messageImage);
	}
	/**
	 * Returns the layout's name only the first time it is unlocked here; after that it returns
	 * null.
	 */
	public static String claimLayoutName() {
		String name = null;
		if (Cleanup.unlockedLayouts[currentLayout]==false) {
			Cleanup.unlockedLayouts[currentLayout]=true;
			name = Cleanup.layoutName(currentLayout);
		}
		return name;
	}
}
