package unnamed;

import com.ixtatec.game.FF42D;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Each constructor allocates a different subset of the arrays, so a method that touches an array
 * the chosen constructor leaves null needs that array assigned first.
 */
public class BaseUnit {
    public static final int[][] moveTable;

    public static final int[][] KART_SHAPES;

    private static final int[][] DIR_TABLE;

    public int[] velocity;

    private static int[] pageOffsets;
    public static int finishOffset;

    public static boolean enabled;
    public static BaseUnit[] enemyTemplates;

    public static Vector messages;
    public static int count;
    public static BaseUnit current;

    public boolean active2;
    public int frameIndex;
    public int animIndex2;
    public boolean hidden;
    public int lapsDone;
    public int cycle;
    public boolean selected;
    public boolean dirty2;
    public boolean[] flags;
    public boolean canAct;
    public boolean fleeSucceeded;
    public byte[] actionTable;
    public int[] pathPoints;
    public byte[] commands;
    public byte[] cellFlags;
    public BaseUnit[] children;
    public boolean dirty3;
    public int anchorY;
    public int anchorX;
    public boolean drawn;
    public int[] frontPos;
    public int[] acceleration;
    private Image spriteImage;
    private short frameId;
    private String label;
    private int[] pointKinds;
    public int mapHeight;
    public int bestTime;
    public short unitType;
    public short[] frameIds;
    public int[] cellCounts;
    public short[] dataOffset;
    public short[] frameHeight;
    public short[] childIds;
    public short[] frameOffsetY;
    public int[] facingVector;
    public int accelRate;
    public int baseSize;
    public int animDelay;
    public int charWidth;
    public int alternateAnim;
    public int friction;
    public int visibleRows;
    public int focusIndex;
    public int bonusPoints2;
    public int speed;
    public boolean finishedRace;
    public int hitCount;
    public BaseUnit focusedChild;
    public int actionCount;
    public int angle;
    public int animFrame;
    public int animIndex;
    public int firstLine;
    public int accelScaleX;
    public int accelScaleY;
    public int[] bodyPos;
    public int[] bodyVel;
    public int[] deltaBuffer;
    public int bufferSize;
    public boolean animated;
    public int[][] bounds;

    public void setTexture(Image image) {
        if (KEY_D != GameConfig.constants[3]) {
            return;
        }
        spriteImage = image;
    }

    public void setVisible(boolean value) {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        finishedRace = value;
    }

    public void setPathIndex(int friction) {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        this.friction = friction;
        // These setters call applyPendingPath after storing their values, so the new values are in
        // place before it reads them.
        applyPendingPath(this);
    }

    public void setAngleLimit(int angle, int bonusPoints2) {
        if (KEY_E != GameConfig.constants[4]) {
            return;
        }
        this.angle = angle;
        this.bonusPoints2 = bonusPoints2;
        applyPendingPath(this);
    }

    public void setModeLimit(int angle, int bestTime, int bonusPoints2) {
        if (KEY_C != GameConfig.constants[2]) {
            return;
        }
        this.angle = angle;
        this.bestTime = bestTime;
        this.bonusPoints2 = bonusPoints2;
        applyPendingPath(this);
    }

    public BaseUnit(int charWidth, int animIndex, int animFrame, int firstLine) {
        this.animFrame = 99;
        focusIndex = -1;
        this.charWidth = charWidth;
        this.animIndex = animIndex;
        this.animFrame = animFrame;
        if (this.charWidth == 2) {
            bestTime = 1;
        }
        this.firstLine = firstLine;
        bounds = new int[5][];
        pathPoints = new int[5];
        bodyPos = new int[5];
    }

    public void setSegments(int i, int index, int visibleRows, int bonusPoints2) {
        if (KEY_B != GameConfig.constants[1]) {
            return;
        }
        animIndex2 = i;
        angle = index;
        this.visibleRows = visibleRows;
        this.bonusPoints2 = bonusPoints2;
        applyPendingPath(this);
    }

    public void setPivot(int baseSize, int angle, int visibleRows, int bonusPoints2) {
        if (KEY_A != GameConfig.constants[0]) {
            return;
        }
        this.baseSize = baseSize;
        this.angle = angle;
        this.visibleRows = visibleRows;
        this.bonusPoints2 = bonusPoints2;
        applyPendingPath(this);
    }

    public void setSortKey(int accelScaleY, int anchorX, int visibleRows, int bonusPoints2) {
        if (KEY_F != GameConfig.constants[5]) {
            return;
        }
        this.accelScaleY = accelScaleY;
        this.anchorX = anchorX;
        this.visibleRows = visibleRows;
        this.bonusPoints2 = bonusPoints2;
        applyPendingPath(this);
    }

