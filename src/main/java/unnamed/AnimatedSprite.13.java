package unnamed;
import java.util.Vector;

/**
 * Holds one unit's tuning values and per-slot collision state, plus static game-wide state shared
 * by all instances.
 */
public class AnimatedSprite {

    public static final int[][] slotTable;
    public static final int[][] DEFEND_TABLE;

    private static AnimatedSprite activeConfig;
    private static AnimatedSprite barSprite;
    private static int[] scratchBuffer;

    private static int lastTick;
    private static int frameCounter;

    public static int ceilX;
    public static int maxIndex;
    public static AnimatedSprite[] activeUnits;
    public static int startTick;
    public static int flagBits;
    public static boolean paused;
    public static int attackStep;
    public static AnimatedSprite[] activeSprites;
    public static Vector messages;
    public static int baseCost;
    public static int displayMode;
    public static String statusText;
    public static int R;
    public boolean flashing;
    public int[] pathPoints;
    public int anchorY;
    public boolean attacking;
    public boolean attackDone;
    public int maxFuel;
    public int spawnLevel;
    public int laneState;

    public boolean clearPending;

    public boolean initialized;
    private short stateCode;
    private int[][] collisionA;
    private int[][] collisionB;
    private boolean[] activeSlots;
    private int[] pointKinds;
    private int frameIndex3;
    private int pointIndex;
    private int rngSeedB;
    public int maxSpeed;
    public String[] labels;

    public int cellHeight;
    public int mapPixelWidth;
    public boolean dirty;
    public int[] cellCounts;
    public int speedLimit;
    public int boostLimit;
    public int cruiseLimit;
    public int charWidth;
    public int baseRate;
    public int gripFactor;
    public int turnFactor;
    public int brakeForce;
    public int bonusPoints2;

    public int gear;
    public String[] lineTexts;

    public boolean compact;
    public int animIndex;
    public int firstLine;
    public int accelScaleY;
    public int accelScaleX;
    public int scrollY;

    public int[][] bounds;
    public boolean debugDraw;

    public static int KEY_A = 37456;

    public static int KEY_C = 40011;

