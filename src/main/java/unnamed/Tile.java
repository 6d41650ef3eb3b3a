/*
 * Models one mahjong tile: its cell and layer, its face in unitType, the ids of neighbouring
 * tiles, and a state number that selects which animation paints and ticks. tick drives the current
 * state; when state 2, entered through queueState, ends, the tile goes inactive, scores through
 * GameScreen, clears its board lastPair slot and may trigger a level-end check. updateFree decides
 * from the neighbour lists whether the tile can be picked, and computeVisibility hides the face
 * once tiles above cover it. grid and player are read from GameScreen.instance when the object is
 * built, so that instance and its board must exist first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tile {

	/**
	 * Value 0 is rest; paintAt and tick switch on 0 to 6, and setState is the only path that
	 * restarts an animation.
	 */
	int state;

	private MahjongBoard grid = GameScreen.instance.board;

	private GameScreen player = GameScreen.instance;

	private Cell bodyAnim;

	private Cell walkAnim;

	private Cell[] dirAnims;

	private Cell deathAnim;

	int cellX;

	int cellY;

	int layer;

	int homeX;

	int homeY;

	int delay;

	int startX;

	int startY;

	int targetX;

	int targetY;

	int curX;

	int curY;

	int stepX;

	int stepY;

	int[][] path;

	int pathIndex;

	boolean arrived;

	/**
	 * Ids index the board's tiles and negative entries are empty slots; upIds feed updateFree and
	 * computeVisibility, and downIds are re-checked by queueState.
	 */
	short[] frontIds;

	short[] backIds;

	short[] upIds;

	short[] downIds;

	byte frontCount;

	byte backCount;

	byte upCount;

	byte downCount;

	int unitType;

	private boolean free;

	protected boolean active;

	protected boolean hinted;

	protected boolean frozen;

	protected boolean finishing;

	protected boolean visible;

	protected short homeId;

	protected boolean solid;

	protected short index;

	private boolean idle;

	/**
	 * Set by queueState and read when state 2 ends: 1 returns to state 0 without scoring, and 2
	 * skips the level-end check.
	 */
	private int pending;

	/**
	 * Holds the copy saved by linkTo until state 5 ends.
	 */
	private Tile linkedActor;

	private int ticks;

	public Tile(int type) {

		this.solid = true;

		unitType = type;
		initialize();

	}

	public Tile(int layer, int cellX, int cellY, int kind) {

		this.solid = true;

		this.layer = layer;
		this.cellX = cellX;
		this.cellY = cellY;

		index = (short) kind;
		unitType = -1;
		initialize();

	}

	private final void initialize() {

		bodyAnim = GameScreen.tileSprites[1];
		walkAnim = GameScreen.getTile((short) 0);
		walkAnim.setLoop(false);

		// both directions share the walk animation
		dirAnims = new Cell[2];
		dirAnims[0] = walkAnim;
		dirAnims[1] = walkAnim;
		// Both entries are the same Cell, so states 3 and 4 play the same frames, and setFrame
		// through either one resets both.
		dirAnims[0].setLoop(false);
		dirAnims[1].setLoop(false);

		deathAnim = GameScreen.getTile((short) 2);
		deathAnim.setLoop(false);

		idle = false;

		activate();
		hinted = false;
		frozen = false;
		homeId = -1;
		// Fills homeX and homeY so the tile has a position before its first paint.
		updateScreenPosition();

		visible = true;

	}

	/**
	 * Recomputes the cached free value, which drawMode reads without recomputing.
	 */
	protected final void prepare() {
		activate();
		updateFree();
	}

	/**
	 * Position is recomputed on every paint, so changes to player offsets take effect on the next
	 * frame.
	 */
	protected final void paint(Graphics g) {
		updateScreenPosition();
		paintAt(g, homeX, homeY);
	}

	protected final void paintAt(Graphics g, int x, int y) {

		int frame = drawMode();

		// States 3 and 4 draw their overlay after the body, so it sits on top.
		switch (state) {
		case 0:
			drawSprite(g, x, y, frame);
			return;
		case 1:
			((Cell) null).draw(g, x, y);

			return;
		case 2:
			walkAnim.draw(g, x, y);
			return;
		case 3:
			drawSprite(g, x, y, frame);
			dirAnims[0].draw(g, x, y);

			return;
		case 4:
			drawSprite(g, x, y, frame);
			dirAnims[1].draw(g, x, y);

			return;
		case 5:
			deathAnim.draw(g, x, y);
			return;
		case 6:
			drawSprite(g, x, y, frame);
			return;
		default:
			return;
		}

	}

	protected final void tick() {

		int cmd;

		// The comparison uses the old value; at Integer.MAX_VALUE the increment wraps and is
		// replaced by 0.
		if (ticks++ >= Integer.MAX_VALUE) {
			ticks = 0;
		}

		switch (state) {
		case 0:
			if (finishing)
				((Cell) null).advance();
			break;
		case 1:
			if (((Cell) null).isFinished()) {
				unitType = 0;
				setState(0);
			} else {
				((Cell) null).advance();
			}
			break;
		case 2:
			// Finishing is handled on the tick after the last advance.
			if (walkAnim.isFinished()) {

				// Once inactive, the tile no longer blocks neighbours in updateFree.
				active = false;

				if (pending == 1) {
					setState(0);
				} else {

					if (grid.lastPair[0] == this) {

						grid.lastPair[0] = null;

						// unitType below 80 scores 1, 80 to 99 scores 10, and 100 or more scores
						// 5; for example, 85 scores 10.
						if (isLightUnit()) {
							player.addScore(1, this);
						} else if (isHeavyUnit()) {
							player.addScore(10, this);
						} else {
							player.addScore(5, this);
						}

					} else if (grid.lastPair[1] == this) {

						grid.lastPair[1] = null;

						if (isLightUnit()) {
							player.addScore(1, this);
						} else if (isHeavyUnit()) {
							player.addScore(10, this);
						} else {
							player.addScore(5, this);
						}

					}

					player.onTileTouched(this);

					// The level-end check runs only when the board selection is empty and pending
					// is not 2.
					if (pending != 2 && grid.isSelectionEmpty()) {
						grid.updateCounts();
						player.checkLevelEnd();
					}
				}
			}
			// advance still runs after the finish; at its last frame a non-looping Cell only sets
			// finished again.
			walkAnim.advance();
			break;
		case 3:
		case 4:
			cmd = 0;
			if (state == 4) {
				cmd = 1;
			}

			if (!dirAnims[cmd].isFinished())
				dirAnims[cmd].advance();
			else {
				setState(0);
			}
			break;
		case 5:
			if (deathAnim.isFinished()) {

				if (linkedActor != null) {
					// Restores the copy that linkTo saved, then drops it.
					MahjongBoard.copyTileInto(linkedActor, this);
					linkedActor = null;
				}

				setState(0);
			} else {
				deathAnim.advance();
			}
			break;
		case 6:
			// State 6 lasts exactly one tick.
			setState(0);
			break;
		}

	}

	protected final void halt() {
		setState(5);
	}

	private void updateScreenPosition() {
		// A column is 7 px, a row 8 px, and each layer shifts both up and left by cellStep; with
		// offsets 0 and cellStep 4, cell (3,2) on layer 1 gives (17,12).
		homeX = player.offsetX + cellX * 7 - layer * GameScreen.cellStep;
		homeY = player.offsetY + (cellY << 3) - layer * GameScreen.cellStep;
	}

	/**
	 * Must stay in step with the homeY formula in updateScreenPosition.
	 */
	public static final int screenYFor(int cellY, int layer) {
		return GameScreen.instance.offsetY + (cellY << 3) - (layer * GameScreen.cellStep);
	}

	protected final void setState(int newState) {

		// Re-entering the current state does not restart its animation.
		if (state == newState) {
			return;
		}

		switch (newState) {
		case 0:
		default:
			break;
		case 1:

			activate();
			((Cell) null).setLoop(false);
			((Cell) null).setFrame(0);
			break;
		case 2:

			walkAnim.setLoop(false);
			walkAnim.setFrame(0);
			break;
		case 3:
			dirAnims[0].setFrame(0);
			break;
		case 4:
			dirAnims[1].setFrame(0);
			break;
		case 5:
			deathAnim.setFrame(0);
			break;
		}

		// The state is assigned after the switch, so the animation has already been rewound when
		// tick first sees it.
		state = newState;

	}

	protected final void linkTo(Tile target) {
		// linkedActor keeps MahjongBoard.copyTile(this), and copyTileInto(target, this) follows;
		// when state 5 ends, copyTileInto(linkedActor, this) is called.
		linkedActor = MahjongBoard.copyTile(this);

		MahjongBoard.copyTileInto(target, this);
	}

	protected final int typeCode() {

		// The first matching predicate wins, in the order circle, character, bamboo, wind, honor,
		// dragon; no match gives -1.
		int t = -1;

		if (MahjongBoard.isCircle(unitType)) {
			t = 1;
		} else if (MahjongBoard.isCharacter(unitType)) {
			t = 3;
		} else if (MahjongBoard.isBamboo(unitType)) {
			t = 2;
		} else if (MahjongBoard.isWind(unitType)) {
			t = 4;
		} else if (MahjongBoard.isHonor(unitType)) {
			t = 5;
		} else if (MahjongBoard.isDragon(unitType)) {
			t = 6;
		}

		return t;
	}

	protected final void activate() {
		active = true;
	}

	protected final void deactivate() {
		active = false;
	}

	protected final void resolveCommand() {
		int cmd;

		// pending 0 while playing, otherwise 1, which ends state 2 without scoring.
		if (player.isPlaying()) {
			cmd = 0;
			queueState(cmd);
		} else {
			cmd = 1;
			queueState(cmd);
		}

	}

	protected final void queueState(int newState) {

		pending = newState;

		// pending is stored even when the tile is inactive or already in state 2, where nothing
		// else changes.
		if (state != 2 && active) {

			// Clearing solid first lets computeVisibility on the tiles below stop counting this
			// tile as covering them.
			solid = false;

			grid.dirty = true;

			short id;
			Tile neighbor;
			int i = downIds.length - 1;
			while (i >= 0) {
				id = downIds[i];
				if (id >= 0) {
					neighbor = MahjongBoard.getTile(id);
					if (neighbor != null)
						neighbor.computeVisibility();
				}
				i--;
			}

			setState(2);
		}

	}

	protected final boolean isFree() {
		updateFree();
		return free;
	}

	protected final boolean isActive() {
		return active;
	}

	protected final boolean canMove() {
		// Needs free to be true, which updateFree sets only when no upIds tile is active
		// and one side is clear.
		if (isFree() && isActive() && !hasState()) {
			return true;
		}
		return false;
	}

	protected final void reset() {
		hinted = false;
		frozen = false;
		finishing = false;
		homeId = -1;
		setState(0);
	}

	/**
	 * Checks run in priority order: selected pair gives 1, hinted gives 2, current selection
	 * gives 3 or 4, unitType 42 gives 6, and anything else gives 0. The cached free value is
	 * used without recomputing it.
	 */
	public final int drawMode() {

		short[] selected = grid.selected;

		if (index == selected[0] || index == selected[1])
			return 1;
		if (hinted)
			return 2;
		if (index == player.selectedIndex) {
			return free ? 3 : 4;
		} else if (unitType == 42) {
			return 6;
		} else {
			return 0;
		}
	}

	/**
	 * An inactive tile keeps its last value, and frozen forces false. Otherwise the result is true
	 * when no upIds tile is active and either every frontIds tile or every backIds tile is
	 * inactive. Negative ids are empty slots.
	 */
	protected final void updateFree() {

		int i = 0;
		int dir = i;

		// An inactive tile returns before the frozen check, so free stays unchanged.
		if (!isActive()) {
			return;
		} else if (frozen) {
			free = false;
			return;
		}

		Tile[] mapData = grid.getTiles();

		short id;

		for (i = upIds.length - 1; i >= 0; i--) {
			id = upIds[i];
			if (id >= 0 && (mapData[id]).isActive()) {
				free = false;
				return;
			}
		}

		// dir 1 means the side is clear; frontIds {-1, 7} with tile 7 active gives 0, so backIds
		// decides, and an empty list counts as clear.
		dir = 1;
		for (i = frontIds.length - 1; i >= 0; i--) {
			id = frontIds[i];
			if (id >= 0 && (mapData[id]).isActive()) {
				dir = 0;
			}
		}
		if (dir != 0) {
			free = true;
			return;
		}

		dir = 1;
		for (i = backIds.length - 1; i >= 0; i--) {
			id = backIds[i];
			if (id >= 0 && (mapData[id]).isActive()) {
				dir = 0;
			}
		}
		if (dir != 0) {
			free = true;
			return;
		}

		free = false;
	}

	private final void drawSprite(Graphics g, int x, int y, int frame) {

		int dy;
		int dx;
		int offset;

		// The frame is set right before the draw so the drawMode value applies to this tile.
		bodyAnim.setFrame(frame);
		bodyAnim.draw(g, x, y);

		// A hidden tile draws only its body, with no face.
		if (!visible)
			return;

		offset = unitType;
		dy = y + 1;
		dx = x + 2;

		// tile faces sit side by side in one image, 13 px apart
		g.setClip(dx, dy, 13, 16);
		// Faces sit 13 px apart, so unitType 3 shifts the image 39 px left and its fourth face
		// lands in the 13 by 16 clip.
		g.drawImage(GameScreen.tileImage, dx - offset * 13, dy, 0);

		// Restores the full-canvas clip for later drawing.
		GameCanvas.clipToCanvas(g);

	}

	protected final void moveTo(int x, int y) {
		curX = x;
		curY = y;
	}

	protected final void setHome(int x, int y) {
		targetX = x;
		targetY = y;
	}

	protected final void setCurrent(int x, int y) {

		// Marks the movement as not yet arrived at its new start.
		arrived = false;

		startX = x;
		startY = y;

		moveTo(x, y);
	}

	protected final boolean hasState() {
		if (state == 0) {
			return false;
		} else {
			return true;
		}
	}

	protected final boolean isLightUnit() {
		if (unitType < 80) {
			return true;
		}
		return false;
	}

	private boolean isHeavyUnit() {
		if (unitType >= 80 && unitType < 100) {
			return true;
		}
		return false;
	}

	/**
	 * Marks each quadrant covered by an active, solid tile in upIds. A tile in the same cell
	 * covers all four quadrants, and one in the same column or row covers two. visible turns false
	 * as soon as all four are covered, and the loop then stops.
	 */
	protected final void computeVisibility() {

		Tile other;
		int bottomRight;
		int bottomLeft;
		int topRight;
		int topLeft;
		int i;

		bottomRight = 0;
		bottomLeft = 0;
		topRight = 0;
		topLeft = 0;

		short id;
		// Starting from true means an empty upIds leaves the face shown.
		visible = true;
		i = upIds.length - 1;

		loop: while (true) {
			if (i >= 0) {
				id = upIds[i];
				if (id >= 0) {

					other = MahjongBoard.getTile(id);

					if (!other.isActive() || !other.solid)
						;
					else if (other.cellX > cellX) {
						if (other.cellY > cellY) {
							bottomRight = 1;
						} else if (other.cellY < cellY) {
							bottomLeft = 1;
						} else {
							bottomRight = 1;
							bottomLeft = 1;
						}
					} else if (other.cellX < cellX) {
						if (other.cellY > cellY) {
							topRight = 1;
						} else if (other.cellY < cellY) {
							topLeft = 1;
						} else {
							topRight = 1;
							topLeft = 1;
						}
					} else {
						if (other.cellY > cellY) {
							topRight = 1;
							bottomRight = 1;
						} else if (other.cellY < cellY) {
							topLeft = 1;
							bottomLeft = 1;
						} else {
							topRight = 1;
							topLeft = 1;
							bottomRight = 1;
							bottomLeft = 1;
						}
					}

					if ((topRight & topLeft & bottomRight & bottomLeft) != 0) {
						visible = false;
						break loop;
					}
				}
				i--;
			} else {
				break loop;
			}
		}

	}

}
