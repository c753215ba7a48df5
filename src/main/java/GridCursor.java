import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents the cursor on the grid. The cursor can be moved around using
 * tryMove and queueMove methods.
 *
 * Tiles are 17x13 pixels and the visible screen area is 176x182 pixels.
 * Directions: 0 moves to row + 1, 1 to row - 1, 2 to col + 1, 3 to col - 1.
 */
public class GridCursor    {
	public static final int MODE_THROW = 20;
	public static final int MODE_MARK = 21;
	private static int tokens = 0;
	
	
	public static int getTokens() {
		return tokens;
	}
	public static void setTokens(int _tokens) {
		tokens = _tokens;
	}

	private GameScreen listener;

	private GameLevel board;
	private int mode;
	private int col;
	private int row;
	private int offsetX;
	private int offsetY;
	private int direction;
	private Image spriteSheet;
	private Image arrowImage;
	private Image overlayImage;
	private int viewWidth;
	private int viewHeight;
	private int[] arrowData;
	private boolean moving;
	private boolean queued;
	private boolean needRedraw;
	private int queuedDirection;
	private long lastMoveTime;
	private int frame;
	private int frameCounter;
	private boolean blinking;
	private int blinkTimer;
	private int blinkPhase;
	private boolean throwing;
	private int throwTimer;
	private boolean alerted;
	private int alertTimer;
	private boolean targeting;
	private int targetTimer;
	private int targetCol;
	private int targetRow;
	
	public GridCursor(GameScreen listener, GameLevel board, int mode,
			Image spriteSheet, Image arrowImage, Image overlayImage) {
		this.listener = listener;
		this.board = board;
		this.mode = mode;
		this.spriteSheet = spriteSheet;
		this.viewWidth = 15;
		this.viewHeight = 25;
		
		if(mode == MODE_THROW) {
			this.arrowImage = arrowImage;
			this.overlayImage = overlayImage;
			arrowData = new int[4];
		}
	}
	
	/** Resets position and blinking state. */
	public void reset() {
		// -1 marks the cursor as not on the board; the player check in updateArrow relies on
		// this.
		col = -1;
		row = -1;
		offsetX = 0;
		offsetY = 0;
		direction = 0;
		if(mode == MODE_THROW)
			arrowData[3] = -1;
		moving = false;
		needRedraw = true;
		queued = false;
		lastMoveTime = System.currentTimeMillis();
		frame = 0;
		frameCounter = 0;
		blinking = false;
		blinkTimer = 0;
		blinkPhase = 0;
		throwing = false;
		throwTimer = 0;
		alerted = false;
		alertTimer = 0;
		targeting = false;
		targetTimer = 0;
	}
	
	public int getCol() {
		return col;
	}
	public int getRow() {
		return row;
	}
	public int getOffsetX() {
		return offsetX;
	}
	public int getOffsetY() {
		return offsetY;
	}
	public void setPosition(int newCol, int newRow) {
		col = newCol;
		row = newRow;
	}
	
	public boolean tryUseToken() {
		// Blinking gives 3.5 s during which no further token can be spent.
		if(blinking)
			return false;
		// Tokens are shared by all cursors; reaching 0 or below ends the game, but the blink still
		// starts and true is still returned.
		tokens--;
		if(tokens < 1)
			listener.showGameOverResults(0);
		blinking = true;
		return true;
	}

