package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Holds the game's static tables and shared state, builds the menus and dispatches menu commands.
 * Each instance also carries per-menu or per-unit fields such as the selected row and the last
 * command.
 */
public class AnimatedSprite {

    // --- Tables ---
    public static final int[][] moveTable;
    public static final int[][] stateTable;
    /**
     * Rows are read by column. Column 0 is the row kind: 0 for an entry, 3 for a section header,
     * and 2 is also checked by the level menu. Column 2 is 0 for a plain entry and -1 for the
     * entries scanned when resuming. Column 3 indexes activeSprites, whose debugDraw marks the
     * entry as cleared. Column 4 is the entry's label id.
     */
    public static final int[][] slotTable;
    public static final int[][] KART_SHAPES;
    public static final int[][] DEFEND_TABLE;
    public static final int[][] auxTable;
    /**
     * Uses the same layout as slotTable, except that column 2 holds a challenge type from 0 to 3
     * matched by commands 532 to 535.
     */
    public static final int[][] challengeTable;
    private static final String[] PALETTE_NAMES;
    public static final int MAX_ROWS;
    public static final int MAX_COLUMNS;
    public static final boolean[] solidFlags;

    private static AnimatedSprite activeMenu;
    private static AnimatedSprite[] checkpointCount;
    private static AnimatedSprite barSprite;
    private static int[] pageOffsets;
    private static int entryType;
    public static int viewWidth;
    public static int viewHeight;
    public static int ceilX;
    public static int maxIndex;
    public static int maxSectionValue;
    public static AnimatedSprite[] activeUnits;
    public static int startTick;
    public static int cameraX;
    public static int flagBits;
    public static int gameMode;
    public static boolean soundOn;
    public static boolean paused;
    public static int hardMode;
    public static int streak;
    public static int selectedOption;
    public static int hudHeight;
    public static int cameraMarginX;
    public static AnimatedSprite[] activeSprites;
    public static int mapOffsetX;
    public static int challengeIndex;
    public static int challengeBase;
    public static AnimatedSprite[] enemyTemplates;
    public static int cursorMax;
    public static int lastSlot;
    public static int lastEquipped;
    public static int coins;
    public static int animSpeed;
    public static int itemIndex;
    public static int screenId;
    public static int mapBottom;
    public static Vector entries;
    public static int sectionStart;
    public static int pendingItem;
    public static int currentNode;
    public static int equippedItem;
    public static boolean helpShown;
    public static Image backBuffer;
    public static int[] pendingPath;

    public boolean dirty;
    public boolean isMoving;
    public int anchorY;
    public int[] cellCounts;
    private short mapHeight2;
    private String label;
    private short pendingScreen;
    public int fuel;
    public int rating;
    public int[] acceleration;
    public int alternateAnim;
    public int focusIndex;
    public int bonusPoints2;
    public String[] lines;
    public int angle;
    public int accelScaleX;
    public boolean debugDraw;

    // --- Values the key table has to hold for the menus to be built ---
    public static int KEY_A = 37456;
    public static int KEY_C = 40011;
    public static int KEY_F = 40011;
    public static int KEY_H = 9271;

    /**
     * Every builder returns without touching the menu when its key value is not in the expected
     * slot of Keys.constants.
     */
    public void buildPauseMenu() {
        if (KEY_C != Keys.constants[2]) {
            return;
        }
        setEnd(33, 0);
        setStart(34, 504);
        setEdgeValues(42, -1, 0);
        addPoint(43, 504);
        addPoint(45, 17);
        addPoint(30, 2);
        addPoint(87, 3);
        // In mode 2 the extra option appears when bit 0x80 is set or the low nibble is not 1. So
        // 0x01 hides it, while 0x81 and 0x03 show it.
        if (gameMode == 2) {
            boolean highFlag = (flagBits & 0x80) != 0;
            boolean singleMode = (flagBits & 0xf) == 1;
            if (highFlag || !singleMode) {
                addPoint(296, 549);
            }
        }
        addPoint(44, 548);
        clearCommands();
    }

