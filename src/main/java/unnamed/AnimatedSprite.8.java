package unnamed;

import com.ixtatec.game.FF42D;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
    public static final int[][] DIRECTION_TABLE;
    public static final int[][] OFFSET_TABLE;
    public static final int[][] SIZE_TABLE;
    public static final int[][] ANIM_TABLE;
    public static final int[][] FRAME_TABLE;
    public static final int[][] LAYER_TABLE;
    public static final int[][] COLOR_TABLE;
    public static final int[][] SOUND_TABLE;
    public static final int[][] SCORE_TABLE;
    public static final int BASE_VALUE;
    public static final boolean[] solidFlags;
    public int[] velocity;
    private static AnimatedSprite sharedSprite;
    private static AnimatedSprite[] spritePool;
    private static int[] poolOwners;
    private static int[] scratchBuffer;
    private static int poolCursor;
    public static int viewWidth;
    public static int viewHeight;
    public static int maxIndex;
    public static int maxSectionValue;
    public static AnimatedSprite activeScreen;
    public static AnimatedSprite[] activeUnits;
    public static int cameraX;
    public static boolean collidable;
    public static AnimatedSprite currentGame;
    public static boolean paused;
    public static boolean flagEnabled;
    public static int tickCounter;
    public static AnimatedSprite[] spareSprites;
    public static boolean redrawAll;
    public static int cameraY;
    public static int itemIndex;
    public static int mapBottom;
    public static Vector messages;
    public static int displayMode;
    public static int levelIndex;
    public static boolean helpShown;
    public static AnimatedSprite current;
    public static Image backBuffer;
    public static int tileHeight;
    public static int tileWidth;
    public boolean active;
    public int resultType;
    public boolean visible;
    public boolean dirty3;
    public int anchorY;
    public boolean attacking;
    public boolean attackDone;
    public int anchorX;
    public int laneState;
    public boolean initialized;
    private short mapWidth;
    private Image spriteImage;
    private short marginTop;
    private short tileShift;
    private short tileMask;
    private short marginBottom;
    private byte[] tileData;
    private boolean isLoaded;
    private int[][] collisionA;
    private int[][] collisionB;
    private boolean[] activeSlots;
    private int frameIndex3;
    private int pointIndex;
    private int rngSeedB;
    private short[] frameIndexTable;
    private short[] frameData;
    private byte[] attributeData;
    public int cellWidth;
    public int mapHeight;
    public AnimatedSprite dashSprite;
    public String[] labels;
    public int cellHeight;
    public int mapPixelWidth;
    public short angle2;
    public short[] frameIds;
    public boolean dirty;
    public short[] frameOffsetX;
    public short[] frameHeights;
    public short[] frameOffsetY;
    public int turnRate;
    public int animDelay;
    public int charWidth;
    public int alternateAnim;
    public int friction;
    public int visibleRows;
    public int bonusPoints2;
    public int speed;
    public String[] names;
    public Unit[] allyUnits;
    public short[] frameWidths;
    public Unit[] buttonsB;
    public int hitCount;
    public Unit[] activeSprites2;
    public AnimatedSprite focusedChild;
    public int actionCount;
    public int animIndex;
    public int[] bodyPos;
    public int[] deltaBuffer;
    public int tagMask;
    public int frameLimit;
    public int[][] pageOffsets;
    public boolean restoreClip;
    public Player player;
    public boolean cleared;
    // Each method compares one of these against IntegrityCheck.constants and does nothing on a mismatch.
    public static int KEY_A = 37456;
    public static int KEY_B = 58945;
    public static int KEY_C = 40011;
    public static int KEY_D = 14934;
    public static int KEY_E = 7519;
    public static int KEY_F = 40011;
    public static int KEY_G = 13553;
    public static int KEY_H = 9271;

    public static String statusText() {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return null;
        }
        // Only states 5 and 8 to 11 read the template. States 8 to 11 share the layout: title,
        // string 52, then anchorY formatted.
        int state = AnimatedSprite.currentState();
        AnimatedSprite sprite = AnimatedSprite.currentTemplate();
        if (state != 2) {
            if (state != 6) {
                if (state != 3) {
                    if (state == 4) {
                        return MainGameCanvas.getString(302);
                    }
                    if (state != 5) {
                        if (state == 8) {
                            return new StringBuffer().append(MainGameCanvas.getString(299)).append("\n").append(MainGameCanvas.getString(52)).append("\n")
                                    .append(MainGameCanvas.formatNumber(sprite.anchorY, true, true)).toString();
                        }
                        if (state == 9) {
                            return new StringBuffer().append(MainGameCanvas.getString(300)).append("\n").append(MainGameCanvas.getString(52)).append("\n")
                                    .append(MainGameCanvas.formatNumber(sprite.anchorY, true, true)).toString();
                        }
                        if (state == 10) {
                            return new StringBuffer().append(MainGameCanvas.getString(298)).append("\n").append(MainGameCanvas.getString(52)).append("\n")
                                    .append(MainGameCanvas.formatNumber(sprite.anchorY, true, true)).toString();
                        }
                        if (state == 11) {
                            return new StringBuffer().append(MainGameCanvas.getString(53)).append("\n").append(MainGameCanvas.getString(52)).append("\n")
                                    .append(MainGameCanvas.formatNumber(sprite.anchorY, true, true)).toString();
                        }
                    } else {
                        // State 5 gives text only for resultType 1 or 2, and null otherwise.
                        if (sprite.resultType == 1) {
                            return MainGameCanvas.getString(304);
                        }
                        if (sprite.resultType == 2) {
                            return MainGameCanvas.getString(305);
                        }
                    }
                    return null;
                }
                return MainGameCanvas.getString(301);
            }
            return MainGameCanvas.getString(303);
        }
        return MainGameCanvas.getString(306);
    }

    public static boolean placeAtTag(AnimatedSprite sprite, int tag) {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return false;
        }
        AnimatedSprite cur = AnimatedSprite.current;
        int frame = cur.findFrameByTag(tag);
        if (frame != -1) {
            int startX = cur.scaledCellX(frame, 0);
            int startY = cur.scaledCellY(frame, 0);
            int dx = cur.scaledCellX(frame, 1) - startX;
            int dy = cur.scaledCellY(frame, 1) - startY;
            // The heading runs from point 0 to point 1 of the tagged entry. When the tag is
            // missing, the sprite is left untouched and false is returned.
            int[] dir = new int[]{dx, dy};
            FF42D.normalize(dir);
            sprite.initTransform(startX * AnimatedSprite.tileWidth, startY * AnimatedSprite.tileHeight, dir[0], dir[1]);
        }
        return frame != -1;
    }

    public static boolean isOnScreen(int x, int y, int radius) {
        if (KEY_D != IntegrityCheck.constants[3]) {
            return false;
        }
        int sx = AnimatedSprite.toScreenX(x);
        int sy = AnimatedSprite.toScreenY(y);
        // The vertical test starts at maxIndex instead of 0. The radius lets partly visible
        // objects count as on screen.
        return sx + radius >= 0 && sx - radius < MainGameCanvas.screenWidth && sy + radius >= AnimatedSprite.maxIndex && sy - radius < MainGameCanvas.screenHeight;
    }

    public final boolean isVisible() {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return false;
        }
        int[] sp = AnimatedSprite.toScreenPos(this.centerX(), this.centerY());
        int sx = MainGameCanvas.slotFlags[this.actionCount];
        int sy = MainGameCanvas.slotStates[this.actionCount];
        // The half extents come from per-action tables indexed by actionCount. Unlike isOnScreen,
        // the vertical range is maxIndex..mapBottom with inclusive edges.
        return sp[0] + sx >= 0 && sp[0] - sx <= AnimatedSprite.viewWidth && sp[1] + sy >= AnimatedSprite.maxIndex && sp[1] - sy <= AnimatedSprite.mapBottom;
    }

    public final boolean isFacing(AnimatedSprite s) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return false;
        }
        if (s != null) {
            // v points from s to this, so a positive dot means s is moving toward this sprite. A
            // null s gives false.
            int[] v = new int[]{this.centerX() - s.centerX(), this.centerY() - s.centerY()};
            FF42D.normalize(v);
            return FF42D.dot(s.velocity, v) > 0;
        }
        return false;
    }

    public final boolean isFacingVector(int x, int y, int[] v) {
        if (KEY_C != IntegrityCheck.constants[2]) {
            return false;
        }
        // True when v points from (x, y) toward this sprite's centre.
        int[] pp = new int[]{this.centerX() - x, this.centerY() - y};
        FF42D.normalize(pp);
        return FF42D.dot(v, pp) > 0;
    }

    public final boolean canMoveTo(int x, int y, int distSqrd) {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return false;
        }
        // The limit is squared here, so the argument is a plain distance in the same units as
        // distanceToCellSq.
        return this.distanceToCellSq(x, y) <= distSqrd * distSqrd;
    }

    public final boolean canAttack(AnimatedSprite s, int dist) {
        if (KEY_D != IntegrityCheck.constants[3]) {
            return false;
        }
        int[] pp = this.distanceTo(s);
        // Strict comparison, so a target exactly at dist is out of reach.
        return FF42D.sqr(pp[0]) + FF42D.sqr(pp[1]) < FF42D.sqr(dist);
    }

    public boolean isValidIndex(int index) {
        if (KEY_D != IntegrityCheck.constants[3]) {
            return false;
        }
        // Only the upper bound is checked, so negative indexes return true.
        if (index >= this.frameLimit) {
            return false;
        }
        return true;
    }

    public final void stop(int dt) {
        if (KEY_D != IntegrityCheck.constants[3]) {
            return;
        }
        // cleared is set before braking, so advance ignores this sprite from now on.
        this.cleared = true;
        this.decelerate(dt);
        // Braking never leaves a negative speed after a stop.
        if (this.speed < 0) {
            this.speed = 0;
        }
    }

    private void beginPhase() {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return;
        }
        // One-shot: anchorX records when the attack ended, and attackDone then blocks advance.
        if (this.attacking) {
            this.attacking = false;
            this.attackDone = true;
            this.anchorX = MainGameCanvas.getElapsedTime();
        }
    }

    /**
     * Two-level tile lookup. The map is split into blocks of 2^tileShift cells. tileData first
     * holds one block id per block, and bodyPos turns that id into the offset of the block's cell
     * bytes. The result is 0..255, or -1 outside the map.
     */
    public int getDirection(int x, int y) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return 0;
        }
        if (x < 0 || y < 0 || x >= this.mapPixelWidth || y >= this.mapHeight) {
            return -1;
        }
        int cx = x / this.cellWidth;
        int cy = y / this.cellHeight;
        // Example with tileShift 2 and tileMask 3: cell column 6 is local column 2 of block column
        // 1.
        int lx = cx & this.tileMask;
        int cxt = cx >> this.tileShift;
        int ofs = (cy & this.marginBottom) * this.marginTop;
        int ofp = (cy >> this.tileShift) * this.mapWidth + cxt;
        byte block = this.tileData[ofp];
        return this.tileData[this.bodyPos[block] + ofs + lx] & 255;
    }

    /**
     * Each pageOffsets row packs two values per slot as high*10000 + low. Slot 0 is used for frame
     * -1, slot 1 for frame -2, and slot 5+frame for a real frame. Here frame must be below
     * getFrameCount, because nothing checks it.
     */
    public int getPackedLow(int index, int frame) {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return 0;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        int num = frame == -1 ? 0 : (frame == -2 ? 1 : 5 + frame);
        // For a slot holding 1230045, this returns 45 and getPackedHigh returns 123.
        return this.pageOffsets[index][num] % 10000;
    }

    public AnimatedSprite getTarget() {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return null;
        }
        // charWidth is used as the child index here, while setSpeed and the steer methods also
        // write it.
        if (this.charWidth >= 0) {
            return this.focusedChild.getChild(this.charWidth);
        }
        return null;
    }

    public static int getTypeOf(int frame) {
        if (KEY_C != IntegrityCheck.constants[2]) {
            return 0;
        }
        // No current sprite, or frame -1, counts as type 0.
        if (AnimatedSprite.current == null || frame == -1) {
            return 0;
        }
        return AnimatedSprite.current.getFrameLength(frame);
    }

    public static int findIndex(int id) {
        if (KEY_G != IntegrityCheck.constants[6]) {
            return 0;
        }
        if (AnimatedSprite.current != null) {
            return AnimatedSprite.current.findFrameByTag(id);
        }
        return -1;
    }

    public static boolean removeFromList(AnimatedSprite obj) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return false;
        }
        if (AnimatedSprite.messages != null) {
            return AnimatedSprite.messages.removeElement(obj);
        }
        return false;
    }

    public boolean isKeyHeld(int key) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return false;
        }
        if (this.getPackedHigh(-1, key) == 551) {
            return true;
        }
        return false;
    }

    public int getAttribute(int index) {
        if (KEY_G != IntegrityCheck.constants[6]) {
            return 0;
        }
        if (index < 0) {
            return 0;
        }
        // The mask keeps the index within 0..actionCount. For example, actionCount 7 and index 13
        // read entry 5.
        return this.attributeData[index & this.actionCount];
    }

    /**
     * Flat lookup with one byte per cell, row-major. With cells of 16x16 and mapWidth 10, the
     * point (40, 35) is cell 2 + 2*10 = 22. The result is -1 outside the map.
     */
    public int getDistance(int x, int y) {
        if (KEY_C != IntegrityCheck.constants[2]) {
            return 0;
        }
        if (x < 0 || y < 0 || x >= this.mapPixelWidth || y >= this.mapHeight) {
            return -1;
        }
        int idx = x / this.cellWidth + y / this.cellHeight * this.mapWidth;
        return this.tileData[idx] & 255;
    }

    /**
     * Returns the start index of the first entry in frameData, among the angle2 listed in
     * frameIndexTable, that has a tagMask bit set and a tag in bits 8 to 15 of its second short.
     * Tag -2 passes straight through, and no match gives -1.
     */
    public int findFrameByTag(int tag) {
        if (KEY_G != IntegrityCheck.constants[6]) {
            return 0;
        }
        if (tag == -2) {
            return -2;
        }
        for (int i = 0; i < this.angle2; ++i) {
            int index = this.frameIndexTable[i];
            if ((this.frameData[index] & this.tagMask) == 0) continue;
            if ((this.frameData[index + 1] >> 8 & 255) == tag) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The low byte of the entry's second short. Frame -2 stands for frameLimit instead.
     */
    public int getFrameLength(int frame) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return 0;
        }
        if (frame != -2) {
            return this.frameData[frame + 1] & 255;
        }
        return this.frameLimit;
    }

    public int getFrameCount(int index) {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return 0;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        // Slots 0 to 4 are reserved (packed values, offsets, flags), so the rest are frames.
        return this.pageOffsets[index].length - 5;
    }

    public int getOffsetX(int index) {
        if (KEY_D != IntegrityCheck.constants[3]) {
            return 0;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        return this.pageOffsets[index][2];
    }

    public int getOffsetY(int index) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return 0;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        return this.pageOffsets[index][3];
    }

    public boolean hasFlag(int index, int flag) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return false;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        // True when any bit of flag is set in slot 4 of the row.
        if ((this.pageOffsets[index][4] & flag) != 0) {
            return true;
        }
        return false;
    }

    public int getPackedHigh(int index, int frame) {
        if (KEY_H != IntegrityCheck.constants[7]) {
            return 0;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        // Unlike getPackedLow, a frame past the row's frame count falls back to slot 0 instead of
        // indexing beyond the row.
        int num = frame == -1 ? 0 : (frame == -2 ? 1 : (frame >= this.pageOffsets[index].length - 5 ? 0 : 5 + frame));
        return this.pageOffsets[index][num] / 10000;
    }

    public final void setSpeed(int s) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return;
        }
        // Clamps to [-animDelay, animDelay], so with animDelay 300 an input of 450 stores 300.
        s = s >= -this.animDelay ? (s > this.animDelay ? this.animDelay : s) : -this.animDelay;
        this.charWidth = s;
    }

    public final void steerPositive(int dt) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return;
        }
        int value;
        // When the value is negative it is first flipped to its magnitude, with no turnRate added
        // that call. Otherwise turnRate is added, scaled so that dt 50 adds one full turnRate.
        if (this.charWidth >= 0) {
            value = this.turnRate * dt / 50 + this.charWidth;
        } else {
            value = -this.charWidth;
        }
        this.charWidth = value;
        this.setSpeed(this.charWidth);
    }

    public final void steerNegative(int dt) {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return;
        }
        int value;
        // Mirror of steerPositive: a positive value flips sign, while zero or a negative value
        // moves down by the scaled turnRate.
        if (this.charWidth > 0) {
            value = -this.charWidth;
        } else {
            int step = this.turnRate * dt / 50;
            value = this.charWidth - step;
        }
        this.charWidth = value;
        this.setSpeed(this.charWidth);
    }

    public final void advance(int dt, boolean alt) {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return;
        }
        if (this.cleared) {
            return;
        }
        // No acceleration once cleared (set by stop) or attackDone, or while dirty3 is set and alt
        // is requested.
        boolean refChanged = this.dirty3 && alt;
        if (this.attackDone || refChanged) {
            return;
        }
        if (this.laneState == 1 || this.laneState == 4) {
            this.dirty3 = true;
        }
        this.speed += this.friction * dt / 50;
        // isLoaded is set when setDamage reports false, and is left unchanged otherwise.
        if (!this.setDamage(this.speed)) {
            this.isLoaded = true;
        }
    }

    public final void glide(int dt) {
        if (KEY_D != IntegrityCheck.constants[3]) {
            return;
        }
        this.beginPhase();
        // The factor is 128 when speed equals bonusPoints2 and rises as speed drops, reaching 256
        // at speed 1000. For example, bonusPoints2 3000 and speed 2000 give 192. bonusPoints2 must
        // not be 1000.
        int factor = 128 + (this.bonusPoints2 - this.speed) * 128 / (this.bonusPoints2 - 1000);
        // Left to right: (visibleRows*dt/50) is scaled by factor/128, so the braking grows as
        // speed falls.
        this.speed -= this.visibleRows * dt / 50 * factor / 128;
        this.setDamage(this.speed);
        this.dirty3 = false;
        // Below 200 the speed snaps to zero instead of creeping toward it.
        if (this.speed < 200) {
            this.isLoaded = false;
            this.speed = 0;
            return;
        }
        this.isLoaded = true;
    }

    public final void decelerate(int dt) {
        if (KEY_G != IntegrityCheck.constants[6]) {
            return;
        }
        int scaled;
        int divisor;
        if (this.speed >= 0) {
            // The same speed-dependent factor as glide, but divided by 256, so forward braking
            // here is half the glide rate.
            scaled = (128 + (this.bonusPoints2 - this.speed) * 128 / (this.bonusPoints2 - 1000)) * (this.visibleRows * dt / 50);
            divisor = 256;
        } else {
            // Negative speed changes by a fixed 160 per 50 of dt, with no dependence on speed.
            scaled = 160 * dt;
            divisor = 50;
        }
        this.speed -= scaled / divisor;
        this.setDamage(this.speed);
        if (this.speed > 200) {
            this.isLoaded = true;
        }
        this.resetSelection();
        this.dirty3 = false;
    }

    public final void applyForce(int[] val, int w, int h) {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return;
        }
        int[] v = new int[2];
        FF42D.copyVec(v, val);
        FF42D.divVec(v, this.alternateAnim);
        // val is divided by alternateAnim before the dot with (w, h), and the result is shifted
        // down by 9 and added to speed.
        this.setDamage(this.speed + (v[0] * w + v[1] * h >> 9));
        if (this.speed < 500) {
            if (this.speed < 0) {
                this.speed = 0;
            }
            this.dirty3 = false;
            this.resetSelection();
        }
    }

    public final void applyImpulse(int[] val, int w, int h) {
        if (KEY_H != IntegrityCheck.constants[7]) {
            return;
        }
        int[] v = new int[2];
        FF42D.copyVec(v, val);
        FF42D.normalize(v);
        int[] nn = v;
        // The multiplier is (256 + dot/256)/256. A dot of 0 keeps the speed, and at speed 1000 a
        // dot of -32768 gives 1000*128/256 = 500.
        this.setDamage(this.speed * (256 + (nn[0] * w + nn[1] * h) / 256) / 256);
        if (this.speed < 500) {
            if (this.speed < 0) {
                this.speed = 0;
            }
            this.dirty3 = false;
        }
    }

    private static void drawDot(Graphics g, int x, int y, boolean onEdge) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return;
        }
        // Points inside the 32x32 area get a 2x2 dot. Points outside are dropped unless onEdge is
        // set.
        if (x >= 0 && y >= 0 && x <= 31 && y <= 31) {
            g.fillRect(x, y, 2, 2);
        } else if (onEdge) {
            // The outside point is replaced by one along its direction from the centre (16, 16),
            // clamped into 0..31, and drawn as a 5-pixel disc centred there.
            int[] v = new int[]{x - 16, y - 16};
            FF42D.normalize(v);
            int[] vv = v;
            FF42D.scaleVec(vv, 23);
            x = 16 + (vv[0] >> 8);
            y = 16 + (vv[1] >> 8);
            g.fillArc(FF42D.clamp(x, 0, 31) - 2, FF42D.clamp(y, 0, 31) - 2, 5, 5, 0, 360);
        }
    }

    public final void deflect(int[] val, int w, int h) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return;
        }
        // The zero-vector test keeps normalize away from a zero input. Below speed 50 the velocity
        // is never bent.
        if ((val[0] != 0 || val[1] != 0) && this.speed >= 50) {
            int[] dir = new int[2];
            FF42D.copyVec(dir, val);
            FF42D.normalize(dir);
            int amount = dir[0] * w + dir[1] * h >> 8;
            // Only contacts whose scaled dot product is under 180 push the velocity. The push is
            // added and then renormalized, so only the direction changes.
            if (amount < 180) {
                dir[0] = dir[0] * amount >> 9;
                dir[1] = dir[1] * amount >> 9;
                this.velocity[0] += dir[0];
                this.velocity[1] += dir[1];
                FF42D.normalize(this.velocity);
            }
        }
    }

    public void drawFrameAligned(Graphics g, int frame, int x, int y, int anchor) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return;
        }
        if (frame >= 0) {
            short offsetX = this.frameOffsetX[frame];
            short offsetY = this.frameOffsetY[frame];
            short width = this.frameWidths[frame];
            short height = this.frameHeights[frame];
            int lift;
            // Anchor 1 centres the frame on (x, y) and anchor 2 puts its bottom centre there. Any
            // other value leaves (x, y) as the top-left corner.
            if (anchor != 1) {
                if (anchor == 2) {
                    lift = height;
                    x -= width >> 1;
                    y -= lift;
                }
            } else {
                lift = height >> 1;
                x -= width >> 1;
                y -= lift;
            }
            // The clip exposes only this frame's rectangle of the shared sheet. The sheet is then
            // drawn shifted by the frame's offset, with anchor 20 being TOP|LEFT.
            Renderer.clip(g, x, y, width, height);
            g.drawImage(this.spriteImage, x - offsetX, y - offsetY, 20);
            // Without restoreClip the frame clip stays on g for later drawing.
            if (this.restoreClip) {
                Renderer.clip(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
            }
        }
    }

    public void drawFrameMirrored(Graphics g, int frame, int x, int y, boolean flip) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return;
        }
        if (frame >= 0) {
            short offsetX = this.frameOffsetX[frame];
            short offsetY = this.frameOffsetY[frame];
            short width = this.frameWidths[frame];
            short height = this.frameHeights[frame];
            int drawX = this.frameDrawX(x, frame, flip);
            int drawY = this.frameDrawY(y, frame);
            Renderer.clip(g, drawX, drawY, width, height);
            if (flip) {
                // In a mirrored sheet the frame starts at imageWidth - offsetX - width. Shifting
                // by that amount keeps the mirrored frame inside the clip rectangle set above.
                int imageX = drawX + offsetX - this.spriteImage.getWidth() + width;
                Renderer.drawFlipped(g, this.spriteImage, imageX, drawY - offsetY, true);
            } else {
                g.drawImage(this.spriteImage, drawX - offsetX, drawY - offsetY, 20);
            }
            if (this.restoreClip) {
                Renderer.clip(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
            }
        }
    }

    public void clearResources() {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return;
        }
        this.player = null;
        if (this.activeSprites2 != null) {
            for (int i = 0; i < this.activeSprites2.length; ++i) {
                this.activeSprites2[i] = null;
            }
            this.activeSprites2 = null;
        }
        if (this.allyUnits != null) {
            this.allyUnits = null;
        }
        if (this.buttonsB != null) {
            for (int i = 0; i < this.buttonsB.length; ++i) {
                this.buttonsB[i] = null;
            }
            this.buttonsB = null;
        }
        // messages is static, so this clears the list for every sprite.
        AnimatedSprite.messages = null;
    }

    public final void resetCollisionMap() {
        if (KEY_G != IntegrityCheck.constants[6]) {
            return;
        }
        // The slot arrays exist only after initialization, so an uninitialized sprite is skipped.
        if (!this.initialized) {
            return;
        }
        this.frameIndex3 = MainGameCanvas.getElapsedTime();
        this.rngSeedB = MainGameCanvas.getElapsedTime();
        this.pointIndex = 0;
        for (int i = 0; i < 20; ++i) {
            // A slot holding -1 in both coordinates, with its active flag false, counts as empty.
            // All 20 slots are reset.
            this.collisionA[i][0] = -1;
            this.collisionB[i][0] = -1;
            this.collisionA[i][1] = -1;
            this.collisionB[i][1] = -1;
            this.activeSlots[i] = false;
        }
        this.dirty = false;
    }

    private static void drawTimerText(int textId, int dir) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return;
        }
        // The row is |dir| - 1 and the sign of dir picks which side the bar sits on. dir 0, or no
        // currentGame, falls back to a plain dialog.
        int count = (dir < 0 ? -dir : dir) - 1;
        // The margin is 1/32 of the view on each side, so a width of 240 gives x 7 and width 226.
        int dialogX = AnimatedSprite.viewWidth >> 5;
        int dialogWidth = AnimatedSprite.viewWidth - (dialogX << 1);
        int dialogY = AnimatedSprite.maxIndex + (AnimatedSprite.viewHeight >> 4);
        if (currentGame == null || dir == 0) {
            MainGameCanvas.showDialog(MainGameCanvas.getString(textId), maxSectionValue, maxIndex + (viewHeight >> 2), itemIndex, 2000);
        } else {
            int barY = 0;
            int barH = currentGame.getRowHeight(count) + 1;
            if (dir < 0) {
                barY = dialogWidth - barH;
                MainGameCanvas.showDialogAt(MainGameCanvas.getString(textId), dialogX, dialogY, dialogWidth, 1, 0, 0, dialogWidth - barH, 2000);
            } else {
                MainGameCanvas.showDialogAt(MainGameCanvas.getString(textId), dialogX, dialogY, dialogWidth, 1, barH, 0, dialogWidth - barH, 2000);
            }
            MainGameCanvas.showHighlight(count, barY, 0);
        }
    }

    private boolean queueHitbox(int type, int srcX, int srcY, int srcZ) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return false;
        }
        // Types 11 to 13 are queued even when both bits of 258 are set in cameraX, and every other
        // type is refused then.
        boolean isBridge = type == 11 || type == 12 || type == 13;
        boolean isClamp = (AnimatedSprite.cameraX & 258) == 258;
        if (!isBridge && isClamp) {
            return false;
        }
        // At most 20 entries of 4 ints each, so deltaBuffer needs at least 80 ints. The fourth int
        // of a new entry always starts at 0.
        if (this.hitCount >= 20) {
            return false;
        }
        int n = this.hitCount * 4;
        this.deltaBuffer[n + 0] = srcX;
        this.deltaBuffer[n + 1] = srcY;
        this.deltaBuffer[n + 2] = srcZ;
        this.deltaBuffer[n + 3] = 0;
        ++this.hitCount;
        return true;
    }

    private int currentFrame() {
        if (KEY_C != IntegrityCheck.constants[2]) {
            return 0;
        }
        // A negative animIndex reads entry 0. Requires charWidth >= 0, since getTarget returns
        // null otherwise.
        int af = this.animIndex < 0 ? 0 : this.animIndex;
        return this.getTarget().bodyPos[af];
    }

    public boolean dispose() {
        if (KEY_H != IntegrityCheck.constants[7]) {
            return false;
        }
        this.dashSprite = null;
        // activeScreen, activeUnits, current and backBuffer are static, so disposing any instance
        // clears them for all.
        AnimatedSprite.activeScreen = null;
        if (AnimatedSprite.activeUnits != null) {
            for (int i = 0; i < AnimatedSprite.activeUnits.length; ++i) {
                AnimatedSprite.activeUnits[i] = null;
            }
            AnimatedSprite.activeUnits = null;
        }
        AnimatedSprite.current = null;
        AnimatedSprite.backBuffer = null;
        this.clearResources();
        MainGameCanvas.releaseSlots();
        return true;
    }

    public static void initPool(AnimatedSprite model) {
        if (KEY_D != IntegrityCheck.constants[3]) {
            return;
        }
        for (int i = 0; i < 20; ++i) {
            // Each slot gets its own copy built from the model, and an owner of -1 marks the slot
            // as free.
            AnimatedSprite.spritePool[i] = new AnimatedSprite(model);
            AnimatedSprite.poolOwners[i] = -1;
        }
    }

    public static void clearPoolFlags() {
        if (KEY_H != IntegrityCheck.constants[7]) {
            return;
        }
        // Frees all 20 slots but keeps the sprites for reuse.
        for (int i = 0; i < 20; ++i) {
            AnimatedSprite.poolOwners[i] = -1;
        }
    }

    public static void markAllDirty() {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return;
        }
        for (int i = 0; i < AnimatedSprite.solidFlags.length; ++i) {
            AnimatedSprite.solidFlags[i] = true;
        }
    }
}
