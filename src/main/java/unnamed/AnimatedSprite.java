package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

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
    public static final int[] frameIndexes;
    public static final int[][] SIN_TABLE;
    public static final int[][] headFrames;
    public static final int[][] moveTable;
    public static final int[][] weaponFrames;
    public static final int[][] stateTable;
    public static final int[][] slotTable;
    public static final int[][] chestFrames;
    public static final int[][] shoulderFrames;
    public static final int[][] KART_SHAPES;
    public static final int[][] ATTACK_TABLE;
    public static final int[][] DEFEND_TABLE;
    public static final int[][] TABLE_L;
    public static final int[][] ANGLE_STEPS;
    public static final int[][] TABLE_N;
    private static final String[] PALETTE_NAMES;
    private static final String[] SPRITE_FILE_NAMES;
    private static final int[] SPARK_IMAGE_IDS;
    private static final int[][] DIR_TABLE;
    /**
     * Because these are blank finals and not compile-time constants, other classes read the values
     * at run time instead of copying them in when they are compiled.
     */
    public static final int MIN_MOVE_DIST;
    public static final int MAX_MOVE_DIST;
    public static final int[] itemLengths;
    public static final boolean[] solidFlags;
    public int[] values;
    public int[][] table;
    /**
     * Private static state is shared by every instance. Until something assigns these fields, the
     * object references are null and the numbers are zero.
     */
    private static AnimatedSprite activeMenu;
    private static int lastTickCount;
    private static AnimatedSprite[] checkpointCount;
    private static AnimatedSprite activeConfig;
    private static int[] poolOwners;
    private static AnimatedSprite barSprite;
    private static String[] labels2;
    private static int[] pageOffsets;
    private static int[] hitX;
    private static int[] hitY;
    private static int[] scratchBuffer;
    private static int[] slotOffsets;
    private static int lastTick;
    private static int frameCounter;
    private static int animPhase;
    private static int lastDir;
    private static int scrollX2;
    private static int hitTimer;
    private static int bonusCount;
    private static int shakeTimer;
    public static int viewWidth;
    public static int viewHeight;
    public static int ceilX;
    public static int maxIndex;
    public static int maxSectionValue;
    public static AnimatedSprite activeScreen;
    public static AnimatedSprite[] activeUnits;
    public static int startTick;
    public static int finishOffset;
    public static int cameraX;
    public static int flagBits;
    public static int gameMode;
    public static boolean soundOn;
    public static AnimatedSprite currentGame;
    public static boolean collidable;
    public static boolean paused;
    public static int hardMode;
    public static int attackStep;
    public static int lineHeight;
    public static int hudHeight;
    public static int cameraMarginX;
    public static AnimatedSprite[] activeSprites;
    public static boolean enabled;
    public static int mapOffsetX;
    public static boolean menuTransition;
    public static int cameraY2;
    public static int worldIndex;
    public static int cursorX;
    public static int tickCounter;
    public static AnimatedSprite[] sprites;
    public static int cursorMax;
    public static int bestScore;
    public static int frameCount;
    public static int activeSection;
    public static int animSpeed;
    public static int itemIndex;
    public static int gameState;
    public static int mapBottom;
    /**
     * Vector locks each call on its own. A sequence of calls, such as checking the size and then
     * removing an element, is not atomic as a whole.
     */
    public static Vector messages;
    public static int cursorIndex;
    public static int textY;
    public static int baseCost;
    public static int currentNode;
    public static int defaultIndex;
    public static int displayMode;
    public static int count;
    public static int gaugeValue;
    public static int bonusPoints;
    public static int cameraY;
    public static boolean helpShown;
    public static boolean debugDraw2;
    public static boolean cameraLocked;
    public static AnimatedSprite current;
    public static Image backBuffer;
    public static String statusText;
    public static int[] pendingPath;
    public static int baseOffset;
    public static int enterTime;
    public static int scaleY;
    public static int editValue;
    public static int iconType;
    public static int iconY;
    public static int tileHeight;
    public static int scaleFactor;
    public static int tileWidth;
    public static int editTotal;
    public static int iconX;
    public static int pathOffsetX;
    public static int pathOffsetY;
    /**
     * Instance fields start as false, zero or null until they are assigned.
     */
    public boolean visible;
    public boolean active2;
    public int exitCode;
    public boolean active3;
    public int frameIndex;
    public int animIndex2;
    public boolean hidden;
    public int lapsDone;
    public int cycle;
    public boolean flashing;
    public boolean dirty2;
    public boolean[] flags;
    public boolean isMoving;
    public boolean canAct;
    public boolean dragging;
    public boolean fleeSucceeded;
    /**
     * Java bytes are signed and range from -128 to 127. A stored value such as 200 reads back as
     * -56 unless it is masked with 0xFF.
     */
    public byte[] actionTable;
    public int[] pathPoints;
    public byte[] commands;
    public byte[] cellFlags;
    public AnimatedSprite[] children;
    public boolean dirty3;
    public AnimatedSprite arrowSprite;
    public int anchorY;
    public boolean attacking;
    public boolean attackDone;
    public int anchorX;
    public int maxFuel;
    public int spawnLevel;
    public int frameDelay;
    public int laneState;
    public AnimatedSprite level;
    public boolean drawn;
    public boolean emitterEnabled;
    public boolean clearPending;
    public boolean effectsEnabled;
    public boolean initialized;
    public int[] frontPos;
    public int[] acceleration;
    private Image backgroundImage;
    /**
     * These short fields hold values from -32768 to 32767. Storing 40000 through a cast leaves
     * -25536.
     */
    private short mapWidth;
    private Image spriteImage;
    private short mapHeight2;
    private short layerCount;
    private short frameIndex4;
    private short marginTop;
    private short marginRight;
    private short tileShift;
    private short tileMask;
    private short marginBottom;
    private short anchorLeft;
    private short anchorTop;
    private short blockH;
    private short blockWBits;
    private byte[] tileData;
    private boolean isLoaded;
    private int frameIndex2;
    private Image headerImage;
    private boolean isHighlighted;
    private String label;
    private int pairIndex;
    private int pairSide;
    private AnimatedSprite[] children2;
    private int[][] collisionA;
    private int[][] collisionB;
    private boolean[] activeSlots;
    private int[] pointKinds;
    private int frameIndex3;
    private int pointIndex;
    private int rngSeedB;
    private AnimatedSprite altSprite;
    private short[] frameIndexTable;
    private short[] frameData;
    private byte[] animData;
    private byte[] attributeData;
    private short pendingScreen;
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
    public short angle2;
    public short cellTotal;
    public short[] bitmapOffsets;
    public short[] gaugeX;
    public byte[] spriteData;
    public boolean dirty;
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
    public int gear;
    public boolean collided;
    public boolean isDefending;
    public int cooldown;
    public boolean finishedRace;
    public int freeHead;
    public String[] lines;
    public Combatant[] allyUnits;
    public short[] cellOffsets;
    public Combatant[] buttonsB;
    public int hitCount;
    public Combatant[] activeSprites2;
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
    public int[] bodyVel;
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
    public boolean debugDraw;
    public Tower player;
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
}
