package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the game-wide state in statics and one map or sprite per instance. update2 advances a
 * single frame.
 */
public class AnimatedSprite {
    public static final int[][] constants;
    public static final int[][] DIR_TABLE;
    public static final int[][] SIN_TABLE;
    public static final int[][] stateTable;
    public static final int[][] TABLE_L;
    private static final String[] STRINGS;
    private static final int[][] moveTable;
    public static final int[] itemLengths;
    public static final boolean[] KART_SHAPES;
    private static int lastTickCount;
    private static int[] scratchBuffer;
    private static int bonusCount;
    public static int viewWidth;
    public static int viewHeight;
    public static int maxIndex;
    public static int startTick;
    public static int cameraX;
    public static int flagBits;
    public static int gameMode;
    public static boolean soundOn;
    public static AnimatedSprite currentGame;
    public static boolean collidable;
    public static int hardMode;
    public static int attackStep;
    public static int baseCost;
    public static int curLevelId;
    public static boolean enabled;
    public static int mapOffsetX;
    public static boolean flagEnabled;
    public static int defaultIndex;
    public static int bonusPoints;
    public static int count;
    public static int stageNumber;
    public static int gameState;
    public static Vector messages;
    public static int itemIndex;
    public static int frameCounter;
    public static int sceneId;
    public static int displayMode;
    public static int spawnCount;
    public static int pendingDelay;
    public static boolean debugDraw2;
    public static AnimatedSprite current;
    public static Image backBuffer;
    public static int iconType;
    public static int tileHeight;
    public static int tileWidth;
    public boolean active;
    public int goalIndex;
    public int lapsDone;
    public boolean dirty2;
    public boolean[] flags;
    public boolean isMoving;
    public boolean canAct;
    public boolean fleeSucceeded;
    public byte[] commands;
    public boolean dirty3;
    public int anchorY;
    public boolean visible;
    public boolean attackDone;
    public boolean awaitingClear;
    private short mapWidth;
    private short mapHeight2;
    private short tileShift;
    private byte[] tileData;
    private AnimatedSprite altSprite;
    private short[] frameData;
    private byte[] attributeData;
    public int cellWidth;
    public int finishTime;
    public String[] lines;
    public int cellHeight;
    public int mapPixelWidth;
    public boolean dirty;
    public int goalMode;
    public int visibleRows;
    public int speed;
    public boolean collided;
    public boolean isDefending;
    public String[] labels;
    public UnitAgent[] allyUnits;
    public UnitAgent[] activeSprites2;
    public AnimatedSprite focusedChild;
    public int actionCount;
    public boolean forceWin;
    public int angle;
    public int startCell;
    public boolean compact;
    public int bestTime;
    public int clearMode;
    public int[] bodyPos;
    public boolean animated;
    public Tower player;
    public static int checkCode = 37456;

    // **********************************************************
    // Main Loop
    // **********************************************************

