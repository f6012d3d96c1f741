package unnamed;

import com.ixtatec.game.FF42D;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
    public static final int SIN_TABLE[][];
    public static final int moveTable[][];
    public static final int KART_SHAPES[][];
    public static final int ANGLE_STEPS[][];
    public static final int FRAME_SEQUENCES[][];
    private static final int SPARK_IMAGE_IDS[];
    public static final int MIN_MOVE_DIST;
    public int[][] cornerOffsets;
    private static AnimatedSprite[] spritePool;
    private static int[] hitY;
    private static String[] resourceNames;
    private static int[] hitX;
    private static int[] hitTimes;
    private static int shakeTimer;
    public static int viewWidth;
    public static int viewHeight;
    public static int maxIndex;
    public static int startTick;
    public static int finishOffset;
    public static int cameraX;
    public static AnimatedSprite selectedSprite;
    public static boolean spriteFlag;
    public static int shakeOffset;
    public static int hudHeight;
    public static int cameraY2;
    public static int lineHeight;
    public static int gameState;
    public static int mapBottom;
    public static Vector spriteQueue;
    public static int bonusPoints;
    public static int cameraY;
    public static AnimatedSprite current;
    public static Image backBuffer;
    public static int iconY;
    public static int iconX;
    public int animIndex2;
    public boolean hidden;
    public int lapsDone;
    public int cycle;
    public boolean[] flags;
    public int[] pathPoints;
    public AnimatedSprite[] childSprites;
    public AnimatedSprite arrowSprite;
    public int anchorY;
    public boolean attackDone;
    public int maxFuel;
    private Image backgroundImage;
    private short mapWidth;
    private short mapHeight2;
    private short marginTop;
    private short marginRight;
    private short tileShift;
    private short tileMask;
    private short marginBottom;
    private byte[] tileData;
    private String label;
    private AnimatedSprite altSprite;
    public int cellWidth;
    public AnimatedSprite dashSprite;
    public int fuel;
    public int bestTime;
    public String labels[];
    public int scrollX;
    public int cellHeight;
    public short[] gaugeX;
    public short[] childIds;
    public int baseSize;
    public int visibleRows;
    public int speed;
    public int gear;
    public String lines[];
    public UnitAgent[] allyUnits;
    public UnitAgent[] buttonsB;
    public UnitAgent[] activeSprites2;
    public boolean hitFlag;
    public int angle;
    public boolean compact;
    public int accelScaleX;
    public int[] bodyPos;
    public int pathPointCount;
    public int scrollY;
    public boolean animated;
    public PlayerCar player;
    public static int KEY_C = 40011;


    /**
     * Nothing is drawn unless KEY_C equals GameConfig.checkValues[2]. Order sets what covers what:
     * map tiles, layer 0, objective markers, dust and tyre smoke, units, player, sparks and hood
     * smoke, layer 2, then the HUD, dialog and overlay on top.
     */
    public void paint(Graphics g) {
        if (KEY_C != GameConfig.checkValues[2]) {
            return;
        }


        g.setColor(0);
        if (current != null) {
            if (current.backgroundImage != null) {
                if (!current.compact) {
                    int tileIndex;
                    int drawY;
                    // Example: cellWidth 16 and scrollX 40 give startTileX 2 and drawX -8, so the
                    // first column is half off screen. The +1 in endTileX covers the partial
                    // column on the right, and the clamp stops it at the last map column.
                    int startTileX = current.scrollX / current.cellWidth;
                    int endTileX = startTileX + viewWidth / current.cellWidth + 1;
                    if (endTileX > current.mapWidth - 1) {
                        endTileX = current.mapWidth - 1;
                    }
                    int startTileY = current.scrollY / current.cellHeight;
                    int endTileY = startTileY + viewHeight / current.cellHeight + 1;
                    if (endTileY > current.mapHeight2 - 1) {
                        endTileY = current.mapHeight2 - 1;
                    }
                    int drawX = 0 - current.scrollX % current.cellWidth;
                    drawY = maxIndex - current.scrollY % current.cellHeight;

                    for (int ty = startTileY; ty <= endTileY; ty++) {
                        tileIndex = ty * current.mapWidth;
                        int tileX = startTileX;
                        int drawXx = drawX;

                        while (tileX <= endTileX) {
                            int tileNum = current.tileData[tileIndex + tileX];
                            // Bytes are signed in Java, so masking keeps tile numbers 128 to 255
                            // from turning negative and shifting the image the wrong way.
                            tileNum &= 0x00ff;
                            tileNum &= 0x00ff;

                            GraphicsUtil.setClipRect(g, drawXx, drawY, current.cellWidth, current.cellHeight);
                            // tiles are stacked vertically in the image; shift it so the wanted tile falls in the clip
                            g.drawImage(current.backgroundImage, drawXx, drawY - tileNum * current.cellHeight, Graphics.LEFT | Graphics.TOP);
                            tileX++;
                            drawXx += current.cellWidth;
                        }

                        drawY += current.cellHeight;
                    }
                } else {
                    int tileIndex;
                    int drawY;
                    int startTileX = current.scrollX / current.cellWidth;
                    int endTileX = startTileX + viewWidth / current.cellWidth + 1;
                    if (endTileX > current.mapWidth * current.marginTop - 1) {
                        endTileX = current.mapWidth * current.marginTop - 1;
                    }
                    int startTileY = current.scrollY / current.cellHeight;
                    int endTileY = startTileY + viewHeight / current.cellHeight + 1;
                    if (endTileY > current.mapHeight2 * current.marginRight - 1) {
                        endTileY = current.mapHeight2 * current.marginRight - 1;
                    }
                    int drawX = 0 - current.scrollX % current.cellWidth;

                    drawY = maxIndex - current.scrollY % current.cellHeight;

                    for (int ty = startTileY; ty <= endTileY; ty++) {
                        // This only lines up when marginTop equals 1 << tileShift and marginBottom
                        // and tileMask equal marginTop - 1. The clamps above use mapWidth *
                        // marginTop and mapHeight2 * marginRight as the size in tiles.
                        tileIndex = (ty >> current.tileShift) * current.mapWidth;
                        int tileY = (ty & current.marginBottom) * current.marginTop;
                        int drawXx = drawX;
                        int tileX = startTileX;

                        while (tileX <= endTileX) {
                            // the map holds blocks; each block points to its own tile grid
                            byte block = current.tileData[tileIndex + (tileX >> current.tileShift)];
                            // In compact mode the map holds block ids and bodyPos[block] is where
                            // that block's own tile grid starts in tileData. Example with
                            // tileShift 2, marginTop 4, marginBottom 3, tileMask 3: ty 6 and tileX
                            // 9 read block row 1, column 2, and inside that block row 2 (offset 8)
                            // and column 1. Block ids are read as signed bytes, so only 0 to 127
                            // index bodyPos.
                            int tileNum = current.tileData[current.bodyPos[block] + tileY + (tileX & current.tileMask)] & 0xff;
                            GraphicsUtil.setClipRect(g, drawXx, drawY, current.cellWidth, current.cellHeight);
                            g.drawImage(current.backgroundImage, drawXx, drawY - tileNum * current.cellHeight, Graphics.LEFT | Graphics.TOP);
                            tileX++;
                            drawXx += current.cellWidth;
                        }

                        drawY += current.cellHeight;
                    }
                }
            }

            // The clip is still set to the last tile drawn, so it must be widened back to the
            // whole screen before the layer is drawn.
            GraphicsUtil.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            current.drawLayer(g, 0);
        }

        int itemWidth = currentItemWidth();
        AnimatedSprite template;
        if (itemWidth == 5 || itemWidth == 8) {
            template = currentTemplate();
            int frameIdx = current.findFrameByTag(template.angle);
            if (frameIdx != -1 && arrowSprite != null) {
                int length = current.getFrameLength(frameIdx);

                int a0;
                int a1;
                g.setColor(255 << 16 | 0 << 8 | 0);
                switch (template.animIndex2) {
                    default:
                    // With no matching case this falls through to case 2. The break inside the
                    // loop stops after the first cell not yet reached.
                    case 2:
                        // mark only the first cell not yet reached
                        if (player.flags != null) {
                            // player.flags must have at least as many entries as the frame has
                            // cells.
                            for (int i = 0; i < length; i++) {
                                if (!player.flags[i]) {
                                    a0 = columnOfCell(frameIdx, i);
                                    a1 = rowOfCell(frameIdx, i);

                                    arrowSprite.drawFrameAt(g, 0, a0, a1, false);

                                    altSprite.setOffset(a0, a1);
                                    altSprite.paintChild(g);
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        // mark every cell not yet reached
                        if (player.flags != null) {
                            for (int i = 0; i < length; i++) {
                                if (!player.flags[i]) {
                                    a0 = columnOfCell(frameIdx, i);
                                    a1 = rowOfCell(frameIdx, i);

                                    arrowSprite.drawFrameAt(g, 0, a0, a1, false);

                                    altSprite.setOffset(a0, a1);
                                    altSprite.paintChild(g);
                                }
                            }
                        }
                        break;
                    case 1:
                        // Only the first cell is marked, and only until it is reached.
                        if (player.flags != null && !player.flags[0]) {
                            a0 = columnOfCell(frameIdx, 0);
                            a1 = rowOfCell(frameIdx, 0);

                            arrowSprite.drawFrameAt(g, 0, a0, a1, false);


                            altSprite.setOffset(a0, a1);
                            altSprite.paintChild(g);
                        }
                        break;
                }
            }

        }

        if (arrowSprite != null && currentItemWidth() == 6) {
            template = currentTemplate();
            int frameIdx = current.findFrameByTag(template.angle);
            if (frameIdx != -1) {
                int length = current.getFrameLength(frameIdx);
                g.setColor(255 << 16 | 0 << 8 | 0);
                for (int i = 0; i < length; i++) {
                    int x = columnOfCell(frameIdx, i);
                    int y = rowOfCell(frameIdx, i);

                    arrowSprite.drawFrameAt(g, 0, x, y, false);

                    altSprite.setOffset(x, y);
                    altSprite.paintChild(g);
                }
            }
        }
        if ((currentItemWidth() == 3)
                && (currentTemplate().accelScaleX == 2)) {
            // allyUnits must be set whenever this mode is active, since it is read here before any
            // null check. Each ally's target is marked at the last cell of its frame.
            for (int i = 0; i < allyUnits.length; i++) {
                int frameIdx = current.findFrameByTag(allyUnits[i].targetId);
                if (frameIdx != -1 && arrowSprite != null) {
                    int length = current.getFrameLength(frameIdx);

                    g.setColor(255 << 16 | 0 << 8 | 0);
                    int a0 = columnOfCell(frameIdx, length - 1);
                    int a1 = rowOfCell(frameIdx, length - 1);

                    arrowSprite.drawFrameAt(g, 0, a0, a1, false);


                    altSprite.setOffset(a0, a1);
                    altSprite.paintChild(g);
                }
            }
        }

        if ((arrowSprite != null) && (currentItemWidth() == 4)) {
            template = currentTemplate();
            if (currentTemplate().baseSize == 2) {
                int frameIdx = current.findFrameByTag(template.angle);
                if (frameIdx != -1) {
                    g.setColor(255 << 16 | 0 << 8 | 0);
                    int a0 = columnOfCell(frameIdx, 0);
                    int a1 = rowOfCell(frameIdx, 0);

                    arrowSprite.drawFrameAt(g, 0, a0, a1, false);


                    altSprite.setOffset(a0, a1);
                    altSprite.paintChild(g);
                }
            }
        }

        // These effects are drawn before units and the player so they stay underneath.
        drawByName(g, "dust");
        drawByName(g, "tyresmoke");

        if (buttonsB != null)
            for (int i = 0; i < buttonsB.length; i++) {
                if (buttonsB[i].isEnabled())
                    buttonsB[i].drawSprite(g);
            }
        if (this.activeSprites2 != null) {
            for (int i = 0; i < this.activeSprites2.length; i++) {
                if (this.activeSprites2[i].isEnabled())
                    this.activeSprites2[i].drawSprite(g);
            }
        }
        if (allyUnits != null)
            for (int i = 0; i < allyUnits.length; i++) {
                if (allyUnits[i].isEnabled())
                    allyUnits[i].drawSprite(g);
            }
        AnimatedSprite drawable = current;
        {
            int drawPlayerOver;
            UnitAgent s[] = drawable.activeSprites2;

            if (gameState == 5 && GameCanvas.gameScreen.activeSprites2 != null) {
                if (GameCanvas.gameScreen.activeSprites2[0] != null) {
                    // wheels along the stored path points
                    for (int i = 0; i < drawable.pathPointCount; i++) {
                        GameCanvas.gameScreen.activeSprites2[0].drawWheels(g, pixelToColumn(drawable.pathPoints[2 * i + 0]), pixelToRow(drawable.pathPoints[2 * i + 1]));
                    }
                }

            }
            player.drawSprite(g);
            // In state 10 the highlight follows the player's centre.
            if (gameState == 10 && altSprite != null) {
                altSprite.setOffset(pixelToColumn(player.centerX()), pixelToRow(player.centerY()));
                altSprite.paintChild(g);
            }

            // These effects are drawn after the player so they appear on top of the car.
            drawByName(g, "sparks");
            drawByName(g, "hoodsmoke");
            if (gameState == 11 || gameState == 10)
                drawPlayerOver = 1;
            else
                drawPlayerOver = 0;

            if (current != null) {
                AnimatedSprite sprite = current;
                s = sprite.activeSprites2;

                drawable = sprite;

                // foreground layer
                AnimatedSprite gameObject = drawable;
                GraphicsUtil.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                gameObject.drawLayer(g, 2);
                // In states 10 and 11 the back buffer image is drawn over the foreground layer.
                if (drawPlayerOver != 0 && backBuffer != null) {
                    g.drawImage(backBuffer, iconX, iconY, 0);
                }
            }
        }
        // Negative speed is clamped to 0 so the needle never turns back past the 225 start mark.
        int _drawIndex = player.speed / 1;
        if (_drawIndex < 0) _drawIndex = 0;
        if (dashSprite != null) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, hudHeight);

            int wHalf = dashSprite.getColumnWidth(0);
            int hHalf = dashSprite.getRowHeight(0);
            int spWRing = dashSprite.getColumnWidth(16);
            int spHRing = dashSprite.getRowHeight(16);

            // speedometer base
            int x = (GameCanvas.screenWidth - spHRing) / 2;
            int y = spWRing / 2;
            dashSprite.drawFrameAt(g, 0, x - hHalf / 2 - dashSprite.gaugeX[0], 0 - dashSprite.childIds[0], false);

            int needleX = x - dashSprite.gaugeX[0] / 2;
            int radius = wHalf / 2;

            // needle angle: 225 degrees at standstill, sweeping 265 degrees up to maxFuel
            int curr = 225 - _drawIndex * 265 / player.maxFuel;

            // scale start
            int x1 = needleX + radius * FF42D.cos(225) / 256;
            int y1 = y - radius * FF42D.sin(225) / 256;
            g.setColor(255);
            g.drawLine(needleX, y, x1, y1);

            // scale end
            x1 = needleX + radius * FF42D.cos(-40) / 256;
            y1 = y - radius * FF42D.sin(-40) / 256;
            g.setColor(255 << 16);
            g.drawLine(needleX, y, x1, y1);

            // current speed
            x1 = needleX + radius * FF42D.cos(curr) / 256;
            y1 = y - radius * FF42D.sin(curr) / 256;
            g.setColor(255 << 16 | 255 << 8 | 255);
            g.drawLine(needleX, y, x1, y1);

            // ring on the right
            int ringX = GameCanvas.screenWidth - spHRing / 2;
            int ringY = spWRing / 2;
            dashSprite.drawFrameAt(g, 16, ringX - spHRing / 2, ringY - spWRing / 2, false);

            // status icons, spread evenly over the ring's width
            int w1 = 90 * spHRing / 100; // container width
            int left = GameCanvas.screenWidth - w1;

            int iconW = dashSprite.getRowHeight(1);
            int h1 = dashSprite.getColumnWidth(1);
            int offsetX = (iconW / 2);
            int offsetY = (h1 / 2);

            // Five icons leave six equal gaps: one before each icon and one after the last.
            // Example: spHRing 100 gives w1 90, and with iconW 10 each gap is 40 / 6 = 6.
            int spce = (w1 - 5 * iconW) / 6;
            x = left + spce + iconW / 2;
            y = 40 * spWRing / 100;

            int ii;
            // Gears 1 to 3 use frames 2 to 4. Any other gear, including 0 and negatives, uses
            // frame 1.
            if (player.gear == 1)
                ii = 2;
            else if (player.gear == 2)
                ii = 3;
            else if (player.gear == 3)
                ii = 4;
            else
                ii = 1;

            dashSprite.drawFrameAt(g, ii, x - offsetX, y - offsetY, false);

            ii = (player.gear <= 0) ? 5 : 6;
            x = x + iconW + spce;
            dashSprite.drawFrameAt(g, ii, x - offsetX, y - offsetY, false);

            // Frame bases 7, 10 and 13 are three apart, so each status group has three frames.
            ii = 7 + rollFlip(player.flags2A);
            x = x + iconW + spce;
            dashSprite.drawFrameAt(g, ii, x - offsetX, y - offsetY, false);


            ii = 10 + rollFlip(player.flags2B);
            x = x + iconW + spce;
            dashSprite.drawFrameAt(g, ii, x - offsetX, y - offsetY, false);

            ii = 13 + rollFlip(player.flags2C);
            x = x + iconW + spce;
            dashSprite.drawFrameAt(g, ii, x - offsetX, y - offsetY, false);


            itemWidth = currentItemWidth();
            if (((gameState != 1)
                    && (itemWidth == 0
                    || itemWidth == 1
                    || itemWidth == 11))) {
                // Tags 99 and 98 mark the two ends of the track. The bar is drawn only when both
                // are found.
                int indexUp = findIndex(99);
                int indexDown = findIndex(98);
                if (indexUp != -1 && indexDown != -1) {
                    int upRealY = rowPixelY(indexUp, 0);
                    int downRealY = rowPixelY(indexDown, 0);

                    // vertical progress bar on the right edge
                    x = viewWidth - 5;
                    y = maxIndex + 5;
                    int lineH = mapBottom - 5;
                    int realY = y;
                    g.setColor(0);
                    g.drawLine(x, y, x, lineH);
                    g.fillRect(x - 2, y - 2, 5, 5);
                    lineH = lineH - y;
                    y += lineH;
                    g.fillRect(x - 2, y - 2, 5, 5);

                    if (itemWidth == 11 || itemWidth == 1) {
                        if (allyUnits != null) {
                            for (int i = 0; i < allyUnits.length; i++) {
                                if (!allyUnits[i].animated) {
                                    // The long product keeps 100 * distance from overflowing int.
                                    // Example: downRealY 1000, upRealY 200 and centerY 600 give
                                    // 50, placed halfway down a bar of lineH pixels. upRealY must
                                    // differ from downRealY.
                                    int rotio = (int) (((long) 100 * (allyUnits[i].centerY() - downRealY)) / (upRealY - downRealY));
                                    g.setColor(255 << 16 | 0 << 8 | 0);
                                    g.fillRect(x - 2, realY + rotio * lineH / 100 - 2, 5, 5);
                                    g.setColor(0);
                                    g.drawRect(x - 2, realY + rotio * lineH / 100 - 2, 5, 5);
                                }
                            }
                        }
                    }
                    // the player's marker
                    int rotio = 0;
                    int playox = player.centerY();
                    // The player's marker stays at 0 until centerY passes downRealY. Ally markers
                    // have no such check.
                    if (playox > downRealY)
                        rotio = (int) (((long) 100 * (playox - downRealY)) / (upRealY - downRealY));

                    g.setColor(255 << 16 | 255 << 8 | 255);
                    g.fillRect(x - 2, realY + rotio * lineH / 100 - 2, 5, 5);
                    g.setColor(0);
                    g.drawRect(x - 2, realY + rotio * lineH / 100 - 2, 5, 5);
                }
            }
        }

        itemWidth = currentItemWidth();
        template = currentTemplate();
        AnimatedSprite spSpace = template;

        int time = GameCanvas.currentTime() - startTick;
        // States 9 and 10 show zero time. States 12 to 14 freeze the clock at finishOffset.
        if (gameState == 10 || gameState == 9) {
            time = 0;
        } else if (gameState == 12 || gameState == 13 || gameState == 14)
            time = finishOffset - startTick;


        if (itemWidth == 5 || itemWidth == 3 || itemWidth == 4) {
            if (!((itemWidth == 3) && (spSpace.accelScaleX == 2))
                    &&
                    !((itemWidth == 4) && (spSpace.baseSize == 2))
                    ) {
                // time left
                time = spSpace.visibleRows - time;
                if (time < 0) time = 0;
                GameCanvas.drawText(g, GameCanvas.formatTime(time, true, true), 0, maxIndex, 4);
            }
        } else if (itemWidth == 8
                || itemWidth == 10
                || itemWidth == 9
                || itemWidth == 11) {
            GameCanvas.drawText(g, GameCanvas.formatTime(time, true, true), 0, maxIndex, 4);

            if (itemWidth == 10) {
                int earley = spSpace.anchorY;
                // Zero means no time is set. The smaller of the two nonzero times is shown, and
                // nothing is shown if both are zero.
                if (earley == 0 || (player.bestTime != 0 && player.bestTime < earley))
                    earley = player.bestTime;
                if (earley != 0)
                    GameCanvas.drawText(g, GameCanvas.formatTime(earley, true, true), 0, maxIndex + GameCanvas.lineHeight * 6 / 4, 4);
            }
        }


        itemWidth = currentItemWidth();
        if (itemWidth == 2 || itemWidth == 10) {
            GameCanvas.drawText(g, new StringBuffer().append(GameCanvas.getString(327)).append(" ").append(player.cycle).append("/").append(player.fuel)
                    .toString(), GameCanvas.screenWidth, maxIndex, 8);
            if (itemWidth == 2) {

                // The total counts every ally plus the player.
                int mounts = allyUnits.length + 1;
                GameCanvas.drawText(g, new StringBuffer().append(GameCanvas.getString(326)).append(" ").append(player.lapsDone).append("/").append(mounts)
                        .toString(), GameCanvas.screenWidth, maxIndex + GameCanvas.lineHeight * 6 / 4, 8);
            }
            if (player.hidden) {
                // Example: a 240-pixel screen gives 12.
                int incs = GameCanvas.screenWidth / (8 + 12);
                drawWrappedText(g, GameCanvas.wrapText(GameCanvas.getString(325), incs, GameCanvas.screenWidth), 0, cameraY2, Graphics.HCENTER);
            }
        }

        itemWidth = currentItemWidth();
        // Every branch counts the reached cells in player.flags and shows them as "reached/total".
        // Nothing is shown when flags is null.
        if (itemWidth == 5 || itemWidth == 8) {
            spSpace = currentTemplate();
            if (spSpace.animIndex2 == 2) {
                if (player.flags != null) {
                    int len = player.flags.length;
                    int ret = 0;
                    for (int i = 0; i < len; i++) {
                        if (player.flags[i]) {
                            ret++;
                        }
                    }
                    GameCanvas.drawText(g, new StringBuffer().append(ret).append("/").append(len).toString(), GameCanvas.screenWidth, maxIndex, 8 | 0);
                }
            } else if (spSpace.animIndex2 == 1) {
                if (player.flags != null) {
                    int len = player.flags.length;
                    int ret = 0;
                    for (int i = 0; i < len; i++) {
                        if (player.flags[i]) {
                            ret++;
                        }
                    }
                    GameCanvas.drawText(g, new StringBuffer().append(ret).append("/").append(len).toString(), GameCanvas.screenWidth, maxIndex, 8);
                }
            } else if (spSpace.animIndex2 == 3) {
                if (player.flags != null) {
                    int len = player.flags.length;
                    int ret = 0;
                    for (int i = 0; i < len; i++) {
                        if (player.flags[i]) {
                            ret++;
                        }
                    }
                    GameCanvas.drawText(g, new StringBuffer().append(ret).append("/").append(len).toString(), GameCanvas.screenWidth, maxIndex, 8);
                }
            } else {
                if (player.flags != null) {
                    int ret = 0;
                    int len = player.flags.length;
                    for (int i = 0; i < len; i++) {
                        if (player.flags[i]) {
                            ret++;
                        }
                    }
                    GameCanvas.drawText(g, new StringBuffer().append(ret).append("/").append(len).toString(), GameCanvas.screenWidth, maxIndex, 8);
                }
            }
        }
        // While hitFlag is set, bonusPoints and cameraY are printed just above the bottom text
        // line.
        if (hitFlag) {
            String report = new StringBuffer().append(bonusPoints).append(",").append(cameraY).toString();
            GameCanvas.drawPlainText(g, report, 0, GameCanvas.bottomY - GameCanvas.lineHeight - 2);
        }

        GameCanvas.drawDialog(g);

        GameCanvas.drawHud(
                g
        );

    }

}