    public boolean setPoints(int[] i, int accelRate, int animDelay, int alternateAnim) {
        if (KEY_G != GameConfig.constants[6]) {
            // Unlike the void setters, this reports a failed gate with false so callers can tell
            // nothing was stored.
            return false;
        }
        cellCounts = i;
        this.accelRate = accelRate;
        this.animDelay = animDelay;
        this.alternateAnim = alternateAnim;
        return true;
    }

    public final void setParent(BaseUnit parent, int hitCount) {
        if (KEY_B != GameConfig.constants[1]) {
            return;
        }
        this.hitCount = hitCount;
        focusedChild = parent;
    }

    public void setOffset(int anchorX, int anchorY) {
        if (KEY_C != GameConfig.constants[2]) {
            return;
        }
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public void setView(int focusIndex, int speed) {
        if (KEY_A != GameConfig.constants[0]) {
            return;
        }
        this.focusIndex = focusIndex;
        this.speed = speed;
    }

    public void setRange(int lapsDone, int frameIndex) {
        if (KEY_E != GameConfig.constants[4]) {
            return;
        }
        this.lapsDone = lapsDone;
        this.frameIndex = frameIndex;
        // cycle is the span between the two values, and visibleRows is how many rows of charHeight
        // + 3 fit in it, truncated. lapsDone 10, frameIndex 100 and charHeight 12 give cycle 90,
        // row height 15 and 6 rows.
        cycle = this.frameIndex - this.lapsDone;
        animIndex2 = MainGameCanvas.charHeight + 3;
        visibleRows = cycle / animIndex2;
    }

    public void reset() {
        if (KEY_G != GameConfig.constants[6]) {
            return;
        }
        animated = false;
        active2 = false;
        frameIndex = 0;
        animIndex2 = 0;
        mapHeight = 0;
        hidden = false;
        cycle = 1;
        dirty2 = false;
        flags = null;
        canAct = false;
        fleeSucceeded = false;
        bestTime = 0;
    }

    public BaseUnit(BaseUnit parent) {
        focusedChild = parent;
        charWidth = -1;
        animIndex = -1;
        accelScaleX = -1;
        baseSize = -1;
        accelRate = -1;
        animDelay = -1;
        accelScaleY = -1;
    }

    public BaseUnit(String label) {
        this.label = label;
        animDelay = 100;
    }

    public void clearCommands() {
        if (KEY_F != GameConfig.constants[5]) {
            return;
        }
        // Copies the five header slots plus the animFrame added points into slot friction of
        // bounds. friction must stay below bounds.length, and 5 + animFrame must not exceed
        // pathPoints.length.
        bounds[friction] = new int[5 + animFrame];
        System.arraycopy(pathPoints, 0, bounds[friction], 0, bounds[friction].length);
        friction++;
        // Resetting animFrame makes the next addPoint write again right after the header.
        animFrame = 0;
    }

    // Points are packed as x + y * 10000.
    public void addPoint(int x, int y) {
        if (KEY_E != GameConfig.constants[4]) {
            return;
        }
        // Slots 0 to 4 are the header, so points start at index 5. x must stay in 0..9999 to be
        // recoverable; x 120 and y 45 pack to 450120.
        pathPoints[5 + animFrame] = x + (y * 10000);
        animFrame++;
    }

    public void setStart(int x, int y) {
        if (KEY_B != GameConfig.constants[1]) {
            return;
        }
        // Slot 1 holds the start and slot 0 the end, in the same packing as addPoint.
        pathPoints[1] = x + ((10000 * y));
    }

    public void setEnd(int x, int y) {
        if (KEY_B != GameConfig.constants[1]) {
            return;
        }
        pathPoints[0] = x + (y * 10000);
    }

    public BaseUnit(boolean arg0, boolean arg1, boolean arg2, boolean arg3) {
        actionTable = new byte[64];
        commands = new byte[64];
        dataOffset = new short[64];
        frameHeight = new short[64];
        childIds = new short[64];
        frameOffsetY = new short[64];
        cellFlags = new byte[64];
        children = new BaseUnit[64];
        drawn = true;
        bufferSize = 10;
        pointKinds = new int[bufferSize << 1];
        deltaBuffer = new int[80];
        pathPoints = new int[10];
    }

    public BaseUnit(boolean arg0, boolean arg1, boolean arg2, boolean arg3, boolean arg4, boolean arg5, boolean arg6, boolean arg7) {
        bounds = (int[][]) null;
        pathPoints = new int[25];
        bonusPoints2 = -1;
    }

    public final void copyLink(BaseUnit other, int value) {
        if (KEY_D != GameConfig.constants[3]) {
            return;
        }
        actionCount = other.actionCount;
        applyPreset(value);
    }

    public final void swapLink(BaseUnit other, int value) {
        if (KEY_E != GameConfig.constants[4]) {
            return;
        }
        // Exchanges actionCount between the two units, where copyLink only copies it one way; the
        // preset is then applied to this unit only.
        int index = actionCount;
        actionCount = other.actionCount;
        other.actionCount = index;
        applyPreset(value);
    }

    // Blends velocity and facing vector by the two 8-bit fixed-point weights in scale.
    private final void transformPoint(int[] scale, int[] out) {
        if (KEY_A != GameConfig.constants[0]) {
            return;
        }
        out[0] = velocity[0];
        out[1] = velocity[1];
        // A weight of 256 keeps a vector at full length. scale {128, 256} gives velocity plus half
        // of facingVector.
        out[0] = out[0] * scale[1] / 256;
        out[1] = out[1] * scale[1] / 256;
        int[] offset = new int[]{facingVector[0], facingVector[1]};
        offset[0] = offset[0] * scale[0] / 256;
        offset[1] = offset[1] * scale[0] / 256;
        out[0] += offset[0];
        out[1] += offset[1];
    }

    /**
     * velocity, bodyVel, frontPos, acceleration and facingVector must already hold at least two
     * elements each. bodyPos and bodyVel are set before updateDirection because it derives
     * velocity from their difference.
     */
    public final void initTransform(int x, int y, int vx, int vy) {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        velocity[0] = vx;
        velocity[1] = vy;
        FF42D.normalize(velocity);
        bodyPos[0] = x;
        bodyPos[1] = y;
        // With velocity read as 8-bit fixed point, this puts bodyVel 65536 units ahead of bodyPos
        // along it; velocity (256, 0) from (1000, 0) gives (66536, 0).
        bodyVel[0] = bodyPos[0] + 65536 * velocity[0] / 256;
        bodyVel[1] = bodyPos[1] + 65536 * velocity[1] / 256;
        // frontPos and acceleration are zeroed before updateDirection, so the first projectMotion
        // starts from rest.
        frontPos[0] = 0;
        frontPos[1] = 0;
        acceleration[0] = frontPos[0];
        acceleration[1] = frontPos[1];
        charWidth = 0;
        speed = 0;
        dirty3 = false;
        updateDirection();
        refresh();
    }

    public final void updateDirection() {
        if (KEY_D != GameConfig.constants[3]) {
            return;
        }
        // The direction is rebuilt as bodyVel minus bodyPos, so moving either point turns the
        // unit.
        FF42D.copyVec(velocity, bodyVel);
        FF42D.subVec(velocity, bodyPos);
        FF42D.normalize(velocity);
        // facingVector is velocity turned a quarter turn: velocity (256, 0) gives (0, -256).
        facingVector[0] = velocity[1];
        facingVector[1] = -velocity[0];
        // Runs after velocity is normalized, because the projections divide by 256 and assume that
        // scale.
        projectMotion();
        angle = computeAngle();
        refresh();
    }

    // Re-anchors bodyVel ahead of bodyPos and keeps only the part of acceleration
    // across the direction, plus the part of frontPos along it.
    private void projectMotion() {
        if (KEY_C != GameConfig.constants[2]) {
            return;
        }
        FF42D.copyVec(bodyVel, velocity);
        FF42D.scaleVec(bodyVel, 65536);
        FF42D.divVec(bodyVel, (int) 256);
        FF42D.addVec(bodyVel, bodyPos);
        // Example with velocity (256, 0), frontPos (100, 50) and acceleration (30, 40): proj is
        // 100, giving (100, 0); proj2 is 30, giving (30, 0); the remainder across is (0, 40);
        // acceleration becomes (100, 40).
        int proj = FF42D.dot(frontPos, velocity) / 256;
        int[] offset = new int[2];
        FF42D.copyVec(offset, velocity);
        FF42D.scaleVec(offset, proj);
        FF42D.divVec(offset, (int) 256);
        int[] offset1 = offset;
        int proj2 = FF42D.dot(acceleration, velocity) / 256;
        int[] offset2 = new int[2];
        FF42D.copyVec(offset2, velocity);
        FF42D.scaleVec(offset2, proj2);
        FF42D.divVec(offset2, (int) 256);
        int[] offset3 = new int[2];
        FF42D.copyVec(offset3, acceleration);
        FF42D.subVec(offset3, offset2);
        int[] offset4 = offset3;
        FF42D.copyVec(acceleration, offset1);
        FF42D.addVec(acceleration, offset4);
    }

    // Each operation runs only while its value matches the one in GameConfig.constants.
    public static int KEY_A = 37456;
    public static int KEY_B = 58945;
    public static int KEY_C = 40011;
    public static int KEY_D = 14934;
    public static int KEY_E = 7519 ;
    public static int KEY_F = 40011;
    public static int KEY_G = 13553;
    public static int KEY_H = 9271;
}