    /**
     * Resets tuning to the defaults, then overrides them from the table that matches laneState;
     * level -1 keeps the defaults for lanes 1, 2, 4 and 5.
     */
    public final void resetStats(int level) {
        // Does nothing unless the key matches the configured value.
        if (KEY_A != GameConfig.checkKeys[0]) {
            return;
        } else {
            this.animIndex = 6;
            this.firstLine = 8;
            this.accelScaleY = 6;
            this.accelScaleX = 8;
            this.gear = 0;
            this.spawnLevel = 0;
            this.attacking = false;
            this.attackDone = false;
            this.baseRate = 50;
            this.speedLimit = 12800;
            this.boostLimit = 14080;
            this.cruiseLimit = 8960;
            this.brakeForce = -1500;
            this.gripFactor = 140;
            this.turnFactor = 40;
            this.bonusPoints2 = 3600;
            this.maxSpeed = 21845;
            // Lane 3 ignores level and is tuned only here; bit 128 of flagBits picks 65536 over
            // 21845, about three times larger.
            if (this.laneState == 3) {
                this.bonusPoints2 = 2000;
                this.turnFactor = 200;
                int scale;
                if ((flagBits & 128) == 0) {
                    scale = 21845;
                } else {
                    scale = 65536;
                }

                this.maxSpeed = scale;
            }

            // Only these lanes read a per-level row, and only when a real level is given.
            if ((this.laneState == 4 || this.laneState == 1 || this.laneState == 2 || this.laneState == 5) && level != -1) {
                int[] stats = null;
                if (this.laneState != 1) {
                    if (this.laneState == 4) {
                        // Lane 4 takes its row from R, not from level, so level only matters for
                        // the bonus table below.
                        stats = getStats(R);
                    } else if (this.laneState == 2 || this.laneState == 5) {
                        // Rows are indexed by level, so lanes 2 and 5 need level in 0..44.
                        stats = (new int[][]{{12800, 14080, 8960, 64, -1500, 200, 160, 4770, 131072}, {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072}, {12800, 14080, 8960, 64, -1500, 90, 160, 2650, 131072}, {12800, 14080, 8960, 64, -1500, 100, 160, 2700, 131072}, {12800, 14080, 8960, 64, -1500, 110, 140, 3170, 131072}, {12800, 14080, 8960, 64, -1500, 105, 140, 3150, 131072}, {12800, 14080, 8960, 64, -1500, 100, 140, 3100, 131072}, {12800, 14080, 8960, 64, -1500, 170, 180, 3500, 131072}, {12800, 14080, 8960, 64, -1500, 180, 180, 3450, 131072}, {12800, 14080, 8960, 64, -1500, 175, 180, 3550, 131072}, {12800, 14080, 8960, 64, -1500, 285, 200, 3500, 196608}, {12800, 14080, 8960, 64, -1500, 300, 200, 3550, 196608}, {12800, 14080, 8960, 64, -1500, 295, 200, 3600, 196608}, {12800, 14080, 8960, 64, -1500, 105, 70, 2700, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072}, {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072}, {12800, 14080, 8960, 64, -1500, 105, 70, 3200, 131072}, {12800, 14080, 8960, 64, -1500, 155, 160, 4300, 131072}, {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072}, {12800, 14080, 8960, 64, -1500, 80, 70, 2950, 131072}, {12800, 14080, 8960, 64, -1500, 155, 160, 4800, 131072}, {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072}, {12800, 14080, 8960, 64, -1500, 175, 200, 4900, 131072}, {12800, 14080, 8960, 64, -1500, 75, 70, 3150, 131072}, {12800, 14080, 8960, 64, -1500, 80, 70, 3280, 131072}, {12800, 14080, 8960, 64, -1500, 95, 70, 3400, 131072}, {12800, 14080, 8960, 64, -1500, 230, 200, 5300, 131072}, {12800, 14080, 8960, 64, -1500, 230, 250, 2800, 131072}, {12800, 14080, 8960, 64, -1500, 240, 250, 2800, 131072}, {12800, 14080, 8960, 64, -1500, 250, 250, 2850, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2700, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2600, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072}, {12800, 14080, 8960, 64, -1500, 125, 160, 4000, 131072}, {12800, 14080, 8960, 64, -1500, 130, 160, 4100, 131072}, {12800, 14080, 8960, 64, -1500, 125, 160, 4250, 131072}, {12800, 14080, 8960, 64, -1500, 140, 140, 4600, 131072}, {12800, 14080, 8960, 64, -1500, 145, 140, 4600, 131072}, {12800, 14080, 8960, 64, -1500, 140, 140, 4550, 131072}, {12800, 14080, 8960, 64, -1500, 145, 180, 4650, 131072}, {12800, 14080, 8960, 64, -1500, 145, 180, 4600, 131072}, {12800, 14080, 8960, 64, -1500, 145, 180, 4550, 131072}, {12800, 14080, 8960, 64, -1500, 148, 200, 4700, 131072}, {12800, 14080, 8960, 64, -1500, 145, 200, 4675, 131072}, {12800, 14080, 8960, 64, -1500, 145, 200, 4650, 131072}})[level];
                    }
                } else {
                    // Lane 1 reads indices up to 11, so getStats must return at least 12 entries
                    // here.
                    stats = getStats(level);
                    this.animIndex = stats[8];
                    this.firstLine = stats[9];
                    this.accelScaleY = stats[10];
                    this.accelScaleX = stats[11];
                }

                // Index 3 of the row is skipped; each row maps 0..2 and 4..7 onto these fields in
                // that order.
                this.speedLimit = stats[0];
                this.boostLimit = stats[1];
                this.cruiseLimit = stats[2];
                this.brakeForce = stats[4];
                this.gripFactor = stats[5];
                this.turnFactor = stats[6];
                this.bonusPoints2 = stats[7];
                // Column 8 of the lane 2/5 table is 131072 or 196608, two or three times the 65536
                // that lane 4 gets.
                if (this.laneState == 2 || this.laneState == 5) {
                    this.maxSpeed = stats[8];
                } else if (this.laneState == 4) {
                    this.maxSpeed = 65536;
                }
            }

            // This runs for lane 4 even when level is -1, so callers must pass a level in 0..23
            // for that lane.
            if (this.laneState == 4) {
                int[] bonus = (new int[][]{{350, 500, 5000, 1000, 262144}, {300, 450, 5000, 1000, 196608}, {600, 650, 5000, 1000, 196608}, {350, 500, 5000, 1000, 262144}, {400, 600, 5000, 1000, 262144}, {600, 650, 5000, 1000, 196608}, {400, 500, 5000, 1000, 262144}, {450, 650, 5000, 1000, 262144}, {750, 800, 5000, 1000, 196608}, {9000, 1400, 6000, 1000, 262144}, {1100, 1150, 6000, 1000, 262144}, {1150, 1100, 6000, 1000, 262144}, {500, 600, 5000, 1000, 262144}, {550, 650, 5000, 1000, 196608}, {550, 650, 4000, 1000, 262144}, {600, 750, 4000, 1000, 196608}, {550, 700, 5000, 1000, 262144}, {600, 750, 5000, 1000, 196608}, {550, 750, 5000, 1000, 262144}, {600, 750, 5000, 1000, 196608}, {900, 1100, 3000, 1000, 196608}, {1000, 1100, 3000, 1000, 196608}, {1300, 1400, 2000, 1000, 196608}, {1600, 1700, 2000, 1000, 196608}})[level];
                Combatant.baseBonus = bonus[0];
                Combatant.maxBonus = bonus[1];
                Combatant.bonusTime = bonus[2];
                Combatant.bonusStep = bonus[3];
                Combatant.bonusScale = bonus[4];
                // The lane 4 bonus adds to bonusPoints2 before anchorY and maxFuel are derived
                // from it.
                this.bonusPoints2 += Combatant.baseBonus;
                this.anchorY = this.bonusPoints2;
            }

            this.anchorY = this.bonusPoints2;
            // Example: bonusPoints2 3600 gives maxFuel 5040 at 140%, or 5400 when bit 128 of
            // flagBits is set.
            int percent = (flagBits & 128) == 0 ? 140 : 150;
            this.maxFuel = this.bonusPoints2 * percent / 100;
            if (this.compact) {
                this.cellHeight = -1;
            }

            if (this.clearPending) {
                this.scrollY = -1;
                this.mapPixelWidth = -1;
            }

            // Slot state is rebuilt only for initialized units; each reset allocates new arrays,
            // so no earlier slot data carries over.
            if (this.initialized) {
                this.frameIndex3 = GameEngine.randomInt();
                this.rngSeedB = GameEngine.randomInt();
                this.pathPoints = new int[2];
                this.cellCounts = new int[2];
                this.collisionA = new int[20][2];
                this.collisionB = new int[20][2];
                this.bounds = new int[20][3];
                this.pointKinds = new int[20];
                this.activeSlots = new boolean[20];
                this.pointIndex = 0;

                // All 20 slots start with -1 in both collision entries and marked inactive.
                for (int slot = 0; slot < 20; ++slot) {
                    this.collisionA[slot][0] = -1;
                    this.collisionB[slot][0] = -1;
                    this.collisionA[slot][1] = -1;
                    this.collisionB[slot][1] = -1;
                    this.activeSlots[slot] = false;
                }

                this.dirty = false;
            }

            this.debugDraw = false;
        }
    }

