package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import com.ixtatec.ff42d.FF42D;
import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
/**
 * One class holds both the shared game state in its static fields and the per-object state in its
 * instance fields. Every static field is shared by all instances, so a change made through one
 * sprite is seen by all of them.
 */
public class AnimatedSprite {
    /**
     * None of these static final fields is initialized where it is declared, so each one must be
     * assigned exactly once during class initialization. The final modifier fixes only the array
     * reference. Any class can still overwrite elements of these public tables, and the change is
     * seen everywhere.
     */
    public static final int[][] PLAYER_CARS;
    public static final int[][] CAREER_TABLE;
    public static final int[][] TRAFFIC_CARS;
    public static final int[][] POLICE_MAP_TRAFFIC_CARS;
    public static final int[][] CHALLENGE_TABLE;
    private static final String[] POLICE_MAP_FILES;
    private static final String[] MAP_FILES;
    private static final int[] CAMERA_PATH_CAPTIONS;
    private static final int[][] TUTORIAL_SCRIPT;
    /**
     * Because these are blank finals and not compile-time constants, other classes read the values
     * at run time instead of copying them in when they are compiled.
     */
    public static final int MIN_MOVE_DIST;
    public static final int MAX_MOVE_DIST;
    public static final int[] carNameIds;
    public static final boolean[] carOwned;
    public int[] velocity;
    public int[][] cornerOffsets;
    /**
     * Private static state is shared by every instance. Until something assigns these fields, the
     * object references are null and the numbers are zero.
     */
    private static AnimatedSprite previewCar;
    private static int paintJobCount;
    private static AnimatedSprite[] particleSprites;
    private static AnimatedSprite menuArrows;
    private static int[] particleOwners;
    private static AnimatedSprite barSprite;
    private static String[] particleNames;
    private static int[] particleModes;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleAccelY;
    private static int[] particlePriorities;
    private static int lastTick;
    private static int cameraCaptionIndex;
    private static int cameraPathY;
    private static int cameraPathIndex;
    private static int lookAheadX;
    private static int cameraPathX;
    private static int cameraPathPoint;
    private static int lookAheadY;
    public static int viewWidth;
    public static int viewHeight;
    public static int stepReachRadius;
    public static int viewTop;
    public static int viewCenterX;
    public static AnimatedSprite nitroSprite;
    public static AnimatedSprite[] nitroFlames;
    public static int startTick;
    public static int finishTime;
    public static int raceFlags;
    public static int flagBits;
    public static int gameMode;
    public static boolean raceHelpSeen;
    public static AnimatedSprite portraitSprite;
    public static boolean collidable;
    public static boolean cheatUsed;
    public static int tutorialRow;
    public static int tutorialStep;
    public static int selectedRaceClass;
    public static int hudHeight;
    public static int cameraMarginX;
    public static AnimatedSprite[] raceTemplates;
    public static boolean arcadeHelpSeen;
    public static int dangerGauge;
    public static boolean menuTransition;
    public static int viewCenterY;
    public static int challengeRow;
    public static int challengeSection;
    public static int cameraMarginY;
    public static AnimatedSprite[] sprites;
    public static int arcadeRow;
    public static int lastArcadeWin;
    public static int equippedPreset;
    public static int money;
    public static int animSpeed;
    public static int messageWidth;
    public static int gameState;
    public static int viewBottom;
    /**
     * Vector locks each call on its own. A sequence of calls, such as checking the size and then
     * removing an element, is not atomic as a whole.
     */
    public static Vector registeredSprites;
    public static int careerSection;
    public static int equippedPaint;
    public static int baseCost;
    public static int careerRow;
    public static int equippedCar;
    public static int displayMode;
    public static int count;
    public static int goalReachRadius;
    public static int cameraCenterX;
    public static int cameraCenterY;
    public static boolean helpShown;
    public static boolean policeAlerted;
    public static boolean cameraLocked;
    public static AnimatedSprite current;
    public static Image minimapImage;
    public static String statusText;
    public static int[] pendingPath;
    public static int baseOffset;
    public static int enterTime;
    public static int scaleY;
    public static int lockedScrollX;
    public static int minimapMarkers;
    public static int minimapY;
    public static int tileHeight;
    public static int scaleFactor;
    public static int tileWidth;
    public static int lockedScrollY;
    public static int minimapX;
    public static int pathOffsetX;
    public static int pathOffsetY;
    /**
     * Instance fields start as false, zero or null until they are assigned.
     */
    public boolean visible;
    public boolean goalReached;
    public int exitCode;
    public boolean navigating;
    public int frameIndex;
    public int animIndex2;
    public boolean wrongWay;
    public int lapsDone;
    public int cycle;
    public boolean flashing;
    public boolean checkpointsCleared;
    public boolean[] flags;
    public boolean isMoving;
    public boolean canAct;
    public boolean dragging;
    public boolean fleeSucceeded;
    /**
     * Java bytes are signed and range from -128 to 127. A stored value such as 200 reads back as
     * -56 unless it is masked with 0xFF.
     */
    public byte[] nextLinks;
    public int[] pathPoints;
    public byte[] prevLinks;
    public byte[] cellFlags;
    public AnimatedSprite[] children;
    public boolean throttleOn;
    public AnimatedSprite arrowSprite;
    public int anchorY;
    public boolean nitroActive;
    public boolean nitroFading;
    public int anchorX;
    public int nitroTopSpeed;
    public int terrainFlags;
    public int frameDelay;
    public int unitKind;
    public AnimatedSprite level;
    public boolean drawn;
    public boolean smokeEnabled;
    public boolean hoodSmokeEnabled;
    public boolean sparksEnabled;
    public boolean skidMarksEnabled;
    public int[] rearVelocity;
    public int[] frontVelocity;
    private Image backgroundImage;
    /**
     * These short fields hold values from -32768 to 32767. Storing 40000 through a cast leaves
     * -25536.
     */
    private short mapWidth;
    private Image spriteImage;
    private short mapBlockRows;
    private short blockCount;
    private short mapFlags;
    private short blockCellsX;
    private short blockCellsY;
    private short blockCellShift;
    private short blockMaskX;
    private short blockMaskY;
    private short objectColumnCount;
    private short objectColumnWidth;
    private short objectRowHeight;
    private short objectColumnShift;
    private byte[] tileData;
    private boolean skidding;
    public int holdTicks;
    private Image headerImage;
    private boolean onRoughGround;
    private String label;
    private int contactIndex;
    private int contactSide;
    private AnimatedSprite[] animations;
    private int[][] skidMarkX;
    private int[][] skidMarkY;
    private boolean[] skidMarkShown;
    private int[] pointKinds;
    private int frameIndex3;
    private int skidMarkIndex;
    private int rngSeedB;
    private AnimatedSprite altSprite;
    private short[] pathOffsets;
    private short[] pathData;
    private byte[] animData;
    private byte[] attributeData;
    private short objectTypeCount;
    private short nameCount;
    public int cellWidth;
    public int maxSpeed;
    public int mapHeight;
    public AnimatedSprite dashSprite;
    public int fuel;
    public int bestTime;
    public boolean canExit;
    public String[] labels;
    public int scrollX;
    public int cellHeight;
    public int mapPixelWidth;
    public short pathCount;
    public short polygonCount;
    public short[] tileNormals;
    public short[] gaugeX;
    public byte[] spriteData;
    public boolean dirty;
    public int[] cellCounts;
    public short[] dataOffset;
    public short[] frameHeight;
    public short[] childIds;
    public short[] frameOffsetY;
    public int[] sideVector;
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
    public int nitroCharges;
    public boolean collided;
    public boolean carContact;
    public int cooldown;
    public boolean finishedRace;
    public int freeHead;
    public String[] lines;
    public UnitAgent[] rivalCars;
    public short[] cellOffsets;
    public UnitAgent[] trafficCars;
    public int hitCount;
    public UnitAgent[] policeCars;
    public AnimatedSprite focusedChild;
    public boolean hitFlag;
    public int actionCount;
    public boolean active;
    public int angle;
    public int animFrame;
    public boolean compact;
    public int animIndex;
    public int firstLine;
    public int accelScaleY;
    public int accelScaleX;
    public int[] bodyPos;
    public int[] frontPoint;
    public int[] cornerPos;
    public int[] deltaBuffer;
    public int centerX;
    public int centerY;
    public int bufferSize;
    public int frameLimit;
    public int scrollY;
    public int culledCount;
    public int attackedThisTurn;
    public boolean animated;
    public int hitSegment;
    public int bottomIndex;
    public int[][] bounds;
    public boolean raceCleared;
    public AnimatedSprite player;
    public boolean cleared;
    /**
     * These keys are public, static and not final, so any class can reassign them, and the new
     * value is used by all readers afterwards.
     */
    public static int KEY_A = 37456;
    public static int KEY_B = 58945;
    public static int KEY_C = 40011;
    public static int KEY_D = 14934;
    public static int KEY_E = 7519;
    /**
     * This key has the same value as KEY_C, so a comparison against either key matches both.
     */
    public static int KEY_F = 40011;
    public static int KEY_G = 13553;
    public static int KEY_H = 9271;

    /**
     * The pages of the menu screens that no builder makes, indexed by screen id. Each row is the
     * screen id, then the page as the builders pack it: left soft key, right soft key, title text,
     * body text, flags, then the entries, each label + command * 10000.
     */
    private static final int[][] SCREEN_PAGES = {
            {1, 33, 5001000, -1, 10, 8192, 5060004, 5110005},
            {2, 33, 34, 30, -1, 0, 5510006, 110007, 80008, 70009},
            {3, 5001000, 34, 87, 19, 2},
            {5, 33, 5020034, 42, -1, 0, 5020043, 20030, 30087, 5050044},
            {6, 33, 34, -1, 11, 8192, 5010004, 5},
            {7, 5001000, 20034, 9, 95, 0},
            {8, 33, 20034, -1, 25, 8192, 5090004, 20005},
            {10, 33, 40034, -1, 23, 8192, 5050004, 40005},
            {11, 33, 5001000, 7, -1, 0, 5070056, 5070057, 5070058, 5070059, 5070060},
            {12, 33, 34, 3, 20, 8192, 5080004, 5},
            {13, 5220033, 5001000, -1, 21, 0},
            {17, 33, 40034, -1, 24, 8192, 5030004, 40005},
            {26, 5460033, 5001000, -1, 1017, 0},
            {27, 5460033, 5001000, -1, 28, 0},
            {28, 5460033, 5001000, -1, 29, 0},
            {29, 5460033, 5001000, -1, 32, 0},
            {30, 5460033, 5001000, -1, 35, 0},
            {31, 5460033, 5001000, -1, 38, 0},
            {32, 5460033, 5001000, -1, 1014, 0},
            {33, 5460033, 5001000, -1, 51, 0},
            {34, 370033, 350034, 55, 39, 2},
            {35, 33, 180034, 165, -1, 8192, 5400054, 5500055},
            {36, 5381000, 5410034, 49, -1, 0},
            {37, 5430033, 350034, 55, -1, 0},
            {38, 33, 370034, -1, 46, 8192, 5420004, 370005},
            {39, 370033, 5001000, -1, 47, 0},
            {40, 33, 250034, -1, 27, 8192, 5470004, 250005},
            {43, 33, 34, 1001, -1, 0, 5590100, 5570101, 5640102, 5520103, 5600104, 450105},
            {44, 5001000, 430034, -1, -1, 64},
            {45, 5610033, 34, 1002, -1, 2048},
            {46, 33, 5560034, -1, 1004, 0, 450105, 5560106},
            {47, 5530033, 5001000, -1, 1020, 0},
            {48, 33, 430034, 102, -1, 1168, 5540134, 5540135, 5540136, 5540137, 5540138},
            {49, 430033, 5001000, -1, 122, 0},
            {51, 430033, 5001000, -1, 117, 0},
            {52, 5001000, 5001000, -1, 108, 2048},
            {53, 450033, 34, -1, 1003, 0},
            {54, 5610107, 5560106, -1, 114, 0},
            {55, 33, 430034, 102, -1, 1168, 5540129, 5540130, 5540131, 5540132, 5540133, 5540134,
                    5540135, 5540136, 5540137, 5540138},
            {56, 33, 5620034, -1, 118, 0, 5570004, 5620005},
            {57, 5620033, 5001000, -1, 1005, 0},
            {58, 5630033, 5001000, -1, 120, 0},
            {59, 430033, 5001000, -1, 128, 0},
            {60, 33, 5560034, -1, 110, 0, 5550107, 5560106},
            {61, 5530033, 5001000, -1, 111, 0},
            {62, 5630033, 5001000, -1, 120, 0}};

    /** A menu: the fixed pages, the paint prices and the car stats of the garage screens. */
    public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh) {
        this(false, false, false, false, false);
        bounds = new int[63][];
        for (int i = 0; i < SCREEN_PAGES.length; i++) {
            int[] page = SCREEN_PAGES[i];
            bounds[page[0]] = new int[page.length - 1];
            System.arraycopy(page, 1, bounds[page[0]], 0, page.length - 1);
        }
        anchorY = -1;
        angle = -1;
        focusIndex = -1;
        cellCounts = new int[]{100, 150, 200, 250, 300};
        bodyPos = new int[]{40, 50, 60, 55, 60, 45, 70, 55, 65, 85, 75, 80, 95, 90, 70};
    }

    /**
     * Read by the race HUD (frames 7, 10 and 13, each plus rollFlip of its value) and by the finish
     * time bonus (times 9 minus their sum); nothing writes them, so they stay 0.
     */
    public int flags2A, flags2B, flags2C;

    /**
     * The tuning row of a preset: steering rate, boost limit, steering limit, (unused), reverse
     * limit, acceleration, braking, top speed, then the body and front force scales.
     */
    private static int[] getStats(int level) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return null;
        }
        int[] base = {12800, 14080, 8960, 64, -1500, 140, 40, 3600, 6, 8, 6, 8};
        int[] row = new int[base.length];
        System.arraycopy(base, 0, row, 0, base.length);
        // Higher presets are faster: 200 more top speed per preset, iso presets 6 to 11 as 0 to 5.
        row[7] += level % 6 * 200;
        return row;
    }

    /** The race row that a briefing page at the given row leads to: the next race entry. */
    private static int nextRaceRow(int row) {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return 0;
        }
        while (row < CAREER_TABLE.length - 1 && CAREER_TABLE[row][0] != 0) {
            row++;
        }
        return row;
    }

    /** At GO the race clock starts again, so the countdown is not counted in the race time. */
    private static void restartRaceClock() {
        if (KEY_C != IntegrityCheck.constants[2]) {
            return;
        }
        recordStartTime();
    }

    /** A race starts with the free camera off, so the keys drive the car. */
    private static void unlockCamera() {
        if (KEY_D != IntegrityCheck.constants[3]) {
            return;
        }
        cameraLocked = false;
    }

    /** The heading, from the rear point bodyPos to the front point frontPoint, scaled to 256. */
    private void updateVelocity() {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return;
        }
        FF42D.copyVec(velocity, frontPoint);
        FF42D.subVec(velocity, bodyPos);
        FF42D.normalize(velocity);
    }

    /**
     * Ends an update: the heading follows the two integrated points again, and while the car skids
     * one trail segment per rear and front emitter is laid, from where it was before this update
     * to where it is now, in the ring of 20 rows that draw shows.
     */
    private void finishUpdate() {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return;
        }
        updateDirection();
        if (skidMarksEnabled && skidding && !drawn) {
            int kind = (terrainFlags & 4) != 0 ? 4 : ((terrainFlags & 2) != 0 ? 2 : 1);
            setSkidMark(deltaBuffer[10], deltaBuffer[11], cornerPos[10], cornerPos[11], 0, kind);
            setSkidMark(deltaBuffer[8], deltaBuffer[9], cornerPos[8], cornerPos[9], 1, kind);
            skidMarkIndex = (skidMarkIndex + 2) % 20;
            culledCount = MainGameCanvas.getFrameCount();
        }
    }

    static {
        // The career. Row kinds: 0 a race, 2 a page shown before or after a race, 3 a section
        // header. A race row holds its flags (track number, 0x80 for the police maps), its class
        // (-1 gate race, 0 plain, 1 cup), its template, its name and its two portraits. A page
        // holds its type, its text and its portraits; a header its title and its price. The result
        // flow takes race types 3 to 6 for cup races, so plain races are lap races (type 2) and
        // gate races types 0 and 1; every section has a cup.
        CAREER_TABLE = new int[][]{
                {0, 0x01, -1, 0, 171, 0x21},
                {3, 167, 300, 0, 0, 0},
                {0, 0x81, 0, 1, 172, 0x31},
                {0, 0x01, 0, 8, 189, 0x21},
                {2, 3, 211, 0x34, 0, 0},
                {0, 0x02, 1, 3, 174, 0x41},
                {2, 4, 212, 0xf5, 0, 0},
                {2, 1, 213, 0x07, 0, 0},
                {0, 0x01, -1, 9, 170, 0x61},
                {3, 168, 600, 0, 0, 0},
                {0, 0x82, 0, 10, 194, 0x11},
                {0, 0x01, 0, 7, 195, 0x21},
                {2, 3, 240, 0x34, 0, 0},
                {0, 0x01, 1, 2, 173, 0x21},
                {0, 0x82, 1, 5, 176, 0x11},
                {0, 0x01, 1, 4, 175, 0x51},
                {2, 4, 241, 0xf5, 0, 0},
                {0, 0x02, -1, 6, 178, 0x61}};
        // The challenges: a header tied to the career section that opens them, then one
        // challenge of each type (0 to 3) with its flags, type, template and list label.
        CHALLENGE_TABLE = new int[][]{
                {3, 167, 0, 0, 0},
                {0, 0x01, 0, 0, 0},
                {0, 0x81, 1, 1, 0},
                {0, 0x01, 2, 2, 179},
                {0, 0x01, 3, 3, 0},
                {0, 0x02, 3, 4, 0},
                {0, 0x01, 3, 5, 0}};
        // Per track number: the player's car, its paint and its tuning preset.
        PLAYER_CARS = new int[][]{{0, 0, 0}, {0, 1, 1}};
        // Per track number: the traffic cars, as pairs of car and paint.
        TRAFFIC_CARS = new int[][]{{1, 0, 2, 1}, {2, 2, 1, 3}};
        POLICE_MAP_TRAFFIC_CARS = new int[][]{{3, 2, 1, 3}, {1, 4, 3, 0}};
        // The map of each track number: for the police maps a pair, the map and its tileset; every
        // third name for the others.
        POLICE_MAP_FILES = new String[]{"iso1", "iso1", "iso1", "iso1"};
        MAP_FILES = new String[]{"trk1", null, null, "trk1", null, null};
        // The captions of the tutorial's camera path.
        CAMERA_PATH_CAPTIONS = new int[]{237, 238};
        // The tutorial script: text and speaker pairs, each part closed by a 0.
        TUTORIAL_SCRIPT = new int[][]{{230, 1}, {231, -1}, {0, 0}, {232, 1}, {0, 0}, {233, 2}, {234, -2}, {0, 0}};
        MIN_MOVE_DIST = 1 << 16;
        MAX_MOVE_DIST = 16 << 16;
        // The name of each car; a car is owned when its flag is set.
        carNameIds = new int[]{270, 271, 272, 273, 274};
        carOwned = new boolean[carNameIds.length];
        // The paint jobs of the paint shop (bs_b, bs_g, bs_r, bs_s and bs_y).
        paintJobCount = 5;
        // The effect pool of 20 particles.
        particleSprites = new AnimatedSprite[20];
        particleOwners = new int[20];
        particleNames = new String[20];
        particleModes = new int[20];
        particleVelX = new int[20];
        particleVelY = new int[20];
        particleAccelY = new int[20];
        particlePriorities = new int[20];
    }

    /**
     * Builds the race templates: raceTemplates for the career and arcade rows, challengeTemplates for
     * the challenges. A template holds the race type, the map variant, the player's start path and
     * the number of other cars, then what its setters give it.
     */
    public static void buildRaceTemplates() {
        if (KEY_G != IntegrityCheck.constants[6]) {
            return;
        }
        int[] police = {6, 5};
        raceTemplates = new AnimatedSprite[11];
        AnimatedSprite race = raceTemplates[0] = new AnimatedSprite(0, 1, 1, 1);
        race.setView(0, 0);
        race.setAngleLimit(10, 100);
        race.addOpponent(new int[]{1, 0}, 0, 2);
        setPendingPath(police, 3000, 3500);
        race = raceTemplates[1] = new AnimatedSprite(2, 1, 1, 2);
        race.setModeLimit(10, 2, 300);
        race.addOpponent(new int[]{1, 1}, 1, 2);
        race.addOpponent(new int[]{2, 2}, 1, 3);
        race = raceTemplates[2] = new AnimatedSprite(3, 1, 1, 2);
        race.setSortKey(1, 2, 90000, 400);
        race.addOpponent(new int[]{3, 3}, 0, 2);
        race.addOpponent(new int[]{3, 4}, 0, 3);
        setPendingPath(null, 0, 0);
        race = raceTemplates[3] = new AnimatedSprite(5, 1, 1, 0);
        race.setSegments(2, 20, 60000, 350);
        race = raceTemplates[4] = new AnimatedSprite(4, 1, 1, 0);
        race.setPivot(1, 10, 45000, 500);
        race.setPoints(police, 1, 3000, 3500);
        race = raceTemplates[5] = new AnimatedSprite(6, 1, 1, 1);
        race.setAngleLimit(30, 450);
        race.addOpponent(new int[]{2, 1}, 0, 2);
        // The targets of the type 1 races take tuning row 2, slower than the player's car, so they
        // can be caught.
        race = raceTemplates[6] = new AnimatedSprite(1, 1, 1, 2);
        race.setSortKey(0, 2, 0, 450);
        race.addOpponent(new int[]{2, 1}, 2, 2);
        race.addOpponent(new int[]{2, 2}, 2, 3);
        race = raceTemplates[7] = new AnimatedSprite(2, 1, 1, 1);
        race.setModeLimit(10, 3, 600);
        race.addOpponent(new int[]{1, 4}, 2, 2);
        race = raceTemplates[8] = new AnimatedSprite(2, 1, 1, 1);
        race.setModeLimit(10, 2, 350);
        race.addOpponent(new int[]{3, 2}, 1, 2);
        race = raceTemplates[9] = new AnimatedSprite(1, 1, 1, 2);
        race.setSortKey(0, 2, 0, 500);
        race.addOpponent(new int[]{2, 1}, 2, 2);
        race.addOpponent(new int[]{2, 2}, 2, 3);
        race = raceTemplates[10] = new AnimatedSprite(2, 1, 1, 2);
        race.setModeLimit(10, 2, 450);
        race.addOpponent(new int[]{1, 1}, 1, 2);
        race.addOpponent(new int[]{2, 2}, 1, 3);
        challengeTemplates = new AnimatedSprite[6];
        race = challengeTemplates[0] = new AnimatedSprite(8, 1, 1, 0);
        race.setSegments(2, 20, 0, 0);
        race = challengeTemplates[1] = new AnimatedSprite(9, 1, 1, 0);
        race.setPoints(police, 3000, 3500, 4000);
        race.setPathIndex(40);
        race = challengeTemplates[2] = new AnimatedSprite(10, 1, 1, 0);
        race.setModeLimit(10, 3, 0);
        // The targets of the type 11 challenges take tuning row 2 too, slower than the player's car.
        for (int i = 3; i < 6; i++) {
            race = challengeTemplates[i] = new AnimatedSprite(11, 1, 1, 1);
            race.setSortKey(0, 2, 0, 0);
            race.addOpponent(new int[]{1, i - 3}, 2, 2);
        }
    }






    public static AnimatedSprite[] challengeTemplates;


    public boolean selected;
    private short frameId;
    public short unitType;
    public short[] frameIds;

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

    public AnimatedSprite(int charWidth, int animIndex, int animFrame, int firstLine) {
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

    public final void setFollow(AnimatedSprite parent, int hitCount) {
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
        goalReached = false;
        frameIndex = 0;
        animIndex2 = 0;
        mapHeight = 0;
        wrongWay = false;
        cycle = 1;
        checkpointsCleared = false;
        flags = null;
        canAct = false;
        fleeSucceeded = false;
        bestTime = 0;
    }

    public AnimatedSprite(AnimatedSprite parent) {
        focusedChild = parent;
        charWidth = -1;
        animIndex = -1;
        accelScaleX = -1;
        baseSize = -1;
        accelRate = -1;
        animDelay = -1;
        accelScaleY = -1;
    }

    public AnimatedSprite(String label) {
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

    public AnimatedSprite(boolean arg0, boolean arg1, boolean arg2, boolean arg3) {
        nextLinks = new byte[64];
        prevLinks = new byte[64];
        dataOffset = new short[64];
        frameHeight = new short[64];
        childIds = new short[64];
        frameOffsetY = new short[64];
        cellFlags = new byte[64];
        children = new AnimatedSprite[64];
        drawn = true;
        bufferSize = 10;
        pointKinds = new int[bufferSize << 1];
        deltaBuffer = new int[80];
        pathPoints = new int[10];
    }

    public AnimatedSprite(boolean arg0, boolean arg1, boolean arg2, boolean arg3, boolean arg4, boolean arg5, boolean arg6, boolean arg7) {
        bounds = null;
        pathPoints = new int[25];
        bonusPoints2 = -1;
    }

    public final void followUnit(AnimatedSprite other, int value) {
        if (KEY_D != GameConfig.constants[3]) {
            return;
        }
        actionCount = other.actionCount;
        resetStats(value);
    }

    public final void swapLink(AnimatedSprite other, int value) {
        if (KEY_E != GameConfig.constants[4]) {
            return;
        }
        // Exchanges actionCount between the two units, where followUnit only copies it one way; the
        // preset is then applied to this unit only.
        int index = actionCount;
        actionCount = other.actionCount;
        other.actionCount = index;
        resetStats(value);
    }

    // Blends velocity and facing vector by the two 8-bit fixed-point weights in scale.
    private final void transformPoint(int[] scale, int[] out) {
        if (KEY_A != GameConfig.constants[0]) {
            return;
        }
        out[0] = velocity[0];
        out[1] = velocity[1];
        // A weight of 256 keeps a vector at full length. scale {128, 256} gives velocity plus half
        // of sideVector.
        out[0] = out[0] * scale[1] / 256;
        out[1] = out[1] * scale[1] / 256;
        int[] offset = new int[]{sideVector[0], sideVector[1]};
        offset[0] = offset[0] * scale[0] / 256;
        offset[1] = offset[1] * scale[0] / 256;
        out[0] += offset[0];
        out[1] += offset[1];
    }

    /**
     * velocity, frontPoint, rearVelocity, frontVelocity and sideVector must already hold at least two
     * elements each. bodyPos and frontPoint are set before updateDirection because it derives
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
        // With velocity read as 8-bit fixed point, this puts frontPoint 65536 units ahead of bodyPos
        // along it; velocity (256, 0) from (1000, 0) gives (66536, 0).
        frontPoint[0] = bodyPos[0] + 65536 * velocity[0] / 256;
        frontPoint[1] = bodyPos[1] + 65536 * velocity[1] / 256;
        // rearVelocity and frontVelocity are zeroed before updateDirection, so the first projectMotion
        // starts from rest.
        rearVelocity[0] = 0;
        rearVelocity[1] = 0;
        frontVelocity[0] = rearVelocity[0];
        frontVelocity[1] = rearVelocity[1];
        charWidth = 0;
        speed = 0;
        throttleOn = false;
        updateDirection();
        updateHitbox();
    }

    public final void updateDirection() {
        if (KEY_D != GameConfig.constants[3]) {
            return;
        }
        // The direction is rebuilt as frontPoint minus bodyPos, so moving either point turns the
        // unit.
        FF42D.copyVec(velocity, frontPoint);
        FF42D.subVec(velocity, bodyPos);
        FF42D.normalize(velocity);
        // sideVector is velocity turned a quarter turn: velocity (256, 0) gives (0, -256).
        sideVector[0] = velocity[1];
        sideVector[1] = -velocity[0];
        // Runs after velocity is normalized, because the projections divide by 256 and assume that
        // scale.
        projectMotion();
        angle = findRowIndex();
        updateHitbox();
    }

    // Re-anchors frontPoint ahead of bodyPos and keeps only the part of frontVelocity
    // across the direction, plus the part of rearVelocity along it.
    private void projectMotion() {
        if (KEY_C != GameConfig.constants[2]) {
            return;
        }
        FF42D.copyVec(frontPoint, velocity);
        FF42D.scaleVec(frontPoint, 65536);
        FF42D.divVec(frontPoint, 256);
        FF42D.addVec(frontPoint, bodyPos);
        // Example with velocity (256, 0), rearVelocity (100, 50) and frontVelocity (30, 40): proj is
        // 100, giving (100, 0); proj2 is 30, giving (30, 0); the remainder across is (0, 40);
        // frontVelocity becomes (100, 40).
        int proj = FF42D.dot(rearVelocity, velocity) / 256;
        int[] offset = new int[2];
        FF42D.copyVec(offset, velocity);
        FF42D.scaleVec(offset, proj);
        FF42D.divVec(offset, 256);
        int proj2 = FF42D.dot(frontVelocity, velocity) / 256;
        int[] offset2 = new int[2];
        FF42D.copyVec(offset2, velocity);
        FF42D.scaleVec(offset2, proj2);
        FF42D.divVec(offset2, 256);
        int[] offset3 = new int[2];
        FF42D.copyVec(offset3, frontVelocity);
        FF42D.subVec(offset3, offset2);
        FF42D.copyVec(frontVelocity, offset);
        FF42D.addVec(frontVelocity, offset3);
    }

    // Each operation runs only while its value matches the one in GameConfig.constants.

    private static int[] slotValues;
    public int startMark;
    public static int checkValue = 37456;

    /**
     * Runs one update for this sprite in a fixed order: timed lane phases, forces and integration,
     * terrain, then collisions with level objects, blocks, tiles and other sprites. Each collision
     * pass refreshes the centre after a hit. Angle decay, effects and goal checks come last. dt
     * reaches only advance when throttleOn is set; the integration uses
     * MainGameCanvas.getFrameDelta().
     */
    public void updateMovement(int dt) {
        // Updating stops when the integrity value does not match.
        if (checkValue != IntegrityCheck.checkValues[0]) {
            return;
        }
        // This is reset on every update. It scales both the body and front targets below, so a
        // value set elsewhere does not last past this point.
        this.alternateAnim = 65;
        if (this.throttleOn) {
            advance(dt, false);
        }
        if (this.unitKind == 1) {
            // Bit 0x80 of flagBits shortens both timed phases.
            boolean boosted = (flagBits & 0x80) != 0;
            boolean busy = this.nitroActive || this.nitroFading;
            if (busy) {
                if (!this.nitroActive) {
                    int duration = boosted ? 700 : 2400;
                    boolean expired = MainGameCanvas.getElapsedTime() - this.anchorX > duration;
                    if (!expired) {
                        // Over the whole phase the total cut comes to about anchorY - bonusPoints2.
                        // With a gap of 2400 over a duration of 2400, a frame delta of 50 takes
                        // 50. Integer division drops small remainders each frame.
                        int speedReduction = MainGameCanvas.getFrameDelta() * (this.anchorY - this.bonusPoints2) / duration;
                        this.speed -= speedReduction;
                        setClampedSpeed(this.speed);
                    } else {
                        // Resetting anchorY to bonusPoints2 makes the next cut zero until anchorY
                        // changes again.
                        this.nitroFading = false;
                        this.anchorY = this.bonusPoints2;
                    }
                } else {
                    int duration = boosted ? 900 : 1800;
                    boolean expired = MainGameCanvas.getElapsedTime() - this.anchorX > duration;
                    if (!expired) {
                        advance(MainGameCanvas.getFrameDelta(), false);
                    } else {
                        endNitro();
                    }
                }
            } else {
                this.anchorY = this.bonusPoints2;
            }
        }

        // How far the body and the front point in different directions.
        int slideFactor;
        if (this.speed > 200) {
            int[] accelDir = new int[2];
            FF42D.copyVec(accelDir, this.frontVelocity);
            FF42D.normalize(accelDir);
            int[] frontDir = new int[2];
            FF42D.copyVec(frontDir, this.rearVelocity);
            FF42D.normalize(frontDir);
            // Subtraction binds tighter than the shift, so this is (65536 - dot) >> 8. A dot of
            // 57344 gives 32, the highest value that still leaves skidding alone below.
            slideFactor = 65536 - FF42D.dot(accelDir, frontDir) >> 8;
        } else {
            slideFactor = 0;
        }
        if (slideFactor > 32) {
            this.skidding = true;
        }

        int bodyTarget = this.speed * this.alternateAnim;
        int heading = this.charWidth / 256;
        int[] bodyVec = new int[]{FF42D.sin(heading), FF42D.cos(heading)};
        FF42D.scaleVec(bodyVec, bodyTarget / 256);
        int[] bodyCurrent = new int[]{FF42D.dot(this.frontVelocity, this.sideVector) / 256, FF42D.dot(this.frontVelocity, this.velocity) / 256};
        int[] bodyForce = new int[2];
        bodyForce[0] = bodyVec[0] - bodyCurrent[0];
        bodyForce[1] = bodyVec[1] - bodyCurrent[1];
        // Lateral force doubles only in unit kind 1, with no recent contact and a small charWidth.
        // The front uses the wider limit of 4096.
        if (this.unitKind == 1 && this.cooldown == 0 && Math.abs(this.charWidth) < 2048) {
            bodyForce[0] <<= 1;
        }
        bodyForce[0] *= this.firstLine;
        bodyForce[1] *= this.animIndex;
        int frontDelta = this.speed * this.alternateAnim;
        int[] frontVec = new int[]{0, frontDelta};
        int[] frontCurrent = new int[]{FF42D.dot(this.rearVelocity, this.sideVector) / 256, FF42D.dot(this.rearVelocity, this.velocity) / 256};
        int[] frontForce = new int[2];
        frontForce[0] = frontVec[0] - frontCurrent[0];
        frontForce[1] = frontVec[1] - frontCurrent[1];
        if (this.unitKind == 1 && this.cooldown == 0 && Math.abs(this.charWidth) < 4096) {
            frontForce[0] <<= 1;
        }
        frontForce[0] *= this.accelScaleX;
        frontForce[1] *= this.accelScaleY;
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
        this.bottomIndex = 0;
        this.scrollX = 0;
        // The arithmetic shift rounds toward negative infinity: -1 >> 4 is -1 while 1 >> 4 is 0,
        // so small negative forces still change the values.
        this.frontVelocity[0] += accelDelta[0] >> 4;
        this.frontVelocity[1] += accelDelta[1] >> 4;
        this.rearVelocity[0] += frontAccel[0] >> 4;
        this.rearVelocity[1] += frontAccel[1] >> 4;
        // Multiplying before dividing by 1000 keeps short frames from truncating to zero. With
        // frontVelocity 300 and frameDelta 16 the step is 4.
        this.frontPoint[0] += this.frontVelocity[0] * frameDelta / 1000;
        this.frontPoint[1] += this.frontVelocity[1] * frameDelta / 1000;
        this.bodyPos[0] += this.rearVelocity[0] * frameDelta / 1000;
        this.bodyPos[1] += this.rearVelocity[1] * frameDelta / 1000;
        // Corners and side deltas must be refreshed from the new position before the collision
        // passes read cornerPos and deltaBuffer.
        updateHitbox();

        // Terrain attribute under the centre.
        if (!this.drawn) {
            int column = this.centerX / tileWidth;
            int row = this.centerY / tileHeight;
            int terrain;
            if (AnimatedSprite.current.compact) {
                AnimatedSprite map = AnimatedSprite.current;
                if (column >= 0 && row >= 0 && column < map.mapPixelWidth && row < map.mapHeight) {
                    int cellX = column / map.cellWidth;
                    int cellY = row / map.cellHeight;
                    // Two-level map: cell coordinates split into a block position and an offset
                    // inside the block. With blockCellShift 2 and blockMaskX 3, cellX 9 gives blockX 2
                    // and innerX 1.
                    int innerX = cellX & map.blockMaskX;
                    int blockX = cellX >> map.blockCellShift;
                    int innerRow = (cellY & map.blockMaskY) * map.blockCellsX;
                    int blockIndex = (cellY >> map.blockCellShift) * map.mapWidth + blockX;
                    // The block id is read as a signed byte and picks a start offset in bodyPos.
                    // The tile is then read at that offset plus the in-block row and column.
                    byte block = map.tileData[blockIndex];
                    int tile = map.tileData[map.bodyPos[block] + innerRow + innerX] & map.actionCount;
                    terrain = map.attributeData[tile];
                } else {
                    // 128 sets only bit 0x80, the bit the tile pass tests for solid ground. It
                    // sets none of the bits 1, 2 and 4 that drive onRoughGround, dust and smoke.
                    terrain = 128;
                }
            } else {
                AnimatedSprite map = AnimatedSprite.current;
                if (column >= 0 && row >= 0 && column < map.mapPixelWidth && row < map.mapHeight) {
                    int index = column / map.cellWidth + row / map.cellHeight * map.mapWidth;
                    int tile = map.tileData[index] & map.actionCount;
                    terrain = map.attributeData[tile];
                } else {
                    terrain = 128;
                }
            }

            // Terrain is re-read each update. accelScaleX and accelScaleY reset to 8 and 6 here, but
            // this update's front force has already used them, so the new values only affect the
            // next update.
            this.terrainFlags = terrain;
            this.onRoughGround = false;
            this.accelScaleY = 6;
            this.accelScaleX = 8;
            // Bits 2 and 4 mark rough ground. Moving forward on it sets skidding, which the smoke
            // check reads.
            if ((this.terrainFlags & 6) != 0) {
                this.onRoughGround = true;
                if (this.speed > 0) {
                    this.skidding = true;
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
        // The walk cursor lives in the level's lapsDone, starting from its startMark. nextLinks
        // gives the next link, and -1 ends the walk.
        map.lapsDone = map.attackedThisTurn;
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
                        this.bottomIndex = push * normal[0] >> 8;
                        this.scrollX = push * normal[1] >> 8;
                        int approach = normal[0] * this.frontVelocity[0] + normal[1] * this.frontVelocity[1] >> 8;
                        // Only a sprite moving into the object is blocked. Either way the walk
                        // stops at the first solid overlap, so later objects in the list are not
                        // tested this update.
                        if (approach <= 0) {
                            blocked = true;
                            resetSelection();
                            shiftPoint(this.frontVelocity, approach, normal[0], normal[1]);
                            applyImpulse(this.frontVelocity, normal[0], normal[1]);
                            break;
                        }
                        blocked = false;
                        break;
                    }
                } else {
                    // Touching a non-solid object halves speed on every update the overlap lasts.
                    setClampedSpeed(this.speed >> 1);
                }
            }

            AnimatedSprite next = this.level;
            if (next.lapsDone != -1) {
                next.lapsDone = next.nextLinks[next.lapsDone];
            }
            link = next.lapsDone;
        }

        this.collided = blocked;
        if (this.collided) {
            updateCenter();
        }

        // Collision of the four sides with the level's blocks.
        if (this.level.polygonCount > 0) {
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
            int block = this.level.findPolygonAt(corner[0], corner[1]);
            if (block != -1 && this.collideSegments(block, corner, delta, nextCorner, this.frontVelocity, 0) != 0) {
                blockHit = true;
            } else {
                corner[0] = this.cornerPos[2];
                corner[1] = this.cornerPos[3];
                delta[0] = this.deltaBuffer[2];
                delta[1] = this.deltaBuffer[3];
                nextCorner[0] = this.cornerPos[4];
                nextCorner[1] = this.cornerPos[5];
                block = this.level.findPolygonAt(corner[0], corner[1]);
                if (block != -1 && this.collideSegments(block, corner, delta, nextCorner, this.frontVelocity, 1) != 0) {
                    blockHit = true;
                } else {
                    corner[0] = this.cornerPos[6];
                    corner[1] = this.cornerPos[7];
                    delta[0] = this.deltaBuffer[6];
                    delta[1] = this.deltaBuffer[7];
                    nextCorner[0] = this.cornerPos[0];
                    nextCorner[1] = this.cornerPos[1];
                    block = this.level.findPolygonAt(corner[0], corner[1]);
                    if (block != -1 && this.collideSegments(block, corner, delta, nextCorner, this.frontVelocity, 3) != 0) {
                        blockHit = true;
                    } else {
                        corner[0] = this.cornerPos[4];
                        corner[1] = this.cornerPos[5];
                        delta[0] = this.deltaBuffer[4];
                        delta[1] = this.deltaBuffer[5];
                        nextCorner[0] = this.cornerPos[2];
                        nextCorner[1] = this.cornerPos[3];
                        block = this.level.findPolygonAt(corner[0], corner[1]);
                        if (block != -1 && this.collideSegments(block, corner, delta, nextCorner, this.frontVelocity, 2) != 0) {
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
        int[] tiles = this.tilesAlongLine(corner[0], corner[1], delta[0], delta[1]);

        for (int t = 0; t < tiles.length; t += 3) {
            int tile = tiles[t];
            if (tile != -1 || this.unitKind != 1) {
                if ((this.level.getAttribute(tile) & 0x80) != 0 && this.collideTile(tile, tiles[t + 1], tiles[t + 2], corner, this.frontVelocity) == 2) {
                    this.hitSegment = 0;
                    tileHit = true;
                    break;
                }
            } else if (this.collideBounds(corner, this.frontVelocity) != 0) {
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
            tiles = this.tilesAlongLine(corner[0], corner[1], delta[0], delta[1]);

            for (int t = 0; t < tiles.length; t += 3) {
                int tile = tiles[t];
                if (tile != -1 || this.unitKind != 1) {
                    if ((this.level.getAttribute(tile) & 0x80) != 0 && this.collideTile(tile, tiles[t + 1], tiles[t + 2], corner, this.frontVelocity) == 2) {
                        this.hitSegment = 1;
                        tileHit = true;
                        break;
                    }
                } else if (this.collideBounds(corner, this.frontVelocity) != 0) {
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
            tiles = this.tilesAlongLine(corner[0], corner[1], delta[0], delta[1]);

            for (int t = 0; t < tiles.length; t += 3) {
                int tile = tiles[t];
                if (tile != -1 || this.unitKind != 1) {
                    if ((this.level.getAttribute(tile) & 0x80) != 0 && this.collideTile(tile, tiles[t + 1], tiles[t + 2], corner, this.frontVelocity) == 2) {
                        this.hitSegment = 3;
                        tileHit = true;
                        break;
                    }
                } else if (this.collideBounds(corner, this.frontVelocity) != 0) {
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
            tiles = this.tilesAlongLine(corner[0], corner[1], delta[0], delta[1]);

            for (int t = 0; t < tiles.length; t += 3) {
                int tile = tiles[t];
                if (tile != -1 || this.unitKind != 1) {
                    if ((this.level.getAttribute(tile) & 0x80) != 0 && this.collideTile(tile, tiles[t + 1], tiles[t + 2], corner, this.frontVelocity) == 2) {
                        this.hitSegment = 2;
                        tileHit = true;
                        break;
                    }
                } else if (this.collideBounds(corner, this.frontVelocity) != 0) {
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
            this.contactIndex = -1;
            this.contactSide = -1;
            if (AnimatedSprite.registeredSprites != null) {
                int count = AnimatedSprite.registeredSprites.size();
                int ownX = this.centerX;
                int ownY = this.centerY;
                int ownTargetX = this.bufferSize;
                int ownTargetY = this.frameLimit;
                int carReach = 20 * tileWidth;

                // Only active, moving sprites other than this one are tested. The loop stops at
                // the first overlap, so at most one pair is resolved per update.
                for (int k = 0; k < count; ++k) {
                    AnimatedSprite other = (AnimatedSprite) AnimatedSprite.registeredSprites.elementAt(k);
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
                                this.contactIndex = k;
                                this.contactSide = 0;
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
                                // outside unit kind 1 share it equally. When exactly one is in
                                // unit kind 1, the other one takes all of it. When both are, the
                                // other sprite takes it all.
                                if (this.unitKind != 1) {
                                    if (other.unitKind != 1) {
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
                                this.frontPoint[0] += pushOwnX;
                                this.frontPoint[1] += pushOwnY;
                                this.bodyPos[0] += pushOwnX;
                                this.bodyPos[1] += pushOwnY;
                                other.frontPoint[0] -= pushOtherX;
                                other.frontPoint[1] -= pushOtherY;
                                other.bodyPos[0] -= pushOtherX;
                                other.bodyPos[1] -= pushOtherY;
                                int[] otherMid = new int[2];
                                otherMid[0] = (other.frontVelocity[0] + other.rearVelocity[0]) / 2;
                                otherMid[1] = (other.frontVelocity[1] + other.rearVelocity[1]) / 2;
                                int[] contact;
                                // The sign against the velocity axis picks which end of this
                                // sprite hit. Value 1 uses frontVelocity and lights the first two
                                // corners; value 2 uses rearVelocity and lights the last two.
                                if (normal[0] * this.velocity[0] + normal[1] * this.velocity[1] < 0) {
                                    this.attackedThisTurn = 1;
                                    contact = this.frontVelocity;
                                } else {
                                    this.attackedThisTurn = 2;
                                    contact = this.rearVelocity;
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

            this.carContact = this.contactIndex != -1;
            if (this.carContact) {
                AnimatedSprite other = (AnimatedSprite) AnimatedSprite.registeredSprites.elementAt(this.contactIndex);
                other.attachChild(this);
                this.attachChild(other);
                if (other == MainGameCanvas.gameScreen.player) {
                    this.finishedRace = true;
                }

                this.updateCenter();
            }
        } else {
            this.carContact = false;
        }

        // Any contact sets cooldown to 6. It must count back to 0 over contact-free updates before
        // the doubled lateral forces apply again.
        if (!this.collided && !this.carContact) {
            if (this.cooldown > 0) {
                --this.cooldown;
            }
        } else {
            this.cooldown = 6;
        }

        // The charWidth decays towards zero without crossing it.
        int decay = frameDelta * this.accelRate / 256;
        // Stepping past zero clamps to 0. Angle 100 with decay 150 would give -50; the product is
        // negative, so the charWidth becomes 0.
        int newAngle = this.charWidth - FF42D.sign(this.charWidth) * decay;
        if (newAngle * this.charWidth < 0) {
            newAngle = 0;
        }

        this.charWidth = newAngle;
        // Indices 8 to 11 hold the two emitter points; 0 to 7 are the four corners used by the
        // collision passes.
        int rearX = this.cornerPos[10];
        int rearY = this.cornerPos[11];
        int frontX = this.cornerPos[8];
        int frontY = this.cornerPos[9];
        // Dust needs compact mode, rough ground, speed above 200 and at least 100 since the last
        // emission, whose time is kept in cellHeight. Bit 2 picks spawnDust; other rough ground
        // uses spawnDustBurst.
        if (this.compact && (this.terrainFlags & 6) != 0 && this.speed > 200 && MainGameCanvas.getElapsedTime() - this.cellHeight > 100) {
            this.cellHeight = MainGameCanvas.getElapsedTime();
            if ((this.terrainFlags & 2) != 0) {
                spawnDust(rearX, rearY);
                spawnDust(frontX, frontY);
            } else {
                spawnDustBurst(rearX, rearY);
                spawnDustBurst(frontX, frontY);
            }
        }

        if (this.smokeEnabled) {
            // Smoke starts only after 600 of uninterrupted skidding on bit-1 ground. Any gap
            // resets startMark to -1 and restarts the wait.
            if (this.skidding && !this.drawn && (this.terrainFlags & 1) != 0) {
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
        if (this.hoodSmokeEnabled && this.scrollY >= 0 && MainGameCanvas.getElapsedTime() - this.mapPixelWidth > this.scrollY) {
            this.mapPixelWidth = MainGameCanvas.getElapsedTime();
            spawnParticle("hoodsmoke", this.bodyPos[0] + 49152 * this.velocity[0] / 256, this.bodyPos[1] + 49152 * this.velocity[1] / 256, 8192, 8192, 0, 0, 0);
        }

        if (this.sparksEnabled) {
            if (this.collided) {
                // hitSegment stays -1 after block and bounds hits, so those produce no effect
                // here.
                switch (this.hitSegment) {
                    case 0:
                        spawnSparks(this.cornerPos[0], this.cornerPos[1]);
                        break;
                    case 1:
                        spawnSparks(this.cornerPos[2], this.cornerPos[3]);
                        break;
                    case 2:
                        spawnSparks(this.cornerPos[4], this.cornerPos[5]);
                        break;
                    case 3:
                        spawnSparks(this.cornerPos[6], this.cornerPos[7]);
                        break;
                    default:
                        break;
                }
            }

            if (this.carContact) {
                switch (this.contactSide) {
                    case 0:
                        spawnSparks(this.cornerPos[0], this.cornerPos[1]);
                        break;
                    case 1:
                        spawnSparks(this.cornerPos[2], this.cornerPos[3]);
                        break;
                    case 2:
                        spawnSparks(this.cornerPos[4], this.cornerPos[5]);
                        break;
                    case 3:
                        spawnSparks(this.cornerPos[6], this.cornerPos[7]);
                        break;
                    default:
                        break;
                }

                switch (this.attackedThisTurn) {
                    case 1:
                        spawnSparks(this.cornerPos[0], this.cornerPos[1]);
                        spawnSparks(this.cornerPos[2], this.cornerPos[3]);
                        break;
                    case 2:
                        spawnSparks(this.cornerPos[6], this.cornerPos[7]);
                        spawnSparks(this.cornerPos[4], this.cornerPos[5]);
                        break;
                    default:
                        break;
                }
            }
        }

        // The nitro flames animate only while nitro runs or fades; on a car, raceCleared mirrors that.
        if (nitroFlames != null) {
            if (!this.nitroActive && !this.nitroFading) {
                this.raceCleared = false;
            } else {
                this.raceCleared = true;

                for (int u = 0; u < nitroFlames.length; ++u) {
                    nitroFlames[u].advanceAnimation(false);
                }
            }
        }

        this.finishUpdate();
        // Per-update flags are cleared after finishUpdate, so it still sees this update's values.
        // skidding has to be set again by the next update.
        this.skidding = false;
        this.hitFlag = false;
        this.cleared = false;
        if (this.holdTicks < MainGameCanvas.getElapsedTime()) {
            this.canExit = false;
        }

        // Only the first matching goal is checked each update.
        if (gameState == 1) {
            this.checkCellReached(88, 0);
        } else if (this.visible) {
            this.checkCellReached(98, this.exitCode);
        } else if (this.navigating) {
            this.navigate(currentTemplate().angle);
        } else if (this.flashing) {
            int id = currentTemplate().angle;
            int index = findMapPath(id);
            if (index != -1) {
                // The array is sized once from the frame length; a later template does not resize
                // it.
                if (this.flags == null) {
                    this.flags = new boolean[AnimatedSprite.current.getPathLength(index)];

                    for (int k = 0; k < this.flags.length; ++k) {
                        this.flags[k] = false;
                    }
                }

                AnimatedSprite template = currentTemplate();
                boolean done;
                if (template.animIndex2 == 1) {
                    if (!this.isNearPathPoint(id, 0, stepReachRadius)) {
                        return;
                    }

                    this.flags[0] = true;
                    done = true;
                } else if (template.animIndex2 == 2 || template.charWidth == 8) {
                    // One step per update, in order.
                    int step = 0;
                    while (step < this.flags.length && this.flags[step]) {
                        ++step;
                    }

                    if (step >= this.flags.length) {
                        return;
                    }

                    if (!this.isNearPathPoint(id, step, stepReachRadius)) {
                        return;
                    }

                    this.flags[step] = true;
                    // checkpointsCleared becomes true only when the last step is met. Earlier steps return
                    // without touching it.
                    if (step != this.flags.length - 1) {
                        return;
                    }

                    done = true;
                } else if (template.animIndex2 == 3) {
                    // All steps at once, in any order.
                    done = true;

                    // checkpointsCleared ends true only if every step is met by now, counting steps met in
                    // earlier updates.
                    for (int step = 0; step < this.flags.length; ++step) {
                        if (!this.flags[step]) {
                            if (this.isNearPathPoint(id, step, stepReachRadius)) {
                                this.flags[step] = true;
                            } else {
                                done = false;
                            }
                        }
                    }
                } else {
                    // Any other mode leaves checkpointsCleared unchanged.
                    return;
                }

                this.checkpointsCleared = done;
            }
        } else if (this.isMoving) {
            int id = currentTemplate().angle;
            // Movement and flee goals check only step 0, against goalReachRadius rather than stepReachRadius.
            if (findMapPath(id) != -1 && this.isNearPathPoint(id, 0, goalReachRadius)) {
                this.canAct = true;
            }
        } else if (this.dragging) {
            int id = currentTemplate().angle;
            if (findMapPath(id) != -1 && this.isNearPathPoint(id, 0, goalReachRadius)) {
                this.fleeSucceeded = true;
            }
        }
    }

   public int[] facing;
   private static String[] texts;
   private static int[] numbers;
   public static int cullFlags;
   public static int stageFlags;
   public static int entryMode;
   public static boolean running;
   public static int drawOffsetY;
   public static AnimatedSprite[] registry;
   public static int tickCount;
   public static int baseEntryState;
   public static Vector eventQueue;
   public static int entryTarget;
   public static int entryId;
   public static int stepCount;
   public static AnimatedSprite currentMap;
   public static Image sharedImage;
   public static int racePreset;
   public static int scaleX;
   public boolean roaming;
   public boolean following;
   public boolean passive;
   public boolean guarding;
   public boolean hunting;
   public byte[] nextSlot;
   public int[] spawnStates;
   public byte[] prevSlot;
   public byte[] slotFlags;
   public AnimatedSprite[] slotAnims;
   public AnimatedSprite objectSprite;
   public int posY;
   public boolean marked;
   public int posX;
   private short mapColumns;
   private short mapRows;
   private short mapDepth;
   private short blockWidth;
   private short blockHeight;
   private short blockShift;
   private int mapDataIndex;
   private String name;
   private byte[] mapData;
   public int followTarget;
   public int followId;
   public short itemCount;
   public short[] itemValues;
   public byte[] objectTypes;
   public short[] slotType;
   public short[] slotX;
   public short[] slotY;
   public short[] slotDataIndex;
   public int levelKind;
   public int entryPoint;
   public int startState;
   public int freeSlot;
   public String[] animNames;
   public UnitAgent[] groupUnits;
   public UnitAgent[] units;
   public int pendingCount;
   public UnitAgent[] unitPool;
   public AnimatedSprite sprite;
   public int visibleTotal;
   public int definitionId;
   public boolean sizeInBlocks;
   public int memberCount;
   public int memberFacing;
   public int[] memberIds;
   public int[] pendingData;
   public int visibleUnits;
   public int firstSlot;
   public int lastColumn;
   public int lastRow;
   public int[][] memberPositions;

   public void spawnPlayer(final AnimatedSprite desc) {
      if (KEY_C != IntegrityCheck.constants[2]) {
         return;
      }
      this.player = new UnitAgent(1);
      // Stage flag 0x80 shifts every entry state by 6.
      racePreset = equippedPreset;
      if ((flagBits & 0x80) != 0) {
         racePreset += 6;
      }
      setup: {
         int preset;
         AnimatedSprite actor;
         int paint;
         int car;
         chosen: {
            if (gameMode != 1) {
               if (gameMode == 2) {
                  if (desc.focusIndex != -1) {
                     // Only the first visit to an entry point records it as the current entry and
                     // takes its start state as the base. An entry point past the table is used
                     // for placement without being recorded.
                     if (desc.focusIndex < carOwned.length) {
                        if (!carOwned[desc.focusIndex]) {
                           carOwned[desc.focusIndex] = true;
                           equippedCar = desc.focusIndex;
                           equippedPaint = -1;
                           equippedPreset = desc.speed;
                           racePreset = desc.speed;
                           if ((flagBits & 0x80) != 0) {
                              racePreset += 6;
                           }
                           actor = this.player;
                           car = equippedCar;
                           paint = equippedPaint;
                           preset = racePreset;
                           break chosen;
                        }
                        actor = this.player;
                        car = equippedCar;
                        paint = equippedPaint;
                        preset = racePreset;
                        break chosen;
                     }
                     racePreset = desc.speed;
                     actor = this.player;
                     car = desc.focusIndex;
                     preset = desc.speed;
                     paint = -1;
                     break chosen;
                  }
                  actor = this.player;
                  car = equippedCar;
                  paint = equippedPaint;
                  preset = racePreset;
                  break chosen;
               }
               // Modes other than 1, 2 and 3 leave the player unplaced.
               if (gameMode != 3) {
                  break setup;
               }
               if (currentRaceType() == 11) {
                  racePreset = 2;
                  preset = 2;
                  actor = this.player;
                  paint = -1;
                  car = 4;
                  break chosen;
               }
            }
            // default entry comes from the stage's row in the state table
            int row = (flagBits & 0xf) - 1;
            racePreset = PLAYER_CARS[row][2];
            actor = this.player;
            car = PLAYER_CARS[row][0];
            paint = PLAYER_CARS[row][1];
            preset = PLAYER_CARS[row][2];
         }
         actor.loadCarSprite(car, paint, preset);
      }
      snapToCell(this.player, desc.animFrame);
      registerSprite(this.player);
      switch (currentRaceType()) {
         case 0:
            this.player.visible = true;
            return;
         case 2:
            this.player.navigating = true;
            this.player.fuel = desc.bestTime;
            return;
         case 4:
            // In scene type 4 the player hunts only in levels of kind 2.
            if (currentTemplate().baseSize == 2) {
               this.player.dragging = true;
               return;
            }
            break;
         case 5:
         case 8:
            this.player.flashing = true;
            break;
         case 6:
            this.player.isMoving = true;
            return;
         case 10:
            this.player.navigating = true;
            this.player.fuel = 3;
            return;
         default:
            break;
      }
   }

   public void spawnGroup(final AnimatedSprite group) {
      if (KEY_H != IntegrityCheck.constants[7]) {
         return;
      }
      int found = 0;
      // Members whose definition is missing from the current map are set to -1 in the group
      // itself, so later calls skip them too.
      for (int m = 0; m < group.firstLine; m++) {
         if (current.findPathByTag(group.bodyPos[m]) == -1) {
            group.bodyPos[m] = -1;
         } else {
            found++;
         }
      }
      // The array is sized to the members that remain and is empty when none do.
      this.rivalCars = new UnitAgent[found];
      if (found != 0) {
         int slot = 0;
         for (int m = 0; m < group.firstLine; m++) {
            if (group.bodyPos[m] != -1) {
               if (group.charWidth == 2) {
                  this.rivalCars[slot] = new UnitAgent(2);
               } else {
                  this.rivalCars[slot] = new UnitAgent(5);
               }
               final UnitAgent unit = this.rivalCars[slot];
               unit.loadCarSprite(group.bounds[m][0], group.bounds[m][1], group.pathPoints[m]);
               registerSprite(unit);
               snapToCell(unit, group.bodyPos[m]);
               int sceneType = currentRaceType();
               if (sceneType == 2) {
                  unit.setTarget(-1, group.bodyPos[m], 0, false);
                  unit.setMoveMode(1);
                  unit.navigating = true;
                  unit.fuel = currentTemplate().bestTime;
               } else if (sceneType == 5) {
                  unit.flashing = true;
               } else if (sceneType == 6) {
                  unit.setTarget(-1, group.bodyPos[m], 0, false);
                  unit.setMoveMode(1);
                  unit.isMoving = true;
               } else if (sceneType == 3) {
                  unit.setTarget(-1, group.bodyPos[m], 0, false);
                  // memberFacing 2 gives stance 0 and 1 gives stance 1; any other value keeps the
                  // stance set by assignOrder.
                  if (group.accelScaleY != 2) {
                     if (group.accelScaleY == 1) {
                        unit.setMoveMode(1);
                     }
                  } else {
                     unit.setMoveMode(0);
                  }
                  unit.damageable = true;
                  unit.maxHits = group.anchorX;
               } else if (sceneType == 4) {
                  unit.setTarget(-11, -1, 0, true);
                  unit.setMoveMode(3);
               } else if (sceneType == 11 || sceneType == 1) {
                  unit.setTarget(-1, group.bodyPos[m], 0, false);
                  unit.setMoveMode(0);
                  unit.damageable = true;
                  unit.maxHits = group.anchorX;
                  unit.visible = true;
               } else if (sceneType == 0) {
                  unit.setTarget(-1, group.bodyPos[m], 0, false);
                  unit.setMoveMode(1);
                  unit.isMoving = true;
               }
               slot++;
            }
         }
      }
   }

   public void cullSprites(final AnimatedSprite viewer, final int ticks) {
      if (KEY_E != IntegrityCheck.constants[4]) {
         return;
      }
      UnitAgent.advanceLightPhase();
      // visibleUnits is reset on every call, while visibleTotal keeps adding up.
      visibleUnits = 0;
      if (trafficCars != null) {
         AnimatedSprite map = AnimatedSprite.current;
         for (int u = 0; u < trafficCars.length; u++) {
            if (trafficCars[u].hasTarget()) {
               // Unit positions are in world units; dividing by the scale gives pixels.
               int pixelX = trafficCars[u].centerX() / tileWidth;
               int pixelY = trafficCars[u].centerY() / tileHeight;
               boolean outOfRange;
               if (map.animData != null) {
                  int rangeX = map.cellWidth * map.objectColumnWidth << 1;
                  int rangeY = map.cellHeight * map.objectRowHeight << 1;
                  int dx = pixelX - map.scrollX;
                  int dy = pixelY - map.scrollY;
                  if (dx >= -rangeX && dx <= rangeX + MainGameCanvas.screenWidth && dy >= -rangeY && dy <= rangeY + MainGameCanvas.screenHeight) {
                     outOfRange = false;
                  } else {
                     outOfRange = true;
                  }
               } else {
                  // Without map data, units are never culled by distance.
                  outOfRange = false;
               }
               // Cull flag 0x40 also drops units that are not near the viewer, unless they are
               // persistent.
               if ((raceFlags & 0x40) != 0 && !trafficCars[u].isFacing(viewer) && !trafficCars[u].isVisible()) {
                  outOfRange = true;
               }
               if (outOfRange) {
                  int dataIndex = trafficCars[u].holdTicks;
                  if (map.animData != null) {
                     // Clearing bit 0 lets the map entry spawn this unit again.
                     map.animData[dataIndex] &= ~1;
                     if (0 != 0) {
                        map.animData[dataIndex] |= 2;
                     }
                  }
                  trafficCars[u].setTarget(-1, -1, 0, false);
                  removeFromList(trafficCars[u]);
               }
               if (!outOfRange) {
                  visibleUnits++;
                  actionCount++;
                  // A tick count of 0 still counts the unit as visible but does not advance it.
                  if (ticks != 0) {
                     trafficCars[u].updateAi(ticks);
                  }
               }
            }
         }
      }
   }

   public void refreshTiles(final boolean limitToView, final boolean force) {
      if (KEY_B != IntegrityCheck.constants[1]) {
         return;
      }
      if (this.animData != null) {
         int slot = this.attackedThisTurn;
         int blockPixelW = cellWidth * objectColumnWidth;
         int blockPixelH = cellHeight * objectRowHeight;
         // Slots and units are kept while within two blocks of the screen edges.
         int marginY = blockPixelH << 1;
         int marginX = blockPixelW << 1;
         int columns = this.mapWidth;
         int rows = this.mapBlockRows;
         if (!compact) {
            // Otherwise the map size is counted in tiles and is turned into blocks here.
            columns /= objectColumnWidth;
            rows /= objectRowHeight;
         }
         // release slots that left the view margin; advance animations of the rest
         while (true) {
            int current = slot;
            if (current == -1) {
               break;
            }
            // The successor is read before the current slot is unlinked below.
            slot = nextLinks[current];
            int dx = frameHeight[current] - scrollX;
            int dy = childIds[current] - scrollY;
            if (dx >= -marginX && dx <= marginX + MainGameCanvas.screenWidth && dy >= -marginY && dy <= marginY + MainGameCanvas.screenHeight) {
               // A finished animation on a slot with flags 4 and 0x40 switches to the type's byte
               // 7 animation or is dropped. Clearing 0x40 makes this happen once and switches
               // drawing to the byte 5 frame.
               if (children[current] != null && children[current].advanceAnimation(false) && (cellFlags[current] & 4) != 0 && (cellFlags[current] & 0x40) != 0) {
                  byte nextAnim = spriteData[dataOffset[current] + 7];
                  if (nextAnim != -1) {
                     children[current].selectByName(lines[nextAnim]);
                  } else {
                     children[current] = null;
                  }
                  cellFlags[current] &= ~0x40;
               }
               continue;
            }
            if (this.animData != null) {
               byte after = nextLinks[current];
               short dataIndex = frameOffsetY[current];
               this.animData[dataIndex] &= ~1;
               // The free list is threaded through nextSlot and ends at -1; indices are stored as
               // bytes.
               byte oldFree = (byte) freeHead;
               freeHead = current;
               nextLinks[current] = oldFree;
               byte before = prevLinks[current];
               if (before != -1) {
                  nextLinks[before] = after;
               } else {
                  this.attackedThisTurn = after;
               }
               if (after != -1) {
                  prevLinks[after] = before;
               }
            }
         }
         int rowStart = 0;
         int rowEnd = rows - 1;
         int colStart = 0;
         int colEnd = columns - 1;
         if (limitToView) {
            // The range is padded by one block at each end. With blocks 64 pixels high, scrollY
            // 200 and a screen 320 high, rows 2 to 10 are scanned.
            rowStart = (scrollY - blockPixelH) / blockPixelH;
            rowEnd = (scrollY + blockPixelH + MainGameCanvas.screenHeight) / blockPixelH + 1;
            // Scene type 0 always scans every column, even when limited to the view.
            if (currentRaceType() != 0) {
               colStart = (scrollX - blockPixelW) / blockPixelW;
               colEnd = (scrollX + blockPixelW + MainGameCanvas.screenWidth) / blockPixelW + 1;
            }
            if (colStart < 0) {
               colStart = 0;
            }
            if (rowStart < 0) {
               rowStart = 0;
            }
            if (colEnd > columns - 1) {
               colEnd = columns - 1;
            }
            if (rowEnd > rows - 1) {
               rowEnd = rows - 1;
            }
            // The release loop above has already run, so an unchanged origin only skips the
            // rescan.
            if (hitSegment == colStart && bottomIndex == rowStart && !force) {
               return;
            }
         }
         hitSegment = colStart;
         bottomIndex = rowStart;
         for (int column = colStart; column <= colEnd; column++) {
            // The map data opens with a table of two big-endian bytes per column giving that
            // column's entry offset; 0 means the column has no entries. Bytes 0x01, 0x2C give
            // offset 300.
            int columnOffset = (this.animData[column << 1] & 0xff) << 8 | this.animData[(column << 1) + 1] & 0xff;
            if (columnOffset > 0) {
               int row = 0;
               int countPos = columnOffset + 1;
               // Two big-endian bytes at the column offset hold the entry count; entries start
               // right after them.
               int remaining = (short) ((this.animData[columnOffset] & 0xff) << 8) | this.animData[countPos] & 0xff;
               int pos = countPos + 1;
               int blockX = column << objectColumnShift;
               while (remaining > 0) {
                  // A header with bit 7 clear is an entry. Bits 4-6 are the tile row inside the
                  // block, bits 0-2 the tile column, and bit 3 means three actor bytes follow the
                  // flags and type bytes.
                  byte header = this.animData[pos];
                  int flagsPos = pos + 1;
                  boolean hasActor;
                  if ((header & 8) == 0) {
                     hasActor = false;
                  } else {
                     hasActor = true;
                  }
                  if ((header & 0x80) == 0) {
                     if (row >= rowStart) {
                        int flags = this.animData[flagsPos] & 0xff;
                        int typePos = flagsPos + 1;
                        // A zero in the low three flag bits means the entry is not on screen yet.
                        // Bit 0 is set once it is placed and cleared again when its slot or unit
                        // is released, so it can be placed again later.
                        if ((flags & 7) == 0) {
                           // With row 3, blockShift 2 and header bits 4-6 equal to 1, the tile row
                           // is (3 << 2) + 1 = 13.
                           int tileRow = (row << objectColumnShift) + (header >> 4 & 7);
                           int left = (blockX + (header & 7)) * cellWidth;
                           int top = tileRow * cellHeight;
                           int centerX = left + (cellWidth >> 1);
                           int centerY = top + (cellHeight >> 1);
                           // Object type records are 9 bytes: byte 3 holds the initial slot flags,
                           // byte 4 the draw flags, bytes 5 and 6 the static frames and byte 7 the
                           // animation, with -1 meaning none.
                           int typeOffset = (this.animData[typePos] & 0xff) * 9;
                           int newFlags = flags | 1;
                           pos = typePos + 1;
                           // A type with no frame and no animation gets no slot; only its actor is
                           // spawned. Bit 0 is dropped when that spawn fails, so the entry is
                           // retried on a later scan.
                           if (spriteData[typeOffset + 5] == -1 && spriteData[typeOffset + 7] == -1) {
                              if (hasActor && !handleKey(this.animData[pos] & 0xff, centerX, centerY, flagsPos)) {
                                 newFlags &= ~1;
                              }
                              this.animData[flagsPos] = (byte) newFlags;
                           } else if (hasActor) {
                              // When no slot is free the flags stay unset, so the entry is retried
                              // on a later scan.
                              if (addSlot(centerX, centerY, typeOffset, flagsPos, newFlags)) {
                                 handleKey(this.animData[pos] & 0xff, centerX, centerY, flagsPos);
                                 this.animData[flagsPos] = (byte) newFlags;
                              }
                           } else if (addSlot(centerX, centerY, typeOffset, flagsPos, newFlags)) {
                              this.animData[flagsPos] = (byte) newFlags;
                           }
                        } else {
                           pos = typePos + 1;
                        }
                     } else {
                        // Entries in rows above the view skip their flags and type bytes unread.
                        pos = flagsPos + 2;
                     }
                     if (hasActor) {
                        pos += 3;
                     }
                     remaining--;
                     continue;
                  }
                  // a header with the high bit set starts a new row
                  row = header & 0x7f;
                  // Rows in a column come in ascending order, so scanning stops once a row marker
                  // passes rowEnd.
                  if (row >= rowStart && row > rowEnd) {
                     break;
                  }
                  pos = flagsPos;
               }
            }
         }
         AnimatedSprite screen = MainGameCanvas.gameScreen;
         byte[] data = this.animData;
         int count = this.hitCount;
         int[] pending = this.deltaBuffer;
         AnimatedSprite viewer = MainGameCanvas.gameScreen.player;
         int viewX = viewer.centerX();
         int viewY = viewer.centerY();
         int[] offset = new int[2];
         int[] facingDir = viewer.velocity;
         boolean shuffle = false;
         // When there are more pending actors than free unit entries, they are created in the
         // order given by buildOrder instead of list order.
         if (screen.trafficCars != null && count > screen.trafficCars.length - screen.visibleUnits) {
            shuffle = true;
         }
         int[] order = null;
         if (shuffle) {
            order = MainGameCanvas.createShuffledIndices(pending.length / 4, shuffle);
         }
         int n = 0;
         while (n < count) {
            int index;
            if (shuffle) {
               index = order[n];
            } else {
               index = n;
            }
            // Each pending record is four ints: cell x, cell y, map data position and the result
            // written below.
            int base = index * 4;
            int cellX = pending[base + 0];
            int cellY = pending[base + 1];
            int worldX = cellX * tileWidth;
            int worldY = cellY * tileHeight;
            int resultPos;
            int result;
            decide: {
               if ((AnimatedSprite.raceFlags & 0x10) != 0 && isOnScreen(worldX, worldY, 15)) {
                  resultPos = base + 3;
                  result = 0;
               } else {
                  if ((AnimatedSprite.raceFlags & 0x20) != 0) {
                     // skip actors behind the player
                     offset[0] = worldX - viewX;
                     offset[1] = worldY - viewY;
                     FF42D.normalize(offset);
                     // A negative dot product means the actor lies more than 90 degrees away from
                     // the player's facing.
                     if (FF42D.dot(facingDir, offset) < 0) {
                        resultPos = base + 3;
                        result = 0;
                        break decide;
                     }
                  }
                  int dataPos = pending[base + 2];
                  resultPos = base + 3;
                  if (screen.issueCommand(data[dataPos + 2] & 0xff, worldX, worldY, data[dataPos + 3] & 0xff, data[dataPos + 4] & 0xff, dataPos)) {
                     result = 1;
                  } else {
                     result = 0;
                  }
               }
            }
            n++;
            pending[resultPos] = result;
         }
         for (int k = 0; k < this.hitCount; k++) {
            int base = k * 4;
            // A failed creation clears bit 0 at the entry's data position, so the map can offer it
            // again.
            if (0 == this.deltaBuffer[base + 3]) {
               int dataPos = this.deltaBuffer[base + 2];
               this.animData[dataPos] = (byte) (this.animData[dataPos] & 0xff & ~1);
            }
         }
         // The pending list is used up on every call.
         this.hitCount = 0;
         return;
      }
   }

   // takes a free slot and links it into the list kept sorted by y, then x
   private boolean addSlot(final int x, final int y, final int typeOffset, final int dataIndex, final int tileFlags) {
      if (KEY_G != IntegrityCheck.constants[6]) {
         return false;
      }
      if (animData != null) {
         int slot = this.freeHead;
         // There are 64 slots; a free slot of -1 means none are left, and the call returns false.
         if (slot >= 0 && slot < 64) {
            this.freeHead = this.nextLinks[slot];
            // Positions and indices are stored as shorts, so they must fit in 16 bits.
            frameHeight[slot] = (short) x;
            childIds[slot] = (short) y;
            frameOffsetY[slot] = (short) dataIndex;
            dataOffset[slot] = (short) typeOffset;
            int flags = spriteData[typeOffset + 3] & 0x3f;
            byte anim = spriteData[typeOffset + 7];
            if (anim != -1) {
               children[slot] = new AnimatedSprite(arrowSprite);
               children[slot].setOffset(x, y);
               children[slot].selectByName(lines[anim]);
            } else {
               children[slot] = null;
            }
            // Tile flag bit 3 sets slot flag 0x40, which selects the byte 6 frame when drawing.
            if ((tileFlags & 8) != 0) {
               flags |= 0x40;
            }
            cellFlags[slot] = (byte) flags;
            byte[] links;
            if (this.attackedThisTurn != -1) {
               int cursor = this.attackedThisTurn;
               int previous = -1;
               boolean searching = true;
               for (; cursor != -1 && searching; cursor = this.nextLinks[cursor]) {
                  // The new slot goes before the first slot lower on screen, or at the same y but
                  // further right. Equal positions go after the existing slot.
                  if (childIds[cursor] > y || childIds[cursor] == y && frameHeight[cursor] > x) {
                     prevLinks[slot] = (byte) previous;
                     this.nextLinks[slot] = (byte) cursor;
                     if (previous != -1) {
                        this.nextLinks[previous] = (byte) slot;
                     } else {
                        this.attackedThisTurn = slot;
                     }
                     if (cursor != -1) {
                        prevLinks[cursor] = (byte) slot;
                     }
                     searching = false;
                  }
                  previous = cursor;
               }
               if (cursor != -1 || !searching) {
                  return true;
               }
               // No later slot was found, so the new slot is appended at the tail.
               prevLinks[slot] = (byte) previous;
               if (previous != -1) {
                  this.nextLinks[previous] = (byte) slot;
               } else {
                  this.attackedThisTurn = slot;
               }
               links = this.nextLinks;
            } else {
               this.attackedThisTurn = slot;
               this.nextLinks[slot] = -1;
               links = prevLinks;
            }
            // This ends the tail's next link, or for a sole slot its prev link.
            links[slot] = -1;
            return true;
         }
      }
      return false;
   }

   // layer is 0 or 2, matched against bit 2 of the object's draw flags
   private void drawSlots(final Graphics graphics, final int layer) {
      if (KEY_B != IntegrityCheck.constants[1]) {
         return;
      }
      if (animData != null && arrowSprite != null) {
         // Walking in y-then-x order draws lower objects over higher ones.
         for (int slot = this.attackedThisTurn; slot != -1; slot = nextLinks[slot]) {
            short typeOffset = dataOffset[slot];
            byte drawFlags = this.spriteData[typeOffset + 4];
            if ((drawFlags & 2) == layer) {
               int x = frameHeight[slot] - scrollX;
               int y = childIds[slot] - scrollY + hudHeight;
               int column;
               // Slot flag 0x40 chooses the frame in type byte 6 instead of byte 5.
               if ((cellFlags[slot] & 0x40) == 0) {
                  column = 5;
               } else {
                  column = 6;
               }
               byte frame = this.spriteData[typeOffset + column];
               if (frame == -1) {
                  if (children[slot] != null) {
                     children[slot].setOffset(x, y);
                     AnimatedSprite anim = children[slot];
                     int anchor;
                     if ((drawFlags & 1) == 0) {
                        anchor = 1;
                     } else {
                        anchor = 2;
                     }
                     if (anim.charWidth >= 0) {
                        // A negative frame index is set to 0 before the current frame is read.
                        if (anim.animIndex < 0) {
                           anim.animIndex = 0;
                        }
                        int current = anim.currentFrame();
                        if (current >= 0) {
                           anim.focusedChild.drawFrameAligned(graphics, current, anim.anchorX, anim.anchorY, anchor);
                        }
                     }
                  }
               } else if ((drawFlags & 1) == 0) {
                  arrowSprite.drawFrameAligned(graphics, frame, x, y, 1);
               } else {
                  arrowSprite.drawFrameAligned(graphics, frame, x, y, 2);
               }
            }
         }
      }
   }


   // Each entry point below does nothing unless its key matches the configured value.

   public static boolean updateCameraPath() {
      // Moves the camera along the level path tagged 80, one step per call. Returns true once the
      // path is finished or no such path exists. Returns false while it is running, and also when
      // current is null.
      if (integrityKey5 != GameConfig.constants[5]) {
         return false;
      } else {
         int[] delta = new int[2];
         if (current == null) {
            return false;
         } else {
            // A cameraPathIndex of -1 means the path has not started yet. The else branch finds the path
            // and places the camera on point 0.
            if (cameraPathIndex != -1) {
               // While a dialog is open the path does not advance, but the camera is still clamped
               // and scrolled below.
               if (!MainGameCanvas.isDialogShowing()) {
                  // Once cameraPathPoint passes the last point the method returns early, so the scroll
                  // is not touched on that call.
                  if (cameraPathPoint >= current.getPathLength(cameraPathIndex)) {
                     return true;
                  }

                  int pointFlags = current.packedValueAt(cameraPathIndex, cameraPathPoint);
                  // Flag bit 2 makes the camera jump straight to this point instead of travelling
                  // to it.
                  if ((pointFlags & 2) != 0) {
                     cameraPathX = current.scaledCellX(cameraPathIndex, cameraPathPoint);
                     cameraPathY = current.scaledCellY(cameraPathIndex, cameraPathPoint);
                  }

                  // Pixels to move this frame, scaled by frame time. For example, cellHeight 16
                  // and frameDelta 50 give 14*16*50/1000 = 11, truncated from 11.2.
                  int step = 14 * current.cellHeight * MainGameCanvas.getFrameDelta() / 1000;
                  delta[0] = current.scaledCellX(cameraPathIndex, cameraPathPoint) - cameraPathX;
                  delta[1] = current.scaledCellY(cameraPathIndex, cameraPathPoint) - cameraPathY;
                  // Compares squared lengths, so no square root is needed. Once within one step,
                  // the point counts as reached.
                  if (delta[0] * delta[0] + delta[1] * delta[1] < step * step) {
                     // Each point with flag bit 1 shows the next string in CAMERA_PATH_CAPTIONS. The
                     // number of such points must not exceed that array's length.
                     if ((pointFlags & 1) != 0) {
                        cameraPathX = current.scaledCellX(cameraPathIndex, cameraPathPoint);
                        cameraPathY = current.scaledCellY(cameraPathIndex, cameraPathPoint);
                        // Leaves a margin of viewWidth/32 on both sides. For example, 240 gives
                        // textX 7 and textWidth 226.
                        int textX = viewWidth >> 5;
                        int textWidth = viewWidth - (textX << 1);
                        int textY = viewTop + (viewHeight >> 4);
                        if (portraitSprite != null) {
                           int indent = portraitSprite.getCellOffset(0) + 1;
                           MainGameCanvas.showDialogAt(MainGameCanvas.getString(CAMERA_PATH_CAPTIONS[cameraCaptionIndex]), textX, textY, textWidth, 1, indent, 0, textWidth - indent, 2000);
                           MainGameCanvas.setDialogIcon(1, 0, 0);
                        } else {
                           MainGameCanvas.showBubble(MainGameCanvas.getString(CAMERA_PATH_CAPTIONS[cameraCaptionIndex]), textX, textY, textWidth, 2000);
                        }

                        ++cameraCaptionIndex;
                     }

                     ++cameraPathPoint;
                  } else {
                     FF42D.normalize(delta);
                     // Shifting right by 8 treats the normalized delta as 8.8 fixed point, where
                     // 256 is length 1.
                     cameraPathX += delta[0] * step >> 8;
                     cameraPathY += delta[1] * step >> 8;
                  }
               }
            } else {
               cameraPathIndex = current.findPathByTag(80);
               if (cameraPathIndex == -1) {
                  return true;
               }

               cameraPathPoint = 0;
               cameraCaptionIndex = 0;
               cameraPathX = current.scaledCellX(cameraPathIndex, 0);
               cameraPathY = current.scaledCellY(cameraPathIndex, 0);
            }

            // Clamps the camera centre to at least cameraMarginX and cameraMarginY from the map
            // edges. The upper clamp runs last, so it wins on a map smaller than the margins.
            cameraCenterX = cameraPathX;
            cameraCenterY = cameraPathY;
            if (cameraCenterX < cameraMarginX) {
               cameraCenterX = cameraMarginX;
            }

            if (cameraCenterX > current.mapPixelWidth - current.cellWidth - 1 - cameraMarginX) {
               cameraCenterX = current.mapPixelWidth - current.cellWidth - 1 - cameraMarginX;
            }

            if (cameraCenterY < cameraMarginY) {
               cameraCenterY = cameraMarginY;
            }

            if (cameraCenterY > current.mapHeight - current.cellHeight - 1 - cameraMarginY) {
               cameraCenterY = current.mapHeight - current.cellHeight - 1 - cameraMarginY;
            }

            current.scrollX = cameraCenterX - cameraMarginX;
            current.scrollY = cameraCenterY - cameraMarginY;
            return false;
         }
      }
   }

   public synchronized int drawLines(Graphics graphics) {
      // Draws only a window of visibleRows lines starting at firstLine when there are more lines
      // than that. firstLine must stay within 0 to lines.length - visibleRows. Returns the y below
      // the last drawn line, or 0.
      if (integrityKey5 != GameConfig.constants[5]) {
         return 0;
      } else {
         if (this.lines != null) {
            int style;
            if (!this.hasFlag(-1, 2)) {
               style = Graphics.HCENTER;
            } else {
               style = Graphics.LEFT;
            }

            int count = this.lines.length;
            int first = this.firstLine;
            boolean scrollable;
            if (count > this.visibleRows) {
               scrollable = true;
            } else {
               scrollable = false;
            }

            if (scrollable) {
               count = this.visibleRows;
            }

            // The top marker appears only when scrolled away from the first line.
            if (scrollable && first != 0) {
               paintUpDownArrows(graphics, MainGameCanvas.screenHeight * 35 / 40, -1, -1);
            }

            // Centres count rows of height animIndex2 inside cycle, starting at lapsDone. For
            // example, 20 + (100 - 4*15)/2 = 40.
            int lineY = this.lapsDone + (this.cycle - this.animIndex2 * count) / 2;

            for (int line = first; line < first + count; ++line) {
               // A null entry is skipped without advancing lineY.
               if (this.lines[line] != null) {
                  MainGameCanvas.drawAlignedText(graphics, this.lines[line], 5, lineY, style);
                  lineY = lineY + MainGameCanvas.charHeight + 3;
               }
            }

            // The bottom marker appears only when not scrolled to the last page.
            if (scrollable && first != this.lines.length - this.visibleRows) {
               paintUpDownArrows(graphics, -1, MainGameCanvas.screenHeight * 37 / 40, -1);
            }

            return lineY;
         } else {
            return 0;
         }
      }
   }

   public void draw(Graphics graphics) {
      if (integrityKey0 != GameConfig.constants[0]) {
         return;
      }
      int[] screenPos = toScreenPos(this.centerX(), this.centerY());
      if (this.skidMarksEnabled && this.dirty) {
         GameCanvas.setClipRect(graphics, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);

         // Slots are drawn in pairs (slot, slot+1) up to slot 18, so skidMarkX, skidMarkY and
         // bounds need at least 20 entries. Only the first slot of each pair is checked for
         // activity.
         for (int slot = 0; slot < 19; slot += 2) {
            if (this.skidMarkShown[slot]) {
               graphics.setColor(this.bounds[slot][0], this.bounds[slot][1], this.bounds[slot][2]);

               for (int side = 0; side < 2; ++side) {
                  if (this.skidMarkShown[slot]) {
                     int fromX = pixelToColumn(this.skidMarkX[slot][side]);
                     int fromY = pixelToRow(this.skidMarkY[slot][side]);
                     int toX = pixelToColumn(this.skidMarkX[slot + 1][side]);
                     int toY = pixelToRow(this.skidMarkY[slot + 1][side]);
                     graphics.drawLine(fromX, fromY, toX, toY);
                  }
               }
            }
         }

         // The trail head is drawn only during the 3 frames after the frame number stored in
         // culledCount.
         if (this.dirty && MainGameCanvas.getFrameCount() - this.culledCount < 3) {
            int last = this.skidMarkIndex - 1;
            // skidMarkIndex wraps in a ring of 20 entries, so the entry before index 0 is 19.
            if (last < 0) {
               last += 20;
            }

            int[] corners = this.cornerPos;
            int leftX = pixelToColumn(corners[10]);
            int leftY = pixelToRow(corners[11]);
            int rightX = pixelToColumn(corners[8]);
            int rightY = pixelToRow(corners[9]);
            int trailLeftX = pixelToColumn(this.skidMarkX[last][0]);
            int trailLeftY = pixelToRow(this.skidMarkY[last][0]);
            int trailRightX = pixelToColumn(this.skidMarkX[last][1]);
            int trailRightY = pixelToRow(this.skidMarkY[last][1]);
            // pointKinds[last] selects the colour. Kinds other than 1, 2 and 4 draw nothing.
            switch(this.pointKinds[last]) {
            case 1:
               graphics.setColor(0, 0, 0);
               graphics.drawLine(leftX, leftY, trailLeftX, trailLeftY);
               graphics.drawLine(rightX, rightY, trailRightX, trailRightY);
               break;
            case 2:
               graphics.setColor(162, 150, 121);
               graphics.drawLine(leftX, leftY, trailLeftX, trailLeftY);
               graphics.drawLine(rightX, rightY, trailRightX, trailRightY);
               break;
            case 4:
               graphics.setColor(255, 180, 100);
               graphics.drawLine(leftX, leftY, trailLeftX, trailLeftY);
               graphics.drawLine(rightX, rightY, trailRightX, trailRightY);
               break;
            default:
               break;
            }
         }
      }

      if (nitroSprite != null && nitroFlames != null && this.raceCleared) {
         int rearX = this.cornerPos[6];
         int rearY = this.cornerPos[7];
         int frontX = this.cornerPos[4];
         int frontY = this.cornerPos[5];
         int[] dir = new int[] { this.cornerPos[0] - this.cornerPos[6], this.cornerPos[1] - this.cornerPos[7] };
         FF42D.normalize(dir);
         // These points lie 1/4 and 3/4 of the way from corner 6/7 toward corner 4/5. Each unit is
         // then placed n half-rows back along dir, which uses a length of 256.
         int nearX = pixelToColumn(rearX - (rearX - frontX) / 4);
         int nearY = pixelToRow(rearY - (rearY - frontY) / 4);
         int farX = pixelToColumn(rearX - (rearX - frontX) * 3 / 4);
         int farY = pixelToRow(rearY - (rearY - frontY) * 3 / 4);

         for (int n = 0; n < nitroFlames.length; ++n) {
            nitroFlames[n].setOffset(nearX - dir[0] * (n * nitroSprite.getCellOffset(1) / 2) / 256, nearY - dir[1] * (n * nitroSprite.getFrameHeight(1) / 2) / 256);
            nitroFlames[n].paintChild(graphics);
            nitroFlames[n].setOffset(farX - dir[0] * (n * nitroSprite.getCellOffset(1) / 2) / 256, farY - dir[1] * (n * nitroSprite.getFrameHeight(1) / 2) / 256);
            nitroFlames[n].paintChild(graphics);
         }
      }

      if (this.isVisible()) {
         this.drawn = false;
         this.drawCar(graphics, screenPos[0], screenPos[1]);
      } else {
         this.drawn = true;
      }
   }

   public void trackPosition(AnimatedSprite target) {
      if (integrityKey4 != GameConfig.constants[4]) {
         return;
      } else {
         boolean empty = false;
         // The heading is compared below with culledCount, which keeps the heading at the last
         // recorded point.
         int heading = UnitAgent.angleBetween(target.centerX(), target.centerY(), target.centerX(), target.centerY() + 65536, target.velocity[0], target.velocity[1]);
         // With no recorded points, index 0 is compared and the point is always recorded.
         int lastIndex = this.frameLimit - 1;
         if (lastIndex == -1) {
            empty = true;
            lastIndex = 0;
         }

         int moved = FF42D.lengthSq(target.centerX() - this.pointKinds[lastIndex * 2], target.centerY() - this.pointKinds[lastIndex * 2 + 1]);
         // fuel counts points dropped from the front on this call, either 0 or 1. constrainBounds
         // uses it to shift waypoint indices.
         this.fuel = 0;
         // record a new point when the heading turned or the sprite moved far enough
         if (empty || (Math.abs(this.culledCount - heading) > 14 || moved > MAX_MOVE_DIST) && moved > MIN_MOVE_DIST) {
            this.culledCount = heading;
            // When the buffer is full, every x,y pair shifts down one slot and the oldest is
            // dropped. The new point goes in the last slot, so frameLimit stays equal to
            // bufferSize.
            if (this.frameLimit == this.bufferSize) {
               ++this.fuel;

               for (int n = 0; n < this.bufferSize * 2 - 2; ++n) {
                  this.pointKinds[n] = this.pointKinds[n + 2];
               }

               this.frameLimit = this.bufferSize - 1;
               this.pointKinds[this.frameLimit * 2] = target.centerX();
               this.pointKinds[this.frameLimit * 2 + 1] = target.centerY();
               ++this.frameLimit;
               return;
            }

            this.pointKinds[this.frameLimit * 2] = target.centerX();
            this.pointKinds[this.frameLimit * 2 + 1] = target.centerY();
            ++this.frameLimit;
         }

      }
   }

   // Returns 0 when there is no contact, 1 on contact and 2 when the velocity was reflected.
   private final int collideTile(int tile, int px, int py, int[] pos, int[] vel) {
      if (integrityKey0 != GameConfig.constants[0]) {
         return 0;
      } else {
         if (this.level.tileNormals != null) {
            // The masked index selects a group of 4 shorts: normal x, normal y, half-width and
            // half-height.
            int base = (tile & this.level.actionCount) * 4;
            short nx = this.level.tileNormals[base + 0];
            short ny = this.level.tileNormals[base + 1];
            int hw = this.level.tileNormals[base + 2];
            int hh = this.level.tileNormals[base + 3];
            // Rounds down to the origin of the containing cell.
            int tileX = px / this.level.cellWidth * this.level.cellWidth;
            int tileY = py / this.level.cellHeight * this.level.cellHeight;
            int offX = tileX * tileWidth;
            int offY = tileY * tileHeight;
            // pos is 8.8 fixed point, so shifting right by 8 gives whole units.
            int relX = pos[0] - offX >> 8;
            int relY = pos[1] - offY >> 8;
            if (scaleFactor == 0x8000) {
               hw >>= 1;
               hh >>= 1;
            }

            // Penetration depth along the normal. Any value of 0 or more counts as contact.
            int dist = -((relX + hw) * nx + (relY + hh) * ny);
            if (dist >= 0) {
               // The push-out vector is the depth plus a fixed 1638 along the normal. The caller
               // reads it from bottomIndex and scrollX.
               this.bottomIndex = (dist + 1638) * nx >> 8;
               this.scrollX = (dist + 1638) * ny >> 8;
               this.resetSelection();
               // Velocity is only reflected when it points into the surface (dot < 0). Otherwise
               // the method returns 1 and leaves vel unchanged.
               int dot = nx * vel[0] + ny * vel[1] >> 8;

               boolean flag;
               if (dot < 0) {
                  flag = true;
               } else {
                  flag = false;
               }

               if (flag) {
                  this.applyImpulse(vel, nx, ny);
                  shiftPoint(vel, dot, nx, ny);
                  this.applyCollisionPush(vel, nx, ny);
                  return 2;
               } else {
                  return 1;
               }
            }
         }

         return 0;
      }
   }

   private final int collideBounds(int[] pos, int[] vel) {
      if (integrityKey3 != GameConfig.constants[3]) {
         return 0;
      } else {
         // Above the top edge, contact counts only when flagBits has bit 128 set. Outside a side,
         // the normal is ±256 pointing back into the map, and at a corner both axes apply.
         int tx = pos[0] / tileWidth;
         int ty = pos[1] / tileHeight;
         int mapW = this.level.mapPixelWidth * tileWidth;
         int mapH = this.level.mapHeight * tileHeight;
         int addX = 0;
         int addY = 0;
         int outX = 0;
         int outY = 0;
         if (ty >= 0) {
            if (ty > this.level.mapHeight - 1) {
               addY = -256;
               outY = pos[1] - mapH;
            }
         } else {
            if ((flagBits & 128) == 0) {
               return 0;
            }

            outY = pos[1];
            addY = 256;
         }

         if (tx >= 0) {
            if (tx > this.level.mapPixelWidth - 1) {
               addX = -256;
               outX = pos[0] - mapW;
            }
         } else {
            outX = pos[0];
            addX = 256;
         }

         int dotBase = -(outX >> 8) * addX - (outY >> 8) * addY;
         // These use /256 where the other routines shift right by 8. For negative values the two
         // differ by one, because division truncates toward zero.
         this.bottomIndex = (dotBase + 1638) * addX / 256;
         this.scrollX = (dotBase + 1638) * addY / 256;
         this.resetSelection();
         int dotV = (addX * vel[0] + addY * vel[1]) / 256;

         boolean flagB;
         if (dotV >= 0) {
            flagB = false;
         } else {
            flagB = true;
         }

         if (flagB) {
            this.applyImpulse(vel, addX, addY);
            shiftPoint(vel, dotV, addX, addY);
            this.applyCollisionPush(vel, addX, addY);
            return 2;
         } else {
            return 1;
         }
      }
   }

   private final int collideSegments(int polygon, int[] pos, int[] pa, int[] pb, int[] vel, int segment) {
      if (integrityKey2 != GameConfig.constants[2]) {
         return 0;
      } else {
         int[] dir = new int[]{-(pos[0] - pa[0]), -(pos[1] - pa[1])};
         int startX;
         // If the first endpoint is within 256 units of pos, the sweep starts from pb instead.
         if (FF42D.lengthSq(dir[0], dir[1]) < 65536) {
            pa = pb;
            dir[0] = -(pos[0] - pb[0]);
            dir[1] = -(pos[1] - pb[1]);
            startX = pb[0] >> 8;
         } else {
            startX = pa[0] >> 8;
         }

         int startY = pa[1] >> 8;
         int base = polygon + 5;
         int px = pos[0] >> 8;
         int py = pos[1] >> 8;
         // The polygon header's low byte holds the edge count. Edges follow at polygon+5 as 5
         // shorts each: x, y, packed fraction, normal x, normal y.
         int count = this.level.gaugeX[polygon] & 255;
         int edge = base;

         for (int n = 0; n < count; ++n) {
            short ex = this.level.gaugeX[edge + 3];
            short ey = this.level.gaugeX[edge + 4];
            // Only edges whose normal faces back toward the start point are tested.
            if (ex * dir[0] + ey * dir[1] >> 8 > 0) {
               short x0 = this.level.gaugeX[edge + 0];
               short y0 = this.level.gaugeX[edge + 1];
               int frac0 = this.level.gaugeX[edge + 2] & '\uffff';
               int frac1;
               int nextBase;
               short x1;
               short y1;
               int fracOffset;
               // The last edge closes the polygon back to the first vertex, whose fraction is at
               // base+2.
               if (n >= count - 1) {
                  x1 = this.level.gaugeX[base + 0];
                  y1 = this.level.gaugeX[base + 1];
                  nextBase = base;
                  fracOffset = 2;
               } else {
                  x1 = this.level.gaugeX[edge + 5];
                  y1 = this.level.gaugeX[edge + 6];
                  nextBase = edge;
                  fracOffset = 7;
               }

               frac1 = this.level.gaugeX[nextBase + fracOffset] & '\uffff';
               // Vertex = coarse*scale/256 plus a fraction, with the high byte for x and the low
               // byte for y. For example, x0 10, scale 0x8000 and high byte 128 give 1280 + 64 =
               // 1344.
               int coarseX0 = x0 * scaleFactor >> 8;
               int coarseY0 = y0 * scaleY >> 8;
               int edgeX0 = coarseX0 + ((frac0 >> 8) * scaleFactor >> 16);
               int edgeY0 = coarseY0 + ((frac0 & 255) * scaleY >> 16);
               int coarseX1 = x1 * scaleFactor >> 8;
               int coarseY1 = y1 * scaleY >> 8;
               int edgeX1 = coarseX1 + ((frac1 >> 8) * scaleFactor >> 16);
               int edgeY1 = coarseY1 + ((frac1 & 255) * scaleY >> 16);
               // Cross product of the edge and the movement. Zero means they are parallel, so the
               // edge is skipped.
               int denom = (edgeY1 - edgeY0) * (px - startX) - (edgeX1 - edgeX0) * (py - startY) >> 8;
               if (denom != 0) {
                  // moveT and edgeT are 8.8 parameters. A hit needs both in (0, 256], meaning past
                  // the start and not beyond either end.
                  int moveT = ((edgeX1 - edgeX0) * (startY - edgeY0) - (edgeY1 - edgeY0) * (startX - edgeX0)) / denom;
                  if (moveT > 0 && moveT <= 256) {
                     int edgeT = ((px - startX) * (startY - edgeY0) - (py - startY) * (startX - edgeX0)) / denom;
                     if (edgeT > 0 && edgeT <= 256) {
                        // Push-back runs from pos to the intersection point. It is converted back
                        // to 8.8, and a margin of 1638 is added along the normal.
                        this.bottomIndex = -(px - (startX + (moveT * (px - startX) >> 8))) << 8;
                        this.scrollX = -(py - (startY + (moveT * (py - startY) >> 8))) << 8;
                        this.bottomIndex += 1638 * ex >> 7;
                        this.scrollX += 1638 * ey >> 7;
                        this.resetSelection();
                        int dot = ex * vel[0] + ey * vel[1] >> 8;
                        boolean approaching;
                        if (dot < 0) {
                           approaching = true;
                        } else {
                           approaching = false;
                        }

                        if (approaching) {
                           this.applyImpulse(vel, ex, ey);
                           shiftPoint(vel, dot, ex, ey);
                           this.applyCollisionPush(vel, ex, ey);
                           // hitSegment is recorded only for edges whose normal has positive y.
                           if (ey > 0) {
                              this.hitSegment = segment;
                           }

                           return 2;
                        }

                        return 1;
                     }
                  }
               }
            }

            // The stride of 5 applies to skipped edges too.
            edge += 5;
         }

         return 0;
      }
   }

   public int findPolygonAt(int px, int py) {
      // Returns the offset of the first polygon containing the point, or -1. Each polygon needs at
      // least 2 edges and a flags byte matching layerMask. Its box at s+1..s+4 must enclose the
      // grid point.
      if (integrityKey7 != GameConfig.constants[7]) {
         return 0;
      } else {
         int fineX = px >> 8;
         int gridX = px / scaleFactor;
         int gridY = py / scaleY;
         int fineY = py >> 8;

         for (int i = 0; i < this.polygonCount; ++i) {
            short s = this.cellOffsets[i];
            int cnt = this.gaugeX[s] & 255;
            int flagsVal = (this.gaugeX[s] & '\uff00') >> 8;
            if (cnt >= 2 && (flagsVal & this.centerY) != 0 && gridX <= this.gaugeX[s + 3] && gridY <= this.gaugeX[s + 4] && gridX >= this.gaugeX[s + 1] && gridY >= this.gaugeX[s + 2]) {
               int idx = s + 5;

               for (int j = 0; j < cnt; ++j) {
                  // Each edge is 5 shorts: x, y, packed fraction, normal x, normal y.
                  short vx = this.gaugeX[idx++];
                  short vy = this.gaugeX[idx++];
                  int frac = this.gaugeX[idx++] & '\uffff';
                  int coarseX = vx * scaleFactor >> 8;
                  int coarseY = vy * scaleY >> 8;
                  int edgeX = coarseX + ((frac >> 8) * scaleFactor >> 16);
                  int edgeY = coarseY + ((frac & 255) * scaleY >> 16);
                  short normalX = this.gaugeX[idx++];
                  short normalY = this.gaugeX[idx++];
                  // the point lies outside this edge of the polygon
                  if (normalY * edgeY + normalX * edgeX >> 8 < normalY * fineY + normalX * fineX >> 8) {
                     s = -1;
                     break;
                  }
               }

               if (s != -1) {
                  return s;
               }
            }
         }

         return -1;
      }
   }

   public static void snapCameraToPath(int tag, int point) {
      // Uses the same clamping as updateCameraPath. An unknown tag leaves the camera unchanged.
      if (integrityKey6 != GameConfig.constants[6]) {
         return;
      } else {
         int pathIndex = current.findPathByTag(tag);
         if (pathIndex != -1) {
            cameraCenterX = current.scaledCellX(pathIndex, point);
            cameraCenterY = current.scaledCellY(pathIndex, point);
            if (cameraCenterX < cameraMarginX) {
               cameraCenterX = cameraMarginX;
            }

            if (cameraCenterX > current.mapPixelWidth - current.cellWidth - 1 - cameraMarginX) {
               cameraCenterX = current.mapPixelWidth - current.cellWidth - 1 - cameraMarginX;
            }

            if (cameraCenterY < cameraMarginY) {
               cameraCenterY = cameraMarginY;
            }

            if (cameraCenterY > current.mapHeight - current.cellHeight - 1 - cameraMarginY) {
               cameraCenterY = current.mapHeight - current.cellHeight - 1 - cameraMarginY;
            }

            current.scrollX = cameraCenterX - cameraMarginX;
            current.scrollY = cameraCenterY - cameraMarginY;
         }

      }
   }

   public static void updateCameraFollow(AnimatedSprite target, boolean instant) {
      if (integrityKey6 != GameConfig.constants[6]) {
         return;
      } else {
         if (current != null) {
            // A locked camera ignores the target and pins the scroll to lockedScrollX and lockedScrollY.
            if (cameraLocked) {
               current.scrollX = lockedScrollX;
               current.scrollY = lockedScrollY;
               return;
            }

            int leadX = viewWidth * 33 / 100;
            int leadY = viewHeight * 33 / 100;
            int halfWidth = viewWidth * 50 / 100;
            int halfHeight = viewHeight * 50 / 100;
            int restWidth = viewWidth - halfWidth;
            int restHeight = viewHeight - halfHeight;
            int targetX = target.centerX();
            int targetY = target.centerY();
            int offsetY;
            if (!instant) {
               int speed = target.speed;
               // Speed is capped at 3000, which caps the look-ahead at leadX. For example,
               // velocity 256, speed 3000 and viewWidth 240 give 256*3000*79/3000 >> 8 = 79.
               if (speed > 3000) {
                  speed = 3000;
               }

               int aheadX = target.velocity[0] * speed * leadX;
               int aheadY = target.velocity[1] * speed * leadY;
               aheadX = aheadX / 3000 >> 8;
               aheadY = aheadY / 3000 >> 8;
               // Eases a quarter of the remaining distance per call. Instant mode resets the
               // offset to 0.
               lookAheadX += aheadX - lookAheadX >> 2;
               offsetY = lookAheadY + (aheadY - lookAheadY >> 2);
            } else {
               offsetY = 0;
               lookAheadX = 0;
            }

            lookAheadY = offsetY;
            // Target positions share pos's units, divided by tileWidth and tileHeight.
            cameraCenterX = targetX / tileWidth + lookAheadX;
            cameraCenterY = targetY / tileHeight + lookAheadY;
            // Keeps the view inside the map. The centre stays half a view from the left and top
            // edges and the rest of the view from the right and bottom edges.
            if (cameraCenterX < halfWidth) {
               cameraCenterX = halfWidth;
            }

            if (cameraCenterX > current.mapPixelWidth - 1 - restWidth) {
               cameraCenterX = current.mapPixelWidth - 1 - restWidth;
            }

            if (cameraCenterY < halfHeight) {
               cameraCenterY = halfHeight;
            }

            if (cameraCenterY > current.mapHeight - 1 - restHeight) {
               cameraCenterY = current.mapHeight - 1 - restHeight;
            }

            current.scrollX = cameraCenterX - halfWidth;
            current.scrollY = cameraCenterY - halfHeight;
         }

      }
   }

   public void constrainBounds(UnitAgent agent) {
      if (integrityKey6 != GameConfig.constants[6]) {
         return;
      } else {
         boolean shifted = false;
         // Points dropped from the trail move the agent's waypoint index back by the same count.
         if (this.fuel != 0) {
            agent.waypointIndex -= this.fuel;
            shifted = true;
         }

         if (agent.waypointIndex < 0) {
            agent.waypointIndex = 0;
            if (agent.arrived != 1) {
               int lastHidden = -1;

               // Finds the last point of the leading run that is more than 15 off-screen. The loop
               // stops at the first visible point.
               for (int n = 0; n < this.frameLimit && !isOnScreen(this.pointKinds[n * 2], this.pointKinds[n * 2 + 1], 15); ++n) {
                  lastHidden = n;
               }

               if (lastHidden != -1) {
                  agent.setPath(-2, lastHidden);
               }
            }
         }

         if (shifted) {
            if (agent.waypointIndex == -1) {
               agent.waypointIndex = 0;
            }

            agent.setWaypoint(-2, agent.waypointIndex);
         }
      }
   }

   private static int boostTimer;
   public short gaugeCount;
   public static int integrityKey0 = 37456;
   public static int integrityKey2 = 40011;
   public static int integrityKey3 = 14934;
   public static int integrityKey4 = 7519;
   public static int integrityKey5 = 40011;
   public static int integrityKey6 = 13553;
   public static int integrityKey7 = 9271;






    // integrity values compared against the shared configuration table

    public void updatePolice(int delta) {
        // Each method returns early unless its key equals the matching entry in
        // GameConfig.constants.
        if (KEY_D != GameConfig.constants[3]) {
            return;
        }

        if (policeCars != null) {
            for (int k = 0; k < policeCars.length; k++) {
                if (policeCars[k].hasTarget()) {
                    if ((flagBits & 0x80) == 0) {
                        if (!policeCars[k].isWithin(player, 1966080)) {
                            final int dirX = player.centerX() - cellWidth;
                            final int dirY = player.centerY() - scrollX;
                            final AnimatedSprite police = policeCars[k];
                            // Here cellWidth and scrollX hold a pending position. Zeroing them
                            // afterwards makes the move happen only once.
                            if (cellWidth > 0 && scrollX > 0 && !isOnScreen(cellWidth, scrollX, 15)) {
                                police.initTransform(cellWidth, scrollX, dirX, dirY);
                                cellWidth = 0;
                                scrollX = 0;
                            }
                        }
                    }

                    policeCars[k].updateAi(delta);
                    actionCount++;
                } else if (policeCars[k].releasePending && tryRespawnPoint()) {
                    policeCars[k].releasePending = false;
                }
            }
        }

        if (compact && tryRespawnPoint()) {
            compact = false;
        }

        if (rivalCars != null) {
            for (int k = 0; k < rivalCars.length; k++) {
                if (rivalCars[k].hasTarget()) {
                    rivalCars[k].updateAi(delta);
                    actionCount++;
                }
            }
        }
    }

    public void layoutParts(int count) {
        if (KEY_C != GameConfig.constants[2]) {
            return;
        }

        if (count <= 0) {
            return;
        }

        final int[] shape;
        if ((flagBits & 0x80) != 0) {
            // The low four bits of flagBits choose a 1-based row, so they must lie between 1 and
            // the table length.
            shape = POLICE_MAP_TRAFFIC_CARS[(flagBits & 0xf) - 1];
        } else {
            shape = TRAFFIC_CARS[(flagBits & 0xf) - 1];
        }

        trafficCars = new UnitAgent[count];

        for (int k = 0; k < trafficCars.length; k++) {
            trafficCars[k] = new UnitAgent(3);

            // half must be nonzero, or k % half throws. Beyond 2 * half the slots wrap around.
            final int half = shape.length / 2;
            final int slot = k % half;
            if (k < half) {
                trafficCars[k].loadCarSprite(shape[2 * slot], shape[2 * slot + 1], -1);
            } else {
                // For k = half + slot, 2 * slot is less than k, so the unit being followed has
                // always been created already.
                trafficCars[k].followUnit(trafficCars[2 * slot], -1);
            }
        }
    }

    public static void updateParticles() {
        if (KEY_C != GameConfig.constants[2]) {
            return;
        }

        final int frameDelta = MainGameCanvas.getFrameDelta();
        for (int k = 0; k < 20; k++) {
            // -1 marks a free slot among the 20 pooled entries.
            if (particleOwners[k] != -1) {
                final AnimatedSprite sprite = particleSprites[k];
                sprite.advanceAnimation(false);

                final int anchorX = sprite.anchorX;
                final int anchorY = sprite.anchorY;
                // Velocities are scaled by frameDelta / 1000. A velocity of 200 with a delta of 50
                // moves 10.
                final int nx = anchorX + particleVelX[k] * frameDelta / 1000;
                final int ny = anchorY + particleVelY[k] * frameDelta / 1000;

                if (particleModes[k] == 1) {
                    // Mode 1 also accelerates the vertical velocity and frees the slot once the
                    // sprite leaves the screen.
                    particleVelY[k] += particleAccelY[k] * frameDelta / 1000;
                    sprite.setOffset(nx, ny);

                    final boolean outside = nx >= 0 && nx <= MainGameCanvas.screenWidth && ny >= 0 && ny <= MainGameCanvas.screenHeight ? false : true;
                    if (particleSprites[k].currentAnimation() == null || outside) {
                        particleOwners[k] = -1;
                    }
                } else if (particleModes[k] == 0) {
                    // Mode 0 moves without acceleration and frees the slot only when the sprite
                    // has no target.
                    sprite.setOffset(nx, ny);
                    if (particleSprites[k].currentAnimation() == null) {
                        particleOwners[k] = -1;
                    }
                }
            }
        }
    }

    public void spawnPolice(AnimatedSprite parent) {
        if (KEY_F != GameConfig.constants[5]) {
            return;
        }

        if (parent.cellCounts != null) {
            policeCars = new UnitAgent[3];
            for (int k = 0; k < policeCars.length; k++) {
                policeCars[k] = new UnitAgent(4);
            }
        }

        if (policeCars != null) {
            // Unit 0 is placed from the parent's first two values, and every other unit follows
            // it.
            policeCars[0].loadCarSprite(parent.cellCounts[0], parent.cellCounts[1], 0);

            for (int k = 0; k < policeCars.length; k++) {
                if (k != 0) {
                    policeCars[k].followUnit(policeCars[0], 0);
                }

                if (currentRaceType() == 0) {
                    policeCars[k].visible = true;
                }
            }

            if (currentRaceType() == 9) {
                final AnimatedSprite template = currentTemplate();
                final int path = AnimatedSprite.findMapPath(template.friction);
                final int firstPoint = 0;
                final int startX = AnimatedSprite.columnPixelX(path, firstPoint);
                final int startY = AnimatedSprite.rowPixelY(path, firstPoint);
                dispatchPolice(true, 0, 40, startX, startY, 0);
            }
        }
    }

    public void loadFrames(final String path) {
        if (KEY_G != GameConfig.constants[6]) {
            return;
        }

        DataInputStream stream = null;
        try {
            stream = MainGameCanvas.openResource(path);
            accelRate = stream.readShort();
            baseSize = stream.readShort();
            // Masking with 255 reads the byte as unsigned, 0..255.
            animDelay = stream.readByte() & 255;
            charWidth = stream.readByte() & 255;
            gaugeX = new short[accelRate];
            childIds = new short[accelRate];
            cellOffsets = new short[accelRate];
            frameHeight = new short[accelRate];
            dataOffset = new short[accelRate];
            frameOffsetY = new short[accelRate];

            for (int k = 0; k < accelRate; k++) {
                gaugeX[k] = stream.readShort();
                childIds[k] = stream.readShort();
                cellOffsets[k] = (short) (stream.readByte() & 255);
                frameHeight[k] = (short) (stream.readByte() & 255);
                dataOffset[k] = stream.readShort();
                frameOffsetY[k] = stream.readShort();
            }
        } catch (Throwable failed) {
            // a missing or truncated resource leaves the tables partly filled
        } finally {
            try {
                // If openResource threw, stream is still null, and the resulting exception is
                // dropped by this catch.
                stream.close();
            } catch (Throwable discard) {}
        }
    }

    public int readTable(final DataInputStream stream) {
        if (KEY_B != GameConfig.constants[1]) {
            return 0;
        }

        int result = -1;
        try {
            stream.readUTF();
            stream.readInt();
            animDelay = stream.readInt();
            stream.readInt();
            final int capacity = stream.readInt();
            // The arrays are replaced only when the new capacity exceeds charWidth; otherwise the
            // existing ones are reused. charWidth then takes the capacity.
            if (capacity > charWidth) {
                cellCounts = new int[capacity];
                lines = new String[capacity];
                bodyPos = new int[capacity];
                labels = new String[capacity];
            }

            result = capacity;
            charWidth = result;
            for (int k = 0; k < charWidth; k++) {
                cellCounts[k] = stream.readInt();
                lines[k] = stream.readUTF();
                bodyPos[k] = stream.readInt();
                labels[k] = null;
                labels[k] = stream.readUTF();
            }
        } catch (final IOException ignored) {
            // -1 marks a read failure, while 0 is returned only when the key check fails.
            result = -1;
        } finally {
            try {
                stream.close();
            } catch (IOException discard) {}
        }

        return result;
    }

    public boolean loadAnimation(final String dataName, final String imageName, final String frameName) {
        if (KEY_H != GameConfig.constants[7]) {
            return false;
        }

        DataInputStream stream = null;
        try {
            loadFrames(frameName);
            spriteImage = MainGameCanvas.loadImage(imageName);
        } catch (Throwable failed) {
            return false;
        }

        try {
            stream = MainGameCanvas.openResource(dataName);
            final byte count = stream.readByte();
            animations = new AnimatedSprite[count];

            for (int k = 0; k < count; k++) {
                final String name = stream.readUTF();
                AnimatedSprite sprite = new AnimatedSprite(name);

                sprite.animDelay = stream.readShort();
                sprite.charWidth = stream.readShort();

                final int rawFrameCount = stream.readByte();
                // Adding 256 to a negative byte gives the unsigned count in 0..255.
                final int frameCount = rawFrameCount < 0 ? rawFrameCount + 256 : rawFrameCount;
                sprite.bodyPos = new int[frameCount];

                for (int m = 0; m < frameCount; m++) {
                    int value = stream.readByte();
                    if (value < 0) {
                        value += 256;
                    }
                    sprite.bodyPos[m] = value;
                }

                final int rawLineCount = stream.readByte();
                final int lineCount = rawLineCount < 0 ? rawLineCount + 256 : rawLineCount;
                if (lineCount > 0) {
                    // Entries are placed by the index read from the stream, so every index must be
                    // below frameCount. Otherwise the exception ends the load with false.
                    sprite.lines = new String[frameCount];
                    for (int n = 0; n < lineCount; n++) {
                        int index = stream.readByte();
                        if (index < 0) {
                            index += 256;
                        }
                        sprite.lines[index] = stream.readUTF();
                    }
                }

                animations[k] = sprite;
            }
        } catch (final Throwable ignored) {
            return false;
        } finally {
            try {
                stream.close();
            } catch (Throwable discard) {}
        }

        return true;
    }

    public void loadMap(final String mapName, final String imageName, final String arrowName, int layerMask) {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }

        short attrCount = 0;
        this.centerY = layerMask;
        actionCount = 255;

        DataInputStream stream = null;
        try {
            stream = MainGameCanvas.openResource(imageName + ".dat");
            cellWidth = stream.readByte();
            cellHeight = stream.readByte();
            attrCount = stream.readShort();
            attributeData = new byte[attrCount];

            for (int k = 0; k < attrCount; k++) {
                attributeData[k] = stream.readByte();
            }

            short normalValueCount = stream.readShort();
            tileNormals = null;
            if (normalValueCount > 0) {
                tileNormals = new short[normalValueCount];
                for (int p = 0; p < normalValueCount; p++) {
                    // readByte is signed, so each stored value is in -512..508, in steps of 4.
                    tileNormals[p] = (short) (stream.readByte() << 2);
                }
            }
        } catch (Throwable ignored) {} finally {
            try {
                stream.close();
                // Each resource is released and followed by a collection so its read buffers are
                // freed before the next load.
                System.gc();
            } catch (Throwable ignored) {}
        }

        try {
            stream = MainGameCanvas.openResource(mapName + ".map");
            mapWidth = stream.readShort();
            mapBlockRows = stream.readShort();

            pathCount = stream.readShort();
            polygonCount = stream.readShort();
            blockCount = (short) (stream.readByte() & 255);
            mapFlags = (short) (stream.readByte() & 255);
            blockCellsX = (short) (stream.readByte() & 255);
            blockCellsY = (short) (stream.readByte() & 255);

            // When bit 0 is clear, blocks are forced to 1x1, so blockMaskX and blockMaskY become
            // 0.
            compact = (mapFlags & 1) != 0;
            if (!compact) {
                blockCellsX = 1;
                blockCellsY = 1;
            }

            // The value works as a mask only when blockCellsX is a power of two.
            blockMaskX = (short) (blockCellsX - 1);
            blockMaskY = (short) (blockCellsY - 1);
            blockCellShift = (short) FF42D.log2(blockCellsX);
            objectColumnWidth = (short) (stream.readByte() & 255);
            objectRowHeight = (short) (stream.readByte() & 255);

            // An objectColumnWidth of zero throws here. The catch below then ends the map read and leaves
            // the later tables unset.
            objectColumnCount = (short) (mapWidth * blockCellsX / objectColumnWidth);
            objectColumnShift = (short) FF42D.log2(objectColumnWidth);

            stream.readByte();
            int count2 = stream.readByte() & 255;
            cellCounts = new int[count2];

            for (int k = 0; k < count2; k++) {
                final int b1 = stream.readByte() & 255;
                final int b2 = stream.readByte() & 255;
                final int b3 = stream.readByte() & 255;
                // Three unsigned bytes form one big-endian 24-bit value in 0..16777215. The bytes
                // 1, 2, 3 give 66051.
                cellCounts[k] = (b1 << 16) + (b2 << 8) + b3;
            }

            mapPixelWidth = mapWidth * blockCellsX * cellWidth;
            mapHeight = mapBlockRows * blockCellsY * cellHeight;
            bodyPos = new int[blockCount];

            int tileTotal = mapWidth * mapBlockRows;
            // Layer blocks are stored after the base grid in tileData, and bodyPos[k] is where
            // layer k starts. A 10x8 map with two 4x4 layers gives bodyPos {80, 96} and 112 bytes
            // in all.
            for (int k2 = 0; k2 < blockCount; k2++) {
                bodyPos[k2] = tileTotal;
                tileTotal += blockCellsX * blockCellsY;
            }

            tileData = new byte[tileTotal];
            for (int k2 = 0; k2 < tileTotal; k2++) {
                tileData[k2] = stream.readByte();
            }

            short pathDataLength = stream.readShort();
            pathOffsets = new short[pathCount];
            pathData = new short[pathDataLength];

            for (int k2 = 0; k2 < pathDataLength; k2++) {
                pathData[k2] = stream.readShort();
            }

            short pathOffset = 0;
            for (int k2 = 0; k2 < pathCount; k2++) {
                pathOffsets[k2] = pathOffset;
                // Each frame record is two header shorts plus two shorts per entry counted in the
                // low byte of its second short. A count of 3 moves the next offset forward by 8.
                pathOffset += ((pathData[pathOffset + 1] & 255) << 1) + 2;
            }

            short polygonDataLength = stream.readShort();
            cellOffsets = new short[polygonCount];
            gaugeX = new short[polygonDataLength];

            for (int k2 = 0; k2 < polygonDataLength; k2++) {
                gaugeX[k2] = stream.readShort();
            }

            short polygonOffset = 0;
            for (int k2 = 0; k2 < polygonCount; k2++) {
                cellOffsets[k2] = polygonOffset;
                // Each cell record is five shorts plus five per entry counted in the low byte of
                // its first short. A count of 2 moves the next offset forward by 15.
                polygonOffset = (short) (polygonOffset + 5 + 5 * (gaugeX[polygonOffset + 0] & 255));
            }
            stream.close();
        } catch (Throwable failed) {} finally {
            try {
                stream.close();
            } catch (Throwable ignored) {}
        }
        System.gc();

        Image terrainImage = null;
        try {
            final String terrainPath = imageName + ".png";
            // The image has one cell-high band per attribute entry. If the .dat read failed,
            // attrCount is 0 and creating the image throws.
            terrainImage = Image.createImage(cellWidth, attrCount * cellHeight);
            final Graphics terrainGraphics = terrainImage.getGraphics();

            backgroundImage = MainGameCanvas.loadImage(terrainPath);
            terrainGraphics.drawImage(backgroundImage, 0, 0, 0);

            stream = MainGameCanvas.openResource(imageName + ".tff");
            if (stream != null) {
                final short tffLength = stream.readShort();
                if (tffLength > 2) {
                    int row = stream.readShort();
                    // After the leading short, the data holds two-byte pairs, and only the second
                    // byte of each pair is kept. A total of 10 gives 4 heights.
                    final byte[] heights = new byte[(tffLength >> 1) - 1];

                    for (int k = 0; k < heights.length; k++) {
                        stream.readByte();
                        heights[k] = stream.readByte();
                    }

                    // redraw each tile row column by column, shifted by its height value
                    for (int k = 0; k < heights.length; k++) {
                        final int heightValue = heights[k] & 255;

                        for (int col = 0; col < cellWidth; col++) {
                            // Clipping to a one-pixel-wide column confines each drawImage to that
                            // single column.
                            GameCanvas.setClipRect(terrainGraphics, col, row * cellHeight, 1, cellHeight);
                            // Shifting the source up by heightValue cell heights makes source row
                            // heightValue land in this destination row.
                            terrainGraphics.drawImage(backgroundImage, col - cellWidth + 1 + col, row * cellHeight - heightValue * cellHeight, 0);
                        }

                        row++;
                    }
                }
            }

            // The composed image replaces backgroundImage only when every step above succeeded.
            backgroundImage = terrainImage;
        } catch (Throwable failedToLoad) {} finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable ignored) {}
        }
        System.gc();

        try {
            scrollX = 0;
            scrollY = 0;

            stream = MainGameCanvas.openResource(mapName + ".trg");
            objectTypeCount = stream.readShort();
            // Each trigger record is 9 bytes.
            spriteData = new byte[objectTypeCount * 9];

            for (int k = 0; k < spriteData.length; k++) {
                spriteData[k] = stream.readByte();
            }

            nameCount = stream.readShort();
            lines = new String[nameCount];

            for (int k2 = 0; k2 < nameCount; k2++) {
                lines[k2] = stream.readUTF();
            }

            final short objectMapLength = stream.readShort();
            if (objectMapLength > 0) {
                animData = new byte[objectMapLength];
                for (int k2 = 0; k2 < objectMapLength; k2++) {
                    animData[k2] = stream.readByte();
                }
            } else {
                animData = null;
            }
        } catch (Throwable failed) {} finally {
            try {
                stream.close();
                System.gc();
            } catch (Throwable ignored) {}
        }

        try {
            arrowSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
            if (nameCount > 0) {
                arrowSprite.loadAnimation(arrowName + ".ani", arrowName + ".png", arrowName + ".dat");
            } else {
                final Image loadedImage = MainGameCanvas.loadImage(arrowName + ".png");
                final String framePath = arrowName + ".dat";

                arrowSprite.spriteImage = loadedImage;
                arrowSprite.loadFrames(framePath);
                arrowSprite.centerOn(0, 0);
            }

            refreshTiles();
            // This builds a 64-slot free list in which each slot links to the one below it. Slot 0
            // links to -1, which ends the list, and freeHead starts at slot 63.
            for (int k3 = 0; k3 < 64; k3++) {
                dataOffset[k3] = 0;
                nextLinks[k3] = (byte) (k3 - 1);
                children[k3] = null;
            }

            freeHead = 63;
            attackedThisTurn = -1;
            hitSegment = -1;
            bottomIndex = -1;
            lapsDone = -1;
        } catch (Throwable ignored) {
            // Any failure while setting up the arrow or the slots leaves arrowSprite null.
            arrowSprite = null;
        }

        // These sizes follow the cell width. A width of 16 gives count 96, and stepReachRadius and
        // goalReachRadius 48.
        count = cellWidth * 6;
        stepReachRadius = cellWidth * 3;
        goalReachRadius = cellWidth * 3;
    }






    public boolean flashing2;
    public int[] valueTable;

    /**
     * Resolves model to a model that has an image, then finds or loads a slot for that (model,
     * paint) pair. Loading fills the image, frame data, the .dtm point table and a cosine table.
     * Stores the slot in actionCount and applies preset tuning. Does nothing unless KEY_G equals
     * IntegrityCheck.constants[6].
     */
    public final void loadCarSprite(int model, int paint, int tuning) {
        if (KEY_G != IntegrityCheck.constants[6]) return;
        String palettePath;
        // Model 6 always uses paint 5, whatever paint was passed.
        if (model == 6) paint = 5;
        // follow the fallback chain until an image resource exists
        final int[] pair = new int[2];
        pair[0] = model;
        while (true) {
            pair[1] = paint;
            // The chain always stops at model 0, even when model 0 has no image. Each hop takes
            // the next model from cornerOffsets[model][0], then reads the paint from the new
            // model's entry.
            if (pair[0] == 0 || MainGameCanvas.resourceExists(labels[pair[0]] + ".png")) break;
            pair[0] = (cornerOffsets[pair[0]])[0];
            paint = (cornerOffsets[pair[0]])[1];
        }
        model = pair[0];
        paint = pair[1];
        int slot = MainGameCanvas.findSlotByPair(model, paint);
        // A pair that is already loaded reuses its slot. If no free slot can be allocated, any
        // slot already holding model is used instead.
        if (slot == -1) {
            slot = MainGameCanvas.allocateSlot(model, paint);
            if (slot != -1) {
                // A paint of -1 means no palette, so the image is loaded without a .pal file.
                if (paint != -1) palettePath = labels[model] + lines[paint] + ".pal";
                else palettePath = null;
                final String imagePath = labels[model] + ".png";
                final String framesPath = labels[model] + ".dat";
                final String pointsPath = labels[model] + ".dtm";
                boolean animLoaded = false;

                final Image image;
                if (palettePath != null) image = MainGameCanvas.loadPalettedImage(imagePath, palettePath);
                else image = MainGameCanvas.loadImage(imagePath);

                if (image != null) {
                    boolean spriteReady = false;
                    int frameW = 0;
                    int frameH = 0;
                    int directionCount = 0;
                    try {
                        MainGameCanvas.slotSprites[slot] = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
                        MainGameCanvas.slotSprites[slot].spriteImage = image;
                        MainGameCanvas.slotSprites[slot].loadFrames(framesPath);
                        frameW = MainGameCanvas.slotSprites[slot].animDelay;
                        frameH = MainGameCanvas.slotSprites[slot].charWidth;
                        MainGameCanvas.slotFrameWidths[slot] = frameW;
                        MainGameCanvas.slotFrameHeights[slot] = frameH;
                        // The sprite is centred on half its size, so the .dtm points below are
                        // stored relative to that same centre.
                        MainGameCanvas.slotSprites[slot].centerOn(frameW >> 1, frameH >> 1);
                        directionCount = MainGameCanvas.slotSprites[slot].baseSize;
                        final int frameTotal = MainGameCanvas.slotSprites[slot].accelRate;
                        MainGameCanvas.slotOverlayStrides[slot] = directionCount;
                        MainGameCanvas.slotDirectionCounts[slot] = directionCount;
                        if (frameTotal > directionCount) MainGameCanvas.slotHasOverlay[slot] = 1;
                        spriteReady = true;
                    } catch (Throwable t2) {
                        MainGameCanvas.slotSprites[slot] = null;
                    }
                    if (spriteReady) {
                        boolean dataLoaded = false;
                        try {
                            final DataInputStream pointStream = MainGameCanvas.openResource(pointsPath);
                            try {
                                // Unsigned .dtm format. The first byte is the entry count, clamped
                                // to baseSize so extra entries are never read. Each entry is a
                                // count byte followed by that many (x, y) byte pairs, stored at a
                                // stride of 6 per entry.
                                final int storedCount = 0xFF & pointStream.readByte();
                                int readCount;
                                if (storedCount <= directionCount) readCount = storedCount;
                                else readCount = directionCount;
                                final int[] pointsX = new int[directionCount * 6];
                                final int[] pointsY = new int[directionCount * 6];
                                for (int i2 = 0; i2 < readCount; ++i2) {
                                    for (int pointCount = 0xFF & pointStream.readByte(), j = 0; j < pointCount; ++j) {
                                        pointsX[i2 * 6 + j] = (0xFF & pointStream.readByte());
                                        pointsY[i2 * 6 + j] = (0xFF & pointStream.readByte());
                                    }
                                }
                                // This converts every point to an offset from the centre, scaled
                                // by tileWidth/tileHeight. With a height of 40 and a byte of 30,
                                // the result is (30 - 20) * tileWidth. Points that were never read
                                // stay 0, so they become -20 * tileWidth, the corner, not the
                                // centre.
                                for (int k = 0; k < directionCount * 6; ++k) {
                                    pointsX[k] = (pointsX[k] - (frameW >> 1)) * tileWidth;
                                    pointsY[k] = (pointsY[k] - (frameH >> 1)) * tileHeight;
                                }
                                MainGameCanvas.slotPointsX[slot] = pointsX;
                                MainGameCanvas.slotPointsY[slot] = pointsY;
                            } finally {
                                pointStream.close();
                            }
                            dataLoaded = true;
                        } catch (Throwable t) {
                            MainGameCanvas.slotSprites[slot] = null;
                            MainGameCanvas.slotPointsX[slot] = null;
                            MainGameCanvas.slotPointsY[slot] = null;
                        }
                        if (dataLoaded) {
                            // Builds slotDirectionCounts / 2 cosine samples, spaced 360 / slotDirectionCounts
                            // degrees apart and offset by half a step. For slotDirectionCounts 8: step 45,
                            // start (45 + 1) / 2 = 23, angles 23, 68, 113, 158.
                            final int sampleCount = MainGameCanvas.slotDirectionCounts[slot] / 2;
                            MainGameCanvas.slotCosines[slot] = new int[sampleCount];
                            final int firstAngle = (360 / MainGameCanvas.slotDirectionCounts[slot] + 1) / 2;
                            for (int sample = 0; sample < sampleCount; ++sample) {
                                MainGameCanvas.slotCosines[slot][sample] = FF42D.cos(firstAngle + sample * 360 / MainGameCanvas.slotDirectionCounts[slot]);
                            }
                            animLoaded = true;
                        }
                    }
                }
                // The slot is released whenever any loading stage failed.
                if (!animLoaded) MainGameCanvas.shareSlot(slot);
            } else slot = MainGameCanvas.findSlot(model);
        }
        actionCount = slot;
        this.resetStats(tuning);
    }

    /**
     * Builds lines from the string for getBodyTextId(-1). lines stays null when that string is null
     * or empty. anchorY 49 appends a best-time text, whose string id depends on operatorType, and
     * then string 150. anchorY 59 appends the recommended games separated by commas, or string 144
     * when there are none.
     */
    public synchronized void buildHelpText() {
        if (KEY_A != IntegrityCheck.constants[0]) return;
        lines = null;
        final String text = MainGameCanvas.getString(getBodyTextId(-1));
        if (text != null && text.length() != 0) {
            String s;
            if (anchorY == 49) {
                int entry;
                if (GameRoomTask.operatorType != 2) entry = 55;
                else entry = 48;
                s = text + "\n\n" + MainGameCanvas.getString(getEntryLabel(entry, bestTime)) + "\n\n" + MainGameCanvas.getString(150);
            } else s = text;
            if (anchorY == 59) {
                final StringBuffer buffer = new StringBuffer().append(text).append("\n\n");
                final int gameCount = GameRoomTask.recommendedGames.size();
                String gameList = "";
                if (gameCount != 0) {
                    for (int i = 0; i < gameCount; ++i) {
                        gameList = gameList + GameRoomTask.recommendedGames.elementAt(i);
                        if (i < gameCount - 1) gameList += ",";
                    }
                } else {
                    gameList += MainGameCanvas.getString(144);
                }
                s = buffer.append(gameList).toString();
            }

            lines = MainGameCanvas.splitLines(s, 5, MainGameCanvas.screenWidth);

            // number of scroll positions for the visible rows
            speed = 1;
            // For example, 12 lines with 5 visible rows gives 8 positions; with 5 lines or fewer
            // it stays 1.
            if (lines.length > visibleRows) speed = lines.length - visibleRows + 1;
        }
    }

    /**
     * Only runs when currentRaceType() is 2. Each rank is 1 plus the number of units counted
     * ahead. Higher score is ahead. On equal score, the other unit is ahead when its order is
     * negative or larger. On equal order as well, it is ahead when its tieBreak is smaller. Units,
     * including the player, whose order is negative are not re-ranked and keep their previous
     * rank.
     */
    public void computeRanks() {
        if (KEY_F != IntegrityCheck.constants[5]) return;
        if (this.currentRaceType() == 2) {
            final int order = player.animIndex2;
            if (order >= 0) {
                player.lapsDone = 1;
                for (int i = 0; i < rivalCars.length; ++i) {
                    if (player.cycle < rivalCars[i].cycle || (player.cycle == rivalCars[i].cycle && (rivalCars[i].animIndex2 < 0 || order < rivalCars[i].animIndex2 || (order == rivalCars[i].animIndex2 && rivalCars[i].mapHeight < player.mapHeight)))) {
                        ++player.lapsDone;
                    }
                }
            }
            for (int j = 0; j < rivalCars.length; ++j) {
                if (rivalCars[j].animIndex2 >= 0) {
                    rivalCars[j].lapsDone = 1;
                    if (rivalCars[j].cycle < player.cycle || (rivalCars[j].cycle == player.cycle && (order < 0 || rivalCars[j].animIndex2 < order || (order == rivalCars[j].animIndex2 && player.mapHeight < rivalCars[j].mapHeight)))) {
                        ++rivalCars[j].lapsDone;
                    }
                    for (int k = 0; k < rivalCars.length; ++k) {
                        if (j != k && (rivalCars[j].cycle < rivalCars[k].cycle || (rivalCars[j].cycle == rivalCars[k].cycle && (rivalCars[k].animIndex2 < 0 || rivalCars[j].animIndex2 < rivalCars[k].animIndex2 || (rivalCars[j].animIndex2 == rivalCars[k].animIndex2 && rivalCars[k].mapHeight < rivalCars[j].mapHeight))))) {
                            ++rivalCars[j].lapsDone;
                        }
                    }
                }
            }
        }
    }

    /**
     * animIndex2 advances while isNearPathPoint allows the current step. At mapPathLength it wraps to 0 as
     * long as cycle < fuel; otherwise it becomes -1 and stops advancing. frameIndex and wrongWay are
     * then updated from the new position.
     */
    public final void navigate(int pathTag) {
        if (KEY_C != IntegrityCheck.constants[2]) return;
        final int index = findMapPath(pathTag);
        if (index != -1) {
            int advanced = 0;
            final int startIndex = this.animIndex2;
            if (startIndex >= 0 && isNearPathPoint(pathTag, startIndex, count)) {
                final int pathLength = mapPathLength(findMapPath(pathTag));
                ++this.animIndex2;
                if (this.animIndex2 >= pathLength) {
                    int next;
                    if (cycle < fuel) {
                        ++this.cycle;
                        next = 0;
                    } else next = -1;
                    this.animIndex2 = next;
                    if (this.currentRaceType() == 10) {
                        final int lapTime = MainGameCanvas.getElapsedTime() - startTick;
                        // bestTime 0 means no time has been recorded yet, so the first finished
                        // cycle always sets it.
                        if (lapTime < bestTime || bestTime == 0) bestTime = lapTime;
                        recordStartTime();
                    }
                }
                advanced = 1;
            }
            final int step = this.animIndex2;
            if (step >= 0) mapHeight = distanceToCellSq(pathTag, step);
            int target;
            boolean movedBack;
            // Reached when animIndex2 did not advance. If frameIndex is still reachable nothing
            // changes. Otherwise it tries the previous index first and then the next step. If
            // neither is reachable, the method returns and leaves frameIndex and wrongWay unchanged.
            // wrongWay becomes true only when it moved back.
            if (advanced == 0) {
                if (isNearPathPoint(pathTag, frameIndex, count)) return;
                if (frameIndex != 0) {
                    if (frameIndex == mapPathLength(index) - 1) {
                        final int prev = previousIndex(pathTag, frameIndex);
                        // At the last index the forward target is one beyond nextIndex.
                        target = nextIndex(pathTag, frameIndex) + 1;
                        if (isNearPathPoint(pathTag, prev, count)) {
                            frameIndex = prev;
                            movedBack = true;
                        } else {
                            if (!isNearPathPoint(pathTag, target, count)) return;
                            movedBack = false;
                            frameIndex = target;
                        }
                    } else {
                        final int prev = previousIndex(pathTag, frameIndex);
                        target = nextIndex(pathTag, frameIndex);
                        if (isNearPathPoint(pathTag, prev, count)) {
                            movedBack = true;
                            frameIndex = prev;
                        } else {
                            if (!isNearPathPoint(pathTag, target, count)) return;
                            movedBack = false;
                            frameIndex = target;
                        }
                    }
                } else {
                    // At index 0 the backward target is one before previousIndex.
                    final int prev = previousIndex(pathTag, frameIndex) - 1;
                    target = nextIndex(pathTag, frameIndex);
                    if (isNearPathPoint(pathTag, prev, count)) {
                        frameIndex = prev;
                        movedBack = true;
                    } else {
                        if (!isNearPathPoint(pathTag, target, count)) return;
                        movedBack = false;
                        frameIndex = target;
                    }
                }
            } else {
                target = previousIndex(pathTag, step);
                movedBack = false;
                frameIndex = target;
            }
            wrongWay = movedBack;
        }
    }

    // runs one loading step per call; returns true once loading has finished
    public boolean runLoadStep() {
        // Returns before hitCount is incremented, so loading cannot advance while the keys differ.
        if (KEY_B != IntegrityCheck.constants[1]) return false;
        boolean b = false;
        final AnimatedSprite currentTemplate = currentTemplate();
        // Only steps 0, 3, 5 … 19 do work; every other count only collects garbage. The order
        // matters: step 3 sets tileWidth/tileHeight, step 7 creates dashSprite, which step 15
        // reads, and step 15 sets the view sizes that step 17 uses. hitCount keeps growing after
        // 19, so later calls land in the default branch and return false.
        switch (hitCount) {
            case 0: {
                MainGameCanvas.setLoadProgress(0);
                System.gc();
                break;
            }
            case 3: {
                final int flagBits = AnimatedSprite.flagBits;
                int layerMask;
                if (currentEntryKind() == 0) layerMask = currentTemplate().animIndex;
                else layerMask = -1;
                // Bit 0x80 selects the iso sprite set at half scale. The low nibble is a 1-based
                // set number, so it must be 1 or more.
                if ((flagBits & 0x80) != 0x0) {
                    final int n = (flagBits & 0xF) - 1;
                    current.loadMap(AnimatedSprite.POLICE_MAP_FILES[n * 2], AnimatedSprite.POLICE_MAP_FILES[n * 2 + 1], "iso_spr", layerMask);
                    scaleFactor = 32768;
                    scaleY = 32768;
                } else {
                    current.loadMap(AnimatedSprite.MAP_FILES[((flagBits & 0xF) - 1) * 3], "Int", "int_spr", layerMask);
                    scaleFactor = 65536;
                    scaleY = 65536;
                }
                lookAheadX = 0;
                lookAheadY = 0;
                // For example, 65536 / a cellWidth of 32 gives a tileWidth of 2048.
                tileWidth = scaleFactor / current.cellWidth;
                tileHeight = scaleY / current.cellHeight;
                MainGameCanvas.setLoadProgress(20);
                System.gc();
                break;
            }
            case 5: {
                MainGameCanvas.initSlots();
                this.spawnPlayer(currentTemplate);
                MainGameCanvas.setLoadProgress(40);
                System.gc();
                break;
            }
            case 7: {
                dashSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
                dashSprite.spriteImage = MainGameCanvas.loadImage("dash.png");
                dashSprite.loadFrames("dash.dat");
                if ((AnimatedSprite.flagBits & 0x80) != 0x0) {
                    arrowSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
                    arrowSprite.loadAnimation("arrowsign.ani", "arrowsign.png", "arrowsign.dat");
                    arrowSprite.centerOn(arrowSprite.animDelay / 2, arrowSprite.charWidth);
                    (altSprite = new AnimatedSprite(arrowSprite)).selectByName("arrow");
                }
                MainGameCanvas.setLoadProgress(50);
                System.gc();
                break;
            }
            case 9: {
                this.spawnPolice(currentTemplate);
                MainGameCanvas.setLoadProgress(60);
                System.gc();
                break;
            }
            case 11: {
                if ((AnimatedSprite.gameMode == 1 || AnimatedSprite.gameMode == 2 || AnimatedSprite.gameMode == 3) && currentTemplate != null) {
                    this.spawnGroup(currentTemplate);
                }
                MainGameCanvas.setLoadProgress(70);
                System.gc();
                break;
            }
            case 13: {
                if (AnimatedSprite.gameMode == 2 || (AnimatedSprite.gameMode == 3 && currentRaceType() != 10)) {
                    layoutParts(6);
                }
                MainGameCanvas.setLoadProgress(80);
                System.gc();
                break;
            }
            case 15: {
                try {
                    (AnimatedSprite.nitroSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false)).loadAnimation("nitro.ani", "nitro.png", "nitro.dat");
                    AnimatedSprite.nitroSprite.centerOn(AnimatedSprite.nitroSprite.animDelay / 2, AnimatedSprite.nitroSprite.charWidth / 2);
                    final int length = AnimatedSprite.nitroSprite.animations.length;
                    AnimatedSprite.nitroFlames = new AnimatedSprite[length];
                    for (int i = 0; i < length; ++i) {
                        (AnimatedSprite.nitroFlames[i] = new AnimatedSprite(AnimatedSprite.nitroSprite)).selectByName(AnimatedSprite.nitroSprite.getChild(i).label);
                    }
                } catch (Throwable t) {
                    AnimatedSprite.nitroSprite = null;
                    AnimatedSprite.nitroFlames = null;
                }
                AnimatedSprite.hudHeight = 0;
                AnimatedSprite.hudHeight = dashSprite.getFrameHeight(16);
                viewWidth = MainGameCanvas.screenWidth - 0;
                viewHeight = MainGameCanvas.screenHeight - AnimatedSprite.hudHeight;
                // The view sits below the HUD. For a 176x208 screen with a 30-pixel HUD:
                // viewHeight 178, cameraMarginX 88, cameraMarginY 89, viewTop 30, viewBottom 208,
                // viewCenterY 119, messageWidth 176 - 22 = 154.
                cameraMarginX = viewWidth >> 1;
                cameraMarginY = viewHeight >> 1;
                viewTop = AnimatedSprite.hudHeight;
                viewBottom = viewTop + viewHeight;
                viewCenterX = 0 + cameraMarginX;
                viewCenterY = viewTop + cameraMarginY;
                messageWidth = viewWidth - (viewWidth >> 3);
                MainGameCanvas.setLoadProgress(90);
                break;
            }
            case 17: {
                if (current != null) {
                    // charWidth 4 with a baseSize other than 1 or 2 leaves minimapMarkers at its
                    // previous value.
                    switch (currentTemplate.charWidth) {
                        case 2: {
                            minimapMarkers = 6;
                            break;
                        }
                        case 3: {
                            minimapMarkers = 10;
                            break;
                        }
                        case 4: {
                            if (currentTemplate.baseSize == 1) {
                                minimapMarkers = 10;
                                break;
                            }
                            if (currentTemplate.baseSize == 2) {
                                minimapMarkers = 11;
                                break;
                            }
                            break;
                        }
                        case 5: {
                            minimapMarkers = 3;
                            break;
                        }
                        case 6: {
                            minimapMarkers = 7;
                            break;
                        }
                        case 8: {
                            minimapMarkers = 1;
                            break;
                        }
                        case 9: {
                            minimapMarkers = 2;
                            break;
                        }
                        default: {
                            minimapMarkers = 0;
                            break;
                        }
                    }
                    if (minimapMarkers != 0) {
                        minimapImage = Image.createImage(38, 38);
                        // Places the 38x38 icon at the bottom-right of the view, inset by 1/38 of
                        // the view size. With the sizes above this gives 176 - 4 - 38 = 134 and
                        // 208 - 4 - 38 = 166.
                        minimapX = 0 + (viewWidth - viewWidth / 38) - 38;
                        minimapY = viewBottom - viewHeight / 38 - 38;
                    }
                }
                this.startScene();
                MainGameCanvas.setLoadProgress(100);
                System.gc();
                break;
            }
            case 19: {
                b = true;
                System.gc();
                break;
            }
            default: {
                System.gc();
                break;
            }
        }
        ++this.hitCount;
        return b;
    }

    private void startScene() {
        if (KEY_H != IntegrityCheck.constants[7]) return;

        // fuel takes dangerGauge before the mode-specific adjustment below.
        fuel = dangerGauge;
        if (gameMode == 1) dangerGauge = 0;
        else if (gameMode == 2 && currentRaceType() == 2) dangerGauge += 15;
        policeAlerted = false;
        MainGameCanvas.stopSound();
        unlockCamera();
        MainGameCanvas.clearDialog();
        MainGameCanvas.resetScroll();
        player.reset();
        if (rivalCars != null) for (int i = 0; i < rivalCars.length; ++i) {
            rivalCars[i].updateHitbox();
        }
        updateCameraFollow(player, true);
        gameState = 11;
        final int n = ((AnimatedSprite.flagBits & 0x80) != 0x0) ? 1 : 0;
        // Setting gameState to 1 here makes the later non-iso branch choose raceFlags 0.
        if (gameMode == 2 && n == 0 && careerRow == 0) {
            AnimatedSprite.cameraPathIndex = -1;
            AnimatedSprite.cameraPathPoint = 0;
            AnimatedSprite.cameraCaptionIndex = 0;
            AnimatedSprite.cameraPathX = 0;
            AnimatedSprite.cameraPathY = 0;
            gameState = 1;
            AnimatedSprite.tutorialStep = 0;
            player.setFollow(rivalCars[0], 2);
            AnimatedSprite.tutorialRow = 0;
        }
        // Final raceFlags values after the OR with 0x30: iso gives 0x3A, or 0x3E when charWidth is
        // not 2. Non-iso gives 0x76, or 0x30 when gameState is 1.
        if (n != 0) {
            AnimatedSprite.animSpeed = 4;
            AnimatedSprite.gameState = 9;
            AnimatedSprite.countdownValue = 4;
            AnimatedSprite.raceFlags = 8;
            AnimatedSprite.raceFlags |= 2;
            current.refreshTiles(true, true);
            if (currentTemplate().charWidth != 2) AnimatedSprite.raceFlags |= 0x4;
        } else {
            if (AnimatedSprite.gameState != 1) {
                AnimatedSprite.raceFlags = 258;
                current.refreshTiles(false, true);
                AnimatedSprite.raceFlags = 4;
                current.refreshTiles(true, true);
                AnimatedSprite.raceFlags = 0x46;
            } else {
                AnimatedSprite.raceFlags = 0;
            }
        }
        MainGameCanvas.clearKeyFlags();
        recordStartTime();
        this.lapsDone = -1;
        AnimatedSprite.raceFlags |= 0x30;
        MainGameCanvas.clearPakCache();
        // This local shadows the static current. Both name the same object, so the resets apply to
        // the shared instance.
        final AnimatedSprite current = AnimatedSprite.current;
        current.frameLimit = 0;
        current.fuel = 0;
    }

    // draws a text line, with a highlight bar when flag 4096 is set; returns the line height
    public int drawMenuEntry(final Graphics graphics, final String text, final int y, final int row) {
        if (KEY_A != IntegrityCheck.constants[0]) return 0;
        int anchor = Graphics.HCENTER;
        int textX = 0;
        int textY;
        if (this.hasFlag(-1, 4096)) {
            if (row != this.bonusPoints2) return 0;
            final int barY = MainGameCanvas.screenHeight - MainGameCanvas.charHeight * 3;
            final int margin = MainGameCanvas.screenHeight / 60;
            graphics.setColor(11184810);
            graphics.fillRect(0, barY - MainGameCanvas.charHeight / 2 - 1, MainGameCanvas.screenWidth, MainGameCanvas.charHeight + 2);
            graphics.setColor(0);
            graphics.fillRect(0, barY - MainGameCanvas.charHeight / 2, MainGameCanvas.screenWidth, MainGameCanvas.charHeight);
            this.paintLeftRightArrows(graphics, margin, barY);
            textY = barY - MainGameCanvas.charHeight / 2;
        } else textY = y;
        if (this.hasFlag(-1, 128)) {
            anchor = Graphics.LEFT;
            textX = this.animDelay;
        }
        MainGameCanvas.drawAlignedText(graphics, text, textX, textY, anchor);
        return MainGameCanvas.charHeight + 5;
    }

    // samples the tiles along the line between two points as (value, x, y) triples
    public static int[] tilesAlongLine(final int x, final int y, final int prevX, final int prevY) {
        if (KEY_A != IntegrityCheck.constants[0]) return null;
        final int column = x / AnimatedSprite.tileWidth;
        final int row = y / AnimatedSprite.tileHeight;
        final int prevColumn = prevX / AnimatedSprite.tileWidth;
        final int prevRow = prevY / AnimatedSprite.tileHeight;
        final int dx = column - prevColumn;
        final int absDx = FF42D.abs(dx);
        final int dy = row - prevRow;
        final int absDy = FF42D.abs(dy);
        if (absDx < AnimatedSprite.current.cellWidth / 2 && absDy < AnimatedSprite.current.cellHeight / 2) {
            final int[] array = new int[3];
            int tile;
            if (!AnimatedSprite.current.compact) tile = AnimatedSprite.current.getFlatTile(column, row);
            else tile = AnimatedSprite.current.getBlockTile(column, row);
            array[0] = tile;
            array[1] = column;
            array[2] = row;
            return array;
        }
        if (absDx >= absDy) {
            final int[] array2 = new int[(absDx / AnimatedSprite.current.cellWidth + 2) * 3];
            int sampleX = prevColumn;
            int sampleY = prevRow;
            for (int i = 0; i < array2.length / 3; ++i) {
                if (!AnimatedSprite.current.compact) array2[i * 3] = AnimatedSprite.current.getFlatTile(sampleX, sampleY);
                else array2[i * 3] = AnimatedSprite.current.getBlockTile(sampleX, sampleY);
                array2[i * 3 + 1] = sampleX;
                array2[i * 3 + 2] = sampleY;
                sampleY += dy * AnimatedSprite.current.cellWidth / absDx;
                sampleX += dx < 0 ? -AnimatedSprite.current.cellWidth : AnimatedSprite.current.cellWidth;

            }
            return array2;
        }
        final int[] array3 = new int[(absDy / AnimatedSprite.current.cellHeight + 2) * 3];
        int sampleX = prevColumn;
        int sampleY = prevRow;
        for (int j = 0; j < array3.length / 3; ++j) {
            if (AnimatedSprite.current.compact) array3[j * 3] = AnimatedSprite.current.getBlockTile(sampleX, sampleY);
            else array3[j * 3] = AnimatedSprite.current.getFlatTile(sampleX, sampleY);
            array3[j * 3 + 1] = sampleX;
            array3[j * 3 + 2] = sampleY;
            sampleY += dy < 0 ? -AnimatedSprite.current.cellHeight : AnimatedSprite.current.cellHeight;
            sampleX += dx * AnimatedSprite.current.cellHeight / absDy;
        }
        return array3;
    }




    // Compared against GameConfig.constants at the top of each method; on mismatch the method does nothing.


    public void refreshTiles() {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        if (this.animData != null) {
            // Table of 16-bit offsets; each points to a 16-bit record count followed by the records.
            for (int index = 0; index < objectColumnCount; index++) {
                // This is a big-endian offset into animData: bytes 0x01 0x2C give 300. Zero marks
                // an empty entry, which is skipped.
                int offset = (this.animData[index << 1] & 0xff) << 8 | this.animData[(index << 1) + 1] & 0xff;
                if (offset > 0) {
                    short word = (short) ((this.animData[offset] & 0xff) << 8);
                    int p = offset + 1;
                    int pos = p + 1;
                    // The record count is big-endian too. A high byte of 0x80 or more makes it
                    // negative, and then no record is touched.
                    int remaining = word | this.animData[p] & 255;
                    // Each record starts with a flags byte. A negative flags byte is stepped over
                    // without counting toward remaining. Bit 8 picks a 3-byte record when clear
                    // and a 6-byte record when set, flags byte included.
                    while (true) {
                        int cur = pos;
                        if (remaining <= 0) {
                            break;
                        }
                        pos = cur + 1;
                        byte flags = this.animData[cur];
                        if (flags >= 0) {
                            if ((flags & 8) == 0) {
                                this.animData[pos] = (byte) (this.animData[pos] & ~0xf);
                                // spriteData holds 9 bytes per tile, and byte 1 of each is tested
                                // against the centerY mask, so tile byte 3 reads spriteData[28].
                                // The low nibble is cleared first, so bit 4 ends up set only from
                                // this test.
                                int tile = (this.animData[pos + 1] & 0xff) * 9 + 1;
                                if ((spriteData[tile] & centerY) == 0) {
                                    this.animData[pos] = (byte) (this.animData[pos] | 4);
                                }
                                pos += 2;
                            } else {
                                this.animData[pos] = (byte) (this.animData[pos] & ~0xf);
                                int tile = (this.animData[pos + 1] & 0xff) * 9 + 1;
                                if ((spriteData[tile] & centerY) == 0) {
                                    this.animData[pos] = (byte) (this.animData[pos] | 4);
                                }
                                pos += 5;
                            }
                            remaining--;
                        }
                    }
                }
            }
        }
    }

    public final int[] distanceTo(AnimatedSprite other) {
        if (KEY_D != GameConfig.constants[3]) {
            return null;
        }
        // The result is other minus this, centre to centre.
        return new int[]{other.centerX() - centerX(), other.centerY() - centerY()};
    }

    public static int[] toScreenPos(int x, int y) {
        if (KEY_E != GameConfig.constants[4]) {
            return null;
        }
        return new int[] { pixelToColumn(x), pixelToRow(y) };
    }

    private static void loadPalette(int index) {
        if (KEY_F != GameConfig.constants[5]) {
            return;
        }
        Image image = MainGameCanvas.loadPalettedImage("bs.png", (new String[]{"bs_b.pal", "bs_g.pal", "bs_r.pal", "bs_s.pal", "bs_y.pal"})[index]);
        barSprite.spriteImage = image;
    }

    public static int getSelectedHeight() {
        if (KEY_E != GameConfig.constants[4]) {
            return 0;
        }
        return CHALLENGE_TABLE[challengeSection][1];
    }

    public static int getItemCount() {
        if (KEY_A != GameConfig.constants[0]) {
            return 0;
        }
        return CAREER_TABLE[careerSection][1];
    }

    public static int getItemLevel() {
        if (KEY_H != GameConfig.constants[7]) {
            return 0;
        }
        return CAREER_TABLE[careerSection][2];
    }

    public static int getPartyCount() {
        if (KEY_A != GameConfig.constants[0]) {
            return 0;
        }
        return currentLevelHighNibble();
    }

    public void restartRace() {
        if (KEY_D != GameConfig.constants[3]) {
            return;
        }
        MainGameCanvas.clearDialog();
        active = false;
        dirty = false;
        attackedThisTurn = 0;
        // mapPixelWidth is the highest attackedThisTurn reached, so both are cleared together.
        mapPixelWidth = 0;
        clearResources();
        current.refreshTiles();
        AnimatedSprite template = currentTemplate();
        spawnPlayer(template);
        spawnPolice(template);
        spawnGroup(template);
        // && binds tighter than ||: mode 2 always qualifies, and mode 3 only when the race type is 11.
        if (gameMode == 2 || gameMode == 3 && currentRaceType() == 11) {
            layoutParts(6);
        }
        MainGameCanvas.setSoftKeyIds(41, 1000);
        dangerGauge = fuel;
        startScene();
        if (gameState == 1) {
            tutorialStep = 1;
        }
        // These are set after startScene, so they replace whatever it left. The values match
        // getDefaultDelay and getMaxTurns.
        mapHeight = 41;
        cellHeight = 1000;
    }

    public void loadSprites() {
        if (KEY_G != GameConfig.constants[6]) {
            return;
        }
        // The arrow, logo and portrait sprites are static and built once. A failed arrow load
        // leaves menuArrows null, so the next call retries.
        if (menuArrows == null) {
            try {
                Image image = MainGameCanvas.loadImage("arrows.png");
                menuArrows = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
                menuArrows.spriteImage = image;
                menuArrows.loadFrames("arrows.dat");
                menuArrows.centerOn(0, 0);
                menuArrows.finishedRace = false;
            } catch (Throwable ex) {
                menuArrows = null;
            }
        }
        if (MainGameCanvas.logoBanner == null) {
            MainGameCanvas.logoBanner = MainGameCanvas.loadImage("logo.png");
        }
        if (portraitSprite == null) {
            portraitSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
            portraitSprite.spriteImage = MainGameCanvas.loadImage("portraits.png");
            portraitSprite.loadFrames("portraits.dat");
            portraitSprite.centerOn(portraitSprite.animDelay / 2, portraitSprite.charWidth / 2);
        }
        try {
            // barSprite is rebuilt every call and must exist before loadPalette sets its image.
            // Any failure, including currentPaint outside 0 to 4, leaves it null.
            barSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
            loadPalette(MainGameCanvas.currentPaint);
            barSprite.loadFrames("bs.dat");
        } catch (Throwable ex) {
            barSprite = null;
        }
        try {
            backgroundImage = MainGameCanvas.loadImage("mback.png");
            arrowSprite = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false);
            Image image = MainGameCanvas.loadImage("msel.png");
            arrowSprite.spriteImage = image;
            arrowSprite.loadFrames("msel.dat");
        } catch (Throwable ex) {
            backgroundImage = null;
            arrowSprite = null;
        }
        headerImage = MainGameCanvas.loadImage("portraitsbackground.png");
        spriteImage = MainGameCanvas.loadImage("newscaster.png");
    }

    public static int getMaxTurns() {
        if (KEY_D != GameConfig.constants[3]) {
            return 0;
        }
        return 1000;
    }

    public static int getDefaultDelay() {
        if (KEY_E != GameConfig.constants[4]) {
            return 0;
        }
        return 41;
    }

    /**
     * Writes rows skidMarkIndex and skidMarkIndex + 1, so skidMarkIndex must stay two below the row count;
     * skidMarkIndex is not advanced. The slot stays inactive while hitFlag is set.
     */
    private final void setSkidMark(int x1, int y1, int x2, int y2, int slot, int kind) {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        dirty = true;
        skidMarkX[skidMarkIndex][slot] = x1;
        skidMarkY[skidMarkIndex][slot] = y1;
        skidMarkX[skidMarkIndex + 1][slot] = x2;
        skidMarkY[skidMarkIndex + 1][slot] = y2;
        pointKinds[skidMarkIndex] = kind;
        switch (kind) {
            case 2:
                bounds[skidMarkIndex][0] = 162;
                bounds[skidMarkIndex][1] = 150;
                bounds[skidMarkIndex][2] = 121;
                break;
            case 4:
                bounds[skidMarkIndex][0] = 255;
                bounds[skidMarkIndex][1] = 180;
                bounds[skidMarkIndex][2] = 100;
                break;
            default:
                bounds[skidMarkIndex][0] = 0;
                bounds[skidMarkIndex][1] = 0;
                bounds[skidMarkIndex][2] = 0;
                break;
        }
        skidMarkShown[skidMarkIndex] = !hitFlag;
    }

    /**
     * Steps the animation selected in charWidth at most once per due time held in accelScaleX; a
     * negative charWidth means none is selected. Returns true when it falls back to accelScaleY or
     * holds on its last frame.
     */
    public boolean advanceAnimation(boolean useFrameTime) {
        if (KEY_B != GameConfig.constants[1]) {
            return false;
        }
        if (charWidth < 0) {
            return false;
        }
        int elapsed = useFrameTime ? MainGameCanvas.getFrameTimeMs() : MainGameCanvas.getElapsedTime();
        if (elapsed < accelScaleX) {
            return false;
        }
        AnimatedSprite child = focusedChild.getChild(charWidth);
        // The next step is due one child.animDelay later, on whichever clock useFrameTime picked.
        accelScaleX = elapsed + child.animDelay;
        int childMode = child.charWidth;
        int length = child.bodyPos.length;
        // animIndex is the frame within the child's bodyPos. firstLine counts steps against
        // animDelay, where -1 means no step limit.
        animIndex++;
        firstLine++;
        boolean animEnded = animIndex >= length;
        boolean delayEnded = animDelay != -1 && firstLine >= animDelay;
        if (!animEnded && !delayEnded) {
            return false;
        }
        // baseSize -1 means nothing is queued. Otherwise the queued animation starts below with
        // accelRate as its step limit, and the queue is emptied.
        if (baseSize == -1) {
            // childMode 0, or a reached step limit, returns to accelScaleY. Mode 1 loops from
            // frame 0. Mode 2 stays on the last frame and keeps returning true.
            if (childMode == 0 || delayEnded) {
                charWidth = accelScaleY;
                animIndex = 0;
                firstLine = 0;
                animDelay = -1;
                return true;
            }
            if (childMode == 1) {
                animIndex = 0;
                return false;
            }
            if (childMode == 2) {
                animIndex--;
                return true;
            }
            return false;
        }
        charWidth = baseSize;
        animIndex = 0;
        firstLine = 1;
        animDelay = accelRate;
        baseSize = accelRate = -1;
        return false;
    }

    public boolean selectByName(String name) {
        if (KEY_C != GameConfig.constants[2]) {
            return false;
        }
        AnimatedSprite parent = focusedChild;
        int length = parent.animations.length;
        // The first child whose label matches wins. A null name matches none, so the call returns
        // false and changes nothing.
        int index = 0;
        while (true) {
            if (index >= length) {
                index = -1;
                break;
            }
            if (parent.animations[index].label.equals(name)) {
                break;
            }
            index++;
        }
        if (index < 0) {
            return false;
        }
        // Reselecting the running animation returns true without restarting it. animIndex -1 makes
        // the first step land on frame 0, and accelScaleX -1 makes that step due at once.
        if (index != charWidth) {
            charWidth = index;
            animIndex = -1;
            firstLine = 0;
            animDelay = -1;
            baseSize = -1;
            accelRate = -1;
            accelScaleX = -1;
        }
        return true;
    }

    private boolean handleKey(int key, int x, int y, int extra) {
        if (KEY_H != GameConfig.constants[7]) {
            return false;
        }
        int keyFlag = 0;
        if (key == 9 || key == 10 || key == 20 || key == 21 || key == 22 || key == 23) {
            keyFlag = 1;
        }
        // In state 5, key 18 stores up to five x, y pairs scaled by tile size and counted by
        // centerX, so pathPoints needs 10 entries. Other keys reach queueHitbox only if they are
        // 9, 10 or 20 to 23.
        if (gameState == 5) {
            if (key != 18 || centerX >= 5) {
                return keyFlag != 0 && queueHitbox(key, x, y, extra);
            }
            int slot = 2 * centerX;
            pathPoints[slot + 0] = x * tileWidth;
            pathPoints[slot + 1] = y * tileHeight;
            centerX++;
            return true;
        }
        switch (key) {
            // Key 17 clears the first unit holding a target. It is accepted only in state 11, and
            // returns true even when nothing is cleared.
            case 17:
                if (gameState != 11) return false;
                AnimatedSprite gameScreen = MainGameCanvas.gameScreen;
                if (gameScreen.policeCars == null) break;
                for (int k = 0; k < gameScreen.policeCars.length; k++) {
                    if (gameScreen.policeCars[k].hasTarget()) {
                        gameScreen.policeCars[k].setTarget(-14, -1, 0, false);
                        return true;
                    }
                }
                break;
            default:
                return queueHitbox(key, x, y, extra);
        }
        return true;
    }

    public boolean issueCommand(int action, int x, int y, int slot, int extra, int ticks) {
        if (KEY_B != GameConfig.constants[1]) {
            return false;
        }
        // Attack actions go only to a free unit in policeCars, and only while bit 2 of raceFlags
        // is set. Other actions use a unit only while attackedThisTurn is below mapPixelWidth, and
        // otherwise fall through to trafficCars.
        boolean isAttack = action == 14 || action == 15 || action == 16 || action == 11 || action == 12 || action == 13 || action == 40 || action == 41;
        boolean notAtLimit = attackedThisTurn < mapPixelWidth;
        boolean policeReady = policeCars != null && (raceFlags & 2) != 0;
        int freeSlot = -1;
        if (policeReady) {
            for (int k = 0; k < policeCars.length; k++) {
                if (!policeCars[k].hasTarget()) {
                    freeSlot = k;
                    break;
                }
            }
        }
        if (isAttack || notAtLimit) {
            if (freeSlot != -1) {
                return dispatchPolice(isAttack, freeSlot, action, x, y, slot);
            }
        }
        // An attack with no free unit, or a non-attack at x or y zero, stops here with false.
        if (isAttack || x == 0 || y == 0) {
            return false;
        }
        boolean queued = false;
        boolean trafficReady = trafficCars != null && (raceFlags & 4) != 0;
        int trafficSlot = -1;
        // Buttons are considered only while actionCount is below 6, and are used only if bit 4 of
        // raceFlags is set.
        if (trafficCars != null && actionCount < 6) {
            for (int k = 0; k < trafficCars.length; k++) {
                if (!trafficCars[k].hasTarget()) {
                    trafficSlot = k;
                    break;
                }
            }
        }
        if (trafficSlot != -1 && trafficReady) {
            int mode = -1;
            int found = findMapPath(slot);
            // A slot of 0, or one findMapPath cannot locate, is sent as -1, meaning no target.
            if (slot == 0 || found == -1) {
                slot = -1;
            }
            if (action == 9) {
                mode = -2;
            } else if (action == 10) {
                mode = -3;
            }
            if (trafficSlot != -1) {
                trafficCars[trafficSlot].holdTicks = ticks;
                if (mode != -1) {
                    int dir = 0;
                    // Action 9 gives dir 1 and action 10 gives dir -1. Only without a target is
                    // the button placed at x, y, with targetY 196608 times dir from its centerY.
                    if (mode == -2) {
                        dir = 1;
                    } else if (mode == -3) {
                        dir = -1;
                    }
                    if (slot == -1) {
                        trafficCars[trafficSlot].initTransform(x, y, 0, dir);
                        trafficCars[trafficSlot].targetX = x;
                        trafficCars[trafficSlot].targetY = trafficCars[trafficSlot].centerY() + 196608 * dir;
                    }
                }
                trafficCars[trafficSlot].setTarget(mode, slot, extra, false);
                if (mode != -1) {
                    trafficCars[trafficSlot].setMoveMode(3);
                }
                registerSprite(trafficCars[trafficSlot]);
                queued = true;
            }
        }
        // With bit 128 of flagBits clear, x and y become the last command point. The earlier point
        // moves to cellWidth and scrollX, unless isOnScreen still accepts it within 15; then
        // nothing is recorded.
        if ((flagBits & 128) == 0) {
            boolean hasPrev = hitSegment != -1 && bottomIndex != -1;
            if (hasPrev) {
                if (isOnScreen(hitSegment, bottomIndex, 15)) {
                    return queued;
                }
                cellWidth = hitSegment;
                scrollX = bottomIndex;
            }
            hitSegment = x;
            bottomIndex = y;
        }
        return queued;
    }

    public boolean dispatchPolice(boolean isAttack, int slot, int action, int x, int y, int extra) {
        if (KEY_H != GameConfig.constants[7]) {
            return false;
        }
        UnitAgent unit = policeCars[slot];
        boolean queued = false;
        unit.initTransform(x, y, player.velocity[0], player.velocity[1]);
        int target = -1;
        // Only attacks carry a target, and only when findMapPath finds extra.
        if (isAttack && findMapPath(extra) != -1) {
            target = extra;
        }
        // cmd -11, -12 or -13 also picks the template rate: accelRate, animDelay or alternateAnim.
        // Without bit 128, plain commands escalate: the first is -11, the second -12, later ones
        // -13. With it they are always queued, and only the second is -12.
        int cmd = -11;
        if (isAttack) {
            if (action == 15 || action == 12) {
                cmd = -12;
            }
            if (action == 16 || action == 13) {
                cmd = -13;
            }
            if (action == 40) {
                cmd = -11;
                queued = true;
            } else if (action == 41) {
                cmd = -12;
                queued = true;
            }
        } else if ((flagBits & 128) != 0) {
            cmd = -11;
            queued = true;
            if (attackedThisTurn == 1) {
                cmd = -12;
            } else if (attackedThisTurn == 2) {
                cmd = -11;
            }
        } else if (attackedThisTurn == 1) {
            cmd = -12;
        } else if (attackedThisTurn == 2) {
            cmd = -13;
        }
        AnimatedSprite template = currentTemplate();
        int rate = template.accelRate;
        if (cmd == -12) {
            rate = template.animDelay;
        } else if (cmd == -13) {
            rate = template.alternateAnim;
        }
        unit.setRate(rate);
        unit.setTarget(cmd, target, 0, queued);
        unit.setMoveMode(3);
        registerSprite(unit);
        // attackedThisTurn stops at 3, and mapPixelWidth keeps the highest value reached.
        attackedThisTurn++;
        if (attackedThisTurn >= 3) {
            attackedThisTurn = 3;
        }
        if (mapPixelWidth < attackedThisTurn) {
            mapPixelWidth = attackedThisTurn;
        }
        return true;
    }

    public static boolean spawnParticle(String name, int x, int y, int velX, int velY, int accelY, int priority, int mode) {
        if (KEY_B != GameConfig.constants[1]) {
            return false;
        }
        int index = -1;
        for (int i = 0; i < 20; i++) {
            if (particleOwners[i] == -1) {
                index = i;
                break;
            }
        }
        // No free slot: take the first one holding a higher priority value.
        if (index == -1) {
            for (int k = 0; k < 20; k++) {
                // Only a strictly higher value is evicted, so equal values never replace each
                // other. With every slot at 5, priority 3 takes slot 0, while 5 or 7 returns
                // false.
                if (particlePriorities[k] > priority) {
                    index = k;
                    break;
                }
            }
        }
        if (index == -1) {
            return false;
        }
        // Owner 0 marks the slot taken; drawParticles skips owners of -1.
        particleOwners[index] = 0;
        particleNames[index] = name;
        particleVelX[index] = velX;
        particleVelY[index] = velY;
        particlePriorities[index] = priority;
        particleModes[index] = mode;
        particleSprites[index].setOffset(x, y);
        particleSprites[index].selectByName(name);
        AnimatedSprite.particleAccelY[index] = accelY;
        return true;
    }

    public static int findNextUnit() {
        if (KEY_B != GameConfig.constants[1]) {
            return 0;
        }
        // The section end extends over the following rows of type 2 with value 4. Returns -1 at
        // the last row or at the section end.
        int first = findClassRaceStart(1);
        int sectionIndex = findClassRace(countClassRaces());
        int index = sectionIndex + 1;
        int last = -1;
        while (true) {
            if (index >= CAREER_TABLE.length) break;
            if (CAREER_TABLE[index][0] != 2 || CAREER_TABLE[index][1] != 4) break;
            last = index++;
        }
        int target = last != -1 ? last : sectionIndex;
        if (careerRow == CAREER_TABLE.length - 1 || careerRow == target) {
            return -1;
        }
        if (careerRow >= first && careerRow < target) {
            return careerRow + 1;
        }
        // A fully completed level restarts at the first section. Otherwise the first section whose
        // unit is not raceCleared is chosen.
        if (getCompletionRate(selectedRaceClass) == 100) {
            return first;
        }
        for (int k = 1; k <= countClassRaces(); k++) {
            if (!raceTemplates[CAREER_TABLE[findClassRace(k)][3]].raceCleared) {
                return findClassRaceStart(k);
            }
        }
        return -1;
    }

    /**
     * Clamps speed between focusIndex and a ceiling, returning true whenever a bound applied. The
     * ceiling is anchorY, or hitCount percent of focusedChild.speed, less 1 percent when
     * highlighted. hitCount 50 and a child speed of 200 give 100, or 99 when highlighted.
     */
    public final boolean setClampedSpeed(int damage) {
        if (KEY_D != GameConfig.constants[3]) {
            return false;
        }
        speed = damage;
        if (speed > focusIndex) {
            int limit = anchorY;
            if (focusedChild != null) {
                limit = hitCount * focusedChild.speed / 100;
            }
            if (onRoughGround) {
                limit = 99 * limit / 100;
            }
            if (speed > limit) {
                speed = limit;
                return true;
            }
            return false;
        }
        speed = focusIndex;
        return true;
    }

    public final void updateAnimFrame(boolean animate) {
        if (KEY_E != GameConfig.constants[4]) {
            return;
        }
        int frame;
        if (animate && MainGameCanvas.slotHasOverlay[actionCount] > 0) {
            // + binds before >>, and >> before &, so this reads bit 9 of time plus cellWidth.
            // Frames 1 and 2 alternate every 512 ticks, and cellWidth shifts the phase. For
            // example, 1000 with cellWidth 0 gives frame 2.
            frame = 1 + (MainGameCanvas.getElapsedTime() + cellWidth >> 9 & 1);
        } else {
            frame = 0;
        }
        animFrame = frame;
    }

    public void exitRace(boolean keepScreen) {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        if (gameMode == 1) {
            dangerGauge = fuel;
        }
        MainGameCanvas.clearDialog();
        MainGameCanvas.screenAfterRace = keepScreen ? 0 : 545;
        clearPoolFlags();
        boolean finished = currentRaceType() == 1 || currentRaceType() == 0;
        if (gameState == 12 && finished) {
            MainGameCanvas.scoreCheckPending = true;
        }
        MainGameCanvas.instance.saveGame();
        MainGameCanvas.setGameState(5);
        MainGameCanvas.playSound(0, 1, true);
    }

    public static void drawParticles(Graphics graphics, String name) {
        if (KEY_H != GameConfig.constants[7]) {
            return;
        }
        // Draws every pooled entry with this name. Mode 0 draws at the column and row of the
        // stored offset, then restores the pixel offset. Modes other than 0 and 1 are not drawn.
        for (int i = 0; i < 20; i++) {
            if (particleOwners[i] != -1 && particleNames[i].equals(name)) {
                if (particleModes[i] == 1) {
                    particleSprites[i].paintChild(graphics);
                } else if (particleModes[i] == 0) {
                    int savedX = particleSprites[i].anchorX;
                    int savedY = particleSprites[i].anchorY;
                    particleSprites[i].setOffset(pixelToColumn(savedX), pixelToRow(savedY));
                    particleSprites[i].paintChild(graphics);
                    particleSprites[i].setOffset(savedX, savedY);
                }
            }
        }
    }

    public final void updateHitbox() {
        if (KEY_F != GameConfig.constants[5]) {
            return;
        }
        int originX = centerX();
        int originY = centerY();
        // Keeps the previous 12 corner coordinates; their midpoint ends up in bufferSize and
        // frameLimit.
        for (int i = 0; i < 12; i++) {
            deltaBuffer[i] = cornerPos[i];
        }
        for (int i = 0; i < 6; i++) {
            cornerPos[i * 2] = originX + getPointX(i);
            cornerPos[i * 2 + 1] = originY + getPointY(i);
        }
        int left = cornerPos[0];
        int top = cornerPos[1];
        // Takes the midpoint of corners 0 and 2 as left plus half the span, so no sum of two
        // coordinates is formed. Corners (10,20) and (30,60) give (20,40), and the shift rounds
        // toward negative infinity.
        int midX = left + (cornerPos[4] - left >> 1);
        int midY = top + (cornerPos[5] - top >> 1);
        centerX = midX;
        centerY = midY;
        int prevLeft = deltaBuffer[0];
        int prevTop = deltaBuffer[1];
        int prevMidX = prevLeft + (deltaBuffer[4] - prevLeft >> 1);
        int prevMidY = prevTop + (deltaBuffer[5] - prevTop >> 1);
        bufferSize = prevMidX;
        frameLimit = prevMidY;
    }

    public final void updateCenter() {
        if (KEY_B != GameConfig.constants[1]) {
            return;
        }
        // bottomIndex and scrollX are pending deltas. They are added to position and velocity,
        // then zeroed, so each is applied once.
        frontPoint[0] += bottomIndex;
        frontPoint[1] += scrollX;
        bodyPos[0] += bottomIndex;
        bodyPos[1] += scrollX;
        bottomIndex = scrollX = 0;
        // sideVector is the old velocity turned a quarter turn, taken before updateVelocity.
        sideVector[0] = velocity[1];
        sideVector[1] = -velocity[0];
        updateVelocity();
        angle = findRowIndex();
        int originX = centerX();
        int originY = centerY();
        for (int i = 0; i < 6; i++) {
            cornerPos[i * 2] = originX + getPointX(i);
            cornerPos[i * 2 + 1] = originY + getPointY(i);
        }
        int left = cornerPos[0];
        int top = cornerPos[1];
        int midX = left + (cornerPos[4] - left >> 1);
        int midY = top + (cornerPos[5] - top >> 1);
        centerX = midX;
        centerY = midY;
    }

    private static AnimatedSprite sharedSprite;
    private static int poolCursor;
    public static boolean missionHelpSeen;
    public static AnimatedSprite[] spareSprites;
    public static boolean redrawAll;
    public static int levelIndex;
    public String[] names;
    public boolean restoreClip;
    // Each method compares one of these against IntegrityCheck.constants and does nothing on a mismatch.

    public static String objectiveText() {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return null;
        }
        // Only states 5 and 8 to 11 read the template. States 8 to 11 share the layout: title,
        // string 52, then anchorY formatted.
        int state = AnimatedSprite.currentRaceType();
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
                                    .append(MainGameCanvas.formatTime(sprite.anchorY, true, true)).toString();
                        }
                        if (state == 9) {
                            return new StringBuffer().append(MainGameCanvas.getString(300)).append("\n").append(MainGameCanvas.getString(52)).append("\n")
                                    .append(MainGameCanvas.formatTime(sprite.anchorY, true, true)).toString();
                        }
                        if (state == 10) {
                            return new StringBuffer().append(MainGameCanvas.getString(298)).append("\n").append(MainGameCanvas.getString(52)).append("\n")
                                    .append(MainGameCanvas.formatTime(sprite.anchorY, true, true)).toString();
                        }
                        if (state == 11) {
                            return new StringBuffer().append(MainGameCanvas.getString(53)).append("\n").append(MainGameCanvas.getString(52)).append("\n")
                                    .append(MainGameCanvas.formatTime(sprite.anchorY, true, true)).toString();
                        }
                    } else {
                        // State 5 gives text only for checkpoint mode (animIndex2) 1 or 2, and null otherwise.
                        if (sprite.animIndex2 == 1) {
                            return MainGameCanvas.getString(304);
                        }
                        if (sprite.animIndex2 == 2) {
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

    public static boolean snapToCell(AnimatedSprite sprite, int tag) {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return false;
        }
        AnimatedSprite cur = AnimatedSprite.current;
        int frame = cur.findPathByTag(tag);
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
        int sx = AnimatedSprite.pixelToColumn(x);
        int sy = AnimatedSprite.pixelToRow(y);
        // The vertical test starts at viewTop instead of 0. The radius lets partly visible
        // objects count as on screen.
        return sx + radius >= 0 && sx - radius < MainGameCanvas.screenWidth && sy + radius >= AnimatedSprite.viewTop && sy - radius < MainGameCanvas.screenHeight;
    }

    public final boolean isVisible() {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return false;
        }
        int[] sp = AnimatedSprite.toScreenPos(this.centerX(), this.centerY());
        int sx = MainGameCanvas.slotFrameWidths[this.actionCount];
        int sy = MainGameCanvas.slotFrameHeights[this.actionCount];
        // The half extents come from per-action tables indexed by actionCount. Unlike isOnScreen,
        // the vertical range is viewTop..viewBottom with inclusive edges.
        return sp[0] + sx >= 0 && sp[0] - sx <= AnimatedSprite.viewWidth && sp[1] + sy >= AnimatedSprite.viewTop && sp[1] - sy <= AnimatedSprite.viewBottom;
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

    public final boolean isNearPathPoint(int x, int y, int distSqrd) {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return false;
        }
        // The limit is squared here, so the argument is a plain distance in the same units as
        // distanceToCellSq.
        return this.distanceToCellSq(x, y) <= distSqrd * distSqrd;
    }

    public final boolean isWithin(AnimatedSprite s, int dist) {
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

    private void endNitro() {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return;
        }
        // One-shot: anchorX records when nitro ended, and nitroFading then blocks advance.
        if (this.nitroActive) {
            this.nitroActive = false;
            this.nitroFading = true;
            this.anchorX = MainGameCanvas.getElapsedTime();
        }
    }

    /**
     * Two-level tile lookup. The map is split into blocks of 2^blockCellShift cells. tileData first
     * holds one block id per block, and bodyPos turns that id into the offset of the block's cell
     * bytes. The result is 0..255, or -1 outside the map.
     */
    public int getBlockTile(int x, int y) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return 0;
        }
        if (x < 0 || y < 0 || x >= this.mapPixelWidth || y >= this.mapHeight) {
            return -1;
        }
        int cx = x / this.cellWidth;
        int cy = y / this.cellHeight;
        // Example with blockCellShift 2 and blockMaskX 3: cell column 6 is local column 2 of block column
        // 1.
        int lx = cx & this.blockMaskX;
        int cxt = cx >> this.blockCellShift;
        int ofs = (cy & this.blockMaskY) * this.blockCellsX;
        int ofp = (cy >> this.blockCellShift) * this.mapWidth + cxt;
        byte block = this.tileData[ofp];
        return this.tileData[this.bodyPos[block] + ofs + lx] & 255;
    }

    /**
     * Each bounds row packs two values per slot as high*10000 + low. Slot 0 is used for frame
     * -1, slot 1 for frame -2, and slot 5+frame for a real frame. Here frame must be below
     * getFrameCount, because nothing checks it.
     */
    public int getEntryLabel(int index, int entry) {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return 0;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        int num = entry == -1 ? 0 : (entry == -2 ? 1 : 5 + entry);
        // For a slot holding 1230045, this returns 45 and getEntryCommand returns 123.
        return this.bounds[index][num] % 10000;
    }

    public AnimatedSprite currentAnimation() {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return null;
        }
        // charWidth is used as the child index here, while setSteering and the steer methods also
        // write it.
        if (this.charWidth >= 0) {
            return this.focusedChild.getChild(this.charWidth);
        }
        return null;
    }

    public static int mapPathLength(int path) {
        if (KEY_C != IntegrityCheck.constants[2]) {
            return 0;
        }
        // No current map, or path -1, counts as length 0.
        if (AnimatedSprite.current == null || path == -1) {
            return 0;
        }
        return AnimatedSprite.current.getPathLength(path);
    }

    public static int findMapPath(int tag) {
        if (KEY_G != IntegrityCheck.constants[6]) {
            return 0;
        }
        if (AnimatedSprite.current != null) {
            return AnimatedSprite.current.findPathByTag(tag);
        }
        return -1;
    }

    public static boolean removeFromList(AnimatedSprite obj) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return false;
        }
        if (AnimatedSprite.registeredSprites != null) {
            return AnimatedSprite.registeredSprites.removeElement(obj);
        }
        return false;
    }

    public boolean isSoundToggleEntry(int key) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return false;
        }
        if (this.getEntryCommand(-1, key) == 551) {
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
    public int getFlatTile(int x, int y) {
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
     * Returns the start index of the first entry in pathData, among the pathCount listed in
     * pathOffsets, that has a tagMask bit set and a tag in bits 8 to 15 of its second short.
     * Tag -2 passes straight through, and no match gives -1.
     */
    public int findPathByTag(int tag) {
        if (KEY_G != IntegrityCheck.constants[6]) {
            return 0;
        }
        if (tag == -2) {
            return -2;
        }
        for (int i = 0; i < this.pathCount; ++i) {
            int index = this.pathOffsets[i];
            if ((this.pathData[index] & this.centerY) == 0) continue;
            if ((this.pathData[index + 1] >> 8 & 255) == tag) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The low byte of the entry's second short. Frame -2 stands for frameLimit instead.
     */
    public int getPathLength(int path) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return 0;
        }
        if (path != -2) {
            return this.pathData[path + 1] & 255;
        }
        return this.frameLimit;
    }

    public int getEntryCount(int index) {
        if (KEY_E != IntegrityCheck.constants[4]) {
            return 0;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        // Slots 0 to 4 are reserved (packed values, offsets, flags), so the rest are frames.
        return this.bounds[index].length - 5;
    }

    public int getTitleTextId(int index) {
        if (KEY_D != IntegrityCheck.constants[3]) {
            return 0;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        return this.bounds[index][2];
    }

    public int getBodyTextId(int index) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return 0;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        return this.bounds[index][3];
    }

    public boolean hasFlag(int index, int flag) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return false;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        // True when any bit of flag is set in slot 4 of the row.
        if ((this.bounds[index][4] & flag) != 0) {
            return true;
        }
        return false;
    }

    public int getEntryCommand(int index, int entry) {
        if (KEY_H != IntegrityCheck.constants[7]) {
            return 0;
        }
        if (index == -1) {
            index = this.anchorY;
        }
        // Unlike getEntryLabel, a frame past the row's frame count falls back to slot 0 instead of
        // indexing beyond the row.
        int num = entry == -1 ? 0 : (entry == -2 ? 1 : (entry >= this.bounds[index].length - 5 ? 0 : 5 + entry));
        return this.bounds[index][num] / 10000;
    }

    public final void setSteering(int s) {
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
            value = this.accelRate * dt / 50 + this.charWidth;
        } else {
            value = -this.charWidth;
        }
        this.charWidth = value;
        this.setSteering(this.charWidth);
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
            int step = this.accelRate * dt / 50;
            value = this.charWidth - step;
        }
        this.charWidth = value;
        this.setSteering(this.charWidth);
    }

    public final void advance(int dt, boolean alt) {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return;
        }
        if (this.cleared) {
            return;
        }
        // No acceleration once cleared (set by stop) or nitroFading, or while throttleOn is set and alt
        // is requested.
        boolean refChanged = this.throttleOn && alt;
        if (this.nitroFading || refChanged) {
            return;
        }
        if (this.unitKind == 1 || this.unitKind == 4) {
            this.throttleOn = true;
        }
        this.speed += this.friction * dt / 50;
        // skidding is set when setClampedSpeed reports false, and is left unchanged otherwise.
        if (!this.setClampedSpeed(this.speed)) {
            this.skidding = true;
        }
    }

    public final void updateIdle(int dt) {
        if (KEY_D != IntegrityCheck.constants[3]) {
            return;
        }
        this.endNitro();
        // The factor is 128 when speed equals bonusPoints2 and rises as speed drops, reaching 256
        // at speed 1000. For example, bonusPoints2 3000 and speed 2000 give 192. bonusPoints2 must
        // not be 1000.
        int factor = 128 + (this.bonusPoints2 - this.speed) * 128 / (this.bonusPoints2 - 1000);
        // Left to right: (visibleRows*dt/50) is scaled by factor/128, so the braking grows as
        // speed falls.
        this.speed -= this.visibleRows * dt / 50 * factor / 128;
        this.setClampedSpeed(this.speed);
        this.throttleOn = false;
        // Below 200 the speed snaps to zero instead of creeping toward it.
        if (this.speed < 200) {
            this.skidding = false;
            this.speed = 0;
            return;
        }
        this.skidding = true;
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
        this.setClampedSpeed(this.speed);
        if (this.speed > 200) {
            this.skidding = true;
        }
        this.resetSelection();
        this.throttleOn = false;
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
        this.setClampedSpeed(this.speed + (v[0] * w + v[1] * h >> 9));
        if (this.speed < 500) {
            if (this.speed < 0) {
                this.speed = 0;
            }
            this.throttleOn = false;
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
        // The multiplier is (256 + dot/256)/256. A dot of 0 keeps the speed, and at speed 1000 a
        // dot of -32768 gives 1000*128/256 = 500.
        this.setClampedSpeed(this.speed * (256 + (v[0] * w + v[1] * h) / 256) / 256);
        if (this.speed < 500) {
            if (this.speed < 0) {
                this.speed = 0;
            }
            this.throttleOn = false;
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
            FF42D.scaleVec(v, 23);
            x = 16 + (v[0] >> 8);
            y = 16 + (v[1] >> 8);
            g.fillArc(FF42D.clamp(x, 0, 31) - 2, FF42D.clamp(y, 0, 31) - 2, 5, 5, 0, 360);
        }
    }

    public final void applyCollisionPush(int[] val, int w, int h) {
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
            short offsetX = this.dataOffset[frame];
            short offsetY = this.frameOffsetY[frame];
            short width = this.cellOffsets[frame];
            short height = this.frameHeight[frame];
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
            // drawn shifted by the frame's offset, anchored at its top left.
            GameCanvas.setClipRect(g, x, y, width, height);
            g.drawImage(this.spriteImage, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            // Without restoreClip the frame clip stays on g for later drawing.
            if (this.restoreClip) {
                GameCanvas.setClipRect(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
            }
        }
    }

    public void drawFrameAt(Graphics g, int frame, int x, int y, boolean flip) {
        if (KEY_A != IntegrityCheck.constants[0]) {
            return;
        }
        if (frame >= 0) {
            short offsetX = this.dataOffset[frame];
            short offsetY = this.frameOffsetY[frame];
            short width = this.cellOffsets[frame];
            short height = this.frameHeight[frame];
            int drawX = this.frameDrawX(x, frame, flip);
            int drawY = this.frameDrawY(y, frame);
            GameCanvas.setClipRect(g, drawX, drawY, width, height);
            if (flip) {
                // In a mirrored sheet the frame starts at imageWidth - offsetX - width. Shifting
                // by that amount keeps the mirrored frame inside the clip rectangle set above.
                int imageX = drawX + offsetX - this.spriteImage.getWidth() + width;
                GameCanvas.drawImageMirrored(g, this.spriteImage, imageX, drawY - offsetY, true);
            } else {
                g.drawImage(this.spriteImage, drawX - offsetX, drawY - offsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (this.restoreClip) {
                GameCanvas.setClipRect(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
            }
        }
    }

    public void clearResources() {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return;
        }
        this.player = null;
        if (this.policeCars != null) {
            for (int i = 0; i < this.policeCars.length; ++i) {
                this.policeCars[i] = null;
            }
            this.policeCars = null;
        }
        if (this.rivalCars != null) {
            this.rivalCars = null;
        }
        if (this.trafficCars != null) {
            for (int i = 0; i < this.trafficCars.length; ++i) {
                this.trafficCars[i] = null;
            }
            this.trafficCars = null;
        }
        // registeredSprites is static, so this clears the list for every sprite.
        AnimatedSprite.registeredSprites = null;
    }

    public final void resetPath() {
        if (KEY_G != IntegrityCheck.constants[6]) {
            return;
        }
        // The slot arrays exist only after initialization, so an uninitialized sprite is skipped.
        if (!this.skidMarksEnabled) {
            return;
        }
        this.frameIndex3 = MainGameCanvas.getElapsedTime();
        this.rngSeedB = MainGameCanvas.getElapsedTime();
        this.skidMarkIndex = 0;
        for (int i = 0; i < 20; ++i) {
            // A slot holding -1 in both coordinates, with its active flag false, counts as empty.
            // All 20 slots are reset.
            this.skidMarkX[i][0] = -1;
            this.skidMarkY[i][0] = -1;
            this.skidMarkX[i][1] = -1;
            this.skidMarkY[i][1] = -1;
            this.skidMarkShown[i] = false;
        }
        this.dirty = false;
    }

    private static void showSpeakerMessage(int textId, int speaker) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return;
        }
        // The row is |speaker| - 1 and its sign picks which side the bar sits on. speaker 0, or no
        // portraitSprite, falls back to a plain dialog.
        int portrait = (speaker < 0 ? -speaker : speaker) - 1;
        // The margin is 1/32 of the view on each side, so a width of 240 gives x 7 and width 226.
        int dialogX = AnimatedSprite.viewWidth >> 5;
        int dialogWidth = AnimatedSprite.viewWidth - (dialogX << 1);
        int dialogY = AnimatedSprite.viewTop + (AnimatedSprite.viewHeight >> 4);
        if (portraitSprite == null || speaker == 0) {
            MainGameCanvas.showDialog(MainGameCanvas.getString(textId), viewCenterX, viewTop + (viewHeight >> 2), messageWidth, 2000);
        } else {
            int barY = 0;
            int barH = portraitSprite.getCellOffset(portrait) + 1;
            if (speaker < 0) {
                barY = dialogWidth - barH;
                MainGameCanvas.showDialogAt(MainGameCanvas.getString(textId), dialogX, dialogY, dialogWidth, 1, 0, 0, dialogWidth - barH, 2000);
            } else {
                MainGameCanvas.showDialogAt(MainGameCanvas.getString(textId), dialogX, dialogY, dialogWidth, 1, barH, 0, dialogWidth - barH, 2000);
            }
            MainGameCanvas.setDialogIcon(portrait, barY, 0);
        }
    }

    private boolean queueHitbox(int type, int srcX, int srcY, int srcZ) {
        if (KEY_F != IntegrityCheck.constants[5]) {
            return false;
        }
        // Types 11 to 13 are queued even when both bits of 258 are set in raceFlags, and every other
        // type is refused then.
        boolean isBridge = type == 11 || type == 12 || type == 13;
        boolean isClamp = (AnimatedSprite.raceFlags & 258) == 258;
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
        // A negative animIndex reads entry 0. Requires charWidth >= 0, since currentAnimation returns
        // null otherwise.
        int af = this.animIndex < 0 ? 0 : this.animIndex;
        return this.currentAnimation().bodyPos[af];
    }

    public boolean dispose() {
        if (KEY_H != IntegrityCheck.constants[7]) {
            return false;
        }
        this.dashSprite = null;
        // nitroSprite, nitroFlames, current and minimapImage are static, so disposing any instance
        // clears them for all.
        AnimatedSprite.nitroSprite = null;
        if (AnimatedSprite.nitroFlames != null) {
            for (int i = 0; i < AnimatedSprite.nitroFlames.length; ++i) {
                AnimatedSprite.nitroFlames[i] = null;
            }
            AnimatedSprite.nitroFlames = null;
        }
        AnimatedSprite.current = null;
        AnimatedSprite.minimapImage = null;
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
            AnimatedSprite.particleSprites[i] = new AnimatedSprite(model);
            AnimatedSprite.particleOwners[i] = -1;
        }
    }

    public static void clearPoolFlags() {
        if (KEY_H != IntegrityCheck.constants[7]) {
            return;
        }
        // Frees all 20 slots but keeps the sprites for reuse.
        for (int i = 0; i < 20; ++i) {
            AnimatedSprite.particleOwners[i] = -1;
        }
    }

    public static void unlockAllCars() {
        if (KEY_B != IntegrityCheck.constants[1]) {
            return;
        }
        for (int i = 0; i < AnimatedSprite.carOwned.length; ++i) {
            AnimatedSprite.carOwned[i] = true;
        }
    }

    public int[][] coords;
    private static AnimatedSprite cachedSprite;
    private static AnimatedSprite tempSprite;
    private static String[] textLines;
    public boolean moveBackward;
    public int[] startPos;
    public short clipX;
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
     * When careerRow is 0 the cursor moves to the next section before flagging. Every kind-0
     * entry in both tables is flagged, and money ends up as column 2 of the last boundary
     * row.
     */
    public static void markAllRacesCleared() {
        if (checkKey4 != IntegrityCheck.keys[4])
            return;
        if (careerRow == 0) advanceSection(false);
        for (int idx = 0; idx < CAREER_TABLE.length; idx++) {
            if (CAREER_TABLE[idx][0] == 0)
                raceTemplates[CAREER_TABLE[idx][3]].raceCleared = true;
            else if (CAREER_TABLE[idx][0] == 3)
                money = CAREER_TABLE[idx][2];
        }
        for (int idx = 0; idx < CHALLENGE_TABLE.length; idx++) {
            if (CHALLENGE_TABLE[idx][0] == 0)
                challengeTemplates[CHALLENGE_TABLE[idx][3]].raceCleared = true;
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
        for (int idx = careerSection + 1; idx < CAREER_TABLE.length; idx++) {
            if (CAREER_TABLE[idx][0] == 0 && CAREER_TABLE[idx][2] == 0) {
                total++;
                if (raceTemplates[CAREER_TABLE[idx][3]].raceCleared)
                    done++;
            } else if (CAREER_TABLE[idx][0] == 3)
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
    public static int challengeRecord(int ordinal, int type) {
        if (checkKey7 != IntegrityCheck.keys[7])
            return 0;
        for (int idx = challengeSection + 1, count = 0; idx < CHALLENGE_TABLE.length; idx++) {
            if (CHALLENGE_TABLE[idx][0] == 0 && CHALLENGE_TABLE[idx][2] == type) {
                count++;
                if (count == ordinal)
                    return challengeTemplates[CHALLENGE_TABLE[idx][3]].anchorY;
            } else if (CHALLENGE_TABLE[idx][0] == 3)
                return -1;
        }
        return -1;
    }

    public static boolean isChallengeCleared(int ordinal, int type) {
        if (checkKey3 != IntegrityCheck.keys[3])
            return false;
        for (int idx = challengeSection + 1, count = 0; idx < CHALLENGE_TABLE.length; idx++) {
            if (CHALLENGE_TABLE[idx][0] == 0 && CHALLENGE_TABLE[idx][2] == type) {
                count++;
                if (count == ordinal)
                    return challengeTemplates[CHALLENGE_TABLE[idx][3]].raceCleared;
            } else if (CHALLENGE_TABLE[idx][0] == 3)
                return false;
        }
        return false;
    }

    public static int challengeLabelId(int ordinal) {
        if (checkKey0 != IntegrityCheck.keys[0])
            return 0;
        for (int idx = challengeSection + 1, count = 0; idx < CHALLENGE_TABLE.length; idx++) {
            if (CHALLENGE_TABLE[idx][0] == 0 && CHALLENGE_TABLE[idx][2] == 2) {
                count++;
                if (count == ordinal)
                    return CHALLENGE_TABLE[idx][4];
            } else if (CHALLENGE_TABLE[idx][0] == 3)
                return -1;
        }
        return -1;
    }

    public static int findClassRace(int ordinal) {
        if (checkKey0 != IntegrityCheck.keys[0])
            return 0;
        for (int idx = careerSection + 1, count = 0; idx < CAREER_TABLE.length; idx++) {
            if (CAREER_TABLE[idx][0] == 0 && CAREER_TABLE[idx][2] == selectedRaceClass) {
                count++;
                if (count == ordinal)
                    return idx;
            } else if (CAREER_TABLE[idx][0] == 3)
                return -1;
        }
        return -1;
    }

    public static int getCompletionRate(int raceClass) {
        if (checkKey1 != IntegrityCheck.keys[1])
            return 0;
        // A value above the section's maximum yields -1 without scanning, and so does one that
        // no entry of the section carries.
        if (raceClass <= getMaxRaceClass()) {
            int done = 0, total = 0;
            for (int idx = careerSection + 1; idx < CAREER_TABLE.length; idx++) {
                if (CAREER_TABLE[idx][0] == 0 && CAREER_TABLE[idx][2] == raceClass) {
                    total++;
                    if (raceTemplates[CAREER_TABLE[idx][3]].raceCleared)
                        done++;
                } else if (CAREER_TABLE[idx][0] == 3)
                    break;
            }
            if (total != 0)
                return (100 * done / total);
        }
        return -1;
    }

    private static boolean seekSection(int id) {
        if (checkKey7 != IntegrityCheck.keys[7])
            return false;
        for (int idx = 0; idx < CAREER_TABLE.length; idx++) {
            if (CAREER_TABLE[idx][0] == 3 && CAREER_TABLE[idx][1] == id) {
                careerSection = idx;
                return true;
            }
        }
        return false;
    }

    /**
     * Section boundaries are rows whose column 0 is 3; careerSection always rests on such a row.
     * Without bWrap the cursor stays put when no later boundary exists, and callers get false.
     */
    public static boolean advanceSection(boolean bWrap) {
        if (checkKey6 != IntegrityCheck.keys[6])
            return false;
        for (int idx = careerSection + 1; idx < CAREER_TABLE.length; idx++) {
            if (CAREER_TABLE[idx][0] == 3) {
                careerSection = idx;
                return true;
            }
        }
        if (bWrap) {
            for (int idx = 0; idx < CAREER_TABLE.length; idx++) {
                if (CAREER_TABLE[idx][0] == 3) {
                    careerSection = idx;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean retreatSection(boolean bWrap) {
        if (checkKey1 != IntegrityCheck.keys[1])
            return false;
        for (int idx = careerSection - 1; idx >= 0; idx--) {
            if (CAREER_TABLE[idx][0] == 3) {
                careerSection = idx;
                return true;
            }
        }
        if (bWrap) {
            for (int idx = CAREER_TABLE.length - 1; idx >= 0; idx--) {
                if (CAREER_TABLE[idx][0] == 3) {
                    careerSection = idx;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean retreatChallengeSection() {
        if (checkKey6 != IntegrityCheck.keys[6])
            return false;
        for (int idx = challengeSection - 1; idx >= 0; idx--) {
            if (CHALLENGE_TABLE[idx][0] == 3) {
                challengeSection = idx;
                return true;
            }
        }
        for (int idx = CHALLENGE_TABLE.length - 1; idx >= 0; idx--) {
            if (CHALLENGE_TABLE[idx][0] == 3) {
                challengeSection = idx;
                return true;
            }
        }
        return false;
    }

    /**
     * Always wraps; if the current boundary is the only one, the cursor lands on it again.
     */
    public static boolean advanceChallengeSection() {
        if (checkKey6 != IntegrityCheck.keys[6])
            return false;
        for (int idx = challengeSection + 1; idx < CHALLENGE_TABLE.length; idx++) {
            if (CHALLENGE_TABLE[idx][0] == 3) {
                challengeSection = idx;
                return true;
            }
        }
        for (int idx = 0; idx < CHALLENGE_TABLE.length; idx++) {
            if (CHALLENGE_TABLE[idx][0] == 3) {
                challengeSection = idx;
                return true;
            }
        }
        return false;
    }

    public static int countType2Challenges() {
        if (checkKey3 != IntegrityCheck.keys[3])
            return 0;
        int count = 0;
        for (int idx = challengeSection + 1; idx < CHALLENGE_TABLE.length; idx++) {
            if (CHALLENGE_TABLE[idx][0] == 0 && CHALLENGE_TABLE[idx][2] == 2)
                count++;
            else if (CHALLENGE_TABLE[idx][0] == 3)
                return count;
        }
        return count;
    }

    /**
     * This is the column 2 value of the last qualifying entry, so it is the largest only when the
     * section lists them in ascending order.
     */
    public static int getMaxRaceClass() {
        if (checkKey2 != IntegrityCheck.keys[2])
            return 0;
        int value = 0;
        for (int idx = careerSection + 1; idx < CAREER_TABLE.length; idx++) {
            if (CAREER_TABLE[idx][0] == 0 && CAREER_TABLE[idx][2] >= 1)
                value = CAREER_TABLE[idx][2];
            else if (CAREER_TABLE[idx][0] == 3)
                return value;
        }
        return value;
    }

    public static int countClassRaces() {
        if (checkKey0 != IntegrityCheck.keys[0])
            return 0;
        int count = 0;
        for (int idx = careerSection + 1; idx < CAREER_TABLE.length; idx++) {
            if (CAREER_TABLE[idx][0] == 0 && CAREER_TABLE[idx][2] == selectedRaceClass)
                count++;
            else if (CAREER_TABLE[idx][0] == 3)
                return count;
        }
        return count;
    }

    /**
     * Skip counts matching gates to pass over; -1 and 0 both take the first one, but only -1
     * starts the scan at careerSection instead of 0. With markers at 5 and 6 before a gate at 7 and
     * careerRow 5, the result is 6.
     */
    public static int findGateIndex(int skip, boolean raceRowOnly) {
        if (checkKey3 != IntegrityCheck.keys[3])
            return 0;
        int result = -1, idx = skip == -1 ? careerSection : 0;
        for (; idx < CAREER_TABLE.length; idx++) {
            if (CAREER_TABLE[idx][0] == 0 && CAREER_TABLE[idx][2] == -1) {
                if (skip <= 0) {
                    int markerIdx = idx;
                    // The marker run is walked back only while rows stay contiguous; the earliest
                    // row of the run wins.
                    if (!raceRowOnly) {
                        for (int i = markerIdx - 1; i >= 0; i--) {
                            if (CAREER_TABLE[i][0] == 2 && (CAREER_TABLE[i][1] == 1 || CAREER_TABLE[i][1] == 5))
                                result = i;
                            else
                                break;
                        }
                    }
                    if (result == -1) return markerIdx;
                    if (careerRow < result || careerRow >= idx)
                        return result;
                    else
                        return careerRow + 1;
                } else
                    skip--;
            }
        }
        return -1;
    }

    public static boolean isPreviousGateCleared() {
        if (checkKey0 != IntegrityCheck.keys[0])
            return false;
        boolean bResult = false;
        if (retreatSection(false)) {
            int markerIdx = -1;
            int target = -1;
            for (int idx = careerSection + 1; idx < CAREER_TABLE.length; idx++) {
                if (CAREER_TABLE[idx][0] == 0 && CAREER_TABLE[idx][2] == -1) {
                    if (!raceTemplates[CAREER_TABLE[idx][3]].raceCleared) {
                        for (int i = idx - 1; i >= 0 && CAREER_TABLE[i][0] == 2 && (CAREER_TABLE[i][1] == 1 || CAREER_TABLE[i][1] == 5); i--)
                            markerIdx = i;
                        if (markerIdx == -1)
                            target = idx;
                        else if (careerRow >= markerIdx && careerRow < idx)
                            target = careerRow + 1;
                        else
                            target = markerIdx;
                        break;
                    }
                } else if (CAREER_TABLE[idx][0] == 3)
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
        for (int point = mapPathLength(-2) - 1; point >= 0; point--) {
            int x = columnPixelX(-2, point);
            int y = rowPixelY(-2, point);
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
    public static int findClassRaceStart(int ordinal) {
        if (checkKey2 != IntegrityCheck.keys[2])
            return 0;
        int markerIdx = -1;
        int idx = findClassRace(ordinal);
        int i = idx - 1;
        while (i >= 0) {
            if (CAREER_TABLE[i][0] == 2 && CAREER_TABLE[i][1] == 3)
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
    public int findNearestPointIndex(AnimatedSprite child) {
        if (checkKey7 != IntegrityCheck.keys[7])
            return 0;
        int idx = -1;
        int val = FF42D.sqr(FF42D.sqr(10 << 16));
        for (int i = frameLimit - 1; i >= 0; i--) {
            int dx = pointKinds[i * 2] - child.centerX();
            int dy = pointKinds[i * 2 + 1] - child.centerY();
            int check = FF42D.sqr(dx) + FF42D.sqr(dy);
            if (val < check)
                return idx;
            else
                val = check;
            idx = i;
        }
        return idx;
    }

    /**
     * With finishedRace false the anchor passes through untouched. Otherwise, for anchor 100, gaugeX
     * 10 and cellOffsets 4, the result is 110 when adding and 86 when subtracting.
     */
    public int frameDrawX(int anchor, int idx, boolean bSubtract) {
        if (checkKey3 != IntegrityCheck.keys[3])
            return 0;
        if (finishedRace) {
            if (!bSubtract)
                return anchor + ((int) gaugeX[idx]);
            else
                return (anchor - ((int) gaugeX[idx])) - ((int) cellOffsets[idx]);
        } else
            return anchor;
    }

    /**
     * The search covers only the first half of the frames; with slotDirectionCounts 8 it checks 0..3 and
     * falls back to 4. Moving left mirrors the result, so 2 becomes 6, while 0 stays 0.
     */
    public final int findRowIndex() {
        if (checkKey5 != IntegrityCheck.keys[5])
            return 0;
        int threshold = -velocity[1];
        int idx = MainGameCanvas.slotDirectionCounts[actionCount] / 2;
        for (int i = 0; i < idx; i++) {
            if (MainGameCanvas.slotCosines[actionCount][i] <= threshold) {
                idx = i;
                break;
            }
        }
        return (velocity[0] < 0 && idx > 0) ? MainGameCanvas.slotDirectionCounts[actionCount] - idx : idx;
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
        int priority = 0;
        // Id is 0 only when unitKind is 1.
        if (unitKind != 1)
            priority++;
        spawnParticle("tyresmoke", x, y, 0, 0, 0, priority, 0);
    }



    public AnimatedSprite(int unitKind, boolean dust, boolean smoke, boolean hoodSmoke, boolean sparks, boolean skidMarks) {
        this();
        this.cellWidth = FF42D.nextRand();
        this.labels = new String[]{"car0", "car1", "car2", "car3", "car4", "car5", "car6"};
        this.lines = new String[]{"_b", "_g", "_r", "_s", "_y", "_p"};
        // each row is unpacked from the shared packed pool at the given offset
        this.cornerOffsets = new int[][]{readPackedInts(233,
                PACKED_INTS),
                readPackedInts(9,
                PACKED_INTS),
                readPackedInts(34,
                PACKED_INTS),
                readPackedInts(20,
                PACKED_INTS),
                readPackedInts(9,
                PACKED_INTS),
                readPackedInts(17,
                PACKED_INTS),
                readPackedInts(115,
                PACKED_INTS)};
        this.level = current;
        this.unitKind = unitKind;
        this.compact = dust;
        this.smokeEnabled = smoke;
        this.hoodSmokeEnabled = hoodSmoke;
        this.sparksEnabled = sparks;
        this.skidMarksEnabled = skidMarks;
        this.canExit = false;
        this.holdTicks = -1;
        this.visible = false;
        this.navigating = false;
        this.selected = false;
        this.frameIndex = 0;
        this.animIndex2 = 0;
        this.mapHeight = 0;
        this.fuel = -1;
        this.cycle = 1;
        this.flashing = false;
        this.checkpointsCleared = false;
        this.flags = null;
        this.isMoving = false;
        this.canAct = false;
        this.dragging = false;
        this.fleeSucceeded = false;
        this.bestTime = 0;
        this.frameDelay = this.unitKind == 1 ? 100 : 300;
    }


    public AnimatedSprite() {
        this(false);
        active = true;
        bodyPos = readPackedInts(9,
                PACKED_INTS);
        // Fixed-point unit vector (1.0, 0)
        frontPoint = new int[]{65536, 0};
        rearVelocity = readPackedInts(9,
                PACKED_INTS);
        frontVelocity = readPackedInts(9,
                PACKED_INTS);
        velocity = readPackedInts(9,
                PACKED_INTS);
        sideVector = readPackedInts(9,
                PACKED_INTS);
        cornerPos = new int[12];
        deltaBuffer = new int[12];
        attackedThisTurn = -1;
    }

	public int[][] cells;
	private static int[] sharedValues;
	private static int[] valueBuffer;
	private static int[] indexBuffer;
	private static int[] rowBuffer;
	private static int[] columnBuffer;
	private static int[] tempBuffer;
	private static int storedValue;
	public static int globalState;
	public static int menuState;
	public static AnimatedSprite selectedSprite;
	public static boolean busy;
	public static int lastIndex;
	public static int rowCount;
	public static int topOffset;
	public static int mapOffsetY;
	public static int originX;
	public static int originY;
	public static int sectionCount;
	public static int levelCount;
	public static int pendingState;
	public boolean shown;
	public boolean locked;
	public boolean[] states;
	public boolean flipped;
	public boolean held;
	public int[] offsets;
	public short[] frameList;
	// each method compares one of these with Guard.codes and does nothing on a mismatch
	public static int guardCode0 = 37456;
	public static int guardCode1 = 58945;
	public static int guardCode2 = 40011;
	public static int guardCode3 = 14934;
	public static int guardCode4 = 7519;
	public static int guardCode5 = 40011;
	public static int guardCode6 = 13553;
	public static int guardCode7 = 9271;

	public void buildLapChallengeMenu()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		setEnd(33, 0);
		setStart(34, 22);
		setPageTexts(getSelectedHeight(), -1, 1 << 13);
		addPoint(1010, 535);
		if(isChallengeCleared(1, 3))
		{
			addPoint(1011, 535);
		}
		if(isChallengeCleared(2, 3))
		{
			addPoint(1012, 535);
		}
		clearCommands();
	}

	public void buildChallengeListMenu()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		setEnd(33, 0);
		setStart(34, 22);
		setPageTexts(getSelectedHeight(), -1, 1 << 13);
		// countType2Challenges is called again on every pass of the loop.
		for (int i = 1; i <= countType2Challenges(); i++)
		{
			addPoint(challengeLabelId(i), 534);
		}
		clearCommands();
	}

	public void buildClassRaceMenu()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		setEnd(33, 0);
		setStart(34, 18);
		setPageTexts(getItemCount(), -1, 1 << 13);
		for (int i = 1; i <= countClassRaces(); i++)
		{
			addPoint(164, 529);
		}
		clearCommands();
	}

	public void buildRecordsMenu()
	{
		if (guardCode6 != Guard.codes[6])
		{
			return;
		}
		setEnd(48, 40);
		setStart(34, 22);
		setPageTexts(getSelectedHeight(), 1013, 1 << 13);
		clearCommands();
	}

	public void restoreSoftKeyIds()
	{
		if (guardCode5 != Guard.codes[5])
		{
			return;
		}
		MainGameCanvas.setSoftKeyIds(mapHeight, cellHeight);
		MainGameCanvas.clearKeyFlags();
	}

	public void saveSoftKeyIds()
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		mapHeight = MainGameCanvas.softKeyLeftId;
		cellHeight = MainGameCanvas.softKeyRightId;
	}

	private void buildCarPreview()
	{
		if (guardCode2 != Guard.codes[2])
		{
			return;
		}
		int hudId = 1000;
		previewCar = null;
		previewCar = new UnitAgent(1);
		previewCar.loadCarSprite(alternateAnim, -1, -1);
		// The 294 HUD id is used only for a solid animation other than the default one.
		if (carOwned[alternateAnim] && equippedCar != alternateAnim)
		{
			hudId = 294;
		}

		MainGameCanvas.setSoftKeyIds(hudId, 34);
	}

	public static int columnPixelX(int cell, int index)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return 0;
		}
		// Cell -2 means raw coordinates stored as x,y pairs in pointKinds, already in pixels, so
		// no tile scaling applies.
		if (cell != -2)
		{
			return current.scaledCellX(cell, index) * tileWidth;
		}

		return current.pointKinds[index * 2];
	}

	public static int rowPixelY(int cell, int index)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return 0;
		}
		// Cell -2 reads the y half of the raw pair in pointKinds.
		if (cell == -2)
		{
			return current.pointKinds[index * 2 + 1];
		}

		return current.scaledCellY(cell, index) * tileHeight;
	}

	public static int previousIndex(int cell,int index)
	{
		if (guardCode7 != Guard.codes[7])
		{
			return 0;
		}
		int count=mapPathLength(findMapPath(cell));
		// Wraps backward: the step before 0 is count - 1.
		if(index-1>=0)return index-1;
		else return count-1;
	}

	public final int centerX()
	{
		if (guardCode7 != Guard.codes[7])
		{
			return 0;
		}
		// The midpoint of bodyPos and frontPoint. The shift rounds down, also for negative sums.
		return (this.frontPoint[0] + this.bodyPos[0]) >> 1;
	}

	public int frameDrawY(int base, int index)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return 0;
		}
		return base + this.childIds[index];
	}

	public int packedValueAt(int base, int index)
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		int pos = base + index * 2 + 2;
		// two-bit values kept in the top bits of two consecutive entries
		return (this.pathData[pos] & 49152) >> 14 | (this.pathData[pos + 1] & 49152) >> 12;
	}

	public int scaledCellX(int base, int index)
	{
		if (guardCode3 != Guard.codes[3])
		{
			return 0;
		}
		// The low 14 bits hold the cell number, and adding half a cell gives the cell's centre.
		// Cell 3 with cellWidth 16 gives 48 + 8 = 56.
		return (this.pathData[base + index * 2 + 2] & 16383) * this.cellWidth + (this.cellWidth >> 1);
	}

	public int scaledCellY(int base, int index)
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		// Same layout as scaledCellX, using the odd entry of each pair for the row.
		return (this.pathData[base + index * 2 + 3] & 16383) * this.cellHeight + (this.cellHeight >> 1);
	}

	public AnimatedSprite(boolean first, boolean second)
	{
		this(false, false, false);
		hitSegment = -1;
		bottomIndex = -1;
		cellWidth = -1;
		scrollX = -1;
	}

	public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth)
	{
		this(false, false, false, false, false);
	}

	public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth)
	{
		this(false, false, false, false, false, false, false, false);
		// For screenHeight 320 this gives accelRate 9 and a range of 48 to 272, i.e. 15% to 85% of
		// the height.
		accelRate = MainGameCanvas.screenHeight / 40 + 1;
		baseSize = MainGameCanvas.centerX;
		setRange(MainGameCanvas.screenHeight * 3 / 20, MainGameCanvas.screenHeight * 17 / 20);
		// charWidth is how many 'W' glyphs fit across the screen. It relies on drawChar returning
		// the glyph width when given a null Graphics.
		charWidth = MainGameCanvas.screenWidth / MainGameCanvas.drawChar(null, 'W', 0, 0);
	}

	public AnimatedSprite(boolean first, boolean second, boolean third){}

	public AnimatedSprite(int mode, int flags)
	{
		this(false, false);
		mapHeight = 41;
		cellHeight = 1000;
		pendingState = -1;
		gameMode = mode;
		flagBits = flags;
		// Running this constructor assigns a fresh instance to the static current.
		new AnimatedSprite(false, false, false, false, false, false, false, false, false);
	}

	private static void spawnDust(int x, int y)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return;
		}
		spawnParticle("dust", x, y, 0, 0, 0, 0, 0);

	}
	private static void spawnDustBurst(int x,int y)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		spawnParticle("dust", x, y, 0, 0, 0, 0, 0);
	}

	private static void spawnSparks(int x, int y)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		spawnParticle("sparks", x, y, 0, 0, 0, 0, 0);
	}

	public static void finishLevel(int textId,int speaker)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return;
		}
		showSpeakerMessage(textId, speaker);
		MainGameCanvas.setDialogOpen(true);
		MainGameCanvas.setSoftKeyIds(33, 1000);
		MainGameCanvas.setTimerActive(false);
	}

	public static int rowOfCell(int cell, int index)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return 0;
		}
		return pixelToRow(rowPixelY(cell, index));
	}

	public static int columnOfCell(int cell, int index)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return 0;
		}
		return pixelToColumn(columnPixelX(cell, index));
	}

	public final int distanceToCellSq(int cell, int index)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return 0;
		}
		cell = findMapPath(cell);
		int targetCol = (columnPixelX(cell, index) / tileWidth);
		int targetRow = (rowPixelY(cell, index) / tileHeight);

		int curCol = centerX() / tileWidth;
		int curRow = centerY() / tileHeight;

		// This is the squared distance in whole tiles, with no square root. 3 columns and 4 rows
		// apart gives 25.
		return (curCol - targetCol) * (curCol - targetCol) + (curRow - targetRow) * (curRow - targetRow);
	}

	public final void checkCellReached(int cell, int index)
	{
		if (guardCode5 != Guard.codes[5])
		{
			return;
		}
		cell = findMapPath(cell);

		// goalReached is set only once the centre is at or above the target row, i.e. a smaller y. It
		// is never cleared here.
		if (cell != -1 && (this.centerY() <= rowPixelY(cell, index)))
		{
			this.goalReached = true;
		}
	}

	private static void applyPendingPath(AnimatedSprite sprite)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		if (pendingPath != null)
		{
			// Nothing happens until setPendingPath has stored a path.
			sprite.setPoints(pendingPath, pathOffsetY, pathOffsetX, -1);
		}
	}

	public static void registerSprite(AnimatedSprite sprite)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return;
		}
		if (registeredSprites == null)
		{
			registeredSprites = new Vector();
		}

		// A sprite is added at most once. The vector is created on first use.
		if (!registeredSprites.contains(sprite))
		{
			registeredSprites.addElement(sprite);
		}
	}

	public static int currentLevelHighNibble()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return 0;
		}
		int[][] table;
		int index;

		if (gameMode != 1)
		{
			table = CAREER_TABLE;
			index = careerRow;
		}
		else
		{
			table = CAREER_TABLE;
			index = arcadeRow;
		}

		// Column 5 packs two 4-bit values. 0x5A gives 5 here and 10 in currentLevelLowNibble. Both
		// branches read CAREER_TABLE; only the row index differs by mode.
		return (table[index][5] & 240) >> 4;
	}

	public static int currentLevelLowNibble()
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		int[][] table;
		int index;

		if (gameMode != 1)
		{
			table = CAREER_TABLE;
			index = careerRow;
		}
		else
		{
			table = CAREER_TABLE;
			index = arcadeRow;
		}

		return table[index][5] & 15;
	}

	public void paintChild(Graphics g)
	{
		if (guardCode7 != Guard.codes[7])
		{
			return;
		}
		if (this.charWidth >= 0)
		{
			if (this.animIndex < 0)
			{
				this.animIndex = 0;
			}

			int frame = this.currentFrame();
			if (frame >= 0)
			{
				this.focusedChild.drawFrameAt(g, frame, this.anchorX, this.anchorY, false);
			}
		}
	}

	private void focusNextUnitWithTarget(UnitAgent[] candidates)
	{
		if (guardCode0 != Guard.codes[0])
		{
			return;
		}
		if (candidates != null)
		{
			// The search resumes after the last slot holding the focused child. It starts at 0
			// when that child is absent, and it does not wrap around.
			int start = 0;
			if (this.focusedChild != null)
			{
				for (int i = 0; i < candidates.length; i++)
				{
					if (candidates[i] == this.focusedChild)
					{
						start = i + 1;
					}
				}
			}

			// Focus is cleared first so that it stays null when no later unit has a target.
			this.focusedChild = null;

			while (start < candidates.length)
			{
				if (candidates[start].hasTarget())
				{
					this.focusedChild = candidates[start];
					break;
				}

				start++;
			}
		}
		else
		{
			this.focusedChild = null;
		}
	}

	public static void paintUpDownArrows(Graphics g, int upY, int downY, int middleX)
	{
		if (guardCode7 != Guard.codes[7])
		{
			return;
		}
		if (menuArrows != null)
		{
			if (middleX == -1)
			{
				middleX = MainGameCanvas.screenWidth >> 1;
			}

			// Both frames are centred on middleX using the width of frame 1. Passing -1 for a y
			// skips that frame.
			int frameX = middleX - (menuArrows.getCellOffset(1) >> 1);

			if (upY != -1)
			{
				int upTop = upY - (menuArrows.getFrameHeight(1) >> 1);
				menuArrows.drawFrameAt(g, 1, frameX, upTop, false);
			}

			if (downY != -1)
			{
				int valueTop = downY - (menuArrows.getFrameHeight(2) >> 1);
				menuArrows.drawFrameAt(g, 2, frameX, valueTop, false);
			}
		}
	}

	public static void paintLeftRightArrows(Graphics g, int margin, int middleY)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		if (menuArrows != null)
		{
			if (middleY == -1)
			{
				middleY = MainGameCanvas.screenHeight >> 1;
			}

			int frameY = middleY - (menuArrows.getFrameHeight(0) >> 1);
			menuArrows.drawFrameAt(g, 3, margin, frameY, false);
			// Frame 3 sits margin pixels from the left edge, and frame 0 is right-aligned margin
			// pixels from the right edge.
			menuArrows.drawFrameAt(g, 0, MainGameCanvas.screenWidth - margin - menuArrows.getCellOffset(0), frameY, false);
		}
	}

	public final void drawCar(Graphics g, int x, int y)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		final AnimatedSprite slotSprite = MainGameCanvas.slotSprites[this.actionCount];
		if (slotSprite != null)
		{
			int frame = this.angle;
			slotSprite.drawFrameAt(g, frame, x, y, false);
			if (animFrame > 0)
			{
				if (MainGameCanvas.slotHasOverlay[this.actionCount] > 0)
				{
					// The overlay frame sits slotOverlayStrides * animFrame frames after the base angle
					// frame. It is drawn only while the slot timer runs.
					slotSprite.drawFrameAt(g, frame + MainGameCanvas.slotOverlayStrides[this.actionCount] * this.animFrame, x, y, false);
				}
			}
		}
	}

	public static void resetCursor()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		if (current != null)
		{
			current.refreshTiles(true, false);
		}
	}

	public static int currentRaceType()
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		if (currentEntryKind() == 0)
		{
			return currentTemplate().charWidth;
		}

		return -1;
	}

	public static int currentPageType()
	{
		if (guardCode4 != Guard.codes[4])
		{
			return 0;
		}
		if (CAREER_TABLE[careerRow][0] == 2)
		{
			return CAREER_TABLE[careerRow][1];
		}
		return -1;
	}

	public static int nextPageRow()
	{
		if (guardCode3 != Guard.codes[3])
		{
			return 0;
		}
		// The last table entry has no successor and returns -1. Otherwise the next entry qualifies
		// only when its kind is 2 and its param is 2, 4 or 6.
		if (careerRow != (CAREER_TABLE.length - 1))
		{
			if (CAREER_TABLE[careerRow + 1][0] == 2)
			{
				if (CAREER_TABLE[careerRow + 1][1] == 2 || CAREER_TABLE[careerRow + 1][1] == 4 || CAREER_TABLE[careerRow + 1][1] == 6)
				{
					return careerRow + 1;
				}
			}
		}
		return -1;
	}

	public static AnimatedSprite currentTemplate()
	{
		if (guardCode7 != Guard.codes[7])
		{
			return null;
		}
		// This yields null unless the current entry kind is 0. Mode 3 reads challengeTemplates; the
		// other modes read raceTemplates.
		if (gameMode == 1 && AnimatedSprite.currentEntryKind() == 0)
		{
			return raceTemplates[CAREER_TABLE[arcadeRow][3]];
		}
		else if (gameMode == 2 && AnimatedSprite.currentEntryKind() == 0)
		{
			return raceTemplates[CAREER_TABLE[careerRow][3]];
		}
		else if (gameMode == 3 && AnimatedSprite.currentEntryKind() == 0)
		{
			return challengeTemplates[CHALLENGE_TABLE[challengeRow][3]];
		}

		return null;
	}

	public static int currentEntryKind()
	{
		if (guardCode4 != Guard.codes[4])
		{
			return 0;
		}
		// This returns -1 when the mode is not 1-3 or its index is out of range. Callers treat
		// only 0 as a usable entry.
		if (gameMode == 1 && arcadeRow >= 0 && arcadeRow < CAREER_TABLE.length)
		{
			return CAREER_TABLE[arcadeRow][0];
		}
		else if (gameMode == 2 && careerRow >= 0 && careerRow < CAREER_TABLE.length)
		{
			return CAREER_TABLE[careerRow][0];
		}
		else
		{
			return gameMode == 3 && challengeRow >= 0 && challengeRow < CHALLENGE_TABLE.length ? CHALLENGE_TABLE[challengeRow][0] : -1;
		}
	}

	public static int currentEntryParam()
	{
		if (guardCode2 != Guard.codes[2])
		{
			return 0;
		}
		if (gameMode == 1 && AnimatedSprite.currentEntryKind() == 0)
		{
			return CAREER_TABLE[arcadeRow][1];
		}
		else if (gameMode == 2 && AnimatedSprite.currentEntryKind() == 0)
		{
			return CAREER_TABLE[careerRow][1];
		}
		else
		{
			return gameMode == 3 && AnimatedSprite.currentEntryKind() == 0 ? CHALLENGE_TABLE[challengeRow][1] : -1;
		}
	}

	public static int currentEntryTitleId()
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		int raceType = currentRaceType();
		if (gameMode == 1)
		{
			return CAREER_TABLE[arcadeRow][4];
		}
		else if (gameMode == 2)
		{
			// In mode 2 the table value is used only for a race type of 2. Mode 3 uses it only
			// for race type 10.
			return raceType == 2 ? CAREER_TABLE[careerRow][4] : getItemCount();
		}
		else
		{
			if (gameMode == 3)
			{
				if (raceType == 10)
				{
					return CHALLENGE_TABLE[challengeRow][4];
				}
				else
				{
					return getSelectedHeight();
				}
			}

			return -1;
		}
	}

	private static int rollFlip(int flag)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return 0;
		}
		if (flag == 3)
		{
			// Flag 3 alternates every half of a 333-tick cycle: remainders 0-166 give 0 and
			// 167-332 give 2. Elapsed 500 gives 167 * 2 = 334, so 2.
			return MainGameCanvas.getElapsedTime() % 333 * 2 >= 333 ? 2 : 0;
		}
		else
		{
			return flag;
		}
	}

	public static int nextIndex(int cell, int index)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return 0;
		}
		cell = mapPathLength(findMapPath(cell));
		// Wraps forward: the step after count - 1 is 0.
		return index + 1 >= cell ? 0 : index + 1;
	}

	public final int centerY()
	{
		if (guardCode7 != Guard.codes[7])
		{
			return 0;
		}
		return (this.frontPoint[1] + this.bodyPos[1]) >> 1;
	}

	public final void setDelay(int delay)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		// holdTicks is an absolute time, elapsed time plus delay, not a countdown.
		this.holdTicks = MainGameCanvas.getElapsedTime() + delay;
		this.canExit = true;
	}

	private final int getPointX(int index)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return 0;
		}
		// Each angle owns six consecutive entries in the slot path table.
		return MainGameCanvas.slotPointsX[this.actionCount][this.angle * 6 + index];
	}

	private final int getPointY(int index)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return 0;
		}
		return MainGameCanvas.slotPointsY[this.actionCount][this.angle * 6 + index];
	}

	public int getFrameHeight(int index)
	{
		if (guardCode7 != Guard.codes[7])
		{
			return 0;
		}
		return this.frameHeight[index];
	}

	public int getCellOffset(int index)
	{
		if (guardCode0 != Guard.codes[0])
		{
			return 0;
		}
		return this.cellOffsets[index];
	}

	public AnimatedSprite getChild(int index)
	{
		if (guardCode5 != Guard.codes[5])
		{
			return null;
		}
		return this.animations[index];
	}

	public int getCellHeight()
	{
		if (guardCode2 != Guard.codes[2])
		{
			return 0;
		}
		return this.charWidth;
	}

	public int getCellWidth()
	{
		if (guardCode1 != Guard.codes[1])
		{
			return 0;
		}
		return this.animDelay;
	}

	public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh, boolean eighth, boolean ninth)
	{
		current = new AnimatedSprite(false, false, false, false);
	}

	public static void recordStartTime()
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		startTick = MainGameCanvas.getElapsedTime();
	}

	public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh, boolean eighth, boolean ninth, boolean tenth)
	{
		this.finishedRace = true;
		this.restoreClip = true;
	}

	public AnimatedSprite(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh, boolean eighth, boolean ninth, boolean tenth, boolean eleventh)
	{
	}

	public static void addCheatMoney()
	{
		if (guardCode6 != Guard.codes[6])
		{
			return;
		}
		money += 1000;
	}

	public void releaseResources()
	{
		if (guardCode4 != Guard.codes[4])
		{
			return;
		}
		MainGameCanvas.logoBanner = null;
		portraitSprite = null;
		previewCar = null;
	}

	public AnimatedSprite(boolean first)
	{
	}

	private void restoreDangerGauge()
	{
		if (guardCode0 != Guard.codes[0])
		{
			return;
		}
		this.dangerGauge = this.fuel;
	}

	private void resetSelection()
	{
		if (guardCode6 != Guard.codes[6])
		{
			return;
		}
		this.nitroActive = false;
		this.nitroFading = false;
		this.anchorY = this.bonusPoints2;
	}

	public static int pixelToRow(int pixel)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return 0;
		}
		// The pixel is converted to a tile row, the scroll is removed, and the row is shifted down
		// by hudHeight rows.
		return pixel / tileHeight - current.scrollY + hudHeight;
	}

	public static int pixelToColumn(int pixel)
	{
		if (guardCode4 != Guard.codes[4])
		{
			return 0;
		}
		return pixel / tileWidth - current.scrollX;
	}

	public static void setPendingPath(int[] path, int offsetY, int offsetX)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		pendingPath = path;
		pathOffsetY = offsetY;
		pathOffsetX = offsetX;
	}

	public void attachChild(AnimatedSprite child)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return;
		}
	}

	public void setPageTexts(int first, int second, int third)
	{
		if (guardCode5 != Guard.codes[5])
		{
			return;
		}
		this.pathPoints[2] = first;
		this.pathPoints[3] = second;
		this.pathPoints[4] = third;
	}

	public static void shiftPoint(int[] point, int scale, int dx, int dy)
	{
		if (guardCode1 != Guard.codes[1])
		{
			return;
		}
		// scale * dx is shifted right by 7, i.e. divided by 128 rounding down. Scale 256 with dx 3
		// moves x by 6.
		point[0] -= scale * dx >> 7;
		point[1] -= scale * dy >> 7;
	}

	public boolean addOpponent(int[] carAndPaint, int tuningRow, int startTag)
	{
		if (guardCode7 != Guard.codes[7])
		{
			return false;
		}
		// At most five points are stored. Once full, this returns false and leaves all arrays
		// unchanged.
		if (this.actionCount < 5)
		{
			this.bounds[this.actionCount] = carAndPaint;
			this.pathPoints[this.actionCount] = tuningRow;
			this.bodyPos[this.actionCount] = startTag;
			this.actionCount++;
			return true;
		}
		else
		{
			return false;
		}
	}

	// The shared pool that readPackedInts reads: at each offset a count, then that many values.
	// Offset 9 holds the zero vector {0, 0}; offsets 233, 34, 20, 17 and 115 hold the car
	// fallback rows {fallback state, palette}.
	private static final String PACKED_INTS = "\0\0\0\0\0\0\0\0\0\2\0\0\0\0\0\0\0\2\0\4\2\0\2\0\0\0\0\0\0\0\0\0\0\0\2\0\1\0\0\0"
			+ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
			+ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\0\5\0\0"
			+ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
			+ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
			+ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\0\0";

	public static int[] readPackedInts(int offset, String text)
	{
		if (guardCode6 != Guard.codes[6])
		{
			return null;
		}
		// the first char holds the count, each following char one value
		int count = text.charAt(offset);
		int[] values = new int[count];
		offset++;

		for (int i = 0; i < count; i++)
		{
			int value = text.charAt(offset++);
			// Chars above 32767 encode negatives as 32767 - value, so 32768 reads as -1 and 40000
			// as -7233.
			values[i] = value > 32767 ? 32767 - value : value;
		}

		return values;
	}

	public static String truncateText(String text, int maxLength)
	{
		if (guardCode2 != Guard.codes[2])
		{
			return null;
		}
		if (text.length() > maxLength)
		{
			StringBuffer sbtext = new StringBuffer(text);
			// The result is maxLength chars long, the last three of them dots: "abcdefgh" with 6
			// becomes "abc...". A maxLength below 3 makes setLength throw.
			sbtext.setLength(maxLength - 3);
			sbtext.append("...");
			return sbtext.toString();
		}
		else
		{
			return text;
		}
	}

	public void onCheat(int code)
	{
		if (guardCode5 != Guard.codes[5])
		{
			return;
		}
		// The codes are checked independently, and several of them toggle state. Sending the same
		// toggle code twice restores the previous state.
		if (code == 9464)
		{
			this.active = true;
		}

		if (code == 3384)
		{
			this.dirty = true;
		}

		if (code == 6272)
		{
			this.hitFlag = !this.hitFlag;
		}

		if (code == 2677)
		{
			this.dangerGauge = 100;
		}

		if (code == 3739)
		{
			this.drawn = !this.drawn;
		}

		if (code == 4278 && this.player != null)
		{
			this.player.arcadeHelpSeen = !this.player.arcadeHelpSeen;
		}

		if (code == 6226)
		{
			this.cameraLocked = !this.cameraLocked;
		}

		if (code == 7226)
		{
			this.focusNextUnitWithTarget(rivalCars);
		}

		if (code == 9999)
		{
			this.focusNextUnitWithTarget(policeCars);
		}

		if (code == 7777)
		{
			this.focusNextUnitWithTarget(trafficCars);
		}
	}














    /**
     * Resets tuning to the defaults, then overrides them from the table that matches unitKind;
     * level -1 keeps the defaults for kinds 1, 2, 4 and 5.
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
            this.nitroCharges = 1;
            this.terrainFlags = 0;
            this.nitroActive = false;
            this.nitroFading = false;
            this.alternateAnim = 50;
            this.accelRate = 12800;
            this.baseSize = 14080;
            this.animDelay = 8960;
            this.focusIndex = -1500;
            this.friction = 140;
            this.visibleRows = 40;
            this.bonusPoints2 = 3600;
            this.maxSpeed = 21845;
            // Kind 3 ignores level and is tuned only here; bit 128 of flagBits picks 65536 over
            // 21845, about three times larger.
            if (this.unitKind == 3) {
                this.bonusPoints2 = 2000;
                this.visibleRows = 200;
                int scale;
                if ((flagBits & 128) == 0) {
                    scale = 21845;
                } else {
                    scale = 65536;
                }

                this.maxSpeed = scale;
            }

            // Only these kinds read a per-level row, and only when a real level is given.
            if ((this.unitKind == 4 || this.unitKind == 1 || this.unitKind == 2 || this.unitKind == 5) && level != -1) {
                int[] stats = null;
                if (this.unitKind != 1) {
                    if (this.unitKind == 4) {
                        // Kind 4 takes its row from R, not from level, so level only matters for
                        // the bonus table below.
                        stats = getStats(baseOffset);
                    } else if (this.unitKind == 2 || this.unitKind == 5) {
                        // Rows are indexed by level, so kinds 2 and 5 need level in 0..44.
                        stats = (new int[][]{{12800, 14080, 8960, 64, -1500, 200, 160, 4770, 131072}, {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072}, {12800, 14080, 8960, 64, -1500, 90, 160, 2650, 131072}, {12800, 14080, 8960, 64, -1500, 100, 160, 2700, 131072}, {12800, 14080, 8960, 64, -1500, 110, 140, 3170, 131072}, {12800, 14080, 8960, 64, -1500, 105, 140, 3150, 131072}, {12800, 14080, 8960, 64, -1500, 100, 140, 3100, 131072}, {12800, 14080, 8960, 64, -1500, 170, 180, 3500, 131072}, {12800, 14080, 8960, 64, -1500, 180, 180, 3450, 131072}, {12800, 14080, 8960, 64, -1500, 175, 180, 3550, 131072}, {12800, 14080, 8960, 64, -1500, 285, 200, 3500, 196608}, {12800, 14080, 8960, 64, -1500, 300, 200, 3550, 196608}, {12800, 14080, 8960, 64, -1500, 295, 200, 3600, 196608}, {12800, 14080, 8960, 64, -1500, 105, 70, 2700, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072}, {12800, 14080, 8960, 64, -1500, 95, 160, 2750, 131072}, {12800, 14080, 8960, 64, -1500, 105, 70, 3200, 131072}, {12800, 14080, 8960, 64, -1500, 155, 160, 4300, 131072}, {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072}, {12800, 14080, 8960, 64, -1500, 80, 70, 2950, 131072}, {12800, 14080, 8960, 64, -1500, 155, 160, 4800, 131072}, {12800, 14080, 8960, 64, -1500, 105, 70, 2600, 131072}, {12800, 14080, 8960, 64, -1500, 175, 200, 4900, 131072}, {12800, 14080, 8960, 64, -1500, 75, 70, 3150, 131072}, {12800, 14080, 8960, 64, -1500, 80, 70, 3280, 131072}, {12800, 14080, 8960, 64, -1500, 95, 70, 3400, 131072}, {12800, 14080, 8960, 64, -1500, 230, 200, 5300, 131072}, {12800, 14080, 8960, 64, -1500, 230, 250, 2800, 131072}, {12800, 14080, 8960, 64, -1500, 240, 250, 2800, 131072}, {12800, 14080, 8960, 64, -1500, 250, 250, 2850, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2700, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2600, 131072}, {12800, 14080, 8960, 64, -1500, 100, 70, 2650, 131072}, {12800, 14080, 8960, 64, -1500, 125, 160, 4000, 131072}, {12800, 14080, 8960, 64, -1500, 130, 160, 4100, 131072}, {12800, 14080, 8960, 64, -1500, 125, 160, 4250, 131072}, {12800, 14080, 8960, 64, -1500, 140, 140, 4600, 131072}, {12800, 14080, 8960, 64, -1500, 145, 140, 4600, 131072}, {12800, 14080, 8960, 64, -1500, 140, 140, 4550, 131072}, {12800, 14080, 8960, 64, -1500, 145, 180, 4650, 131072}, {12800, 14080, 8960, 64, -1500, 145, 180, 4600, 131072}, {12800, 14080, 8960, 64, -1500, 145, 180, 4550, 131072}, {12800, 14080, 8960, 64, -1500, 148, 200, 4700, 131072}, {12800, 14080, 8960, 64, -1500, 145, 200, 4675, 131072}, {12800, 14080, 8960, 64, -1500, 145, 200, 4650, 131072}})[level];
                    }
                } else {
                    // Kind 1 reads indices up to 11, so getStats must return at least 12 entries
                    // here.
                    stats = getStats(level);
                    this.animIndex = stats[8];
                    this.firstLine = stats[9];
                    this.accelScaleY = stats[10];
                    this.accelScaleX = stats[11];
                }

                // Index 3 of the row is skipped; each row maps 0..2 and 4..7 onto these fields in
                // that order.
                this.accelRate = stats[0];
                this.baseSize = stats[1];
                this.animDelay = stats[2];
                this.focusIndex = stats[4];
                this.friction = stats[5];
                this.visibleRows = stats[6];
                this.bonusPoints2 = stats[7];
                // Column 8 of the kind 2/5 table is 131072 or 196608, two or three times the 65536
                // that kind 4 gets.
                if (this.unitKind == 2 || this.unitKind == 5) {
                    this.maxSpeed = stats[8];
                } else if (this.unitKind == 4) {
                    this.maxSpeed = 65536;
                }
            }

            // Like the rows above, the kind 4 bonus is read only for a real level, in 0..23.
            if (this.unitKind == 4 && level != -1) {
                int[] bonus = (new int[][]{{350, 500, 5000, 1000, 262144}, {300, 450, 5000, 1000, 196608}, {600, 650, 5000, 1000, 196608}, {350, 500, 5000, 1000, 262144}, {400, 600, 5000, 1000, 262144}, {600, 650, 5000, 1000, 196608}, {400, 500, 5000, 1000, 262144}, {450, 650, 5000, 1000, 262144}, {750, 800, 5000, 1000, 196608}, {9000, 1400, 6000, 1000, 262144}, {1100, 1150, 6000, 1000, 262144}, {1150, 1100, 6000, 1000, 262144}, {500, 600, 5000, 1000, 262144}, {550, 650, 5000, 1000, 196608}, {550, 650, 4000, 1000, 262144}, {600, 750, 4000, 1000, 196608}, {550, 700, 5000, 1000, 262144}, {600, 750, 5000, 1000, 196608}, {550, 750, 5000, 1000, 262144}, {600, 750, 5000, 1000, 196608}, {900, 1100, 3000, 1000, 196608}, {1000, 1100, 3000, 1000, 196608}, {1300, 1400, 2000, 1000, 196608}, {1600, 1700, 2000, 1000, 196608}})[level];
                UnitAgent.policeSpeedBonus = bonus[0];
                UnitAgent.boostSpeed = bonus[1];
                UnitAgent.boostInterval = bonus[2];
                UnitAgent.boostDuration = bonus[3];
                UnitAgent.catchUpRadius = bonus[4];
                // The kind 4 bonus adds to bonusPoints2 before anchorY and nitroTopSpeed are derived
                // from it.
                this.bonusPoints2 += UnitAgent.policeSpeedBonus;
                this.anchorY = this.bonusPoints2;
            }

            this.anchorY = this.bonusPoints2;
            // Example: bonusPoints2 3600 gives nitroTopSpeed 5040 at 140%, or 5400 when bit 128 of
            // flagBits is set.
            int percent = (flagBits & 128) == 0 ? 140 : 150;
            this.nitroTopSpeed = this.bonusPoints2 * percent / 100;
            if (this.compact) {
                this.cellHeight = -1;
            }

            if (this.hoodSmokeEnabled) {
                this.scrollY = -1;
                this.mapPixelWidth = -1;
            }

            // Slot state is rebuilt only for units with skid marks; each reset allocates new arrays,
            // so no earlier slot data carries over.
            if (this.skidMarksEnabled) {
                this.frameIndex3 = FF42D.nextRand();
                this.rngSeedB = FF42D.nextRand();
                this.pathPoints = new int[2];
                this.cellCounts = new int[2];
                this.skidMarkX = new int[20][2];
                this.skidMarkY = new int[20][2];
                this.bounds = new int[20][3];
                this.pointKinds = new int[20];
                this.skidMarkShown = new boolean[20];
                this.skidMarkIndex = 0;

                // All 20 slots start with -1 in both collision entries and marked inactive.
                for (int slot = 0; slot < 20; ++slot) {
                    this.skidMarkX[slot][0] = -1;
                    this.skidMarkY[slot][0] = -1;
                    this.skidMarkX[slot][1] = -1;
                    this.skidMarkY[slot][1] = -1;
                    this.skidMarkShown[slot] = false;
                }

                this.dirty = false;
            }

            this.raceCleared = false;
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
                    text = (new StringBuffer()).append(MainGameCanvas.getString(162)).append(" (").append(getCompletionPercent()).append("%)");
                } else if (id == 1008) {
                    text = (new StringBuffer()).append(MainGameCanvas.getString(163)).append(" 1").append(" (").append(getCompletionRate(1)).append("%)");
                } else if (id == 1009) {
                    text = (new StringBuffer()).append(MainGameCanvas.getString(163)).append(" 2").append(" (").append(getCompletionRate(2)).append("%)");
                } else if (id == 1017) {
                    // 1017 reads the current template's points; 1018 and 1019 read them from the
                    // sprite that column 3 of the level's CAREER_TABLE row points to.
                    text = (new StringBuffer()).append(MainGameCanvas.getString(308)).append("\n").append(MainGameCanvas.getString(309)).append("\n").append("$").append(currentTemplate().bonusPoints2);
                } else if (id == 1018) {
                    int spriteIndex = CAREER_TABLE[nextRaceRow(careerRow)][3];
                    int points = raceTemplates[spriteIndex].bonusPoints2;
                    text = (new StringBuffer()).append(MainGameCanvas.getString(308)).append("\n").append(MainGameCanvas.getString(309)).append("\n").append("$").append(points);
                } else if (id == 1019) {
                    int spriteIndex = CAREER_TABLE[nextRaceRow(careerRow)][3];
                    int points = raceTemplates[spriteIndex].bonusPoints2;
                    text = (new StringBuffer()).append(MainGameCanvas.getString(309)).append("\n").append("$").append(points);
                } else if (id == 1010) {
                    text = (new StringBuffer()).append("1 ").append(MainGameCanvas.getString(16));
                } else if (id == 1011) {
                    text = (new StringBuffer()).append("2 ").append(MainGameCanvas.getString(17));
                } else if (id == 1012) {
                    text = (new StringBuffer()).append("3 ").append(MainGameCanvas.getString(17));
                } else if (id == 1014 || id == 1016) {
                    text = (new StringBuffer()).append(MainGameCanvas.getString(14)).append(" ").append(MainGameCanvas.formatTime(baseCost, true, true)).append("\n").append(MainGameCanvas.getString(15)).append(" ").append(MainGameCanvas.formatTime(displayMode, true, true)).append("\n");
                } else if (id == 1013) {
                    String separator;
                    // French text puts a no-break space before the colon so the colon never wraps
                    // onto its own line.
                    if (MainGameCanvas.language.equals("FR")) {
                        separator = "\u00a0: ";
                    } else {
                        separator = ": ";
                    }

                    statusText = (new StringBuffer()).append(MainGameCanvas.getString(154)).append("\n").append(MainGameCanvas.formatTime(challengeRecord(1, 0), true, true)).append("\n").toString();
                    statusText = (new StringBuffer()).append(statusText).append("\n").append(MainGameCanvas.getString(153)).append("\n").append(MainGameCanvas.formatTime(challengeRecord(1, 1), true, true)).append("\n").toString();
                    statusText = (new StringBuffer()).append(statusText).append("\n").append(MainGameCanvas.getString(152)).append("\n").toString();

                    // Entries are numbered from 1 through countType2Challenges() inclusive.
                    for (int entry = 1; entry <= countType2Challenges(); ++entry) {
                        statusText = (new StringBuffer()).append(statusText).append(MainGameCanvas.getString(challengeLabelId(entry))).append(separator).append(MainGameCanvas.formatTime(challengeRecord(entry, 2), true, true)).append("\n").toString();
                    }

                    text = (new StringBuffer()).append(statusText).append("\n").append(MainGameCanvas.getString(12)).append("\n").append("1 ").append(MainGameCanvas.getString(16)).append(separator).append(MainGameCanvas.formatTime(challengeRecord(1, 3), true, true)).append("\n").append("2 ").append(MainGameCanvas.getString(17)).append(separator).append(MainGameCanvas.formatTime(challengeRecord(2, 3), true, true)).append("\n").append("3 ").append(MainGameCanvas.getString(17)).append(separator).append(MainGameCanvas.formatTime(challengeRecord(3, 3), true, true)).append("\n");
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
                statusText = (new StringBuffer()).append(MainGameCanvas.getString(109)).append(" ").append(truncateText(GameRoomTask.storedNickname, this.charWidth / 2)).toString();
            }

            // When GameRoomTask.operatorType is not 1, 2 or 3, ids 1001 and 1002 are returned unchanged.
            if (id == 1001) {
                if (GameRoomTask.operatorType == 2) {
                    id = 98;
                }

                if (GameRoomTask.operatorType == 1) {
                    id = 125;
                }

                if (GameRoomTask.operatorType == 3) {
                    id = 126;
                }
            }

            if (id == 1002) {
                if (GameRoomTask.operatorType == 2) {
                    id = 113;
                }

                if (GameRoomTask.operatorType == 1) {
                    id = 145;
                }

                if (GameRoomTask.operatorType == 3) {
                    id = 146;
                }
            }

            // In mode 1 this maps to 116; in any other mode the pending dialog text is shown
            // instead.
            if (id == 1003) {
                id = 116;
                if (GameRoomTask.operatorType != 1) {
                    id = 999;
                    statusText = GameRoomTask.registerMessage.toString();
                }
            }

            if (id == 1004) {
                id = 127;
                if (GameRoomTask.operatorType == 2) {
                    id = 71;
                }
            }

            // Returns at once: a non-empty notice text is shown as 999, otherwise 119, so null and
            // empty text are treated the same.
            if (id == 1005) {
                if (GameRoomTask.scoreMessage != null && GameRoomTask.scoreMessage.length() > 0) {
                    statusText = GameRoomTask.scoreMessage.toString();
                    return 999;
                }

                return 119;
            }

            return id;
        }
    }


    // --- Tables ---
    /**
     * Rows are read by column. Column 0 is the row kind: 0 for an entry, 3 for a section header,
     * and 2 is also checked by the level menu. Column 2 is 0 for a plain entry and -1 for the
     * entries scanned when resuming. Column 3 indexes raceTemplates, whose raceCleared marks the
     * entry as cleared. Column 4 is the entry's label id.
     */
    /**
     * Uses the same layout as CAREER_TABLE, except that column 2 holds a challenge type from 0 to 3
     * matched by commands 532 to 535.
     */

    private static int entryType;
    public static int streak;
    public static int lastEquipped;
    public static Vector entries;
    public static int boughtPaint;


    // --- Values the key table has to hold for the menus to be built ---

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
        setPageTexts(42, -1, 0);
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
        setPageTexts(-1, -1, 4100);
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

    public void buildPageMenu() {
        if (KEY_A != Keys.constants[0]) {
            return;
        }
        // Bonus types 1 to 6 each pick an end value. Any other type leaves the end unset.
        int pageType = currentPageType();
        if (pageType != 3) {
            if (pageType != 1 && pageType != 5) {
                if (pageType == 4 || pageType == 2 || pageType == 6) {
                    setEnd(33, 546);
                }
            } else {
                setEnd(33, 526);
            }
        } else {
            setEnd(33, 525);
        }
        setStart(1000, 500);
        int pageTextId = -1;
        // The edge value comes from column 2 only on kind-2 rows. Every other row passes -1.
        if (CAREER_TABLE[careerRow][0] == 2) {
            pageTextId = CAREER_TABLE[careerRow][2];
        }
        setPageTexts(-1, pageTextId, 0);
        clearCommands();
    }

    public void buildCareerMenu() {
        if (KEY_C != Keys.constants[2]) {
            return;
        }
        setEnd(33, 0);
        setStart(34, 0);
        int itemCount = getItemCount();
        setPageTexts(itemCount, -1, 8192);
        if (isPreviousGateCleared()) {
            addPoint(1007, getCompletionPercent() >= 100 ? 20 : 523);
            addPoint(1008, 524);
            if (getCompletionRate(1) == 100 && getMaxRaceClass() == 2) {
                addPoint(1009, 524);
            }
            addPoint(165, 527);
            // The purchase option is offered only when money reach the item level. Item count 57
            // swaps its label.
            if (money >= getItemLevel()) {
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

    public void buildRaceListMenu() {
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
            for (int index = careerSection + 1; index < CAREER_TABLE.length; index++) {
                if (CAREER_TABLE[index][0] == 0 && CAREER_TABLE[index][2] == 0) {
                    count++;
                } else if (CAREER_TABLE[index][0] == 3) {
                    break;
                }
            }
            if (position > count) {
                setPageTexts(getItemCount(), -1, 8192);
                clearCommands();
                return;
            }
            int seen = 0;
            int labelId = -1;
            for (int index = careerSection + 1; index < CAREER_TABLE.length; index++) {
                if (CAREER_TABLE[index][0] == 0 && CAREER_TABLE[index][2] == 0) {
                    if (++seen == position) {
                        labelId = CAREER_TABLE[index][4];
                        break;
                    }
                } else if (CAREER_TABLE[index][0] == 3) {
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
            MainGameCanvas.gameScreen.restartRace();
            MainGameCanvas.closeScreen(0);
        }
        if (command == 548 || command == 549) {
            if (gameState != 12 && gameState != 13 && gameState != 14) {
                changeScreen(10);
            } else {
                MainGameCanvas.closeScreen(0);
                MainGameCanvas.gameScreen.exitRace(false);
            }
        }
        if (command == 505) {
            careerRow = careerSection;
            dangerGauge = MainGameCanvas.gameScreen.fuel;
            MainGameCanvas.setTimerActive(true);
            // accelScaleX still holds the previous command here, because it is only assigned at
            // the end of this method. So 548 followed by 505 passes true.
            MainGameCanvas.gameScreen.exitRace(accelScaleX == 548 || anchorY == 5);
        }
        if (command == 506 || command == 511) {
            // The flag is cleared first so that 511 always leaves it off and only 506 turns it on.
            MainGameCanvas.soundEnabled = false;
            if (command == 506) {
                MainGameCanvas.soundEnabled = true;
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
                    GameRoomTask.loadStoredNickname();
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
            MainGameCanvas.loadTextData(MainGameCanvas.language, MainGameCanvas.menuTextGroups);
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
            for (int index = 0; index < CAREER_TABLE.length; index++) {
                if (CAREER_TABLE[index][0] == 0 && CAREER_TABLE[index][2] == -1) {
                    if (!raceTemplates[CAREER_TABLE[index][3]].raceCleared) {
                        break;
                    }
                    lastCleared = index;
                }
            }
            // section header after it, else the one before it
            int header = lastCleared;
            while (header < CAREER_TABLE.length && CAREER_TABLE[header][0] != 3) {
                header++;
            }
            // If no header follows, search backwards. If none precedes either, header ends at -1
            // and first becomes 0.
            if (header >= CAREER_TABLE.length) {
                header = lastCleared;
                while (header >= 0 && CAREER_TABLE[header][0] != 3) {
                    header--;
                }
            }
            int first = header + 1;
            int last = first;
            for (int index = first; index < CAREER_TABLE.length && CAREER_TABLE[index][0] == 0 && CAREER_TABLE[index][2] == 0; index++) {
                last = index;
            }
            // Resume after lastArcadeWin only if that stays inside the run of plain entries. For
            // example, with the header at 4, plain entries 5 to 8 and lastArcadeWin 6, the cursor
            // starts at 7.
            if (lastArcadeWin + 1 > first && lastArcadeWin + 1 <= last) {
                first = lastArcadeWin + 1;
            }
            arcadeRow = first;
            if (currentEntryKind() == 0) {
                MainGameCanvas.gameScreen = new AnimatedSprite(1, currentEntryParam());
                MainGameCanvas.waitForStartKey = true;
                MainGameCanvas.setGameState(2);
            }
        }
        if (command == 530) {
            gameMode = 2;
            changeScreen((careerRow == 0 && careerSection == 0) ? 526 : 18);
        }
        if (command == 550) {
            if (MainGameCanvas.tutorialPending) {
                changeScreen(34);
                MainGameCanvas.tutorialPending = false;
            } else {
                changeScreen(37);
            }
        }
        if (command == 542) {
            // The item price is charged against the equipped item. angle hands its value to
            // boughtPaint and currentPaint, then is reset to -1.
            money -= cellCounts[equippedCar];
            dangerGauge *= 0;
            boughtPaint = angle;
            MainGameCanvas.currentPaint = angle;
            angle = -1;
            MainGameCanvas.instance.saveGame();
            changeScreen(37);
        }
        if (command == 543) {
            angle = alternateAnim;
            // The purchase screen opens only when the price is at most the coin count. Otherwise
            // the other screen opens.
            changeScreen(cellCounts[equippedCar] <= money ? 38 : 39);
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
            if (carOwned[focusIndex]) {
                equippedCar = focusIndex;
                lastEquipped = focusIndex;
                boughtPaint = -1;
                MainGameCanvas.instance.saveGame();
                changeScreen(36);
            }
        }
        if (command == 513) {
            if (MainGameCanvas.demoMode) {
                gameMode = 2;
                careerRow = findGateIndex(0, true);
            }
            // When both demoMode and anchorY == 0 hold, this later assignment wins.
            if (anchorY == 0) {
                gameMode = 2;
                careerRow = findGateIndex(alternateAnim, true);
            }
            if (currentEntryKind() == 0) {
                MainGameCanvas.gameScreen = new AnimatedSprite(2, currentEntryParam());
                MainGameCanvas.setGameState(2);
            }
        }
        if (command == 523 || command == 525 || command == 526 || command == 528 || command == 529) {
            gameMode = 2;
            if (command == 523) {
                // first entry of the section not yet cleared
                int node = -1;
                for (int index = careerSection + 1; index < CAREER_TABLE.length; index++) {
                    if (CAREER_TABLE[index][0] == 0 && CAREER_TABLE[index][2] == 0) {
                        if (!raceTemplates[CAREER_TABLE[index][3]].raceCleared) {
                            node = index;
                            break;
                        }
                    } else if (CAREER_TABLE[index][0] == 3) {
                        break;
                    }
                }
                careerRow = node;
            } else if (command == 526) {
                careerRow = findGateIndex(-1, false);
            } else if (command == 525) {
                careerRow = findNextUnit();
            } else if (command == 528) {
                // bonusPoints2 is zero-based, so 0 selects the first plain entry of the section.
                int wanted = bonusPoints2 + 1;
                int count = 0;
                int node = -1;
                for (int index = careerSection + 1; index < CAREER_TABLE.length; index++) {
                    if (CAREER_TABLE[index][0] == 0 && CAREER_TABLE[index][2] == 0) {
                        if (++count == wanted) {
                            node = index;
                            break;
                        }
                    } else if (CAREER_TABLE[index][0] == 3) {
                        break;
                    }
                }
                careerRow = node;
            } else {
                careerRow = findClassRaceStart(bonusPoints2 + 1);
            }
            if (currentEntryKind() == 0) {
                MainGameCanvas.gameScreen = new AnimatedSprite(2, currentEntryParam());
                // entryType is set only on launch, and command 546 reads it afterwards.
                entryType = currentRaceType();
                MainGameCanvas.waitForStartKey = entryType != 1 && entryType != 0;
                MainGameCanvas.setGameState(2);
            } else if (currentEntryKind() != 1 && currentEntryKind() == 2) {
                changeScreen(19);
            }
        }
        if (command == 524) {
            selectedRaceClass = bonusPoints2;
            if (!cheatUsed) {
                // The nested call sets accelScaleX to 525, but this outer call overwrites it with
                // 524 at the end.
                handleCommand(525);
            } else {
                changeScreen(21);
            }
        }
        if (command == 545) {
            if (gameState == 12) {
                if (gameMode != 1) {
                    if (gameMode != 3) {
                        int raceType = currentRaceType();
                        if (raceType != 2) {
                            if (raceType == 0 || raceType == 1) {
                                handleCommand(546);
                            } else {
                                if (careerRow == findClassRace(countClassRaces()) && currentRaceType() != 15) {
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
            } else if (gameState != 13) {
                if (gameState == 14) {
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
                    if (gameState == 12) {
                        if (nextPageRow() == -1) {
                            // Entry types 3 to 6 may continue to the next unit or to screen 21.
                            // Any other type returns to screen 18.
                            if (entryType != 3 && entryType != 5 && entryType != 4 && entryType != 6) {
                                changeScreen(18);
                                break;
                            }
                            if (!cheatUsed) {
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
                        careerRow = nextPageRow();
                        changeScreen(19);
                        break;
                    }
                    if (careerRow == 0 && careerSection == 0) {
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
            // challengeRow is then left as it was, but the launch below still runs.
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
                // The scan starts just after challengeSection and stops at the next kind-3 row.
                // challengeRow becomes -1 when no match of the type is found.
                for (int index = challengeSection + 1; index < CHALLENGE_TABLE.length; index++) {
                    if (CHALLENGE_TABLE[index][0] == 0 && CHALLENGE_TABLE[index][2] == type) {
                        if (++count == wanted) {
                            found = index;
                            break;
                        }
                    } else if (CHALLENGE_TABLE[index][0] == 3) {
                        break;
                    }
                }
                challengeRow = found;
            }
            if (currentEntryKind() == 0) {
                MainGameCanvas.gameScreen = new AnimatedSprite(3, currentEntryParam());
                MainGameCanvas.waitForStartKey = true;
                MainGameCanvas.setGameState(2);
            }
        }
        if (command == 547) {
            for (int index = 0; index < challengeTemplates.length; index++) {
                // Empty template slots are skipped here.
                if (challengeTemplates[index] != null) {
                    challengeTemplates[index].anchorY = 0;
                }
            }
            MainGameCanvas.instance.saveGame();
            changeScreen(25);
        }
        if (command == 509) {
            // All progress fields are reset before the save, so the saved game holds only the
            // reset values.
            for (int index = 0; index < raceTemplates.length; index++) {
                if (raceTemplates[index] != null) {
                    raceTemplates[index].raceCleared = false;
                }
            }
            careerRow = 0;
            careerSection = 0;
            money = 0;
            dangerGauge = 0;
            streak = 0;
            lastEquipped = 0;
            equippedCar = 0;
            boughtPaint = -1;
            for (int index = 0; index < carOwned.length; index++) {
                carOwned[index] = false;
            }
            // Empty template slots are skipped, as in 547.
            for (int index = 0; index < challengeTemplates.length; index++) {
                if (challengeTemplates[index] != null) {
                    challengeTemplates[index].raceCleared = false;
                    challengeTemplates[index].anchorY = 0;
                }
            }
            challengeRow = 0;
            challengeSection = 0;
            cheatUsed = false;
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
            bestTime = bonusPoints2;
            GameRoomTask.startRateGame(bestTime);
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
            changeScreen(MainGameCanvas.screenAfterScorePrompt);
        }
        if (next == 522) {
            changeScreen(MainGameCanvas.screenAfterSaveError);
        }
        if (next == 565) {
            MainGameCanvas.closeScreen(0);
        }
        // Records the handled command, which command 505 reads on a later call.
        this.accelScaleX = command;
    }

    public void buildChallengeMenu() {
        if (KEY_H != Keys.constants[7]) {
            return;
        }
        setEnd(33, 0);
        setStart(34, 0);
        int selectedSection = getSelectedHeight();
        setPageTexts(selectedSection, -1, 8192);
        // seekSection moves careerSection. Each query is bracketed by a save and restore, so
        // careerSection is unchanged when the method returns.
        int savedStart = careerSection;
        seekSection(getSelectedHeight());
        boolean previousGateCleared = isPreviousGateCleared();
        careerSection = savedStart;
        if (previousGateCleared) {
            boolean nothingOffered = true;
            savedStart = careerSection;
            seekSection(selectedSection);
            boolean complete = getCompletionRate(getMaxRaceClass()) == 100;
            careerSection = savedStart;
            if (complete) {
                addPoint(154, 532);
                addPoint(153, 533);
                addPoint(152, 23);
                nothingOffered = false;
            }
            savedStart = careerSection;
            seekSection(selectedSection);
            boolean clearedGate = false;
            for (int index = careerSection + 1; index < CAREER_TABLE.length && CAREER_TABLE[index][0] != 3; index++) {
                if (CAREER_TABLE[index][0] == 0 && CAREER_TABLE[index][2] == -1 && raceTemplates[CAREER_TABLE[index][3]].raceCleared) {
                    clearedGate = true;
                    break;
                }
            }
            careerSection = savedStart;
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


	private static AnimatedSprite currentMenu2;
	private static String[] labels1;
	public static int score;
	public static int playerCount;
	public static int skipFrames;
	public static int itemIndex2;
	public static int textW;
	public static int bonusDamage;
	// compared against the shared build constants before each handler runs
	
	public void update() {
		if(Sharpcast.constants[6]!=KEY_G) return;
		// -1 when the selection moved back, 1 when it moved forward
		int direction = 0;
		if (anchorY != -1) {
			if (anchorX > 0 && !this.hasFlag(-1, 32)) {
				int nextKey;
				boolean prevPressed;
				// Flag 4096 takes the selection from left/right (3/4) instead of up/down (5/6).
				if (!this.hasFlag(-1, 4096)) {
					nextKey = 6;
					prevPressed = MainGameCanvas.consumeKey(5);
				} else {
					nextKey = 4;
					prevPressed = MainGameCanvas.consumeKey(3);
				}

				boolean nextPressed = MainGameCanvas.consumeKey(nextKey);
				boolean reversed = this.hasFlag(-1, 8);
				boolean wrapAround = this.hasFlag(-1, 16) ? false : true;
				// Flag 8 swaps which key moves back. Flag 16 clamps the selection to 0..anchorX-1
				// instead of wrapping it.
				if (!reversed && prevPressed || reversed && nextPressed) {
					--this.bonusPoints2;
					if (this.bonusPoints2 < 0) {
						this.bonusPoints2 = wrapAround ? anchorX - 1 : 0;
					}
				} else if (!reversed && nextPressed || reversed && prevPressed) {
					++this.bonusPoints2;
					if (this.bonusPoints2 == anchorX) {
						this.bonusPoints2 = wrapAround ? 0 : anchorX - 1;
					}
				}
			}

			if (this.getEntryCount(-1) > 0 && this.isSoundToggleEntry(this.bonusPoints2)) {
				if ((MainGameCanvas.consumeKey(1) || MainGameCanvas.consumeKey(7))
						&& this.getEntryCommand(-1, this.bonusPoints2) == 551) {
					MainGameCanvas.soundEnabled = !MainGameCanvas.soundEnabled;
					if (MainGameCanvas.soundEnabled) {
						if (MainGameCanvas.gameScreen != null) {
							// When a game screen exists, sound 3 is tried first and sound 0 is the
							// fallback if it fails.
							if (!MainGameCanvas.playSound(3, 66, false)) {
								MainGameCanvas.playSound(0, 1, false);
							}
						} else {
							MainGameCanvas.playSound(0, 1, true);
						}
					} else {
						MainGameCanvas.stopSound();
					}
				}
			} else {
				// With flag 256 or 2048 only key 1 confirms, and the target comes from the
				// screen's own entry (-1) rather than the selected item.
				if (this.hasFlag(-1, 256) || this.hasFlag(-1, 2048)) {
					if (MainGameCanvas.consumeKey(1)) {
						this.changeScreen(this.getEntryCommand(-1, -1));
					}
				} else if (MainGameCanvas.consumeKey(7) || MainGameCanvas.consumeKey(1)) {
					this.changeScreen(this.getEntryCommand(-1, this.bonusPoints2));
				}
			}

			if (MainGameCanvas.consumeKey(2)) {
				if (this.anchorY == 2) {
					MainGameCanvas.instance.saveGame();
				}

				// Back (key 2) goes to the screen stored at index -2. Screen 2 saves before
				// leaving.
				if (!false) {
					this.changeScreen(this.getEntryCommand(-1, -2));
				}
			}

			if (!this.hasFlag(-1, 2048)) {
				if (MainGameCanvas.consumeKey(3) && !false) {
					--this.alternateAnim;
					direction = -1;
					if (this.alternateAnim < 0) {
						this.alternateAnim = this.animIndex - 1;
					}
				}

				if (MainGameCanvas.consumeKey(4) && !false) {
					direction = 1;
					++this.alternateAnim;
					if (this.alternateAnim >= this.animIndex) {
						this.alternateAnim = 0;
					}
				}

				if (!false) {
					boolean upPressed = false;
					boolean downPressed = false;
					// Flag 64 scrolls one line per press. Otherwise the scroll follows repeat
					// events or the held key state.
					if (!this.hasFlag(-1, 64)) {
						if (MainGameCanvas.repeatEvents) {
							upPressed = MainGameCanvas.consumeKeyState(5);
							downPressed = MainGameCanvas.consumeKeyState(6);
						} else {
							upPressed = MainGameCanvas.checkKeyActive(5);
							downPressed = MainGameCanvas.checkKeyActive(6);
						}
					} else {
						upPressed = MainGameCanvas.consumeKey(5);
						downPressed = MainGameCanvas.consumeKey(6);
					}

					if (upPressed) {
						--this.firstLine;
						if (this.firstLine < 0) {
							this.firstLine = 0;
						}
					}

					if (downPressed) {
						++this.firstLine;
						// This keeps firstLine within 0..speed-1.
						if (this.firstLine >= this.speed) {
							this.firstLine = this.speed - 1;
						}
					}
				}
			}

			if (MainGameCanvas.gameState == 1) {
				if (GameRoomTask.operatorType != 0 && this.anchorY == 45) {
					if (GameRoomTask.editingNickname && MainGameCanvas.getFrameTimeMs() > GameRoomTask.keyTimeout) {
						GameRoomTask.startNewCycle = true;
						GameRoomTask.keyCycleIndex = -1;
					}

					// The post-increment makes cursorBlink cycle through ten values, 0 to 9. At 9 the
					// test 9 > 8 passes and it resets to 0.
					if (GameRoomTask.cursorBlink++ > 8) {
						GameRoomTask.cursorBlink = 0;
					}

					if (GameRoomTask.operatorType != 2
							&& (MainGameCanvas.lastKeyInput == MainGameCanvas.gameKeyUp || MainGameCanvas.lastKeyInput == MainGameCanvas.gameKeyLeft)) {
						GameRoomTask.editingNickname = !GameRoomTask.editingNickname;
					}

					GameRoomTask.handleKeyPress(GameRoomTask.editingNickname ? GameRoomTask.nicknameInput : GameRoomTask.passwordInput);
					// Replacing lastKeyInput stops the same digit from toggling editingNickname again on
					// the next frame.
					MainGameCanvas.lastKeyInput = MainGameCanvas.noKey;
				}

				if (this.anchorY == 1) {
					// After 10 seconds on screen 1 it moves on by itself to an overlay id, 506 or
					// 511.
					if (MainGameCanvas.getFrameTimeMs() - enterTime > 10000) {
						int nextScreen;
						if (MainGameCanvas.soundEnabled) {
							nextScreen = 506;
						} else {
							nextScreen = 511;
						}
					
						this.changeScreen(nextScreen);
					}
				}

				if (this.anchorY == 18) {
					// Stepping left or right re-enters the same screen so that its content is
					// rebuilt.
					if (direction > 0) {
						if (AnimatedSprite.advanceSection(true)) {
							this.changeScreen(18);
						}
					} else if (direction < 0 && AnimatedSprite.retreatSection(true)) {
						this.changeScreen(18);
					}
				}

				if (this.anchorY == 19) {
					int pageType = AnimatedSprite.currentPageType();
					if (pageType == 5 || pageType == 6) {
						if (MainGameCanvas.scrollText == null) {
							String text = MainGameCanvas.getString(this.getBodyTextId(-1));
							if (this.spriteImage != null) {
								int top = MainGameCanvas.centerY + this.spriteImage.getHeight() / 2;
								// This centres one text line between the image bottom and bottomY.
								// For example, centerY 160 and image height 40 give top 180; with
								// bottomY 300 and charHeight 10, textTop is 180 + 60 - 5 = 235.
								int textTop = top + (MainGameCanvas.bottomY - top) / 2 - MainGameCanvas.charHeight / 2;
								MainGameCanvas.showScrollText(text, 0, textTop, MainGameCanvas.screenWidth);
							}
						} else {
							MainGameCanvas.advanceScroll();
						}
					}
				}

				if (this.anchorY == 22) {
					if (direction > 0) {
						if (AnimatedSprite.advanceChallengeSection()) {
							this.changeScreen(22);
						}
					} else if (direction < 0 && AnimatedSprite.retreatChallengeSection()) {
						this.changeScreen(22);
					}
				}

				if (this.anchorY == 25) {
					if (direction > 0) {
						if (AnimatedSprite.advanceChallengeSection()) {
							this.changeScreen(25);
						}
					} else if (direction < 0 && AnimatedSprite.retreatChallengeSection()) {
						this.changeScreen(25);
					}
				}

				if (this.anchorY == 37 && direction != 0) {
					this.angle = this.alternateAnim;
					AnimatedSprite.loadPalette(this.alternateAnim);
				}

				if (this.anchorY == 36 && direction != 0) {
					this.focusIndex = this.alternateAnim;
					this.buildCarPreview();
				}
			}
		}

	}
	
	public void changeScreen(int screen) {
		if(Sharpcast.constants[3]!=KEY_D) return;

		// Id 500 is ignored completely and plays no sound.
		if (screen != 500) {
			if (screen < 500) {
				// A pending save failure diverts to screen 13 and keeps the requested id in
				// resumeRequested.
				if (MainGameCanvas.saveFailed) {
					MainGameCanvas.screenAfterSaveError = screen;
					screen = 13;
					MainGameCanvas.saveFailed = false;
				} else if (MainGameCanvas.scoreCheckPending && !MainGameCanvas.inGameMenuOpen) {
					screen = MainGameCanvas.resolveScreen(screen);
				}
			}

			// ids of 500 and above are shown as overlays
			if (screen < 500) {
				this.firstLine = 0;
				int target = screen;
				if (screen == 0) {
					if (MainGameCanvas.inGameMenuOpen) {
						target = !MainGameCanvas.exitRequested ? 4 : 5;
					}
				}

				// The default range is 15% to 85% of the screen height, for example 48..272 on a
				// 320-pixel screen.
				this.setRange(MainGameCanvas.screenHeight * 3 / 20, MainGameCanvas.screenHeight * 17 / 20);
				// Screen 4 is set up here because the switch has no case for it.
				if (target == 4) {
					this.friction = 4;
					this.buildPauseMenu();
				}

				switch (target) {
				case 0:
					this.alternateAnim = 0;
					this.friction = 0;
					this.buildMainMenu();
					break;
				case 18:
					this.careerRow = this.careerSection;
					this.friction = 18;
					this.buildCareerMenu();
					break;
				case 19:
					if (this.headerImage != null) {
						this.setRange(this.headerImage.getHeight(), MainGameCanvas.screenHeight * 17 / 20);
					}

					MainGameCanvas.resetScroll();
					this.friction = 19;
					this.buildPageMenu();
					break;
				case 20:
					this.friction = 20;
					this.buildRaceListMenu();
					break;
				case 21:
					this.friction = 21;
					this.buildClassRaceMenu();
					break;
				case 22:
					this.friction = 22;
					this.buildChallengeMenu();
					break;
				case 23:
					this.friction = 23;
					this.buildChallengeListMenu();
					break;
				case 24:
					this.friction = 24;
					this.buildLapChallengeMenu();
					break;
				case 25:
					this.friction = 25;
					this.buildRecordsMenu();
				}

				if (target == 28 || target == 26 || target == 27 || target == 29 || target == 30 || target == 31) {
					if (this.headerImage != null) {
						this.setRange(this.headerImage.getHeight(), MainGameCanvas.screenHeight * 17 / 20);
					}
				}

				this.enterTime = MainGameCanvas.getFrameTimeMs();
				this.bonusPoints2 = 0;
				this.anchorY = target;
				this.anchorX = this.getEntryCount(-1);
				MainGameCanvas.setSoftKeyIds(this.getEntryLabel(-1, -1), this.getEntryLabel(-1, -2));
				if (!false) {
					this.alternateAnim = 0;
					this.animIndex = 0;
				}

				// widest item text of this screen
				if (this.hasFlag(-1, 1024)) {
					int n = 0;
					this.accelScaleY = 0;
					int count = this.getEntryCount(target);

					for (; n < count; ++n) {
						int width = MainGameCanvas.measureString(MainGameCanvas.getString(this.getEntryLabel(target, n)));
						if (width > this.accelScaleY) {
							this.accelScaleY = width;
						}
					}
				}

				if (target == 55 || target == 48) {
					// The width measured above centres the item column.
					this.animDelay = (MainGameCanvas.screenWidth - this.accelScaleY) / 2;
					if (target == 55 && GameRoomTask.operatorType == 3) {
						this.bonusPoints2 = 5;
					}
				}

				if (target == 44) {
					GameRoomTask.scoreRowHeight = (3 + MainGameCanvas.charHeight) * 2;
					GameRoomTask.scoreListHeight = MainGameCanvas.screenHeight * 2 / 3;
					// fuel is the number of rows per page and speed is the page count, rounded up.
					// For example, charHeight 12 gives scoreRowHeight 30; screenHeight 300 gives 200 /
					// 30 = 6 rows; 20 entries give 4 pages.
					this.fuel = GameRoomTask.scoreListHeight / GameRoomTask.scoreRowHeight;
					this.speed = GameRoomTask.scoreCount / this.fuel;
					if (GameRoomTask.scoreCount % this.fuel != 0) {
						++this.speed;
					}

					String text = MainGameCanvas.getString(123) + " " + GameRoomTask.scoreBoard.animDelay;
					if (GameRoomTask.scoreBoard.animDelay < 1) {
						text = MainGameCanvas.getString(124);
					}

					this.lines = MainGameCanvas.splitLines(text, 5, MainGameCanvas.screenWidth);
				}

				if (this.anchorY == 37) {
					this.animIndex = AnimatedSprite.paintJobCount;
					// An angle of -1 means no earlier choice, so the saved level is preselected.
					this.alternateAnim = this.angle == -1 ? MainGameCanvas.currentPaint : this.angle;
					AnimatedSprite.loadPalette(this.alternateAnim);
				}

				if (this.anchorY == 36) {
					this.animIndex = carNameIds.length;
					this.alternateAnim = this.focusIndex == -1 ? equippedCar : this.focusIndex;
					this.buildCarPreview();
				}

				if (this.getBodyTextId(-1) != -1) {
					this.buildHelpText();
				}
			} else {
				this.handleCommand(screen);
			}

			// Every change except to screen 1 plays the transition sound.
			if (screen != 1) {
				MainGameCanvas.playSound(3, 66, false);
			}

		}
	}
	
	private void showRaceResult(int resultState, int messageId) {
		if(Sharpcast.constants[7]!=KEY_H) return;
		
		if (resultState == 12) {
			int rightSoftKeyId;
			if (gameMode != 2) {
				rightSoftKeyId = 70;
			} else {
				rightSoftKeyId = 1000;
			}
			
			MainGameCanvas.setSoftKeyIds(33, rightSoftKeyId);
			
			// time bonus: the faster the finish, the larger the bonus
			if ((flagBits & 128) == 0) {
				int[] thresholds = { 120000, 240000, 480000, 960000, 1920000 };
				// The low four bits of flagBits must be 1 to 5 here, because they pick one of the
				// five thresholds, each double the last.
				int slot = (flagBits & 15) - 1;
				int elapsed = MainGameCanvas.getElapsedTime() - startTick;
				if (elapsed <= thresholds[slot]) {
					// Bonus is (threshold - elapsed) * (9 - rateA - rateB - rateC) / 100. For
					// example, slot 0 with elapsed 100000 and rates summing to 3 gives 20000 * 6 /
					// 100 = 1200.
					int timeBonus = (thresholds[slot] - elapsed)
							* (9 - (MainGameCanvas.gameScreen.player.flags2A + MainGameCanvas.gameScreen.player.flags2B + MainGameCanvas.gameScreen.player.flags2C));
					MainGameCanvas.totalScore += timeBonus / 100;
				}
			}
			
			AnimatedSprite template = currentTemplate();
			
			if (gameMode == 1) {
				lastArcadeWin = arcadeRow;
			} else if (gameMode == 2) {
				
				template.raceCleared = true;
				money += template.bonusPoints2;
				// dangerGauge is capped at 75 in mode 2.
				if(dangerGauge>75) dangerGauge = 75;
				
			} else if (gameMode == 3) {
				
				
				template.raceCleared = true;
			}
			gameState = resultState;
			
		} else if (resultState == 13 || resultState == 14) {
			MainGameCanvas.setSoftKeyIds(33, 70);
			gameState = resultState;
		}
		
		finishTime = MainGameCanvas.getElapsedTime();
		MainGameCanvas.showDialog(MainGameCanvas.getString(messageId), viewCenterX, viewTop + (viewHeight >> 2), messageWidth, 7000);
		boolean keepUnits;

		// Race types 0 and 1 leave units in place. Other race types send policeCars to target
		// -15, and race type 4 sends rivalCars there too.
		if(currentRaceType()==1 || currentRaceType()==0) keepUnits=true;
		else keepUnits=false;
		
		if (!keepUnits) {
			if (policeCars != null) {
				for (int n = 0; n < policeCars.length; ++n) {
					policeCars[n].arrived = 1;
					policeCars[n].setTarget(-15, -1, 0, false);
				}
			}
			if (currentRaceType() == 4) {
				if (rivalCars != null) {
					for (int n = 0; n < rivalCars.length; ++n) {
						rivalCars[n].arrived = 1;
						rivalCars[n].setTarget(-15, -1, 0, false);
					}
				}
			}
		}
	}

	public void handleInput(){
		if(Sharpcast.constants[3]!=KEY_D) return;


		// On the end screens, key 1 ends the turn and key 2 moves to state 15.
		if (gameState == 12 || gameState == 13 || gameState == 14) {
			if (MainGameCanvas.consumeKey(1)) {
				this.exitRace(false);
				return;
			}

			if (MainGameCanvas.consumeKey(2)) {
				// In mode 2, back is ignored on state 12.
				if (gameMode == 2 && gameState == 12) {
					return;
				}
				
				gameState = 15;
				return;
			}
		}

		// Confirming state 9 sets exactly one of arcadeHelpSeen, raceHelpSeen or missionHelpSeen,
		// chosen by mode and race type, and then moves to state 10.
		if (gameState == 9 && MainGameCanvas.consumeKey(1)) {
			MainGameCanvas.setSoftKeyIds(41, 1000);
			MainGameCanvas.clearDialog();
			if (gameMode == 1) {
				arcadeHelpSeen = true;
			} else if (currentRaceType() == 2) {
				AnimatedSprite.raceHelpSeen = true;
			} else {
				AnimatedSprite.missionHelpSeen = true;
			}
			gameState = 10;
			

		} else {
			if (MainGameCanvas.consumeKey(1)) {
				if (MainGameCanvas.isDialogOpen()) {
					MainGameCanvas.setSoftKeyIds(41, 1000);
					MainGameCanvas.clearDialog();
					MainGameCanvas.setTimerActive(true);
				} else {
					MainGameCanvas.transitionPending = true;
				}
			}

			// Driving input applies in state 11, or in state 1 once tutorialStep reaches 3.
			if (gameState == 11 || (gameState == 1 && AnimatedSprite.tutorialStep == 3)) {
				int delta = MainGameCanvas.getFrameDelta();

				if (!AnimatedSprite.cameraLocked) {
					if (MainGameCanvas.checkKeyActive(6))
						player.decelerate(delta);
					if (MainGameCanvas.isKeyActive(3))
						player.steerPositive(delta);
					if (MainGameCanvas.isKeyActive(4))
						player.steerNegative(delta);
					if (MainGameCanvas.checkKeyActive(5))
						player.advance(delta, true);
					
					if (MainGameCanvas.consumeKey(7)) {
						boolean fired;
						// Nitro costs one charge and cannot start while it is already running.
						// anchorX records its start time.
						if(player.nitroCharges>=1 && !player.nitroActive ){
							player.nitroCharges -=1;
							player.nitroActive = true;
							player.nitroFading = false;
							player.anchorX = MainGameCanvas.getElapsedTime();
							
							int top = (flagBits & 128) == 0 ? 0 : 1;
							int boostPercent = top != 0?50:(50-10);
							// This scales bonusPoints2 by 150% when flag 128 is set and by 140%
							// otherwise. For example, 200 becomes 300 or 280.
							player.anchorY = player.bonusPoints2*(100+(boostPercent))/ 100;
							fired = true;
						
						} else {
							fired = false;
						}
						if(fired) MainGameCanvas.playSound(4, 66, false);
					}

				} else {
				
					// While the camera is locked, the keys move lockedScrollX and lockedScrollY by 5 per
					// 50 units of delta instead of steering. For example, delta 100 moves them by
					// 10, and delta under 10 moves them by 0.
					int scrollStep = 5*delta/50;
					if (MainGameCanvas.checkKeyActive(6)) {
						lockedScrollY += scrollStep;
					}
					if (MainGameCanvas.isKeyActive(3)) {
						lockedScrollX -= scrollStep;
					}
					if (MainGameCanvas.isKeyActive(4)) {
						lockedScrollX += scrollStep;
					}
					if (MainGameCanvas.checkKeyActive(5)) {
						lockedScrollY -= scrollStep; 
						
					}
				}
				
				
			}
		}
	}

    public static int curLevelId;
    public static int stageNumber;
    public static int sceneId;
    public static int spawnCount;
    public static int countdownValue;
    public boolean forceWin;
    public static int checkCode = 37456;

    // **********************************************************
    // Main Loop
    // **********************************************************

    public void updateGame()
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
            MainGameCanvas.updateTimers();

        // while the game runs, move everything and follow with the camera
        if((gameState == 11 || gameState == 12 || gameState == 13 || gameState == 14) && !MainGameCanvas.isDialogOpen())
        {
            deltaTicks = MainGameCanvas.getFrameDelta();
            resetCursor();

            this.player.updateMovement(deltaTicks);
            AnimatedSprite.current.trackPosition(this.player);
            updatePolice(deltaTicks);

            cullSprites(this.player, deltaTicks);

            // Ranks and camera follow all movement, so both use this frame's positions. The camera
            // follows focusedChild when one is set, otherwise the player.
            computeRanks();

            // center the view around the followed sprite
            updateCameraFollow(focusedChild == null ? this.player : focusedChild, false);

            // animate
            if(altSprite != null)
                altSprite.advanceAnimation(false);

            updateParticles();
        }

        // fill the gauge over time
        if(gameMode == 1 || gameMode == 2)
        {
            if(!nitroFading)
            {
                int entryParam = currentEntryParam();

                // Only entries with bit 0x80 set fill the gauge. Codes 129 to 132 choose the
                // interval and the extra steps. Any other value with that bit leaves stepInterval,
                // crashStep and contactStep at 0, so the gauge then rises by 1 every frame.
                if((entryParam & 0x80) != 0 )
                {
                    int now = MainGameCanvas.getElapsedTime();
                    // Here lapsDone holds the time of the last gauge step. The value -1 means not
                    // started, so the first frame only records the time.
                    if(lapsDone != -1)
                    {
                        int crashStep = 0;
                        int contactStep = 0;
                        int stepInterval = 0;

                        switch(entryParam)
                        {

                            case 129:
                            stepInterval = 5000;
                            contactStep = 1;
                            crashStep=1;
                            break;

                            case 130:
                            crashStep=2;
                            stepInterval = 4000;
                            contactStep = 2;
                            break;

                            case 131:
                            crashStep=2;
                            stepInterval = 3000;
                            contactStep = 2;
                            break;

                            case 132:
                            contactStep= 1;
                            crashStep=1;
                            stepInterval = 2000;
                            break;

                        }

                        // The gauge takes at most one timed step per frame, and lapsDone restarts
                        // from now, so missed intervals are not caught up. Example with code 130,
                        // the interval passed, and the player both collided and defending: 1 + 2 +
                        // 2 = 5.
                        if(now - lapsDone >= stepInterval)
                        {
                            dangerGauge++;
                            lapsDone = now;
                        }
                        if(this.player.collided)
                            dangerGauge+=crashStep;
                        if(this.player.carContact)
                            dangerGauge+=contactStep;

                        if(dangerGauge > 100)
                            dangerGauge=100;

                        // policeAlerted latches the full-gauge actions. They run only on a frame
                        // where the gauge is at 100 while policeAlerted is still false.
                        if(!policeAlerted)
                        {
                            if(dangerGauge == 100)
                            {
                                MainGameCanvas.playSound(5, 65, false);
                                // Adding the difference leaves mapPixelWidth equal to the
                                // template's bestTime.
                                mapPixelWidth += currentTemplate().bestTime - mapPixelWidth;
                                if(mapPixelWidth > currentTemplate().bestTime)
                                    mapPixelWidth = currentTemplate().bestTime;

                                policeAlerted = true;
                                if(currentRaceType() == 2)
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
                        if(!MainGameCanvas.isDialogOpen() && gameState == 11)
                        {
                            // gameMode 1, gameMode 2 with a race type other than 0 or 1, and gameMode
                            // 3 with a race type other than 11 all leave the switch for the shared
                            // race type checks below. Any other gameMode checks nothing.
                            switch(gameMode)
                            {
                                case 1:
                                    break;

                                case 2:
                                {
                                    int raceType = currentRaceType();
                                    // Nonzero race types other than 1 go on to the shared checks.
                                    // Race type 0 is judged on the player just below.
                                    if(raceType != 0)
                                    {
                                        if(raceType == 1)
                                        {
                                            if(this.rivalCars != null)
                                            {
                                                int length = this.rivalCars.length;
                                                boolean allAnimated = true;
                                                boolean anyActive = false;
                                                for(int j = 0; j < length; j++)
                                                {
                                                    if(this.rivalCars[j].goalReached)
                                                        anyActive = true;
                                                    if(!this.rivalCars[j].animated)
                                                        allAnimated = false;
                                                }
                                                int statusId;
                                                int messageId;
                                                // A win takes precedence: once every ally is
                                                // animated, or active is set, the loss test is not
                                                // reached. An empty rivalCars array counts as all
                                                // animated and wins at once.
                                                if(!allAnimated && !active)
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
                                                showRaceResult(statusId, messageId);
                                            }
                                            break checks;
                                        }
                                        break;
                                    }
                                    // Race type 0 is lost once the player is inactive and either
                                    // animated or dirty. If the player is still active, the
                                    // section advances and the gauge restarts at 0.
                                    if(!this.player.goalReached && !active)
                                    {
                                        if(!this.player.animated && !dirty)
                                            break checks;
                                        // Every status-14 result calls restoreDangerGauge before
                                        // showRaceResult.
                                        restoreDangerGauge();
                                        showRaceResult(14, 82);
                                        break checks;
                                    }
                                    advanceSection(false);
                                    dangerGauge = 0;
                                    showRaceResult(12, 83);
                                    break checks;
                                }

                                case 3:
                                {
                                    int raceType = currentRaceType();
                                    AnimatedSprite template = currentTemplate();
                                    if(raceType == 11)
                                    {
                                        if(this.rivalCars != null)
                                        {
                                            boolean anyActive = false;
                                            boolean allAnimated = true;
                                            int length = this.rivalCars.length;
                                            for(int j = 0; j < length; j++)
                                            {
                                                if(this.rivalCars[j].goalReached)
                                                    anyActive = true;
                                                if(!this.rivalCars[j].animated)
                                                    allAnimated = false;
                                            }
                                            if(!allAnimated && !active)
                                            {
                                                if(anyActive || dirty)
                                                    showRaceResult(13, 51);
                                            }
                                            else
                                            {
                                                int elapsed = MainGameCanvas.getElapsedTime() - startTick;
                                                baseCost = elapsed;
                                                displayMode = template.anchorY;
                                                // The template's anchorY keeps the best time, and 0
                                                // means none yet, so the first clear always records.
                                                // A lower time is better here: an equal or slower
                                                // time gives status 13. displayMode is set before
                                                // anchorY changes, so it holds the previous best.
                                                if(elapsed >= template.anchorY && template.anchorY != 0 && !active)
                                                    showRaceResult(13, 51);
                                                else
                                                {
                                                    template.anchorY = elapsed;
                                                    showRaceResult(12, 50);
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

                            int raceType = currentRaceType();
                            int statusId;
                            int messageId;
                            result:
                            {
                                // For race type 2, goalIndex -1 is taken as finished. A finished run
                                // then wins only when player.lapsDone is 1 or active is set.
                                // This is the player's own field, not the gauge timestamp kept on
                                // this object.
                                if(raceType != 2)
                                {
                                    if(raceType == 5)
                                    {
                                        int elapsed = MainGameCanvas.getElapsedTime() - startTick;
                                        if(!this.player.checkpointsCleared && !active)
                                        {
                                            // Race type 5 keeps running until elapsed passes the
                                            // template's visibleRows, or dirty is set.
                                            // player.checkpointsCleared or active wins before that test.
                                            if(elapsed <= currentTemplate().visibleRows && !dirty)
                                                break checks;
                                            if(currentLevelHighNibble() == 2)
                                            {
                                                statusId = 14;
                                                restoreDangerGauge();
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
                                        showRaceResult(statusId, messageId);
                                        break checks;
                                    }
                                    if(raceType != 6)
                                    {
                                        if(raceType == 3)
                                        {
                                            if(this.rivalCars != null)
                                            {
                                                boolean allAnimated = true;
                                                for(int j = 0; j < this.rivalCars.length; j++)
                                                {
                                                    if(!this.rivalCars[j].animated)
                                                    {
                                                        allAnimated = false;
                                                        break;
                                                    }
                                                }
                                                if(allAnimated || active)
                                                {
                                                    showRaceResult(12, 84);
                                                    break checks;
                                                }
                                                AnimatedSprite template = currentTemplate();
                                                // clearMode 2 fails once every ally has status 1 or
                                                // dirty is set. clearMode 1 fails when the
                                                // visibleRows time runs out or dirty is set.
                                                if(template.animIndex == 2)
                                                {
                                                    boolean allDone = true;
                                                    for(int j = 0; j < this.rivalCars.length; j++)
                                                    {
                                                        if(this.rivalCars[j].arrived != 1)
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
                                                            restoreDangerGauge();
                                                            failStatus = 14;
                                                            failMessage = 82;
                                                        }
                                                        else
                                                        {
                                                            failMessage = 81;
                                                            failStatus = 13;
                                                        }
                                                        showRaceResult(failStatus, failMessage);
                                                    }
                                                }
                                                else if(template.animIndex == 1 && (MainGameCanvas.getElapsedTime() - startTick > currentTemplate().visibleRows || dirty))
                                                {
                                                    int failStatus;
                                                    int failMessage;
                                                    if(currentLevelHighNibble() == 2)
                                                    {
                                                        failStatus = 14;
                                                        failMessage = 82;
                                                        restoreDangerGauge();
                                                    }
                                                    else
                                                    {
                                                        failMessage = 323;
                                                        failStatus = 13;
                                                    }
                                                    showRaceResult(failStatus, failMessage);
                                                }
                                            }
                                            break checks;
                                        }
                                        if(raceType == 4)
                                        {
                                            AnimatedSprite template = currentTemplate();
                                            // goalMode 1 is timed, and outlasting visibleRows
                                            // wins. goalMode 2 wins on fleeSucceeded. Any other
                                            // goalMode never ends here.
                                            if(template.accelRate != 2)
                                            {
                                                if(template.accelRate != 1)
                                                    break checks;
                                                if(MainGameCanvas.getElapsedTime() - startTick > currentTemplate().visibleRows || active)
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
                                                        restoreDangerGauge();
                                                        messageId = 82;
                                                    }
                                                }
                                            }
                                            else if(this.player.fleeSucceeded || active)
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
                                                    restoreDangerGauge();
                                                    messageId = 82;
                                                }
                                            }
                                            showRaceResult(statusId, messageId);
                                            break checks;
                                        }
                                        if(raceType != 8)
                                        {
                                            if(raceType != 10)
                                            {
                                                if(raceType != 9)
                                                    break checks;

                                                // release the next enemy once its start time has passed
                                                int elapsed = MainGameCanvas.getElapsedTime() - startTick;
                                                // These are release times for up to three enemies:
                                                // 0, 30000 and 60000 after startTick. Only the first
                                                // enemy without a target whose time has passed is
                                                // released in a frame. With fewer than three
                                                // enemies, the list is cut to their count.
                                                int releaseTimes[] = new int[3];
                                                releaseTimes[0] = 0;
                                                releaseTimes[1] = 30000;
                                                releaseTimes[2] = 60000;
                                                int length = releaseTimes.length;
                                                if(this.policeCars.length < length)
                                                    length = this.policeCars.length;
                                                for(int j = 0; j < length; j++)
                                                {
                                                    if(!this.policeCars[j].hasTarget() && elapsed >= releaseTimes[j])
                                                    {
                                                        this.policeCars[j].releasePending = true;
                                                        break;
                                                    }
                                                }

                                                if(this.player.animated || active)
                                                {
                                                    AnimatedSprite template = currentTemplate();
                                                    baseCost = elapsed;
                                                    displayMode = template.anchorY;
                                                    // Unlike race types 8, 10 and 11, a longer time is
                                                    // better for race type 9. Elapsed 45000 against a stored
                                                    // 40000 becomes the new anchorY; an equal or shorter
                                                    // time gives status 13. showRaceResult runs before
                                                    // anchorY is overwritten.
                                                    if(elapsed <= template.anchorY && template.anchorY != 0 && !active)
                                                        showRaceResult(13, 51);
                                                    else
                                                    {
                                                        showRaceResult(12, 50);
                                                        template.anchorY = elapsed;
                                                    }
                                                    break checks;
                                                }
                                                if(!dirty)
                                                    break checks;
                                            }
                                            else
                                            {
                                                if(this.player.animIndex2 == -1 || active)
                                                {
                                                    AnimatedSprite template = currentTemplate();
                                                    baseCost = this.player.bestTime;
                                                    displayMode = template.anchorY;
                                                    if(this.player.bestTime >= template.anchorY && template.anchorY != 0 && !active)
                                                    {
                                                        showRaceResult(13, 51);
                                                        break checks;
                                                    }
                                                    showRaceResult(12, 50);
                                                    template.anchorY = this.player.bestTime;
                                                    break checks;
                                                }
                                                if(!dirty)
                                                    break checks;
                                            }
                                        }
                                        else
                                        {
                                            if(this.player.checkpointsCleared || active)
                                            {
                                                AnimatedSprite template = currentTemplate();
                                                int elapsed = MainGameCanvas.getElapsedTime() - startTick;
                                                baseCost = elapsed;
                                                displayMode = template.anchorY;
                                                if(elapsed >= template.anchorY && template.anchorY != 0 && !active)
                                                {
                                                    showRaceResult(13, 51);
                                                    break checks;
                                                }
                                                showRaceResult(12, 50);
                                                template.anchorY = elapsed;
                                                break checks;
                                            }
                                            if(!dirty)
                                                break checks;
                                        }
                                        // Race types 8, 9 and 10 reach this point only with dirty set
                                        // and no win, which gives loss 13/51.
                                        statusId = 13;
                                        messageId = 51;
                                    }
                                    else
                                    {
                                        if(!this.player.canAct && !active)
                                        {
                                            if(this.rivalCars != null)
                                            {
                                                int j = 0;
                                                while(j < this.rivalCars.length)
                                                {
                                                    // The first ally that can act ends the item as lost;
                                                    // once dirty is set, the first ally does. If no ally
                                                    // qualifies, or rivalCars is null, nothing is drawn
                                                    // this frame. Level high nibble 2 gives status 14
                                                    // here, but message 81 stays.
                                                    if(!this.rivalCars[j].canAct && !dirty)
                                                    {
                                                        j++;
                                                        continue;
                                                    }
                                                    if(currentLevelHighNibble() == 2)
                                                    {
                                                        restoreDangerGauge();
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
                                else if(this.player.animIndex2 != -1 && !active)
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
                                        restoreDangerGauge();
                                    }
                                    else
                                    {
                                        messageId = 81;
                                        statusId = 13;
                                    }
                                }
                                else if(this.player.lapsDone != 1 && !active)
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
                            showRaceResult(statusId, messageId);
                        }
                    }
                    else if(gameState != 12)
                    {
                        if(gameState != 13 && gameState != 14)
                        {
                            if(gameState == 15)
                                restartRace();
                        }
                        else
                            this.player.updateIdle(MainGameCanvas.getFrameDelta());
                    }
                    else
                    {
                        collidable = false;
                        if(currentRaceType() != 0)
                            this.player.updateIdle(MainGameCanvas.getFrameDelta());
                    }
                }
                else
                {
                    // countdown before the start
                    if(currentRaceType() == 2)
                    {
                        // For race type 2, everyone faces the template's angle during the countdown.
                        // rivalCars is read here without a null check.
                        int k = 0;
                        int startPath = currentTemplate().angle;
                        this.player.navigate(startPath);

                        for(; k < this.rivalCars.length ;k++)
                            this.rivalCars[k].navigate(startPath);

                        computeRanks();
                    }

                    if(altSprite != null)
                        altSprite.advanceAnimation(false);

                    if(!MainGameCanvas.isDialogShowing())
                    {
                        // countdownValue drops by one on each frame with no dialog showing. Widths other
                        // than 2, 8, 9 and 10 go straight to 0, so only the string 324 bubble
                        // shows. Once countdownValue falls below 0, the game enters state 11.
                        countdownValue--;
                        if(countdownValue >= 0)
                        {
                            int raceType = currentRaceType();
                            if(raceType != 2 && raceType != 8 && raceType != 9 && raceType != 10)
                                countdownValue = 0;

                            // The bubble spans the view minus a sixteenth on each side. For
                            // example, viewWidth 176 gives left 11 and width 154.
                            int left = viewWidth >> 4;
                            int width = viewWidth - (left << 1);
                            int top = viewTop + (viewHeight >> 4);
                            String s;

                            if(countdownValue > 0)
                            {
                                s = "" + countdownValue;
                                // + binds tighter than |, so this is 64 | (countdownValue + 1). For
                                // example, countdownValue 3 gives 68.
                                MainGameCanvas.playSound(1, 64 | countdownValue + 1, false);
                            }
                            else
                            {
                                s = MainGameCanvas.getString(324);
                                MainGameCanvas.playSound(2, 65, false);
                            }
                            MainGameCanvas.showBubble(s, left, top, width, 1000);
                        }
                        else
                        {
                            gameState = 11;
                            restartRaceClock();
                        }
                    }
                }
            }
            else
            {
                int raceType = currentRaceType();

                // Each mode needs its flag. gameMode 1 needs arcadeHelpSeen, gameMode 2 race type 2 needs
                // raceHelpSeen, and race types 3 to 6 need missionHelpSeen. Without the flag the state stays 9
                // and the warning is shown again whenever no dialog is up. Otherwise the countdown
                // in state 10 begins.
                if((gameMode == 1 && !arcadeHelpSeen) || (gameMode == 2 && raceType == 2 && !raceHelpSeen) ||
                    (gameMode==2 && (raceType == 3 || raceType==5 || raceType == 4 || raceType == 6) && !missionHelpSeen))
                {
                    // warn user
                    if(!MainGameCanvas.isDialogShowing())
                    {
                        MainGameCanvas.setSoftKeyIds(33, 1000);
                        String s = MainGameCanvas.getString(306);

                        int bubbleWidth = viewWidth - 10;
                        // The bubble height is lines × (charHeight + 3) − 3, centred above
                        // bottomY. For example, 2 lines at charHeight 12 give 27, so with bottomY
                        // 200 the top is 86.
                        int bubbleHeight = MainGameCanvas.splitLines(s, 0, bubbleWidth).length * (MainGameCanvas.charHeight + 3) + -3;
                        int bubbleTop = (MainGameCanvas.bottomY - bubbleHeight) / 2;

                        if(s != null)
                            MainGameCanvas.showBubble(s, 5, bubbleTop, bubbleWidth, 1000);
                    }
                }
                else
                    gameState = 10;
            }
        }

        // intro script
        if(gameState == 1)
        {
            deltaTicks = MainGameCanvas.getFrameDelta();
            resetCursor();

            switch(tutorialStep)
            {
                default:
                {
                    gameState=11;
                    this.player.goalReached = false;
                }
                break;

                case 0:
                {
                    tutorialStep = 2;
                    tutorialRow = 0;
                }
                break;

                case 1:
                {
                    // introduce actors
                    if(!MainGameCanvas.isDialogShowing())
                    {
                        startScene();
                        tutorialStep = 2;
                        tutorialRow = 0;
                        this.player.reset();
                        snapToCell(this.player, currentTemplate().animFrame);
                        this.player.resetPath();

                        if(this.rivalCars != null)
                        {
                            this.player.setFollow(this.rivalCars[0], 2);
                            MainGameCanvas.setHintDuration(1000);

                            for(int k = 0; k < this.rivalCars.length ;k++)
                            {
                                this.rivalCars[k].reset();
                                this.rivalCars[k].goalReached = false;
                                // bodyPos needs at least one entry per ally.
                                snapToCell(this.rivalCars[k], currentTemplate().bodyPos[k]);
                            }
                        }
                    }
                    else
                        this.player.updateIdle(deltaTicks);

                    this.player.updateMovement(deltaTicks);

                    updatePolice(deltaTicks);
                    cullSprites(this.player, deltaTicks);
                    updateCameraFollow(this.player, false);
                }
                break;

                case 2:
                case 5:
                case 7:
                {
                    // step through the script while no dialog or hint is up
                    if(!MainGameCanvas.isDialogShowing() && !MainGameCanvas.isHintShowing())
                    {
                        // Each moveTable row is a pair. A first value of 0 ends the current script
                        // segment; any other pair goes to showSpeakerMessage. Only one row is read per
                        // frame, and only while neither a dialog nor a hint shows.
                        int textId = TUTORIAL_SCRIPT[tutorialRow][0];
                        int speaker = TUTORIAL_SCRIPT[tutorialRow][1];

                        if(textId == 0)
                        {
                            if(tutorialStep == 2)
                            {
                                this.player.resetPath();
                                this.player.setDelay(0);
                                this.player.throttleOn = false;
                                tutorialStep = 3;
                            }

                            // The step-7 check must stay before the step-5 check. A step-5 segment
                            // ending here sets tutorialStep to 7, and with the checks the other way
                            // round the same frame would also run the step-7 finish before any row
                            // of the step-7 segment is read.
                            if(tutorialStep == 7)
                            {
                                if(this.policeCars != null && this.policeCars.length > 2)
                                {
                                    this.policeCars[1].setTarget(-1, -1, 0, false);
                                    this.policeCars[2].setTarget(-1, -1, 0, false);
                                }

                                snapToCell(this.player, 89);

                                raceFlags = 258;
                                AnimatedSprite.current.refreshTiles(false, true);
                                raceFlags = 4;
                                AnimatedSprite.current.refreshTiles(true, true);
                                raceFlags = 70;
                                this.player.setFollow(this.rivalCars[0], 0);
                                this.player.resetPath();
                                tutorialStep = 8;
                            }

                            if(tutorialStep == 5)
                            {
                                tutorialStep = 7;

                                if(this.policeCars != null && this.policeCars.length > 2)
                                {
                                    // With three or more enemies, the script goes to step 6 and
                                    // waits for enemies 1 and 2 to slow down. Otherwise it goes
                                    // straight to step 7.
                                    tutorialStep = 6;

                                    snapCameraToPath(52, 0);
                                    this.player.reset();
                                    snapToCell(this.player, 12);

                                    this.policeCars[1].setTarget(-1, 13, 0, false);
                                    this.policeCars[2].setTarget(-1, 14, 0, false);
                                    this.rivalCars[0].setTarget(-1, -1, 0, false);
                                }
                            }
                        }
                        else
                            showSpeakerMessage(textId, speaker);

                        // tutorialRow also moves past the terminating 0 row, and it is only reset to
                        // 0 in steps 0 and 1. So moveTable holds the segments for steps 2, 5 and 7
                        // one after another, in that order, each closed by a row whose first value
                        // is 0.
                        tutorialRow++;
                    }

                    this.player.updateAnimFrame(true);
                    if(this.policeCars != null && this.policeCars.length > 2)
                    {
                        this.policeCars[1].updateAnimFrame(true);
                        this.policeCars[2].updateAnimFrame(true);
                    }
                    this.rivalCars[0].updateAnimFrame(true);
                    updateParticles();
                }
                break;

                case 3:
                {
                    this.player.updateMovement(deltaTicks);
                    updatePolice(deltaTicks);
                    cullSprites(this.player, deltaTicks);
                    updateCameraFollow(this.player, false);

                    updateParticles();

                    if(this.player.goalReached)
                    {
                        tutorialStep = 5;

                        if(this.rivalCars != null && this.rivalCars.length > 0)
                        {
                            // With allies present, step 4 waits for rivalCars[0].collided. Without
                            // allies, step 5 starts at once.
                            tutorialStep = 4;

                            snapCameraToPath(51, 0);
                            snapToCell(this.rivalCars[0], 11);

                            this.rivalCars[0].setTarget(-1, 11, 0, false);
                            this.rivalCars[0].setDelay(3600);
                        }
                    }
                    else
                    // detect hit by allied units
                    if(this.rivalCars != null)
                    {
                        for(int k = 0; k < this.rivalCars.length ;k++)
                            if(this.rivalCars[k].goalReached)
                            {
                                showSpeakerMessage(66, 2);
                                // An ally getting active first sends the script back to step 1.
                                // Once the message closes, step 1 repositions everyone and
                                // restarts moveTable from row 0.
                                tutorialStep = 1;
                            }
                    }
                }
                break;

                case 4:
                {
                    if(this.rivalCars != null)
                    {
                        this.player.updateIdle(deltaTicks);
                        // The delay is set again every frame, so it holds at 3600 for as long as
                        // step 4 lasts.
                        this.rivalCars[0].setDelay(3600);
                        this.rivalCars[0].updateIdle(deltaTicks);
                        this.player.updateMovement(deltaTicks);
                        updatePolice(deltaTicks);
                        updateParticles();

                        if(this.rivalCars[0].collided)
                        {
                            MainGameCanvas.setHintDuration(1000);
                            tutorialStep = 5;
                        }
                    }
                    else
                    {
                        MainGameCanvas.setHintDuration(1000);
                        tutorialStep = 5;
                    }
                }
                break;

                case 6:
                {
                    this.player.throttleOn = true;
                    this.rivalCars[0].setDelay(0);
                    this.rivalCars[0].throttleOn = false;

                    this.player.updateMovement(deltaTicks);

                    updatePolice(deltaTicks);
                    updateParticles();

                    // stop if both are stopped
                    if(this.policeCars[1].speed < 10 && this.policeCars[2].speed < 10)
                    {
                        MainGameCanvas.setHintDuration(1000);
                        tutorialStep = 7;
                    }
                }
                break;

                case 8:
                {
                    if(updateCameraPath())
                    {
                        // tutorialStep 9 has no case of its own. State 11 keeps the intro from
                        // running again.
                        gameState = 11;
                        tutorialStep = 9;
                        collidable = true;
                        this.player.goalReached=false;
                    }
                }
                break;
            }

            // active leaves the intro at any step.
            if(active)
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
            UnitAgent[] enemies = this.policeCars;
            UnitAgent[] allies = this.rivalCars;

            if(AnimatedSprite.current != null && minimapImage != null)
            {
                Graphics g;

                // This reads bit 0x100 of the elapsed time, so blink flips every 256 time units.
                boolean blink = (MainGameCanvas.getElapsedTime() & 0x100) == 0;
                // The gauge is drawn full when it has reached 100, or always for race type 9.
                boolean gaugeFull = dangerGauge >= 100 || currentRaceType() == 9;

                // draw gauge for the mini map

                g = minimapImage.getGraphics();
                // This moves the origin back to the buffer's top-left, whatever translation the
                // Graphics carries.
                g.translate(-g.getTranslateX(), -g.getTranslateY());

                // background
                g.setColor(0x00f0f0f0);

                // partly filled gauge
                if(gaugeFull == false)
                {
                    // The gauge is 38 pixels tall and fills from the bottom. dangerGauge 50 gives
                    // 19 filled pixels. Values 1 and 2 still give 0, because of integer division.
                    g.fillRect(0, 0, 38, 38 - ((38 * dangerGauge) / 100));
                    // Outside gameModes 1 and 2, the filled part keeps the background color.
                    if(gameMode == 1 || gameMode == 2)
                        g.setColor(0x00ff0000);

                    g.fillRect(0, 38 - ((38 * dangerGauge) / 100), 38, ((38 * dangerGauge) / 100));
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
                // cellHeight pixels, the same units as mapWidth and mapBlockRows. For example, with
                // tileWidth 8 and cellWidth 2, x 400 is column 25.
                int cx = (px / tileWidth) / AnimatedSprite.current.cellWidth;
                int cy = (py / tileHeight) / AnimatedSprite.current.cellHeight;
                AnimatedSprite tiledCanvas = AnimatedSprite.current;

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
                    if(indexV >= 0 && indexV < tiledCanvas.mapBlockRows)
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
                if((minimapMarkers & 1) != 0)
                {
                    int index = findMapPath(currentTemplate().angle);
                    if(index != -1)
                    {
                        int i = 0;
                        // i counts the leading true flags, so the first unset flag picks the next
                        // goal pair. A null flags array picks the first pair.
                        if(playerSprite.flags != null)
                            for(; i < playerSprite.flags.length && playerSprite.flags[i] ; i++)
                            { }
                        if(i < mapPathLength(index))
                        {
                            // Goal pairs start two shorts after index, two shorts per goal. Only
                            // the low 14 bits are used as the cell position.
                            int xPos = (AnimatedSprite.current.pathData[index + i * 2 + 2] & 16383) - cx;
                            int yPos = (AnimatedSprite.current.pathData[index + i * 2 + 3] & 16383) - cy;
                            g.setColor(0x00ffff40);
                            drawDot(g, xPos, yPos, blink);
                        }
                    }
                }

                // draw enemy markers

                if((minimapMarkers & 2) != 0 && gaugeFull != false)
                {
                    // Enemies only show once the gauge is full, or for race type 9. Their color
                    // alternates every 512 time units.
                    if(enemies != null)
                    {
                        for(int i = 0; i < enemies.length; i++)
                        {
                            if(((MainGameCanvas.getElapsedTime() >> 9) & 1) != 0)
                                g.setColor(0x00ff4060);
                            else
                                g.setColor(0x004080ff);

                            drawDot(g, enemies[i].centerX() / tileWidth / AnimatedSprite.current.cellWidth - cx,
                                    enemies[i].centerY() / tileHeight / AnimatedSprite.current.cellHeight - cy, false);
                        }
                    }
                }

                // draw allies that have a target
                if((minimapMarkers & 4) != 0 && allies != null)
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
                if((minimapMarkers & 8) != 0 && allies != null && allies.length != 0)
                {
                    int dx = (allies[0].centerX() / tileWidth) / AnimatedSprite.current.cellWidth - cx;
                    int dy = (allies[0].centerY() / tileHeight) / AnimatedSprite.current.cellHeight - cy;

                    g.setColor(0x0040ff40);
                    drawDot(g, dx, dy, blink);
                }
            }
        }
    }

    private static String[] resourceNames;
    private static int[] hitTimes;
    public static boolean spriteFlag;
    public static int shakeOffset;
    public static Vector spriteQueue;
    public AnimatedSprite[] childSprites;
    public int pathPointCount;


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
                    if (endTileY > current.mapBlockRows - 1) {
                        endTileY = current.mapBlockRows - 1;
                    }
                    int drawX = 0 - current.scrollX % current.cellWidth;
                    drawY = viewTop - current.scrollY % current.cellHeight;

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

                            GameCanvas.setClipRect(g, drawXx, drawY, current.cellWidth, current.cellHeight);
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
                    if (endTileX > current.mapWidth * current.blockCellsX - 1) {
                        endTileX = current.mapWidth * current.blockCellsX - 1;
                    }
                    int startTileY = current.scrollY / current.cellHeight;
                    int endTileY = startTileY + viewHeight / current.cellHeight + 1;
                    if (endTileY > current.mapBlockRows * current.blockCellsY - 1) {
                        endTileY = current.mapBlockRows * current.blockCellsY - 1;
                    }
                    int drawX = 0 - current.scrollX % current.cellWidth;

                    drawY = viewTop - current.scrollY % current.cellHeight;

                    for (int ty = startTileY; ty <= endTileY; ty++) {
                        // This only lines up when blockCellsX equals 1 << blockCellShift and blockMaskY
                        // and blockMaskX equal blockCellsX - 1. The clamps above use mapWidth *
                        // blockCellsX and mapBlockRows * blockCellsY as the size in tiles.
                        tileIndex = (ty >> current.blockCellShift) * current.mapWidth;
                        int tileY = (ty & current.blockMaskY) * current.blockCellsX;
                        int drawXx = drawX;
                        int tileX = startTileX;

                        while (tileX <= endTileX) {
                            // the map holds blocks; each block points to its own tile grid
                            byte block = current.tileData[tileIndex + (tileX >> current.blockCellShift)];
                            // In compact mode the map holds block ids and bodyPos[block] is where
                            // that block's own tile grid starts in tileData. Example with
                            // blockCellShift 2, blockCellsX 4, blockMaskY 3, blockMaskX 3: ty 6 and tileX
                            // 9 read block row 1, column 2, and inside that block row 2 (offset 8)
                            // and column 1. Block ids are read as signed bytes, so only 0 to 127
                            // index bodyPos.
                            int tileNum = current.tileData[current.bodyPos[block] + tileY + (tileX & current.blockMaskX)] & 0xff;
                            GameCanvas.setClipRect(g, drawXx, drawY, current.cellWidth, current.cellHeight);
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
            GameCanvas.setClipRect(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
            current.drawSlots(g, 0);
        }

        int raceType = currentRaceType();
        AnimatedSprite template;
        if (raceType == 5 || raceType == 8) {
            template = currentTemplate();
            int frameIdx = current.findPathByTag(template.angle);
            if (frameIdx != -1 && arrowSprite != null) {
                int length = current.getPathLength(frameIdx);

                int markerX;
                int markerY;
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
                                    markerX = columnOfCell(frameIdx, i);
                                    markerY = rowOfCell(frameIdx, i);

                                    arrowSprite.drawFrameAt(g, 0, markerX, markerY, false);

                                    altSprite.setOffset(markerX, markerY);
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
                                    markerX = columnOfCell(frameIdx, i);
                                    markerY = rowOfCell(frameIdx, i);

                                    arrowSprite.drawFrameAt(g, 0, markerX, markerY, false);

                                    altSprite.setOffset(markerX, markerY);
                                    altSprite.paintChild(g);
                                }
                            }
                        }
                        break;
                    case 1:
                        // Only the first cell is marked, and only until it is reached.
                        if (player.flags != null && !player.flags[0]) {
                            markerX = columnOfCell(frameIdx, 0);
                            markerY = rowOfCell(frameIdx, 0);

                            arrowSprite.drawFrameAt(g, 0, markerX, markerY, false);


                            altSprite.setOffset(markerX, markerY);
                            altSprite.paintChild(g);
                        }
                        break;
                }
            }

        }

        if (arrowSprite != null && currentRaceType() == 6) {
            template = currentTemplate();
            int frameIdx = current.findPathByTag(template.angle);
            if (frameIdx != -1) {
                int length = current.getPathLength(frameIdx);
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
        if ((currentRaceType() == 3)
                && (currentTemplate().accelScaleX == 2)) {
            // rivalCars must be set whenever this mode is active, since it is read here before any
            // null check. Each ally's target is marked at the last cell of its frame.
            for (int i = 0; i < rivalCars.length; i++) {
                int frameIdx = current.findPathByTag(rivalCars[i].targetId);
                if (frameIdx != -1 && arrowSprite != null) {
                    int length = current.getPathLength(frameIdx);

                    g.setColor(255 << 16 | 0 << 8 | 0);
                    int markerX = columnOfCell(frameIdx, length - 1);
                    int markerY = rowOfCell(frameIdx, length - 1);

                    arrowSprite.drawFrameAt(g, 0, markerX, markerY, false);


                    altSprite.setOffset(markerX, markerY);
                    altSprite.paintChild(g);
                }
            }
        }

        if ((arrowSprite != null) && (currentRaceType() == 4)) {
            template = currentTemplate();
            if (currentTemplate().baseSize == 2) {
                int frameIdx = current.findPathByTag(template.angle);
                if (frameIdx != -1) {
                    g.setColor(255 << 16 | 0 << 8 | 0);
                    int markerX = columnOfCell(frameIdx, 0);
                    int markerY = rowOfCell(frameIdx, 0);

                    arrowSprite.drawFrameAt(g, 0, markerX, markerY, false);


                    altSprite.setOffset(markerX, markerY);
                    altSprite.paintChild(g);
                }
            }
        }

        // These effects are drawn before units and the player so they stay underneath.
        drawParticles(g, "dust");
        drawParticles(g, "tyresmoke");

        if (trafficCars != null)
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i].isEnabled())
                    trafficCars[i].draw(g);
            }
        if (this.policeCars != null) {
            for (int i = 0; i < this.policeCars.length; i++) {
                if (this.policeCars[i].isEnabled())
                    this.policeCars[i].draw(g);
            }
        }
        if (rivalCars != null)
            for (int i = 0; i < rivalCars.length; i++) {
                if (rivalCars[i].isEnabled())
                    rivalCars[i].draw(g);
            }
        AnimatedSprite drawable = current;
        {
            int showMinimap;
            UnitAgent s[] = drawable.policeCars;

            if (gameState == 5 && MainGameCanvas.gameScreen.policeCars != null) {
                if (MainGameCanvas.gameScreen.policeCars[0] != null) {
                    // wheels along the stored path points
                    for (int i = 0; i < drawable.pathPointCount; i++) {
                        MainGameCanvas.gameScreen.policeCars[0].drawCar(g, pixelToColumn(drawable.pathPoints[2 * i + 0]), pixelToRow(drawable.pathPoints[2 * i + 1]));
                    }
                }

            }
            player.draw(g);
            // In state 10 the highlight follows the player's centre.
            if (gameState == 10 && altSprite != null) {
                altSprite.setOffset(pixelToColumn(player.centerX()), pixelToRow(player.centerY()));
                altSprite.paintChild(g);
            }

            // These effects are drawn after the player so they appear on top of the car.
            drawParticles(g, "sparks");
            drawParticles(g, "hoodsmoke");
            if (gameState == 11 || gameState == 10)
                showMinimap = 1;
            else
                showMinimap = 0;

            if (current != null) {
                AnimatedSprite sprite = current;
                s = sprite.policeCars;

                drawable = sprite;

                // foreground layer
                GameCanvas.setClipRect(g, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);

                drawable.drawSlots(g, 2);
                // In states 10 and 11 the minimap image is drawn over the foreground layer.
                if (showMinimap != 0 && minimapImage != null) {
                    g.drawImage(minimapImage, minimapX, minimapY, 0);
                }
            }
        }
        // Negative speed is clamped to 0 so the needle never turns back past the 225 start mark.
        int shownSpeed = player.speed;
        if (shownSpeed < 0) shownSpeed = 0;
        if (dashSprite != null) {
            g.setColor(0);
            g.fillRect(0, 0, MainGameCanvas.screenWidth, hudHeight);

            int dialHeight = dashSprite.getFrameHeight(0);
            int dialWidth = dashSprite.getCellOffset(0);
            int ringHeight = dashSprite.getFrameHeight(16);
            int ringWidth = dashSprite.getCellOffset(16);

            // speedometer base
            int x = (MainGameCanvas.screenWidth - ringWidth) / 2;
            int y = ringHeight / 2;
            dashSprite.drawFrameAt(g, 0, x - dialWidth / 2 - dashSprite.gaugeX[0], 0 - dashSprite.childIds[0], false);

            int needleX = x - dashSprite.gaugeX[0] / 2;
            int radius = dialHeight / 2;

            // needle angle: 225 degrees at standstill, sweeping 265 degrees up to nitroTopSpeed
            int needleAngle = 225 - shownSpeed * 265 / player.nitroTopSpeed;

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
            x1 = needleX + radius * FF42D.cos(needleAngle) / 256;
            y1 = y - radius * FF42D.sin(needleAngle) / 256;
            g.setColor(255 << 16 | 255 << 8 | 255);
            g.drawLine(needleX, y, x1, y1);

            // ring on the right
            int ringX = MainGameCanvas.screenWidth - ringWidth / 2;
            int ringY = ringHeight / 2;
            dashSprite.drawFrameAt(g, 16, ringX - ringWidth / 2, ringY - ringHeight / 2, false);

            // status icons, spread evenly over the ring's width
            int iconAreaWidth = 90 * ringWidth / 100; // container width
            int left = MainGameCanvas.screenWidth - iconAreaWidth;

            int iconW = dashSprite.getCellOffset(1);
            int iconHeight = dashSprite.getFrameHeight(1);
            int offsetX = (iconW / 2);
            int offsetY = (iconHeight / 2);

            // Five icons leave six equal gaps: one before each icon and one after the last.
            // Example: ringWidth 100 gives iconAreaWidth 90, and with iconW 10 each gap is 40 / 6 = 6.
            int iconGap = (iconAreaWidth - 5 * iconW) / 6;
            x = left + iconGap + iconW / 2;
            y = 40 * ringHeight / 100;

            int iconFrame;
            // Charges 1 to 3 use frames 2 to 4. Any other count, including 0 and negatives, uses
            // frame 1.
            if (player.nitroCharges == 1)
                iconFrame = 2;
            else if (player.nitroCharges == 2)
                iconFrame = 3;
            else if (player.nitroCharges == 3)
                iconFrame = 4;
            else
                iconFrame = 1;

            dashSprite.drawFrameAt(g, iconFrame, x - offsetX, y - offsetY, false);

            iconFrame = (player.nitroCharges <= 0) ? 5 : 6;
            x = x + iconW + iconGap;
            dashSprite.drawFrameAt(g, iconFrame, x - offsetX, y - offsetY, false);

            // Frame bases 7, 10 and 13 are three apart, so each status group has three frames.
            iconFrame = 7 + rollFlip(player.flags2A);
            x = x + iconW + iconGap;
            dashSprite.drawFrameAt(g, iconFrame, x - offsetX, y - offsetY, false);


            iconFrame = 10 + rollFlip(player.flags2B);
            x = x + iconW + iconGap;
            dashSprite.drawFrameAt(g, iconFrame, x - offsetX, y - offsetY, false);

            iconFrame = 13 + rollFlip(player.flags2C);
            x = x + iconW + iconGap;
            dashSprite.drawFrameAt(g, iconFrame, x - offsetX, y - offsetY, false);


            raceType = currentRaceType();
            if (((gameState != 1)
                    && (raceType == 0
                    || raceType == 1
                    || raceType == 11))) {
                // Tags 99 and 98 mark the two ends of the track. The bar is drawn only when both
                // are found.
                int indexUp = findMapPath(99);
                int indexDown = findMapPath(98);
                if (indexUp != -1 && indexDown != -1) {
                    int upRealY = rowPixelY(indexUp, 0);
                    int downRealY = rowPixelY(indexDown, 0);

                    // vertical progress bar on the right edge
                    x = viewWidth - 5;
                    y = viewTop + 5;
                    int lineH = viewBottom - 5;
                    int realY = y;
                    g.setColor(0);
                    g.drawLine(x, y, x, lineH);
                    g.fillRect(x - 2, y - 2, 5, 5);
                    lineH = lineH - y;
                    y += lineH;
                    g.fillRect(x - 2, y - 2, 5, 5);

                    if (raceType == 11 || raceType == 1) {
                        if (rivalCars != null) {
                            for (int i = 0; i < rivalCars.length; i++) {
                                if (!rivalCars[i].animated) {
                                    // The long product keeps 100 * distance from overflowing int.
                                    // Example: downRealY 1000, upRealY 200 and centerY 600 give
                                    // 50, placed halfway down a bar of lineH pixels. upRealY must
                                    // differ from downRealY.
                                    int percent = (int) (((long) 100 * (rivalCars[i].centerY() - downRealY)) / (upRealY - downRealY));
                                    g.setColor(255 << 16 | 0 << 8 | 0);
                                    g.fillRect(x - 2, realY + percent * lineH / 100 - 2, 5, 5);
                                    g.setColor(0);
                                    g.drawRect(x - 2, realY + percent * lineH / 100 - 2, 5, 5);
                                }
                            }
                        }
                    }
                    // the player's marker
                    int percent = 0;
                    int playerY = player.centerY();
                    // Tag 98 is the goal row (checkCellReached), above the start at tag 99: the
                    // player's marker runs from 100 at the start to 0 at the goal, and stays at 0
                    // past it. Ally markers have no such check.
                    if (playerY > downRealY)
                        percent = (int) (((long) 100 * (playerY - downRealY)) / (upRealY - downRealY));

                    g.setColor(255 << 16 | 255 << 8 | 255);
                    g.fillRect(x - 2, realY + percent * lineH / 100 - 2, 5, 5);
                    g.setColor(0);
                    g.drawRect(x - 2, realY + percent * lineH / 100 - 2, 5, 5);
                }
            }
        }

        raceType = currentRaceType();
        template = currentTemplate();

        int time = MainGameCanvas.getElapsedTime() - startTick;
        // States 9 and 10 show zero time. States 12 to 14 freeze the clock at finishTime.
        if (gameState == 10 || gameState == 9) {
            time = 0;
        } else if (gameState == 12 || gameState == 13 || gameState == 14)
            time = finishTime - startTick;


        if (raceType == 5 || raceType == 3 || raceType == 4) {
            if (!((raceType == 3) && (template.accelScaleX == 2))
                    &&
                    !((raceType == 4) && (template.baseSize == 2))
                    ) {
                // time left
                time = template.visibleRows - time;
                if (time < 0) time = 0;
                MainGameCanvas.drawAlignedText(g, MainGameCanvas.formatTime(time, true, true), 0, viewTop, Graphics.LEFT);
            }
        } else if (raceType == 8
                || raceType == 10
                || raceType == 9
                || raceType == 11) {
            MainGameCanvas.drawAlignedText(g, MainGameCanvas.formatTime(time, true, true), 0, viewTop, Graphics.LEFT);

            if (raceType == 10) {
                int recordTime = template.anchorY;
                // Zero means no time is set. The smaller of the two nonzero times is shown, and
                // nothing is shown if both are zero.
                if (recordTime == 0 || (player.bestTime != 0 && player.bestTime < recordTime))
                    recordTime = player.bestTime;
                if (recordTime != 0)
                    MainGameCanvas.drawAlignedText(g, MainGameCanvas.formatTime(recordTime, true, true), 0, viewTop + MainGameCanvas.charHeight * 6 / 4, Graphics.LEFT);
            }
        }


        raceType = currentRaceType();
        if (raceType == 2 || raceType == 10) {
            MainGameCanvas.drawAlignedText(g, new StringBuffer().append(MainGameCanvas.getString(327)).append(" ").append(player.cycle).append("/").append(player.fuel)
                    .toString(), MainGameCanvas.screenWidth, viewTop, Graphics.RIGHT);
            if (raceType == 2) {

                // The total counts every ally plus the player.
                int racerCount = rivalCars.length + 1;
                MainGameCanvas.drawAlignedText(g, new StringBuffer().append(MainGameCanvas.getString(326)).append(" ").append(player.lapsDone).append("/").append(racerCount)
                        .toString(), MainGameCanvas.screenWidth, viewTop + MainGameCanvas.charHeight * 6 / 4, Graphics.RIGHT);
            }
            if (player.wrongWay) {
                // Example: a 240-pixel screen gives 12.
                int wrapMargin = MainGameCanvas.screenWidth / (8 + 12);
                drawTextLines(g, MainGameCanvas.wrapText(MainGameCanvas.getString(325), wrapMargin, MainGameCanvas.screenWidth), 0, viewCenterY, Graphics.HCENTER);
            }
        }

        raceType = currentRaceType();
        // Every branch counts the reached cells in player.flags and shows them as "reached/total".
        // Nothing is shown when flags is null.
        if (raceType == 5 || raceType == 8) {
            template = currentTemplate();
            if (template.animIndex2 == 2) {
                if (player.flags != null) {
                    int len = player.flags.length;
                    int ret = 0;
                    for (int i = 0; i < len; i++) {
                        if (player.flags[i]) {
                            ret++;
                        }
                    }
                    MainGameCanvas.drawAlignedText(g, new StringBuffer().append(ret).append("/").append(len).toString(), MainGameCanvas.screenWidth, viewTop, Graphics.RIGHT);
                }
            } else if (template.animIndex2 == 1) {
                if (player.flags != null) {
                    int len = player.flags.length;
                    int ret = 0;
                    for (int i = 0; i < len; i++) {
                        if (player.flags[i]) {
                            ret++;
                        }
                    }
                    MainGameCanvas.drawAlignedText(g, new StringBuffer().append(ret).append("/").append(len).toString(), MainGameCanvas.screenWidth, viewTop, Graphics.RIGHT);
                }
            } else if (template.animIndex2 == 3) {
                if (player.flags != null) {
                    int len = player.flags.length;
                    int ret = 0;
                    for (int i = 0; i < len; i++) {
                        if (player.flags[i]) {
                            ret++;
                        }
                    }
                    MainGameCanvas.drawAlignedText(g, new StringBuffer().append(ret).append("/").append(len).toString(), MainGameCanvas.screenWidth, viewTop, Graphics.RIGHT);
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
                    MainGameCanvas.drawAlignedText(g, new StringBuffer().append(ret).append("/").append(len).toString(), MainGameCanvas.screenWidth, viewTop, Graphics.RIGHT);
                }
            }
        }
        // While hitFlag is set, cameraCenterX and cameraCenterY are printed just above the bottom text
        // line.
        if (hitFlag) {
            String report = new StringBuffer().append(cameraCenterX).append(",").append(cameraCenterY).toString();
            MainGameCanvas.drawText(g, report, 0, MainGameCanvas.bottomY - MainGameCanvas.charHeight - 2);
        }

        MainGameCanvas.drawDialog(g);

        MainGameCanvas.drawSoftKeys(
                g
        );

    }

    private static String[] savedStrings;
    private static int[] savedValues;
    private static int[] savedIndices;
    private static int savedCount;
    // Checked against the configuration table before drawing

    /**
     * Draws a whole screen for this instance. anchorY picks the layout and anchorX is the number
     * of list rows.
     */
    public void paintMenu(Graphics g) {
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
        // The banner needs MainGameCanvas.logoBanner and either flag 4, or a non-empty list
        // with anchorY below 42 and flag 8192 unset.
        if ((MainGameCanvas.logoBanner != null) &&
                ((hasFlag(-1, 4)) || ((this.anchorX > 0) &&
                        (this.anchorY < 42) &&
                        (!hasFlag(-1, 8192))))) {
            showBanner = true;
        }
        // This is replaced when the banner is shown: the banner's height plus 10%, plus one.
        int topLineY = this.accelRate * 2 + MainGameCanvas.charHeight;
        if (showBanner) {
            topLineY = MainGameCanvas.logoBanner.getHeight() * 110 / 100 + 1;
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
                        if (getEntryLabel(-1, this.bonusPoints2) == arrowIds[frame]) {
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
            paintLeftRightArrows(g, MainGameCanvas.screenWidth / 20, MainGameCanvas.screenHeight / 4);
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
                String str = "$" + cellCounts[equippedCar];
                MainGameCanvas.drawAlignedText(g, str, MainGameCanvas.screenWidth, priceY, Graphics.RIGHT);
                str = "$" + money;
                MainGameCanvas.drawAlignedText(g, str, MainGameCanvas.screenWidth, footerY, Graphics.RIGHT);
                // Centres the bar sprite vertically between the two lines. The value is drawn
                // midway in the gap to its left.
                int spriteY = topLineY + (bottomLineY - topLineY - barSprite.getFrameHeight(0)) / 2;
                int middleY = topLineY + (bottomLineY - topLineY) / 2;
                int spriteX = MainGameCanvas.centerX - barSprite.getCellOffset(0) / 2;
                barSprite.drawFrameAt(g, 0, spriteX, spriteY, false);
                paintLeftRightArrows(g, spriteX / 2, middleY);
                MainGameCanvas.drawText(g, MainGameCanvas.getString(carNameIds[equippedCar]), MainGameCanvas.charHeight / 2, priceY);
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
                if (carOwned[item]) {
                    nameId = carNameIds[item];
                }
                MainGameCanvas.drawText(g, MainGameCanvas.getString(nameId), MainGameCanvas.screenWidth * 3 / 10, nameY);
                previewCar.drawCar(g, MainGameCanvas.screenWidth * 2 / 10, nameBarY + nameBarH / 2);
                paintLeftRightArrows(g, 5, nameBarY + nameBarH / 2);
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
                    } else if (carOwned[item] && item == equippedCar) {
                        MainGameCanvas.drawAlignedText(g, MainGameCanvas.getString(293), MainGameCanvas.screenWidth / 2, rowY - MainGameCanvas.charHeight / 2, Graphics.HCENTER);
                    }
                }
            }
        }
        int shownRows = this.anchorX;
        int rowHeight = MainGameCanvas.charHeight + 5;
        if (showBanner) {
            g.drawImage(MainGameCanvas.logoBanner, (MainGameCanvas.screenWidth - MainGameCanvas.logoBanner.getWidth()) / 2, y, 0);
            y += MainGameCanvas.logoBanner.getHeight();
            listCenterY = y + (MainGameCanvas.screenHeight * 9 / 10 - y) / 2;
        } else if (getTitleTextId(-1) != -1) {
            String str = MainGameCanvas.getString(getTitleTextId(-1));
            MainGameCanvas.drawAlignedText(g, str, 0, this.accelRate, Graphics.HCENTER);
        }
        boolean skipList = false;
        int leftSym;
        if (this.anchorY == 18) {
            if (isPreviousGateCleared()) {
                String str = "$" + money + "/" + "$" + getItemLevel();
                MainGameCanvas.drawAlignedText(g, str, 0, y, Graphics.HCENTER);
            }
        } else if (this.anchorY == 19) {
            leftSym = currentPageType();
            if ((leftSym == 1) ||
                    (leftSym == 2) ||
                    (leftSym == 3) ||
                    (leftSym == 4)) {
                int slotLeft = -1;
                int slotRight = -1;
                // Symbols come from entry 3 of the node's slot row only when entry 0 is 2. The low
                // nibble is the left symbol and the high nibble the right, so 0x5A gives 10 and 5.
                // Otherwise both stay -1.
                if (CAREER_TABLE[careerRow][0] == 2) {
                    slotLeft = CAREER_TABLE[careerRow][3] & 0xF;
                }
                if (CAREER_TABLE[careerRow][0] == 2) {
                    slotRight = (CAREER_TABLE[careerRow][3] & 0xF0) >> 4;
                }
                int headerH = 0;
                if (this.headerImage != null) {
                    g.drawImage(this.headerImage, MainGameCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
                    headerH = this.headerImage.getHeight();
                } else {
                    headerH = portraitSprite.charWidth;
                }
                int headerCy = headerH / 2;
                int halfSymbolWidth = portraitSprite.animDelay / 2;
                // A left symbol of 0 is drawn at the left edge with the second symbol at the
                // right; any other value swaps the sides. A second symbol of 15 means none, and it
                // also suppresses frame 11 in the middle.
                if (slotLeft != 0) {
                    portraitSprite.drawFrameAt(g, slotLeft, MainGameCanvas.screenWidth - halfSymbolWidth, headerCy, false);
                    if (slotRight != 15) {
                        portraitSprite.drawFrameAt(g, slotRight, halfSymbolWidth, headerCy, false);
                    }
                } else {
                    portraitSprite.drawFrameAt(g, slotLeft, halfSymbolWidth, headerCy, false);
                    if (slotRight != 15) {
                        portraitSprite.drawFrameAt(g, slotRight, MainGameCanvas.screenWidth - halfSymbolWidth, headerCy, false);
                    }
                }
                if (slotRight != 15) {
                    portraitSprite.drawFrameAt(g, 11, MainGameCanvas.centerX, headerCy, false);
                }
            } else {
                if (this.spriteImage != null) {
                    int imageX = MainGameCanvas.centerX - this.spriteImage.getWidth() / 2;
                    int imageY = MainGameCanvas.centerY - this.spriteImage.getHeight() / 2;
                    g.drawImage(this.spriteImage, imageX, imageY, 0);
                }
                // Setting skipList skips the menu list at the end.
                skipList = true;
                MainGameCanvas.drawScrollText(g);
            }
        } else if ((this.anchorY == 28) ||
                (this.anchorY == 26) ||
                (this.anchorY == 27)) {
            leftSym = currentLevelLowNibble();
            int rightSym = 15;
            int headerH;
            if (this.headerImage != null) {
                g.drawImage(this.headerImage, MainGameCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
                headerH = this.headerImage.getHeight();
            } else {
                headerH = portraitSprite.charWidth;
            }
            int headerCy = headerH / 2;
            int halfSymbolWidth = portraitSprite.animDelay / 2;
            if (leftSym != 0) {
                portraitSprite.drawFrameAt(g, leftSym, MainGameCanvas.screenWidth - halfSymbolWidth, headerCy, false);
                if (rightSym != 15) {
                    portraitSprite.drawFrameAt(g, rightSym, halfSymbolWidth, headerCy, false);
                }
            } else {
                portraitSprite.drawFrameAt(g, leftSym, halfSymbolWidth, headerCy, false);
                if (rightSym != 15) {
                    portraitSprite.drawFrameAt(g, rightSym, MainGameCanvas.screenWidth - halfSymbolWidth, headerCy, false);
                }
            }
            if (rightSym != 15) {
                portraitSprite.drawFrameAt(g, 11, MainGameCanvas.centerX, headerCy, false);
            }
        } else if (this.anchorY == 29) {
            leftSym = currentLevelHighNibble();
            int rightSym = 15;
            int headerH;
            if (this.headerImage != null) {
                g.drawImage(this.headerImage, MainGameCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
                headerH = this.headerImage.getHeight();
            } else {
                headerH = portraitSprite.charWidth;
            }
            int headerCy = headerH / 2;
            int halfSymbolWidth = portraitSprite.animDelay / 2;
            if (leftSym != 0) {
                portraitSprite.drawFrameAt(g, leftSym, MainGameCanvas.screenWidth - halfSymbolWidth, headerCy, false);
                if (rightSym != 15) {
                    portraitSprite.drawFrameAt(g, rightSym, halfSymbolWidth, headerCy, false);
                }
            } else {
                portraitSprite.drawFrameAt(g, leftSym, halfSymbolWidth, headerCy, false);
                if (rightSym != 15) {
                    portraitSprite.drawFrameAt(g, rightSym, MainGameCanvas.screenWidth - halfSymbolWidth, headerCy, false);
                }
            }
            if (rightSym != 15) {
                portraitSprite.drawFrameAt(g, 11, MainGameCanvas.centerX, headerCy, false);
            }
        } else if ((this.anchorY == 30) ||
                (this.anchorY == 31)) {
            leftSym = 2;
            int rightSym = 15;
            int headerH;
            if (this.headerImage != null) {
                g.drawImage(this.headerImage, MainGameCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
                headerH = this.headerImage.getHeight();
            } else {
                headerH = portraitSprite.charWidth;
            }
            int headerCy = headerH / 2;
            int halfSymbolWidth = portraitSprite.animDelay / 2;
            if (leftSym != 0) {
                portraitSprite.drawFrameAt(g, leftSym, MainGameCanvas.screenWidth - halfSymbolWidth, headerCy, false);
                if (rightSym != 15) {
                    portraitSprite.drawFrameAt(g, rightSym, halfSymbolWidth, headerCy, false);
                }
            } else {
                portraitSprite.drawFrameAt(g, leftSym, halfSymbolWidth, headerCy, false);
                if (rightSym != 15) {
                    portraitSprite.drawFrameAt(g, rightSym, MainGameCanvas.screenWidth - halfSymbolWidth, headerCy, false);
                }
            }
            if (rightSym != 15) {
                portraitSprite.drawFrameAt(g, 11, MainGameCanvas.centerX, headerCy, false);
            }
        }
        if (GameRoomTask.operatorType != 0) {
            if (this.anchorY == 45) {
                // The box is ten times drawChar's result for 'W' wide, matching the 10-character
                // length at which no cursor mark is added.
                int boxW = MainGameCanvas.drawChar(null, 'W', 0, 0) * 10;
                int boxX = (MainGameCanvas.screenWidth - boxW) / 2;
                int boxH = MainGameCanvas.charHeight * 16 / 8;
                int totalH = MainGameCanvas.charHeight * 6;
                int rowY = MainGameCanvas.screenHeight / 2 - totalH / 2;
                int textOffset = (boxH - MainGameCanvas.charHeight) / 2;
                String nicknameText = GameRoomTask.nicknameInput.toString();
                String passwordText = GameRoomTask.passwordInput.toString();
                String nicknameLabel = MainGameCanvas.getString(112);
                String passwordLabel = MainGameCanvas.getString(115);
                MainGameCanvas.drawAlignedText(g, nicknameLabel, this.baseSize, rowY, Graphics.HCENTER);
                rowY += MainGameCanvas.charHeight * 3 / 2;
                // Only the field being edited gets an outline and a cursor mark.
                if (GameRoomTask.editingNickname) {
                    g.setColor(0);
                    g.drawRect(boxX, rowY, boxW, boxH);
                    if (nicknameText.length() < 10) {
                        // Cursor mark while the field still has room
                        if (GameRoomTask.cursorBlink >= 8) {
                            nicknameText = new StringBuffer().append(nicknameText).append(' ').toString();
                        } else {
                            nicknameText = new StringBuffer().append(nicknameText).append('_').toString();
                        }
                    }
                }
                MainGameCanvas.drawAlignedText(g, nicknameText, this.baseSize, rowY + textOffset, Graphics.HCENTER);
                // dialogMode 2 shows only the first field.
                if (GameRoomTask.operatorType != 2) {
                    rowY += MainGameCanvas.charHeight * 3;
                    MainGameCanvas.drawAlignedText(g, passwordLabel, this.baseSize, rowY, Graphics.HCENTER);
                    rowY += MainGameCanvas.charHeight * 3 / 2;
                    if (!GameRoomTask.editingNickname) {
                        g.setColor(0);
                        g.drawRect(boxX, rowY, boxW, boxH);
                        if (passwordText.length() < 10) {
                            if (GameRoomTask.cursorBlink < 8) {
                                passwordText = new StringBuffer().append(passwordText).append("_").toString();
                            } else {
                                passwordText = new StringBuffer().append(passwordText).append(" ").toString();
                            }
                        }
                    }
                    MainGameCanvas.drawAlignedText(g, passwordText, this.baseSize, rowY + textOffset, Graphics.HCENTER);
                }
            }
            if (this.anchorY == 44) {
                int columnX = MainGameCanvas.centerX;
                int spacing = GameRoomTask.scoreRowHeight;
                // Shift binds looser than minus, so this halves the whole difference. With
                // screenHeight 320, fuel 5 and spacing 40 it gives (320 - 200) >> 1 = 60, which
                // centres fuel entries of spacing height each.
                int rowY = MainGameCanvas.screenHeight - this.fuel * spacing >> 1;
                if (GameRoomTask.scoreCount < 1) {
                    String[] messageLines = MainGameCanvas.wrapText(MainGameCanvas.getString(121), 5, MainGameCanvas.screenWidth);
                    drawTextLines(g, messageLines, 5, MainGameCanvas.screenHeight >> 1, Graphics.HCENTER);
                } else {
                    int entry;
                    int limit;
                    // Up and down markers appear only when the entries exceed one page. Up is
                    // hidden on the first page and down on the last one, page speed - 1.
                    if (GameRoomTask.scoreCount > this.fuel) {
                        int upY = MainGameCanvas.screenHeight * 35 / 40;
                        int downY = MainGameCanvas.screenHeight * 37 / 40;
                        if (this.firstLine == 0) {
                            upY = -1;
                        }
                        if (this.firstLine == this.speed - 1) {
                            downY = -1;
                        }
                        paintUpDownArrows(g, upY, downY, -1);
                    }
                    drawTextLines(g, this.lines, 5, this.accelRate, Graphics.HCENTER);
                    entry = this.fuel * this.firstLine;
                    limit = entry + this.fuel;
                    // A page starts at fuel * firstLine. Its end is capped at 10 and at the score
                    // table's charWidth, so lines and bodyPos are read only below both. With fuel
                    // 4 and firstLine 2, entries 8 and 9 are shown.
                    if (limit > 10) {
                        limit = 10;
                    }
                    if (limit > GameRoomTask.scoreBoard.charWidth) {
                        limit = GameRoomTask.scoreBoard.charWidth;
                    }
                    for (; entry < limit; entry++) {
                        String str = "" + (entry + 1) + ". ";
                        MainGameCanvas.drawAlignedText(g, str, 10, rowY, Graphics.LEFT);

                        // Names are cut to charWidth * 5 / 8 before the colon is added.
                        String name = truncateText(GameRoomTask.scoreBoard.lines[entry], this.charWidth * 5 / 8);
                        str = name + ":";
                        MainGameCanvas.drawAlignedText(g, str, columnX, rowY, Graphics.HCENTER);
                        // Each entry takes one spacing: the name on the first half, the score on
                        // the second.
                        rowY += spacing / 2;
                        str = "" + GameRoomTask.scoreBoard.bodyPos[entry];
                        MainGameCanvas.drawAlignedText(g, str, columnX, rowY, Graphics.HCENTER);
                        rowY += spacing / 2;
                    }
                }
            }
        }
        if (!skipList) {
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
                            paintUpDownArrows(g, -1, MainGameCanvas.screenHeight * 9 / 10, -1);
                        }
                        // When the selection lies past the window, scroll so it becomes the last
                        // visible row. shownRows then turns into the loop's end index: with
                        // anchorX 10, a window of 4 and selection 6 this gives selected 3,
                        // firstRow 3 and shownRows 7, so rows 3 to 6 are drawn.
                        if (this.bonusPoints2 >= shownRows) {
                            selected = shownRows - 1;
                            firstRow = this.bonusPoints2 - shownRows + 1;
                            shownRows += firstRow;
                            paintUpDownArrows(g, MainGameCanvas.screenHeight * 35 / 40, -1, -1);
                        }
                    }
                }
                // Centre the list on listCenterY: the screen middle, or with a banner, midway
                // between the banner's bottom and 90% of the screen height.
                y = listCenterY - listH / 2;
            }
            // An offset other than -1 overrides the centring: the list starts one rowHeight below
            // the value drawLines returns.
            if (getBodyTextId(-1) != -1) {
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
                    String str = MainGameCanvas.getString(getEntryLabel(-1, firstRow));
                    int drawnHeight;
                    if (isSoundToggleEntry(firstRow)) {
                        String label = MainGameCanvas.getString(getEntryLabel(-1, firstRow));
                        // Entries whose packed high value is 551 get string 36 or 37 appended,
                        // depending on soundEnabled.
                        if (getEntryCommand(-1, firstRow) == 551) {
                            int flag = 0;
                            if (MainGameCanvas.soundEnabled) {
                                flag = 1;
                            }
                            label = label + " " + MainGameCanvas.getString(36 + flag);
                        }
                        drawnHeight = drawMenuEntry(g, label, y, firstRow);
                    } else {
                        drawnHeight = drawMenuEntry(g, str, y, firstRow);
                    }
                    firstRow++;
                    // y advances by what drawMenuEntry returns, not by rowHeight, while the highlight
                    // bars and list centring assume rowHeight per row.
                    y += drawnHeight;
                }
            }
        }
        MainGameCanvas.drawSoftKeys(g);
    }

    /**
     * Repeats the header and dialog drawing of paintMenu for menu, without clearing the screen or
     * drawing the list.
     */
    public static boolean paintMenuHeader(AnimatedSprite menu, Graphics g, int baseY) {
        // A mismatch returns false and draws nothing.
        if (KEY_E != GameConfig.constants[4]) {
            return false;
        }
        boolean skipList = false;
        // The do/while(false) lets each branch break straight to the dialog part, skipping the
        // shared header drawing below.
        do {
            if (menu.anchorY == 18) {
                if (isPreviousGateCleared()) {
                    MainGameCanvas.drawAlignedText(
                        g,
                        new StringBuffer().append("$").append(money).append("/").append("$").append(getItemLevel()).toString(),
                        0, baseY, Graphics.HCENTER);
                }
                break;
            }
            int leftSym = -1;
            int rightSym = -1;
            if (menu.anchorY == 19) {
                int pageType = currentPageType();
                if (pageType == 1 || pageType == 2 || pageType == 3 || pageType == 4) {
                    if (CAREER_TABLE[careerRow][0] == 2) {
                        leftSym = CAREER_TABLE[careerRow][3] & 0xF;
                    }
                    if (CAREER_TABLE[careerRow][0] == 2) {
                        rightSym = (CAREER_TABLE[careerRow][3] & 0xF0) >> 4;
                    }
                } else {
                    if (menu.spriteImage != null) {
                        int startX = MainGameCanvas.centerX - menu.spriteImage.getWidth() / 2;
                        int startY = MainGameCanvas.centerY - menu.spriteImage.getHeight() / 2;
                        g.drawImage(menu.spriteImage, startX, startY, 0);
                    }
                    skipList = true;
                    MainGameCanvas.drawScrollText(g);
                    break;
                }
            } else if (menu.anchorY == 28 || menu.anchorY == 26 || menu.anchorY == 27) {
                leftSym = currentLevelLowNibble();
                rightSym = 15;
            } else if (menu.anchorY == 29) {
                leftSym = currentLevelHighNibble();
                rightSym = 15;
            } else if (menu.anchorY == 30 || menu.anchorY == 31) {
                leftSym = 2;
                rightSym = 15;
            } else {
                break;
            }
            int headerH;
            if (menu.headerImage != null) {
                g.drawImage(menu.headerImage, MainGameCanvas.centerX, 0, Graphics.TOP|Graphics.HCENTER);
                headerH = menu.headerImage.getHeight();
            } else {
                headerH = portraitSprite.charWidth;
            }
            int headerCy = headerH / 2;
            int halfSymbolWidth = portraitSprite.animDelay / 2;
            // Same placement rule as the header in paintMenu: 0 on the left, any other value on the
            // right, and 15 as the second symbol means nothing more is drawn.
            if (leftSym != 0) {
                portraitSprite.drawFrameAt(g, leftSym, MainGameCanvas.screenWidth - halfSymbolWidth, headerCy, false);
                if (rightSym != 15) {
                    portraitSprite.drawFrameAt(g, rightSym, halfSymbolWidth, headerCy, false);
                }
            } else {
                portraitSprite.drawFrameAt(g, leftSym, halfSymbolWidth, headerCy, false);
                if (rightSym != 15) {
                    portraitSprite.drawFrameAt(g, rightSym, MainGameCanvas.screenWidth - halfSymbolWidth, headerCy, false);
                }
            }
            if (rightSym != 15) {
                portraitSprite.drawFrameAt(g, 11, MainGameCanvas.centerX, headerCy, false);
            }
        } while (false);

        if (GameRoomTask.operatorType != 0) {
            if (menu.anchorY == 45) {
                int boxW = MainGameCanvas.drawChar(null, 'W', 0, 0) * 10;
                int boxX = (MainGameCanvas.screenWidth - boxW) / 2;
                int boxH = MainGameCanvas.charHeight * 16 / 8;
                int totalH = MainGameCanvas.charHeight * 6;
                int rowY = MainGameCanvas.screenHeight / 2 - totalH / 2;
                int textOffset = (boxH - MainGameCanvas.charHeight) / 2;
                String nicknameText = GameRoomTask.nicknameInput.toString();
                String passwordText = GameRoomTask.passwordInput.toString();
                String nicknameLabel = MainGameCanvas.getString(112);
                String passwordLabel = MainGameCanvas.getString(115);
                MainGameCanvas.drawAlignedText(g, nicknameLabel, menu.baseSize, rowY, Graphics.HCENTER);
                rowY += MainGameCanvas.charHeight * 3 / 2;
                if (GameRoomTask.editingNickname) {
                    g.setColor(0);
                    g.drawRect(boxX, rowY, boxW, boxH);
                    if (nicknameText.length() < 10) {
                        if (GameRoomTask.cursorBlink < 8) {
                            nicknameText = new StringBuffer().append(nicknameText).append('_').toString();
                        } else {
                            nicknameText = new StringBuffer().append(nicknameText).append(' ').toString();
                        }
                    }
                }
                MainGameCanvas.drawAlignedText(g, nicknameText, menu.baseSize, rowY + textOffset, Graphics.HCENTER);
                if (GameRoomTask.operatorType != 2) {
                    rowY += MainGameCanvas.charHeight * 3;
                    MainGameCanvas.drawAlignedText(g, passwordLabel, menu.baseSize, rowY, Graphics.HCENTER);
                    rowY += MainGameCanvas.charHeight * 3 / 2;
                    if (!GameRoomTask.editingNickname) {
                        g.setColor(0);
                        g.drawRect(boxX, rowY, boxW, boxH);
                        if (passwordText.length() < 10) {
                            if (GameRoomTask.cursorBlink < 8) {
                                passwordText = new StringBuffer().append(passwordText).append('_').toString();
                            } else {
                                passwordText = new StringBuffer().append(passwordText).append(' ').toString();
                            }
                        }
                    }
                    MainGameCanvas.drawAlignedText(g, passwordText, menu.baseSize, rowY + textOffset, Graphics.HCENTER);
                }
            }
            if (menu.anchorY == 44) {
                int columnX = MainGameCanvas.centerX;
                int spacing = GameRoomTask.scoreRowHeight;
                int rowY = (MainGameCanvas.screenHeight - menu.fuel * spacing) >> 1;
                if (GameRoomTask.scoreCount < 1) {
                    String[] messageLines = MainGameCanvas.wrapText(MainGameCanvas.getString(121), 5, MainGameCanvas.screenWidth);
                    drawTextLines(g, messageLines, 5, MainGameCanvas.screenHeight >> 1, Graphics.HCENTER);
                } else {
                    if (GameRoomTask.scoreCount > menu.fuel) {
                        int showUp = MainGameCanvas.screenHeight * 35 / 40;
                        int showDown = MainGameCanvas.screenHeight * 37 / 40;
                        if (menu.firstLine == 0) {
                            showUp = -1;
                        }
                        if (menu.firstLine == menu.speed - 1) {
                            showDown = -1;
                        }
                        paintUpDownArrows(g, showUp, showDown, -1);
                    }
                    drawTextLines(g, menu.lines, 5, menu.accelRate, Graphics.HCENTER);
                    int entry = menu.fuel * menu.firstLine;
                    int limit = entry + menu.fuel;
                    if (limit > 10) {
                        limit = 10;
                    }
                    if (limit > GameRoomTask.scoreBoard.charWidth) {
                        limit = GameRoomTask.scoreBoard.charWidth;
                    }
                    for (; entry < limit; entry++) {
                        String posStr = new StringBuffer().append("").append(entry + 1).append(". ").toString();
                        MainGameCanvas.drawAlignedText(g, posStr, 10, rowY, Graphics.LEFT);
                        String nameStr = new StringBuffer().append(truncateText(GameRoomTask.scoreBoard.lines[entry], menu.charWidth * 5 / 8)).append(":").toString();
                        MainGameCanvas.drawAlignedText(g, nameStr, columnX, rowY, Graphics.HCENTER);
                        rowY += spacing / 2;
                        String scoreStr = new StringBuffer().append("").append(GameRoomTask.scoreBoard.bodyPos[entry]).toString();
                        MainGameCanvas.drawAlignedText(g, scoreStr, columnX, rowY, Graphics.HCENTER);
                        rowY += spacing / 2;
                    }
                }
            }
        }
        // This is true only after the anchor-19 image and scroll-text path ran.
        return skipList;
    }
}
