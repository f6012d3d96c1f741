package unnamed;

import com.ixtatec.game.FF42D;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
    public final static int[][] moveTable;
    public final static int[][] stateTable;
    public final static int[][] KART_SHAPES;
    public static final int[][] ANGLE_STEPS;

    private static final String[] PALETTE_NAMES;
    private static final String[] SPRITE_FILE_NAMES;
    private static final int[][] DIR_TABLE;

    public static final int MIN_MOVE_DIST;
    public static final int MAX_MOVE_DIST;

    public static final int[] itemLengths;

    public int[][] cornerOffsets;
    private static int lastTickCount;
    private static String[] labels2;
    private static int[] scratchBuffer;
    private static int frameCounter;
    private static int animPhase;
    private static int lastDir;
    private static int scrollX2;
    private static int hitTimer;
    private static int bonusCount;
    private static int shakeTimer;
    public static int viewWidth;
    public static int viewHeight;
    public static int ceilX;
    public static int maxIndex;
    public static int maxSectionValue;
    public static AnimatedSprite activeScreen;
    public static AnimatedSprite[] activeUnits;
    public static int startTick;
    public static int cameraX;
    public static int flagBits;
    public static int gameMode;
    public static boolean soundOn;
    public static AnimatedSprite currentGame;
    public static boolean paused;
    public static int hardMode;
    public static int attackStep;
    public static int hudHeight;
    public static int cameraMarginX;
    public static int mapOffsetX;
    public static int cameraY2;
    public static int tickCounter;
    public static int cursorMax;
    public static int animSpeed;
    public static int itemIndex;
    public static int gameState;
    public static int mapBottom;
    public static int currentNode;
    public static int defaultIndex;
    public static int count;
    public static Vector messages;
    public static boolean helpShown;
    public static boolean debugDraw2;
    public static boolean cameraLocked;
    public static AnimatedSprite current;
    public static Image backBuffer;
    public static String statusText;
    public static int scaleY;
    public static int iconType;
    public static int iconY;
    public static int tileHeight;
    public static int scaleFactor;
    public static int tileWidth;
    public static int iconX;
    public int frameIndex;
    public int animIndex2;
    public boolean hidden;
    public int lapsDone;
    public int cycle;
    public boolean flashing;
    public boolean isMoving;
    public byte[] actionTable;
    public byte[] commands;
    public AnimatedSprite arrowSprite;
    private AnimatedSprite altSprite;
    public int cellWidth;
    public int mapHeight;
    public AnimatedSprite dashSprite;
    public int fuel;
    private short mapWidth;
    private String label;
    private AnimatedSprite[] children2;
    public short[] bitmapOffsets;
    public int charWidth;
    public int anchorY;
    public int animDelay;
    public int bestTime;
    public int baseSize;
    public int accelRate;
    public int speed;
    public int hitCount;
    public int slotIndex;
    public int frameLimit;

    public UnitAgent[] allyUnits;
    public Animation player;
    public int animIndex;
    public int bonusPoints2;
    private Image spriteImage;
    public boolean flashing2;
    public int[] valueTable;
    private boolean clearPending;
    public String[] lines;
    public int cellHeight;
    public int visibleRows;
    public String[] labels;
    private Image backgroundImage;
    public static int KEY_A = 37456;
    public static int KEY_B = 58945;
    public static int KEY_C = 40011;
    public static int KEY_F = 40011;
    public static int KEY_G = 13553;
    public static int KEY_H = 9271;

    /**
     * Resolves stateA to a state that has an image, then finds or loads a slot for that (state,
     * palette) pair. Loading fills the image, frame data, the .dtm point table and a cosine table.
     * Stores the slot in slotIndex and applies preset flagC. Does nothing unless KEY_G equals
     * IntegrityCheck.constants[6].
     */
    public final void loadFrame(int stateA, int flagB, int flagC) {
        if (KEY_G != IntegrityCheck.constants[6]) return;
        String str2;
        // State 6 always uses palette 5, whatever flagB was passed.
        if (stateA == 6) flagB = 5;
        // follow the fallback chain until an image resource exists
        final int[] pair = new int[2];
        pair[0] = stateA;
        while (true) {
            pair[1] = flagB;
            // The chain always stops at state 0, even when state 0 has no image. Each hop takes
            // the next state from cornerOffsets[state][0], then reads the palette from the new
            // state's entry.
            if (pair[0] == 0 || MainGameCanvas.resourceExists(labels[pair[0]] + ".png")) break;
            pair[0] = (cornerOffsets[pair[0]])[0];
            flagB = (cornerOffsets[pair[0]])[1];
        }
        stateA = pair[0];
        flagB = pair[1];
        int index1 = MainGameCanvas.findSlotByPair(stateA, flagB);
        // A pair that is already loaded reuses its slot. If no free slot can be allocated, any
        // slot already holding stateA is used instead.
        if (index1 == -1) {
            index1 = MainGameCanvas.allocateSlot(stateA, flagB);
            if (index1 != -1) {
                // A flagB of -1 means no palette, so the image is loaded without a .pal file.
                if (flagB != -1) str2 = labels[stateA] + lines[flagB] + ".pal";
                else str2 = null;
                final String string = labels[stateA] + ".png";
                final String string2 = labels[stateA] + ".dat";
                final String string3 = labels[stateA] + ".dtm";
                boolean animLoaded = false;

                final Image loadAnimImage;
                if (str2 != null) loadAnimImage = MainGameCanvas.loadAnimImage(string, str2);
                else loadAnimImage = MainGameCanvas.loadImage(string);

                if (loadAnimImage != null) {
                    boolean spriteReady = false;
                    int cellHeight = 0;
                    int cellWidth = 0;
                    int index2 = 0;
                    try {
                        MainGameCanvas.slotSprites[index1] = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
                        MainGameCanvas.slotSprites[index1].spriteImage = loadAnimImage;
                        MainGameCanvas.slotSprites[index1].loadFrames(string2);
                        cellHeight = MainGameCanvas.slotSprites[index1].animDelay;
                        cellWidth = MainGameCanvas.slotSprites[index1].charWidth;
                        MainGameCanvas.slotFlags[index1] = cellHeight;
                        MainGameCanvas.slotStates[index1] = cellWidth;
                        // The sprite is centred on half its size, so the .dtm points below are
                        // stored relative to that same centre.
                        MainGameCanvas.slotSprites[index1].centerOn(cellHeight >> 1, cellWidth >> 1);
                        index2 = MainGameCanvas.slotSprites[index1].baseSize;
                        final int accelRate = MainGameCanvas.slotSprites[index1].accelRate;
                        MainGameCanvas.slotAmmo[index1] = index2;
                        MainGameCanvas.slotHealth[index1] = index2;
                        if (accelRate > index2) MainGameCanvas.slotTimer[index1] = 1;
                        spriteReady = true;
                    } catch (Throwable t2) {
                        MainGameCanvas.slotSprites[index1] = null;
                    }
                    if (spriteReady) {
                        boolean dataLoaded = false;
                        try {
                            final DataInputStream openResource = MainGameCanvas.openResource(string3);
                            try {
                                // Unsigned .dtm format. The first byte is the entry count, clamped
                                // to baseSize so extra entries are never read. Each entry is a
                                // count byte followed by that many (x, y) byte pairs, stored at a
                                // stride of 6 per entry.
                                final int n = 0xFF & openResource.readByte();
                                int n2;
                                if (n <= index2) n2 = n;
                                else n2 = index2;
                                final int[] array = new int[index2 * 6];
                                final int[] array2 = new int[index2 * 6];
                                for (int i2 = 0; i2 < n2; ++i2) {
                                    for (int n3 = 0xFF & openResource.readByte(), j = 0; j < n3; ++j) {
                                        array[i2 * 6 + j] = (0xFF & openResource.readByte());
                                        array2[i2 * 6 + j] = (0xFF & openResource.readByte());
                                    }
                                }
                                // This converts every point to an offset from the centre, scaled
                                // by tileWidth/tileHeight. With a height of 40 and a byte of 30,
                                // the result is (30 - 20) * tileWidth. Points that were never read
                                // stay 0, so they become -20 * tileWidth, the corner, not the
                                // centre.
                                for (int k = 0; k < index2 * 6; ++k) {
                                    array[k] = (array[k] - (cellHeight >> 1)) * tileWidth;
                                    array2[k] = (array2[k] - (cellWidth >> 1)) * tileHeight;
                                }
                                MainGameCanvas.slotPaths[index1] = array;
                                MainGameCanvas.slotBuffers[index1] = array2;
                            } finally {
                                openResource.close();
                            }
                            dataLoaded = true;
                        } catch (Throwable t) {
                            MainGameCanvas.slotSprites[index1] = null;
                            MainGameCanvas.slotPaths[index1] = null;
                            MainGameCanvas.slotBuffers[index1] = null;
                        }
                        if (dataLoaded) {
                            // Builds slotHealth / 2 cosine samples, spaced 360 / slotHealth
                            // degrees apart and offset by half a step. For slotHealth 8: step 45,
                            // start (45 + 1) / 2 = 23, angles 23, 68, 113, 158.
                            final int b = MainGameCanvas.slotHealth[index1] / 2;
                            MainGameCanvas.slotFrames[index1] = new int[b];
                            final int n4 = (360 / MainGameCanvas.slotHealth[index1] + 1) / 2;
                            for (int b2 = 0; b2 < b; ++b2) {
                                MainGameCanvas.slotFrames[index1][b2] = FF42D.cos(n4 + b2 * 360 / MainGameCanvas.slotHealth[index1]);
                            }
                            animLoaded = true;
                        }
                    }
                }
                // The slot is released whenever any loading stage failed.
                if (!animLoaded) MainGameCanvas.moveSlot(index1);
            } else index1 = MainGameCanvas.findSlot(stateA);
        }
        slotIndex = index1;
        this.applyPreset(flagC);
    }

    /**
     * Builds lines from the string for getOffsetY(-1). lines stays null when that string is null
     * or empty. anchorY 49 appends a best-time text, whose string id depends on operatorType, and
     * then string 150. anchorY 59 appends the recommended games separated by commas, or string 144
     * when there are none.
     */
    public synchronized void buildHelpText() {
        if (KEY_A != IntegrityCheck.constants[0]) return;
        lines = null;
        final String text = MainGameCanvas.getString(getOffsetY(-1));
        if (text != null && text.length() != 0) {
            String s;
            if (anchorY == 49) {
                int packedLow;
                if (GameRoomTask.operatorType != 2) packedLow = 55;
                else packedLow = 48;
                s = text + "\n\n" + MainGameCanvas.getString(getPackedLow(packedLow, bestTime)) + "\n\n" + MainGameCanvas.getString(150);
            } else s = text;
            if (anchorY == 59) {
                final StringBuffer append = new StringBuffer().append(text).append("\n\n");
                final int capacity = GameRoomTask.recommendedGames.capacity();
                String s2 = "";
                if (capacity != 0) {
                    for (int i = 0; i < capacity; ++i) {
                        s2 = s2 + GameRoomTask.recommendedGames.elementAt(i);
                        if (i < capacity - 1) s2 += ",";
                    }
                } else {
                    s2 += MainGameCanvas.getString(144);
                }
                s = append.append(s2).toString();
            }

            lines = MainGameCanvas.splitLines(s, 5, MainGameCanvas.screenWidth);

            // number of scroll positions for the visible rows
            speed = 1;
            // For example, 12 lines with 5 visible rows gives 8 positions; with 5 lines or fewer
            // it stays 1.
            if (lines.length > visibleRows) speed = lines.length - visibleRows + 1;
        }
    }

    /**
     * Only runs when currentItemWidth() is 2. Each rank is 1 plus the number of units counted
     * ahead. Higher score is ahead. On equal score, the other unit is ahead when its order is
     * negative or larger. On equal order as well, it is ahead when its tieBreak is smaller. Units,
     * including the player, whose order is negative are not re-ranked and keep their previous
     * rank.
     */
    public void computeRanks() {
        if (KEY_F != IntegrityCheck.constants[5]) return;
        if (this.currentItemWidth() == 2) {
            final int order = player.order;
            if (order >= 0) {
                player.rank = 1;
                for (int i = 0; i < allyUnits.length; ++i) {
                    if (player.score < allyUnits[i].score || (player.score == allyUnits[i].score && (allyUnits[i].order < 0 || order < allyUnits[i].order || (order == allyUnits[i].order && allyUnits[i].tieBreak < player.tieBreak)))) {
                        ++player.rank;
                    }
                }
            }
            for (int j = 0; j < allyUnits.length; ++j) {
                if (allyUnits[j].order >= 0) {
                    allyUnits[j].rank = 1;
                    if (allyUnits[j].score < player.score || (allyUnits[j].score == player.score && (order < 0 || allyUnits[j].order < order || (order == allyUnits[j].order && player.tieBreak < allyUnits[j].tieBreak)))) {
                        ++allyUnits[j].rank;
                    }
                    for (int k = 0; k < allyUnits.length; ++k) {
                        if (j != k && (allyUnits[j].score < allyUnits[k].score || (allyUnits[j].score == allyUnits[k].score && (allyUnits[k].order < 0 || allyUnits[j].order < allyUnits[k].order || (allyUnits[j].order == allyUnits[k].order && allyUnits[k].tieBreak < allyUnits[j].tieBreak))))) {
                            ++allyUnits[j].rank;
                        }
                    }
                }
            }
        }
    }

    /**
     * animIndex2 advances while canMoveTo allows the current step. At getTypeOf it wraps to 0 as
     * long as cycle < fuel; otherwise it becomes -1 and stops advancing. frameIndex and hidden are
     * then updated from the new position.
     */
    public final void navigate(int flagB) {
        if (KEY_C != IntegrityCheck.constants[2]) return;
        final int index = findIndex(flagB);
        if (index != -1) {
            int n = 0;
            final int startIndex = this.animIndex2;
            if (startIndex >= 0 && canMoveTo(flagB, startIndex, count)) {
                final int typeOf = getTypeOf(findIndex(flagB));
                ++this.animIndex2;
                if (this.animIndex2 >= typeOf) {
                    int next;
                    if (cycle < fuel) {
                        ++this.cycle;
                        next = 0;
                    } else next = -1;
                    this.animIndex2 = next;
                    if (this.currentItemWidth() == 10) {
                        final int n2 = MainGameCanvas.getElapsedTime() - startTick;
                        // bestTime 0 means no time has been recorded yet, so the first finished
                        // cycle always sets it.
                        if (n2 < bestTime || bestTime == 0) bestTime = n2;
                        recordStartTime();
                    }
                }
                n = 1;
            }
            final int step = this.animIndex2;
            if (step >= 0) mapHeight = distanceToCellSq(flagB, step);
            int target;
            boolean z;
            // Reached when animIndex2 did not advance. If frameIndex is still reachable nothing
            // changes. Otherwise it tries the previous index first and then the next step. If
            // neither is reachable, the method returns and leaves frameIndex and hidden unchanged.
            // hidden becomes true only when it moved back.
            if (n == 0) {
                if (canMoveTo(flagB, frameIndex, count)) return;
                if (frameIndex != 0) {
                    if (frameIndex == getTypeOf(index) - 1) {
                        final int prev = previousIndex(flagB, frameIndex);
                        // At the last index the forward target is one beyond getStep.
                        target = getStep(flagB, frameIndex) + 1;
                        if (canMoveTo(flagB, prev, count)) {
                            frameIndex = prev;
                            z = true;
                        } else {
                            if (!canMoveTo(flagB, target, count)) return;
                            z = false;
                            frameIndex = target;
                        }
                    } else {
                        final int prev = previousIndex(flagB, frameIndex);
                        target = getStep(flagB, frameIndex);
                        if (canMoveTo(flagB, prev, count)) {
                            z = true;
                            frameIndex = prev;
                        } else {
                            if (!canMoveTo(flagB, target, count)) return;
                            z = false;
                            frameIndex = target;
                        }
                    }
                } else {
                    // At index 0 the backward target is one before previousIndex.
                    final int prev = previousIndex(flagB, frameIndex) - 1;
                    target = getStep(flagB, frameIndex);
                    if (canMoveTo(flagB, prev, count)) {
                        frameIndex = prev;
                        z = true;
                    } else {
                        if (!canMoveTo(flagB, target, count)) return;
                        z = false;
                        frameIndex = target;
                    }
                }
            } else {
                target = previousIndex(flagB, step);
                z = false;
                frameIndex = target;
            }
            hidden = z;
        }
    }

    // runs one loading step per call; returns true once loading has finished
    public boolean runState() {
        // Returns before hitCount is incremented, so loading cannot advance while the keys differ.
        if (KEY_B != IntegrityCheck.constants[1]) return false;
        boolean b = false;
        final AnimatedSprite currentTemplate = currentTemplate();
        // Only steps 0, 3, 5 … 19 do work; every other count only collects garbage. The order
        // matters: step 3 sets tileWidth/tileHeight, step 7 creates dashSprite, which step 15
        // reads, and step 15 sets the view sizes that step 17 uses. hitCount keeps growing after
        // 19, so later calls land in the default branch and return false.
        switch (hitCount) {
            case 0: {
                MainGameCanvas.setLoadProgress(0);
                System.gc();
                break;
            }
            case 3: {
                final int flagBits = AnimatedSprite.flagBits;
                int animIdx;
                if (currentEntryKind() == 0) animIdx = currentTemplate().animIndex;
                else animIdx = -1;
                // Bit 0x80 selects the iso sprite set at half scale. The low nibble is a 1-based
                // set number, so it must be 1 or more.
                if ((flagBits & 0x80) != 0x0) {
                    final int n = (flagBits & 0xF) - 1;
                    current.loadSprite(AnimatedSprite.PALETTE_NAMES[n * 2], AnimatedSprite.PALETTE_NAMES[n * 2], "iso_spr", animIdx);
                    scaleFactor = 32768;
                    scaleY = 32768;
                } else {
                    current.loadSprite(AnimatedSprite.SPRITE_FILE_NAMES[((flagBits & 0xF) - 1) * 3], "Int", "int_spr", animIdx);
                    scaleFactor = 65536;
                    scaleY = 65536;
                }
                scrollX2 = 0;
                shakeTimer = 0;
                // For example, 65536 / a cellWidth of 32 gives a tileWidth of 2048.
                tileWidth = scaleFactor / current.cellWidth;
                tileHeight = scaleY / current.cellHeight;
                MainGameCanvas.setLoadProgress(20);
                System.gc();
                break;
            }
            case 5: {
                MainGameCanvas.initSlots();
                this.applyState(currentTemplate);
                MainGameCanvas.setLoadProgress(40);
                System.gc();
                break;
            }
            case 7: {
                dashSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
                dashSprite.spriteImage = MainGameCanvas.loadImage("dash.png");
                dashSprite.loadFrames("dash.dat");
                if ((AnimatedSprite.flagBits & 0x80) != 0x0) {
                    arrowSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
                    arrowSprite.loadAnimation("arrowsign.ani", "arrowsign.png", "arrowsign.dat");
                    arrowSprite.centerOn(arrowSprite.animDelay / 2, arrowSprite.charWidth);
                    (altSprite = new AnimatedSprite(arrowSprite)).selectByName("arrow");
                }
                MainGameCanvas.setLoadProgress(50);
                System.gc();
                break;
            }
            case 9: {
                this.initParts(currentTemplate);
                MainGameCanvas.setLoadProgress(60);
                System.gc();
                break;
            }
            case 11: {
                if ((AnimatedSprite.gameMode == 1 || AnimatedSprite.gameMode == 2 || AnimatedSprite.gameMode == 3) && currentTemplate != null) {
                    this.detachChild(currentTemplate);
                }
                MainGameCanvas.setLoadProgress(70);
                System.gc();
                break;
            }
            case 13: {
                if (AnimatedSprite.gameMode == 2 || (AnimatedSprite.gameMode == 3 && currentItemWidth() != 10)) {
                    layoutParts(6);
                }
                MainGameCanvas.setLoadProgress(80);
                System.gc();
                break;
            }
            case 15: {
                try {
                    (AnimatedSprite.activeScreen = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false)).loadAnimation("nitro.ani", "nitro.png", "nitro.dat");
                    AnimatedSprite.activeScreen.centerOn(AnimatedSprite.activeScreen.animDelay / 2, AnimatedSprite.activeScreen.charWidth / 2);
                    final int length = AnimatedSprite.activeScreen.children2.length;
                    AnimatedSprite.activeUnits = new AnimatedSprite[length];
                    for (int i = 0; i < length; ++i) {
                        (AnimatedSprite.activeUnits[i] = new AnimatedSprite(AnimatedSprite.activeScreen)).selectByName(AnimatedSprite.activeScreen.getChild(i).label);
                    }
                } catch (Throwable t) {
                    AnimatedSprite.activeScreen = null;
                    AnimatedSprite.activeUnits = null;
                }
                AnimatedSprite.hudHeight = 0;
                AnimatedSprite.hudHeight = dashSprite.heightAt(16);
                viewWidth = MainGameCanvas.screenWidth - 0;
                viewHeight = MainGameCanvas.screenHeight - AnimatedSprite.hudHeight;
                // The view sits below the HUD. For a 176x208 screen with a 30-pixel HUD:
                // viewHeight 178, cameraMarginX 88, tickCounter 89, maxIndex 30, mapBottom 208,
                // cameraY2 119, itemIndex 176 - 22 = 154.
                cameraMarginX = viewWidth >> 1;
                tickCounter = viewHeight >> 1;
                maxIndex = AnimatedSprite.hudHeight;
                mapBottom = maxIndex + viewHeight;
                maxSectionValue = 0 + cameraMarginX;
                cameraY2 = maxIndex + tickCounter;
                itemIndex = viewWidth - (viewWidth >> 3);
                MainGameCanvas.setLoadProgress(90);
                break;
            }
            case 17: {
                if (current != null) {
                    // charWidth 4 with a baseSize other than 1 or 2 leaves iconType at its
                    // previous value.
                    switch (currentTemplate.charWidth) {
                        case 2: {
                            iconType = 6;
                            break;
                        }
                        case 3: {
                            iconType = 10;
                            break;
                        }
                        case 4: {
                            if (currentTemplate.baseSize == 1) {
                                iconType = 10;
                                break;
                            }
                            if (currentTemplate.baseSize == 2) {
                                iconType = 11;
                                break;
                            }
                            break;
                        }
                        case 5: {
                            iconType = 3;
                            break;
                        }
                        case 6: {
                            iconType = 7;
                            break;
                        }
                        case 8: {
                            iconType = 1;
                            break;
                        }
                        case 9: {
                            iconType = 2;
                            break;
                        }
                        default: {
                            iconType = 0;
                            break;
                        }
                    }
                    if (iconType != 0) {
                        backBuffer = Image.createImage(38, 38);
                        // Places the 38x38 icon at the bottom-right of the view, inset by 1/38 of
                        // the view size. With the sizes above this gives 176 - 4 - 38 = 134 and
                        // 208 - 4 - 38 = 166.
                        iconX = 0 + (viewWidth - viewWidth / 38) - 38;
                        iconY = mapBottom - viewHeight / 38 - 38;
                    }
                }
                this.startScene();
                MainGameCanvas.setLoadProgress(100);
                System.gc();
                break;
            }
            case 19: {
                b = true;
                System.gc();
                break;
            }
            default: {
                System.gc();
                break;
            }
        }
        ++this.hitCount;
        return b;
    }

    private void startScene() {
        if (KEY_H != IntegrityCheck.constants[7]) return;

        // fuel takes mapOffsetX before the mode-specific adjustment below.
        fuel = mapOffsetX;
        if (gameMode == 1) mapOffsetX = 0;
        else if (gameMode == 2 && currentItemWidth() == 2) mapOffsetX += 15;
        debugDraw2 = false;
        MainGameCanvas.stopSound();
        lockInput();
        MainGameCanvas.clearDialog();
        MainGameCanvas.resetScroll();
        player.resetState();
        if (allyUnits != null) for (int i = 0; i < allyUnits.length; ++i) {
            allyUnits[i].update();
        }
        updateCameraFollow(player, true);
        gameState = 11;
        final int n = ((AnimatedSprite.flagBits & 0x80) != 0x0) ? 1 : 0;
        // Setting gameState to 1 here makes the later non-iso branch choose cameraX 0.
        if (gameMode == 2 && n == 0 && currentNode == 0) {
            AnimatedSprite.lastDir = -1;
            AnimatedSprite.bonusCount = 0;
            AnimatedSprite.frameCounter = 0;
            AnimatedSprite.hitTimer = 0;
            AnimatedSprite.animPhase = 0;
            gameState = 1;
            AnimatedSprite.attackStep = 0;
            player.attachTo(allyUnits[0], 2);
            AnimatedSprite.hardMode = 0;
        }
        // Final cameraX values after the OR with 0x30: iso gives 0x3A, or 0x3E when charWidth is
        // not 2. Non-iso gives 0x76, or 0x30 when gameState is 1.
        if (n != 0) {
            AnimatedSprite.animSpeed = 4;
            AnimatedSprite.gameState = 9;
            AnimatedSprite.cameraX = 8;
            AnimatedSprite.cameraX |= 2;
            current.refreshTiles(true, true);
            if (currentTemplate().charWidth != 2) AnimatedSprite.cameraX |= 0x4;
        } else {
            if (AnimatedSprite.gameState != 1) {
                AnimatedSprite.cameraX = 258;
                current.refreshTiles(false, true);
                AnimatedSprite.cameraX = 4;
                current.refreshTiles(true, true);
                AnimatedSprite.cameraX = 0x46;
            } else {
                AnimatedSprite.cameraX = 0;
            }
        }
        MainGameCanvas.clearKeyFlags();
        recordStartTime();
        this.lapsDone = -1;
        AnimatedSprite.cameraX |= 0x30;
        MainGameCanvas.clearPakCache();
        // This local shadows the static current. Both name the same object, so the resets apply to
        // the shared instance.
        final AnimatedSprite current = AnimatedSprite.current;
        current.frameLimit = 0;
        current.fuel = 0;
    }

    // draws a text line, with a highlight bar when flag 4096 is set; returns the line height
    public int drawTitle(final Graphics graphics, final String s, final int n, final int n2) {
        if (KEY_A != IntegrityCheck.constants[0]) return 0;
        int n3 = 1;
        int n4 = 0;
        int n5;
        if (this.hasFlag(-1, 4096)) {
            if (n2 != this.bonusPoints2) return 0;
            final int n6 = MainGameCanvas.screenHeight - MainGameCanvas.charHeight * 3;
            final int n7 = MainGameCanvas.screenHeight / 60;
            graphics.setColor(11184810);
            graphics.fillRect(0, n6 - MainGameCanvas.charHeight / 2 - 1, MainGameCanvas.screenWidth, MainGameCanvas.charHeight + 2);
            graphics.setColor(0);
            graphics.fillRect(0, n6 - MainGameCanvas.charHeight / 2, MainGameCanvas.screenWidth, MainGameCanvas.charHeight);
            this.paintValueCentered(graphics, n7, n6);
            n5 = n6 - MainGameCanvas.charHeight / 2;
        } else n5 = n;
        if (this.hasFlag(-1, 128)) {
            n3 = 4;
            n4 = this.animDelay;
        }
        MainGameCanvas.drawAlignedText(graphics, s, n4, n5, n3);
        final int n8 = MainGameCanvas.charHeight + 5;
        return n8;
    }

    // samples the tiles along the line between two points as (value, x, y) triples
    public static int[] findPath(final int n, final int n2, final int n3, final int n4) {
        if (KEY_A != IntegrityCheck.constants[0]) return null;
        final int n5 = n / AnimatedSprite.tileWidth;
        final int n6 = n2 / AnimatedSprite.tileHeight;
        final int n7 = n3 / AnimatedSprite.tileWidth;
        final int n8 = n4 / AnimatedSprite.tileHeight;
        final int n9 = n5 - n7;
        final int abs = FF42D.abs(n9);
        final int n10 = n6 - n8;
        final int abs2 = FF42D.abs(n10);
        if (abs < AnimatedSprite.current.cellWidth / 2 && abs2 < AnimatedSprite.current.cellHeight / 2) {
            final int[] array = new int[3];
            int distance;
            if (!AnimatedSprite.current.compact) distance = AnimatedSprite.current.getDistance(n5, n6);
            else distance = AnimatedSprite.current.getDirection(n5, n6);
            array[0] = distance;
            array[1] = n5;
            array[2] = n6;
            return array;
        }
        if (abs >= abs2) {
            final int[] array2 = new int[(abs / AnimatedSprite.current.cellWidth + 2) * 3];
            int n11 = n7;
            int n12 = n8;
            for (int i = 0; i < array2.length / 3; ++i) {
                if (!AnimatedSprite.current.compact) array2[i * 3] = AnimatedSprite.current.getDistance(n11, n12);
                else array2[i * 3] = AnimatedSprite.current.getDirection(n11, n12);
                array2[i * 3 + 1] = n11;
                array2[i * 3 + 2] = n12;
                n12 += n10 * AnimatedSprite.current.cellWidth / n9;
                n11 += AnimatedSprite.current.cellWidth;

            }
            return array2;
        }
        final int[] array3 = new int[(abs2 / AnimatedSprite.current.cellHeight + 2) * 3];
        int n13 = n7;
        int n14 = n8;
        for (int j = 0; j < array3.length / 3; ++j) {
            if (AnimatedSprite.current.compact) array3[j * 3] = AnimatedSprite.current.getDirection(n13, n14);
            else array3[j * 3] = AnimatedSprite.current.getDistance(n13, n14);
            array3[j * 3 + 1] = n13;
            array3[j * 3 + 2] = n14;
            n14 += AnimatedSprite.current.cellHeight;
            n13 += n9 * AnimatedSprite.current.cellWidth / n10;
        }
        return array3;
    }
}