	/**
	 * Directly moves to the specified direction if possible.
	 * @param dir Direction of the move
	 */
	public void tryMove(int dir) {
		if(moving || queued)
			return;
		// A press in a new direction only turns the cursor and restarts the 100 ms cooldown; only
		// a repeated press in the same direction moves it.
		if(direction == dir) {
			// Movement is only allowed once in 100 millisecond
			if(System.currentTimeMillis() - lastMoveTime < 100)
				return;
			
			// The offset starts one full tile back (17 or 13 pixels) against the move, and
			// stepAnimation brings it back to 0 by 4 per update, so a horizontal step takes 5
			// updates and a vertical step takes 4.
			int newCol = col, newRow = row, offX = 0, offY = 0;
			
			// Find out new position
			switch(dir) {
			case 0:
				newRow++;
				offY = -13;
				// Try pushing object away
				if(board.pushObject(newCol, newRow, dir, false)) {
					// Try to continue pushing
					while(board.pushObject(newCol, ++newRow, dir, false));
					lastMoveTime = System.currentTimeMillis();
					needRedraw = true;
					return;
				}
				break;
			case 1:
				newRow--;
				offY = 13;
				// Try pushing object away
				if(board.pushObject(newCol, newRow, dir, false)) {
					// Try to continue pushing
					while(board.pushObject(newCol, --newRow, dir, false));
					lastMoveTime = System.currentTimeMillis();
					needRedraw = true;
					return;
				}
				break;
			case 2:
				newCol++;
				offX = -17;
				// Try pushing object away
				if(board.pushObject(newCol, newRow, dir, false)) {
					// Try to continue pushing
					while(board.pushObject(++newCol, newRow, dir, false));
					lastMoveTime = System.currentTimeMillis();
					needRedraw = true;
					return;
				}
				break;
			case 3:
				newCol--;
				offX = 17;
				// Try pushing object away
				if(board.pushObject(newCol, newRow, dir, false)) {
					// Try to continue pushing
					while(board.pushObject(--newCol, newRow, dir, false));
					lastMoveTime = System.currentTimeMillis();
					needRedraw = true;
					return;
				}
				break;
			}
			
			// Check if new position is blocking. If not, move to it
			if(!board.isBlocked(10, newCol, newRow)) {
				col = newCol;
				row = newRow;
				offsetX = offX;
				offsetY = offY;
				// needRedraw is cleared while moving, so the walking animation in stepAnimation
				// keeps advancing frames.
				needRedraw = false;
				moving = true;
				
				// Tiles 28 and 29 are picked up and cleared
				byte tile = board.getTile(newCol, newRow);
				if(tile == 28 || tile == 29) {
					board.setTile(newCol, newRow, (byte) 9);
					listener.incrementCombo();
				}
			} else {
				// Update view even blocked
				needRedraw = true;
			}
		} else {
			// Update time for "cooldown"
			lastMoveTime = System.currentTimeMillis();
			
			// First press showed change direction only
			direction = dir;
		}
	}
	
	/**
	 * Queues movement for the cursor. Queued movement gets executed when
	 * previous movement finishes.
	 * @param dir Direction of the move
	 */
	public void queueMove(int dir) {
		if(moving || queued)
			return;
		
		int newCol = col, newRow = row, offX = 0, offY = 0;
		
		switch(dir) {
		case 0:
			newRow++;
			offY = -13;
			break;
		case 1:
			newRow--;
			offY = 13;
			break;
		case 2:
			newCol++;
			offX = -17;
			break;
		case 3:
			newCol--;
			offX = 17;
			break;
		}
		
		if(!board.isBlocked(10, newCol, newRow)) {
			// Enqueue movement
			col = newCol;
			row = newRow;
			offsetX = offX;
			offsetY = offY;
			queuedDirection = dir;
			queued = true;
			needRedraw = true;
			
			// Tiles 28 and 29 are picked up and cleared
			byte tile = board.getTile(newCol, newRow);
			if(tile == 28 || tile == 29) {
				board.setTile(newCol, newRow, (byte) 9);
				listener.incrementCombo();
			}
		}
	}
	
	public void requestRedraw() {
		needRedraw = true;
	}
	
