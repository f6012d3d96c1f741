package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite
{
	public static final int[][] BASE_TABLE;
	public static final int[][] EXTRA_TABLE;
	public static final int[][] slotTable;
	public static final int[][] GROUP_TABLE;
	public static final int[][] ENTRY_TABLE;
	public static final int[][] RANGE_TABLE;
	public static final int[][] LAYOUT_TABLE;
	public static final int[][] MAP_TABLE;
	public static final int[][] WORLD_TABLE;
	private static final int[] ORDER;
	private static final int[][] PAIR_TABLE;
	public static final boolean[] solidFlags;
	public int[][] cells;
	private static AnimatedSprite activeMenu;
	private static AnimatedSprite activeConfig;
	private static int[] sharedValues;
	private static AnimatedSprite currentGame;
	private static String[] labels;
	private static int[] valueBuffer;
	private static int[] indexBuffer;
	private static int[] rowBuffer;
	private static int[] columnBuffer;
	private static int[] tempBuffer;
	private static int storedValue;
	public static int globalState;
	public static int pendingCount;
	public static AnimatedSprite[] sprites;
	public static int startTick;
	public static int menuState;
	public static int flagBits;
	public static int gameMode;
	public static AnimatedSprite selectedSprite;
	public static boolean busy;
	public static int lastIndex;
	public static int rowCount;
	public static int hudHeight;
	public static int topOffset;
	public static AnimatedSprite[] activeSprites;
	public static int mapOffsetX;
	public static int mapOffsetY;
	public static int worldIndex;
	public static int originX;
	public static int originY;
	public static AnimatedSprite[] enemyTemplates;
	public static int cursorMax;
	public static int sectionCount;
	public static int activeSection;
	public static Vector messages;
	public static int currentNode;
	public static int defaultIndex;
	public static int stepCount;
	public static int levelCount;
	public static int bonusCount;
	public static boolean cameraLocked;
	public static AnimatedSprite current;
	public static int[] pendingPath;
	public static int pendingState;
	public static int tileHeight;
	public static int tileWidth;
	public static int pathOffsetX;
	public static int pathOffsetY;
	public boolean shown;
	public boolean active2;
	public boolean locked;
	public boolean marked;
	public boolean[] states;
	public boolean paused;
	public int[] pathPoints;
	public int anchorY;
	public boolean attacking;
	public boolean attackDone;
	public int anchorX;
	public boolean drawn;
	public boolean flipped;
	public boolean held;
	public int[] offsets;
	private short frameIndex4;
	private short marginTop;
	private short marginRight;
	private short marginBottom;
	private short anchorLeft;
	private short anchorTop;
	private int holdTicks;
	private AnimatedSprite[] children2;
	private short[] frameData;
	public int cellWidth;
	public int mapHeight;
	public int fuel;
	public boolean canExit;
	public int scrollX;
	public int cellHeight;
	public short[] frameList;
	public boolean dirty;
	public short[] frameHeight;
	public short[] childIds;
	public int accelRate;
	public int baseSize;
	public int animDelay;
	public int charWidth;
	public int alternateAnim;
	public int bonusPoints2;
	public boolean finishedRace;
	public String[] texts;
	public UnitAgent[] allyUnits;
	public short[] cellOffsets;
	public UnitAgent[] buttonsB;
	public UnitAgent[] activeSprites2;
	public AnimatedSprite focusedChild;
	public boolean hitFlag;
	public int slotIndex;
	public boolean active;
	public int angle;
	public int animFrame;
	public int animIndex;
	public int actionCount;
	public int[] bodyPos;
	public int[] bodyVel;
	public int hitSegment;
	public int bottomIndex;
	public int[][] bounds;
	public boolean debugDraw;
	public Animation player;
	// each method compares one of these with Guard.codes and does nothing on a mismatch
	public static int guardCode0 = 37456;
	public static int guardCode1 = 58945;
	public static int guardCode2 = 40011;
	public static int guardCode3 = 14934;
	public static int guardCode4 = 7519;
	public static int guardCode5 = 40011;
	public static int guardCode6 = 13553;
	public static int guardCode7 = 9271;

	public void showIntro()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		setEnd(33, 0);
		setStart(34, 22);
		setEdgeValues(getSelectedHeight(), -1, 1 << 13);
		addPoint(1010, 535);
		if(isNodeFlagged(1, 3))
		{
			addPoint(1011, 535);
		}
		if(isNodeFlagged(2, 3))
		{
			addPoint(1012, 535);
		}
		clearCommands();
	}

	public void showRoster()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		setEnd(33, 0);
		setStart(34, 22);
		setEdgeValues(getSelectedHeight(), -1, 1 << 13);
		// countNodesAhead is called again on every pass of the loop.
		for (int i = 1; i <= countNodesAhead(); i++)
		{
			addPoint(getNodeAttribute(i), 534);
		}
		clearCommands();
	}

	public void showStats()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		setEnd(33, 0);
		setStart(34, 18);
		setEdgeValues(getItemCount(), -1, 1 << 13);
		for (int i = 1; i <= countSectionsOfType(); i++)
		{
			addPoint(164, 529);
		}
		clearCommands();
	}

	public void showBanner()
	{
		if (guardCode6 != Guard.codes[6])
		{
			return;
		}
		setEnd(48, 40);
		setStart(34, 22);
		setEdgeValues(getSelectedHeight(), 1013, 1 << 13);
		clearCommands();
	}

	public void refreshDisplay()
	{
		if (guardCode5 != Guard.codes[5])
		{
			return;
		}
		MainGameCanvas.setHudIds(mapHeight, cellHeight);
		MainGameCanvas.clearKeyFlags();
	}

	public void loadViewport()
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		mapHeight = MainGameCanvas.hudLeftId;
		cellHeight = MainGameCanvas.hudRightId;
	}

	private void buildMenu()
	{
		if (guardCode2 != Guard.codes[2])
		{
			return;
		}
		int hudId = 1000;
		activeMenu = null;
		activeMenu = new Animation();
		activeMenu.setAnimation(alternateAnim, -1, -1);
		// The 294 HUD id is used only for a solid animation other than the default one.
		if (solidFlags[alternateAnim] && defaultIndex != alternateAnim)
		{
			hudId = 294;
		}

		MainGameCanvas.setHudIds(hudId, 34);
	}

	public static int columnPixelX(int cell, int index)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return 0;
		}
		// Cell -2 means raw coordinates stored as x,y pairs in pointKinds, already in pixels, so
		// no tile scaling applies.
		if (cell != -2)
		{
			return current.scaledCellX(cell, index) * tileWidth;
		}

		return current.pointKinds[index * 2];
	}

	public static int rowPixelY(int cell, int index)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return 0;
		}
		// Cell -2 reads the y half of the raw pair in pointKinds.
		if (cell == -2)
		{
			return current.pointKinds[index * 2 + 1];
		}

		return current.scaledCellY(cell, index) * tileHeight;
	}

	public static int previousIndex(int cell,int index)
	{
		if (guardCode7 != Guard.codes[7])
		{
			return 0;
		}
		int count=getTypeOf(findIndex(cell));
		// Wraps backward: the step before 0 is count - 1.
		if(index-1>=0)return index-1;
		else return count-1;
	}

	public final int centerX()
	{
		if (guardCode7 != Guard.codes[7])
		{
			return 0;
		}
		// The midpoint of bodyPos and bodyVel. The shift rounds down, also for negative sums.
		return (this.bodyVel[0] + this.bodyPos[0]) >> 1;
	}

	public int xAt(int base, int index)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return 0;
		}
		return base + this.childIds[index];
	}

	public int packedValueAt(int base, int index)
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		int pos = base + index * 2 + 2;
		// two-bit values kept in the top bits of two consecutive entries
		return (this.frameData[pos] & 49152) >> 14 | (this.frameData[pos + 1] & 49152) >> 12;
	}

	public int scaledCellX(int base, int index)
	{
		if (guardCode3 != Guard.codes[3])
		{
			return 0;
		}
		// The low 14 bits hold the cell number, and adding half a cell gives the cell's centre.
		// Cell 3 with cellWidth 16 gives 48 + 8 = 56.
		return (this.frameData[base + index * 2 + 2] & 16383) * this.cellWidth + (this.cellWidth >> 1);
	}

	public int scaledCellY(int base, int index)
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		// Same layout as scaledCellX, using the odd entry of each pair for the row.
		return (this.frameData[base + index * 2 + 3] & 16383) * this.cellHeight + (this.cellHeight >> 1);
	}

	public AnimatedSprite(boolean first, boolean second)
	{
		this(false, false, false);
		hitSegment = -1;
		bottomIndex = -1;
		cellWidth = -1;
		scrollX = -1;
	}

	public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth)
	{
		this(false, false, false, false, false);
	}

	public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth)
	{
		this(false, false, false, false, false, false, false, false);
		// For screenHeight 320 this gives accelRate 9 and a range of 48 to 272, i.e. 15% to 85% of
		// the height.
		accelRate = MainGameCanvas.screenHeight / 40 + 1;
		baseSize = MainGameCanvas.centerX;
		setRange(MainGameCanvas.screenHeight * 3 / 20, MainGameCanvas.screenHeight * 17 / 20);
		// charWidth is how many 'W' glyphs fit across the screen. It relies on drawChar returning
		// the glyph width when given a null Graphics.
		charWidth = MainGameCanvas.screenWidth / MainGameCanvas.drawChar((Graphics)null, 'W', 0, 0);
	}

	public AnimatedSprite(boolean first, boolean second, boolean third){}

	public AnimatedSprite(int mode, int flags)
	{
		this(false, false);
		mapHeight = 41;
		cellHeight = 1000;
		pendingState = -1;
		gameMode = mode;
		flagBits = flags;
		// Running this constructor assigns a fresh instance to the static current.
		new AnimatedSprite(false, false, false, false, false, false, false, false, false);
	}

	private static void spawnDust(int x, int y)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return;
		}
		addToQueue("dust", x, y, 0, 0, 0, 0, 0);

	}
	private static void spawnDustBurst(int x,int y)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		addToQueue("dust", x, y, 0, 0, 0, 0, 0);
	}

	private static void setOffsets(int x, int y)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		addToQueue("sparks", x, y, 0, 0, 0, 0, 0);
	}

	public static void finishLevel(int x,int y)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return;
		}
		drawTimerText(x, y);
		MainGameCanvas.setDialogOpen(true);
		MainGameCanvas.setHudIds(33, 1000);
		MainGameCanvas.setTimerActive(false);
	}

	public static int rowOfCell(int cell, int index)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return 0;
		}
		return pixelToRow(rowPixelY(cell, index));
	}

	public static int columnOfCell(int cell, int index)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return 0;
		}
		return pixelToColumn(columnPixelX(cell, index));
	}

	public final int distanceToCellSq(int cell, int index)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return 0;
		}
		cell = findIndex(cell);
		int deltaCol = (columnPixelX(cell, index) / tileWidth);
		int deltaRow = (rowPixelY(cell, index) / tileHeight);

		int curCol = centerX() / tileWidth;
		int curRow = centerY() / tileHeight;

		// This is the squared distance in whole tiles, with no square root. 3 columns and 4 rows
		// apart gives 25.
		return (curCol - deltaCol) * (curCol - deltaCol) + (curRow - deltaRow) * (curRow - deltaRow);
	}

	public final void checkCellReached(int cell, int index)
	{
		if (guardCode5 != Guard.codes[5])
		{
			return;
		}
		cell = findIndex(cell);

		// active2 is set only once the centre is at or above the target row, i.e. a smaller y. It
		// is never cleared here.
		if (cell != -1 && (this.centerY() <= rowPixelY(cell, index)))
		{
			this.active2 = true;
		}
	}

	private static void applyPendingPath(AnimatedSprite sprite)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		if (pendingPath != null)
		{
			// Nothing happens until setPendingPath has stored a path.
			sprite.setPoints(pendingPath, pathOffsetY, pathOffsetX, -1);
		}
	}

	public static void registerSprite(AnimatedSprite sprite)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return;
		}
		if (messages == null)
		{
			messages = new Vector();
		}

		// A sprite is added at most once. The vector is created on first use.
		if (!messages.contains(sprite))
		{
			messages.addElement(sprite);
		}
	}

	public static int currentLevelHighNibble()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return 0;
		}
		int[][] table;
		int index;

		if (gameMode != 1)
		{
			table = slotTable;
			index = currentNode;
		}
		else
		{
			table = slotTable;
			index = cursorMax;
		}

		// Column 5 packs two 4-bit values. 0x5A gives 5 here and 10 in currentLevelLowNibble. Both
		// branches read slotTable; only the row index differs by mode.
		return (table[index][5] & 240) >> 4;
	}

	public static int currentLevelLowNibble()
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		int[][] table;
		int index;

		if (gameMode != 1)
		{
			table = slotTable;
			index = currentNode;
		}
		else
		{
			table = slotTable;
			index = cursorMax;
		}

		return table[index][5] & 15;
	}

	public void paintChild(Graphics g)
	{
		if (guardCode7 != Guard.codes[7])
		{
			return;
		}
		if (this.charWidth >= 0)
		{
			if (this.animIndex < 0)
			{
				this.animIndex = 0;
			}

			int frame = this.currentFrame();
			if (frame >= 0)
			{
				this.focusedChild.drawFrameAt(g, frame, this.anchorX, this.anchorY, false);
			}
		}
	}

	private void selectFirstEnabled(UnitAgent[] sprites)
	{
		if (guardCode0 != Guard.codes[0])
		{
			return;
		}
		if (sprites != null)
		{
			// The search resumes after the last slot holding the focused child. It starts at 0
			// when that child is absent, and it does not wrap around.
			int start = 0;
			if (this.focusedChild != null)
			{
				for (int i = 0; i < sprites.length; i++)
				{
					if (sprites[i] == this.focusedChild)
					{
						start = i + 1;
					}
				}
			}

			// Focus is cleared first so that it stays null when no later unit has a target.
			this.focusedChild = null;

			while (start < sprites.length)
			{
				if (sprites[start].hasTarget())
				{
					this.focusedChild = sprites[start];
					break;
				}

				start++;
			}
		}
		else
		{
			this.focusedChild = null;
		}
	}

	public static void paintCounter(Graphics g, int counterY, int valueY, int middleX)
	{
		if (guardCode7 != Guard.codes[7])
		{
			return;
		}
		if (activeConfig != null)
		{
			if (middleX == -1)
			{
				middleX = MainGameCanvas.screenWidth >> 1;
			}

			// Both frames are centred on middleX using the width of frame 1. Passing -1 for a y
			// skips that frame.
			int frameX = middleX - (activeConfig.getCellOffset(1) >> 1);

			if (counterY != -1)
			{
				int counterX = counterY - (activeConfig.getFrameHeight(1) >> 1);
				activeConfig.drawFrameAt(g, 1, frameX, counterX, false);
			}

			if (valueY != -1)
			{
				int valueTop = valueY - (activeConfig.getFrameHeight(2) >> 1);
				activeConfig.drawFrameAt(g, 2, frameX, valueTop, false);
			}
		}
	}

	public static void paintValueCentered(Graphics g, int margin, int middleY)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		if (activeConfig != null)
		{
			if (middleY == -1)
			{
				middleY = MainGameCanvas.screenHeight >> 1;
			}

			int frameY = middleY - (activeConfig.getFrameHeight(0) >> 1);
			activeConfig.drawFrameAt(g, 3, margin, frameY, false);
			// Frame 3 sits margin pixels from the left edge, and frame 0 is right-aligned margin
			// pixels from the right edge.
			activeConfig.drawFrameAt(g, 0, MainGameCanvas.screenWidth - margin - activeConfig.getCellOffset(0), frameY, false);
		}
	}

	public final void drawWheels(Graphics g, int x, int y)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		final AnimatedSprite slotSprite = MainGameCanvas.slotSprites[this.slotIndex];
		if (slotSprite != null)
		{
			int frame = this.angle;
			slotSprite.drawFrameAt(g, frame, x, y, false);
			if (animFrame > 0)
			{
				if (MainGameCanvas.slotTimer[this.slotIndex] > 0)
				{
					// The overlay frame sits slotAmmo * animFrame frames after the base angle
					// frame. It is drawn only while the slot timer runs.
					slotSprite.drawFrameAt(g, frame + MainGameCanvas.slotAmmo[this.slotIndex] * this.animFrame, x, y, false);
				}
			}
		}
	}

	public static void resetCursor()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		if (current != null)
		{
			current.refreshTiles(true, false);
		}
	}

	public static int currentItemWidth()
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		if (currentEntryKind() == 0)
		{
			return currentTemplate().charWidth;
		}

		return -1;
	}

	public static int bonusTypeAtLevel()
	{
		if (guardCode4 != Guard.codes[4])
		{
			return 0;
		}
		if (slotTable[currentNode][0] == 2)
		{
			return slotTable[currentNode][1];
		}
		return -1;
	}

	public static int nextBonusLevel()
	{
		if (guardCode3 != Guard.codes[3])
		{
			return 0;
		}
		// The last table entry has no successor and returns -1. Otherwise the next entry qualifies
		// only when its kind is 2 and its param is 2, 4 or 6.
		if (currentNode != (slotTable.length - 1))
		{
			if (slotTable[currentNode + 1][0] == 2)
			{
				if (slotTable[currentNode + 1][1] == 2 || slotTable[currentNode + 1][1] == 4 || slotTable[currentNode + 1][1] == 6)
				{
					return currentNode + 1;
				}
			}
		}
		return -1;
	}

	public static AnimatedSprite currentTemplate()
	{
		if (guardCode7 != Guard.codes[7])
		{
			return null;
		}
		// This yields null unless the current entry kind is 0. Mode 3 reads enemyTemplates; the
		// other modes read activeSprites.
		if (gameMode == 1 && AnimatedSprite.currentEntryKind() == 0)
		{
			int index = slotTable[cursorMax][3];
			return activeSprites[index];
		}
		else if (gameMode == 2 && AnimatedSprite.currentEntryKind() == 0)
		{
			int index = slotTable[currentNode][3];
			return activeSprites[index];
		}
		else if (gameMode == 3 && AnimatedSprite.currentEntryKind() == 0)
		{
			int index = WORLD_TABLE[worldIndex][3];
			return enemyTemplates[index];
		}

		return null;
	}

	public static int currentEntryKind()
	{
		if (guardCode4 != Guard.codes[4])
		{
			return 0;
		}
		// This returns -1 when the mode is not 1-3 or its index is out of range. Callers treat
		// only 0 as a usable entry.
		if (gameMode == 1 && cursorMax >= 0 && cursorMax < slotTable.length)
		{
			return slotTable[cursorMax][0];
		}
		else if (gameMode == 2 && currentNode >= 0 && currentNode < slotTable.length)
		{
			return slotTable[currentNode][0];
		}
		else
		{
			return gameMode == 3 && worldIndex >= 0 && worldIndex < WORLD_TABLE.length ? WORLD_TABLE[worldIndex][0] : -1;
		}
	}

	public static int currentEntryParam()
	{
		if (guardCode2 != Guard.codes[2])
		{
			return 0;
		}
		if (gameMode == 1 && AnimatedSprite.currentEntryKind() == 0)
		{
			return slotTable[cursorMax][1];
		}
		else if (gameMode == 2 && AnimatedSprite.currentEntryKind() == 0)
		{
			return slotTable[currentNode][1];
		}
		else
		{
			return gameMode == 3 && AnimatedSprite.currentEntryKind() == 0 ? WORLD_TABLE[worldIndex][1] : -1;
		}
	}

	public static int currentEntryAnim()
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		int itemWidth = currentItemWidth();
		if (gameMode == 1)
		{
			return slotTable[cursorMax][4];
		}
		else if (gameMode == 2)
		{
			// In mode 2 the table value is used only for an item width of 2. Mode 3 uses it only
			// for width 10.
			return itemWidth == 2 ? slotTable[currentNode][4] : getItemCount();
		}
		else
		{
			if (gameMode == 3)
			{
				if (itemWidth == 10)
				{
					return WORLD_TABLE[worldIndex][4];
				}
				else
				{
					return getSelectedHeight();
				}
			}

			return -1;
		}
	}

	private static int rollFlip(int flag)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return 0;
		}
		if (flag == 3)
		{
			// Flag 3 alternates every half of a 333-tick cycle: remainders 0-166 give 0 and
			// 167-332 give 2. Elapsed 500 gives 167 * 2 = 334, so 2.
			return MainGameCanvas.getElapsedTime() % 333 * 2 >= 333 ? 2 : 0;
		}
		else
		{
			return flag;
		}
	}

	public static int getStep(int cell, int index)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return 0;
		}
		cell = getTypeOf(findIndex(cell));
		// Wraps forward: the step after count - 1 is 0.
		return index + 1 >= cell ? 0 : index + 1;
	}

	public final int centerY()
	{
		if (guardCode7 != Guard.codes[7])
		{
			return 0;
		}
		return (this.bodyVel[1] + this.bodyPos[1]) >> 1;
	}

	public final void setDelay(int delay)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		// holdTicks is an absolute time, elapsed time plus delay, not a countdown.
		this.holdTicks = MainGameCanvas.getElapsedTime() + delay;
		this.canExit = true;
	}

	private final int getPointX(int index)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return 0;
		}
		// Each angle owns six consecutive entries in the slot path table.
		return MainGameCanvas.slotPaths[this.slotIndex][this.angle * 6 + index];
	}

	private final int getPointY(int index)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return 0;
		}
		return MainGameCanvas.slotBuffers[this.slotIndex][this.angle * 6 + index];
	}

	public int getFrameHeight(int index)
	{
		if (guardCode7 != Guard.codes[7])
		{
			return 0;
		}
		return this.frameHeight[index];
	}

	public int getCellOffset(int index)
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		return this.cellOffsets[index];
	}

	public AnimatedSprite getChild(int index)
	{
		if (guardCode5 != Guard.codes[5])
		{
			return null;
		}
		return this.children2[index];
	}

	public int getCharWidth()
	{
		if (guardCode2 != Guard.codes[2])
		{
			return 0;
		}
		return this.charWidth;
	}

	public int getScrollStep()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return 0;
		}
		return this.animDelay;
	}

	public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh, boolean eighth, boolean ninth)
	{
		current = new AnimatedSprite(false, false, false, false);
	}

	public static void recordStartTime()
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		startTick = MainGameCanvas.getElapsedTime();
	}

	public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh, boolean eighth, boolean ninth, boolean tenth)
	{
		this.finishedRace = true;
		this.debugDraw = true;
	}

	public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh, boolean eighth, boolean ninth, boolean tenth, boolean eleventh)
	{
	}

	public static void addBonusTime()
	{
		if (guardCode6 != Guard.codes[6])
		{
			return;
		}
		activeSection += 1000;
	}

	public void releaseResources()
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		MainGameCanvas.backgroundImage = null;
		currentGame = null;
		activeMenu = null;
	}

	public AnimatedSprite(boolean first)
	{
	}

	private void syncPendingDelay()
	{
		if (guardCode0 != Guard.codes[0])
		{
			return;
		}
		this.mapOffsetX = this.fuel;
	}

	private void resetSelection()
	{
		if (guardCode6 != Guard.codes[6])
		{
			return;
		}
		this.attacking = false;
		this.attackDone = false;
		this.anchorY = this.bonusPoints2;
	}

	public static int pixelToRow(int pixel)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return 0;
		}
		// The pixel is converted to a tile row, the scroll is removed, and the row is shifted down
		// by hudHeight rows.
		return pixel / tileHeight - current.scrollY + hudHeight;
	}

	public static int pixelToColumn(int pixel)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return 0;
		}
		return pixel / tileWidth - current.scrollX;
	}

	public static void setPendingPath(int[] path, int offsetY, int offsetX)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		pendingPath = path;
		pathOffsetY = offsetY;
		pathOffsetX = offsetX;
	}

	public void attachChild(AnimatedSprite child)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return;
		}
	}

	public void setEdgeValues(int first, int second, int third)
	{
		if (guardCode5 != Guard.codes[5])
		{
			return;
		}
		this.pathPoints[2] = first;
		this.pathPoints[3] = second;
		this.pathPoints[4] = third;
	}

	public static void shiftPoint(int[] point, int scale, int dx, int dy)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		// scale * dx is shifted right by 7, i.e. divided by 128 rounding down. Scale 256 with dx 3
		// moves x by 6.
		int x = point[0] - (scale * dx >> 7);
		int y = point[1] - (scale * dy >> 7);
		point[0] = x;
		point[1] = y;
	}

	public boolean addPathPoint(int[] point, int value, int second)
	{
		if (guardCode7 != Guard.codes[7])
		{
			return false;
		}
		// At most five points are stored. Once full, this returns false and leaves all arrays
		// unchanged.
		if (this.actionCount < 5)
		{
			this.bounds[this.actionCount] = point;
			this.pathPoints[this.actionCount] = value;
			this.bodyPos[this.actionCount] = second;
			this.actionCount++;
			return true;
		}
		else
		{
			return false;
		}
	}

	public static int[] readPackedInts(int offset, String text)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return null;
		}
		// the first char holds the count, each following char one value
		int count = text.charAt(offset);
		int[] values = new int[count];
		offset++;

		for (int i = 0; i < count; i++)
		{
			int value = text.charAt(offset++);
			// Chars above 32767 encode negatives as 32767 - value, so 32768 reads as -1 and 40000
			// as -7233.
			values[i] = value > 32767 ? 32767 - value : value;
		}

		return values;
	}

	public static String truncateText(String text, int maxLength)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return null;
		}
		if (text.length() > maxLength)
		{
			StringBuffer sbtext = new StringBuffer(text);
			// The result is maxLength + 1 chars long, because three dots replace two: "abcdefgh"
			// with 6 becomes "abcd...". A maxLength below 2 makes setLength throw.
			sbtext.setLength(maxLength - 2);
			sbtext.append("...");
			return sbtext.toString();
		}
		else
		{
			return text;
		}
	}

	public void handleCommand(int code)
	{
		if (guardCode5 != Guard.codes[5])
		{
			return;
		}
		// The codes are checked independently, and several of them toggle state. Sending the same
		// toggle code twice restores the previous state.
		if (code == 9464)
		{
			this.active = true;
		}

		if (code == 3384)
		{
			this.dirty = true;
		}

		if (code == 6272)
		{
			this.hitFlag = !this.hitFlag;
		}

		if (code == 2677)
		{
			this.mapOffsetX = 100;
		}

		if (code == 3739)
		{
			this.drawn = !this.drawn;
		}

		if (code == 4278 && this.player != null)
		{
			this.player.enabled = !this.player.enabled;
		}

		if (code == 6226)
		{
			this.cameraLocked = !this.cameraLocked;
		}

		if (code == 7226)
		{
			this.selectFirstEnabled(allyUnits);
		}

		if (code == 9999)
		{
			this.selectFirstEnabled(activeSprites2);
		}

		if (code == 7777)
		{
			this.selectFirstEnabled(buttonsB);
		}
	}
}
