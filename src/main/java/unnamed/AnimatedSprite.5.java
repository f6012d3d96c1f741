package unnamed;

import com.ixtatec.game.FF42D;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
    public static final int[][] moveTable;
    public static final int[][] stateTable;
    public static final int[][] KART_SHAPES;
    public static final int[][] TABLE_L;
    public static final int[][] ANGLE_STEPS;
    public static final boolean[] solidFlags;

    private static AnimatedSprite[] checkpointCount;
    private static int[] poolOwners;
    private static String[] labels2;
    private static int[] pageOffsets;
    private static int[] hitX;
    private static int[] hitY;
    private static int[] scratchBuffer;

    public static int ceilX;
    public static int cameraX;
    public static int flagBits;
    public static AnimatedSprite currentGame;
    public static boolean paused;
    public static int cursorMax;
    public static Vector messages;
    public static int count;
    public static int gaugeValue;
    public static boolean debugDraw2;

    public boolean visible;
    public int lapsDone;
    public boolean isMoving;
    public byte[] actionTable;
    public AnimatedSprite[] children;
    public AnimatedSprite arrowSprite;
    public int anchorY;
    public boolean attackDone;
    public int anchorX;
    private Image backgroundImage;
    private short mapWidth;
    private Image spriteImage;
    private short mapHeight2;
    private short layerCount;
    private short frameIndex4;
    private short marginTop;
    private short marginRight;
    private short tileShift;
    private short tileMask;
    private short marginBottom;
    private short anchorLeft;
    private short anchorTop;
    private short blockH;
    private short blockWBits;
    private byte[] tileData;
    private boolean isLoaded;
    private AnimatedSprite[] children2;
    private int frameIndex3;
    private short[] frameIndexTable;
    private short[] frameData;
    private byte[] animData;
    private byte[] attributeData;
    private short pendingScreen;
    private short nameCount;

    public int cellWidth;
    public int mapHeight;
    public String[] labels;
    public int scrollX;
    public int cellHeight;
    public int mapPixelWidth;
    public short angle2;
    public short cellTotal;
    public short[] bitmapOffsets;
    public short[] gaugeX;
    public byte[] spriteData;
    public int[] cellCounts;
    public short[] dataOffset;
    public short[] frameHeight;
    public short[] childIds;
    public short[] frameOffsetY;
    public int accelRate;
    public int baseSize;
    public int animDelay;
    public int charWidth;
    public int friction;
    public int freeHead;
    public String[] lines;
    public UnitAgent[] allyUnits;
    public short[] cellOffsets;
    public UnitAgent[] buttonsB;
    public UnitAgent[] activeSprites2;
    public int actionCount;
    public boolean compact;
    public int[] bodyPos;
    public int centerY;
    public int scrollY;
    public int attackedThisTurn;
    public int hitSegment;
    public int bottomIndex;
    public Animation player;

    // integrity values compared against the shared configuration table
    public static int KEY_B = 58945;
    public static int KEY_C = 40011;
    public static int KEY_D = 14934;
    public static int KEY_G = 40011;
    public static int KEY_H = 13553;
    public static int KEY_I = 9271;

    public void updateParts(int delta) {
        // Each method returns early unless its key equals the matching entry in
        // GameConfig.constants.
        if (KEY_D != GameConfig.constants[3]) {
            return;
        }

        if (activeSprites2 != null) {
            for (int k = 0; k < activeSprites2.length; k++) {
                if (activeSprites2[k].hasTarget()) {
                    if ((flagBits & 0x80) == 0) {
                        if (!activeSprites2[k].isNear(player, 1966080)) {
                            final int oldX = player.getPosX() - cellWidth;
                            final int oldY = player.getPosY() - scrollX;
                            final AnimatedSprite active = activeSprites2[k];
                            // Here cellWidth and scrollX hold a pending position. Zeroing them
                            // afterwards makes the move happen only once.
                            if (cellWidth > 0 && scrollX > 0 && !isOnScreen(cellWidth, scrollX, 15)) {
                                active.moveToward(cellWidth, scrollX, oldX, oldY);
                                cellWidth = 0;
                                scrollX = 0;
                            }
                        }
                    }

                    activeSprites2[k].updateAi(delta);
                    actionCount++;
                } else if (activeSprites2[k].oneShot && tryRespawnPoint()) {
                    activeSprites2[k].oneShot = false;
                }
            }
        }

        if (compact && tryRespawnPoint()) {
            compact = false;
        }

        if (allyUnits != null) {
            for (int k = 0; k < allyUnits.length; k++) {
                if (allyUnits[k].hasTarget()) {
                    allyUnits[k].updateAi(delta);
                    actionCount++;
                }
            }
        }
    }

    public void layoutParts(int count) {
        if (KEY_C != GameConfig.constants[2]) {
            return;
        }

        if (count <= 0) {
            return;
        }

        final int[] shape;
        if ((flagBits & 0x80) != 0) {
            // The low four bits of flagBits choose a 1-based row, so they must lie between 1 and
            // the table length.
            shape = ANGLE_STEPS[(flagBits & 0xf) - 1];
        } else {
            shape = TABLE_L[(flagBits & 0xf) - 1];
        }

        buttonsB = new UnitAgent[count];

        for (int k = 0; k < buttonsB.length; k++) {
            buttonsB[k] = new UnitAgent(3);

            // half must be nonzero, or k % half throws. Beyond 2 * half the slots wrap around.
            final int half = shape.length / 2;
            final int slot = k % half;
            if (k < half) {
                buttonsB[k].placeAt(shape[2 * slot], shape[2 * slot + 1], -1);
            } else {
                // For k = half + slot, 2 * slot is less than k, so the unit being followed has
                // always been created already.
                buttonsB[k].followUnit(buttonsB[2 * slot], -1);
            }
        }
    }

    public static void clearBattle() {
        if (KEY_C != GameConfig.constants[2]) {
            return;
        }

        final int frameDelta = GameEngine.frameDelta();
        for (int k = 0; k < 20; k++) {
            // -1 marks a free slot among the 20 pooled entries.
            if (poolOwners[k] != -1) {
                final AnimatedSprite sprite = checkpointCount[k];
                sprite.advanceAnimation(false);

                final int anchorX = sprite.anchorX;
                final int anchorY = sprite.anchorY;
                // Velocities are scaled by frameDelta / 1000. A velocity of 200 with a delta of 50
                // moves 10.
                final int nx = anchorX + hitX[k] * frameDelta / 1000;
                final int ny = anchorY + hitY[k] * frameDelta / 1000;

                if (pageOffsets[k] == 1) {
                    // Mode 1 also accelerates the vertical velocity and frees the slot once the
                    // sprite leaves the screen.
                    hitY[k] += scratchBuffer[poolOwners[k]] * frameDelta / 1000;
                    sprite.setOffset(nx, ny);

                    final boolean outside = nx >= 0 && nx <= GameEngine.screenWidth && ny >= 0 && ny <= GameEngine.screenHeight ? false : true;
                    if (checkpointCount[k].getTarget() == null || outside) {
                        poolOwners[k] = -1;
                    }
                } else if (pageOffsets[k] == 0) {
                    // Mode 0 moves without acceleration and frees the slot only when the sprite
                    // has no target.
                    sprite.setOffset(nx, ny);
                    if (checkpointCount[k].getTarget() == null) {
                        poolOwners[k] = -1;
                    }
                }
            }
        }
    }

    public void initParts(AnimatedSprite parent) {
        if (KEY_G != GameConfig.constants[5]) {
            return;
        }

        if (parent.cellCounts != null) {
            activeSprites2 = new UnitAgent[3];
            for (int k = 0; k < activeSprites2.length; k++) {
                activeSprites2[k] = new UnitAgent(4);
            }
        }

        if (activeSprites2 != null) {
            // Unit 0 is placed from the parent's first two values, and every other unit follows
            // it.
            activeSprites2[0].placeAt(parent.cellCounts[0], parent.cellCounts[1], 0);

            for (int k = 0; k < activeSprites2.length; k++) {
                if (k != 0) {
                    activeSprites2[k].followUnit(activeSprites2[0], 0);
                }

                if (currentItemWidth() == 0) {
                    activeSprites2[k].visible = true;
                }
            }

            if (currentItemWidth() == 9) {
                final AnimatedSprite bow = currentTemplate();
                final int index = AnimatedSprite.findIndex(bow.friction);
                final int frameIndex = 0;
                final int speedLocal = AnimatedSprite.columnPixelX(index, frameIndex);
                final int durationLocal = AnimatedSprite.rowPixelY(index, frameIndex);
                issueUnitCommand(true, 0, 40, speedLocal, durationLocal, 0);
            }
        }
    }

    public void loadFrames(final String path) {
        if (KEY_H != GameConfig.constants[6]) {
            return;
        }

        DataInputStream stream = null;
        try {
            stream = GameEngine.openResource(path);
            accelRate = stream.readShort();
            baseSize = stream.readShort();
            // Masking with 255 reads the byte as unsigned, 0..255.
            animDelay = stream.readByte() & 255;
            charWidth = stream.readByte() & 255;
            gaugeX = new short[accelRate];
            childIds = new short[accelRate];
            cellOffsets = new short[accelRate];
            frameHeight = new short[accelRate];
            dataOffset = new short[accelRate];
            frameOffsetY = new short[accelRate];

            for (int k = 0; k < accelRate; k++) {
                gaugeX[k] = stream.readShort();
                childIds[k] = stream.readShort();
                cellOffsets[k] = (short) (stream.readByte() & 255);
                frameHeight[k] = (short) (stream.readByte() & 255);
                dataOffset[k] = stream.readShort();
                frameOffsetY[k] = stream.readShort();
            }
        } catch (Throwable failed) {
            // a missing or truncated resource leaves the tables partly filled
        } finally {
            try {
                // If openResource threw, stream is still null, and the resulting exception is
                // dropped by this catch.
                stream.close();
            } catch (Throwable discard) {}
        }
    }

    public int readTable(final DataInputStream stream) {
        if (KEY_B != GameConfig.constants[1]) {
            return 0;
        }

        int result = -1;
        try {
            stream.readUTF();
            stream.readInt();
            animDelay = stream.readInt();
            stream.readInt();
            final int capacity = stream.readInt();
            // The arrays are replaced only when the new capacity exceeds charWidth; otherwise the
            // existing ones are reused. charWidth then takes the capacity.
            if (capacity > charWidth) {
                cellCounts = new int[capacity];
                lines = new String[capacity];
                bodyPos = new int[capacity];
                labels = new String[capacity];
            }

            result = capacity;
            charWidth = result;
            for (int k = 0; k < charWidth; k++) {
                cellCounts[k] = stream.readInt();
                lines[k] = stream.readUTF();
                bodyPos[k] = stream.readInt();
                labels[k] = null;
                labels[k] = stream.readUTF();
            }
        } catch (final IOException ignored) {
            // -1 marks a read failure, while 0 is returned only when the key check fails.
            result = -1;
        } finally {
            try {
                stream.close();
            } catch (IOException discard) {}
        }

        return result;
    }

    public boolean loadAnimation(final String dataName, final String imageName, final String frameName) {
        if (KEY_I != GameConfig.constants[7]) {
            return false;
        }

        DataInputStream stream = null;
        try {
            loadFrames(frameName);
            spriteImage = GameEngine.loadImage(imageName);
        } catch (Throwable failed) {
            return false;
        }

        try {
            stream = GameEngine.openResource(dataName);
            final byte count = stream.readByte();
            children2 = new AnimatedSprite[count];

            for (int k = 0; k < count; k++) {
                final String name = stream.readUTF();
                AnimatedSprite sprite = new AnimatedSprite(name);

                sprite.animDelay = stream.readShort();
                sprite.charWidth = stream.readShort();

                final int boundsLocal = stream.readByte();
                // Adding 256 to a negative byte gives the unsigned count in 0..255.
                final int count2 = boundsLocal < 0 ? boundsLocal + 256 : boundsLocal;
                sprite.bodyPos = new int[count2];

                for (int m = 0; m < count2; m++) {
                    int value = stream.readByte();
                    if (value < 0) {
                        value += 256;
                    }
                    sprite.bodyPos[m] = value;
                }

                final int linesLocal = stream.readByte();
                final int lineCount = linesLocal < 0 ? linesLocal + 256 : linesLocal;
                if (lineCount > 0) {
                    // Entries are placed by the index read from the stream, so every index must be
                    // below count2. Otherwise the exception ends the load with false.
                    sprite.lines = new String[count2];
                    for (int n = 0; n < lineCount; n++) {
                        int index = stream.readByte();
                        if (index < 0) {
                            index += 256;
                        }
                        final String text = stream.readUTF();
                        sprite.lines[index] = text;
                    }
                }

                children2[k] = sprite;
            }
        } catch (final Throwable busy) {
            return false;
        } finally {
            try {
                stream.close();
            } catch (Throwable discard) {}
        }

        return false;
    }

    public void loadSprite(final String mapName, final String imageName, final String arrowName, int centerY) {
        if (KEY_I != GameConfig.constants[7]) {
            return;
        }

        short attrCount = 0;
        this.centerY = centerY;
        actionCount = 255;

        DataInputStream stream = null;
        try {
            stream = GameEngine.openResource(imageName + ".dat");
            cellWidth = stream.readByte();
            cellHeight = stream.readByte();
            attrCount = stream.readShort();
            attributeData = new byte[attrCount];

            for (int k = 0; k < attrCount; k++) {
                attributeData[k] = stream.readByte();
            }

            short flashDelay = stream.readShort();
            bitmapOffsets = null;
            if (flashDelay > 0) {
                bitmapOffsets = new short[flashDelay];
                for (int p = 0; p < flashDelay; p++) {
                    // readByte is signed, so each stored value is in -512..508, in steps of 4.
                    final short pauseDelay = (short) (stream.readByte() << 2);
                    bitmapOffsets[p] = pauseDelay;
                }
            }
        } catch (Throwable enemyDefeated) {} finally {
            try {
                stream.close();
                // Each resource is released and followed by a collection so its read buffers are
                // freed before the next load.
                System.gc();
            } catch (Throwable ignored) {}
        }

        try {
            stream = GameEngine.openResource(mapName + ".map");
            mapWidth = stream.readShort();
            mapHeight2 = stream.readShort();

            angle2 = stream.readShort();
            cellTotal = stream.readShort();
            layerCount = (short) (stream.readByte() & 255);
            frameIndex4 = (short) (stream.readByte() & 255);
            marginTop = (short) (stream.readByte() & 255);
            marginRight = (short) (stream.readByte() & 255);

            // When bit 0 is clear, blocks are forced to 1x1, so tileMask and marginBottom become
            // 0.
            compact = (frameIndex4 & 1) != 0;
            if (!compact) {
                marginTop = 1;
                marginRight = 1;
            }

            // The value works as a mask only when marginTop is a power of two.
            tileMask = (short) (marginTop - 1);
            marginBottom = (short) (marginRight - 1);
            tileShift = (short) FF42D.log2(marginTop);
            anchorTop = (short) (stream.readByte() & 255);
            blockH = (short) (stream.readByte() & 255);

            // An anchorTop of zero throws here. The catch below then ends the map read and leaves
            // the later tables unset.
            anchorLeft = (short) (mapWidth * marginTop / anchorTop);
            blockWBits = (short) FF42D.log2(anchorTop);

            stream.readByte();
            int count2 = stream.readByte() & 255;
            cellCounts = new int[count2];

            for (int k = 0; k < count2; k++) {
                final int b1 = stream.readByte() & 255;
                final int b2 = stream.readByte() & 255;
                final int b3 = stream.readByte() & 255;
                // Three unsigned bytes form one big-endian 24-bit value in 0..16777215. The bytes
                // 1, 2, 3 give 66051.
                final int combo = (b1 << 16) + (b2 << 8) + b3;
                cellCounts[k] = combo;
            }

            mapPixelWidth = mapWidth * marginTop * cellWidth;
            mapHeight = mapHeight2 * marginRight * cellHeight;
            bodyPos = new int[layerCount];

            int tileTotal = mapWidth * mapHeight2;
            // Layer blocks are stored after the base grid in tileData, and bodyPos[k] is where
            // layer k starts. A 10x8 map with two 4x4 layers gives bodyPos {80, 96} and 112 bytes
            // in all.
            for (int k2 = 0; k2 < layerCount; k2++) {
                bodyPos[k2] = tileTotal;
                tileTotal += marginTop * marginRight;
            }

            tileData = new byte[tileTotal];
            for (int k2 = 0; k2 < tileTotal; k2++) {
                tileData[k2] = stream.readByte();
            }

            short frameCount = stream.readShort();
            frameIndexTable = new short[angle2];
            frameData = new short[frameCount];

            for (int k2 = 0; k2 < frameCount; k2++) {
                frameData[k2] = stream.readShort();
            }

            short offset = 0;
            for (int k2 = 0; k2 < angle2; k2++) {
                frameIndexTable[k2] = offset;
                // Each frame record is two header shorts plus two shorts per entry counted in the
                // low byte of its second short. A count of 3 moves the next offset forward by 8.
                offset += ((frameData[offset + 1] & 255) << 1) + 2;
            }

            short gaugeCount = stream.readShort();
            cellOffsets = new short[cellTotal];
            gaugeX = new short[gaugeCount];

            for (int k2 = 0; k2 < gaugeCount; k2++) {
                gaugeX[k2] = stream.readShort();
            }

            short gaugeOffset = 0;
            for (int k2 = 0; k2 < cellTotal; k2++) {
                cellOffsets[k2] = gaugeOffset;
                // Each cell record is five shorts plus five per entry counted in the low byte of
                // its first short. A count of 2 moves the next offset forward by 15.
                gaugeOffset = (short) (gaugeOffset + 5 + 5 * (gaugeX[gaugeOffset + 0] & 255));
            }
            stream.close();
        } catch (Throwable failed) {} finally {
            try {
                stream.close();
            } catch (Throwable ignored) {}
        }
        System.gc();

        Image terrainImage = null;
        try {
            final String terrainPath = imageName + ".png";
            // The image has one cell-high band per attribute entry. If the .dat read failed,
            // attrCount is 0 and creating the image throws.
            terrainImage = Image.createImage(cellWidth, attrCount * cellHeight);
            final Graphics terrainGraphics = terrainImage.getGraphics();

            backgroundImage = GameEngine.loadImage(terrainPath);
            terrainGraphics.drawImage(backgroundImage, 0, 0, 0);

            stream = GameEngine.openResource(imageName + ".tff");
            if (stream != null) {
                final short timeTotal = stream.readShort();
                if (timeTotal > 2) {
                    int spriteType = stream.readShort();
                    // After the leading short, the data holds two-byte pairs, and only the second
                    // byte of each pair is kept. A total of 10 gives 4 heights.
                    final byte[] heights = new byte[(timeTotal >> 1) - 1];

                    for (int k = 0; k < heights.length; k++) {
                        stream.readByte();
                        heights[k] = stream.readByte();
                    }

                    // redraw each tile row column by column, shifted by its height value
                    for (int k = 0; k < heights.length; k++) {
                        final int heightValue = heights[k] & 255;

                        for (int col = 0; col < cellWidth; col++) {
                            // Clipping to a one-pixel-wide column confines each drawImage to that
                            // single column.
                            GameCanvas.setClipRect(terrainGraphics, col, spriteType * cellHeight, 1, cellHeight);
                            // Shifting the source up by heightValue cell heights makes source row
                            // heightValue land in destination row spriteType.
                            terrainGraphics.drawImage(backgroundImage, col - cellWidth + 1 + col, spriteType * cellHeight - heightValue * cellHeight, 0);
                        }

                        spriteType++;
                    }
                }
            }

            // The composed image replaces backgroundImage only when every step above succeeded.
            backgroundImage = terrainImage;
        } catch (Throwable failedToLoad) {} finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable ignored) {}
        }
        System.gc();

        try {
            scrollX = 0;
            scrollY = 0;

            stream = GameEngine.openResource(mapName + ".trg");
            pendingScreen = stream.readShort();
            // Each trigger record is 9 bytes.
            spriteData = new byte[pendingScreen * 9];

            for (int k = 0; k < spriteData.length; k++) {
                spriteData[k] = stream.readByte();
            }

            nameCount = stream.readShort();
            lines = new String[nameCount];

            for (int k2 = 0; k2 < nameCount; k2++) {
                final String text = stream.readUTF();
                lines[k2] = text;
            }

            final short byteCount2 = stream.readShort();
            if (byteCount2 > 0) {
                animData = new byte[byteCount2];
                for (int k2 = 0; k2 < byteCount2; k2++) {
                    animData[k2] = stream.readByte();
                }
            } else {
                animData = null;
            }
        } catch (Throwable failed) {} finally {
            try {
                stream.close();
                System.gc();
            } catch (Throwable ignored) {}
        }

        try {
            arrowSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
            if (nameCount > 0) {
                arrowSprite.loadAnimation(arrowName + ".ani", arrowName + ".png", arrowName + ".dat");
            } else {
                final Image loadedImage = GameEngine.loadImage(arrowName + ".png");
                final String framePath = arrowName + ".dat";

                arrowSprite.spriteImage = loadedImage;
                arrowSprite.loadFrames(framePath);
                arrowSprite.centerOn(0, 0);
            }

            refreshTiles();
            // This builds a 64-slot free list in which each slot links to the one below it. Slot 0
            // links to -1, which ends the list, and freeHead starts at slot 63.
            for (int k3 = 0; k3 < 64; k3++) {
                dataOffset[k3] = 0;
                actionTable[k3] = (byte) (k3 - 1);
                children[k3] = null;
            }

            freeHead = 63;
            attackedThisTurn = -1;
            hitSegment = -1;
            bottomIndex = -1;
            lapsDone = -1;
        } catch (Throwable ignored) {
            // Any failure while setting up the arrow or the slots leaves arrowSprite null.
            arrowSprite = null;
        }

        // These sizes follow the cell width. A width of 16 gives count 96, and ceilX and
        // gaugeValue 48.
        count = cellWidth * 6;
        ceilX = cellWidth * 3;
        gaugeValue = cellWidth * 3;
    }
}
