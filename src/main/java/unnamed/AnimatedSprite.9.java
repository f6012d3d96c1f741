package unnamed;

import com.ixtatec.game.FF42D;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
    public static final int[][] moveTable;
    public static final int[][] slotTable;
    public static final int[][] infoTable;
    public static final int[][] pathTable;
    public static final int[][] laneTable;
    public static final int[][] markerTable;
    public static final int[][] nodeTable;
    public int[] velocity;
    public int[][] coords;
    private static AnimatedSprite cachedSprite;
    private static AnimatedSprite tempSprite;
    private static String[] textLines;
    public static int ceilX;
    public static int startTick;
    public static int maxIndex;
    public static int finishOffset;
    public static int cameraX;
    public static int maxSectionValue;
    public static int lineHeight;
    public static AnimatedSprite[] activeSprites;
    public static int cursorX;
    public static AnimatedSprite[] enemyTemplates;
    public static int activeSection;
    public static Vector messages;
    public static int cursorIndex;
    public static int currentNode;
    public static boolean dirty;
    public static String statusText;
    public static int[] pendingPath;
    public boolean[] flags;
    public byte[] commands;
    public int anchorX;
    public boolean moveBackward;
    public int laneState;
    public int[] frontPos;
    public int[] startPos;
    private Image backgroundImage;
    private short marginTop;
    private short marginRight;
    private int[] pointKinds;
    public short clipX;
    public short[] gaugeX;
    public short[] childIds;
    public boolean attackDone;
    public short[] cellOffsets;
    public int actionCount;
    public int frameLimit;
    public Tower player;
    // Each method returns early unless its key matches the value in IntegrityCheck.keys.
    public static int checkKey0 = 37456;
    public static int checkKey1 = 58945;
    public static int checkKey2 = 40011;
    public static int checkKey3 = 14934;
    public static int checkKey4 = 7519;
    public static int checkKey5 = 40011;
    public static int checkKey6 = 13553;
    public static int checkKey7 = 9271;

    /**
     * When currentNode is 0 the cursor moves to the next section before flagging. Every kind-0
     * entry in both tables is flagged, and activeSection ends up as column 2 of the last boundary
     * row.
     */
    public static void markSectionsVisited() {
        if (checkKey4 != IntegrityCheck.keys[4])
            return;
        if (currentNode == 0) advanceSection(false);
        for (int idx = 0; idx < slotTable.length; idx++) {
            if (slotTable[idx][0] == 0)
                activeSprites[slotTable[idx][3]].debugDraw = true;
            else if (slotTable[idx][0] == 3)
                activeSection = slotTable[idx][2];
        }
        for (int idx = 0; idx < nodeTable.length; idx++) {
            if (nodeTable[idx][0] == 0)
                enemyTemplates[nodeTable[idx][3]].debugDraw = true;
        }
    }

    /**
     * Integer percentage of flagged entries with column 2 equal to 0 in the current section, e.g.
     * 2 of 3 gives 66. With no such entry it returns -1, not 0.
     */
    public static int getCompletionPercent() {
        if (checkKey1 != IntegrityCheck.keys[1])
            return 0;
        int done = 0, total = 0;
        for (int idx = cursorIndex + 1; idx < slotTable.length; idx++) {
            if (slotTable[idx][0] == 0 && slotTable[idx][2] == 0) {
                total++;
                if (activeSprites[slotTable[idx][3]].debugDraw)
                    done++;
            } else if (slotTable[idx][0] == 3)
                break;
        }
        if (total != 0)
            return (100 * done / total);
        return -1;
    }

    /**
     * The ordinal is 1-based; 0 or a negative ordinal never matches and gives -1. A key mismatch
     * returns 0, which callers cannot tell from a real anchor of 0.
     */
    public static int findNodeValue(int ordinal, int type) {
        if (checkKey7 != IntegrityCheck.keys[7])
            return 0;
        for (int idx = cursorX + 1, count = 0; idx < nodeTable.length; idx++) {
            if (nodeTable[idx][0] == 0 && nodeTable[idx][2] == type) {
                count++;
                if (count == ordinal)
                    return enemyTemplates[nodeTable[idx][3]].anchorX;
            } else if (nodeTable[idx][0] == 3)
                return -1;
        }
        return -1;
    }

    public static boolean isNodeFlagged(int ordinal, int type) {
        if (checkKey3 != IntegrityCheck.keys[3])
            return false;
        for (int idx = cursorX + 1, count = 0; idx < nodeTable.length; idx++) {
            if (nodeTable[idx][0] == 0 && nodeTable[idx][2] == type) {
                count++;
                if (count == ordinal)
                    return enemyTemplates[nodeTable[idx][3]].debugDraw;
            } else if (nodeTable[idx][0] == 3)
                return false;
        }
        return false;
    }

    public static int getNodeAttribute(int ordinal) {
        if (checkKey0 != IntegrityCheck.keys[0])
            return 0;
        for (int idx = cursorX + 1, count = 0; idx < nodeTable.length; idx++) {
            if (nodeTable[idx][0] == 0 && nodeTable[idx][2] == 2) {
                count++;
                if (count == ordinal)
                    return nodeTable[idx][4];
            } else if (nodeTable[idx][0] == 3)
                return -1;
        }
        return -1;
    }

    public static int findSectionIndex(int ordinal) {
        if (checkKey0 != IntegrityCheck.keys[0])
            return 0;
        for (int idx = cursorIndex + 1, count = 0; idx < slotTable.length; idx++) {
            if (slotTable[idx][0] == 0 && slotTable[idx][2] == lineHeight) {
                count++;
                if (count == ordinal)
                    return idx;
            } else if (slotTable[idx][0] == 3)
                return -1;
        }
        return -1;
    }

    public static int getCompletionRate(int v) {
        if (checkKey1 != IntegrityCheck.keys[1])
            return 0;
        // A value above the section's maximum yields -1 without scanning.
        if (v <= getMaxSectionValue()) {
            int done = 0, total = 0;
            for (int idx = cursorIndex + 1; idx < slotTable.length; idx++) {
                if (slotTable[idx][0] == 0 && slotTable[idx][2] == v) {
                    total++;
                    if (activeSprites[slotTable[idx][3]].debugDraw)
                        done++;
                } else if (slotTable[idx][0] == 3)
                    break;
            }
            return (100 * done / total);
        }
        return -1;
    }

    private static boolean seekSection(int id) {
        if (checkKey7 != IntegrityCheck.keys[7])
            return false;
        for (int idx = 0; idx < slotTable.length; idx++) {
            if (slotTable[idx][0] == 3 && slotTable[idx][1] == id) {
                cursorIndex = idx;
                return true;
            }
        }
        return false;
    }

    /**
     * Section boundaries are rows whose column 0 is 3; cursorIndex always rests on such a row.
     * Without bWrap the cursor stays put when no later boundary exists, and callers get false.
     */
    public static boolean advanceSection(boolean bWrap) {
        if (checkKey6 != IntegrityCheck.keys[6])
            return false;
        for (int idx = cursorIndex + 1; idx < slotTable.length; idx++) {
            if (slotTable[idx][0] == 3) {
                cursorIndex = idx;
                return true;
            }
        }
        if (bWrap) {
            for (int idx = 0; idx < slotTable.length; idx++) {
                if (slotTable[idx][0] == 3) {
                    cursorIndex = idx;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean retreatSection(boolean bWrap) {
        if (checkKey1 != IntegrityCheck.keys[1])
            return false;
        for (int idx = cursorIndex - 1; idx >= 0; idx--) {
            if (slotTable[idx][0] == 3) {
                cursorIndex = idx;
                return true;
            }
        }
        if (bWrap) {
            for (int idx = slotTable.length - 1; idx >= 0; idx--) {
                if (slotTable[idx][0] == 3) {
                    cursorIndex = idx;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean retreatNode() {
        if (checkKey6 != IntegrityCheck.keys[6])
            return false;
        for (int idx = cursorX - 1; idx >= 0; idx--) {
            if (nodeTable[idx][0] == 3) {
                cursorX = idx;
                return true;
            }
        }
        for (int idx = nodeTable.length - 1; idx >= 0; idx--) {
            if (nodeTable[idx][0] == 3) {
                cursorX = idx;
                return true;
            }
        }
        return false;
    }

    /**
     * Always wraps; if the current boundary is the only one, the cursor lands on it again.
     */
    public static boolean advanceNode() {
        if (checkKey6 != IntegrityCheck.keys[6])
            return false;
        for (int idx = cursorX + 1; idx < nodeTable.length; idx++) {
            if (nodeTable[idx][0] == 3) {
                cursorX = idx;
                return true;
            }
        }
        for (int idx = 0; idx < nodeTable.length; idx++) {
            if (nodeTable[idx][0] == 3) {
                cursorX = idx;
                return true;
            }
        }
        return false;
    }

    public static int countNodesAhead() {
        if (checkKey3 != IntegrityCheck.keys[3])
            return 0;
        int count = 0;
        for (int idx = cursorX + 1; idx < nodeTable.length; idx++) {
            if (nodeTable[idx][0] == 0 && nodeTable[idx][2] == 2)
                count++;
            else if (nodeTable[idx][0] == 3)
                return count;
        }
        return count;
    }

    /**
     * This is the column 2 value of the last qualifying entry, so it is the largest only when the
     * section lists them in ascending order.
     */
    public static int getMaxSectionValue() {
        if (checkKey2 != IntegrityCheck.keys[2])
            return 0;
        int value = 0;
        for (int idx = cursorIndex + 1; idx < slotTable.length; idx++) {
            if (slotTable[idx][0] == 0 && slotTable[idx][2] >= 1)
                value = slotTable[idx][2];
            else if (slotTable[idx][0] == 3)
                return value;
        }
        return value;
    }

    public static int countSectionsOfType() {
        if (checkKey0 != IntegrityCheck.keys[0])
            return 0;
        int count = 0;
        for (int idx = cursorIndex + 1; idx < slotTable.length; idx++) {
            if (slotTable[idx][0] == 0 && slotTable[idx][2] == lineHeight)
                count++;
            else if (slotTable[idx][0] == 3)
                return count;
        }
        return count;
    }

    /**
     * Skip counts matching gates to pass over; -1 and 0 both take the first one, but only -1
     * starts the scan at cursorIndex instead of 0. With markers at 5 and 6 before a gate at 7 and
     * currentNode 5, the result is 6.
     */
    public static int findGateIndex(int skip, boolean b) {
        if (checkKey3 != IntegrityCheck.keys[3])
            return 0;
        int result = -1, idx = skip == -1 ? cursorIndex : 0;
        for (; idx < slotTable.length; idx++) {
            if (slotTable[idx][0] == 0 && slotTable[idx][2] == -1) {
                if (skip <= 0) {
                    int markerIdx = idx;
                    // The marker run is walked back only while rows stay contiguous; the earliest
                    // row of the run wins.
                    if (!b) {
                        for (int i = markerIdx - 1; i >= 0; i--) {
                            if (slotTable[i][0] == 2 && (slotTable[i][1] == 1 || slotTable[i][1] == 5))
                                result = i;
                            else
                                break;
                        }
                    }
                    if (result == -1) return markerIdx;
                    if (currentNode < result || currentNode >= idx)
                        return result;
                    else
                        return currentNode + 1;
                } else
                    skip--;
            }
        }
        return -1;
    }

    public static boolean checkNodesCleared() {
        if (checkKey0 != IntegrityCheck.keys[0])
            return false;
        boolean bResult = false;
        if (retreatSection(false)) {
            int markerIdx = -1;
            int target = -1;
            for (int idx = cursorIndex + 1; idx < slotTable.length; idx++) {
                if (slotTable[idx][0] == 0 && slotTable[idx][2] == -1) {
                    if (!activeSprites[slotTable[idx][3]].debugDraw) {
                        for (int i = idx - 1; i >= 0 && slotTable[i][0] == 2 && (slotTable[i][1] == 1 || slotTable[i][1] == 5); i--)
                            markerIdx = i;
                        if (markerIdx == -1)
                            target = idx;
                        else if (currentNode >= markerIdx && currentNode < idx)
                            target = currentNode + 1;
                        else
                            target = markerIdx;
                        break;
                    }
                } else if (slotTable[idx][0] == 3)
                    break;
            }
            bResult = target == -1;
            advanceSection(false);
        } else
            bResult = true;
        return bResult;
    }

    public boolean tryRespawnPoint() {
        if (checkKey6 != IntegrityCheck.keys[6])
            return false;
        // Tries points from the last one down and issues the command for the first one outside the
        // screen with a margin of 15. Only one command is issued per call.
        for (int count = getTypeOf(-2) - 1; count >= 0; count--) {
            int x = columnPixelX(-2, count);
            int y = rowPixelY(-2, count);
            if (!isOnScreen(x, y, 15)) {
                issueCommand(40, x, y, 0, 0, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the earliest row of the contiguous marker run just above the entry, or the entry
     * itself. When the entry is not found, the index is -1 and the loop never runs, so -1 comes
     * back.
     */
    public static int findPrecedingSection(int ordinal) {
        if (checkKey2 != IntegrityCheck.keys[2])
            return 0;
        int markerIdx = -1;
        int idx = findSectionIndex(ordinal);
        int i = idx - 1;
        while (i >= 0) {
            if (slotTable[i][0] == 2 && slotTable[i][1] == 3)
                markerIdx = i;
            else
                break;
            i--;
        }
        return markerIdx == -1 ? idx : markerIdx;
    }

    /**
     * Null lines are skipped without advancing y, and each drawn line adds charHeight + 3. The
     * returned y is the position below the last line, so a null array returns y unchanged.
     */
    public static int drawTextLines(Graphics g, String[] text, int x, int y, int align) {
        if (checkKey4 != IntegrityCheck.keys[4])
            return 0;
        if (text != null) {
            for (int idx = 0; idx < text.length; idx++) {
                if (text[idx] != null) {
                    MainGameCanvas.drawAlignedText(g, text[idx], x, y, align);
                    y = y + MainGameCanvas.charHeight + 3;
                }
            }
        }
        return y;
    }

    /**
     * Walks points from the last one down and stops at the first step where the value grows again,
     * returning the index just before it. With frameLimit 0 the result is -1.
     */
    public int findVisibleIndex(AnimatedSprite child) {
        if (checkKey7 != IntegrityCheck.keys[7])
            return 0;
        int idx = -1;
        int val = FF42D.sqr(FF42D.sqr(10 << 16));
        for (int i = frameLimit - 1; i >= 0; i--) {
            int dx = pointKinds[i * 2] - child.centerX();
            int dy = pointKinds[i * 2 + 1] + dx - child.centerY();
            int check = FF42D.sqr(dy);
            if (val < check)
                return idx;
            else
                val = check;
            idx = i;
        }
        return idx;
    }

    /**
     * With attackDone false the anchor passes through untouched. Otherwise, for anchor 100, gaugeX
     * 10 and cellOffsets 4, the result is 110 when adding and 86 when subtracting.
     */
    public int applyOffset(int anchor, int idx, boolean bSubtract) {
        if (checkKey3 != IntegrityCheck.keys[3])
            return 0;
        if (attackDone) {
            if (!bSubtract)
                return anchor + ((int) gaugeX[idx]);
            else
                return (anchor - ((int) gaugeX[idx])) - ((int) cellOffsets[idx]);
        } else
            return anchor;
    }

    /**
     * The search covers only the first half of the frames; with slotHealth 8 it checks 0..3 and
     * falls back to 4. Moving left mirrors the result, so 2 becomes 6, while 0 stays 0.
     */
    public final int findRowIndex() {
        if (checkKey5 != IntegrityCheck.keys[5])
            return 0;
        int threshold = -velocity[1];
        int idx = MainGameCanvas.slotHealth[actionCount] / 2;
        for (int i = 0; i < idx; i++) {
            if (MainGameCanvas.slotFrames[actionCount][i] <= threshold) {
                idx = i;
                break;
            }
        }
        return (velocity[0] < 0 && idx > 0) ? MainGameCanvas.slotHealth[actionCount] - idx : idx;
    }

    /**
     * The elements are shorts, so the compound subtraction narrows silently and wraps past the
     * short range. childIds must be at least as long as gaugeX.
     */
    public void centerOn(int newCX, int newCY) {
        if (checkKey1 != IntegrityCheck.keys[1])
            return;
        for (int idx = 0; idx < gaugeX.length; idx++) {
            gaugeX[idx] -= newCX;
            childIds[idx] -= newCY;
        }
    }

    private final void spawnSmoke(int x, int y) {
        if (checkKey6 != IntegrityCheck.keys[6])
            return;
        int id = 0;
        // Id is 0 only when laneState is 1.
        if (laneState != 1)
            id++;
        addToQueue("tyresmoke", x, y, 0, 0, 0, id, 0);
    }

}