    /**
     * Maps a message id to the id to show; 999 means the text is already in statusText. Returns 0
     * when the key check fails, and unlisted ids come back unchanged.
     */
    public int resolveMessage(int id) {
        // Does nothing unless the key matches the configured value.
        if (KEY_C != GameConfig.checkKeys[2]) {
            return 0;
        } else {
            // Ids that build their text here end up as 999 with the text in statusText.
            label161:
            {
                StringBuffer text;
                if (id == 1007) {
                    text = (new StringBuffer()).append(GameEngine.getString(162)).append(" (").append(totalPercent()).append("%)");
                } else if (id == 1008) {
                    text = (new StringBuffer()).append(GameEngine.getString(163)).append(" 1").append(" (").append(percentFor(1)).append("%)");
                } else if (id == 1009) {
                    text = (new StringBuffer()).append(GameEngine.getString(163)).append(" 2").append(" (").append(percentFor(2)).append("%)");
                } else if (id == 1017) {
                    // 1017 reads the current template's points; 1018 and 1019 read them from the
                    // sprite that column 3 of the level's slotTable row points to.
                    text = (new StringBuffer()).append(GameEngine.getString(308)).append("\n").append(GameEngine.getString(309)).append("\n").append("$").append(currentTemplate().bonusPoints2);
                } else if (id == 1018) {
                    int spriteIndex = slotTable[slotForLevel(currentLevel())][3];
                    int points = activeSprites[spriteIndex].bonusPoints2;
                    text = (new StringBuffer()).append(GameEngine.getString(308)).append("\n").append(GameEngine.getString(309)).append("\n").append("$").append(points);
                } else if (id == 1019) {
                    int spriteIndex = slotTable[slotForLevel(currentLevel())][3];
                    int points = activeSprites[spriteIndex].bonusPoints2;
                    text = (new StringBuffer()).append(GameEngine.getString(309)).append("\n").append("$").append(points);
                } else if (id == 1010) {
                    text = (new StringBuffer()).append("1 ").append(GameEngine.getString(16));
                } else if (id == 1011) {
                    text = (new StringBuffer()).append("2 ").append(GameEngine.getString(17));
                } else if (id == 1012) {
                    text = (new StringBuffer()).append("3 ").append(GameEngine.getString(17));
                } else if (id == 1014 || id == 1016) {
                    text = (new StringBuffer()).append(GameEngine.getString(14)).append(" ").append(GameEngine.formatNumber(baseCost, true, true)).append("\n").append(GameEngine.getString(15)).append(" ").append(GameEngine.formatNumber(displayMode, true, true)).append("\n");
                } else if (id == 1013) {
                    String separator;
                    // French text puts a no-break space before the colon so the colon never wraps
                    // onto its own line.
                    if (GameEngine.language.equals("FR")) {
                        separator = "\u00a0: ";
                    } else {
                        separator = ": ";
                    }

                    statusText = (new StringBuffer()).append(GameEngine.getString(154)).append("\n").append(GameEngine.formatNumber(statValue(1, 0), true, true)).append("\n").toString();
                    statusText = (new StringBuffer()).append(statusText).append("\n").append(GameEngine.getString(153)).append("\n").append(GameEngine.formatNumber(statValue(1, 1), true, true)).append("\n").toString();
                    statusText = (new StringBuffer()).append(statusText).append("\n").append(GameEngine.getString(152)).append("\n").toString();

                    // Entries are numbered from 1 through entryCount inclusive.
                    for (int entry = 1; entry <= entryCount(); ++entry) {
                        statusText = (new StringBuffer()).append(statusText).append(GameEngine.getString(entryLabelId(entry))).append(separator).append(GameEngine.formatNumber(statValue(entry, 2), true, true)).append("\n").toString();
                    }

                    text = (new StringBuffer()).append(statusText).append("\n").append(GameEngine.getString(12)).append("\n").append("1 ").append(GameEngine.getString(16)).append(separator).append(GameEngine.formatNumber(statValue(1, 3), true, true)).append("\n").append("2 ").append(GameEngine.getString(17)).append(separator).append(GameEngine.formatNumber(statValue(2, 3), true, true)).append("\n").append("3 ").append(GameEngine.getString(17)).append(separator).append(GameEngine.formatNumber(statValue(3, 3), true, true)).append("\n");
                } else {
                    break label161;
                }

                statusText = text.toString();
                // 999 matches none of the checks below, so an id built here is returned as is.
                id = 999;
            }

            // 1020 is handled after the block because the block's else branch breaks out for every
            // id it does not build.
            if (id == 1020) {
                id = 999;
                statusText = (new StringBuffer()).append(GameEngine.getString(109)).append(" ").append(pickSprite(Dialogs.selection, this.charWidth / 2)).toString();
            }

            // When Dialogs.mode is not 1, 2 or 3, ids 1001 and 1002 are returned unchanged.
            if (id == 1001) {
                if (Dialogs.mode == 2) {
                    id = 98;
                }

                if (Dialogs.mode == 1) {
                    id = 125;
                }

                if (Dialogs.mode == 3) {
                    id = 126;
                }
            }

            if (id == 1002) {
                if (Dialogs.mode == 2) {
                    id = 113;
                }

                if (Dialogs.mode == 1) {
                    id = 145;
                }

                if (Dialogs.mode == 3) {
                    id = 146;
                }
            }

            // In mode 1 this maps to 116; in any other mode the pending dialog text is shown
            // instead.
            if (id == 1003) {
                id = 116;
                if (Dialogs.mode != 1) {
                    id = 999;
                    statusText = Dialogs.pendingText.toString();
                }
            }

            if (id == 1004) {
                id = 127;
                if (Dialogs.mode == 2) {
                    id = 71;
                }
            }

            // Returns at once: a non-empty notice text is shown as 999, otherwise 119, so null and
            // empty text are treated the same.
            if (id == 1005) {
                if (Dialogs.noticeText != null && Dialogs.noticeText.length() > 0) {
                    statusText = Dialogs.noticeText.toString();
                    return 999;
                }

                return 119;
            }

            return id;
        }
    }
}
