package unnamed;

import com.ixtatec.game.FF42D;
import java.util.Vector;

public class AnimatedSprite {
    public static final int[][] offsetTable;
    public static final int[][] directionTable;
    public static final int[][] attackTable;
    public static final int[][] angleSteps;
    public static final int[][] moveTable;
    private static final int[][] cornerTable;
    public static final boolean[] flagTable;
    public int[] velocity;
    public int[][] pathPoints;
    private static AnimatedSprite[] checkpointCount;
    private static int[] pageOffsets;
    private static int[] slotValues;
    public static int ceilX;
    public static AnimatedSprite[] activeUnits;
    public static int flagBits;
    public static AnimatedSprite currentGame;
    public static boolean collidable;
    public static int hudHeight;
    public static int gameState;
    public static Vector messages;
    public static int cameraY;
    public static int gaugeValue;
    public static int displayMode;
    public static AnimatedSprite current;
    public static int tileHeight;
    public static int tileWidth;
    public boolean visible;
    public int exitCode;
    public boolean active3;
    public int animIndex2;
    public int lapsDone;
    public boolean flashing;
    public boolean dirty2;
    public boolean[] flags;
    public boolean isMoving;
    public boolean moveDone;
    public boolean dragging;
    public boolean fleeSucceeded;
    public byte[] actionTable;
    public byte[] cellFlags;
    public AnimatedSprite[] children;
    public boolean dirty3;
    public AnimatedSprite arrowSprite;
    public int anchorY;
    public boolean attacking;
    public boolean attackDone;
    public int anchorX;
    public int spawnLevel;
    public int frameDelay;
    public int laneState;
    public AnimatedSprite level;
    public boolean drawn;
    public boolean emitterEnabled;
    public boolean clearPending;
    public boolean effectsEnabled;
    public int[] frontPos;
    public int[] acceleration;
    private short mapWidth;
    private short marginTop;
    private short tileShift;
    private short tileMask;
    private short marginBottom;
    private byte[] tileData;
    private boolean isLoaded;
    private int frameIndex2;
    private boolean isHighlighted;
    private String label;
    private int pairIndex;
    private int pairSide;
    private byte[] animData;
    private byte[] attributeData;
    public int cellWidth;
    public int mapHeight;
    public boolean canExit;
    public int scrollX;
    public int cellHeight;
    public int mapPixelWidth;
    public short blockCount;
    public byte[] spriteData;
    public short[] dataOffset;
    public short[] frameHeight;
    public short[] childIds;
    public int[] facingVector;
    public int speedDecayRate;
    public int angle;
    public int alternateAnim;
    public int firstLine;
    public int speed;
    public boolean collided;
    public boolean isDefending;
    public int cooldown;
    public boolean finishedRace;
    public int attackedThisTurn;
    public String[] lines;
    public UnitAgent[] activeSprites2;
    public boolean hitFlag;
    public int actionCount;
    public boolean active;
    public int templateId;
    public boolean compact;
    public int accelScaleY;
    public int accelScaleX;
    public int rearScaleY;
    public int rearScaleX;
    public int[] bodyPos;
    public int[] bodyVel;
    public int[] cornerPos;
    public int[] deltaBuffer;
    public int centerX;
    public int centerY;
    public int bufferSize;
    public int frameLimit;
    public int scrollY;
    public int startMark;
    public int hitSegment;
    public int pushX;
    public boolean canAct;
    public Animation player;
    public boolean cleared;
    public static int checkValue = 37456;