    public void update2()
    {
        // Nothing in the frame runs unless checkCode equals GameData.values[0]. After that the
        // order is: timers, movement and camera, gauge, goal checks, intro script, camera-path
        // scene, then the mini map.
        if(checkCode != GameData.values[0])
        {
            return;
        }

        int deltaTicks;

        actionCount = 0;

        // Timers are not advanced in states 9, 12, 13 and 14.
        if(gameState != 12 && gameState != 13 && gameState != 14 && gameState != 9)
            GameCanvas.updateTimers();

        // while the game runs, move everything and follow with the camera
        if((gameState == 11 || gameState == 12 || gameState == 13 || gameState == 14) && !GameCanvas.isDialogOpen())
        {
            deltaTicks = GameCanvas.getFrameDelta();
            resetCursor();

            this.player.updateMovement(deltaTicks);
            updateParts(deltaTicks);

            cullSprites(this.player, deltaTicks);

            // Ranks and camera follow all movement, so both use this frame's positions. The camera
            // follows focusedChild when one is set, otherwise the player.
            computeRanks();

            // center the view around the followed sprite
            updateCameraFollow(focusedChild == null ? this.player : focusedChild, false);

            // animate
            if(altSprite != null)
                altSprite.advanceAnimation(false);

            clearBattle();
        }

        // fill the gauge over time
        if(gameMode == 1 || gameMode == 2)
        {
            if(!attackDone)
            {
                int entryParam = currentEntryParam();

                // Only entries with bit 0x80 set fill the gauge. Codes 129 to 132 choose the
                // interval and the extra steps. Any other value with that bit leaves pause, k and
                // reduction at 0, so the gauge then rises by 1 every frame.
                if((entryParam & 0x80) != 0 )
                {
                    int now = GameCanvas.getElapsedTime();
                    // Here lapsDone holds the time of the last gauge step. The value -1 means not
                    // started, so the first frame only records the time.
                    if(lapsDone != -1)
                    {
                        int k = 0;
                        int reduction = 0;
                        int pause = 0;

                        switch(entryParam)
                        {

                            case 129:
                            pause = 5000;
                            reduction = 1;
                            k=1;
                            break;

                            case 130:
                            k=2;
                            pause = 4000;
                            reduction = 2;
                            break;

                            case 131:
                            k=2;
                            pause = 3000;
                            reduction = 2;
                            break;

                            case 132:
                            reduction= 1;
                            k=1;
                            pause = 2000;
                            break;

                        }

                        // The gauge takes at most one timed step per frame, and lapsDone restarts
                        // from now, so missed intervals are not caught up. Example with code 130,
                        // the interval passed, and the player both collided and defending: 1 + 2 +
                        // 2 = 5.
                        if(now - lapsDone >= pause)
                        {
                            mapOffsetX++;
                            lapsDone = now;
                        }
                        if(this.player.collided)
                            mapOffsetX+=k;
                        if(this.player.isDefending)
                            mapOffsetX+=reduction;

                        if(mapOffsetX > 100)
                            mapOffsetX=100;

                        // debugDraw2 latches the full-gauge actions. They run only on a frame
                        // where the gauge is at 100 while debugDraw2 is still false.
                        if(!debugDraw2)
                        {
                            if(mapOffsetX == 100)
                            {
                                GameCanvas.playSound(5, 65, false);
                                // Adding the difference leaves mapPixelWidth equal to the
                                // template's bestTime.
                                mapPixelWidth += currentTemplate().bestTime - mapPixelWidth;
                                if(mapPixelWidth > currentTemplate().bestTime)
                                    mapPixelWidth = currentTemplate().bestTime;

                                debugDraw2 = true;
                                if(currentItemWidth() == 2)
                                    compact= true;
                            }
                        }
                    }
                    else
                        lapsDone= now;
                }
            }
        }

        // Leaving this block with break checks ends the goal checks for the frame. The intro,
        // scene and mini-map parts below still run.
        checks:
        {
            if(gameState != 9)
            {
                if(gameState != 10)
                {
                    if(gameState == 11)
                    {
                        // check the goal of the current item and show the result
                        if(!GameCanvas.isDialogOpen() && gameState == 11)
                        {
                            // gameMode 1, gameMode 2 with a width other than 0 or 1, and gameMode
                            // 3 with a width other than 11 all leave the switch for the shared
                            // width checks below. Any other gameMode checks nothing.
                            switch(gameMode)
                            {
                                case 1:
                                    break;

                                case 2:
                                {
                                    int itemWidth = currentItemWidth();
                                    // Nonzero widths other than 1 go on to the shared checks.
                                    // Width 0 is judged on the player just below.
                                    if(itemWidth != 0)
                                    {
                                        if(itemWidth == 1)
                                        {
                                            if(this.allyUnits != null)
                                            {
                                                int length = this.allyUnits.length;
                                                boolean allAnimated = true;
                                                boolean anyActive = false;
                                                for(int j = 0; j < length; j++)
                                                {
                                                    if(this.allyUnits[j].active)
                                                        anyActive = true;
                                                    if(!this.allyUnits[j].animated)
                                                        allAnimated = false;
                                                }
                                                int statusId;
                                                int messageId;
                                                // A win takes precedence: once every ally is
                                                // animated, or forceWin is set, the loss test is not
                                                // reached. An empty allyUnits array counts as all
                                                // animated and wins at once.
                                                if(!allAnimated && !forceWin)
                                                {
                                                    if(!anyActive && !dirty)
                                                        break checks;
                                                    statusId = 13;
                                                    messageId = 81;
                                                }
                                                else
                                                {
                                                    statusId = 12;
                                                    messageId = 80;
                                                }
                                                drawStatus(statusId, messageId);
                                            }
                                            break checks;
                                        }
                                        break;
                                    }
                                    // Width 0 is lost once the player is inactive and either
                                    // animated or dirty. If the player is still active, the
                                    // section advances and the gauge restarts at 0.
                                    if(!this.player.active && !forceWin)
                                    {
                                        if(!this.player.animated && !dirty)
                                            break checks;
                                        // Every status-14 result calls syncPendingDelay before
                                        // drawStatus.
                                        syncPendingDelay();
                                        drawStatus(14, 82);
                                        break checks;
                                    }
                                    advanceSection(false);
                                    mapOffsetX = 0;
                                    drawStatus(12, 83);
                                    break checks;
                                }

                                case 3:
                                {
                                    int itemWidth = currentItemWidth();
                                    AnimatedSprite f1 = currentTemplate();
                                    if(itemWidth == 11)
                                    {
                                        if(this.allyUnits != null)
                                        {
                                            boolean anyActive = false;
                                            boolean allAnimated = true;
                                            int length = this.allyUnits.length;
                                            for(int j = 0; j < length; j++)
                                            {
                                                if(this.allyUnits[j].active)
                                                    anyActive = true;
                                                if(!this.allyUnits[j].animated)
                                                    allAnimated = false;
                                            }
                                            if(!allAnimated && !forceWin)
                                            {
                                                if(anyActive || dirty)
                                                    drawStatus(13, 51);
                                            }
                                            else
                                            {
                                                int elapsed = GameCanvas.getElapsedTime() - startTick;
                                                itemIndex = elapsed;
                                                displayMode = f1.anchorY;
                                                // The template's anchorY keeps the best time, and 0
                                                // means none yet, so the first clear always records.
                                                // A lower time is better here: an equal or slower
                                                // time gives status 13. displayMode is set before
                                                // anchorY changes, so it holds the previous best.
                                                if(elapsed >= f1.anchorY && f1.anchorY != 0 && !forceWin)
                                                    drawStatus(13, 51);
                                                else
                                                {
                                                    f1.anchorY = elapsed;
                                                    drawStatus(12, 50);
                                                }
                                            }
                                        }
                                        break checks;
                                    }
                                    break;
                                }

                                default:
                                    break checks;
                            }

                            int itemWidth = currentItemWidth();
                            int statusId;
                            int messageId;
                            result:
                            {
                                // For width 2, goalIndex -1 is taken as finished. A finished run
                                // then wins only when player.lapsDone is 1 or forceWin is set.
                                // This is the player's own field, not the gauge timestamp kept on
                                // this object.
                                if(itemWidth != 2)
                                {
                                    if(itemWidth == 5)
                                    {
                                        int elapsed = GameCanvas.getElapsedTime() - startTick;
                                        if(!this.player.dirty2 && !forceWin)
                                        {
                                            // Width 5 keeps running until elapsed passes the
                                            // template's visibleRows, or dirty is set.
                                            // player.dirty2 or forceWin wins before that test.
                                            if(elapsed <= currentTemplate().visibleRows && !dirty)
                                                break checks;
                                            if(currentLevelHighNibble() == 2)
                                            {
                                                statusId = 14;
                                                syncPendingDelay();
                                                messageId = 82;
                                            }
                                            else
                                            {
                                                statusId = 13;
                                                messageId = 323;
                                            }
                                        }
                                        else
                                        {
                                            statusId = 12;
                                            messageId = 84;
                                        }
                                        drawStatus(statusId, messageId);
                                        break checks;
                                    }
                                    if(itemWidth != 6)
                                    {
                                        if(itemWidth == 3)
                                        {
                                            if(this.allyUnits != null)
                                            {
                                                boolean allAnimated = true;
                                                for(int j = 0; j < this.allyUnits.length; j++)
                                                {
                                                    if(!this.allyUnits[j].animated)
                                                    {
                                                        allAnimated = false;
                                                        break;
                                                    }
                                                }
                                                if(allAnimated || forceWin)
                                                    drawStatus(12, 84);
                                                AnimatedSprite f1 = currentTemplate();
                                                // clearMode 2 fails once every ally has status 1 or
                                                // dirty is set. clearMode 1 fails when the
                                                // visibleRows time runs out or dirty is set.
                                                if(f1.clearMode == 2)
                                                {
                                                    boolean allDone = true;
                                                    for(int j = 0; j < this.allyUnits.length; j++)
                                                    {
                                                        if(this.allyUnits[j].status != 1)
                                                        {
                                                            allDone = false;
                                                            break;
                                                        }
                                                    }
                                                    if(allDone || dirty)
                                                    {
                                                        int failStatus;
                                                        int failMessage;
                                                        if(currentLevelHighNibble() == 2)
                                                        {
                                                            syncPendingDelay();
                                                            failStatus = 14;
                                                            failMessage = 82;
                                                        }
                                                        else
                                                        {
                                                            failMessage = 81;
                                                            failStatus = 13;
                                                        }
                                                        drawStatus(failStatus, failMessage);
                                                    }
                                                }
                                                else if(f1.clearMode == 1 && (GameCanvas.getElapsedTime() - startTick > currentTemplate().visibleRows || dirty))
                                                {
                                                    int failStatus;
                                                    int failMessage;
                                                    if(currentLevelHighNibble() == 2)
                                                    {
                                                        failStatus = 14;
                                                        failMessage = 82;
                                                        syncPendingDelay();
                                                    }
                                                    else
                                                    {
                                                        failMessage = 323;
                                                        failStatus = 13;
                                                    }
                                                    drawStatus(failStatus, failMessage);
                                                }
                                            }
                                            break checks;
                                        }
                                        if(itemWidth == 4)
                                        {
                                            AnimatedSprite f1 = currentTemplate();
                                            // goalMode 1 is timed, and outlasting visibleRows
                                            // wins. goalMode 2 wins on fleeSucceeded. Any other
                                            // goalMode never ends here.
                                            if(f1.goalMode != 2)
                                            {
                                                if(f1.goalMode != 1)
                                                    break checks;
                                                if(GameCanvas.getElapsedTime() - startTick > currentTemplate().visibleRows || forceWin)
                                                {
                                                    statusId = 12;
                                                    messageId = 84;
                                                }
                                                else
                                                {
                                                    if(!this.player.animated && !dirty)
                                                        break checks;
                                                    if(currentLevelHighNibble() != 2)
                                                    {
                                                        statusId = 13;
                                                        messageId = 81;
                                                    }
                                                    else
                                                    {
                                                        statusId = 14;
                                                        syncPendingDelay();
                                                        messageId = 82;
                                                    }
                                                }
                                            }
                                            else if(this.player.fleeSucceeded || forceWin)
                                            {
                                                messageId = 84;
                                                statusId = 12;
                                            }
                                            else
                                            {
                                                if(!this.player.animated && !dirty)
                                                    break checks;
                                                if(currentLevelHighNibble() != 2)
                                                {
                                                    messageId = 81;
                                                    statusId = 13;
                                                }
                                                else
                                                {
                                                    statusId = 14;
                                                    syncPendingDelay();
                                                    messageId = 82;
                                                }
                                            }
                                            drawStatus(statusId, messageId);
                                            break checks;
                                        }
                                        if(itemWidth != 8)
                                        {
                                            if(itemWidth != 10)
                                            {
                                                if(itemWidth != 9)
                                                    break checks;

                                                // release the next enemy once its start time has passed
                                                int elapsed = GameCanvas.getElapsedTime() - startTick;
                                                // These are release times for up to three enemies:
                                                // 0, 30000 and 60000 after startTick. Only the first
                                                // enemy without a target whose time has passed is
                                                // released in a frame. With fewer than three
                                                // enemies, the list is cut to their count.
                                                int ai[] = new int[3];
                                                ai[0] = 0;
                                                ai[1] = 30000;
                                                ai[2] = 60000;
                                                int length = ai.length;
                                                if(this.activeSprites2.length < length)
                                                    length = this.activeSprites2.length;
                                                for(int j = 0; j < length; j++)
                                                {
                                                    if(!this.activeSprites2[j].hasTarget() && elapsed >= ai[j])
                                                    {
                                                        this.activeSprites2[j].oneShot = true;
                                                        break;
                                                    }
                                                }

                                                if(this.player.animated || forceWin)
                                                {
                                                    AnimatedSprite f1 = currentTemplate();
                                                    itemIndex = elapsed;
                                                    displayMode = f1.anchorY;
                                                    // Unlike widths 8, 10 and 11, a longer time is
                                                    // better for width 9. Elapsed 45000 against a stored
                                                    // 40000 becomes the new anchorY; an equal or shorter
                                                    // time gives status 13. drawStatus runs before
                                                    // anchorY is overwritten.
                                                    if(elapsed <= f1.anchorY && f1.anchorY != 0 && !forceWin)
                                                        drawStatus(13, 51);
                                                    else
                                                    {
                                                        drawStatus(12, 50);
                                                        f1.anchorY = elapsed;
                                                    }
                                                    break checks;
                                                }
                                                if(!dirty)
                                                    break checks;
                                            }
                                            else
                                            {
                                                if(this.player.goalIndex == -1 || forceWin)
                                                {
                                                    AnimatedSprite f1 = currentTemplate();
                                                    itemIndex = this.player.finishTime;
                                                    displayMode = f1.anchorY;
                                                    if(this.player.finishTime >= f1.anchorY && f1.anchorY != 0 && !forceWin)
                                                    {
                                                        drawStatus(13, 51);
                                                        break checks;
                                                    }
                                                    drawStatus(12, 50);
                                                    f1.anchorY = this.player.finishTime;
                                                    break checks;
                                                }
                                                if(!dirty)
                                                    break checks;
                                            }
                                        }
                                        else
                                        {
                                            if(this.player.dirty2 || forceWin)
                                            {
                                                AnimatedSprite f1 = currentTemplate();
                                                int elapsed = GameCanvas.getElapsedTime() - startTick;
                                                itemIndex = elapsed;
                                                displayMode = f1.anchorY;
                                                if(elapsed >= f1.anchorY && f1.anchorY != 0 && !forceWin)
                                                {
                                                    drawStatus(13, 51);
                                                    break checks;
                                                }
                                                drawStatus(12, 50);
                                                f1.anchorY = elapsed;
                                                break checks;
                                            }
                                            if(!dirty)
                                                break checks;
                                        }
                                        // Widths 8, 9 and 10 reach this point only with dirty set
                                        // and no win, which gives loss 13/51.
                                        statusId = 13;
                                        messageId = 51;
                                    }
                                    else
                                    {
                                        if(!this.player.canAct && !forceWin)
                                        {
                                            if(this.allyUnits != null)
                                            {
                                                int j = 0;
                                                while(j < this.allyUnits.length)
                                                {
                                                    // The first ally that can act ends the item as lost;
                                                    // once dirty is set, the first ally does. If no ally
                                                    // qualifies, or allyUnits is null, nothing is drawn
                                                    // this frame. Level high nibble 2 gives status 14
                                                    // here, but message 81 stays.
                                                    if(!this.allyUnits[j].canAct && !dirty)
                                                    {
                                                        j++;
                                                        continue;
                                                    }
                                                    if(currentLevelHighNibble() == 2)
                                                    {
                                                        syncPendingDelay();
                                                        statusId = 14;
                                                        messageId = 81;
                                                        break result;
                                                    }
                                                    messageId = 81;
                                                    statusId = 13;
                                                    break result;
                                                }
                                            }
                                            break checks;
                                        }
                                        statusId = 12;
                                        messageId = 84;
                                    }
                                }
                                else if(this.player.goalIndex != -1 && !forceWin)
                                {
                                    // Before finishing, dirty fails at once with 13/81. Otherwise
                                    // the item only ends when the player is animated, with status
                                    // 14.
                                    if(!dirty)
                                    {
                                        if(!this.player.animated)
                                            break checks;
                                        statusId = 14;
                                        messageId = 82;
                                        syncPendingDelay();
                                    }
                                    else
                                    {
                                        messageId = 81;
                                        statusId = 13;
                                    }
                                }
                                else if(this.player.lapsDone != 1 && !forceWin)
                                {
                                    messageId = 81;
                                    statusId = 13;
                                }
                                else
                                {
                                    statusId = 12;
                                    messageId = 80;
                                }
                            }
                            drawStatus(statusId, messageId);
                        }
                    }
                    else if(gameState != 12)
                    {
                        if(gameState != 13 && gameState != 14)
                        {
                            if(gameState == 15)
                                startBattle();
                        }
                        else
                            this.player.updateIdle(GameCanvas.getFrameDelta());
                    }
                    else
                    {
                        collidable = false;
                        if(currentItemWidth() != 0)
                            this.player.updateIdle(GameCanvas.getFrameDelta());
                    }
                }
                else
                {
                    // countdown before the start
                    if(currentItemWidth() == 2)
                    {
                        // For width 2, everyone faces the template's angle during the countdown.
                        // allyUnits is read here without a null check.
                        int k = 0;
                        int i1 = currentTemplate().angle;
                        this.player.setDirection(i1);

                        for(; k < this.allyUnits.length ;k++)
                            this.allyUnits[k].setDirection(i1);

                        computeRanks();
                    }

                    if(altSprite != null)
                        altSprite.advanceAnimation(false);

                    if(!GameCanvas.isDialogShowing())
                    {
                        // count drops by one on each frame with no dialog showing. Widths other
                        // than 2, 8, 9 and 10 go straight to 0, so only the string 324 bubble
                        // shows. Once count falls below 0, the game enters state 11.
                        count--;
                        if(count >= 0)
                        {
                            int itemWidth = currentItemWidth();
                            if(itemWidth != 2 && itemWidth != 8 && itemWidth != 9 && itemWidth != 10)
                                count = 0;

                            // The bubble spans the view minus a sixteenth on each side. For
                            // example, viewWidth 176 gives left 11 and width 154.
                            int left = viewWidth >> 4;
                            int width = viewWidth - (left << 1);
                            int top = maxIndex + (viewHeight >> 4);
                            String s;

                            if(count > 0)
                            {
                                s = "" + count;
                                // + binds tighter than |, so this is 64 | (count + 1). For
                                // example, count 3 gives 68.
                                GameCanvas.playSound(1, 64 | count + 1, false);
                            }
                            else
                            {
                                s = GameCanvas.getString(324);
                                GameCanvas.playSound(2, 65, false);
                            }
                            GameCanvas.showBubble(s, left, top, width, 1000);
                        }
                        else
                        {
                            gameState = 11;
                            clearPending();
                        }
                    }
                }
            }
            else
            {
                int itemWidth = currentItemWidth();

                // Each mode needs its flag. gameMode 1 needs enabled, gameMode 2 width 2 needs
                // soundOn, and widths 3 to 6 need flagEnabled. Without the flag the state stays 9
                // and the warning is shown again whenever no dialog is up. Otherwise the countdown
                // in state 10 begins.
                if((gameMode == 1 && !enabled) || (gameMode == 2 && itemWidth == 2 && !soundOn) ||
                    (gameMode==2 && (itemWidth == 3 || itemWidth==5 || itemWidth == 4 || itemWidth == 6) && !flagEnabled))
                {
                    // warn user
                    if(!GameCanvas.isDialogShowing())
                    {
                        GameCanvas.setHudIds(33, 1000);
                        String s = GameCanvas.getString(306);

                        int l = viewWidth - 10;
                        // The bubble height is lines × (charHeight + 3) − 3, centred above
                        // bottomY. For example, 2 lines at charHeight 12 give 27, so with bottomY
                        // 200 the top is 86.
                        int i1 = GameCanvas.splitLines(s, 5, 5 + l).length * (GameCanvas.charHeight + 3) + -3;
                        int j2 = (GameCanvas.bottomY - i1) / 2;

                        if(s != null)
                            GameCanvas.showBubble(s, 5, j2, l, 1000);
                    }
                }
                else
                    gameState = 10;
            }
        }

        // intro script
        if(gameState == 1)
        {
            deltaTicks = GameCanvas.getFrameDelta();
            resetCursor();

            switch(attackStep)
            {
                default:
                {
                    gameState=11;
                    this.player.active = false;
                }
                break;

                case 0:
                {
                    attackStep = 2;
                    hardMode = 0;
                }
                break;

                case 1:
                {
                    // introduce actors
                    if(!GameCanvas.isDialogShowing())
                    {
                        startScene();
                        attackStep = 2;
                        hardMode = 0;
                        this.player.resetState();
                        snapToCell(this.player, currentTemplate().startCell);
                        this.player.resetPath();
                        this.player.setFollow(this.allyUnits[0], 2);

                        if(this.allyUnits != null)
                        {
                            GameCanvas.setHintDuration(1000);

                            for(int k = 0; k < this.allyUnits.length ;k++)
                            {
                                this.allyUnits[k].resetState();
                                this.allyUnits[k].active = false;
                                // bodyPos needs at least one entry per ally.
                                snapToCell(this.allyUnits[k], currentTemplate().bodyPos[k]);
                            }
                        }
                    }
                    else
                        this.player.updateIdle(deltaTicks);

                    this.player.updateMovement(deltaTicks);

                    updateParts(deltaTicks);
                    cullSprites(this.player, deltaTicks);
                    updateCameraFollow(this.player, false);
                }
                break;

                case 2:
                case 5:
                case 7:
                {
                    // step through the script while no dialog or hint is up
                    if(!GameCanvas.isDialogShowing() && !GameCanvas.isHintShowing())
                    {
                        // Each moveTable row is a pair. A first value of 0 ends the current script
                        // segment; any other pair goes to drawTimerText. Only one row is read per
                        // frame, and only while neither a dialog nor a hint shows.
                        int k = moveTable[hardMode][0];
                        int i1 = moveTable[hardMode][1];

                        if(k == 0)
                        {
                            if(attackStep == 2)
                            {
                                this.player.resetPath();
                                this.player.setDelay(0);
                                this.player.dirty3 = false;
                                attackStep = 3;
                            }

                            // The step-7 check must stay before the step-5 check. A step-5 segment
                            // ending here sets attackStep to 7, and with the checks the other way
                            // round the same frame would also run the step-7 finish before any row
                            // of the step-7 segment is read.
                            if(attackStep == 7)
                            {
                                if(this.activeSprites2 != null && this.activeSprites2.length > 2)
                                {
                                    this.activeSprites2[1].setTarget(-1, -1, 0, false);
                                    this.activeSprites2[2].setTarget(-1, -1, 0, false);
                                }

                                snapToCell(this.player, 89);

                                cameraX = 258;
                                AnimatedSprite.current.refreshTiles(false, true);
                                cameraX = 4;
                                AnimatedSprite.current.refreshTiles(true, true);
                                cameraX = 70;
                                this.player.setFollow(this.allyUnits[0], 0);
                                this.player.resetPath();
                                attackStep = 8;
                            }

                            if(attackStep == 5)
                            {
                                attackStep = 7;

                                if(this.activeSprites2 != null && this.activeSprites2.length > 2)
                                {
                                    // With three or more enemies, the script goes to step 6 and
                                    // waits for enemies 1 and 2 to slow down. Otherwise it goes
                                    // straight to step 7.
                                    attackStep = 6;

                                    snapCameraToPath(52, 0);
                                    this.player.resetState();
                                    snapToCell(this.player, 12);

                                    this.activeSprites2[1].setTarget(-1, 13, 0, false);
                                    this.activeSprites2[2].setTarget(-1, 14, 0, false);
                                    this.allyUnits[0].setTarget(-1, -1, 0, false);
                                }
                            }
                        }
                        else
                            drawTimerText(k, i1);

                        // hardMode also moves past the terminating 0 row, and it is only reset to
                        // 0 in steps 0 and 1. So moveTable holds the segments for steps 2, 5 and 7
                        // one after another, in that order, each closed by a row whose first value
                        // is 0.
                        hardMode++;
                    }

                    this.player.advanceFrame();
                    if(this.activeSprites2 != null && this.activeSprites2.length > 2)
                    {
                        this.activeSprites2[1].advanceFrame();
                        this.activeSprites2[2].advanceFrame();
                    }
                    this.allyUnits[0].advanceFrame();
                    clearBattle();
                }
                break;

                case 3:
                {
                    this.player.updateMovement(deltaTicks);
                    updateParts(deltaTicks);
                    cullSprites(this.player, deltaTicks);
                    updateCameraFollow(this.player, false);

                    clearBattle();

                    if(this.player.active)
                    {
                        attackStep = 5;

                        if(this.allyUnits != null && this.allyUnits.length > 0)
                        {
                            // With allies present, step 4 waits for allyUnits[0].collided. Without
                            // allies, step 5 starts at once.
                            attackStep = 4;

                            snapCameraToPath(51, 0);
                            snapToCell(this.allyUnits[0], 11);

                            this.allyUnits[0].setTarget(-1, 11, 0, false);
                            this.allyUnits[0].setDelay(3600);
                        }
                    }
                    else
                    // detect hit by allied units
                    if(this.allyUnits != null)
                    {
                        for(int k = 0; k < this.allyUnits.length ;k++)
                            if(this.allyUnits[k].active)
                            {
                                drawTimerText(66, 2);
                                // An ally getting active first sends the script back to step 1.
                                // Once the message closes, step 1 repositions everyone and
                                // restarts moveTable from row 0.
                                attackStep = 1;
                            }
                    }
                }
                break;

                case 4:
                {
                    if(this.allyUnits != null)
                    {
                        this.player.updateIdle(deltaTicks);
                        // The delay is set again every frame, so it holds at 3600 for as long as
                        // step 4 lasts.
                        this.allyUnits[0].setDelay(3600);
                        this.allyUnits[0].updateIdle(deltaTicks);
                        this.player.updateMovement(deltaTicks);
                        updateParts(deltaTicks);
                        clearBattle();

                        if(this.allyUnits[0].collided)
                        {
                            GameCanvas.setHintDuration(1000);
                            attackStep = 5;
                        }
                    }
                    else
                    {
                        GameCanvas.setHintDuration(1000);
                        attackStep = 5;
                    }
                }
                break;

                case 6:
                {
                    this.player.dirty3 = true;
                    this.allyUnits[0].setDelay(0);
                    this.allyUnits[0].dirty3 = false;

                    this.player.updateMovement(deltaTicks);

                    updateParts(deltaTicks);
                    clearBattle();

                    // stop if both are stopped
                    if(this.activeSprites2[1].speed < 10 && this.activeSprites2[2].speed < 10)
                    {
                        GameCanvas.setHintDuration(1000);
                        attackStep = 7;
                    }
                }
                break;

                case 8:
                {
                    if(updateCameraPath())
                    {
                        // attackStep 9 has no case of its own. State 11 keeps the intro from
                        // running again.
                        gameState = 11;
                        attackStep = 9;
                        collidable = true;
                        this.player.active=false;
                    }
                }
                break;
            }

            // forceWin leaves the intro at any step.
            if(forceWin)
            {
                gameState = 11;
            }
        }

        // while playing scene
        if(gameState == 5)
        {
            resetCursor();
            cullSprites(this.player, 0);

            // State 5 follows the camera path until updateCameraPath reports the end.
            if(updateCameraPath())
                gameState = 11;
        }

        // a mini map

        {
            AnimatedSprite playerSprite = this.player;
            UnitAgent[] enemies = this.activeSprites2;
            UnitAgent[] allies = this.allyUnits;

            if(AnimatedSprite.current != null && backBuffer != null)
            {
                Graphics g;

                // This reads bit 0x100 of the elapsed time, so blink flips every 256 time units.
                boolean blink = (GameCanvas.getElapsedTime() & 0x100) == 0;
                // The gauge is drawn full when it has reached 100, or always for width 9.
                boolean opaque = mapOffsetX >= 100 || currentItemWidth() == 9;

                // draw gauge for the mini map

                g = backBuffer.getGraphics();
                // This moves the origin back to the buffer's top-left, whatever translation the
                // Graphics carries.
                g.translate(-g.getTranslateX(), -g.getTranslateY());

                // background
                g.setColor(0x00f0f0f0);

                // partly filled gauge
                if(opaque == false)
                {
                    // The gauge is 38 pixels tall and fills from the bottom. mapOffsetX 50 gives
                    // 19 filled pixels. Values 1 and 2 still give 0, because of integer division.
                    g.fillRect(0, 0, 38, 38 - ((38 * mapOffsetX) / 100));
                    // Outside gameModes 1 and 2, the filled part keeps the background color.
                    if(gameMode == 1 || gameMode == 2)
                        g.setColor(0x00ff0000);

                    g.fillRect(0, 38 - ((38 * mapOffsetX) / 100), 38, ((38 * mapOffsetX) / 100));
                }
                // full gauge
                else
                {
                    if(blink == true && (gameMode == 1 || gameMode == 2))
                        g.setColor(0x00ff0000);
                    g.fillRect(1, 1, 36, 36);
                }

                g.setColor(0x00000000);
                g.drawRect(0, 0, 37, 37);

                // base it on player coordinates
                int px = playerSprite.centerX();
                int py = playerSprite.centerY();
                // Mini-map coordinates are in cells of tileWidth × cellWidth by tileHeight ×
                // cellHeight pixels, the same units as mapWidth and mapHeight2. For example, with
                // tileWidth 8 and cellWidth 2, x 400 is column 25.
                int cx = (px / tileWidth) / AnimatedSprite.current.cellWidth;
                int cy = (py / tileHeight) / AnimatedSprite.current.cellHeight;
                AnimatedSprite tiledCanvas = AnimatedSprite.current;
                UnitAgent[] currentEnemies = tiledCanvas.activeSprites2;

                int width = 32;
                int height = 32;

                g.translate(3, 3);
                g.setColor(0x00c0c0c0);
                g.fillRect(0, 0, width, height);

                g.setColor(0x00404040);

                // Shifting by half of 32 centres the player. Column 25 becomes cx 9, and the
                // marker lands at 25 − 9 = 16.
                cx -= width / 2;
                cy -= height / 2;

                // mark solid tiles around the player
                for(int row = 0; row < height; row++)
                {
                    int indexV = cy + row;

                    // Rows and columns outside the map are skipped, so past the edges the plain
                    // background shows.
                    if(indexV >= 0 && indexV < tiledCanvas.mapHeight2)
                    {
                        for(int column = 0, indexU = cx, offset = indexV * tiledCanvas.mapWidth; column < width; column++)
                        {
                            if(indexU >= 0 && indexU < tiledCanvas.mapWidth)
                            {
                                // Tile bytes are ANDed with the map's actionCount before indexing
                                // attributeData. With a non-negative actionCount the index lies in
                                // 0..actionCount, even for negative bytes, so attributeData needs
                                // actionCount + 1 entries.
                                int tile = tiledCanvas.tileData[offset + indexU] & tiledCanvas.actionCount;
                                // Tiles whose attribute has bit 1 set are drawn dark.
                                if((tiledCanvas.attributeData[tile] & 1) != 0)
                                    g.fillRect(column, row, 1, 1);
                            }

                            indexU++;
                        }
                    }
                }

                // draw player marker in center
                g.setColor(0x00ff4060);
                g.fillRect(px / tileWidth / AnimatedSprite.current.cellWidth - cx, py  / tileHeight / AnimatedSprite.current.cellHeight - cy, 2, 2);

                // draw the next goal marker
                if((iconType & 1) != 0)
                {
                    int index = findIndex(currentTemplate().angle);
                    if(index != -1)
                    {
                        int i = 0;
                        // i counts the leading true flags, so the first unset flag picks the next
                        // goal pair. A null flags array picks the first pair.
                        if(playerSprite.flags != null)
                            for(; i < playerSprite.flags.length && playerSprite.flags[i] ; i++)
                            { }
                        if(i < getTypeOf(index))
                        {
                            // Goal pairs start two shorts after index, two shorts per goal. Only
                            // the low 14 bits are used as the cell position.
                            int xPos = (AnimatedSprite.current.frameData[index + i * 2 + 2] & 16383) - cx;
                            int yPos = (AnimatedSprite.current.frameData[index + i * 2 + 3] & 16383) - cy;
                            g.setColor(0x00ffff40);
                            drawDot(g, xPos, yPos, blink);
                        }
                    }
                }

                // draw enemy markers

                if((iconType & 2) != 0 && opaque != false)
                {
                    // Enemies only show once the gauge is full, or for width 9. Their color
                    // alternates every 512 time units.
                    if(enemies != null)
                    {
                        for(int i = 0; i < enemies.length; i++)
                        {
                            if(((GameCanvas.getElapsedTime() >> 9) & 1) != 0)
                                g.setColor(0x00ff4060);
                            else
                                g.setColor(0x004080ff);

                            drawDot(g, enemies[i].centerX() / tileWidth / AnimatedSprite.current.cellWidth - cx,
                                    enemies[i].centerY() / tileHeight / AnimatedSprite.current.cellHeight - cy, false);
                        }
                    }
                }

                // draw allies that have a target
                if((iconType & 4) != 0 && allies != null)
                {
                    g.setColor(0x0040ff40);
                    for(int i = 0; i < allies.length; i++)
                    {
                        // Only allies that currently have a target are marked.
                        if(allies[i].hasTarget())
                        {
                            int dx = (allies[i].centerX() / tileWidth) / AnimatedSprite.current.cellWidth - cx;
                            int dy = (allies[i].centerY() / tileHeight) / AnimatedSprite.current.cellHeight - cy;

                            drawDot(g, dx, dy, false);
                        }
                    }
                }

                // draw the first ally
                if((iconType & 8) != 0 && allies.length != 0)
                {
                    int dx = (allies[0].centerX() / tileWidth) / AnimatedSprite.current.cellWidth - cx;
                    int dy = (allies[0].centerY() / tileHeight) / AnimatedSprite.current.cellHeight - cy;

                    g.setColor(0x0040ff40);
                    drawDot(g, dx, dy, blink);
                }
            }
        }
    }
}
