package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Carries static game state and per-instance screen layout. anchorY selects which screen paint2
 * and drawScreen draw.
 */
public class AnimatedSprite {
    public static final int[][] moveTable;
    public static final int[][] stateTable;
    public static final int[][] slotTable;
    public static final int[][] ATTACK_TABLE;
    public static final int[][] ANGLE_STEPS;
    public static final int[][] LEVEL_TABLE;
    private static final String[] PALETTE_NAMES;
    public static final int[] itemLengths;
    public static final boolean[] solidFlags;
    private static AnimatedSprite activeMenu;
    private static AnimatedSprite activeConfig;
    private static AnimatedSprite barSprite;
    private static String[] savedStrings;
    private static int[] savedValues;
    private static int[] savedIndices;
    private static int savedCount;
    public static int viewWidth;
    public static AnimatedSprite[] activeUnits;
    public static int lineHeight;
    public static int gameMode;
    public static boolean collidable;
    public static AnimatedSprite currentGame;
    public static boolean soundOn;
    public static boolean paused;
    public static int flagBits;
    public static int hardMode;
    public static int activeSection;
    public static Vector messages;
    public static int currentNode;
    public static int defaultIndex;
    public static Image backBuffer;
    public static String statusText;
    public AnimatedSprite arrowSprite;
    public int anchorY;
    public int anchorX;
    public int[] acceleration;
    private Image backgroundImage;
    private Image spriteImage;
    private Image headerImage;
    public int fuel;
    public String[] labels;
    public int[] cellCounts;
    public int accelRate;
    public int baseSize;
    public int animDelay;
    public int charWidth;
    public int alternateAnim;
    public int bonusPoints2;
    public int speed;
    public String[] lines;
    public int firstLine;
    public int[] bodyPos;
    // Checked against the configuration table before drawing
    public static int KEY_E = 7519;
    public static int KEY_H = 9271;

