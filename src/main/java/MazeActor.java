/*
 * Moves and draws one enemy on a tile grid, with four behaviours chosen by the kind value given at
 * construction. The wanderer walks toward the nearer player or a random column or row and can
 * shove a player. The chaser walks at an adjacent player and acts on it, the patroller alternates
 * side and forward steps, and the hunter heads for the nearest tile of one value, then sinks and
 * removes itself from its area. Each update adds elapsed milliseconds: while idle is false it
 * calls chooseDirection, which commits to one action, sets state and heading, and sets idle. While
 * idle is true, advance plays that action out through timers and pixel offsets and clears idle
 * when done, handing control back to chooseDirection.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MazeActor {

	private GameLevel maze;
	/**
	 * Bounds every move to its rectangle and owns the actor; the hunter removes itself from it by
	 * index.
	 */
	private Area area;
	/**
	 * Key passed to area.removeActor when the hunter leaves.
	 */
	private int index;

	/**
	 * One of the four TYPE_ constants; every switch below branches on it, and any other value
	 * makes update, advance and draw do nothing kind-specific.
	 */
	private int kind;

	/**
	 * Grid cell; tiles are 17 pixels wide and 13 tall, as tryMove and draw use.
	 */
	private int tileX;
	private int tileY;
	/**
	 * Signed pixel displacement from the tile. tryMove sets it to a full tile pointing back toward
	 * the old cell, and advance moves it toward zero.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * 0 steps down (tileY + 1), 1 up, 2 right (tileX + 1), 3 left.
	 */
	private int heading;

	private Image sprite;
	private int frameWidth;
	private int frameHeight;
	/**
	 * True while advance is playing an action. chooseDirection runs only while it is false, and
	 * every branch of chooseDirection sets it again.
	 */
	private boolean idle;
	/**
	 * Per-kind animation timer in milliseconds; the hunter's sinking state reuses it for its 50 ms
	 * bob ticks.
	 */
	private int animTimer;
	/**
	 * Milliseconds spent on the current wait or pixel. advance resets or subtracts it as each one
	 * completes; only the chaser spin counts it down.
	 */
	private int moveTimer;
	/**
	 * Per-kind action code read by advance; tryMove sets 0 for a step that is still sliding.
	 */
	private int state;
	/**
	 * Column in the sprite sheet; draw shifts the image left by frame * frameWidth.
	 */
	private int frame;

	/**
	 * For the wanderer, counts target picks that differ from the current target; see
	 * chooseDirection.
	 */
	private int cooldown;
	private int targetX;
	private int targetY;
	/**
	 * Blocked attempts, cleared by each successful tryMove. Any value above zero makes the
	 * wanderer retarget; chasers and hunters react above 30.
	 */
	private int stuckCount;
	/**
	 * Source for the wanderer's random column or row, the chaser's random heading and the hunter's
	 * random target.
	 */
	private Random random;

	/**
	 * Wanderer axis: true walks columns first, false rows first.
	 */
	private boolean moveHorizontally;
	/**
	 * Chaser spin clock; the heading rotates each time it passes 100 ms.
	 */
	private int phaseTimer;

	/**
	 * Patroller flags. halfStep marks a side step just taken, and reversing keeps a run of steps
	 * going along one wall.
	 */
	private boolean halfStep = false;
	private boolean reversing = false;

	/**
	 * Set when the hunter's target came from the random pick, so arriving there does not start the
	 * sinking sequence.
	 */
	private boolean randomTarget;
	/**
	 * Hunter's place in its eight-step loop; 0 is the entry state, which reset restores.
	 */
	private int turnState;
	private boolean turnClockwise;

	/**
	 * Pixels the sprite is drawn below its clip; only the hunter's sinking state raises it.
	 */
	private int bobOffset;

	public static final int TYPE_WANDERER = 30;
	public static final int TYPE_CHASER = 31;
	public static final int TYPE_PATROLLER = 32;
	public static final int TYPE_HUNTER = 33;

	/**
	 * Frame sizes depend on kind. Any other kind leaves them at zero, so draw's visibility test
	 * uses an empty box.
	 */
	public MazeActor(GameLevel maze, Area area, int index,
					 int type, int x, int y, int direction,
					 Image sprite) {
		this.maze = maze;
		this.area = area;
		this.index = index;
		this.kind = type;
		this.tileX = x;
		this.tileY = y;
		this.heading = direction;

		this.sprite = sprite;

		switch (this.kind) {
			case TYPE_WANDERER:
				this.frameWidth = 15;
				this.frameHeight = 16;
				this.frame = 0;
				break;
			case TYPE_CHASER:
				this.frameWidth = 29;
				this.frameHeight = 32;
				// Chaser walking frames are 1 and 2, so it starts on 1.
				this.frame = 1;
				break;
			case TYPE_PATROLLER:
				this.frameWidth = 17;
				this.frameHeight = 23;
				this.frame = 0;
				break;
			case TYPE_HUNTER:
				this.frameWidth = 24;
				this.frameHeight = 31;
				this.frame = 0;
				break;
		}

		// Seeded from the clock, so random picks differ between runs.
		this.random = new Random(System.currentTimeMillis());
	}

	/**
	 * Call this before the first update. targetX of -1 means no target, and the chaser and hunter
	 * logic reads it as "was idle". heading, halfStep, reversing and turnClockwise are not cleared
	 * here.
	 */
	public void reset() {
		this.idle = false;
		this.offsetX = 0;
		this.offsetY = 0;
		this.state = 0;
		this.animTimer = 0;
		this.moveTimer = 0;
		this.cooldown = 0;
		this.targetX = -1;
		this.targetY = -1;
		this.stuckCount = 0;
		this.turnState = 0;
		this.bobOffset = 0;
	}

	/**
	 * Drops the actor's target, so the next choice starts without one.
	 */
	public void cancelTarget() {
		this.targetX = -1;
		this.targetY = -1;
	}

	public int getTileX() {
		return this.tileX;
	}

	public int getTileY() {
		return this.tileY;
	}

	public int getOffsetX() {
		return this.offsetX;
	}

	public int getOffsetY() {
		return this.offsetY;
	}

	public int getHeading() {
		return this.heading;
	}

	/**
	 * A negative x also clears idle; the hunter moves itself to (-1, -1) as it leaves its area.
	 */
	public void setPosition(int x, int y) {
		this.tileX = x;
		this.tileY = y;
		if (x < 0) {
			this.idle = false;
		}
	}

	public int getKind() {
		return this.kind;
	}

	/**
	 * Snaps a moving chaser to the nearer tile, then spins it for 2000 ms in state 6. The
	 * thresholds are about half a tile. Example: offsetX 9 of 17 pixels counts as the next column;
	 * 8 stays.
	 */
	public void alignToTile() {
		if (this.kind == TYPE_CHASER) {
			this.state = 6;
			this.moveTimer = 2000;
			this.phaseTimer = 0;
			this.idle = true;

			// The offset is measured from the destination cell that tryMove already entered. A
			// positive offsetX above 8 means a leftward step that is still closer to its origin,
			// so tileX++ puts the actor back on the tile it came from.
			if (this.offsetX > 8) {
				this.tileX++;
			} else if (this.offsetX < -8) {
				this.tileX--;
			}
			// Vertical threshold is 6 because tiles are 13 pixels tall.
			if (this.offsetY > 6) {
				this.tileY++;
			} else if (this.offsetY < -6) {
				this.tileY--;
			}
			this.offsetX = 0;
			this.offsetY = 0;
		}
	}

	/**
	 * delta is elapsed milliseconds. After the per-kind gate, advance runs in the same call
	 * whenever an action is active, so a step chosen here starts sliding at once.
	 */
	public void update(int delta) {
		switch (this.kind) {
			case TYPE_WANDERER:
				if (!this.idle) {
					this.moveTimer += delta;
					// Wanderers wait 600 ms between actions, except right after a turn (state 2),
					// which is followed at once by the step.
					if (this.moveTimer < 600 && this.state != 2) {
						break;
					}
					this.moveTimer = 0;
					chooseDirection();
				}
				break;
			case TYPE_CHASER:
				// For chasers, cooldown is a millisecond pause that counts down. For hunters it
				// counts up and times target rescans.
				if (this.cooldown > 0) {
					this.cooldown -= delta;
				}
				if (!this.idle) {
					chooseDirection();
				}
				break;
			case TYPE_PATROLLER:
				if (!this.idle) {
					chooseDirection();
				}
				break;
			case TYPE_HUNTER:
				this.cooldown += delta;
				if (!this.idle) {
					chooseDirection();
				}
				break;
		}

		if (this.idle) {
			advance(delta);
		}
	}

	/**
	 * Picks the next action for this kind and ends with idle set in every branch. Moves stay
	 * inside the area, from areaX up to but not including areaX + areaW, and likewise for rows.
	 */
	private void chooseDirection() {
		int areaX = this.area.getX();
		int areaY = this.area.getY();
		int areaW = this.area.getWidth();
		int areaH = this.area.getHeight();

		switch (this.kind) {
			case TYPE_WANDERER: {
				GridCursor[] players = this.maze.getPlayers();
				int bestX0 = players[0].getCol();
				int bestY0 = players[0].getRow();
				int bestX1 = players[1].getCol();
				int bestY1 = players[1].getRow();

				// Players outside the area or on a tile of value 10 are dropped by setting their
				// coordinates to -1.
				if (bestX0 < areaX || bestY0 < areaY || bestX0 >= areaX + areaW || bestY0 >= areaY + areaH || this.maze.getTile(bestX0, bestY0) == 10) {
					bestX0 = -1;
					bestY0 = -1;
				}
				if (bestX1 < areaX || bestY1 < areaY || bestX1 >= areaX + areaW || bestY1 >= areaY + areaH || this.maze.getTile(bestX1, bestY1) == 10) {
					bestX1 = -1;
					bestY1 = -1;
				}

				int targetX, targetY;
				// With no player to chase, or after a blocked step (state 3 raises stuckCount), a
				// random point is picked across the current heading. A vertical heading picks a
				// new column, and a horizontal heading picks a new row.
				if ((bestX0 < 0 && bestX1 < 0) || this.stuckCount > 0) {
					targetX = this.tileX;
					targetY = this.tileY;
					if (this.heading == 0 || this.heading == 1) {
						targetX = areaX + Math.abs(this.random.nextInt()) % areaW;
						// The increment skips the actor's own column, so the random pick equals
						// tileX only when the actor stands in the area's last column. A pick of the
						// last column stays there, inside the area.
						if (targetX >= this.tileX && targetX + 1 < areaX + areaW) {
							targetX++;
						}
					} else {
						targetY = areaY + Math.abs(this.random.nextInt()) % areaH;
						if (targetY >= this.tileY && targetY + 1 < areaY + areaH) {
							targetY++;
						}
					}
				} else {
					// Squared distances, so no square root is needed. Example: from (5,5), player
					// 0 at (7,5) gives 4 and player 1 at (5,8) gives 9, so player 0 wins; a tie
					// also goes to player 0.
					int distX = bestX0 - this.tileX;
					int distY = bestY0 - this.tileY;
					int dist0 = distX * distX + distY * distY;

					distX = bestX1 - this.tileX;
					distY = bestY1 - this.tileY;
					int dist1 = distX * distX + distY * distY;

					// A dropped player (-1) is never the target while the other can be chased.
					if (bestX0 < 0 || (bestX1 >= 0 && dist1 < dist0)) {
						targetX = bestX1;
						targetY = bestY1;
					} else {
						targetX = bestX0;
						targetY = bestY0;
					}
				}

				// Each pick that differs from the current target costs one point of cooldown, and
				// the target switches only once cooldown drops below zero, after which it restarts
				// at 2. After reset cooldown is 0, so the first differing pick is taken at once;
				// later switches need three more differing picks (2, 1, 0, -1). A blocked step
				// skips this delay.
				if (this.targetX != targetX || this.targetY != targetY) {
					this.cooldown--;
				}
				if (this.cooldown < 0 || this.stuckCount > 0) {
					this.cooldown = 2;
					this.stuckCount = 0;
					this.targetX = targetX;
					this.targetY = targetY;

					// The axis with the larger gap is walked first; a tie walks vertically.
					if (Math.abs(this.targetX - this.tileX) > Math.abs(this.targetY - this.tileY)) {
						this.moveHorizontally = true;
					} else {
						this.moveHorizontally = false;
					}
				}

				int dx = this.targetX - this.tileX;
				int dy = this.targetY - this.tileY;

				// Switches axis once the gap on the chosen axis is closed. If both gaps are zero,
				// the second check leaves it horizontal and the heading becomes 2.
				if (this.moveHorizontally && dx == 0) {
					this.moveHorizontally = false;
				}
				if (!this.moveHorizontally && dy == 0) {
					this.moveHorizontally = true;
				}

				// A wanderer turns before it moves. The first call after any other state only
				// faces the target and sets state 2, a 500 ms pause in advance; the next call
				// tries the step.
				if (this.state != 2) {
					this.state = 2;

					if (this.moveHorizontally) {
						if (dx < 0) {
							this.heading = 3;
						} else {
							this.heading = 2;
						}
					} else if (dy < 0) {
						this.heading = 1;
					} else {
						this.heading = 0;
					}
				} else {
					// Stepping out of the area counts as blocked without calling tryMove, so no
					// push happens at the area edge.
					boolean canMove = true;

					switch (this.heading) {
						case 0:
							if (this.tileY + 1 >= areaY + areaH)
								canMove = false;
							break;
						case 1:
							if (this.tileY - 1 < areaY) canMove = false;
							break;
						case 2:
							if (this.tileX + 1 >= areaX + areaW)
								canMove = false;
							break;
						case 3:
							if (this.tileX - 1 < areaX) canMove = false;
							break;
					}

					if (canMove && !tryMove(this.heading)) {
						canMove = false;

						// A blocked step may push a player standing on the next tile
						int pushX = this.tileX;
						int pushY = this.tileY;
						switch (this.heading) {
							case 0:
								pushY++;
								break;
							case 1:
								pushY--;
								break;
							case 2:
								pushX++;
								break;
							case 3:
								pushX--;
								break;
						}

						// Player 0 is checked first, so if both players share the tile only player
						// 0 is pushed.
						int p = -1;
						int cx0 = players[0].getCol();
						int cy0 = players[0].getRow();
						int cx1 = players[1].getCol();
						int cy1 = players[1].getRow();

						if (pushX == cx0 && pushY == cy0) {
							p = 0;
						} else if (pushX == cx1 && pushY == cy1) {
							p = 1;
						}

						// No push onto a player standing on tile value 10. When queueMove changes
						// the player's row, the maze's event for that player is replaced with the
						// new row. The wanderer itself stays put.
						if (p >= 0 && this.maze.getTile(pushX, pushY) != 10) {
							int oldRow = players[p].getRow();
							players[p].queueMove(this.heading);
							int newRow = players[p].getRow();
							if (oldRow != newRow) {
								this.maze.replaceEvent(10, p, newRow);
							}
						}
					}

					// State 3 makes advance wait 500 ms and raise stuckCount, which forces a
					// random retarget on the next call.
					if (!canMove) {
						this.state = 3;
					}
				}

				this.idle = true;
				break;
			}
			case TYPE_CHASER: {
				// wasIdle is true when the previous call had no target. Acquiring a target then
				// first faces it with a 500 ms pause (state 2) before any step.
				boolean wasIdle = false;

				if (this.targetX < 0) {
					wasIdle = true;
				}

				// The target is rebuilt on every call, so a player who leaves the area or stands
				// on tile 10 ends the chase at once.
				this.targetX = -1;
				this.targetY = -1;

				// More than 30 blocked attempts make the chaser rest for 3000 ms. During that time
				// it has no target and only wanders.
				if (this.stuckCount > 30) {
					this.cooldown = 3000;
					this.stuckCount = 0;
				} else if (this.cooldown <= 0) {
					GridCursor[] players = this.maze.getPlayers();

					int bestDist = 10000;

					for (int p = 0; p < 2; p++) {
						int px = players[p].getCol();
						int py = players[p].getRow();

						if (px >= areaX && py >= areaY && px < areaX + areaW && py < areaY + areaH && this.maze.getTile(px, py) != 10) {
							int distX = px - this.tileX;
							int distY = py - this.tileY;
							int dist = distX * distX + distY * distY;

							if (dist < bestDist) {
								bestDist = dist;
								this.targetX = px;
								this.targetY = py;
							}
						}
					}
				}

				if (this.targetX >= 0) {
					if (wasIdle) {
						this.state = 2;

						int distX = this.targetX - this.tileX;
						int distY = this.targetY - this.tileY;

						if (Math.abs(distX) > Math.abs(distY)) {
							if (distX > 0) {
								this.heading = 2;
							} else {
								this.heading = 3;
							}
						} else if (distY > 0) {
							this.heading = 0;
						} else {
							this.heading = 1;
						}
					} else {
						boolean moved = false;

						// An orthogonally adjacent target on a tile other than 10 is acted on
						// instead of walked to: the chaser faces it and enters state 7.
						if (this.maze.getTile(this.targetX, this.targetY) != 10) {
							if (this.tileX == this.targetX && this.tileY + 1 == this.targetY) {
								this.heading = 0;
								this.state = 7;
								moved = true;
							} else if (this.tileX == this.targetX && this.tileY - 1 == this.targetY) {
								this.heading = 1;
								this.state = 7;
								moved = true;
							} else if (this.tileX + 1 == this.targetX && this.tileY == this.targetY) {
								this.heading = 2;
								this.state = 7;
								moved = true;
							} else if (this.tileX - 1 == this.targetX && this.tileY == this.targetY) {
								this.heading = 3;
								this.state = 7;
								moved = true;
							}
						}

						// Greedy step: try the axis with the larger gap, then the other axis
						// toward the target. If both are blocked, state 1 lets advance count a
						// stuck attempt. Example: from (4,4) toward (1,6), |-3| > |2|, so left is
						// tried first, then down.
						if (!moved) {
							int distX = this.targetX - this.tileX;
							int distY = this.targetY - this.tileY;

							if (Math.abs(distX) > Math.abs(distY)) {
								if (distX < 0) {
									if (!tryMove(3)) {
										if (distY < 0) {
											if (!tryMove(1)) {
												this.state = 1;
											}
										} else if (!tryMove(0)) {
											this.state = 1;
										}
									}
								} else if (!tryMove(2)) {
									if (distY < 0) {
										if (!tryMove(1)) {
											this.state = 1;
										}
									} else if (!tryMove(0)) {
										this.state = 1;
									}
								}
							} else if (distY < 0) {
								if (!tryMove(1)) {
									if (distX < 0) {
										if (!tryMove(3)) {
											this.state = 1;
										}
									} else if (!tryMove(2)) {
										this.state = 1;
									}
								}
							} else if (!tryMove(0)) {
								if (distX < 0) {
									if (!tryMove(3)) {
										this.state = 1;
									}
								} else if (!tryMove(2)) {
									this.state = 1;
								}
							}
						}
					}
				} else {
					// Without a target the chaser keeps walking its heading until the next cell is
					// blocked or outside the area. It then enters state 5, which pauses and picks
					// a new heading in advance.
					switch (this.heading) {
						case 0:
							if (!this.maze.isBlocked(15, this.tileX, this.tileY + 1) && this.tileY + 1 < areaY + areaH) {
								tryMove(0);
							} else {
								this.state = 5;
							}
							break;
						case 1:
							if (!this.maze.isBlocked(15, this.tileX, this.tileY - 1) && this.tileY - 1 >= areaY) {
								tryMove(1);
							} else {
								this.state = 5;
							}
							break;
						case 2:
							if (!this.maze.isBlocked(15, this.tileX + 1, this.tileY) && this.tileX + 1 < areaX + areaW) {
								tryMove(2);
							} else {
								this.state = 5;
							}
							break;
						case 3:
							if (!this.maze.isBlocked(15, this.tileX - 1, this.tileY) && this.tileX - 1 >= areaX) {
								tryMove(3);
							} else {
								this.state = 5;
							}
							break;
					}
				}

				this.idle = true;
				break;
			}
			case TYPE_PATROLLER: {
				// Each heading has a side direction and a forward direction: heading 0 tries right
				// then down, 1 tries left then up, 2 tries up then right, 3 tries down then left.
				// tryMove stores the direction it used as the new heading, so a step changes which
				// case runs next. When both fail, the patroller only turns (state 1), which
				// advance ends in the same update.
				switch (this.heading) {
					case 0:
						// halfStep marks that the last move was a side step. The first call after
						// it tests one neighbour, here the cell to the right, and starts reversing
						// if that cell is open and inside the area.
						if (this.halfStep) {
							if (!this.maze.isBlocked(11, this.tileX + 1, this.tileY) && this.tileX + 1 < areaX + areaW) {
								this.reversing = true;
							}
							this.halfStep = false;
						}

						// While reversing, heading 0 keeps stepping down as long as the left cell
						// is open, and stops reversing once the right cell closes. If the step
						// down fails it turns to heading 3; if the left cell is closed it turns to
						// heading 1.
						if (this.reversing) {
							if (!this.maze.isBlocked(11, this.tileX - 1, this.tileY) && this.tileX - 1 >= areaX) {
								if (this.tileY + 1 < areaY + areaH && tryMove(0)) {
									if (!this.maze.isBlocked(11, this.tileX + 1, this.tileY) && this.tileX + 1 < areaX + areaW) {
									} else {
										this.reversing = false;
									}
								} else {
									this.reversing = false;
									this.heading = 3;
									this.state = 1;
								}
							} else {
								this.reversing = false;
								this.heading = 1;
								this.state = 1;
							}
						} else {
							// The area checks come first in each condition, so tryMove is never
							// asked to leave the area.
							if (this.tileX + 1 < areaX + areaW && tryMove(2)) {
								this.halfStep = true;
							} else if (this.tileY + 1 < areaY + areaH && tryMove(0)) {
							} else {
								this.heading = 3;
								this.state = 1;
							}
						}
						break;
					// Cases 1 to 3 repeat the pattern of case 0 with the directions rotated as
					// listed at the top of this switch.
					case 1:
						if (this.halfStep) {
							if (!this.maze.isBlocked(11, this.tileX - 1, this.tileY) && this.tileX - 1 >= areaX) {
								this.reversing = true;
							}
							this.halfStep = false;
						}

						if (this.reversing) {
							if (!this.maze.isBlocked(11, this.tileX + 1, this.tileY) && this.tileX + 1 < areaX + areaW) {
								if (this.tileY - 1 >= areaY && tryMove(1)) {
									if (!this.maze.isBlocked(11, this.tileX - 1, this.tileY) && this.tileX - 1 >= areaX) {
									} else {
										this.reversing = false;
									}
								} else {
									this.reversing = false;
									this.heading = 2;
									this.state = 1;
								}
							} else {
								this.reversing = false;
								this.heading = 0;
								this.state = 1;
							}
						} else {
							if (this.tileX - 1 >= areaX && tryMove(3)) {
								this.halfStep = true;
							} else if (this.tileY - 1 >= areaY && tryMove(1)) {
							} else {
								this.heading = 2;
								this.state = 1;
							}
						}
						break;
					case 2:
						if (this.halfStep) {
							if (!this.maze.isBlocked(11, this.tileX, this.tileY - 1) && this.tileY - 1 >= areaY) {
								this.reversing = true;
							}
							this.halfStep = false;
						}

						if (this.reversing) {
							if (!this.maze.isBlocked(11, this.tileX, this.tileY + 1) && this.tileY + 1 < areaY + areaH) {
								if (this.tileX + 1 < areaX + areaW && tryMove(2)) {
									if (!this.maze.isBlocked(11, this.tileX, this.tileY - 1) && this.tileY - 1 >= areaY) {
									} else {
										this.reversing = false;
									}
								} else {
									this.reversing = false;
									this.heading = 0;
									this.state = 1;
								}
							} else {
								this.reversing = false;
								this.heading = 3;
								this.state = 1;
							}
						} else {
							if (this.tileY - 1 >= areaY && tryMove(1)) {
								this.halfStep = true;
							} else if (this.tileX + 1 < areaX + areaW && tryMove(2)) {
							} else {
								this.heading = 0;
								this.state = 1;
							}
						}
						break;
					case 3:
						if (this.halfStep) {
							if (!this.maze.isBlocked(11, this.tileX, this.tileY + 1) && this.tileY + 1 < areaY + areaH) {
								this.reversing = true;
							}
							this.halfStep = false;
						}

						if (this.reversing) {
							if (!this.maze.isBlocked(11, this.tileX, this.tileY - 1) && this.tileY - 1 >= areaY) {
								if (this.tileX - 1 >= areaX && tryMove(3)) {
									if (!this.maze.isBlocked(11, this.tileX, this.tileY + 1) && this.tileY + 1 < areaY + areaH) {
									} else {
										this.reversing = false;
									}
								} else {
									this.reversing = false;
									this.heading = 1;
									this.state = 1;
								}
							} else {
								this.reversing = false;
								this.heading = 2;
								this.state = 1;
							}
						} else {
							if (this.tileY + 1 < areaY + areaH && tryMove(0)) {
								this.halfStep = true;
							} else if (this.tileX - 1 >= areaX && tryMove(3)) {
							} else {
								this.heading = 1;
								this.state = 1;
							}
						}
						break;
				}

				this.idle = true;
				break;
			}
			// wasIdle works as for the chaser, but a first target gives a 1000 ms pause (state 4)
			// before moving.
			case TYPE_HUNTER: {
				boolean wasIdle = false;

				if (this.targetX < 0) {
					wasIdle = true;
				}
				// Rescans only after more than 1000 ms, searching the whole area for the nearest
				// tile of value 31. If none is found, the previous target is kept unchanged.
				if (this.cooldown > 1000) {
					this.cooldown = 0;

					int bestDist = 10000;

					for (int y = areaY; y < areaY + areaH; y++) {
						for (int x = areaX; x < areaX + areaW; x++) {
							if (this.maze.getTile(x, y) == 31) {
								int distX = x - this.tileX;
								int distY = y - this.tileY;
								int dist = distX * distX + distY * distY;

								if (dist < bestDist) {
									bestDist = dist;
									this.targetX = x;
									this.targetY = y;
									this.randomTarget = false;
								}
							}
						}
					}
				}

				// After more than 30 blocked attempts, a random cell in the area replaces the
				// target; randomTarget keeps advance from treating arrival there as reaching a
				// scanned tile.
				if (this.stuckCount > 30) {
					this.stuckCount = 0;
					this.targetX = areaX + Math.abs(this.random.nextInt()) % areaW;
					this.targetY = areaY + Math.abs(this.random.nextInt()) % areaH;
					this.randomTarget = true;
				}

				if (this.targetX >= 0) {
					if (wasIdle) {
						this.state = 4;
					} else {
						// Same greedy two-axis step as the chaser, with block type 11 from
						// tryMove.
						int distX = this.targetX - this.tileX;
						int distY = this.targetY - this.tileY;

						if (Math.abs(distX) > Math.abs(distY)) {
							if (distX < 0) {
								if (!tryMove(3)) {
									if (distY < 0) {
										if (!tryMove(1)) {
											this.state = 1;
										}
									} else if (!tryMove(0)) {
										this.state = 1;
									}
								}
							} else if (!tryMove(2)) {
								if (distY < 0) {
									if (!tryMove(1)) {
										this.state = 1;
									}
								} else if (!tryMove(0)) {
									this.state = 1;
								}
							}
						} else if (distY < 0) {
							if (!tryMove(1)) {
								if (distX < 0) {
									if (!tryMove(3)) {
										this.state = 1;
									}
								} else if (!tryMove(2)) {
									this.state = 1;
								}
							}
						} else if (!tryMove(0)) {
							if (distX < 0) {
								if (!tryMove(3)) {
									this.state = 1;
								}
							} else if (!tryMove(2)) {
								this.state = 1;
							}
						}
					}
				} else {
					// Without a target, follow walls using an eight-step turn cycle
					switch (this.turnState) {
						// State 0 picks where the loop starts from the first open direction: down
						// gives 1, left 3, up 5, otherwise right and 7. Clockwise, states 1 to 8
						// step left, up, up, right, right, down, down, left, each step moving to
						// the next state. A blocked step tries the reverse of the step that
						// entered this state, goes back one state and flips turnClockwise. If both
						// fail, nothing changes.
						case 0:
							if (tryMove(0)) {
								this.turnState = 1;
							} else if (tryMove(3)) {
								this.turnState = 3;
							} else if (tryMove(1)) {
								this.turnState = 5;
							} else {
								tryMove(2);
								this.turnState = 7;
							}
							this.turnClockwise = true;
							break;
						case 1:
							if (!this.turnClockwise) {
								if (tryMove(2)) {
									this.turnState = 8;
								} else if (tryMove(3)) {
									this.turnState = 2;
									this.turnClockwise = true;
								}
							} else if (tryMove(3)) {
								this.turnState = 2;
							} else if (tryMove(2)) {
								this.turnState = 8;
								this.turnClockwise = false;
							}
							break;
						case 2:
							if (!this.turnClockwise) {
								if (tryMove(2)) {
									this.turnState = 1;
								} else if (tryMove(1)) {
									this.turnState = 3;
									this.turnClockwise = true;
								}
							} else if (tryMove(1)) {
								this.turnState = 3;
							} else if (tryMove(2)) {
								this.turnState = 1;
								this.turnClockwise = false;
							}
							break;
						case 3:
							if (!this.turnClockwise) {
								if (tryMove(0)) {
									this.turnState = 2;
								} else if (tryMove(1)) {
									this.turnState = 4;
									this.turnClockwise = true;
								}
							} else if (tryMove(1)) {
								this.turnState = 4;
							} else if (tryMove(0)) {
								this.turnState = 2;
								this.turnClockwise = false;
							}
							break;
						case 4:
							if (!this.turnClockwise) {
								if (tryMove(0)) {
									this.turnState = 3;
								} else if (tryMove(2)) {
									this.turnState = 5;
									this.turnClockwise = true;
								}
							} else if (tryMove(2)) {
								this.turnState = 5;
							} else if (tryMove(0)) {
								this.turnState = 3;
								this.turnClockwise = false;
							}
							break;
						case 5:
							if (!this.turnClockwise) {
								if (tryMove(3)) {
									this.turnState = 4;
								} else if (tryMove(2)) {
									this.turnState = 6;
									this.turnClockwise = true;
								}
							} else if (tryMove(2)) {
								this.turnState = 6;
							} else if (tryMove(3)) {
								this.turnState = 4;
								this.turnClockwise = false;
							}
							break;
						case 6:
							if (!this.turnClockwise) {
								if (tryMove(3)) {
									this.turnState = 5;
								} else if (tryMove(0)) {
									this.turnState = 7;
									this.turnClockwise = true;
								}
							} else if (tryMove(0)) {
								this.turnState = 7;
							} else if (tryMove(3)) {
								this.turnState = 5;
								this.turnClockwise = false;
							}
							break;
						case 7:
							if (!this.turnClockwise) {
								if (tryMove(1)) {
									this.turnState = 6;
								} else if (tryMove(0)) {
									this.turnState = 8;
									this.turnClockwise = true;
								}
							} else if (tryMove(0)) {
								this.turnState = 8;
							} else if (tryMove(1)) {
								this.turnState = 6;
								this.turnClockwise = false;
							}
							break;
						case 8:
							if (!this.turnClockwise) {
								if (tryMove(1)) {
									this.turnState = 7;
								} else if (tryMove(3)) {
									this.turnState = 1;
									this.turnClockwise = true;
								}
							} else if (tryMove(3)) {
								this.turnState = 1;
							} else if (tryMove(1)) {
								this.turnState = 7;
								this.turnClockwise = false;
							}
							break;
					}
				}
				this.idle = true;
				break;
			}
		}
	}

	// Steps one tile in the given direction unless the maze blocks it;
	// the pixel offset starts one tile back and is animated towards zero.
	private boolean tryMove(int dir) {
		// Wanderers and chasers test blocking with type 15, patrollers and hunters with 11. The
		// area bounds are not tested here.
		int blockType = 11;
		if (this.kind == TYPE_WANDERER || this.kind == TYPE_CHASER) {
			blockType = 15;
		}

		switch (dir) {
			case 0:
				if (this.maze.isBlocked(blockType, this.tileX, this.tileY + 1)) return false;
				this.tileY++;
				this.offsetX = 0;
				this.offsetY = -13;
				break;
			case 1:
				if (this.maze.isBlocked(blockType, this.tileX, this.tileY - 1)) return false;
				this.tileY--;
				this.offsetX = 0;
				this.offsetY = 13;
				break;
			case 2:
				if (this.maze.isBlocked(blockType, this.tileX + 1, this.tileY)) return false;
				this.tileX++;
				this.offsetX = -17;
				this.offsetY = 0;
				break;
			case 3:
				if (this.maze.isBlocked(blockType, this.tileX - 1, this.tileY)) return false;
				this.tileX--;
				this.offsetX = 17;
				this.offsetY = 0;
				break;
			default:
				break;
		}

		// A successful step resets stuckCount, sets state 0 so advance slides the sprite, and sets
		// idle.
		this.heading = dir;
		this.state = 0;
		this.idle = true;
		this.stuckCount = 0;
		return true;
	}

	/**
	 * Plays out the current action. Any branch that clears idle hands the next update back to
	 * chooseDirection.
	 */
	private void advance(int delta) {
		switch (this.kind) {
			case TYPE_WANDERER: {
				// Wanderer steps move 2 pixels per call whatever delta is. A horizontal step from
				// -17 takes 9 calls (-15 to -1, then 1 ends it), and a vertical one from 13 takes
				// 7.
				boolean done = false;

				switch (this.state) {
					case 0:
						this.frame = 2;

						switch (this.heading) {
							case 0:
								this.offsetY += 2;
								if (this.offsetY >= 0) {
									done = true;
								}
								break;
							case 1:
								this.offsetY -= 2;
								if (this.offsetY <= 0) {
									done = true;
								}
								break;
							case 2:
								// Horizontal steps follow a small hop arc
								this.offsetX += 2;
								if (this.offsetX >= 0) {
									done = true;
								}
								// d is the distance from the nearer end of the step, and the lift
								// is d squared over 8 pixels. Example: at offsetX -9, d is 8 and
								// offsetY is -8, the top of the hop; at -15, d is 2 and 4/8 rounds
								// to 0.
								if (-this.offsetX > 8) {
									this.offsetY = this.offsetX + 17;
								} else {
									this.offsetY = -this.offsetX;
								}
								this.offsetY = -(this.offsetY * this.offsetY) / 8;
								break;
							case 3:
								this.offsetX -= 2;
								if (this.offsetX <= 0) {
									done = true;
								}
								// Mirror of the rightward case for offsets counting down from 17.
								if (this.offsetX > 8) {
									this.offsetY = 17 - this.offsetX;
								} else {
									this.offsetY = this.offsetX;
								}
								this.offsetY = -(this.offsetY * this.offsetY) / 8;
								break;
						}

						// Ending snaps both offsets to zero, since the last 2-pixel move
						// overshoots by one.
						if (done) {
							this.offsetX = 0;
							this.offsetY = 0;
							this.state = 1;
						}
						break;
					// After a completed step the wanderer rests 800 ms, then update adds its own
					// 600 ms wait.
					case 1:
						this.frame = 1;
						this.moveTimer += delta;
						if (this.moveTimer > 800) {
							this.moveTimer = 0;
							this.frame = 0;
							this.idle = false;
						}
						break;
					case 2:
						this.frame = 1;
						this.moveTimer += delta;
						if (this.moveTimer > 500) {
							this.moveTimer = 0;
							this.idle = false;
						}
						break;
					case 3:
						this.frame = 0;
						this.moveTimer += delta;
						if (this.moveTimer > 500) {
							this.moveTimer = 0;
							// Each timed-out blocked step adds one, which the next chooseDirection
							// reads as a cue to pick a random target.
							this.stuckCount++;
							this.idle = false;
						}
						break;
				}
				break;
			}
			case TYPE_CHASER: {
				int moveSpeed = 70;
				int animSpeed = 250;

				// A chaser with a target moves and animates twice as fast: 35 ms per pixel
				// instead of 70.
				if (this.targetX >= 0) {
					moveSpeed = 35;
					animSpeed = 125;
				}

				// At most one pixel per call; leftover time carries over in moveTimer. Example: a
				// 17-pixel step at 70 ms per pixel takes at least 17 calls and just over 1190 ms.
				switch (this.state) {
					case 0:
						this.moveTimer += delta;
						if (this.moveTimer > moveSpeed) {
							this.moveTimer -= moveSpeed;

							switch (this.heading) {
								case 0:
									this.offsetY++;
									if (this.offsetY >= 0) {
										this.idle = false;
									}
									break;
								case 1:
									this.offsetY--;
									if (this.offsetY <= 0) {
										this.idle = false;
									}
									break;
								case 2:
									this.offsetX++;
									if (this.offsetX >= 0) {
										this.idle = false;
									}
									break;
								case 3:
									this.offsetX--;
									if (this.offsetX <= 0) {
										this.idle = false;
									}
									break;
							}
						}

						// Snaps the overshoot away once the slide ends.
						if (!this.idle) {
							this.offsetX = 0;
							this.offsetY = 0;
						}

						// Alternates between walking frames 1 and 2
						this.animTimer += delta;
						if (this.animTimer > animSpeed) {
							this.animTimer -= animSpeed;
							this.frame--;
							this.frame = (++this.frame) % 2;
							this.frame++;
						}
						break;
					// A blocked attempt ends at once but adds to stuckCount; the 31st such call in
					// a row triggers the 3000 ms rest in chooseDirection.
					case 1:
						this.idle = false;
						this.stuckCount++;

						this.animTimer += delta;
						if (this.animTimer > animSpeed) {
							this.animTimer -= animSpeed;
							this.frame--;
							this.frame = (++this.frame) % 2;
							this.frame++;
						}
						break;
					case 2:
						this.moveTimer += delta;
						if (this.moveTimer > 500) {
							this.moveTimer = 0;
							this.idle = false;
						}
						break;
					// After 1200 ms a random start is picked, then the first open side going east,
					// south, west, north from there; cells outside the area count as closed. If
					// all four are closed, the last in that order is taken. Example: start 1 with
					// south and west closed gives north if it is open.
					case 5:
						this.animTimer += delta;
						if (this.animTimer > 250) {
							this.animTimer -= 250;
							this.frame--;
							this.frame = (++this.frame) % 2;
							this.frame++;
						}

						this.moveTimer += delta;
						if (this.moveTimer > 1200) {
							this.moveTimer = 0;

							boolean east = this.maze.isBlocked(15, this.tileX + 1, this.tileY);
							boolean south = this.maze.isBlocked(15, this.tileX, this.tileY + 1);
							boolean west = this.maze.isBlocked(15, this.tileX - 1, this.tileY);
							boolean north = this.maze.isBlocked(15, this.tileX, this.tileY - 1);

							int areaX = this.area.getX();
							int areaY = this.area.getY();
							int areaW = this.area.getWidth();
							int areaH = this.area.getHeight();

							if (this.tileX + 1 >= areaX + areaW) east = true;
							if (this.tileY + 1 >= areaY + areaH) south = true;
							if (this.tileX - 1 < areaX) west = true;
							if (this.tileY - 1 < areaY) north = true;

							switch (Math.abs(this.random.nextInt()) % 4) {
								case 0:
									if (!east) {
										this.heading = 2;
									} else if (!south) {
										this.heading = 0;
									} else if (!west) {
										this.heading = 3;
									} else {
										this.heading = 1;
									}
									break;
								case 1:
									if (!south) {
										this.heading = 0;
									} else if (!west) {
										this.heading = 3;
									} else if (!north) {
										this.heading = 1;
									} else {
										this.heading = 2;
									}
									break;
								case 2:
									if (!west) {
										this.heading = 3;
									} else if (!north) {
										this.heading = 1;
									} else if (!east) {
										this.heading = 2;
									} else {
										this.heading = 0;
									}
									break;
								case 3:
									if (!north) {
										this.heading = 1;
									} else if (!east) {
										this.heading = 2;
									} else if (!south) {
										this.heading = 0;
									} else {
										this.heading = 3;
									}
									break;
							}
							this.idle = false;
						}
						break;
					// Spin: every 100 ms the heading goes down, left, up, right; moveTimer counts
					// down from the 2000 ms set in alignToTile.
					case 6:
						this.animTimer += delta;
						if (this.animTimer > 250) {
							this.animTimer -= 250;
							this.frame--;
							this.frame = (++this.frame) % 2;
							this.frame++;
						}

						this.phaseTimer += delta;
						if (this.phaseTimer > 100) {
							this.phaseTimer -= 100;

							switch (this.heading) {
								case 0:
									this.heading = 3;
									break;
								case 1:
									this.heading = 2;
									break;
								case 2:
									this.heading = 0;
									break;
								case 3:
									this.heading = 1;
									break;
							}
						}

						this.moveTimer -= delta;
						if (this.moveTimer < 0) {
							this.moveTimer = 0;
							this.idle = false;
						}
						break;
					// After 400 ms, if the target is still on a player's cell, that player's
					// tryUseToken is called. A message is shown only when it succeeds, the player
					// is not the active one and tokens remain. The chaser then enters the 1000 ms
					// pause of state 8 whatever the outcome.
					case 7:
						this.moveTimer += delta;
						if (this.moveTimer > 400) {
							this.moveTimer = 0;

							GridCursor[] players = this.maze.getPlayers();
							int px0 = players[0].getCol();
							int py0 = players[0].getRow();
							int px1 = players[1].getCol();
							int py1 = players[1].getRow();

							if (this.targetX == px0 && this.targetY == py0) {
								if (players[0].tryUseToken()) {
									if (0 != this.maze.getActivePlayer() && GridCursor.getTokens() > 0) {
										this.maze.showMessage(0);
									}
								}
							} else if (this.targetX == px1 && this.targetY == py1) {
								if (players[1].tryUseToken()) {
									if (1 != this.maze.getActivePlayer() && GridCursor.getTokens() > 0) {
										this.maze.showMessage(1);
									}
								}
							}

							this.state = 8;
							this.frame = 0;
						}
						break;
					case 8:
						this.moveTimer += delta;
						if (this.moveTimer > 1000) {
							this.moveTimer = 0;
							this.frame = 1;
							// After a 1000 ms pause, the chaser faces a random direction in 0 to
							// 3.
							this.heading = Math.abs(this.random.nextInt()) % 4;
							this.idle = false;
						}
						break;
				}
				break;
			}
			case TYPE_PATROLLER: {
				// Steps at 35 ms per pixel; state 1, a turn in place, ends at once.
				switch (this.state) {
					case 0:
						this.moveTimer += delta;
						if (this.moveTimer > 35) {
							this.moveTimer -= 35;

							switch (this.heading) {
								case 0:
									this.offsetY++;
									if (this.offsetY >= 0) this.idle = false;
									break;
								case 1:
									this.offsetY--;
									if (this.offsetY <= 0) this.idle = false;
									break;
								case 2:
									this.offsetX++;
									if (this.offsetX >= 0) this.idle = false;
									break;
								case 3:
									this.offsetX--;
									if (this.offsetX <= 0) this.idle = false;
									break;
							}
						}

						if (!this.idle) {
							this.offsetX = 0;
							this.offsetY = 0;
						}
						break;
					case 1:
						this.idle = false;
						break;
				}

				// Frame alternates 0 and 1 every 300 ms in every state.
				this.animTimer += delta;
				if (this.animTimer > 300) {
					this.animTimer -= 300;
					this.frame = (++this.frame) % 2;
				}
				break;
			}
			case TYPE_HUNTER: {
				switch (this.state) {
					case 0:
						this.moveTimer += delta;
						if (this.moveTimer > 35) {
							this.moveTimer -= 35;

							switch (this.heading) {
								case 0:
									this.offsetY++;
									if (this.offsetY >= 0) this.idle = false;
									break;
								case 1:
									this.offsetY--;
									if (this.offsetY <= 0) this.idle = false;
									break;
								case 2:
									this.offsetX++;
									if (this.offsetX >= 0) this.idle = false;
									break;
								case 3:
									this.offsetX--;
									if (this.offsetX <= 0) this.idle = false;
									break;
							}
						}

						// Arriving on a scanned target switches straight to state 2 without
						// releasing idle, so no new choice is made; reaching a random target only
						// ends the step.
						if (!this.idle) {
							this.offsetX = 0;
							this.offsetY = 0;

							if (this.tileX == this.targetX && this.tileY == this.targetY && !this.randomTarget) {
								this.idle = true;
								this.state = 2;
							}
						}

						this.animTimer += delta;
						if (this.animTimer > 170) {
							this.animTimer -= 170;
							this.frame = (++this.frame) % 2;
						}
						break;
					case 1:
						this.idle = false;
						this.stuckCount++;

						this.animTimer += delta;
						if (this.animTimer > 170) {
							this.animTimer -= 170;
							this.frame = (++this.frame) % 2;
						}
						break;
					// Frame toggles on every call here, not on a timer. After 2000 ms the maze
					// gets placeBaseTile at the actor's cell and sinking starts.
					case 2:
						this.frame = (++this.frame) % 2;

						this.moveTimer += delta;
						if (this.moveTimer > 2000) {
							this.moveTimer = 0;
							this.animTimer = 0;

							this.maze.placeBaseTile(this.tileX, this.tileY);

							this.state = 3;
						}
						break;
					case 3:
						// Sinks out of view, then leaves the area
						this.frame = (++this.frame) % 2;

						this.animTimer += delta;
						// bobOffset starts at 0 from reset, so a hunter 31 pixels tall is removed
						// on the 34th 50 ms tick, about 1700 ms into sinking.
						if (this.animTimer > 50) {
							this.animTimer -= 50;
							this.bobOffset++;
							// bobOffset grows one pixel every 50 ms. Once it passes frameHeight +
							// 2, the sprite is fully below the clip. The actor is then moved off
							// the grid and removed from the area using its index as the key.
							if (this.bobOffset > this.frameHeight + 2) {
								setPosition(-1, -1);
								this.area.removeActor(this.index);
								this.area.removeQueued();
							}
						}
						break;
					// A 1000 ms pause after a first target, animating every 170 ms.
					case 4:
						this.animTimer += delta;
						if (this.animTimer > 170) {
							this.animTimer -= 170;
							this.frame = (++this.frame) % 2;
						}

						this.moveTimer += delta;
						if (this.moveTimer > 1000) {
							this.moveTimer = 0;
							this.idle = false;
						}
						break;
				}
				break;
			}
		}
	}

	/**
	 * Screen position is the tile times (17, 13), plus the slide offset, minus the maze view, plus
	 * a per-kind anchor. Example: a chaser on tile (3,2) with view (0,0) and no offset is drawn at
	 * (-6 + 51, -21 + 26) = (45, 5).
	 */
	public void draw(Graphics g) {
		int offX = 0;
		int offY = 0;

		switch (this.kind) {
			case TYPE_WANDERER:
				offX = 1;
				offY = -4;
				break;
			case TYPE_CHASER:
				offX = -6;
				offY = -21;
				break;
			case TYPE_PATROLLER:
				offX = 0;
				offY = -15;
				break;
			case TYPE_HUNTER:
				offX = -3;
				offY = -24;
				break;
		}

		offX += this.tileX * 17 + this.offsetX - this.maze.getViewX();
		offY += this.tileY * 13 + this.offsetY - this.maze.getViewY();

		// Drawn only when some part overlaps the 176 by 182 pixel view.
		if (offX > -this.frameWidth && offX < 176 && offY > -this.frameHeight && offY < 182) {
			int clipOffset = 2;

			// clipOffset is bobOffset capped at 2. Once sinking starts, the clip stays put while
			// the image keeps sliding down, so the sprite disappears through the clip's bottom
			// edge.
			if (this.bobOffset < 2) {
				clipOffset = this.bobOffset;
			}

			int w = this.frameWidth;
			int h = this.frameHeight;
			int x = offX;
			int y = offY;

			// A sprite partly off the left edge gets a narrower clip starting at x 0, and the
			// bottom is cut at 182.
			if (x < 0) {
				w += x;
				x = 0;
			}

			if (y + h > 182) {
				h = 182 - y;
			}

			g.setClip(x, y + clipOffset, w, h);

			// The sprite sheet holds frames side by side and headings in rows
			x = offX - this.frame * this.frameWidth;
			y = offY;

			// Wanderers and chasers have one sheet row per heading, ordered like the heading
			// numbers.
			if (this.kind == TYPE_WANDERER || this.kind == TYPE_CHASER) {
				y -= this.heading * this.frameHeight;
			}

			g.drawImage(this.sprite, x, y + this.bobOffset, Graphics.TOP | Graphics.LEFT);
		}
	}
}