	public void glideInDirection() {
		int newCol = col;
		int newRow = row;
		
		// Deal with movement
		switch(direction) {
		case 0:
			if(board.pushObject(newCol, ++newRow, 0, false)) {
				// Try to continue pushing
				while(board.pushObject(newCol, ++newRow, 0, false));
				return;
			}
			break;
		case 1:
			if(board.pushObject(newCol, --newRow, 1, false)) {
				// Try to continue pushing
				while(board.pushObject(newCol, --newRow, 1, false));
				return;
			}
			break;
		case 2:
			if(board.pushObject(++newCol, newRow, 2, false)) {
				// Try to continue pushing
				while(board.pushObject(++newCol, newRow, 2, false));
				return;
			}
			break;
		case 3:
			if(board.pushObject(--newCol, newRow, 3, false)) {
				// Try to continue pushing
				while(board.pushObject(--newCol, newRow, 3, false));
				return;
			}
			break;
		}
		

		switch(mode) {
		case MODE_THROW:
			// Only one arrow can be in flight, and none may start while a hit or target effect is
			// still showing.
			if(arrowData[3] < 0 && !alerted && !targeting) {
				
				// This is the direction where we send the arrow
				arrowData[2] = direction;
				arrowData[3] = 7; // Range of the arrow
				
				// The arrow always starts relative somewhere inside the tile.
				// Depending on the direction of the arrow it places the
				// starting point to left, bottom, etc. of the image.
				switch(direction) {
				case 0:
					arrowData[0] = col * 17 + offsetX + 5;
					arrowData[1] = row * 13 +offsetY + 2;
					break;
				case 1:
					arrowData[0] = col * 17 + offsetX + 10;
					arrowData[1] = row * 13 + offsetY - 3;
					break;
				case 2:
					arrowData[0] = col * 17 + offsetX +13;
					arrowData[1] = row * 13 + offsetY + 0;
					break;
				case 3:
					arrowData[0] = col * 17 + offsetX + 0;
					arrowData[1] = row * 13 + offsetY + 0;
					break;
				}
				
				throwing = true;
				// The event is keyed by the arrow's row in tiles and later moved by updateArrow
				// and removed in update when the effect ends.
				board.queueEvent(17, 0, arrowData[1] / 13);
			}
			break;
		case MODE_MARK:
			switch(direction) {
			case 0:
				newCol = col;
				newRow = row + 1;
				break;
			case 1:
				newCol = col;
				newRow = row - 1;
				break;
			case 2:
				newCol = col + 1;
				newRow = row;
				break;
			case 3:
				newCol = col - 1;
				newRow = row;
				break;
			}
			board.selectTarget(newCol, newRow);
			break;
		}
	}
	
	/**
	 * Updates the animation state of the cursor.
	 * @param elapsed Time elapsed from last update call
	 */
	public void update(int elapsed) {

		// Blink timer
		if(blinking) {
			// The phase flips every update, so the cursor shows on alternate frames.
			blinkPhase = ++blinkPhase % 2;
			blinkTimer += elapsed;
			if(blinkTimer > 3500) {
				blinking = false;
				blinkTimer = 0;
				blinkPhase = 0;
			}
		}
		
		// Throw pose timer
		if(throwing) {
			throwTimer += elapsed;
			if(throwTimer > 150) {
				throwing = false;
				throwTimer = 0;
			}
		}
		
		if(alerted) {
			alertTimer += elapsed;
			if(alertTimer > 150) {
				alerted = false;
				alertTimer = 0;
				board.removeEvent(17, 0);
			}
		}
		
		if(targeting) {
			targetTimer += elapsed;
			if(targetTimer > 200) {
				targeting = false;
				targetTimer = 0;
				board.removeEvent(17, 0);
			}
		}
		
		// Animate movement
		stepAnimation();
		
		// Update the arrow
		if(mode == MODE_THROW && arrowData[3] >= 0)
			updateArrow();
	}
	
	private void stepAnimation() {
		boolean finished = false;
		
		// Reduce offsets or cols (depending on movement direction)
		// and check if the movement has finished
		if(moving || queued) {
			
			int dir = direction;
			if(queued)
				dir = queuedDirection;
			
			switch(dir) {
			case 0:
				offsetY += 4;
				if(offsetY >= 0)
					finished = true;
				break;
			case 1:
				offsetY -= 4;
				if(offsetY <= 0)
					finished = true;
				break;
			case 2:
				offsetX += 4;
				if(offsetX >= 0)
					finished = true;
				break;
			case 3:
				offsetX -= 4;
				if(offsetX <= 0)
					finished = true;
				break;
			}
		}
		
		// If movement completed, reset and update
		if(finished) {
			moving = false;
			queued = false;
			offsetX = 0;
			offsetY = 0;
			
			// The goal and door checks run only once the tile is fully entered, not when the move
			// starts.
			board.updateGoal(mode, col, row);
			
			if(board.openDoor(col, row))
				needRedraw = true;
		}

		// If the cursor is moving or no redraw is requested, advance the
		// walking animation. Otherwise just set first frame and use same
		// frame until animation resumes again.
		if(moving || !needRedraw) {
			// The four-step counter gives frames 1,1,2,2 repeated; when idle with a pending redraw
			// the standing frame 0 is used.
			frameCounter = ++frameCounter % 4;
			if(frameCounter < 2)
				frame = 1;
			else
				frame = 2;
		} else {
			frame = 0;
			frameCounter = 0;
		}
	}
	