    /**
     * Draws a whole screen for this instance. anchorY picks the layout and anchorX is the number
     * of list rows.
     */
    public void paint2(Graphics g) {
        // A mismatch returns before anything is drawn, including the clear and the HUD.
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        int selected = this.bonusPoints2;
        int listCenterY = MainGameCanvas.screenHeight >> 1;
        int firstRow = 0;
        int y = 1;
        // An anchorY of -1 draws nothing at all.
        if (this.anchorY == -1) {
            return;
        }
        boolean showBanner = false;
        // The banner needs MainGameCanvas.backgroundImage and either flag 4, or a non-empty list
        // with anchorY below 42 and flag 8192 unset.
        if ((MainGameCanvas.backgroundImage != null) &&
                ((hasFlag(-1, 4)) || ((this.anchorX > 0) &&
                        (this.anchorY < 42) &&
                        (!hasFlag(-1, 8192))))) {
            showBanner = true;
        }
        // This is replaced when the banner is shown: the banner's height plus 10%, plus one.
        int topLineY = this.accelRate * 2 + MainGameCanvas.charHeight;
        if (showBanner) {
            topLineY = MainGameCanvas.backgroundImage.getHeight() * 110 / 100 + 1;
        } else {
            // Without the banner, content starts an eighth of the way down; with it, y stays 1 so
            // the banner sits at the top.
            y = MainGameCanvas.screenHeight / 8;
        }
        // Clear to black first; everything after paints over it.
        g.setColor(0);
        g.fillRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        // These anchor values draw the header strip further down instead of the centred background
        // image.
        if ((this.anchorY != 19) &&
                (this.anchorY != 28) &&
                (this.anchorY != 26) &&
                (this.anchorY != 27) &&
                (this.anchorY != 29) &&
                (this.anchorY != 30) &&
                (this.anchorY != 31)) {
            if (this.backgroundImage != null) {
                int imageX = MainGameCanvas.centerX - this.backgroundImage.getWidth() / 2;
                int imageY = MainGameCanvas.centerY - this.backgroundImage.getHeight() / 2;
                g.drawImage(this.backgroundImage, imageX, imageY, 0);
                if (this.anchorY == 0) {
                    int[] arrowIds = {
                            2,
                            30,
                            3,
                            86,
                            87,
                            1001,
                            85,
                            31
                    };
                    for (int frame = 0; frame < arrowIds.length; frame++) {
                        // The frame drawn is the position in arrowIds of the selected entry's
                        // packed id. The first match wins, and an id not in the list draws no
                        // arrow.
                        if (getPackedLow(-1, this.bonusPoints2) == arrowIds[frame]) {
                            this.arrowSprite.drawFrameAt(g, frame, imageX, imageY, false);
                            break;
                        }
                    }
                }
            }
        }
        if ((this.anchorY == 18) ||
                (this.anchorY == 22) ||
                (this.anchorY == 41) ||
                (this.anchorY == 25)) {
            paintValueCentered(g, MainGameCanvas.screenWidth / 20, MainGameCanvas.screenHeight / 4);
        }
        if ((this.anchorY == 36) ||
                (this.anchorY == 37)) {
            // With screenHeight 320 and charHeight 12, bottomLineY is 302 and footerY is 284.
            int bottomLineY = MainGameCanvas.screenHeight - MainGameCanvas.charHeight * 3 / 2;
            g.setColor(16777215);
            g.drawLine(0, topLineY, MainGameCanvas.screenWidth, topLineY);
            g.drawLine(0, bottomLineY, MainGameCanvas.screenWidth, bottomLineY);
            int footerY = bottomLineY - MainGameCanvas.charHeight * 3 / 2;
            if (this.anchorY == 37) {
                int priceY = topLineY + MainGameCanvas.charHeight / 2;
                String str = "$" + cellCounts[defaultIndex];
                MainGameCanvas.drawAlignedText(g, str, MainGameCanvas.screenWidth, priceY, Graphics.RIGHT);
                str = "$" + activeSection;
                MainGameCanvas.drawAlignedText(g, str, MainGameCanvas.screenWidth, footerY, Graphics.RIGHT);
                // Centres the bar sprite vertically between the two lines. The value is drawn
                // midway in the gap to its left.
                int spriteY = topLineY + (bottomLineY - topLineY - barSprite.getSpriteHeight(0)) / 2;
                int middleY = topLineY + (bottomLineY - topLineY) / 2;
                int spriteX = MainGameCanvas.centerX - barSprite.getSpriteWidth(0) / 2;
                barSprite.drawFrameAt(g, 0, spriteX, spriteY, false);
                paintValueCentered(g, spriteX / 2, middleY);
                MainGameCanvas.drawText(g, MainGameCanvas.getString(itemLengths[defaultIndex]), MainGameCanvas.charHeight / 2, priceY);
            }
            if (this.anchorY == 36) {
                int item = this.alternateAnim;
                // Fills start one pixel below the white top line so it stays visible.
                topLineY++;
                g.setColor(0);
                int areaH = footerY - topLineY;
                // Heights are percentages of the area between the top line and the footer. With
                // areaH 100, the black strip covers 8 to 36, the name bar 8 to 31 over it, and
                // stats start at 40.
                int nameBarY = areaH * 8 / 100 + topLineY;
                g.fillRect(0, nameBarY, MainGameCanvas.screenWidth, areaH * 28 / 100);
                int statsY = topLineY + areaH * 40 / 100;
                g.fillRect(0, statsY, MainGameCanvas.screenWidth, footerY - statsY);
                int nameBarH = areaH * 23 / 100;
                g.setColor(5073016);
                g.fillRect(0, nameBarY, MainGameCanvas.screenWidth, nameBarH);
                int statsH = areaH * 57 / 100;
                // On screens 128 pixels tall or less, the stats area runs to one pixel above the
                // bottom line instead of 57%.
                if (MainGameCanvas.screenHeight <= 128) {
                    statsH = bottomLineY - 1 - statsY;
                }
                g.setColor(3099226);
                g.fillRect(0, statsY, MainGameCanvas.screenWidth, statsH);
                int nameY = nameBarY + nameBarH / 2 - MainGameCanvas.charHeight / 2;
                int nameId = 22;
                // Only solid items show their own name string; all others show string 22.
                if (solidFlags[item]) {
                    nameId = itemLengths[item];
                }
                MainGameCanvas.drawText(g, MainGameCanvas.getString(nameId), MainGameCanvas.screenWidth * 3 / 10, nameY);
                activeMenu.drawWheels(g, MainGameCanvas.screenWidth * 2 / 10, nameBarY + nameBarH / 2);
                paintValueCentered(g, 5, nameBarY + nameBarH / 2);
                int[] statKeys = new int[]{292, 291, 289, 290};
                int[] barColors = new int[]{14614569, 9830424, 6261445, 3294101, 7914608, 29988};
                int labelWidth = 0;
                for (int t = 0; t < statKeys.length; t++) {
                    int width = MainGameCanvas.measureString(MainGameCanvas.getString(statKeys[t]));
                    if (labelWidth < width) {
                        labelWidth = width;
                    }
                }
                int barStartX = labelWidth + MainGameCanvas.charHeight * 2;
                for (int t = 0; t < statKeys.length; t++) {
                    String label = MainGameCanvas.getString(statKeys[t]);
                    // The stats area is split into statKeys.length + 1 = 5 bands, and rows sit on
                    // the 4 inner boundaries, leaving a margin above and below.
                    int rowY = statsY + statsH * (t + 1) / (statKeys.length + 1);
                    // Row 0 has no bar. It shows string 293 only when the item is solid and is the
                    // current default.
                    if (t != 0) {
                        MainGameCanvas.drawText(g, label, MainGameCanvas.charHeight / 2, rowY - MainGameCanvas.charHeight / 2);
                        int barY = rowY - MainGameCanvas.charHeight / 2;
                        int barW = MainGameCanvas.screenWidth * 19 / 20 - barStartX;
                        int barH = MainGameCanvas.charHeight;
                        g.setColor(16777215);
                        g.drawRect(barStartX, barY, barW, barH);
                        // Shrink to fit inside the outline: fills start 2 pixels in and stop short
                        // of the right edge.
                        barW -= 3;
                        // Each bar uses a pair from barColors: index (t-1)*2 for the filled part
                        // and the next index for the background.
                        g.setColor(barColors[(t - 1) * 2 + 1]);
                        g.fillRect(barStartX + 2, barY + 2, barW, barH - 3);
                        // bodyPos holds three values per item, one per bar, read as percentages of
                        // the inner width. With barW 100, a value of 40 fills 40 pixels and 100
                        // fills all of it.
                        int fillW = barW * bodyPos[item * 3 + (t - 1)] / 100;
                        g.setColor(barColors[(t - 1) * 2]);
                        g.fillRect(barStartX + 2, barY + 2, fillW, barH - 3);
                    } else if (solidFlags[item] && item == defaultIndex) {
                        MainGameCanvas.drawAlignedText(g, MainGameCanvas.getString(293), MainGameCanvas.screenWidth / 2, rowY - MainGameCanvas.charHeight / 2, 1);
                    }
                }
            }
        }
        int shownRows = this.anchorX;
        int rowHeight = MainGameCanvas.charHeight + 5;
        if (showBanner) {
            g.drawImage(MainGameCanvas.backgroundImage, (MainGameCanvas.screenWidth - MainGameCanvas.backgroundImage.getWidth()) / 2, y, 0);
            y += MainGameCanvas.backgroundImage.getHeight();
            listCenterY = y + (MainGameCanvas.screenHeight * 9 / 10 - y) / 2;
        } else if (getOffsetX(-1) != -1) {
            String str = MainGameCanvas.getString(getOffsetX(-1));
            MainGameCanvas.drawAlignedText(g, str, 0, this.accelRate, 1);
        }
        boolean drawn = false;
        int leftSym;
        if (this.anchorY == 18) {
            if (checkNodesCleared()) {
                String str = "$" + activeSection + "/" + "$" + getItemLevel();
                MainGameCanvas.drawAlignedText(g, str, 0, y, 1);
            }
        } else if (this.anchorY == 19) {
            leftSym = bonusTypeAtLevel();
            if ((leftSym == 1) ||
                    (leftSym == 2) ||
                    (leftSym == 3) ||
                    (leftSym == 4)) {
                int slotLeft = -1;
                int slotRight = -1;
                // Symbols come from entry 3 of the node's slot row only when entry 0 is 2. The low
                // nibble is the left symbol and the high nibble the right, so 0x5A gives 10 and 5.
                // Otherwise both stay -1.
                if (slotTable[currentNode][0] == 2) {
                    slotLeft = slotTable[currentNode][3] & 0xF;
                }
                if (slotTable[currentNode][0] == 2) {
                    slotRight = (slotTable[currentNode][3] & 0xF0) >> 4;
                }
                int headerH = 0;
                if (this.headerImage != null) {
                    g.drawImage(this.headerImage, MainGameCanvas.centerX, 0, 17);
                    headerH = this.headerImage.getHeight();
                } else {
                    headerH = currentGame.charWidth;
                }
                int headerCy = headerH / 2;
                int halfDelay = currentGame.animDelay / 2;
                // A left symbol of 0 is drawn at the left edge with the second symbol at the
                // right; any other value swaps the sides. A second symbol of 15 means none, and it
                // also suppresses frame 11 in the middle.
                if (slotLeft != 0) {
                    currentGame.drawFrameAt(g, slotLeft, MainGameCanvas.screenWidth - halfDelay, headerCy, false);
                    if (slotRight != 15) {
                        currentGame.drawFrameAt(g, slotRight, halfDelay, headerCy, false);
                    }
                } else {
                    currentGame.drawFrameAt(g, slotLeft, halfDelay, headerCy, false);
                    if (slotRight != 15) {
                        currentGame.drawFrameAt(g, slotRight, MainGameCanvas.screenWidth - halfDelay, headerCy, false);
                    }
                }
                if (slotRight != 15) {
                    currentGame.drawFrameAt(g, 11, MainGameCanvas.centerX, headerCy, false);
                }
            } else {
                if (this.spriteImage != null) {
                    int imageX = MainGameCanvas.centerX - this.spriteImage.getWidth() / 2;
                    int imageY = MainGameCanvas.centerY - this.spriteImage.getHeight() / 2;
                    g.drawImage(this.spriteImage, imageX, imageY, 0);
                }
                // Setting drawn skips the menu list at the end.
                drawn = true;
                MainGameCanvas.drawScrollText(g);
            }
        } else if ((this.anchorY == 28) ||
                (this.anchorY == 26) ||
                (this.anchorY == 27)) {
            leftSym = currentLevelLowNibble();
            int rightSym = 15;
            int headerH;
            if (this.headerImage != null) {
                g.drawImage(this.headerImage, MainGameCanvas.centerX, 0, 17);
                headerH = this.headerImage.getHeight();
            } else {
                headerH = currentGame.charWidth;
            }
            int headerCy = headerH / 2;
            int halfDelay = currentGame.animDelay / 2;
            if (leftSym != 0) {
                currentGame.drawFrameAt(g, leftSym, MainGameCanvas.screenWidth - halfDelay, headerCy, false);
                if (rightSym != 15) {
                    currentGame.drawFrameAt(g, rightSym, halfDelay, headerCy, false);
                }
            } else {
                currentGame.drawFrameAt(g, leftSym, halfDelay, headerCy, false);
                if (rightSym != 15) {
                    currentGame.drawFrameAt(g, rightSym, MainGameCanvas.screenWidth - halfDelay, headerCy, false);
                }
            }
            if (rightSym != 15) {
                currentGame.drawFrameAt(g, 11, MainGameCanvas.centerX, headerCy, false);
            }
        } else if (this.anchorY == 29) {
            leftSym = currentLevelHighNibble();
            int rightSym = 15;
            int headerH;
            if (this.headerImage != null) {
                g.drawImage(this.headerImage, MainGameCanvas.centerX, 0, 17);
                headerH = this.headerImage.getHeight();
            } else {
                headerH = currentGame.charWidth;
            }
            int headerCy = headerH / 2;
            int halfDelay = currentGame.animDelay / 2;
            if (leftSym != 0) {
                currentGame.drawFrameAt(g, leftSym, MainGameCanvas.screenWidth - halfDelay, headerCy, false);
                if (rightSym != 15) {
                    currentGame.drawFrameAt(g, rightSym, halfDelay, headerCy, false);
                }
            } else {
                currentGame.drawFrameAt(g, leftSym, halfDelay, headerCy, false);
                if (rightSym != 15) {
                    currentGame.drawFrameAt(g, rightSym, MainGameCanvas.screenWidth - halfDelay, headerCy, false);
                }
            }
            if (rightSym != 15) {
                currentGame.drawFrameAt(g, 11, MainGameCanvas.centerX, headerCy, false);
            }
        } else if ((this.anchorY == 30) ||
                (this.anchorY == 31)) {
            leftSym = 2;
            int rightSym = 15;
            int headerH;
            if (this.headerImage != null) {
                g.drawImage(this.headerImage, MainGameCanvas.centerX, 0, 17);
                headerH = this.headerImage.getHeight();
            } else {
                headerH = currentGame.charWidth;
            }
            int headerCy = headerH / 2;
            int halfDelay = currentGame.animDelay / 2;
            if (leftSym != 0) {
                currentGame.drawFrameAt(g, leftSym, MainGameCanvas.screenWidth - halfDelay, headerCy, false);
                if (rightSym != 15) {
                    currentGame.drawFrameAt(g, rightSym, halfDelay, headerCy, false);
                }
            } else {
                currentGame.drawFrameAt(g, leftSym, halfDelay, headerCy, false);
                if (rightSym != 15) {
                    currentGame.drawFrameAt(g, rightSym, MainGameCanvas.screenWidth - halfDelay, headerCy, false);
                }
            }
            if (rightSym != 15) {
                currentGame.drawFrameAt(g, 11, MainGameCanvas.centerX, headerCy, false);
            }
        }
        if (Dialogs.dialogMode != 0) {
            if (this.anchorY == 45) {
                // The box is ten times drawChar's result for 'W' wide, matching the 10-character
                // length at which no cursor mark is added.
                int boxW = MainGameCanvas.drawChar(null, 'W', 0, 0) * 10;
                int boxX = (MainGameCanvas.screenWidth - boxW) / 2;
                int boxH = MainGameCanvas.charHeight * 16 / 8;
                int totalH = MainGameCanvas.charHeight * 6;
                int rowY = MainGameCanvas.screenHeight / 2 - totalH / 2;
                int textOffset = (boxH - MainGameCanvas.charHeight) / 2;
                String firstText = Dialogs.playerName.toString();
                String secondText = Dialogs.typedName.toString();
                String firstLabel = MainGameCanvas.getString(112);
                String secondLabel = MainGameCanvas.getString(115);
                MainGameCanvas.drawAlignedText(g, firstLabel, this.baseSize, rowY, 1);
                rowY += MainGameCanvas.charHeight * 3 / 2;
                // Only the field being edited gets an outline and a cursor mark.
                if (Dialogs.editingFirst) {
                    g.setColor(0);
                    g.drawRect(boxX, rowY, boxW, boxH);
                    if (firstText.length() < 10) {
                        // Cursor mark while the field still has room
                        if (Dialogs.cursorPos >= 8) {
                            firstText = new StringBuffer().append(firstText).append(' ').toString();
                        } else {
                            firstText = new StringBuffer().append(firstText).append('_').toString();
                        }
                    }
                }
                MainGameCanvas.drawAlignedText(g, firstText, this.baseSize, rowY + textOffset, 1);
                // dialogMode 2 shows only the first field.
                if (Dialogs.dialogMode != 2) {
                    rowY += MainGameCanvas.charHeight * 3;
                    MainGameCanvas.drawAlignedText(g, secondLabel, this.baseSize, rowY, 1);
                    rowY += MainGameCanvas.charHeight * 3 / 2;
                    if (!Dialogs.editingFirst) {
                        g.setColor(0);
                        g.drawRect(boxX, rowY, boxW, boxH);
                        if (secondText.length() < 10) {
                            if (Dialogs.cursorPos < 8) {
                                secondText = new StringBuffer().append(secondText).append("_").toString();
                            } else {
                                secondText = new StringBuffer().append(secondText).append(" ").toString();
                            }
                        }
                    }
                    MainGameCanvas.drawAlignedText(g, secondText, this.baseSize, rowY + textOffset, 1);
                }
            }
            if (this.anchorY == 44) {
                int columnX = MainGameCanvas.centerX;
                int spacing = Dialogs.lineSpacing;
                // Shift binds looser than minus, so this halves the whole difference. With
                // screenHeight 320, fuel 5 and spacing 40 it gives (320 - 200) >> 1 = 60, which
                // centres fuel entries of spacing height each.
                int rowY = MainGameCanvas.screenHeight - this.fuel * spacing >> 1;
                if (Dialogs.entryCount < 1) {
                    String[] messageLines = MainGameCanvas.wrapText(MainGameCanvas.getString(121), 5, MainGameCanvas.screenWidth);
                    drawTextLines(g, messageLines, 5, MainGameCanvas.screenHeight >> 1, 1);
                } else {
                    int entry;
                    int limit;
                    // Up and down markers appear only when the entries exceed one page. Up is
                    // hidden on the first page and down on the last one, page speed - 1.
                    if (Dialogs.entryCount > this.fuel) {
                        int upY = MainGameCanvas.screenHeight * 35 / 40;
                        int downY = MainGameCanvas.screenHeight * 37 / 40;
                        if (this.firstLine == 0) {
                            upY = -1;
                        }
                        if (this.firstLine == this.speed - 1) {
                            downY = -1;
                        }
                        paintCounter(g, upY, downY, -1);
                    }
                    drawTextLines(g, this.lines, 5, this.accelRate, 1);
                    entry = this.fuel * this.firstLine;
                    limit = entry + this.fuel;
                    // A page starts at fuel * firstLine. Its end is capped at 10 and at the score
                    // table's charWidth, so lines and bodyPos are read only below both. With fuel
                    // 4 and firstLine 2, entries 8 and 9 are shown.
                    if (limit > 10) {
                        limit = 10;
                    }
                    if (limit > Dialogs.scoreTable.charWidth) {
                        limit = Dialogs.scoreTable.charWidth;
                    }
                    for (; entry < limit; entry++) {
                        String str = "" + (entry + 1) + ". ";
                        MainGameCanvas.drawAlignedText(g, str, 10, rowY, 4);

                        // Names are cut to charWidth * 5 / 8 before the colon is added.
                        String name = truncateText(Dialogs.scoreTable.lines[entry], this.charWidth * 5 / 8);
                        str = name + ":";
                        MainGameCanvas.drawAlignedText(g, str, columnX, rowY, 1);
                        // Each entry takes one spacing: the name on the first half, the score on
                        // the second.
                        rowY += spacing / 2;
                        str = "" + Dialogs.scoreTable.bodyPos[entry];
                        MainGameCanvas.drawAlignedText(g, str, columnX, rowY, 1);
                        rowY += spacing / 2;
                    }
                }
            }
        }
        if (!drawn) {
            if (this.anchorX != 0) {
                // The last row's 5-pixel gap is dropped, since rowHeight is charHeight + 5, so
                // centring uses the visible height only.
                int listH = this.anchorX * rowHeight - 5;
                // Flag 4096 turns off both the height cap and the highlight bars, and all anchorX
                // rows are drawn.
                if (!hasFlag(-1, 4096)) {
                    int maxH = MainGameCanvas.screenHeight * 6 / 10;
                    if (listH > maxH) {
                        // Too many rows: show a window that keeps the selection visible
                        shownRows = maxH / rowHeight;
                        listH = shownRows * rowHeight - 5;
                        // The down marker is shown unless the last row is selected.
                        if (this.bonusPoints2 != this.anchorX - 1) {
                            paintCounter(g, -1, MainGameCanvas.screenHeight * 9 / 10, -1);
                        }
                        // When the selection lies past the window, scroll so it becomes the last
                        // visible row. shownRows then turns into the loop's end index: with
                        // anchorX 10, a window of 4 and selection 6 this gives selected 3,
                        // firstRow 3 and shownRows 7, so rows 3 to 6 are drawn.
                        if (this.bonusPoints2 >= shownRows) {
                            selected = shownRows - 1;
                            firstRow = this.bonusPoints2 - shownRows + 1;
                            shownRows += firstRow;
                            paintCounter(g, MainGameCanvas.screenHeight * 35 / 40, -1, -1);
                        }
                    }
                }
                // Centre the list on listCenterY: the screen middle, or with a banner, midway
                // between the banner's bottom and 90% of the screen height.
                y = listCenterY - listH / 2;
            }
            // An offset other than -1 overrides the centring: the list starts one rowHeight below
            // the value drawLines returns.
            if (getOffsetY(-1) != -1) {
                y = rowHeight + drawLines(g);
            }
            if (shownRows != 0) {
                int barGap = MainGameCanvas.charHeight + 4;
                if (hasFlag(-1, 4096) == false) {
                    int barH = MainGameCanvas.charHeight / 4;
                    g.setColor(16777215);
                    // selected counts from the first visible row, so the highlight stays on screen
                    // after scrolling. The two bars sit just above the row and charHeight + 4
                    // below it.
                    int barY = y + selected * rowHeight - 2;
                    g.fillRect(-1, barY - 1, MainGameCanvas.screenWidth + 1, barH);
                    g.fillRect(-1, barY - 1 + barGap, MainGameCanvas.screenWidth + 1, barH);
                }
                while (firstRow < shownRows) {
                    String str = MainGameCanvas.getString(getPackedLow(-1, firstRow));
                    int drawnHeight;
                    if (isKeyHeld(firstRow)) {
                        String label = MainGameCanvas.getString(getPackedLow(-1, firstRow));
                        // Entries whose packed high value is 551 get string 36 or 37 appended,
                        // depending on cheatsOn.
                        if (getPackedHigh(-1, firstRow) == 551) {
                            int flag = 0;
                            if (MainGameCanvas.cheatsOn) {
                                flag = 1;
                            }
                            label = label + " " + MainGameCanvas.getString(36 + flag);
                        }
                        drawnHeight = drawTitle(g, label, y, firstRow);
                    } else {
                        drawnHeight = drawTitle(g, str, y, firstRow);
                    }
                    firstRow++;
                    // y advances by what drawTitle returns, not by rowHeight, while the highlight
                    // bars and list centring assume rowHeight per row.
                    y += drawnHeight;
                }
            }
        }
        MainGameCanvas.drawHud(g);
    }

