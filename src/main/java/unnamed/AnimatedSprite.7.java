package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
    public static final int[][] moveTable;
    public static final int[][] stateTable;
    public static final int[][] slotTable;
    public static final int[][] KART_SHAPES;
    public static final int[][] ATTACK_TABLE;
    public static final int[][] DEFEND_TABLE;
    public static final int[][] ANGLE_STEPS;
    public static final int[][] TABLE_N;
    private static final String[] PALETTE_NAMES;
    private static final String[] SPRITE_FILE_NAMES;
    private static final int[][] DIR_TABLE;
    public static final int MAX_MOVE_DIST;
    public int[] velocity;
    public int[][] cornerOffsets;

    private static String[] labels2;
    private static int[] hitX;
    private static int[] hitY;
    private static int[] scratchBuffer;
    private static int[] slotOffsets;
    private static int[] pageOffsets;
    private static AnimatedSprite[] checkpointCount;
    private static AnimatedSprite activeConfig;
    private static int[] poolOwners;
    private static AnimatedSprite barSprite;
    private static int lastTick;

    public static int viewWidth;
    public static int viewHeight;
    public static AnimatedSprite activeScreen;
    public static AnimatedSprite[] activeUnits;
    public static int startTick;
    public static int finishOffset;
    public static int cameraX;
    public static int flagBits;
    public static int gameMode;
    public static AnimatedSprite currentGame;
    public static int attackStep;
    public static int lineHeight;
    public static AnimatedSprite[] activeSprites;
    public static int mapOffsetX;
    public static int cursorX;
    public static int gameState;
    public static int mapBottom;
    public static Vector messages;
    public static int cursorIndex;
    public static int currentNode;
    public static int defaultIndex;
    public static int count;
    public static AnimatedSprite current;
    public static Image backBuffer;
    public static String statusText;
    public static int tileHeight;
    public static int tileWidth;

    // Compared against GameConfig.constants at the top of each method; on mismatch the method does nothing.
    public static int KEY_A = 37456;
    public static int KEY_B = 58945;
    public static int KEY_C = 40011;
    public static int KEY_D = 14934;
    public static int KEY_E = 7519;
    public static int KEY_F = 40011;
    public static int KEY_G = 13553;
    public static int KEY_H = 9271;

    public boolean flashing;
    public boolean isMoving;
    public byte[] actionTable;
    public int[] pathPoints;
    public AnimatedSprite[] children;
    public AnimatedSprite arrowSprite;
    public int anchorY;
    public boolean attackDone;
    public int anchorX;
    private Image backgroundImage;
    private Image spriteImage;
    private short tileShift;
    private short anchorLeft;
    private boolean isLoaded;
    private Image headerImage;
    private boolean isHighlighted;
    private String label;
    private AnimatedSprite[] children2;
    private int[][] collisionA;
    private int[][] collisionB;
    private boolean[] activeSlots;
    private int[] pointKinds;
    private int pointIndex;
    private byte[] animData;
    public int cellWidth;
    public int mapHeight;
    public int fuel;
    public int scrollX;
    public int cellHeight;
    public int mapPixelWidth;
    public short angle2;
    public byte[] spriteData;
    public boolean dirty;
    public int[] facingVector;
    public int accelRate;
    public int baseSize;
    public int animDelay;
    public int charWidth;
    public int alternateAnim;
    public int focusIndex;
    public int speed;
    public boolean finishedRace;
    public String[] lines;
    public Combatant[] buttonsB;
    public int hitCount;
    public Combatant[] activeSprites2;
    public AnimatedSprite focusedChild;
    public boolean hitFlag;
    public int actionCount;
    public boolean active;
    public int angle;
    public int animFrame;
    public int animIndex;
    public int firstLine;
    public int accelScaleY;
    public int accelScaleX;
    public int[] bodyPos;
    public int[] bodyVel;
    public int[] cornerPos;
    public int[] deltaBuffer;
    public int centerX;
    public int centerY;
    public int bufferSize;
    public int frameLimit;
    public int attackedThisTurn;
    public int hitSegment;
    public int bottomIndex;
    public int[][] bounds;
    public Tower player;

    public void refreshTiles() {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        if (this.animData != null) {
            // Table of 16-bit offsets; each points to a 16-bit record count followed by the records.
            for (int index = 0; index < anchorLeft; index++) {
                // This is a big-endian offset into animData: bytes 0x01 0x2C give 300. Zero marks
                // an empty entry, which is skipped.
                int offset = (this.animData[index << 1] & 0xff) << 8 | this.animData[(index << 1) + 1] & 0xff;
                if (offset > 0) {
                    short word = (short) ((this.animData[offset] & 0xff) << 8);
                    byte[] data = this.animData;
                    int p = offset + 1;
                    int pos = p + 1;
                    // The record count is big-endian too. A high byte of 0x80 or more makes it
                    // negative, and then no record is touched.
                    int remaining = word | (short) (data[p] & 255);
                    // Each record starts with a flags byte. A negative flags byte is stepped over
                    // without counting toward remaining. Bit 8 picks a 3-byte record when clear
                    // and a 6-byte record when set, flags byte included.
                    while (true) {
                        int cur = pos;
                        if (remaining <= 0) {
                            break;
                        }
                        pos = cur + 1;
                        byte flags = this.animData[cur];
                        if (flags >= 0) {
                            if ((flags & 8) == 0) {
                                this.animData[pos] = (byte) (this.animData[pos] & ~0xf);
                                // spriteData holds 9 bytes per tile, and byte 1 of each is tested
                                // against the centerY mask, so tile byte 3 reads spriteData[28].
                                // The low nibble is cleared first, so bit 4 ends up set only from
                                // this test.
                                int tile = (this.animData[pos + 1] & 0xff) * 9 + 1;
                                if ((spriteData[tile] & centerY) == 0) {
                                    this.animData[pos] = (byte) (this.animData[pos] | 4);
                                }
                                pos += 2;
                            } else {
                                this.animData[pos] = (byte) (this.animData[pos] & ~0xf);
                                int tile = (this.animData[pos + 1] & 0xff) * 9 + 1;
                                if ((spriteData[tile] & centerY) == 0) {
                                    this.animData[pos] = (byte) (this.animData[pos] | 4);
                                }
                                pos += 5;
                            }
                            remaining--;
                        }
                    }
                }
            }
        }
    }

    public final int[] distanceTo(AnimatedSprite other) {
        if (KEY_D != GameConfig.constants[3]) {
            return null;
        }
        // The result is other minus this, centre to centre.
        return new int[]{other.centerX() - centerX(), other.centerY() - centerY()};
    }

    public static int[] toScreenPos(int x, int y) {
        if (KEY_E != GameConfig.constants[4]) {
            return null;
        }
        return new int[] { pixelToColumn(x), pixelToRow(y) };
    }

    private static void loadPalette(int index) {
        if (KEY_F != GameConfig.constants[5]) {
            return;
        }
        Image image = MainGameCanvas.loadAnimImage("bs.png", (new String[]{"bs_b.pal", "bs_g.pal", "bs_r.pal", "bs_s.pal", "bs_y.pal"})[index]);
        barSprite.spriteImage = image;
    }

    public static int getSelectedHeight() {
        if (KEY_E != GameConfig.constants[4]) {
            return 0;
        }
        return TABLE_N[cursorX][1];
    }

    public static int getItemCount() {
        if (KEY_A != GameConfig.constants[0]) {
            return 0;
        }
        return slotTable[cursorIndex][1];
    }

    public static int getItemLevel() {
        if (KEY_H != GameConfig.constants[7]) {
            return 0;
        }
        return slotTable[cursorIndex][2];
    }

    public static int getPartyCount() {
        if (KEY_A != GameConfig.constants[0]) {
            return 0;
        }
        return currentLevelHighNibble();
    }

    public void startBattle() {
        if (KEY_D != GameConfig.constants[3]) {
            return;
        }
        MainGameCanvas.clearDialog();
        active = false;
        dirty = false;
        attackedThisTurn = 0;
        // mapPixelWidth is the highest attackedThisTurn reached, so both are cleared together.
        mapPixelWidth = 0;
        clearResources();
        current.refreshTiles();
        AnimatedSprite template = currentTemplate();
        applyState(template);
        initParts(template);
        detachChild(template);
        // && binds tighter than ||: mode 2 always qualifies, and mode 3 only when the width is 11.
        if (gameMode == 2 || gameMode == 3 && currentItemWidth() == 11) {
            layoutParts(6);
        }
        MainGameCanvas.setHudIds(41, 1000);
        mapOffsetX = fuel;
        startScene();
        if (gameState == 1) {
            attackStep = 1;
        }
        // These are set after startScene, so they replace whatever it left. The values match
        // getDefaultDelay and getMaxTurns.
        mapHeight = 41;
        cellHeight = 1000;
    }

    public void loadSprites() {
        if (KEY_G != GameConfig.constants[6]) {
            return;
        }
        // The arrow, logo and portrait sprites are static and built once. A failed arrow load
        // leaves activeConfig null, so the next call retries.
        if (activeConfig == null) {
            try {
                Image image = MainGameCanvas.loadImage("arrows.png");
                activeConfig = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
                activeConfig.spriteImage = image;
                activeConfig.loadFrames("arrows.dat");
                activeConfig.centerOn(0, 0);
                activeConfig.finishedRace = false;
            } catch (Throwable ex) {
                activeConfig = null;
            }
        }
        if (MainGameCanvas.backgroundImage == null) {
            MainGameCanvas.backgroundImage = MainGameCanvas.loadImage("logo.png");
        }
        if (currentGame == null) {
            currentGame = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
            currentGame.spriteImage = MainGameCanvas.loadImage("portraits.png");
            currentGame.loadFrames("portraits.dat");
            currentGame.centerOn(currentGame.animDelay / 2, currentGame.charWidth / 2);
        }
        try {
            // barSprite is rebuilt every call and must exist before loadPalette sets its image.
            // Any failure, including savedLevel outside 0 to 4, leaves it null.
            barSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
            loadPalette(MainGameCanvas.savedLevel);
            barSprite.loadFrames("bs.dat");
        } catch (Throwable ex) {
            barSprite = null;
        }
        try {
            backgroundImage = MainGameCanvas.loadImage("mback.png");
            arrowSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
            Image image = MainGameCanvas.loadImage("msel.png");
            arrowSprite.spriteImage = image;
            arrowSprite.loadFrames("msel.dat");
        } catch (Throwable ex) {
            backgroundImage = null;
            arrowSprite = null;
        }
        headerImage = MainGameCanvas.loadImage("portraitsbackground.png");
        spriteImage = MainGameCanvas.loadImage("newscaster.png");
    }

    public static int getMaxTurns() {
        if (KEY_D != GameConfig.constants[3]) {
            return 0;
        }
        return 1000;
    }

    public static int getDefaultDelay() {
        if (KEY_E != GameConfig.constants[4]) {
            return 0;
        }
        return 41;
    }

    /**
     * Writes rows pointIndex and pointIndex + 1, so pointIndex must stay two below the row count;
     * pointIndex is not advanced. The slot stays inactive while hitFlag is set.
     */
    private final void setPoint(int x1, int y1, int x2, int y2, int slot, int kind) {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        dirty = true;
        collisionA[pointIndex][slot] = x1;
        collisionB[pointIndex][slot] = y1;
        collisionA[pointIndex + 1][slot] = x2;
        collisionB[pointIndex + 1][slot] = y2;
        pointKinds[pointIndex] = kind;
        switch (kind) {
            case 2:
                bounds[pointIndex][0] = 162;
                bounds[pointIndex][1] = 150;
                bounds[pointIndex][2] = 121;
                break;
            case 4:
                bounds[pointIndex][0] = 255;
                bounds[pointIndex][1] = 180;
                bounds[pointIndex][2] = 100;
                break;
            default:
                bounds[pointIndex][0] = 0;
                bounds[pointIndex][1] = 0;
                bounds[pointIndex][2] = 0;
                break;
        }
        activeSlots[pointIndex] = !hitFlag;
    }

    /**
     * Steps the animation selected in charWidth at most once per due time held in accelScaleX; a
     * negative charWidth means none is selected. Returns true when it falls back to accelScaleY or
     * holds on its last frame.
     */
    public boolean advanceAnimation(boolean useFrameTime) {
        if (KEY_B != GameConfig.constants[1]) {
            return false;
        }
        if (charWidth < 0) {
            return false;
        }
        int elapsed = useFrameTime ? MainGameCanvas.getFrameTimeMs() : MainGameCanvas.getElapsedTime();
        if (elapsed < accelScaleX) {
            return false;
        }
        AnimatedSprite child = focusedChild.getChild(charWidth);
        // The next step is due one child.animDelay later, on whichever clock useFrameTime picked.
        accelScaleX = elapsed + child.animDelay;
        int childMode = child.charWidth;
        int length = child.bodyPos.length;
        // animIndex is the frame within the child's bodyPos. firstLine counts steps against
        // animDelay, where -1 means no step limit.
        animIndex++;
        firstLine++;
        boolean animEnded = animIndex >= length;
        boolean delayEnded = animDelay != -1 && firstLine >= animDelay;
        if (!animEnded && !delayEnded) {
            return false;
        }
        // baseSize -1 means nothing is queued. Otherwise the queued animation starts below with
        // accelRate as its step limit, and the queue is emptied.
        if (baseSize == -1) {
            // childMode 0, or a reached step limit, returns to accelScaleY. Mode 1 loops from
            // frame 0. Mode 2 stays on the last frame and keeps returning true.
            if (childMode == 0 || delayEnded) {
                charWidth = accelScaleY;
                animIndex = 0;
                firstLine = 0;
                animDelay = -1;
                return true;
            }
            if (childMode == 1) {
                animIndex = 0;
                return false;
            }
            if (childMode == 2) {
                animIndex--;
                return true;
            }
            return false;
        }
        charWidth = baseSize;
        animIndex = 0;
        firstLine = 1;
        animDelay = accelRate;
        baseSize = accelRate = -1;
        return false;
    }

    public boolean selectByName(String name) {
        if (KEY_C != GameConfig.constants[2]) {
            return false;
        }
        AnimatedSprite parent = focusedChild;
        int length = parent.children2.length;
        // The first child whose label matches wins. A null name matches none, so the call returns
        // false and changes nothing.
        int index = 0;
        while (true) {
            if (index >= length) {
                index = -1;
                break;
            }
            if (parent.children2[index].label.equals(name)) {
                break;
            }
            index++;
        }
        if (index < 0) {
            return false;
        }
        // Reselecting the running animation returns true without restarting it. animIndex -1 makes
        // the first step land on frame 0, and accelScaleX -1 makes that step due at once.
        if (index != charWidth) {
            charWidth = index;
            animIndex = -1;
            firstLine = 0;
            animDelay = -1;
            baseSize = -1;
            accelRate = -1;
            accelScaleX = -1;
        }
        return true;
    }

    private boolean handleKey(int key, int x, int y, int extra) {
        if (KEY_H != GameConfig.constants[7]) {
            return false;
        }
        int keyFlag = 0;
        if (key == 9 || key == 10 || key == 20 || key == 21 || key == 22 || key == 23) {
            keyFlag = 1;
        }
        // In state 5, key 18 stores up to five x, y pairs scaled by tile size and counted by
        // centerX, so pathPoints needs 10 entries. Other keys reach queueHitbox only if they are
        // 9, 10 or 20 to 23.
        if (gameState == 5) {
            if (key != 18 || centerX >= 5) {
                return keyFlag != 0 && queueHitbox(key, x, y, extra);
            }
            int slot = 2 * centerX;
            pathPoints[slot + 0] = x * tileWidth;
            pathPoints[slot + 1] = y * tileHeight;
            centerX++;
            return true;
        }
        switch (key) {
            // Key 17 clears the first unit holding a target. It is accepted only in state 11, and
            // returns true even when nothing is cleared.
            case 17:
                if (gameState != 11) return false;
                AnimatedSprite gameScreen = MainGameCanvas.gameScreen;
                if (gameScreen.activeSprites2 == null) break;
                for (int k = 0; k < gameScreen.activeSprites2.length; k++) {
                    if (gameScreen.activeSprites2[k].hasTarget()) {
                        gameScreen.activeSprites2[k].setTarget(-14, -1, 0, false);
                        return true;
                    }
                }
                break;
            default:
                return queueHitbox(key, x, y, extra);
        }
        return true;
    }

    public boolean issueCommand(int action, int x, int y, int slot, int extra, int ticks) {
        if (KEY_B != GameConfig.constants[1]) {
            return false;
        }
        // Attack actions go only to a free unit in activeSprites2, and only while bit 2 of cameraX
        // is set. Other actions use a unit only while attackedThisTurn is below mapPixelWidth, and
        // otherwise fall through to buttonsB.
        boolean isAttack = action == 14 || action == 15 || action == 16 || action == 11 || action == 12 || action == 13 || action == 40 || action == 41;
        boolean notAtLimit = attackedThisTurn < mapPixelWidth;
        boolean cameraFlag = (cameraX & 2) != 0;
        boolean activeSet = activeSprites2 != null && cameraFlag;
        int freeSlot = -1;
        if (activeSet) {
            for (int k = 0; k < activeSprites2.length; k++) {
                if (!activeSprites2[k].hasTarget()) {
                    freeSlot = k;
                    break;
                }
            }
        }
        if (isAttack || notAtLimit) {
            if (freeSlot != -1) {
                return issueUnitCommand(isAttack, freeSlot, action, x, y, slot);
            }
        }
        // An attack with no free unit, or a non-attack at x or y zero, stops here with false.
        if (isAttack || x == 0 || y == 0) {
            return false;
        }
        boolean queued = false;
        boolean hasButtons = buttonsB != null && (cameraX & 4) != 0;
        int buttonSlot = -1;
        // Buttons are considered only while actionCount is below 6, and are used only if bit 4 of
        // cameraX is set.
        if (buttonsB != null && actionCount < 6) {
            for (int k = 0; k < buttonsB.length; k++) {
                if (!buttonsB[k].hasTarget()) {
                    buttonSlot = k;
                    break;
                }
            }
        }
        if (buttonSlot != -1 && hasButtons) {
            int mode = -1;
            int found = findIndex(slot);
            // A slot of 0, or one findIndex cannot locate, is sent as -1, meaning no target.
            if (slot == 0 || found == -1) {
                slot = -1;
            }
            if (action == 9) {
                mode = -2;
            } else if (action == 10) {
                mode = -3;
            }
            if (buttonSlot != -1) {
                buttonsB[buttonSlot].holdTicks = ticks;
                if (mode != -1) {
                    int dir = 0;
                    // Action 9 gives dir 1 and action 10 gives dir -1. Only without a target is
                    // the button placed at x, y, with targetY 196608 times dir from its centerY.
                    if (mode == -2) {
                        dir = 1;
                    } else if (mode == -3) {
                        dir = -1;
                    }
                    if (slot == -1) {
                        buttonsB[buttonSlot].setPosition(x, y, 0, dir);
                        buttonsB[buttonSlot].targetX = x;
                        buttonsB[buttonSlot].targetY = buttonsB[buttonSlot].centerY() + 196608 * dir;
                    }
                }
                buttonsB[buttonSlot].setTarget(mode, slot, extra, false);
                if (mode != -1) {
                    buttonsB[buttonSlot].setMoveMode(3);
                }
                registerUnit(buttonsB[buttonSlot]);
                queued = true;
            }
        }
        // With bit 128 of flagBits clear, x and y become the last command point. The earlier point
        // moves to cellWidth and scrollX, unless isOnScreen still accepts it within 15; then
        // nothing is recorded.
        if ((flagBits & 128) == 0) {
            boolean hasPrev = hitSegment != -1 && bottomIndex != -1;
            if (hasPrev) {
                if (isOnScreen(hitSegment, bottomIndex, 15)) {
                    return queued;
                }
                cellWidth = hitSegment;
                scrollX = bottomIndex;
            }
            hitSegment = x;
            bottomIndex = y;
        }
        return queued;
    }

    public boolean issueUnitCommand(boolean isAttack, int slot, int action, int x, int y, int extra) {
        if (KEY_H != GameConfig.constants[7]) {
            return false;
        }
        Combatant unit = activeSprites2[slot];
        boolean queued = false;
        unit.setPosition(x, y, player.velocity[0], player.velocity[1]);
        int target = -1;
        // Only attacks carry a target, and only when findIndex finds extra.
        if (isAttack && findIndex(extra) != -1) {
            target = extra;
        }
        // cmd -11, -12 or -13 also picks the template rate: accelRate, animDelay or alternateAnim.
        // Without bit 128, plain commands escalate: the first is -11, the second -12, later ones
        // -13. With it they are always queued, and only the second is -12.
        int cmd = -11;
        if (isAttack) {
            if (action == 15 || action == 12) {
                cmd = -12;
            }
            if (action == 16 || action == 13) {
                cmd = -13;
            }
            if (action == 40) {
                cmd = -11;
                queued = true;
            } else if (action == 41) {
                cmd = -12;
                queued = true;
            }
        } else if ((flagBits & 128) != 0) {
            cmd = -11;
            queued = true;
            if (attackedThisTurn == 1) {
                cmd = -12;
            } else if (attackedThisTurn == 2) {
                cmd = -11;
            }
        } else if (attackedThisTurn == 1) {
            cmd = -12;
        } else if (attackedThisTurn == 2) {
            cmd = -13;
        }
        AnimatedSprite template = currentTemplate();
        int rate = template.accelRate;
        if (cmd == -12) {
            rate = template.animDelay;
        } else if (cmd == -13) {
            rate = template.alternateAnim;
        }
        unit.setRate(rate);
        unit.setTarget(cmd, target, 0, queued);
        unit.setMoveMode(3);
        registerUnit(unit);
        // attackedThisTurn stops at 3, and mapPixelWidth keeps the highest value reached.
        attackedThisTurn++;
        if (attackedThisTurn >= 3) {
            attackedThisTurn = 3;
        }
        if (mapPixelWidth < attackedThisTurn) {
            mapPixelWidth = attackedThisTurn;
        }
        return true;
    }

    public static boolean addToQueue(String name, int x, int y, int hx, int hy, int scratch, int priority, int mode) {
        if (KEY_B != GameConfig.constants[1]) {
            return false;
        }
        int index = -1;
        for (int i = 0; i < 20; i++) {
            if (poolOwners[i] == -1) {
                index = i;
                break;
            }
        }
        // No free slot: take the first one holding a higher priority value.
        if (index == -1) {
            for (int k = 0; k < 20; k++) {
                // Only a strictly higher value is evicted, so equal values never replace each
                // other. With every slot at 5, priority 3 takes slot 0, while 5 or 7 returns
                // false.
                if (slotOffsets[k] > priority) {
                    index = k;
                    break;
                }
            }
        }
        if (index == -1) {
            return false;
        }
        // Owner 0 marks the slot taken; drawByName skips owners of -1.
        poolOwners[index] = 0;
        labels2[index] = name;
        hitX[index] = hx;
        hitY[index] = hy;
        slotOffsets[index] = priority;
        pageOffsets[index] = mode;
        checkpointCount[index].setOffset(x, y);
        checkpointCount[index].selectByName(name);
        AnimatedSprite.scratchBuffer[index] = scratch;
        return true;
    }

    public static int findNextUnit() {
        if (KEY_B != GameConfig.constants[1]) {
            return 0;
        }
        // The section end extends over the following rows of type 2 with value 4. Returns -1 at
        // the last row or at the section end.
        int first = findPrecedingSection(1);
        int sectionIndex = findSectionIndex(countSectionsOfType());
        int index = sectionIndex + 1;
        int last = -1;
        while (true) {
            if (index >= slotTable.length) break;
            if (slotTable[index][0] != 2 || slotTable[index][1] != 4) break;
            last = index++;
        }
        int target = last != -1 ? last : sectionIndex;
        if (currentNode == slotTable.length - 1 || currentNode == target) {
            return -1;
        }
        if (currentNode >= first && currentNode < target) {
            return currentNode + 1;
        }
        // A fully completed level restarts at the first section. Otherwise the first section whose
        // unit is not debugDraw is chosen.
        if (getCompletionRate(lineHeight) == 100) {
            return first;
        }
        for (int k = 1; k <= countSectionsOfType(); k++) {
            if (!activeSprites[slotTable[findSectionIndex(k)][3]].debugDraw) {
                return findPrecedingSection(k);
            }
        }
        return -1;
    }

    /**
     * Clamps speed between focusIndex and a ceiling, returning true whenever a bound applied. The
     * ceiling is anchorY, or hitCount percent of focusedChild.speed, less 1 percent when
     * highlighted. hitCount 50 and a child speed of 200 give 100, or 99 when highlighted.
     */
    public final boolean setDamage(int damage) {
        if (KEY_D != GameConfig.constants[3]) {
            return false;
        }
        speed = damage;
        if (speed > focusIndex) {
            int limit = anchorY;
            if (focusedChild != null) {
                limit = hitCount * focusedChild.speed / 100;
            }
            if (isHighlighted) {
                limit = 99 * limit / 100;
            }
            if (speed > limit) {
                speed = limit;
                return true;
            }
            return false;
        }
        speed = focusIndex;
        return true;
    }

    public final void updateAnimFrame(boolean z) {
        if (KEY_E != GameConfig.constants[4]) {
            return;
        }
        int frame;
        if (z && MainGameCanvas.slotTimer[actionCount] > 0) {
            // + binds before >>, and >> before &, so this reads bit 9 of time plus cellWidth.
            // Frames 1 and 2 alternate every 512 ticks, and cellWidth shifts the phase. For
            // example, 1000 with cellWidth 0 gives frame 2.
            frame = 1 + (MainGameCanvas.getElapsedTime() + cellWidth >> 9 & 1);
        } else {
            frame = 0;
        }
        animFrame = frame;
    }

    public void endTurn(boolean keepScreen) {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        if (gameMode == 1) {
            mapOffsetX = fuel;
        }
        MainGameCanvas.clearDialog();
        MainGameCanvas.pendingLevel = keepScreen ? 0 : 545;
        clearPoolFlags();
        boolean finished = currentItemWidth() == 1 || currentItemWidth() == 0;
        if (gameState == 12 && finished) {
            MainGameCanvas.frameSkipped = true;
        }
        MainGameCanvas.instance.clearResources();
        MainGameCanvas.setGameState(5);
        MainGameCanvas.playSound(0, 1, true);
    }

    public static void drawByName(Graphics graphics, String name) {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        // Draws every pooled entry with this name. Mode 0 draws at the column and row of the
        // stored offset, then restores the pixel offset. Modes other than 0 and 1 are not drawn.
        for (int i = 0; i < 20; i++) {
            if (poolOwners[i] != -1 && labels2[i].equals(name)) {
                if (pageOffsets[i] == 1) {
                    checkpointCount[i].paintChild(graphics);
                } else if (pageOffsets[i] == 0) {
                    int savedX = checkpointCount[i].anchorX;
                    int savedY = checkpointCount[i].anchorY;
                    checkpointCount[i].setOffset(pixelToColumn(savedX), pixelToRow(savedY));
                    checkpointCount[i].paintChild(graphics);
                    checkpointCount[i].setOffset(savedX, savedY);
                }
            }
        }
    }

    public final void updateHitbox() {
        if (KEY_F != GameConfig.constants[5]) {
            return;
        }
        int originX = centerX();
        int originY = centerY();
        // Keeps the previous 12 corner coordinates; their midpoint ends up in bufferSize and
        // frameLimit.
        for (int i = 0; i < 12; i++) {
            deltaBuffer[i] = cornerPos[i];
        }
        for (int i = 0; i < 6; i++) {
            cornerPos[i * 2] = originX + getPointX(i);
            cornerPos[i * 2 + 1] = originY + getPointY(i);
        }
        int left = cornerPos[0];
        int top = cornerPos[1];
        // Takes the midpoint of corners 0 and 2 as left plus half the span, so no sum of two
        // coordinates is formed. Corners (10,20) and (30,60) give (20,40), and the shift rounds
        // toward negative infinity.
        int midX = left + (cornerPos[4] - left >> 1);
        int midY = top + (cornerPos[5] - top >> 1);
        centerX = midX;
        centerY = midY;
        int prevLeft = deltaBuffer[0];
        int prevTop = deltaBuffer[1];
        int prevMidX = prevLeft + (deltaBuffer[4] - prevLeft >> 1);
        int prevMidY = prevTop + (deltaBuffer[5] - prevTop >> 1);
        bufferSize = prevMidX;
        frameLimit = prevMidY;
    }

    public final void updateCenter() {
        if (KEY_B != GameConfig.constants[1]) {
            return;
        }
        // bottomIndex and scrollX are pending deltas. They are added to position and velocity,
        // then zeroed, so each is applied once.
        bodyVel[0] += bottomIndex;
        bodyVel[1] += scrollX;
        bodyPos[0] += bottomIndex;
        bodyPos[1] += scrollX;
        bottomIndex = scrollX = 0;
        // facingVector is the old velocity turned a quarter turn, taken before updateVelocity.
        facingVector[0] = velocity[1];
        facingVector[1] = -velocity[0];
        updateVelocity();
        angle = findRowIndex();
        int originX = centerX();
        int originY = centerY();
        for (int i = 0; i < 6; i++) {
            cornerPos[i * 2] = originX + getPointX(i);
            cornerPos[i * 2 + 1] = originY + getPointY(i);
        }
        int left = cornerPos[0];
        int top = cornerPos[1];
        int midX = left + (cornerPos[4] - left >> 1);
        int midY = top + (cornerPos[5] - top >> 1);
        centerX = midX;
        centerY = midY;
    }

}