	/* Updates the arrow.
	 * Arrows have own map coordinate data which can be in inside a tile.
	 * First determine the tile coordinates from arrow map coordinates.
	 * Then update the map coordinates. If the map coordinates have changed, 
	 * the tile coordinates are the new tile which the arrow resides in.
	 * Otherwise, the arrow is still inside the same tile.
	 */
	private void updateArrow() {

		int hitCol = arrowData[0] / 17;
		int hitRow = arrowData[1] / 13;
		
		// Increase arrow map coordinates.
		switch(arrowData[2]) {
		case 0:
			arrowData[1] += 9;
			break;
		case 1:
			arrowData[1] -= 9;
			break;
		case 2:
			arrowData[0] += 9;
			break;
		case 3:
			arrowData[0] -= 9;
			break;
		}
		
		// New coordinates
		int nextCol = arrowData[0] / 17;
		int nextRow = arrowData[1] / 13;
		
		// The row-keyed event moves with the arrow only when it crosses into a new row; horizontal
		// flight leaves it unchanged.
		if(nextRow != hitRow) {
			board.replaceEvent(17, 0, nextRow);
		}
		
		// The blocking test uses the tile from before this step's advance, so the hit effect snaps
		// into that tile at its centre, for example hitCol * 17 + 8.
		if(board.isBlocked(17, hitCol, hitRow)) {
			arrowData[3] = -1;
			
			// Snap the hit effect into the blocking tile
			if(arrowData[2] == 3 || arrowData[2] == 2)
				arrowData[0] = hitCol * 17+8;
			else
				arrowData[1] = hitRow * 13+6;
			alerted = true;
			return;
		}
		
		Area[] enemies = board.getEnemies();
		for(int i = 0; i < enemies.length; i++) {
			int enemyType = enemies[i].getType();
			MazeActor[] actors = enemies[i].getActors();
			
			for(int j = 0; j < actors.length; j++) {
				// Read coords of the target
				int tx = actors[j].getTileX();
				int ty = actors[j].getTileY();
				int mx = actors[j].getOffsetX();
				int my = actors[j].getOffsetY();
				
				// Change offsets to tile coords
				tx += mx / 9;
				ty += my / 7;
				
				// Check if the arrow has hit the enemy
				if((tx == hitCol && ty == hitRow)
						|| (tx == nextCol && ty == nextRow)) {
					// Lock the arrow
					arrowData[3] = -1;
					
					// Enemy type 30 is removed from the board and a hit is shown
					if(enemyType == MazeActor.TYPE_WANDERER) {
						actors[j].setPosition(-1, -1);
						board.removeEvent(11, i << 16 | j);
						board.addObject(0, tx * 17, 
								ty * 13, -1, i);
						targetCol = tx;
						targetRow = ty;
						targeting = true;
					} else {
						actors[j].alignToTile();
						// Snap the hit effect onto the actor
						if(arrowData[2] == 3 || arrowData[2] == 2)
							arrowData[0] = (actors[j].getTileX() * 17) + (actors[j].getOffsetX()+8);
						else
							arrowData[1] = (actors[j].getTileY() * 13) + actors[j].getOffsetY();
						alerted = true;
					}
					return;
				}
			}
		}
		// Check the player at index 1
		GridCursor[] players = board.getPlayers();
		int px = players[1].getCol();
		int py = players[1].getRow();
		
		if(px >= 0) {
			int mx = players[1].getOffsetX();
			int my = players[1].getOffsetY();
			
			mx /= 9;
			my /= 7;
			
			px += mx;
			py += my;
			
			if((px == hitCol && py == hitRow)
					|| (px == nextCol && py == nextRow)) {
				arrowData[3] = -1;
				if(arrowData[2] == 3 || arrowData[2] == 2)
					arrowData[0] = players[1].getCol() * 17 + players[1].getOffsetX() + 8;

				else
					arrowData[1] = players[1].getRow() * 13 + players[1].getOffsetY();

				alerted = true;
				return;
			}
		}
		
		// Range counts down once per update, starting at 7 in glideInDirection; when it runs out
		// the alert effect is shown, while leaving the map ends the arrow without an alert.
		arrowData[3]--;
		if(arrowData[3] < 0)
			alerted = true;
		else if(arrowData[0] < 0
				|| arrowData[0] >= board.getMapWidth() * 17
				|| arrowData[1] < 0
				|| arrowData[1] >= board.getMapHeight() * 13) {
			arrowData[3] = -1;
			board.removeEvent(17, 0);
		}
	}
	