    public void buildMainMenu() {
        if (KEY_A != Keys.constants[0]) {
            return;
        }
        // This is read before any point is added, so the whole menu sees one consistent value.
        boolean offerRegistration = GameRoomTask.hasStoredNickname && !helpShown;
        setEnd(33, 0);
        setStart(31, 6);
        setEdgeValues(-1, -1, 4100);
        addPoint(2, 531);
        addPoint(85, 530);
        addPoint(86, 22);
        addPoint(30, 2);
        if (MainGameCanvas.catalogUrl != null) {
            addPoint(3, 12);
        }
        addPoint(87, 3);
        if (offerRegistration) {
            addPoint(1001, 43);
        }
        addPoint(31, 6);
        clearCommands();
    }

    public void buildLevelMenu() {
        if (KEY_A != Keys.constants[0]) {
            return;
        }
        // Bonus types 1 to 6 each pick an end value. Any other type leaves the end unset.
        int bonusTypeAtLevel = bonusTypeAtLevel();
        if (bonusTypeAtLevel != 3) {
            if (bonusTypeAtLevel != 1 && bonusTypeAtLevel != 5) {
                if (bonusTypeAtLevel == 4 || bonusTypeAtLevel == 2 || bonusTypeAtLevel == 6) {
                    setEnd(33, 546);
                }
            } else {
                setEnd(33, 526);
            }
        } else {
            setEnd(33, 525);
        }
        setStart(1000, 500);
        int i = -1;
        // The edge value comes from column 2 only on kind-2 rows. Every other row passes -1.
        if (slotTable[currentNode][0] == 2) {
            i = slotTable[currentNode][2];
        }
        setEdgeValues(-1, i, 0);
        clearCommands();
    }

    public void buildRewardMenu() {
        if (KEY_C != Keys.constants[2]) {
            return;
        }
        setEnd(33, 0);
        setStart(34, 0);
        int itemCount = getItemCount();
        setEdgeValues(itemCount, -1, 8192);
        if (checkNodesCleared()) {
            addPoint(1007, getCompletionPercent() >= 100 ? 20 : 523);
            addPoint(1008, 524);
            if (getCompletionRate(1) == 100 && getMaxSectionValue() == 2) {
                addPoint(1009, 524);
            }
            addPoint(165, 527);
            // The purchase option is offered only when coins reach the item level. Item count 57
            // swaps its label.
            if (coins >= getItemLevel()) {
                if (itemCount != 57) {
                    addPoint(166, 526);
                } else {
                    addPoint(18, 526);
                }
            }
        } else {
            // When nodes are not cleared, the menu shrinks to one point, and this second setEnd
            // replaces the earlier one.
            addPoint(22, 500);
            setEnd(1000, 500);
        }
        clearCommands();
    }

    public void buildTrophyMenu() {
        if (KEY_F != Keys.constants[5]) {
            return;
        }
        setEnd(33, 0);
        setStart(34, 18);
        // Labels are added one per plain entry of the current section, in table order. The section
        // ends at the next kind-3 row. The count is recomputed on every pass, and the loop exits
        // once position passes it. An empty section therefore gets only the edge values.
        int position = 1;
        while (true) {
            // number of plain entries in the current section
            int count = 0;
            for (int index = sectionStart + 1; index < slotTable.length; index++) {
                if (slotTable[index][0] == 0 && slotTable[index][2] == 0) {
                    count++;
                } else if (slotTable[index][0] == 3) {
                    break;
                }
            }
            if (position > count) {
                setEdgeValues(getItemCount(), -1, 8192);
                clearCommands();
                return;
            }
            int seen = 0;
            int labelId = -1;
            for (int index = sectionStart + 1; index < slotTable.length; index++) {
                if (slotTable[index][0] == 0 && slotTable[index][2] == 0) {
                    if (++seen == position) {
                        labelId = slotTable[index][4];
                        break;
                    }
                } else if (slotTable[index][0] == 3) {
                    break;
                }
            }
            position++;
            addPoint(labelId, 528);
        }
    }

