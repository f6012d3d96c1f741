package unnamed;

import com.ixtatec.game.FF42D;

public class AnimatedSprite {
    public static AnimatedSprite current;
    public boolean visible, active3, selected, paused, flashing, dirty2, isMoving, canAct, dragging, fleeSucceeded, cycleDirection, canExit, active2, frameAdvancing, hidden, flashEnabled;
    public boolean[] flags;
    public String[] labels, lines;
    public int frameIndex, animIndex2, mapHeight, fuel, bestTime, cycle, cellWidth, laneState, frameDelay;
    private int frameIndex2;
    public int[][] cornerOffsets;
    public AnimatedSprite previous;

    public AnimatedSprite(int stateIndex, boolean cycleDirection, boolean active2, boolean frameAdvancing, boolean hidden, boolean flashEnabled) {
        this();
        this.cellWidth = FF42D.nextRand();
        this.labels = new String[]{"", "", "", "", "", "", ""};
        String[] rowLabels = new String[]{"", "", "", "", "", "", ""};
        this.lines = new String[]{"", "", "", "", "", ""};
        // each row is unpacked from an encoded string of the given length
        this.cornerOffsets = new int[][]{readIntTable(233,
                ""),
                readIntTable(9,
                ""),
                readIntTable(34,
                ""),
                readIntTable(20,
                ""),
                readIntTable(9,
                ""),
                readIntTable(17,
                ""),
                readIntTable(115,
                "")};
        this.previous = current;
        this.laneState = stateIndex;
        this.cycleDirection = cycleDirection;
        this.active2 = active2;
        this.frameAdvancing = frameAdvancing;
        this.hidden = hidden;
        this.flashEnabled = flashEnabled;
        this.canExit = false;
        this.frameIndex2 = -1;
        this.visible = false;
        this.active3 = false;
        this.selected = false;
        this.frameIndex = 0;
        this.animIndex2 = 0;
        this.mapHeight = 0;
        this.paused = false;
        this.fuel = -1;
        this.cycle = 1;
        this.flashing = false;
        this.dirty2 = false;
        this.flags = null;
        this.isMoving = false;
        this.canAct = false;
        this.dragging = false;
        this.fleeSucceeded = false;
        this.bestTime = 0;
        this.frameDelay = this.laneState == 1 ? 100 : 300;
    }
}