	/**
	 * Updates the position of the viewport to display the player character
	 * directly in the center of the viewport.
	 */
	public void centerViewport() {
		// The view is offset so the cursor frame sits in the middle of the 176x182 screen, then
		// clamped to the map. For example, col 5 gives 5*17+1-80 = 6.
		int vx = col * 17 + offsetX + 1
				- (176 - viewWidth) / 2;
		int vy = row * 13 + offsetY - 16
				- (182 - viewHeight) / 2;
		
		// On a map smaller than the screen, the upper limit is negative and the else branch
		// applies it, so vx ends up negative.
		if(vx < 0)
			vx = 0;
		else if(vx > board.getMapWidth() * 17 - 176)
			vx = board.getMapWidth() * 17 - 176;
		
		if(vy < 0)
			vy = 0;
		else if(vy > board.getMapHeight() * 13 - 182)
			vy = board.getMapHeight() * 13 - 182;
		
		board.setView(vx, vy);
	}
	
	/**
	 * Draws the cursor to the given graphics.
	 * @param graphics
	 */
	public void paint(Graphics graphics) {
		
		int x = col * 17 + offsetX - board.getViewX();
		int y = row * 13 + offsetY - board.getViewY();
		int cursorX = x + 1;
		int cursorY = y - 16;
		
		// The cursor is hidden once its 15x25 frame lies fully outside the 176x182 screen, and on
		// every other update while blinking, because blinkPhase alternates 0 and 1.
		boolean showCursor = true;
		if(cursorX <= -viewWidth || cursorX >= 176
				|| cursorY <= -viewHeight || cursorY >= 182
				|| (blinking && blinkPhase == 0)) {
			showCursor = false;
		}
		
		// When facing direction 1 the cursor is drawn after the throw overlay instead of before it,
		// so the two swap stacking order for that direction.
		if(showCursor && direction != 1) {
			setClipRect(graphics, cursorX, cursorY, viewWidth, viewHeight);
			// The sprite sheet holds one 15x25 frame per cell, with columns for animation frames
			// and rows for directions; shifting the image left and up by the cell size puts the
			// wanted cell under the clip. For example, frame 2 with direction 3 shifts the image
			// by 30 and 75 pixels.
			graphics.drawImage(spriteSheet, cursorX - frame * viewWidth,
					cursorY - direction * viewHeight, Graphics.TOP | Graphics.LEFT);
		}
		
		if(throwing) {
			switch(direction) {
			case 0:
				x += 5;
				y += 2;
				break;
			case 1:
				x += 10;
				y -= 3;
				break;
			case 2:
				x += 13;
				y += 0;
				break;
			case 3:
				x += 0;
				y += 0;
				break;
			}
			x -= 12;
			y -= 12;
			
			setClipRect(graphics, x, y, 25, 25);
			graphics.drawImage(overlayImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
		
		if(showCursor && direction == 1) {
			setClipRect(graphics, cursorX, cursorY, viewWidth, viewHeight);
			graphics.drawImage(spriteSheet, cursorX - frame * viewWidth,
					cursorY - direction * viewHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Draws the arrow to the given graphics.
	 * @param graphics
	 */
	public void paintArrow(Graphics graphics) {
		if(alerted) {
			int x = arrowData[0] - board.getViewX() - 7;
			int y = arrowData[1] - board.getViewY() - 7;
			setClipRect(graphics, x, y, 15, 15);
			graphics.drawImage(overlayImage, x - 50,
					y, Graphics.TOP | Graphics.LEFT);
			
		} else if(targeting) {
			int x = targetCol * 17 - board.getViewX() - 4;
			int y = targetRow * 13 - board.getViewY() - 10;
			setClipRect(graphics, x, y, 25, 25);
			graphics.drawImage(overlayImage, x - 25,
					y, Graphics.TOP | Graphics.LEFT);
		} else if(mode == MODE_THROW && arrowData[3] >= 0) {
			
			int x = arrowData[0] - board.getViewX() - 4;
			int y = arrowData[1] - board.getViewY() - 4;
			
			setClipRect(graphics, x, y, 9, 9);
			graphics.drawImage(arrowImage, x,
					y,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	// Slightly better version of Graphics.setClip
	private void setClipRect(Graphics graphics, int x, int y, int w, int h) {
		// Only the left and bottom edges are clamped: a negative x shrinks the width by the amount
		// cut off, and the height is capped at the 182-pixel screen bottom.
		if(x < 0) {
			w += x;
			x = 0;
		}
		if(y+h > 182)
			h = 182 - y;
		graphics.setClip(x, y, w, h);
	}

	
}