    /**
     * Repeats the header and dialog drawing of paint2 for player, without clearing the screen or
     * drawing the list.
     */
    public static boolean drawScreen(AnimatedSprite player, Graphics g, int baseY) {
        // A mismatch returns false and draws nothing.
        if (KEY_E != GameConfig.constants[4]) {
            return false;
        }
        boolean drawn = false;
        // The do/while(false) lets each branch break straight to the dialog part, skipping the
        // shared header drawing below.
        do {
            if (player.anchorY == 18) {
                if (checkNodesCleared()) {
                    MainGameCanvas.drawAlignedText(
                        g,
                        new StringBuffer().append("$").append(activeSection).append("/").append("$").append(getItemLevel()).toString(),
                        0, baseY, 1);
                }
                break;
            }
            int leftSym = -1;
            int rightSym = -1;
            if (player.anchorY == 19) {
                int bonusType = bonusTypeAtLevel();
                if (bonusType == 1 || bonusType == 2 || bonusType == 3 || bonusType == 4) {
                    if (slotTable[currentNode][0] == 2) {
                        leftSym = slotTable[currentNode][3] & 0xF;
                    }
                    if (slotTable[currentNode][0] == 2) {
                        rightSym = (slotTable[currentNode][3] & 0xF0) >> 4;
                    }
                } else {
                    if (player.spriteImage != null) {
                        int startX = MainGameCanvas.centerX - player.spriteImage.getWidth() / 2;
                        int startY = MainGameCanvas.centerY - player.spriteImage.getHeight() / 2;
                        g.drawImage(player.spriteImage, startX, startY, 0);
                    }
                    drawn = true;
                    MainGameCanvas.drawScrollText(g);
                    break;
                }
            } else if (player.anchorY == 28 || player.anchorY == 26 || player.anchorY == 27) {
                leftSym = currentLevelLowNibble();
                rightSym = 15;
            } else if (player.anchorY == 29) {
                leftSym = currentLevelHighNibble();
                rightSym = 15;
            } else if (player.anchorY == 30 || player.anchorY == 31) {
                leftSym = 2;
                rightSym = 15;
            } else {
                break;
            }
            int headerH;
            if (player.headerImage != null) {
                g.drawImage(player.headerImage, MainGameCanvas.centerX, 0, Graphics.TOP|Graphics.HCENTER);
                headerH = player.headerImage.getHeight();
            } else {
                headerH = currentGame.charWidth;
            }
            int headerCy = headerH / 2;
            int halfDelay = currentGame.animDelay / 2;
            // Same placement rule as the header in paint2: 0 on the left, any other value on the
            // right, and 15 as the second symbol means nothing more is drawn.
            if (leftSym != 0) {
                currentGame.drawFrameAt(g, leftSym, MainGameCanvas.screenWidth - halfDelay, headerCy, false);
                if (rightSym != 15) {
                    currentGame.drawFrameAt(g, rightSym, halfDelay, headerCy, false);
                }
            } else {
                currentGame.drawFrameAt(g, leftSym, halfDelay, headerCy, false);
                if (rightSym != 15) {
                    currentGame.drawFrameAt(g, rightSym, MainGameCanvas.screenWidth - halfDelay, headerCy, false);
                }
            }
            if (rightSym != 15) {
                currentGame.drawFrameAt(g, 11, MainGameCanvas.centerX, headerCy, false);
            }
        } while (false);

        if (Dialogs.dialogMode != 0) {
            if (player.anchorY == 45) {
                int cw = MainGameCanvas.drawChar(null, 'W', 0, 0) * 10;
                int cx = (MainGameCanvas.screenWidth - cw) / 2;
                int intH = MainGameCanvas.charHeight * 16 / 8;
                int totalH = MainGameCanvas.charHeight * 6;
                int cy = MainGameCanvas.screenHeight / 2 - totalH / 2;
                int inputCy = (intH - MainGameCanvas.charHeight) / 2;
                String playerStr = Dialogs.playerName.toString();
                String typedStr = Dialogs.typedName.toString();
                String teamNameStr = MainGameCanvas.getString(112);
                String playerNameStr = MainGameCanvas.getString(115);
                MainGameCanvas.drawAlignedText(g, teamNameStr, player.baseSize, cy, 1);
                cy += MainGameCanvas.charHeight * 3 / 2;
                if (Dialogs.editingFirst) {
                    g.setColor(0);
                    g.drawRect(cx, cy, cw, intH);
                    if (playerStr.length() < 10) {
                        if (Dialogs.cursorPos < 8) {
                            playerStr = new StringBuffer().append(playerStr).append('_').toString();
                        } else {
                            playerStr = new StringBuffer().append(playerStr).append(' ').toString();
                        }
                    }
                }
                MainGameCanvas.drawAlignedText(g, playerStr, player.baseSize, cy + inputCy, 1);
                if (Dialogs.dialogMode != 2) {
                    cy += MainGameCanvas.charHeight * 3;
                    MainGameCanvas.drawAlignedText(g, playerNameStr, player.baseSize, cy, 1);
                    cy += MainGameCanvas.charHeight * 3 / 2;
                    if (!Dialogs.editingFirst) {
                        g.setColor(0);
                        g.drawRect(cx, cy, cw, intH);
                        if (typedStr.length() < 10) {
                            if (Dialogs.cursorPos < 8) {
                                typedStr = new StringBuffer().append(typedStr).append('_').toString();
                            } else {
                                typedStr = new StringBuffer().append(typedStr).append(' ').toString();
                            }
                        }
                    }
                    MainGameCanvas.drawAlignedText(g, typedStr, player.baseSize, cy + inputCy, 1);
                }
            }
            if (player.anchorY == 44) {
                int anchorX = MainGameCanvas.centerX;
                int anchorY = Dialogs.lineSpacing;
                int scrollY = (MainGameCanvas.screenHeight - player.fuel * anchorY) >> 1;
                if (Dialogs.entryCount < 1) {
                    String[] messageLines = MainGameCanvas.wrapText(MainGameCanvas.getString(121), 5, MainGameCanvas.screenWidth);
                    drawTextLines(g, messageLines, 5, MainGameCanvas.screenHeight >> 1, 1);
                } else {
                    if (Dialogs.entryCount > player.fuel) {
                        int showUp = MainGameCanvas.screenHeight * 35 / 40;
                        int showDown = MainGameCanvas.screenHeight * 37 / 40;
                        if (player.firstLine == 0) {
                            showUp = -1;
                        }
                        if (player.firstLine == player.speed - 1) {
                            showDown = -1;
                        }
                        paintCounter(g, showUp, showDown, -1);
                    }
                    drawTextLines(g, player.lines, 5, player.accelRate, 1);
                    int si = player.fuel * player.firstLine;
                    int limit = si + player.fuel;
                    if (limit > 10) {
                        limit = 10;
                    }
                    if (limit > Dialogs.scoreTable.charWidth) {
                        limit = Dialogs.scoreTable.charWidth;
                    }
                    for (; si < limit; si++) {
                        String posStr = new StringBuffer().append("").append(si + 1).append(". ").toString();
                        MainGameCanvas.drawAlignedText(g, posStr, 10, scrollY, 4);
                        String nameStr = new StringBuffer().append(truncateText(Dialogs.scoreTable.lines[si], player.charWidth * 5 / 8)).append(":").toString();
                        MainGameCanvas.drawAlignedText(g, nameStr, anchorX, scrollY, 1);
                        scrollY += anchorY / 2;
                        String scoreStr = new StringBuffer().append("").append(Dialogs.scoreTable.bodyPos[si]).toString();
                        MainGameCanvas.drawAlignedText(g, scoreStr, anchorX, scrollY, 1);
                        scrollY += anchorY / 2;
                    }
                }
            }
        }
        // This is true only after the anchor-19 image and scroll-text path ran.
        return drawn;
    }
}