    /**
     * The checks are separate ifs, not else-ifs, so a command rewritten by an earlier block
     * (506/511 to 555, 563 to 562) is still handled by the later blocks. Keep that order.
     */
    public void handleCommand(int command) {
        if (KEY_A != Keys.constants[0]) {
            return;
        }
        if (command == 501) {
            MainGameCanvas.setGameState(6);
        }
        if (command == 502) {
            MainGameCanvas.closeScreen(3);
            MainGameCanvas.exitRequested = false;
        }
        if (command == 504) {
            MainGameCanvas.closeScreen(0);
            MainGameCanvas.stopSound();
        }
        if (command == 503) {
            MainGameCanvas.gameScreen.startBattle();
            MainGameCanvas.closeScreen(0);
        }
        if (command == 548 || command == 549) {
            if (screenId != 12 && screenId != 13 && screenId != 14) {
                changeScreen(10);
            } else {
                MainGameCanvas.closeScreen(0);
                MainGameCanvas.gameScreen.endTurn(false);
            }
        }
        if (command == 505) {
            currentNode = sectionStart;
            mapOffsetX = MainGameCanvas.gameScreen.fuel;
            MainGameCanvas.setTimerActive(true);
            // accelScaleX still holds the previous command here, because it is only assigned at
            // the end of this method. So 548 followed by 505 passes true.
            MainGameCanvas.gameScreen.endTurn(accelScaleX == 548 || anchorY == 5);
        }
        if (command == 506 || command == 511) {
            // The flag is cleared first so that 511 always leaves it off and only 506 turns it on.
            MainGameCanvas.cheatsOn = false;
            if (command == 506) {
                MainGameCanvas.cheatsOn = true;
                MainGameCanvas.playSound(0, 1, true);
            }
            MainGameCanvas.instance.saveGame();
            // After the save, 506 and 511 carry on as 555. accelScaleX then records 555, not the
            // original command.
            command = 555;
        }
        if (command == 555) {
            if (!MainGameCanvas.demoMode) {
                if (GameRoomTask.operatorType != 0) {
                    GameRoomTask.startNewCycle();
                } else {
                    changeScreen(0);
                }
            } else {
                helpShown = true;
                changeScreen(531);
            }
        }
        if (command == 507) {
            String[] languages = {"EN", "DE", "ES", "FR", "IT"};
            // bonusPoints2 must be 0 to 4. Any other value throws ArrayIndexOutOfBoundsException.
            MainGameCanvas.language = languages[bonusPoints2];
            MainGameCanvas.loadTextData(MainGameCanvas.language, MainGameCanvas.menuOrder);
            GameRoomTask.init(MainGameCanvas.platform, languages[bonusPoints2]);
            MainGameCanvas.instance.saveGame();
            if (MainGameCanvas.splashIndex != -1) {
                changeScreen(2);
            } else {
                MainGameCanvas.setGameState(7);
            }
        }
        if (command == 508) {
            MainGameCanvas.platform.openUrl(MainGameCanvas.catalogUrl);
            changeScreen(0);
        }
        if (command == 531) {
            gameMode = 1;
            // last cleared entry before the first one not yet cleared
            int lastCleared = 0;
            for (int index = 0; index < slotTable.length; index++) {
                if (slotTable[index][0] == 0 && slotTable[index][2] == -1) {
                    if (!activeSprites[slotTable[index][3]].debugDraw) {
                        break;
                    }
                    lastCleared = index;
                }
            }
            // section header after it, else the one before it
            int header = lastCleared;
            while (header < slotTable.length && slotTable[header][0] != 3) {
                header++;
            }
            // If no header follows, search backwards. If none precedes either, header ends at -1
            // and first becomes 0.
            if (header >= slotTable.length) {
                header = lastCleared;
                while (header >= 0 && slotTable[header][0] != 3) {
                    header--;
                }
            }
            int first = header + 1;
            int last = first;
            for (int index = first; index < slotTable.length && slotTable[index][0] == 0 && slotTable[index][2] == 0; index++) {
                last = index;
            }
            // Resume after lastSlot only if that stays inside the run of plain entries. For
            // example, with the header at 4, plain entries 5 to 8 and lastSlot 6, the cursor
            // starts at 7.
            if (lastSlot + 1 > first && lastSlot + 1 <= last) {
                first = lastSlot + 1;
            }
            cursorMax = first;
            if (getLaunchState() == 0) {
                MainGameCanvas.gameScreen = new AnimatedSprite(1, currentEntryParam());
                MainGameCanvas.quickStart = true;
                MainGameCanvas.setGameState(2);
            }
        }
        if (command == 530) {
            gameMode = 2;
            changeScreen((currentNode == 0 && sectionStart == 0) ? 526 : 18);
        }
        if (command == 550) {
            if (MainGameCanvas.tutorialSeen) {
                changeScreen(34);
                MainGameCanvas.tutorialSeen = false;
            } else {
                changeScreen(37);
            }
        }
        if (command == 542) {
            // The item price is charged against the equipped item. angle hands its value to
            // pendingItem and savedLevel, then is reset to -1.
            coins -= acceleration[equippedItem];
            mapOffsetX *= 0;
            pendingItem = angle;
            MainGameCanvas.savedLevel = angle;
            angle = -1;
            MainGameCanvas.instance.saveGame();
            changeScreen(37);
        }
        if (command == 543) {
            angle = alternateAnim;
            // The purchase screen opens only when the price is at most the coin count. Otherwise
            // the other screen opens.
            changeScreen(acceleration[equippedItem] <= coins ? 38 : 39);
        }
        if (command == 540) {
            MainGameCanvas.initSlots();
            changeScreen(36);
        }
        if (command == 541) {
            MainGameCanvas.releaseSlots();
            changeScreen(35);
        }
        if (command == 538) {
            focusIndex = alternateAnim;
            // focusIndex is updated even when the flag is off, but nothing is equipped or saved in
            // that case.
            if (solidFlags[focusIndex]) {
                equippedItem = focusIndex;
                lastEquipped = focusIndex;
                pendingItem = -1;
                MainGameCanvas.instance.saveGame();
                changeScreen(36);
            }
        }
        if (command == 513) {
            if (MainGameCanvas.demoMode) {
                gameMode = 2;
                currentNode = findGateIndex(0, true);
            }
            // When both demoMode and anchorY == 0 hold, this later assignment wins.
            if (anchorY == 0) {
                gameMode = 2;
                currentNode = findGateIndex(alternateAnim, true);
            }
            if (getLaunchState() == 0) {
                MainGameCanvas.gameScreen = new AnimatedSprite(2, currentEntryParam());
                MainGameCanvas.setGameState(2);
            }
        }
        if (command == 523 || command == 525 || command == 526 || command == 528 || command == 529) {
            gameMode = 2;
            if (command == 523) {
                // first entry of the section not yet cleared
                int node = -1;
                for (int index = sectionStart + 1; index < slotTable.length; index++) {
                    if (slotTable[index][0] == 0 && slotTable[index][2] == 0) {
                        if (!activeSprites[slotTable[index][3]].debugDraw) {
                            node = index;
                            break;
                        }
                    } else if (slotTable[index][0] == 3) {
                        break;
                    }
                }
                currentNode = node;
            } else if (command == 526) {
                currentNode = findGateIndex(-1, false);
            } else if (command == 525) {
                currentNode = findNextUnit();
            } else if (command == 528) {
                // bonusPoints2 is zero-based, so 0 selects the first plain entry of the section.
                int wanted = bonusPoints2 + 1;
                int count = 0;
                int node = -1;
                for (int index = sectionStart + 1; index < slotTable.length; index++) {
                    if (slotTable[index][0] == 0 && slotTable[index][2] == 0) {
                        if (++count == wanted) {
                            node = index;
                            break;
                        }
                    } else if (slotTable[index][0] == 3) {
                        break;
                    }
                }
                currentNode = node;
            } else {
                currentNode = findPrecedingSection(bonusPoints2 + 1);
            }
            if (getLaunchState() == 0) {
                MainGameCanvas.gameScreen = new AnimatedSprite(2, currentEntryParam());
                // entryType is set only on launch, and command 546 reads it afterwards.
                entryType = currentItemWidth();
                MainGameCanvas.quickStart = entryType != 1 && entryType != 0;
                MainGameCanvas.setGameState(2);
            } else if (getLaunchState() != 1 && getLaunchState() == 2) {
                changeScreen(19);
            }
        }
        if (command == 524) {
            selectedOption = bonusPoints2;
            if (!paused) {
                // The nested call sets accelScaleX to 525, but this outer call overwrites it with
                // 524 at the end.
                handleCommand(525);
            } else {
                changeScreen(21);
            }
        }
        if (command == 545) {
            if (screenId == 12) {
                if (gameMode != 1) {
                    if (gameMode != 3) {
                        int currentItemWidth = currentItemWidth();
                        if (currentItemWidth != 2) {
                            if (currentItemWidth == 0 || currentItemWidth == 1) {
                                handleCommand(546);
                            } else {
                                if (currentNode == findSectionIndex(countSectionsOfType()) && currentStage() != 15) {
                                    changeScreen(27);
                                } else {
                                    changeScreen(546);
                                }
                            }
                        } else {
                            changeScreen(26);
                        }
                    } else {
                        changeScreen(32);
                    }
                } else {
                    changeScreen(28);
                }
            } else if (screenId != 13) {
                if (screenId == 14) {
                    changeScreen(currentTemplate().focusIndex != 6 ? 30 : 31);
                } else {
                    switch (gameMode) {
                        case 1:
                            changeScreen(0);
                            break;
                        case 2:
                            changeScreen(18);
                            break;
                        case 3:
                            changeScreen(22);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                changeScreen(gameMode == 3 ? 33 : 29);
            }
        }
        if (command == 546) {
            switch (gameMode) {
                case 1:
                    changeScreen(0);
                    break;
                case 2:
                    if (screenId == 12) {
                        if (nextBonusLevel() == -1) {
                            // Entry types 3 to 6 may continue to the next unit or to screen 21.
                            // Any other type returns to screen 18.
                            if (entryType != 3 && entryType != 5 && entryType != 4 && entryType != 6) {
                                changeScreen(18);
                                break;
                            }
                            if (!paused) {
                                if (findNextUnit() != -1) {
                                    changeScreen(525);
                                    break;
                                }
                                changeScreen(18);
                                break;
                            }
                            changeScreen(21);
                            break;
                        }
                        currentNode = nextBonusLevel();
                        changeScreen(19);
                        break;
                    }
                    if (currentNode == 0 && sectionStart == 0) {
                        changeScreen(0);
                        break;
                    }
                    changeScreen(18);
                    break;
                case 3:
                    changeScreen(22);
                    break;
                default:
                    break;
            }
        }
        if (command == 527) {
            changeScreen(35);
        }
        if (command == 532 || command == 533 || command == 534 || command == 535 || command == 536) {
            gameMode = 3;
            // The labeled block lets 536, which has no challenge type, skip the search.
            // challengeIndex is then left as it was, but the launch below still runs.
            search: {
                int wanted;
                int type;
                switch (command) {
                    case 532:
                        wanted = 1;
                        type = 0;
                        break;
                    case 533:
                        type = 1;
                        wanted = 1;
                        break;
                    case 534:
                        type = 2;
                        wanted = bonusPoints2 + 1;
                        break;
                    case 535:
                        wanted = bonusPoints2 + 1;
                        type = 3;
                        break;
                    default:
                        break search;
                }
                int count = 0;
                int found = -1;
                // The scan starts just after challengeBase and stops at the next kind-3 row.
                // challengeIndex becomes -1 when no match of the type is found.
                for (int index = challengeBase + 1; index < challengeTable.length; index++) {
                    if (challengeTable[index][0] == 0 && challengeTable[index][2] == type) {
                        if (++count == wanted) {
                            found = index;
                            break;
                        }
                    } else if (challengeTable[index][0] == 3) {
                        break;
                    }
                }
                challengeIndex = found;
            }
            if (getLaunchState() == 0) {
                MainGameCanvas.gameScreen = new AnimatedSprite(3, currentEntryParam());
                MainGameCanvas.quickStart = true;
                MainGameCanvas.setGameState(2);
            }
        }
        if (command == 547) {
            for (int index = 0; index < enemyTemplates.length; index++) {
                // Empty template slots are skipped here.
                if (enemyTemplates[index] != null) {
                    enemyTemplates[index].anchorY = 0;
                }
            }
            MainGameCanvas.instance.saveGame();
            changeScreen(25);
        }
        if (command == 509) {
            // All progress fields are reset before the save, so the saved game holds only the
            // reset values.
            for (int index = 0; index < activeSprites.length; index++) {
                if (activeSprites[index] != null) {
                    activeSprites[index].debugDraw = false;
                }
            }
            currentNode = 0;
            sectionStart = 0;
            coins = 0;
            mapOffsetX = 0;
            streak = 0;
            lastEquipped = 0;
            equippedItem = 0;
            pendingItem = -1;
            for (int index = 0; index < solidFlags.length; index++) {
                solidFlags[index] = false;
            }
            // This loop assumes every enemyTemplates slot is filled.
            for (int index = 0; index < enemyTemplates.length; index++) {
                enemyTemplates[index].debugDraw = false;
                enemyTemplates[index].anchorY = 0;
            }
            challengeIndex = 0;
            challengeBase = 0;
            paused = false;
            MainGameCanvas.instance.saveGame();
            changeScreen(0);
        }
        if (command == 552) {
            GameRoomTask.startRecommendGames();
        }
        if (command == 557) {
            GameRoomTask.startScoreSubmit();
        }
        if (command == 556) {
            helpShown = true;
            changeScreen(0);
        }
        if (command == 553) {
            helpShown = false;
            changeScreen(0);
        }
        if (command == 554) {
            rating = bonusPoints2;
            GameRoomTask.startRateGame(rating);
        }
        if (command == 559) {
            GameRoomTask.startHighScoreFetch();
        }
        if (command == 560) {
            GameRoomTask.openGameLobby();
        }
        if (command == 564) {
            changeScreen(GameRoomTask.operatorType != 2 ? 55 : 48);
        }
        if (command == 561) {
            GameRoomTask.startRegisterUser();
        }
        int next;
        if (command == 563) {
            // The pending score is copied and flagged for sync, then handling continues as 562,
            // which returns to the saved screen.
            GameRoomTask.localScore = GameRoomTask.scoreToSubmit;
            GameRoomTask.pendingSync = true;
            next = 562;
            MainGameCanvas.instance.saveGame();
        } else {
            next = command;
        }
        if (next == 562) {
            changeScreen(MainGameCanvas.savedScreen);
        }
        if (next == 522) {
            changeScreen(MainGameCanvas.lastScreen);
        }
        if (next == 565) {
            MainGameCanvas.closeScreen(0);
        }
        // Records the handled command, which command 505 reads on a later call.
        this.accelScaleX = command;
    }

    public void buildBonusMenu() {
        if (KEY_H != Keys.constants[7]) {
            return;
        }
        setEnd(33, 0);
        setStart(34, 0);
        int selectedSection = getSelectedSection();
        setEdgeValues(selectedSection, -1, 8192);
        // seekSection moves sectionStart. Each query is bracketed by a save and restore, so
        // sectionStart is unchanged when the method returns.
        int savedStart = sectionStart;
        seekSection(getSelectedSection());
        boolean checkNodesCleared = checkNodesCleared();
        sectionStart = savedStart;
        if (checkNodesCleared) {
            boolean nothingOffered = true;
            savedStart = sectionStart;
            seekSection(selectedSection);
            boolean complete = getCompletionRate(getMaxSectionValue()) == 100;
            sectionStart = savedStart;
            if (complete) {
                addPoint(154, 532);
                addPoint(153, 533);
                addPoint(152, 23);
                nothingOffered = false;
            }
            savedStart = sectionStart;
            seekSection(selectedSection);
            boolean clearedGate = false;
            for (int index = sectionStart + 1; index < slotTable.length; index++) {
                if (slotTable[index][0] == 0 && slotTable[index][2] == -1 && activeSprites[slotTable[index][3]].debugDraw) {
                    clearedGate = true;
                    break;
                }
            }
            sectionStart = savedStart;
            if (clearedGate) {
                addPoint(12, 24);
                nothingOffered = false;
            }
            // The closing option is added only if at least one option was offered. Otherwise the
            // menu falls back to the single point and end used when nodes are not cleared.
            if (!nothingOffered) {
                addPoint(13, 25);
            } else {
                addPoint(22, 500);
                setEnd(1000, 500);
            }
        } else {
            addPoint(22, 500);
            setEnd(1000, 500);
        }
        clearCommands();
    }
}