    /**
     * Runs one update for this sprite in a fixed order: timed lane phases, forces and integration,
     * terrain, then collisions with level objects, blocks, tiles and other sprites. Each collision
     * pass refreshes the centre after a hit. Angle decay, effects and goal checks come last. dt
     * reaches only advance when dirty3 is set; the integration uses
     * MainGameCanvas.getFrameDelta().
     */
    public void updatePhysics(int dt) {
        // Updating stops when the integrity value does not match.
        if (checkValue != IntegrityCheck.checkValues[0]) {
            return;
        }
        // This is reset on every update. It scales both the body and front targets below, so a
        // value set elsewhere does not last past this point.
        this.alternateAnim = 65;
        if (this.dirty3) {
            advance(dt, false);
        }
        if (this.laneState == 1) {
            // Bit 0x80 of flagBits shortens both timed phases.
            boolean boosted = (flagBits & 0x80) != 0;
            boolean busy = this.attacking || this.attackDone;
            if (busy) {
                if (!this.attacking) {
                    int duration = boosted ? 700 : 2400;
                    boolean expired = MainGameCanvas.getElapsedTime() - this.anchorX > duration;
                    if (!expired) {
                        // Over the whole phase the total cut comes to about anchorY - firstLine.
                        // With a gap of 2400 over a duration of 2400, a frame delta of 50 takes
                        // 50. Integer division drops small remainders each frame.
                        int speedReduction = MainGameCanvas.getFrameDelta() * (this.anchorY - this.firstLine) / duration;
                        this.speed -= speedReduction;
                        setDamage(this.speed);
                    } else {
                        // Resetting anchorY to firstLine makes the next cut zero until anchorY
                        // changes again.
                        this.attackDone = false;
                        this.anchorY = this.firstLine;
                    }
                } else {
                    int duration = boosted ? 900 : 1800;
                    boolean expired = MainGameCanvas.getElapsedTime() - this.anchorX > duration;
                    if (!expired) {
                        advance(MainGameCanvas.getFrameDelta(), false);
                    } else {
                        beginPhase();
                    }
                }
            } else {
                this.anchorY = this.firstLine;
            }
        }

        // How far the body and the front point in different directions.
        int slideFactor;
        if (this.speed > 200) {
            int[] accelDir = new int[2];
            FF42D.copyVec(accelDir, this.acceleration);
            FF42D.normalize(accelDir);
            int[] frontDir = new int[2];
            FF42D.copyVec(frontDir, this.frontPos);
            FF42D.normalize(frontDir);
            // Subtraction binds tighter than the shift, so this is (65536 - dot) >> 8. A dot of
            // 57344 gives 32, the highest value that still leaves isLoaded alone below.
            slideFactor = 65536 - FF42D.dot(accelDir, frontDir) >> 8;
        } else {
            slideFactor = 0;
        }
        if (slideFactor > 32) {
            this.isLoaded = true;
        }

        int bodyTarget = this.speed * this.alternateAnim;
        int heading = this.angle / 256;
        int[] bodyVec = new int[]{FF42D.sin(heading), FF42D.cos(heading)};
        FF42D.scaleVec(bodyVec, bodyTarget / 256);
        int[] bodyCurrent = new int[]{FF42D.dot(this.acceleration, this.facingVector) / 256, FF42D.dot(this.acceleration, this.velocity) / 256};
        int[] bodyForce = new int[2];
        bodyForce[0] = bodyVec[0] - bodyCurrent[0];
        bodyForce[1] = bodyVec[1] - bodyCurrent[1];
        // Lateral force doubles only in lane state 1, with no recent contact and a small angle.
        // The front uses the wider limit of 4096.
        if (this.laneState == 1 && this.cooldown == 0 && Math.abs(this.angle) < 2048) {
            bodyForce[0] <<= 1;
        }
        bodyForce[0] *= this.accelScaleX;
        bodyForce[1] *= this.accelScaleY;
        int frontDelta = this.speed * this.alternateAnim;
        int[] frontVec = new int[]{0, frontDelta};
        int[] frontCurrent = new int[]{FF42D.dot(this.frontPos, this.facingVector) / 256, FF42D.dot(this.frontPos, this.velocity) / 256};
        int[] frontForce = new int[2];
        frontForce[0] = frontVec[0] - frontCurrent[0];
        frontForce[1] = frontVec[1] - frontCurrent[1];
        if (this.laneState == 1 && this.cooldown == 0 && Math.abs(this.angle) < 4096) {
            frontForce[0] <<= 1;
        }
        frontForce[0] *= this.rearScaleX;
        frontForce[1] *= this.rearScaleY;
        // Saved before the sum below changes it, so each y force ends up as the sum of both
        // original y forces instead of counting the body's share twice.
        int bodyLateral = bodyForce[1];
        bodyForce[1] += frontForce[1];
        frontForce[1] += bodyLateral;
        int[] accelDelta = new int[2];
        transformPoint(bodyForce, accelDelta);
        int[] frontAccel = new int[2];
        transformPoint(frontForce, frontAccel);
        int frameDelta = MainGameCanvas.getFrameDelta();
        this.pushX = 0;
        this.scrollX = 0;
        // The arithmetic shift rounds toward negative infinity: -1 >> 4 is -1 while 1 >> 4 is 0,
        // so small negative forces still change the values.
        this.acceleration[0] += accelDelta[0] >> 4;
        this.acceleration[1] += accelDelta[1] >> 4;
        this.frontPos[0] += frontAccel[0] >> 4;
        this.frontPos[1] += frontAccel[1] >> 4;
        // Multiplying before dividing by 1000 keeps short frames from truncating to zero. With
        // acceleration 300 and frameDelta 16 the step is 4.
        this.bodyVel[0] += this.acceleration[0] * frameDelta / 1000;
        this.bodyVel[1] += this.acceleration[1] * frameDelta / 1000;
        this.bodyPos[0] += this.frontPos[0] * frameDelta / 1000;
        this.bodyPos[1] += this.frontPos[1] * frameDelta / 1000;
        // Corners and side deltas must be refreshed from the new position before the collision
        // passes read cornerPos and deltaBuffer.
        updateCorners();

        // Terrain attribute under the centre.
        if (!this.drawn) {
            int column = this.centerX / tileWidth;
            int row = this.centerY / tileHeight;
            int terrain;
            if (AnimatedSprite.current.compact) {
                AnimatedSprite map = AnimatedSprite.current;
                UnitAgent[] units = map.activeSprites2;
                if (column >= 0 && row >= 0 && column < map.mapPixelWidth && row < map.mapHeight) {
                    int cellX = column / map.cellWidth;
                    int cellY = row / map.cellHeight;
                    // Two-level map: cell coordinates split into a block position and an offset
                    // inside the block. With tileShift 2 and tileMask 3, cellX 9 gives blockX 2
                    // and innerX 1.
                    int innerX = cellX & map.tileMask;
                    int blockX = cellX >> map.tileShift;
                    int innerRow = (cellY & map.marginBottom) * map.marginTop;
                    int blockIndex = (cellY >> map.tileShift) * map.mapWidth + blockX;
                    // The block id is read as a signed byte and picks a start offset in bodyPos.
                    // The tile is then read at that offset plus the in-block row and column.
                    byte block = map.tileData[blockIndex];
                    int tile = map.tileData[map.bodyPos[block] + innerRow + innerX] & map.actionCount;
                    terrain = map.attributeData[tile];
                } else {
                    // 128 sets only bit 0x80, the bit the tile pass tests for solid ground. It
                    // sets none of the bits 1, 2 and 4 that drive isHighlighted, dust and smoke.
                    terrain = 128;
                }
            } else {
                AnimatedSprite map = AnimatedSprite.current;
                UnitAgent[] units = map.activeSprites2;
                if (column >= 0 && row >= 0 && column < map.mapPixelWidth && row < map.mapHeight) {
                    int index = column / map.cellWidth + row / map.cellHeight * map.mapWidth;
                    int tile = map.tileData[index] & map.actionCount;
                    terrain = map.attributeData[tile];
                } else {
                    terrain = 128;
                }
            }

            // Terrain is re-read each update. rearScaleX and rearScaleY reset to 8 and 6 here, but
            // this update's front force has already used them, so the new values only affect the
            // next update.
            this.spawnLevel = terrain;
            this.isHighlighted = false;
            this.rearScaleY = 6;
            this.rearScaleX = 8;
            // Bits 2 and 4 mark rough ground. Moving forward on it sets isLoaded, which the smoke
            // check reads.
            if ((this.spawnLevel & 6) != 0) {
                this.isHighlighted = true;
                if (this.speed > 0) {
                    this.isLoaded = true;
                }
            }
        }

        // Collision with the level's objects.
        this.hitSegment = -1;
        this.collided = false;
        int x = this.centerX;
        int y = this.centerY;
        int targetX = this.bufferSize;
        int targetY = this.frameLimit;
        int reach = 20 * tileWidth;
        AnimatedSprite map = this.level;
        // The walk cursor lives in the level's lapsDone, starting from its startMark. actionTable
        // gives the next link, and -1 ends the walk.
        map.lapsDone = map.startMark;
        int link = map.lapsDone;
        boolean blocked;
        while (true) {
            if (link == -1) {
                blocked = false;
                break;
            }
            AnimatedSprite owner = this.level;
            boolean touched;
            if (owner.animData != null && link != -1) {
                int px = pixelToColumn(x) + owner.scrollX;
                int py = pixelToRow(y) + owner.scrollY - hudHeight;
                byte cell = owner.cellFlags[link];
                if ((cell & 0x10) != 0) {
                    short offset = owner.dataOffset[link];
                    short objX = owner.frameHeight[link];
                    short objY = owner.childIds[link];
                    int radius = owner.spriteData[offset + 2] + 10;
                    int dx = objX - px;
                    int dy = objY - py;
                    // This is a strict test in cell units: a point exactly at the radius of size
                    // plus 10 does not touch.
                    if (radius * radius - (dx * dx + dy * dy) > 0) {
                        // This fires on first touch only: the cell's 0x40 bit is set right after,
                        // so the child sprite is set up once per object.
                        if ((owner.spriteData[offset + 3] & 0x40) != 0 && (owner.cellFlags[link] & 0x40) == 0) {
                            byte lineIndex = owner.spriteData[offset + 8];
                            if (lineIndex != -1) {
                                if (owner.children[link] == null) {
                                    owner.children[link] = new AnimatedSprite(owner.arrowSprite);
                                }
                                owner.children[link].setOffset(objX, objY);
                                owner.children[link].selectByName(owner.lines[lineIndex]);
                            } else {
                                owner.children[link] = null;
                            }
                            owner.cellFlags[link] |= 0x40;
                            if ((cell & 8) != 0) {
                                // Clearing 0x30 drops 0x10, so the object is never touched again,
                                // and drops 0x20, so it stops being solid.
                                owner.cellFlags[link] &= ~0x30;
                            }
                        }
                        touched = true;
                    } else {
                        touched = false;
                    }
                } else {
                    touched = false;
                }
            } else {
                touched = false;
            }

            if (touched) {
                short offset = this.level.dataOffset[link];
                if ((this.level.cellFlags[link] & 0x20) != 0) {
                    byte size = this.level.spriteData[offset + 2];
                    short objX = this.level.frameHeight[link];
                    short objY = this.level.childIds[link];
                    int radius = size * tileWidth;
                    int worldX = objX * tileWidth;
                    int worldY = objY * tileHeight;
                    // reach + radius >> 1 means (reach + radius) >> 1. With tileWidth 10 and size
                    // 4, reach is 200 and radius is 40, so overlap is positive within 120.
                    int overlap = FF42D.sqr(reach + radius >> 1) - FF42D.lengthSq(x - worldX, y - worldY);
                    if (overlap > 0) {
                        int[] normal = new int[2];
                        // The normal runs from the object to the target point (bufferSize,
                        // frameLimit), not to the centre. If the two directions disagree, the
                        // sprite has passed the object's centre and the depth grows.
                        normal[0] = targetX - worldX;
                        normal[1] = targetY - worldY;
                        FF42D.normalize(normal);
                        int depth = FF42D.sqrt(overlap);
                        int[] offsetVec = new int[]{x - worldX, y - worldY};
                        if (normal[0] * offsetVec[0] + normal[1] * offsetVec[1] < 0) {
                            depth += radius >> 9;
                        }
                        int push = depth + 1638;
                        this.pushX = push * normal[0] >> 8;
                        this.scrollX = push * normal[1] >> 8;
                        int approach = normal[0] * this.acceleration[0] + normal[1] * this.acceleration[1] >> 8;
                        // Only a sprite moving into the object is blocked. Either way the walk
                        // stops at the first solid overlap, so later objects in the list are not
                        // tested this update.
                        if (approach <= 0) {
                            blocked = true;
                            resetSelection();
                            shiftPoint(this.acceleration, approach, normal[0], normal[1]);
                            applyImpulse(this.acceleration, normal[0], normal[1]);
                            break;
                        }
                        blocked = false;
                        break;
                    }
                } else {
                    // Touching a non-solid object halves speed on every update the overlap lasts.
                    setDamage(this.speed >> 1);
                }
            }

            AnimatedSprite next = this.level;
            if (next.lapsDone != -1) {
                next.lapsDone = next.actionTable[next.lapsDone];
            }
            link = next.lapsDone;
        }

        this.collided = blocked;
        if (this.collided) {
            updateCenter();
        }

        // Collision of the four sides with the level's blocks.
        if (this.level.blockCount > 0) {
            int[] corner = new int[2];
            int[] delta = new int[2];
            int[] nextCorner = new int[2];
            corner[0] = this.cornerPos[0];
            corner[1] = this.cornerPos[1];
            delta[0] = this.deltaBuffer[0];
            delta[1] = this.deltaBuffer[1];
            nextCorner[0] = this.cornerPos[6];
            nextCorner[1] = this.cornerPos[7];
            boolean blockHit;
            int block = this.level.pickSprite(corner[0], corner[1]);
            if (block != -1 && this.collideSegments(block, corner, delta, nextCorner, this.acceleration, 0) != 0) {
                blockHit = true;
            } else {
                corner[0] = this.cornerPos[2];
                corner[1] = this.cornerPos[3];
                delta[0] = this.deltaBuffer[2];
                delta[1] = this.deltaBuffer[3];
                nextCorner[0] = this.cornerPos[4];
                nextCorner[1] = this.cornerPos[5];
                block = this.level.pickSprite(corner[0], corner[1]);
                if (block != -1 && this.collideSegments(block, corner, delta, nextCorner, this.acceleration, 1) != 0) {
                    blockHit = true;
                } else {
                    corner[0] = this.cornerPos[6];
                    corner[1] = this.cornerPos[7];
                    delta[0] = this.deltaBuffer[6];
                    delta[1] = this.deltaBuffer[7];
                    nextCorner[0] = this.cornerPos[0];
                    nextCorner[1] = this.cornerPos[1];
                    block = this.level.pickSprite(corner[0], corner[1]);
                    if (block != -1 && this.collideSegments(block, corner, delta, nextCorner, this.acceleration, 3) != 0) {
                        blockHit = true;
                    } else {
                        corner[0] = this.cornerPos[4];
                        corner[1] = this.cornerPos[5];
                        delta[0] = this.deltaBuffer[4];
                        delta[1] = this.deltaBuffer[5];
                        nextCorner[0] = this.cornerPos[2];
                        nextCorner[1] = this.cornerPos[3];
                        block = this.level.pickSprite(corner[0], corner[1]);
                        if (block != -1 && this.collideSegments(block, corner, delta, nextCorner, this.acceleration, 2) != 0) {
                            blockHit = true;
                        } else {
                            blockHit = false;
                        }
                    }
                }
            }

            if (blockHit) {
                this.collided = true;
                this.updateCenter();
            }
        }

        // Collision of the four sides with the tiles they cross.
        int[] position = new int[2];
        int[] corner = new int[2];
        int[] delta = new int[2];
        position[0] = this.centerX;
        position[1] = this.centerY;
        corner[0] = this.cornerPos[0];
        corner[1] = this.cornerPos[1];
        delta[0] = this.deltaBuffer[0];
        delta[1] = this.deltaBuffer[1];
        boolean tileHit = false;
        int[] tiles = this.tilesAlong(corner[0], corner[1], delta[0], delta[1]);

        for (int t = 0; t < tiles.length; t += 3) {
            int tile = tiles[t];
            if (tile != -1 || this.laneState != 1) {
                if ((this.level.getAttribute(tile) & 0x80) != 0 && this.collideTile(tile, tiles[t + 1], tiles[t + 2], corner, this.acceleration) == 2) {
                    this.hitSegment = 0;
                    tileHit = true;
                    break;
                }
            } else if (this.collideBounds(corner, this.acceleration) != 0) {
                tileHit = true;
                break;
            }
        }

        // The remaining sides are tested only while nothing has hit. hitSegment n always means the
        // side starting at cornerPos[2n].
        if (!tileHit) {
            corner[0] = this.cornerPos[2];
            corner[1] = this.cornerPos[3];
            delta[0] = this.deltaBuffer[2];
            delta[1] = this.deltaBuffer[3];
            tiles = this.tilesAlong(corner[0], corner[1], delta[0], delta[1]);

            for (int t = 0; t < tiles.length; t += 3) {
                int tile = tiles[t];
                if (tile != -1 || this.laneState != 1) {
                    if ((this.level.getAttribute(tile) & 0x80) != 0 && this.collideTile(tile, tiles[t + 1], tiles[t + 2], corner, this.acceleration) == 2) {
                        this.hitSegment = 1;
                        tileHit = true;
                        break;
                    }
                } else if (this.collideBounds(corner, this.acceleration) != 0) {
                    tileHit = true;
                    break;
                }
            }
        }

        if (!tileHit) {
            corner[0] = this.cornerPos[6];
            corner[1] = this.cornerPos[7];
            delta[0] = this.deltaBuffer[6];
            delta[1] = this.deltaBuffer[7];
            tiles = this.tilesAlong(corner[0], corner[1], delta[0], delta[1]);

            for (int t = 0; t < tiles.length; t += 3) {
                int tile = tiles[t];
                if (tile != -1 || this.laneState != 1) {
                    if ((this.level.getAttribute(tile) & 0x80) != 0 && this.collideTile(tile, tiles[t + 1], tiles[t + 2], corner, this.acceleration) == 2) {
                        this.hitSegment = 3;
                        tileHit = true;
                        break;
                    }
                } else if (this.collideBounds(corner, this.acceleration) != 0) {
                    tileHit = true;
                    break;
                }
            }
        }

        if (!tileHit) {
            corner[0] = this.cornerPos[4];
            corner[1] = this.cornerPos[5];
            delta[0] = this.deltaBuffer[4];
            delta[1] = this.deltaBuffer[5];
            tiles = this.tilesAlong(corner[0], corner[1], delta[0], delta[1]);

            for (int t = 0; t < tiles.length; t += 3) {
                int tile = tiles[t];
                if (tile != -1 || this.laneState != 1) {
                    if ((this.level.getAttribute(tile) & 0x80) != 0 && this.collideTile(tile, tiles[t + 1], tiles[t + 2], corner, this.acceleration) == 2) {
                        this.hitSegment = 2;
                        tileHit = true;
                        break;
                    }
                } else if (this.collideBounds(corner, this.acceleration) != 0) {
                    tileHit = true;
                    break;
                }
            }
        }

        if (tileHit) {
            this.collided = true;
            this.updateCenter();
        }

        // Collision with the other moving sprites.
        this.finishedRace = false;
        if (!this.drawn) {
            this.attackedThisTurn = 0;
            this.pairIndex = -1;
            this.pairSide = -1;
            if (AnimatedSprite.messages != null) {
                int count = AnimatedSprite.messages.size();
                int ownX = this.centerX;
                int ownY = this.centerY;
                int ownTargetX = this.bufferSize;
                int ownTargetY = this.frameLimit;
                int carReach = 20 * tileWidth;

                // Only active, moving sprites other than this one are tested. The loop stops at
                // the first overlap, so at most one pair is resolved per update.
                for (int k = 0; k < count; ++k) {
                    AnimatedSprite other = (AnimatedSprite) AnimatedSprite.messages.elementAt(k);
                    if (!this.equals(other) && other.active && (other.velocity[0] != 0 || other.velocity[1] != 0)) {
                        int otherX = other.centerX;
                        int otherY = other.centerY;
                        int dy = ownY - otherY;
                        int dx = ownX - otherX;
                        // A cheap box test rejects far sprites before the squared distance is
                        // taken.
                        if (FF42D.abs(dx) <= 524288 && FF42D.abs(dy) <= 524288) {
                            int overlap = FF42D.sqr(carReach) - FF42D.lengthSq(dx, dy);
                            if (overlap > 0) {
                                int[] normal = new int[2];
                                this.pairIndex = k;
                                this.pairSide = 0;
                                normal[0] = ownTargetX - otherX;
                                normal[1] = ownTargetY - otherY;
                                FF42D.normalize(normal);
                                // Each sprite is pushed half the depth. A sprite that has crossed
                                // past the other's centre gets carReach >> 10 more.
                                int depth = FF42D.sqrt(overlap) >> 1;
                                int[] offsetVec = new int[]{ownX - otherX, ownY - otherY};
                                if (normal[0] * offsetVec[0] + normal[1] * offsetVec[1] < 0) {
                                    depth += carReach >> 10;
                                }

                                int pushOwnX = normal[0] * depth;
                                int pushOwnY = normal[1] * depth;
                                int pushOtherX;
                                int pushOtherY;
                                // The total push is always twice the half depth. Two sprites
                                // outside lane state 1 share it equally. When exactly one is in
                                // lane state 1, the other one takes all of it. When both are, the
                                // other sprite takes it all.
                                if (this.laneState != 1) {
                                    if (other.laneState != 1) {
                                        pushOtherY = pushOwnY;
                                        pushOtherX = pushOwnX;
                                    } else {
                                        pushOwnY *= 2;
                                        pushOtherY = 0;
                                        pushOwnX *= 2;
                                        pushOtherX = 0;
                                    }
                                } else {
                                    pushOtherX = pushOwnX * 2;
                                    pushOtherY = pushOwnY * 2;
                                    pushOwnY = 0;
                                    pushOwnX = 0;
                                }

                                // Position and velocity get the same offset: this sprite moves
                                // along the normal, the other against it.
                                this.bodyVel[0] += pushOwnX;
                                this.bodyVel[1] += pushOwnY;
                                this.bodyPos[0] += pushOwnX;
                                this.bodyPos[1] += pushOwnY;
                                other.bodyVel[0] -= pushOtherX;
                                other.bodyVel[1] -= pushOtherY;
                                other.bodyPos[0] -= pushOtherX;
                                other.bodyPos[1] -= pushOtherY;
                                int[] otherMid = new int[2];
                                otherMid[0] = (other.acceleration[0] + other.frontPos[0]) / 2;
                                otherMid[1] = (other.acceleration[1] + other.frontPos[1]) / 2;
                                int[] contact;
                                // The sign against the velocity axis picks which end of this
                                // sprite hit. Value 1 uses acceleration and lights the first two
                                // corners; value 2 uses frontPos and lights the last two.
                                if (normal[0] * this.velocity[0] + normal[1] * this.velocity[1] < 0) {
                                    this.attackedThisTurn = 1;
                                    contact = this.acceleration;
                                } else {
                                    this.attackedThisTurn = 2;
                                    contact = this.frontPos;
                                }

                                int[] relative = new int[2];
                                relative[0] = contact[0] - otherMid[0];
                                relative[1] = contact[1] - otherMid[1];
                                int impact = (normal[0] * relative[0] + normal[1] * relative[1]) / 256;
                                // With equal frameDelay the factor is 100, giving 150 per unit of
                                // normal. With this.frameDelay 50 against a different value it
                                // gives 75.
                                int strength = this.frameDelay != other.frameDelay ? this.frameDelay : 100;
                                relative[0] += normal[0] * 150 * strength / 100;
                                relative[1] += normal[1] * 150 * strength / 100;
                                this.applyForce(relative, normal[0], normal[1]);
                                other.applyForce(relative, -normal[0], -normal[1]);
                                this.shiftPoint(relative, impact, normal[0], normal[1]);
                                this.shiftPoint(relative, impact, -normal[0], -normal[1]);
                                break;
                            }
                        }
                    }
                }
            }

            this.isDefending = this.pairIndex != -1;
            if (this.isDefending) {
                AnimatedSprite other = (AnimatedSprite) AnimatedSprite.messages.elementAt(this.pairIndex);
                other.attachChild(this);
                this.attachChild(other);
                if (other == MainGameCanvas.gameScreen.player) {
                    this.finishedRace = true;
                }

                this.updateCenter();
            }
        } else {
            this.isDefending = false;
        }

        // Any contact sets cooldown to 6. It must count back to 0 over contact-free updates before
        // the doubled lateral forces apply again.
        if (!this.collided && !this.isDefending) {
            if (this.cooldown > 0) {
                --this.cooldown;
            }
        } else {
            this.cooldown = 6;
        }

        // The angle decays towards zero without crossing it.
        int decay = frameDelta * this.speedDecayRate / 256;
        // Stepping past zero clamps to 0. Angle 100 with decay 150 would give -50; the product is
        // negative, so the angle becomes 0.
        int newAngle = this.angle - FF42D.sign(this.angle) * decay;
        if (newAngle * this.angle < 0) {
            newAngle = 0;
        }

        this.angle = newAngle;
        // Indices 8 to 11 hold the two emitter points; 0 to 7 are the four corners used by the
        // collision passes.
        int rearX = this.cornerPos[10];
        int rearY = this.cornerPos[11];
        int frontX = this.cornerPos[8];
        int frontY = this.cornerPos[9];
        // Dust needs compact mode, rough ground, speed above 200 and at least 100 since the last
        // emission, whose time is kept in cellHeight. Bit 2 picks spawnDust; other rough ground
        // uses spawnDustBurst.
        if (this.compact && (this.spawnLevel & 6) != 0 && this.speed > 200 && MainGameCanvas.getElapsedTime() - this.cellHeight > 100) {
            this.cellHeight = MainGameCanvas.getElapsedTime();
            if ((this.spawnLevel & 2) != 0) {
                spawnDust(rearX, rearY);
                spawnDust(frontX, frontY);
            } else {
                spawnDustBurst(rearX, rearY);
                spawnDustBurst(frontX, frontY);
            }
        }

        if (this.emitterEnabled) {
            // Smoke starts only after 600 of uninterrupted isLoaded on bit-1 ground. Any gap
            // resets startMark to -1 and restarts the wait.
            if (this.isLoaded && !this.drawn && (this.spawnLevel & 1) != 0) {
                if (this.startMark != -1) {
                    if (MainGameCanvas.getElapsedTime() - this.startMark > 600) {
                        spawnSmoke(rearX, rearY);
                        spawnSmoke(frontX, frontY);
                    }
                } else {
                    this.startMark = MainGameCanvas.getElapsedTime();
                }
            } else {
                this.startMark = -1;
            }
        }

        // A negative scrollY turns this emitter off. Otherwise it fires every scrollY, with
        // mapPixelWidth holding the last time. The offset is 192 times velocity, since 49152 / 256
        // is 192.
        if (this.clearPending && this.scrollY >= 0 && MainGameCanvas.getElapsedTime() - this.mapPixelWidth > this.scrollY) {
            this.mapPixelWidth = MainGameCanvas.getElapsedTime();
            addToQueue("hoodsmoke", this.bodyPos[0] + 49152 * this.velocity[0] / 256, this.bodyPos[1] + 49152 * this.velocity[1] / 256, 8192, 8192, 0, 0, 0);
        }

        if (this.effectsEnabled) {
            if (this.collided) {
                // hitSegment stays -1 after block and bounds hits, so those produce no effect
                // here.
                switch (this.hitSegment) {
                    case 0:
                        setOffsets(this.cornerPos[0], this.cornerPos[1]);
                        break;
                    case 1:
                        setOffsets(this.cornerPos[2], this.cornerPos[3]);
                        break;
                    case 2:
                        setOffsets(this.cornerPos[4], this.cornerPos[5]);
                        break;
                    case 3:
                        setOffsets(this.cornerPos[6], this.cornerPos[7]);
                        break;
                    default:
                        break;
                }
            }

            if (this.isDefending) {
                switch (this.pairSide) {
                    case 0:
                        setOffsets(this.cornerPos[0], this.cornerPos[1]);
                        break;
                    case 1:
                        setOffsets(this.cornerPos[2], this.cornerPos[3]);
                        break;
                    case 2:
                        setOffsets(this.cornerPos[4], this.cornerPos[5]);
                        break;
                    case 3:
                        setOffsets(this.cornerPos[6], this.cornerPos[7]);
                        break;
                    default:
                        break;
                }

                switch (this.attackedThisTurn) {
                    case 1:
                        setOffsets(this.cornerPos[0], this.cornerPos[1]);
                        setOffsets(this.cornerPos[2], this.cornerPos[3]);
                        break;
                    case 2:
                        setOffsets(this.cornerPos[6], this.cornerPos[7]);
                        setOffsets(this.cornerPos[4], this.cornerPos[5]);
                        break;
                    default:
                        break;
                }
            }
        }

        // Unit animations advance only while an attack phase runs, and canAct mirrors that.
        if (activeUnits != null) {
            if (!this.attacking && !this.attackDone) {
                this.canAct = false;
            } else {
                this.canAct = true;

                for (int u = 0; u < activeUnits.length; ++u) {
                    activeUnits[u].advanceAnimation(false);
                }
            }
        }

        this.finishUpdate();
        // Per-update flags are cleared after finishUpdate, so it still sees this update's values.
        // isLoaded has to be set again by the next update.
        this.isLoaded = false;
        this.hitFlag = false;
        this.cleared = false;
        if (this.frameIndex2 < MainGameCanvas.getElapsedTime()) {
            this.canExit = false;
        }

        // Only the first matching goal is checked each update.
        if (gameState == 1) {
            this.checkCellReached(88, 0);
        } else if (this.visible) {
            this.checkCellReached(98, this.exitCode);
        } else if (this.active3) {
            this.navigate(currentTemplate().templateId);
        } else if (this.flashing) {
            int id = currentTemplate().templateId;
            int index = findIndex(id);
            if (index != -1) {
                // The array is sized once from the frame length; a later template does not resize
                // it.
                if (this.flags == null) {
                    this.flags = new boolean[AnimatedSprite.current.getFrameLength(index)];

                    for (int k = 0; k < this.flags.length; ++k) {
                        this.flags[k] = false;
                    }
                }

                AnimatedSprite template = currentTemplate();
                boolean done;
                if (template.animIndex2 == 1) {
                    if (!this.canMoveTo(id, 0, ceilX)) {
                        return;
                    }

                    this.flags[0] = true;
                    done = true;
                } else if (template.animIndex2 == 2 || template.angle == 8) {
                    // One step per update, in order.
                    int step = 0;
                    while (step < this.flags.length && this.flags[step]) {
                        ++step;
                    }

                    if (step >= this.flags.length) {
                        return;
                    }

                    if (!this.canMoveTo(id, step, ceilX)) {
                        return;
                    }

                    this.flags[step] = true;
                    // dirty2 becomes true only when the last step is met. Earlier steps return
                    // without touching it.
                    if (step != this.flags.length - 1) {
                        return;
                    }

                    done = true;
                } else if (template.animIndex2 == 3) {
                    // All steps at once, in any order.
                    done = true;

                    // dirty2 ends true only if every step is met by now, counting steps met in
                    // earlier updates.
                    for (int step = 0; step < this.flags.length; ++step) {
                        if (!this.flags[step]) {
                            if (this.canMoveTo(id, step, ceilX)) {
                                this.flags[step] = true;
                            } else {
                                done = false;
                            }
                        }
                    }
                } else {
                    // Any other mode leaves dirty2 unchanged.
                    return;
                }

                this.dirty2 = done;
            }
        } else if (this.isMoving) {
            int id = currentTemplate().templateId;
            // Movement and flee goals check only step 0, against gaugeValue rather than ceilX.
            if (findIndex(id) != -1 && this.canMoveTo(id, 0, gaugeValue)) {
                this.moveDone = true;
            }
        } else if (this.dragging) {
            int id = currentTemplate().templateId;
            if (findIndex(id) != -1 && this.canMoveTo(id, 0, gaugeValue)) {
                this.fleeSucceeded = true;
            }
        }
    }
}
