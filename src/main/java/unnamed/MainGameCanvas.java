/*
 * Runs the game on one canvas. A thread started by startThread loads the pak index, the save
 * record, the texts, the font and the sounds, then loops every 20 ms or more: it updates whichever
 * splash, menu, loading or game screen gameState selects, repaints, and advances the frame clocks.
 * Almost all state is static, so other classes read and set it directly. The key callbacks only
 * set flags, which screens consume and the loop clears after each frame. Resources come from plain
 * class-path files or from pak archives listed in p.dir, and strings come from a per-language .bin
 * file; each method first checks one checkToken against Guard.tokens and returns 0, false, null or
 * nothing on a mismatch.
 */
package unnamed;

import com.ixtatec.ff42d.FF42D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The main constructor stores the object in instance and points the static platform at the midlet.
 * run, paint and the key callbacks then work almost entirely through static fields, so other
 * screens can call the helpers without a reference to the canvas.
 */
public final class MainGameCanvas
        extends GameCanvas
        implements Runnable, CommandListener {

    // pairs of device key code and game key
    public static final byte[] keyMap;
    /**
     * Images shown in turn by splash state 7. splashIndex picks the entry, and splashColors gives
     * the matching background fill drawn behind it.
     */
    public String[] splashNames;
    public int[] splashColors;
    /**
     * Counts loop iterations. The fps figure is the change in this count over a window of more
     * than 1000 ms of gameTime.
     */
    public static int frameCount;
    /**
     * Taken when the class is initialised; getFrameTimeMs measures wall time from here.
     */
    public static long startTime;
    /**
     * Milliseconds between the ends of the last two frames, capped at 200 only after it has been
     * added to gameTime. It starts at 10000000, so the first frame, before lastFrameTime is set,
     * adds that value to gameTime but only 200 to elapsedTime.
     */
    public static long frameDelta;
    public static long lastFrameTime;
    /**
     * The game clock in milliseconds, which advances only while timerActive is set. Dialog, hint,
     * scroll and splash timings all compare against it, so they freeze while the game is paused.
     */
    public static long elapsedTime;
    public static boolean timerActive;
    public static Thread gameThread;
    public static FF42D platform;
    /**
     * Percentage from 0 to 100 that drawLoadingScreen turns into the length of the progress bar.
     */
    public static int loadProgress;
    public static String version;
    public static String catalogUrl;
    public static boolean demoMode;
    /**
     * Characters in the order of charFont's frames: a character's index in this string is the
     * frame drawn and measured for it.
     */
    private static String fontChars;
    /**
     * UTF-8 bytes of the kept text segments, packed end to end; textOffsets and textLengths index
     * into it by string id.
     */
    private static byte[] textData;
    private static boolean fpsShown;
    private static String resourcePrefix;
    private static AnimatedSprite charFont;
    private static byte[] keyMapTable;
    /**
     * Body of the one pak held in memory. Its number is in loadedPakIndex, which is -1 when none
     * is held.
     */
    private static byte[] pakData;
    private static short[] textOffsets;
    private static Player[] sounds;
    private static int pakEntryCount;
    private static short[] textLengths;
    private static Player currentSound;
    private static int textSegmentCount;
    /**
     * Pairs of start and end segment numbers, one pair per text group, read from the head of the
     * language file.
     */
    private static int[] segmentRanges;
    /**
     * Parallel arrays filled from p.dir, one entry per packed file: the name here, then the byte
     * length, the byte offset inside its pak and the pak number in the arrays below.
     */
    private static String[] pakNames;
    private static short[] pakLengths;
    private static short[] pakOffsets;
    private static int loadedPakIndex;
    private static byte[] pakIds;
    private static int charSpacing;
    private static int soundCount;
    /**
     * Priority, taken mod 64, of the sound started last; playSound compares new requests against
     * it.
     */
    private static int currentSoundPriority;
    private static RecordStore saveStore;
    /**
     * elapsedTime at which the hint ends; 0 means no hint is active.
     */
    private static int hintEndTime;
    /**
     * elapsedTime at which the timed dialog ends; 0 means no dialog is pending.
     */
    private static int dialogEndTime;
    /**
     * While set, updateTimers never expires the dialog, and drawDialog keeps showing it past its
     * end time.
     */
    private static boolean dialogOpen;
    private static String[] dialogLines;
    /**
     * Outer box of the dialog, including a 5 pixel margin around the text area that starts at
     * dialogTextX and dialogTextY.
     */
    private static int dialogX;
    private static int dialogY;
    private static int dialogW;
    private static int dialogH;
    private static int dialogTextX;
    private static int dialogTextY;
    private static int dialogLineWidth;
    private static int dialogIcon;
    private static int dialogIconX;
    private static int dialogIconY;
    /**
     * Index of the first character of scrollText that drawScrollText shows.
     */
    private static int scrollPos;
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    public static int centerY;
    /**
     * Set by hideNotify so the sound is stopped once per hide; the run loop clears it on every
     * frame.
     */
    public static boolean hidden;
    public static int[] slotDirectionCounts;
    public static int[] slotHasOverlay;
    /**
     * Canvas size read in run, possibly overridden by the forced size properties. centerX and
     * centerY always come from the real size.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static boolean waitForStartKey;
    /**
     * Set by hideNotify while in state 0 or 3. The loop then opens menu screen 4 from state 0, or
     * screen 5 from state 3, instead of carrying on.
     */
    public static boolean transitionPending;
    /**
     * True while a menu opened through openScreen covers the game. showNotify then leaves the game
     * clock stopped.
     */
    public static boolean inGameMenuOpen;
    public static boolean exitRequested;
    /**
     * Asks the loop to start sound 0 in a loop once the canvas is shown again after being hidden
     * in the menu.
     */
    public static boolean resumeRequested;
    public static int scrollStart;
    public static String scrollText;
    public static boolean saveFailed;
    public static int screenAfterSaveError;
    /**
     * Six slots held as parallel arrays indexed by slot number. After initSlots, an id of -1 marks
     * a free slot.
     */
    public static int[] slotIds;
    public static int[] slotPaints;
    public static AnimatedSprite[] slotSprites;
    public static int[] slotOverlayStrides;
    public static int[] slotFrameWidths;
    public static int[] slotFrameHeights;
    public static int[][] slotCosines;
    public static int[][] slotPointsX;
    public static int[][] slotPointsY;
    public static AnimatedSprite particles;
    /**
     * String ids of the soft key labels; 1000 means no label is drawn.
     */
    public static int softKeyLeftId;
    public static int softKeyRightId;
    public static int key6;
    public static int key7;
    public static int key8;
    public static int key9;
    public static int gameKeyLeft;
    public static int gameKeyDown;
    public static int gameKeyUp;
    /**
     * Text groups kept when strings are loaded for the menus; raceTextGroups is the set loaded
     * when a race starts.
     */
    public static int[] menuTextGroups;
    public static int[] raceTextGroups;
    public static AnimatedSprite gameScreen;
    public static AnimatedSprite menuFont;
    public static MainGameCanvas instance;
    public static int charHeight;
    public static boolean cheatsAllowed;
    public static Image logoBanner;
    public static AnimatedSprite menuScreen;
    public static boolean repeatEvents;
    /**
     * Selects the loop's work: 8 is start-up loading, 7 the splash images, 1 menuScreen and 0
     * gameScreen. 2 begins loading a race, 3 runs its load steps, 4 waits for key 1, 5 disposes
     * gameScreen and 6 destroys the app.
     */
    public static int gameState;
    public static int screenAfterRace;
    /**
     * Holds the raw code for digit keys and the mapped game key for others; -999, the same as
     * noKey, until a key is pressed.
     */
    public static int lastKeyInput;
    public static int noKey;
    public static int key0;
    public static int key1;
    public static int key2;
    public static int key3;
    public static int key4;
    public static int key5;
    public static Image splashImage;
    public static Image logoOverlay;
    public static int splashIndex;
    public static int totalScore;
    public static int bottomY;
    public static int screenAfterScorePrompt;
    public static boolean scoreCheckPending;
    public static boolean tutorialPending;
    public static int currentPaint;
    public static boolean languageDefault;
    public static boolean languageFallback;
    public static int lastTextWidth;
    public static int textX;
    public static boolean soundEnabled;
    /**
     * One entry per keyMap pair, twelve in all, indexed by the game key mapKey returns. Entry 0
     * collects every key code that keyMap does not list.
     */
    public static long[] keyPressTime;
    public static boolean[] keyPressed;
    public static boolean[] keyHeld;
    public static boolean[] keyReleased;
    public static String language;
    public int fps;
    public long lastFpsTime;
    public int lastFpsFrame;
    /**
     * Sum of uncapped frame deltas that keeps running while timerActive is off. Only the fps
     * window reads it.
     */
    public long gameTime;
    /**
     * Counts saves that failed for lack of space; only the first one raises saveFailed.
     */
    private int saveFailures;
    /**
     * elapsedTime when the current splash image appeared; -1 until the first one.
     */
    public int splashStart;
    /**
     * Ring of the last five raw key codes. keyBufferIndex is the next slot to write, which is also
     * the slot of the oldest entry.
     */
    public int[] keyBuffer;
    public int keyBufferIndex;

    // each entry point only runs while its token matches the shared table
    public static int checkToken8 = 16562;
    public static int checkToken9 = 57249;
    public static int checkToken10 = 50460;
    public static int checkToken11 = 40011;
    public static int checkToken12 = 24465;
    public static int checkToken13 = 24465;

    static {
        keyMap = new byte[]{
                -6, 1,
                -7, 2,
                -3, 3,
                -4, 4,
                -1, 5,
                -2, 6,
                KEY_NUM4, 3,
                KEY_NUM6, 4,
                KEY_NUM2, 5,
                KEY_NUM8, 6,
                KEY_NUM5, 7,
                -5, 7
        };
        resourcePrefix = null;
        loadedPakIndex = -1;
        pakData = null;
        pakEntryCount = 0;
        pakNames = null;
        pakLengths = null;
        pakOffsets = null;
        pakIds = null;
        fontChars = null;
        charFont = null;
        charSpacing = 0;
        charHeight = 0;
        textData = null;
        textOffsets = null;
        textLengths = null;
        softKeyLeftId = 1000;
        softKeyRightId = 1000;
        frameCount = 0;
        // getFrameTimeMs counts from this moment, when the class is first initialised.
        startTime = System.currentTimeMillis();
        frameDelta = 10000000L;
        lastFrameTime = 0L;
        elapsedTime = 0L;
        timerActive = true;
        platform = null;
        splashImage = null;
        logoOverlay = null;
        splashIndex = -1;
        waitForStartKey = false;
        transitionPending = false;
        inGameMenuOpen = false;
        exitRequested = false;
        hidden = false;
        resumeRequested = false;
        cheatsAllowed = true;
        soundEnabled = false;
        loadProgress = 0;
        // The game begins in the splash state. run switches to 8 while loading, and before run
        // does, paint draws nothing here because splashIndex is still -1.
        gameState = 7;
        language = "EN";
        version = "0.0.0";
        fpsShown = false;
        // -999 serves as the no-key value and matches noKey.
        lastKeyInput = -999;
        noKey = -999;
        key0 = KEY_NUM0;
        key1 = KEY_NUM1;
        key2 = KEY_NUM2;
        key3 = KEY_NUM3;
        key4 = KEY_NUM4;
        key5 = KEY_NUM5;
        key6 = KEY_NUM6;
        key7 = KEY_NUM7;
        key8 = KEY_NUM8;
        key9 = KEY_NUM9;
        menuTextGroups = new int[]{1, 3, 4, 0, 5, 6};
        int[] altOrder = {1, 2, 7, 6};
        raceTextGroups = new int[]{1, 2, 3, 7, 6};
        languageDefault = false;
        languageFallback = false;
        saveStore = null;
        hintEndTime = 0;
        dialogEndTime = 0;
        dialogOpen = false;
        scrollStart = 0;
        scrollPos = 0;
        tutorialPending = true;
    }

    public MainGameCanvas(boolean bLandscape) {
        this(false, false);
    }

    /**
     * Main constructor. It chains to the no-argument constructor, whose chain ends in the empty
     * two-boolean constructor, then sets the instance fields. Next it publishes this object
     * through instance and platform and makes the canvas current.
     */
    public MainGameCanvas(Display display, FF42D midlet,
             boolean bLandscape) {
        this();
        fps = 0;
        gameTime = 0L;
        lastFpsTime = 0L;
        lastFpsFrame = 0;

        String[] images = new String[]{
                "splash1.png", "splash2.png", "logo.png"
        };
        int[] colors = new int[]{
                0xffffff, 0xffffff, 0x000000
        };

        splashNames = new String[]{
                "splash1.png", "splash2.png", "splash3.png"
        };
        splashColors = new int[]{
                0xffffff, 0xffffff, 0x000000
        };
        splashStart = -1;

        keyBuffer = new int[5];
        keyBufferIndex = 0;

        // run calls platform.getAppProperty and reads keyMapTable, so these assignments must
        // happen before startThread.
        instance = this;
        platform = midlet;
        keyMapTable = keyMap;

        gameKeyLeft = 3;
        gameKeyDown = 6;
        gameKeyUp = 5;

        // The key flag arrays get one entry per pair in keyMap: 24 bytes / 2 = 12.
        keyPressTime = new long[keyMapTable.length / 2];
        keyPressed = new boolean[keyMapTable.length / 2];

        keyReleased = new boolean[keyMapTable.length / 2];
        keyHeld = new boolean[keyMapTable.length / 2];

        display.setCurrent(this);
    }

    public MainGameCanvas() {
        this(false, false, false);
    }

    public MainGameCanvas(Display display, FF42D midlet) {
        this(display, midlet, false);
    }

    public MainGameCanvas(boolean compactMode, boolean sortFlag,
             boolean cloneFlag) {
        this(false);
    }

    /**
     * Every other constructor chain ends here without setting anything.
     */
    public MainGameCanvas(boolean bLandscape, boolean bCompactMode) {
    }

    /**
     * Wall-clock milliseconds since the class was initialised, cast to int. Unlike getElapsedTime,
     * it keeps running while the game is paused.
     */
    public static final int getFrameTimeMs() {
        if (checkToken8 != Guard.tokens[8]) {
            return 0;
        }
        return ((int) (System.currentTimeMillis() - startTime));
    }

    /**
     * Duration of the last frame. After the first frame ends it is at most 200 ms.
     */
    public static final int getFrameDelta() {
        if (checkToken9 != Guard.tokens[9]) {
            return 0;
        }
        return (int) frameDelta;
    }

    public static final int getElapsedTime() {
        if (checkToken12 != Guard.tokens[12]) {
            return 0;
        }
        return (int) elapsedTime;
    }

    /**
     * Reports only the dialogOpen flag; isDialogShowing instead tells whether a timed dialog is
     * still pending.
     */
    public static boolean isDialogOpen() {
        if (checkToken10 != Guard.tokens[10]) {
            return false;
        }
        return dialogOpen;
    }

    public static int getTotalScore() {
        if (checkToken13 != Guard.tokens[13]) {
            return 0;
        }
        return totalScore;
    }

    public static final int getFrameCount() {
        if (checkToken10 != Guard.tokens[10]) {
            return 0;
        }
        return frameCount;
    }

    public static String getAppProperty(String key) {
        if (checkToken11 != Guard.tokens[11]) {
            return null;
        }
        return platform.getAppProperty(key);
    }

    /**
     * True when the key was pressed or repeated since its flags were last cleared. gameKey indexes
     * the twelve-entry arrays, so it must be 0 to 11.
     */
    public static boolean isKeyActive(int gameKey) {
        if (checkToken12 != Guard.tokens[12]) {
            return false;
        }
        if (!keyPressed[gameKey] && !keyHeld[gameKey]) {
            return false;
        }
        return true;
    }

    public static boolean isDialogShowing() {
        if (checkToken13 != Guard.tokens[13]) {
            return false;
        }
        if (dialogEndTime != 0) {
            return true;
        }
        return false;
    }

    /**
     * True once p.dir has been read with at least one entry; until then every lookup goes to plain
     * class-path files.
     */
    public static boolean hasPakIndex() {
        if (checkToken11 != Guard.tokens[11]) {
            return false;
        }
        return pakEntryCount > 0;
    }

    /**
     * Repeats set only keyHeld. Keys missing from keyMap land in entry 0.
     */
    public void keyRepeated(int keyCode) {
        if (checkToken9 != Guard.tokens[9]) {
            return;
        }
        keyHeld[mapKey(keyCode)] = true;
    }

    /**
     * Only marks the release. The run loop clears pressed, held and released together after the
     * frame's update, so a press and release within one frame still reach the update.
     */
    public void keyReleased(int keyCode) {
        if (checkToken12 != Guard.tokens[12]) {
            return;
        }
        keyReleased[mapKey(keyCode)] = true;
    }

    /**
     * Records the key in three places: lastKeyInput, the five-key ring used for # codes, and the
     * pressed flag and time of its game key.
     */
    public void keyPressed(int keyCode) {
        if (checkToken11 != Guard.tokens[11]) {
            return;
        }
        if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
            lastKeyInput = keyCode;
        }
        // Writes at the current position, then wraps to 0 after slot 4, leaving the index on the
        // oldest entry.
        keyBuffer[keyBufferIndex] = keyCode;
        keyBufferIndex++;
        if (keyBufferIndex == 5) {
            keyBufferIndex = 0;
        }

        byte mappedKey = mapKey(keyCode);
        // Digit keys leave their raw code in lastKeyInput and other keys their game key. Values
        // KEY_NUM0 to KEY_NUM9 mean a digit; values 0 to 7 mean a game key.
        if ((keyCode < KEY_NUM0) || (keyCode > KEY_NUM9)) {
            lastKeyInput = mappedKey;
        }

        // keyPressTime and keyPressed share the index from mapKey, so every unmapped key
        // overwrites entry 0.
        keyPressTime[mappedKey] = System.currentTimeMillis();
        keyPressed[mappedKey] = true;
    }

    /**
     * Leaves the menu that openScreen opened. It restarts the game clock, switches to state and
     * frees the menu sprite's resources. When returning to state 0, it also restores the soft key
     * ids that the loop saved on gameScreen before opening the menu.
     */
    public static void closeScreen(int state) {
        if (checkToken13 != Guard.tokens[13]) {
            return;
        }
        transitionPending = false;
        timerActive = true;
        setGameState(state);
        if (menuScreen != null) {
            menuScreen.clearResources();
        }

        if (state == 0) {
            gameScreen.restoreSoftKeyIds();
        }

        menuScreen = null;
        inGameMenuOpen = false;
    }

    /**
     * Pauses the game clock and shows menu screen screenId on a new menu sprite in state 1.
     * setGameState(1) clears both soft key labels before the screen is chosen.
     */
    public static void openScreen(int screenId) {
        if (checkToken13 != Guard.tokens[13]) {
            return;
        }
        timerActive = false;
        inGameMenuOpen = true;
        transitionPending = false;
        menuScreen
                = new AnimatedSprite(false, false,
                false, false, false, false, false);
        setGameState(1);
        menuScreen.changeScreen(screenId);
    }

    /**
     * Sets the bar value without repainting; updateProgress also repaints at once.
     */
    public static void setLoadProgress(int progress) {
        if (checkToken13 != Guard.tokens[13]) {
            return;
        }
        loadProgress = progress;
    }

    public static void setDialogOpen(boolean open) {
        if (checkToken11 != Guard.tokens[11]) {
            return;
        }
        dialogOpen = open;
    }

    public static final void setTimerActive(boolean active) {
        if (checkToken10 != Guard.tokens[10]) {
            return;
        }
        timerActive = active;
    }

    public static boolean checkKeyActive(int gameKey) {
        if (checkToken10 != Guard.tokens[10]) {
            return false;
        }
        return isKeyActive(gameKey);
    }

    /**
     * duration is in elapsedTime milliseconds, so the hint does not count down while the timer is
     * paused. Example: at elapsedTime 5000, a duration of 2000 ends it once elapsedTime passes
     * 7000.
     */
    public static void setHintDuration(int duration) {
        if (checkToken11 != Guard.tokens[11]) {
            return;
        }
        hintEndTime = ((int) elapsedTime) + duration;
    }

    /**
     * State 0 takes its soft key labels from AnimatedSprite, and every other state clears both to
     * 1000. A caller that wants labels in another state sets them after this call, as the loop
     * does for state 4.
     */
    public static void setGameState(int state) {
        if (checkToken12 != Guard.tokens[12]) {
            return;
        }
        int left = 1000;
        int right = 1000;
        if (state == 0) {
            left = AnimatedSprite.getDefaultDelay();
            right = AnimatedSprite.getMaxTurns();
        }
        gameState = state;
        setSoftKeyIds(left, right);
    }

    public static boolean isHintShowing() {
        if (checkToken11 != Guard.tokens[11]) {
            return false;
        }
        if (hintEndTime == 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 to count-1 in order. When shuffle is set, it swaps two randomly chosen positions
     * count times. Example: count 4 starts as 0,1,2,3 and gets four swaps; a swap that picks the
     * same position twice changes nothing.
     */
    public static int[] createShuffledIndices(int count, boolean shuffle) {
        if (checkToken12 != Guard.tokens[12]) {
            return null;
        }
        int[] result = new int[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = i;
        }
        if (shuffle) {
            for (int i = 0; i < result.length; i++) {
                int indexA = FF42D.randomInt(result.length);
                int indexB = FF42D.randomInt(result.length);
                int temp = result[indexA];
                result[indexA] = result[indexB];
                result[indexB] = temp;
            }
        }
        return result;
    }

    public static void setSoftKeyIds(int left, int right) {
        if (checkToken10 != Guard.tokens[10]) {
            return;
        }
        softKeyLeftId = left;
        softKeyRightId = right;
    }

    /**
     * Called from the loading thread. serviceRepaints waits until paint has drawn the new value,
     * so the bar visibly moves between the loading steps in run.
     */
    public final void updateProgress(int progress) {
        if (checkToken13 != Guard.tokens[13]) {
            return;
        }
        loadProgress = progress;
        repaint();
        serviceRepaints();
    }

    public static void resetScroll() {
        if (checkToken12 != Guard.tokens[12]) {
            return;
        }
        scrollPos = 0;
        scrollStart = 0;
        scrollText = null;
    }

    /**
     * Frees the cached pak body; the next read from any pak loads its file again.
     */
    public static void clearPakCache() {
        if (checkToken13 != Guard.tokens[13]) {
            return;
        }
        loadedPakIndex = -1;
        pakData = null;
    }

    /**
     * Six leading spaces leave a gap before the text each time it wraps around. Scrolling starts
     * from the current elapsedTime.
     */
    public static void showScrollText(String text, int x, int y,
                                      int width) {
        if (checkToken11 != Guard.tokens[11]) {
            return;
        }
        scrollText = new StringBuffer().append("      ")
                .append(text).toString();
        if (scrollText != null) {
            scrollX = x;
            scrollY = y;
            scrollWidth = width;
            scrollPos = 0;
            scrollStart = (int) elapsedTime;
        }
    }

    /**
     * Centres a box on (boxCenterX, boxCenterY). The text block is width wide and
     * lines*(charHeight+3)-3 tall, and the box adds 5 pixels on every side. Example: 3 lines with
     * charHeight 10 give a 36 pixel block and a 46 pixel box whose top is at boxCenterY-23.
     */
    public static void showDialog(String text, int boxCenterX, int boxCenterY,
                                  int width, int duration) {
        if (checkToken11 != Guard.tokens[11]) {
            return;
        }
        int left = boxCenterX - (width >> 1);
        dialogLines = splitLines(text, left, left + width);
        if (dialogLines != null) {
            int textHeight =
                    dialogLines.length * (charHeight + 3) - 3;

            dialogX = left - 5;
            int topY = boxCenterY - (textHeight >> 1);
            dialogY = topY - 5;
            dialogW = width + 10;
            dialogH = textHeight + 10;
            dialogTextX = left;
            dialogTextY = topY;
            dialogLineWidth = width;
            dialogEndTime = ((int) elapsedTime) + duration;
        }
    }

    /**
     * Puts the text's top-left corner at (x, y) instead of centring it. The box reaches 5 pixels
     * beyond the text on every side and grows downward to fit the lines.
     */
    public static void showBubble(String text, int x, int y,
                                  int panelWidth, int duration) {
        if (checkToken12 != Guard.tokens[12]) {
            return;
        }
        dialogLines = splitLines(text, 0, panelWidth);
        if (dialogLines != null) {
            dialogX = x - 5;
            dialogW = panelWidth + 10;
            dialogY = y - 5;
            dialogTextX = x;
            dialogTextY = y;
            dialogLineWidth = panelWidth;
            dialogH =
                    dialogLines.length * (charHeight + 3) - 3 + 10;
            dialogEndTime = ((int) elapsedTime) + duration;
        }
    }

    /**
     * Uses the given panel size, but grows its height when the text needs more room below
     * textOffsetY. Example: panelHeight 40 gives dialogH 50. With textOffsetY 10, 4 lines and
     * charHeight 10, the content needs 10+52-3+10 = 69, so dialogH becomes 69.
     */
    public static void showDialogAt(String text, int x, int y,
                                    int panelWidth, int panelHeight,
                                    int textOffsetX, int textOffsetY,
                                    int wrapWidth, int duration) {
        if (checkToken10 != Guard.tokens[10]) {
            return;
        }
        dialogLines = splitLines(text, 0, wrapWidth);
        if (dialogLines != null) {
            dialogX = x - 5;
            dialogY = y - 5;
            dialogW = panelWidth + 10;
            dialogH = panelHeight + 10;
            dialogTextX = x + textOffsetX;
            dialogTextY = y + textOffsetY;
            dialogLineWidth = wrapWidth;
            int contentBottom =
                    textOffsetY + dialogLines.length * (charHeight + 3) - 3 + 10;
            if (contentBottom > dialogH) {
                dialogH = contentBottom;
            }
            dialogEndTime = ((int) elapsedTime) + duration;
        }
    }

    /**
     * Moves one character per 200 ms of elapsedTime. Once the position passes the last character
     * it restarts at 0 from the current time. Example: 1000 ms after the start, the view begins at
     * character 5. scrollText must be set before this is called.
     */
    public static void advanceScroll() {
        if (checkToken11 != Guard.tokens[11]) {
            return;
        }
        scrollPos =
                (((int) elapsedTime) - scrollStart) / 200;
        if (scrollPos >= scrollText.length()) {
            scrollPos = 0;
            scrollStart = (int) elapsedTime;
        }
    }

    /**
     * Only stops the player and leaves it realized; playSound deallocates it when a different
     * sound replaces it. A failing stop drops the reference.
     */
    public static final void stopSound() {
        if (checkToken12 != Guard.tokens[12]) {
            return;
        }
        if (null != currentSound) {
            try {
                currentSound.stop();
            } catch (Throwable throwable) {
                currentSound = null;
            }
        }
    }

    /**
     * The requested screen is stored in screenAfterScorePrompt in every case, and is returned
     * unchanged when no redirect applies.
     */
    public static int resolveScreen(int screen) {
        if (checkToken10 != Guard.tokens[10]) {
            return 0;
        }
        screenAfterScorePrompt = screen;
        scoreCheckPending = false;
        boolean redirect = false;
        // When operatorType is nonzero, no cheat was used and totalScore is above savedScore, the
        // screen is replaced by a fixed id chosen by promptScoreSubmit.
        if ((GameRoomTask.operatorType != 0)
                && (!AnimatedSprite.cheatUsed)
                && (totalScore > GameRoomTask.savedScore)) {
            redirect = true;
        }
        if (redirect) {
            if (!GameRoomTask.promptScoreSubmit) {
                return 561;
            }
            return 56;
        }
        return screen;
    }

    /**
     * Returns the slot that holds id, treating 6 as 1. Failing that it returns the first slot
     * whose id is 0, and failing that slot 0. It never returns -1, unlike findSlotByPair and
     * allocateSlot.
     */
    public static int findSlot(int id) {
        if (checkToken12 != Guard.tokens[12]) {
            return 0;
        }
        if (id == 6) {
            id = 1;
        }

        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == id) {
                return i;
            }
        }

        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Matches on both id and paint; -1 when no slot holds the pair.
     */
    public static int findSlotByPair(int id,
                                     int paint) {
        if (checkToken13 != Guard.tokens[13]) {
            return 0;
        }
        for (int i = 0; i < 6; i++) {
            if ((slotIds[i] == id)
                    && (slotPaints[i] == paint)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Claims the first free slot (id -1) for the pair and returns its number, or -1 when all six
     * are taken. Nothing in the slot but its id and paint is set here.
     */
    public static int allocateSlot(int id,
                                   int paint) {
        if (checkToken12 != Guard.tokens[12]) {
            return 0;
        }
        for (int i = 0; i < 6; i++) {
            if (slotIds[i] == -1) {
                slotIds[i] = id;
                slotPaints[i] = paint;
                return i;
            }
        }
        return -1;
    }

    /**
     * Must run before any slot lookup: it creates the six-entry arrays and marks every slot free
     * with id and paint -1.
     */
    public static void initSlots() {
        if (checkToken11 != Guard.tokens[11]) {
            return;
        }
        slotIds = new int[6];
        slotPaints = new int[6];
        slotSprites = new AnimatedSprite[6];
        slotDirectionCounts = new int[6];
        slotOverlayStrides = new int[6];
        slotHasOverlay = new int[6];
        slotFrameWidths = new int[6];
        slotFrameHeights = new int[6];
        slotCosines = new int[6][];
        slotPointsX = new int[6][];
        slotPointsY = new int[6][];

        for (int i = 0; i < 6; i++) {
            slotIds[i] = -1;
            slotPaints[i] = -1;
            slotSprites[i] = null;
            slotDirectionCounts[i] = 0;
            slotOverlayStrides[i] = 0;
            slotHasOverlay[i] = 0;
            slotFrameWidths[i] = 0;
            slotFrameHeights[i] = 0;
            slotCosines[i] = null;
            slotPointsX[i] = null;
            slotPointsY[i] = null;
        }
    }

    // copies the data of the matching slot into the given one, keeping its ids
    public static void shareSlot(int index) {
        if (checkToken9 != Guard.tokens[9]) {
            return;
        }
        int id = slotIds[index];
        int value = slotPaints[index];
        // The slot's own id is blanked first so findSlot cannot return the same slot, then
        // restored before copying. The array fields are assigned by reference, so both slots then
        // share the same cosine and point arrays.
        slotIds[index] = -1;
        slotPaints[index] = -1;
        int source = findSlot(id);
        slotIds[index] = id;
        slotPaints[index] = value;
        slotSprites[index] = slotSprites[source];
        slotDirectionCounts[index] = slotDirectionCounts[source];
        slotOverlayStrides[index] = slotOverlayStrides[source];
        slotHasOverlay[index] = slotHasOverlay[source];
        slotFrameWidths[index] = slotFrameWidths[source];
        slotFrameHeights[index] = slotFrameHeights[source];
        slotCosines[index] = slotCosines[source];
        slotPointsX[index] = slotPointsX[source];
        slotPointsY[index] = slotPointsY[source];
    }

    /**
     * Drops the slot arrays; initSlots must run again before any slot is looked up.
     */
    public static void releaseSlots() {
        if (checkToken12 != Guard.tokens[12]) {
            return;
        }
        slotIds = null;
        slotPaints = null;
        slotSprites = null;
        slotDirectionCounts = null;
        slotOverlayStrides = null;
        slotFrameWidths = null;
        slotFrameHeights = null;
        slotCosines = null;
        slotPointsX = null;
        slotPointsY = null;
    }

    /**
     * Unlike expiry in updateTimers, this also clears dialogOpen, so the dialog goes even when it
     * is held open.
     */
    public static void clearDialog() {
        if (checkToken9 != Guard.tokens[9]) {
            return;
        }
        dialogEndTime = 0;
        dialogLines = null;
        dialogIcon = -1;
        dialogOpen = false;
    }

    /**
     * A timed dialog ends once elapsedTime passes its end time, unless dialogOpen holds it; the
     * hint ends the same way. Both compare against elapsedTime, so neither expires while the timer
     * is paused.
     */
    public static void updateTimers() {
        if (checkToken8 != Guard.tokens[8]) {
            return;
        }
        if ((dialogEndTime != 0) && (!dialogOpen)
                && (dialogEndTime < (int) elapsedTime)) {
            dialogEndTime = 0;
            dialogLines = null;
            dialogIcon = -1;
        }
        if ((hintEndTime != 0) && (hintEndTime < (int) elapsedTime)) {
            hintEndTime = 0;
        }
    }

    /**
     * Returns only whether a press was seen, but clears both pressed and held, so a single press
     * is acted on once.
     */
    public static boolean consumeKey(int keyNum) {
        if (checkToken11 != Guard.tokens[11]) {
            return false;
        }
        boolean pressed = keyPressed[keyNum];
        keyPressed[keyNum] = false;
        keyHeld[keyNum] = false;
        return pressed;
    }

    /**
     * Like consumeKey, but a repeat also counts as active. Both flags are cleared either way.
     */
    public static boolean consumeKeyState(int keyNum) {
        if (checkToken13 != Guard.tokens[13]) {
            return false;
        }
        boolean active;
        if (!keyPressed[keyNum] && !keyHeld[keyNum]) {
            active = false;
        } else {
            active = true;
        }
        keyPressed[keyNum] = false;
        keyHeld[keyNum] = false;
        return active;
    }

    /**
     * Restarts the game clock when the canvas is shown again, unless a menu opened over the game
     * should keep it paused. It also drops key flags gathered while hidden.
     */
    public void showNotify() {
        if (checkToken8 != Guard.tokens[8]) {
            return;
        }
        if (!inGameMenuOpen) {
            timerActive = true;
        }
        clearKeyFlags();
    }

    /**
     * The first hide stops the sound, and in menu state 1 without an in-game menu it asks for the
     * music to restart on return. In states 0 and 3, the loop then opens a menu screen. The clock
     * stops in every case.
     */
    public void hideNotify() {
        if (checkToken11 != Guard.tokens[11]) {
            return;
        }
        if (!hidden) {
            stopSound();
            hidden = true;
            if ((gameState == 1)
                    && (!inGameMenuOpen)) {
                resumeRequested = true;
            }
        }
        if ((gameState == 0)
                || (gameState == 3)) {
            transitionPending = true;
        }
        timerActive = false;
    }

    /**
     * Returns the x where drawing started. Example: with centerX 120 and a 50 pixel text, HCENTER
     * draws from 95 whatever x was passed, and RIGHT with x 200 draws from 150.
     */
    public static final int drawAlignedText(Graphics graphics,
                                            String text, int x, int y,
                                            int flags) {
        if (checkToken8 != Guard.tokens[8]) {
            return 0;
        }
        lastTextWidth = measureText(text);
        textX = x;
        // HCENTER centres on the screen and ignores x. RIGHT makes x the right edge.
        if ((flags & Graphics.HCENTER) != 0) {
            textX = centerX - (lastTextWidth / 2);
        }
        if ((flags & Graphics.RIGHT) != 0) {
            textX -= measureText(text);
        }
        drawText(graphics, text, textX, y);
        return textX;
    }

    /**
     * The left label starts at x 2 and the right label ends 2 pixels from the right edge, both on
     * bottomY. An id of 1000 skips that label.
     */
    public static void drawSoftKeys(Graphics g) {
        if (checkToken9 != Guard.tokens[9]) {
            return;
        }
        if (softKeyLeftId != 1000) {
            drawText(g, getString(softKeyLeftId), 2, bottomY);
        }
        if (softKeyRightId != 1000) {
            String str = getString(softKeyRightId);
            drawText(g, str, screenWidth - measureText(str) - 2,
                    bottomY);
        }
    }

    /**
     * The trimmed value Y or y gives true and N or n gives false. A missing or other value gives
     * propertyDefault.
     */
    public static boolean getBooleanProperty(String propertyKey,
                                             boolean propertyDefault) {
        if (checkToken11 != Guard.tokens[11]) {
            return false;
        }
        String val = platform.getAppProperty(propertyKey);
        if (val != null) {
            val = val.trim();
            if (val.equals("Y") || val.equals("y")) {
                propertyDefault = true;
            }
            if (val.equals("N") || val.equals("n")) {
                return false;
            }
        }
        return propertyDefault;
    }

    /**
     * Linear search by exact name. It returns -1 when the name is absent or p.dir has not been
     * read, since pakEntryCount is then 0.
     */
    private static int findPakEntry(String str) {
        if (checkToken9 != Guard.tokens[9]) {
            return 0;
        }
        for (int i = 0; i < pakEntryCount; i++) {
            if (str.equals(pakNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums glyph widths from the last character back. A space adds the width of frame 0 without
     * charSpacing, and characters missing from fontChars add nothing. Every other character adds
     * its frame width plus charSpacing, so the total includes a gap after the last glyph.
     */
    public static int measureText(String text) {
        if (checkToken9 != Guard.tokens[9]) {
            return 0;
        }
        int i = text.length();
        int width = 0;
        while (true) {
            if (i <= 0) {
                break;
            }
            char character = text.charAt(--i);
            if (character != ' ') {
                int charIdx = fontChars.indexOf(character);
                if (charIdx == -1) {
                    continue;
                }
                width += charFont.getCellOffset(charIdx) + charSpacing;
                continue;
            }
            width += charFont.getCellOffset(0);
        }
        return width;
    }

    /**
     * Draws one glyph and returns how far the pen moves. With null graphics it only measures,
     * which the measuring and wrapping methods rely on.
     */
    public static final int drawChar(Graphics graphics,
                                     char character, int x,
                                     int y) {
        if (checkToken12 != Guard.tokens[12]) {
            return 0;
        }
        if ((character == ' ')
                || (character == '\u00a0')) {
            return charFont.getCellOffset(0);
        }
        int charIdx = fontChars.indexOf(character);
        if (charIdx == -1) {
            return 0;
        }
        int width = charFont.getCellOffset(charIdx) + charSpacing;
        if (graphics != null) {
            charFont.drawFrameAt(graphics, charIdx, x, y, false);
        }
        return width;
    }

    /**
     * Call after the dialog is laid out, because the icon is placed from dialogX and dialogY. x
     * and y are offsets inside the 5 pixel margin, and the icon is positioned by its cell centre.
     * When the icon's bottom plus 10 falls below the box, the box grows and the text moves down by
     * half the growth. Example: dialogH 40 and a bottom of 60 move the text down 10 and make the
     * box 60 tall.
     */
    public static void setDialogIcon(int icon, int x, int y) {
        if (checkToken13 != Guard.tokens[13]) {
            return;
        }
        dialogIcon = icon;

        dialogIconX = dialogX + 5 + x + AnimatedSprite.portraitSprite.getCellWidth() / 2;
        dialogIconY = dialogY + 5 + y + AnimatedSprite.portraitSprite.getCellHeight() / 2;

        int bottom = y + AnimatedSprite.portraitSprite.getFrameHeight(icon) + 10;
        if (bottom > dialogH) {
            dialogTextY = (bottom - dialogH) / 2 + dialogTextY;
            dialogH = bottom;
        }
    }

    /**
     * Leaves keyReleased and keyPressTime untouched.
     */
    public static void clearKeyFlags() {
        if (checkToken10 != Guard.tokens[10]) {
            return;
        }
        for (int i = 0; i < keyPressed.length; i++) {
            keyPressed[i] = false;
            keyHeld[i] = false;
        }
    }

    /**
     * gameThread is static, so later calls, even from another canvas, never start a second loop.
     */
    public final void startThread() {
        if (checkToken9 != Guard.tokens[9]) {
            return;
        }
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Scans the pairs of device code and game key. Unlisted codes give 0, so entry 0 of the key
     * arrays gathers all of them.
     */
    private static final byte mapKey(int keyCode) {
        if (checkToken12 != Guard.tokens[12]) {
            return 0;
        }
        for (int i = 0; i < keyMapTable.length; i += 2) {
            if (keyCode == keyMapTable[i]) {
                return keyMapTable[i + 1];
            }
        }
        return 0;
    }

    /**
     * Little-endian 32-bit read. Each signed byte is first moved into the range 0 to 255. Example:
     * 0x10, 0x02, 0, 0 gives 16 + 512 = 528.
     */
    private static int readIntLE(byte[] data, int offset) {
        if (checkToken12 != Guard.tokens[12]) {
            return 0;
        }
        int b0 = data[offset];
        int b1 = data[offset + 1];
        int b2 = data[offset + 2];
        int b3 = data[offset + 3];
        if (b0 < 0) {
            b0 += 256;
        }
        if (b1 < 0) {
            b1 += 256;
        }
        if (b2 < 0) {
            b2 += 256;
        }
        if (b3 < 0) {
            b3 += 256;
        }
        return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    /**
     * Width of chars[start] through chars[start+length-1], including charSpacing after the last
     * glyph; a length of 0 gives 0.
     */
    public static int measureChars(char[] chars, int start,
                                   int length) {
        if (checkToken11 != Guard.tokens[11]) {
            return 0;
        }
        int width = 0;
        for (int i = start; i < start + length; ++i) {
            width += drawChar(null, chars[i], 0, 0);
        }
        return width;
    }

    /**
     * Subtracts one charSpacing for the gap after the last glyph, so an empty string gives
     * -charSpacing.
     */
    public static int measureString(String text) {
        if (checkToken10 != Guard.tokens[10]) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += drawChar(null, text.charAt(i), 0, 0);
        }
        return width - charSpacing;
    }

    /**
     * Draws from x to the right, moving by each glyph's advance, with no clipping or wrapping.
     */
    public static final void drawText(Graphics graphics, String text,
                                      int x, int y) {
        if (checkToken9 != Guard.tokens[9]) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            x += drawChar(graphics, text.charAt(i), x, y);
        }
    }

    /**
     * Shown while a timed dialog has not expired or dialogOpen is set, as long as lines exist. The
     * second fill is inset by 2 pixels, leaving a 2 pixel frame. Then come the icon, if one is set
     * and the portrait sprite exists, and each line centred within dialogLineWidth, charHeight+3
     * apart.
     */
    public static void drawDialog(Graphics g) {
        if (checkToken9 != Guard.tokens[9]) {
            return;
        }
        if (((dialogEndTime != 0) || dialogOpen) && (dialogLines != null)) {
            g.setColor(16777215);
            g.fillRect(dialogX, dialogY, dialogW, dialogH);
            g.setColor(0);
            g.fillRect(dialogX + 2, dialogY + 2, dialogW - 4,
                    dialogH - 4);
            if ((AnimatedSprite.portraitSprite != null) && (dialogIcon >= 0)) {
                AnimatedSprite.portraitSprite.drawFrameAt(g, dialogIcon,
                        dialogIconX, dialogIconY, false);
            }
            int y = dialogTextY;
            for (int i = 0; i < dialogLines.length; i++) {
                int x = dialogTextX
                        + ((dialogLineWidth - measureText(dialogLines[i])) >> 1);
                drawText(g, dialogLines[i], x, y);
                y += charHeight + 3;
            }
        }
    }

    public static void drawScrollText(Graphics graphics) {
        if (checkToken11 != Guard.tokens[11]) {
            return;
        }
        if (scrollText == null) {
            return;
        }
        int length1 = 0;
        int width = 0;
        char[] chars = scrollText.toCharArray();
        // Grows the run one character at a time until it is wider than scrollWidth. length1 keeps
        // the longest run that fitted, and width holds the width measured last.
        for (int c = scrollPos; c <= scrollText.length();
             c++) {
            width =
                    measureChars(chars, scrollPos, c - scrollPos);
            if (width > scrollWidth) {
                break;
            }
            length1 = c - scrollPos;
        }
        if (length1 > 0) {
            drawText(graphics,
                    new String(chars, scrollPos, length1),
                    scrollX, scrollY);
        }
        // the text wraps around to its start
        if (width >= scrollWidth) {
            return;
        }
        int length2 = 0;
        // Fills the remaining scrollWidth - width pixels with characters from index 0, drawn right
        // after the first run.
        for (int c = 0; c <= scrollText.length(); c++) {
            if (measureChars(chars, 0, c) + width
                    > scrollWidth) {
                break;
            }
            length2 = c;
        }
        if (length2 > 0) {
            drawText(graphics, new String(chars, 0,
                    length2), scrollX + width,
                    scrollY);
        }
    }

    /**
     * Plays sounds[index] when sound is on, the index is below soundCount and the entry holds a
     * player. With loop set, the player repeats without end through a loop count of -1. Returns
     * whether the request was accepted.
     */
    public static final boolean playSound(int index, int priority,
                                          boolean loop) {
        if (checkToken11 != Guard.tokens[11]) {
            return false;
        }
        if (sounds == null) {
            return false;
        }
        if (index >= soundCount) {
            return false;
        }
        boolean success = true;
        // Example: priority 65 becomes 1, which beats a playing sound of priority 3.
        priority %= 64;
        // Sound plays only while soundEnabled is set, the flag stored first in the save record.
        if (!soundEnabled) {
            success = false;
        }
        if (success) {
            Player sound = sounds[index];
            if (sound != null) {
                success = true;
            } else {
                success = false;
            }
            // While a sound is playing, a request with a higher number than
            // the playing one is dropped. Equal or lower numbers interrupt it.
            if ((priority > currentSoundPriority)
                    && (currentSound != null)
                    && (Player.STARTED == currentSound.getState())) {
                success = false;
            }
            if (success) {
                try {
                    // The old player is stopped and, if it is a different object, deallocated,
                    // releasing its resources before the new one is realized and started.
                    stopSound();
                    if ((currentSound != null)
                            && (currentSound != sound)) {
                        currentSound.deallocate();
                    }
                    currentSound = sound;
                    currentSound.realize();
                    if (loop) {
                        currentSound.setLoopCount(-1);
                    }
                    currentSound.start();
                    // Recorded only after start succeeds, so later requests are compared against
                    // the sound actually playing.
                    currentSoundPriority = priority;
                } catch (Exception e) {
                }
            }
        }
        return success;
    }

    /**
     * Reads pak number index, such as /p3.pak once the prefix is p: a 4-byte little-endian length,
     * then that many bytes. loadedPakIndex is set in the finally block, even when the body read
     * fails.
     */
    private static void loadPak(int index) {
        if (checkToken8 != Guard.tokens[8]) {
            return;
        }
        try {
            pakData = null;
            String path = "/" + resourcePrefix + index + ".pak";
            DataInputStream dis = new DataInputStream(
                    Class.forName("unnamed.MainGameCanvas").
                            getResourceAsStream(path));
            try {
                byte[] header = new byte[4];
                dis.read(header);
                pakData = new byte[readIntLE(header, 0)];
                dis.readFully(pakData);
            } finally {
                dis.close();
                loadedPakIndex = index;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * A plain class-path file is tried first, then a pak entry with the same name.
     */
    public static boolean resourceExists(String key) {
        if (checkToken10 != Guard.tokens[10]) {
            return false;
        }
        try {
            String path = "/" + key;
            InputStream stream = Class.forName("unnamed.MainGameCanvas").getResourceAsStream(path);
            if (stream == null) {
                if (hasPakIndex() && (findPakEntry(key) >= 0)) {
                    return true;
                }
                return false;
            }
            stream.close();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns null when the key exists nowhere. For a pak entry, it loads the pak when another one
     * is cached and returns a stream over the slice from offset to offset+length, both read as
     * unsigned 16-bit values. The stream keeps its own reference to the byte array, so a later pak
     * load does not change what it reads.
     */
    public static DataInputStream openResource(String key) {
        if (checkToken10 != Guard.tokens[10]) {
            return null;
        }
        try {
            String path = "/" + key;
            InputStream stream = Class.forName("unnamed.MainGameCanvas").getResourceAsStream(path);
            if (stream == null) {
                if (hasPakIndex()) {
                    int pakIndex = findPakEntry(key);
                    if (pakIndex >= 0) {
                        byte index = pakIds[pakIndex];
                        if (loadedPakIndex != index) {
                            loadPak(index);
                        }
                        int offset = pakOffsets[pakIndex] & 0xffff;
                        int length = pakLengths[pakIndex] & 0xffff;
                        return new DataInputStream(
                                new ByteArrayInputStream(pakData, offset, length));
                    }
                }
                return null;
            }
            return new DataInputStream(stream);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Unlike openResource, this checks the pak index first and falls back to /key only when no
     * entry matches. It returns null when the data cannot be decoded.
     */
    public static Image loadImage(String key) {
        if (checkToken13 != Guard.tokens[13]) {
            return null;
        }
        byte[] data = null;
        int[] view = new int[2];

        int pakIndex = findPakEntry(key);
        if (pakIndex >= 0) {
            byte index = pakIds[pakIndex];
            if (loadedPakIndex != index) {
                loadPak(index);
            }
            view[0] = pakOffsets[pakIndex] & 0xffff;
            view[1] = pakLengths[pakIndex] & 0xffff;
            data = pakData;
            System.gc();
        }
        try {
            if (data == null) {
                return Image.createImage(new StringBuffer().append("/")
                        .append(key).toString());
            }
            return Image.createImage(data, view[0], view[1]);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Example: 75230 ms with both flags set gives 1 minute, 15 seconds and 23 hundredths,
     * formatted as 01:15:23. Minutes and seconds under 10 get a leading zero.
     */
    public static String formatTime(int elapsed, boolean showMinutes,
                                    boolean showHundredths) {
        if (checkToken12 != Guard.tokens[12]) {
            return null;
        }
        int centiseconds = ((elapsed * 100) / 1000) % 100;
        int totalSeconds = (elapsed / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        String timeStr = "";
        if (showMinutes) {
            if (minutes < 10) {
                timeStr = "" + "0";
            }
            timeStr = timeStr + minutes + ":";
        }
        if (seconds < 10) {
            timeStr = timeStr + "0";
        }
        timeStr = timeStr + seconds;
        if (showHundredths) {
            timeStr = timeStr + ":";
            if (centiseconds < 10) {
                timeStr = timeStr + "0";
            }
            timeStr = timeStr + centiseconds;
        }
        return timeStr;
    }

    /**
     * Writes record 1 of store ISOGAME in a fixed field order that run reads back in the same
     * order. Adding, removing or reordering a field here needs the same change in run, or existing
     * saves decode into the wrong fields.
     */
    public final void saveGame() {
        if (checkToken12 != Guard.tokens[12]) {
            return;
        }
        try {
            if (saveStore == null) {
                saveStore = RecordStore.openRecordStore("ISOGAME", true);
            }
            if (saveStore != null) {
                ByteArrayOutputStream baos =
                        new ByteArrayOutputStream();
                DataOutputStream dos =
                        new DataOutputStream(baos);

                dos.writeBoolean(soundEnabled);

                char ch1;
                if ((language != null)
                        && (language.length() >= 2)) {
                    // Only the low byte of each of the first two language characters is stored;
                    // two zero bytes mean no language.
                    dos.writeByte(language.charAt(0));
                    ch1 = language.charAt(1);
                } else {
                    dos.writeByte(0);
                    ch1 = 0;
                }
                dos.writeByte(ch1);
                dos.writeInt(AnimatedSprite.careerRow);
                // Only non-null race templates write a flag, so the record layout follows the
                // array that buildRaceTemplates produced.
                for (int i = 0; i < AnimatedSprite.raceTemplates.length; i++) {
                    if (AnimatedSprite.raceTemplates[i] != null) {
                        dos.writeBoolean(
                                AnimatedSprite.raceTemplates[i].raceCleared);
                    }
                }
                dos.writeInt(AnimatedSprite.careerSection);
                dos.writeInt(AnimatedSprite.money);
                dos.writeInt(AnimatedSprite.dangerGauge);
                dos.writeInt(AnimatedSprite.streak);
                dos.writeInt(AnimatedSprite.lastEquipped);
                dos.writeInt(AnimatedSprite.equippedCar);
                dos.writeInt(AnimatedSprite.boughtPaint);
                for (int i = 0;
                     i < AnimatedSprite.challengeTemplates.length; i++) {
                    dos.writeBoolean(
                            AnimatedSprite.challengeTemplates[i].raceCleared);
                    dos.writeInt(
                            AnimatedSprite.challengeTemplates[i].anchorY);
                }
                dos.writeInt(AnimatedSprite.challengeRow);
                dos.writeInt(AnimatedSprite.challengeSection);
                for (int i = 0; i < AnimatedSprite.carOwned.length; i++) {
                    dos.writeBoolean(AnimatedSprite.carOwned[i]);
                }
                dos.writeBoolean(tutorialPending);
                dos.writeInt(GameRoomTask.localScore);
                dos.writeBoolean(GameRoomTask.pendingSync);
                dos.writeInt(GameRoomTask.savedScore);
                dos.flush();

                byte[] data = baos.toByteArray();
                dos.close();

                // Record 1 is replaced when any record exists; otherwise the first record is
                // added, and the store numbers it 1.
                if (saveStore.getNumRecords() != 0) {
                    saveStore.setRecord(1, data, 0, data.length);
                } else {
                    saveStore.addRecord(data, 0, data.length);
                }
            }
        } catch (RecordStoreFullException e) {
            // saveFailed is raised only on the first full-store failure; saveFailures counts them
            // all.
            if (saveFailures == 0) {
                saveFailed = true;
            }
            saveFailures++;
        } catch (Throwable e) {
        }
        // The store is reopened on every save, so it is closed and the field dropped whatever
        // happened.
        try {
            saveStore.closeRecordStore();
        } catch (Throwable e) {
        }
        saveStore = null;
    }

    /**
     * Loads in a fixed order behind the progress bar, then runs the frame loop forever. The order
     * is: pak index, race templates, properties and screen size, tables, save record, language,
     * texts, fonts, menu sprites, sounds and particles. Texts need the language, and the save
     * record needs the race templates, so these steps cannot be reordered freely.
     */
    public final void run() {
        if (checkToken10 != Guard.tokens[10]) {
            return;
        }
        enableFullScreen();

        // State 8 makes paint draw the loading screen with no text.
        setGameState(8);
        updateProgress(0);
        GameRoomTask.initOperator(platform);

        // The index is read only once: resourcePrefix becomes p only after the whole of p.dir has
        // been parsed.
        if (!"p".equals(resourcePrefix)) {
            try {
                DataInputStream indexStream
                        = new DataInputStream(
                        Class.forName("unnamed.MainGameCanvas").
                                getResourceAsStream("/p.dir"));
                try {
                    byte[] header = new byte[4];
                    indexStream.read(header);
                    byte[] indexData = new byte[readIntLE(header, 0)];
                    indexStream.readFully(indexData);

                    // p.dir body layout, in 4-byte little-endian fields: entry count, one name
                    // offset per entry, the lengths, a padded byte area, then a pak number and
                    // offset per entry. Each name offset points at a zero-terminated name in this
                    // same buffer.
                    int offset = 4;
                    indexStream.close();
                    pakEntryCount = readIntLE(indexData, 0);

                    pakNames = new String[pakEntryCount];
                    pakLengths = new short[pakEntryCount];
                    pakOffsets = new short[pakEntryCount];
                    pakIds = new byte[pakEntryCount];

                    for (int i = 0; i < pakEntryCount; i++) {
                        int start = readIntLE(indexData, offset);
                        offset += 4;
                        int length = 0;
                        // Each name byte becomes one char from 0 to 255.
                        for (int j = start; indexData[j] != 0; j++) {
                            length++;
                        }
                        char[] nameChars = new char[length];
                        for (int j = 0; j < length; j++) {
                            nameChars[j] = (char)
                                    (indexData[start + j] & 0xff);
                        }
                        pakNames[i] = new String(nameChars, 0, length);
                    }
                    for (int i = 0; i < pakEntryCount; i++) {
                        pakLengths[i] =
                                (short) readIntLE(indexData, offset);
                        offset += 4;
                    }
                    // one byte per entry, padded to a multiple of four
                    for (int i = 0; i < pakEntryCount; i++) {
                        offset++;
                    }
                    // Example: 5 entries skip 5 bytes, then (8 & ~3) - 5 = 3 more, 8 in all.
                    offset += ((pakEntryCount + 3) & ~3) - pakEntryCount;
                    for (int i = 0; i < pakEntryCount; i++) {
                        pakIds[i] =
                                (byte) readIntLE(indexData, offset);
                        offset += 4;
                        pakOffsets[i] =
                                (short) readIntLE(indexData, offset);
                        offset += 4;
                    }

                    resourcePrefix = "p";
                } finally {
                    indexStream.close();
                }
            } catch (Throwable e) {
            }
            // Whatever happened above, no pak body is held yet, so the first pak read loads its
            // file.
            loadedPakIndex = -1;
        }
        updateProgress(0);
        // Race templates must exist before the save record is read, since their cleared flags are
        // restored into them.
        AnimatedSprite.buildRaceTemplates();
        timerActive = true;

        String manifestVersion =
                platform.getAppProperty("MIDlet-Version");
        if (manifestVersion != null) {
            version = manifestVersion.trim();
        }

        cheatsAllowed = getBooleanProperty("CheatsOn", true);

        // centerX and centerY come from the real canvas size. The forced width and height
        // properties below override only screenWidth and screenHeight.
        repeatEvents = hasRepeatEvents();
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = (screenWidth >> 1);
        centerY = (screenHeight >> 1);

        String forcedWidth =
                platform.getAppProperty("FORCEDSCREENWIDTH");
        if (forcedWidth != null) {
            screenWidth =
                    Integer.parseInt(forcedWidth.trim());
        }
        // The loading screen draws this image behind the progress bar.
        splashImage = loadImage(splashNames[0]);

        String forcedHeight =
                platform.getAppProperty("FORCEDSCREENHEIGHT");
        if (forcedHeight != null) {
            screenHeight =
                    Integer.parseInt(forcedHeight.trim());
        }

        catalogUrl =
                platform.getAppProperty("UNITYGAMECATALOGURL");
        demoMode = getBooleanProperty("UNITYDEMOMODE",
                false);

        // Cleared so that only the save record, the forced-language property or the fallback can
        // set the language.
        language = null;
        FF42D.loadTables();

        boolean hasSave;
        // A missing store makes openRecordStore throw, which leaves hasSave false. The store is
        // then created by saveGame at the end of loading, unless the language fallback path is
        // taken.
        try {
            if (saveStore == null) {
                saveStore = RecordStore.openRecordStore("ISOGAME", false);
            }
            if (saveStore != null) {
                byte[] saveData = saveStore.getRecord(1);
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(saveData));
                soundEnabled = dis.readBoolean();
                byte lang0 = dis.readByte();
                byte lang1 = dis.readByte();
                if ((lang0 != 0) && (lang1 != 0)) {
                    language = new StringBuffer().append("")
                            .append((char) lang0).append((char) lang1).
                            toString();
                } else {
                    language = null;
                }
                // Reads in exactly the order saveGame writes.
                AnimatedSprite.careerRow = dis.readInt();
                for (int i = 0; i < AnimatedSprite.raceTemplates.length; i++) {
                    if (AnimatedSprite.raceTemplates[i] != null) {
                        AnimatedSprite.raceTemplates[i].raceCleared =
                                dis.readBoolean();
                    }
                }
                AnimatedSprite.careerSection = dis.readInt();
                AnimatedSprite.money = dis.readInt();
                AnimatedSprite.dangerGauge = dis.readInt();
                AnimatedSprite.streak = dis.readInt();
                AnimatedSprite.lastEquipped = dis.readInt();
                AnimatedSprite.equippedCar = dis.readInt();
                AnimatedSprite.boughtPaint = dis.readInt();
                // A selected value of -1 leaves currentPaint unchanged.
                if (AnimatedSprite.boughtPaint != -1) {
                    currentPaint = AnimatedSprite.boughtPaint;
                }
                for (int i = 0;
                     i < AnimatedSprite.challengeTemplates.length; i++) {
                    AnimatedSprite.challengeTemplates[i].raceCleared =
                            dis.readBoolean();
                    AnimatedSprite.challengeTemplates[i].anchorY = dis.readInt();
                }
                AnimatedSprite.challengeRow = dis.readInt();
                AnimatedSprite.challengeSection = dis.readInt();
                for (int i = 0; i < AnimatedSprite.carOwned.length; i++) {
                    AnimatedSprite.carOwned[i] = dis.readBoolean();
                }
                tutorialPending = dis.readBoolean();
                GameRoomTask.localScore = dis.readInt();
                GameRoomTask.pendingSync = dis.readBoolean();
                GameRoomTask.savedScore = dis.readInt();

                dis.close();
                saveStore.closeRecordStore();
                saveStore = null;
                hasSave = true;
            } else {
                hasSave = false;
            }
        } catch (Exception e) {
            hasSave = false;
        }

        updateProgress(20);

        // An operator property with an operatorType other than 2 forces EN. Otherwise the
        // forced-language property wins, then the saved language. With neither, EN is used and
        // languageFallback is set, which makes loading end on menu screen 11 instead of the splash
        // images.
        if (GameRoomTask.hasOperatorProperty
                && (GameRoomTask.operatorType != 2)) {
            languageFallback = false;
            language = "EN";
            languageDefault = false;
        } else {
            String forcedLanguage =
                    platform.getAppProperty("UNITYFORCELANGUAGE");
            if (forcedLanguage == null) {
                languageDefault = true;
                if (language == null) {
                    languageFallback = true;
                    forcedLanguage = "EN";
                    language = forcedLanguage;
                }
            } else {
                language = forcedLanguage;
            }
        }

        GameRoomTask.init(platform, language);

        updateProgress(40);
        // Strings must be loaded before any screen asks getString for its labels.
        loadTextData(language, menuTextGroups);
        AnimatedSprite ms;
        // The menu font also serves as charFont for all text. If it fails to load, menuFont is
        // null.
        try {
            ms = new AnimatedSprite(false, false,
                    false, false, false, false, false, false, false, false);
            ms.setTexture(loadImage("menufont.png"));
            ms.loadFrames("menufont.dat");
            ms.centerOn(
                    ms.frameDrawX(0, 0, false), ms.frameDrawY(0, 0));
            ms.setVisible(false);
        } catch (Throwable t) {
            ms = null;
        }
        menuFont = ms;

        updateProgress(60);

        AnimatedSprite animatedSprite = menuFont;
        // The order here must match the frame order in menufont.dat, since drawChar draws frame
        // fontChars.indexOf(c).
        fontChars
                = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00ba"
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df"
                + "\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7"
                + "abcdefghijklmnopqrstuvwxyz"
                + "\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1"
                + "_;\u00ab\u00bb\u201e\u00ae\u2019\u201d\u00a3&\u20ac\u201c";
        charFont = animatedSprite;

        charSpacing = 1;
        // Line spacing across the dialogs and wrapped text is charHeight + 3.
        charHeight = animatedSprite.getFrameHeight(0);

        menuScreen = new AnimatedSprite(false, false,
                false, false, false, false, false);

        updateProgress(80);
        menuScreen.loadSprites();
        // playSound indexes follow this order. title is read as MIDI and the rest as AMR.
        String[] soundNames = new String[]{"title", "start", "go", "select", "nitro", "siren"};

        if (sounds == null) {
            soundCount = soundNames.length;
            sounds = new Player[soundCount];
        }
        for (int i = 0; i < soundNames.length; i++) {
            // Spreads the sounds over 80 to 100 percent. Example: i 1 gives 80 + 100/6*20/100 = 80
            // + 16*20/100 = 83.
            updateProgress(80 + 100 * i / soundNames.length * 20 / 100);

            String type = (!soundNames[i].equals("title")
                    && !soundNames[i].equals("test"))
                    ? "audio/amr"
                    : "audio/midi";

            String resourceKey = soundNames[i];
            if ((sounds != null) && (resourceKey != null)) {
                try {
                    DataInputStream soundStream
                            = openResource(resourceKey);
                    try {
                        if (type.equals("audio/midi")) {
                            sounds[i] =
                                    Manager.createPlayer(soundStream, "audio/midi");
                        } else if (type.equals("audio/wav")) {
                            sounds[i] =
                                    Manager.createPlayer(soundStream, "audio/wav");
                        } else if (type.equals("audio/amr")) {
                            sounds[i] =
                                    Manager.createPlayer(soundStream, "audio/amr");
                        }
                    } finally {
                        soundStream.close();
                    }
                } catch (Throwable t) {
                }
                // Each player is realized during loading. A failure leaves the entry null or
                // unrealized; playSound then skips a null entry and realizes the other kind
                // itself.
                try {
                    if (sounds[i] != null) {
                        sounds[i].realize();
                    }
                } catch (Throwable t) {
                }
            }
        }
        updateProgress(100);

        // Without a language, loading ends on menu screen 11. Otherwise it goes to the splash
        // images, saving first when no record existed.
        if (languageFallback) {
            setGameState(1);
            menuScreen.changeScreen(11);
        } else {
            if (!hasSave) {
                saveGame();
            }
            setGameState(7);
        }
        // Clears any dialog shown during loading.
        dialogEndTime = 0;
        dialogLines = null;
        dialogIcon = -1;

        particles = new AnimatedSprite(
                false, false, false, false, false, false, false
                , false, false, false);
        particles.loadAnimation("particles.ani", "particles.png",
                "particles.dat");
        particles.centerOn(
                particles.getCellWidth() / 2,
                particles.getCellHeight() / 2);
        // Hands the particle sprite to AnimatedSprite's pool before any game screen runs.
        AnimatedSprite.initPool(particles);

        // Top of the soft key text line, leaving 2 pixels below it.
        bottomY = screenHeight - charHeight - 2;
        while (true) {
            long frameStart = System.currentTimeMillis();

            // Music restarts only once the canvas is actually shown again.
            if (resumeRequested && isShown()) {
                playSound(0, 1, true);
                resumeRequested = false;
            }

            hidden = false;

            // '#' followed by four digits is a cheat code
            int keyStartIndex = keyBufferIndex;
            if (keyBuffer[keyStartIndex] == KEY_POUND) {
                int code = 0;
                int k = keyStartIndex;
                boolean valid = true;
                // Example: with keyBufferIndex 3, the digits come from slots 4, 0, 1 and 2.
                // Reaching slot 5 moves k back by 5, so k + i wraps to 0.
                for (int i = 1; i < 5; i++) {
                    if (k + i == keyBuffer.length) {
                        k -= keyBuffer.length;
                    }
                    int digit = keyBuffer[k + i] - KEY_NUM0;
                    if ((digit < 0) || (digit > 9)) {
                        valid = false;
                        break;
                    }
                    code = code * 10 + digit;
                }
                // The slot holding # is zeroed in both cases, so the same sequence is not read
                // again on the next frame.
                if (!valid) {
                    keyBuffer[keyStartIndex] = 0;
                } else {
                    // 2005 toggles the fps counter even when cheats are off. The other codes need
                    // cheatsAllowed, which the CheatsOn property set to N turns off.
                    if (code == 2005) {
                        fpsShown = (!fpsShown);
                    }
                    if (cheatsAllowed) {
                        if (code == 6736) {
                            AnimatedSprite.cheatUsed = true;
                            AnimatedSprite.addCheatMoney();
                        }
                        if (code == 9473) {
                            GameRoomTask.deleteStoredRecord();
                        }
                        if (code == 2277) {
                            AnimatedSprite.unlockAllCars();
                        }
                        if (code == 2274) {
                            AnimatedSprite.markAllRacesCleared();
                        }
                        if (code == 7668) {
                            totalScore += 1000;
                        }
                        if (code == 9376) {
                            totalScore = 0;
                        }
                        if (gameScreen != null) {
                            gameScreen.onCheat(code);
                        }
                    }
                    keyBuffer[keyStartIndex] = 0;
                }
            }

            if (gameState == 1) {
                menuScreen.update();
            } else if (gameState == 0) {
                // hideNotify set transitionPending. The game is paused through menu screen 4 after
                // the soft key labels are saved on gameScreen for closeScreen(0) to restore.
                if (transitionPending) {
                    stopSound();
                    gameScreen.saveSoftKeyIds();
                    openScreen(4);
                } else {
                    gameScreen.updateGame();
                    gameScreen.handleInput();
                }
            } else if (gameState == 6) {
                stopSound();
                platform.destroyApp(true);
            } else if (gameState == 7) {
                // The first two images last 3000 ms and the third 10000 ms.
                int splashDuration;
                if (splashIndex != 2) {
                    splashDuration = 3000;
                } else {
                    splashDuration = 10000;
                }
                boolean anyKeyPressed = false;
                for (int i = 0; i < keyPressed.length; i++) {
                    if (keyPressed[i]) {
                        anyKeyPressed = true;
                        keyPressed[i] = false;
                    }
                }
                // Moves on when any key was pressed, on the first frame (splashIndex -1), or when
                // the current image has been up longer than its duration. After the third image it
                // goes to menu screen 1.
                if (anyKeyPressed || (splashIndex == -1)
                        || ((splashStart != -1)
                        && (((int) elapsedTime) - splashStart > splashDuration))) {
                    splashIndex++;
                    if (splashIndex == 3) {
                        splashImage = null;
                        logoOverlay = null;
                        setGameState(1);
                        menuScreen.changeScreen(1);
                    } else {
                        splashImage = loadImage(splashNames[splashIndex]);
                        logoOverlay = null;
                        if (splashIndex == 2) {
                            logoOverlay = loadImage("logo.png");
                        }
                        splashStart = (int) elapsedTime;
                    }
                }
            }

            // State 2 runs for a single frame: it resets gameScreen's hit count and loads the race
            // texts, replacing the menu texts.
            if (gameState == 2) {
                gameScreen.hitCount = 0;
                setGameState(3);
                loadTextData(language, raceTextGroups);
            }

            // The menu sprite is freed as soon as loading starts. Each frame runs one load step
            // until runLoadStep reports it is done.
            if (gameState == 3) {
                if (menuScreen != null) {
                    menuScreen.clearResources();
                    menuScreen = null;
                }
                if (!transitionPending) {
                    if (gameScreen.runLoadStep()) {
                        // With waitForStartKey, the round waits in state 4 until key 1 is pressed.
                        if (waitForStartKey) {
                            setGameState(4);
                            setSoftKeyIds(33, 1000);
                        } else {
                            setGameState(0);
                        }
                    }
                } else {
                    openScreen(5);
                    exitRequested = true;
                }
            }

            // consumeKey clears the flag, so the same press is not seen again in state 0.
            if ((gameState == 4) && consumeKey(1)) {
                setGameState(0);
                AnimatedSprite.recordStartTime();
            }

            // State 5 disposes the game screen every time. Only when dispose returns true is a
            // fresh menu built with its texts, opening on screenAfterRace.
            if (gameState == 5) {
                inGameMenuOpen = false;
                boolean finished = gameScreen.dispose();
                gameScreen = null;
                if (finished) {
                    setGameState(1);
                    menuScreen = new AnimatedSprite(false, false,
                            false, false, false, false, false);
                    menuScreen.loadSprites();
                    loadTextData(language, menuTextGroups);
                    menuScreen.changeScreen(screenAfterRace);
                }
            }

            // Released keys drop all three flags here, after the frame's update has seen them.
            for (int i = 0; i < keyPressed.length; i++) {
                if (keyReleased[i]) {
                    keyPressed[i] =
                            keyReleased[i] =
                                    (keyHeld[i] = false);
                }
            }

            repaint();
            serviceRepaints();
            frameCount++;
            // Example: 60 frames over a 1200 ms window give 60 * 1000 / 1200 = 50 fps.
            int fpsWindow = (int) (gameTime - lastFpsTime);
            if (fpsWindow > 1000) {
                fps = (frameCount - lastFpsFrame) * 1000
                        / fpsWindow;
                lastFpsTime = gameTime;
                lastFpsFrame = frameCount;
            }
            // Sleeps out the rest of a 20 ms budget, so the loop runs at most about 50 frames a
            // second; longer frames are not made up.
            long sleepTime = 20L - (System.currentTimeMillis() - frameStart);
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                }
            }
            // Example: frames ending 25 ms apart give a delta of 25. A 500 ms stall adds 500 to
            // gameTime but only 200 to elapsedTime.
            if (lastFrameTime != 0L) {
                frameDelta = System.currentTimeMillis() - lastFrameTime;
            }
            gameTime += frameDelta;
            if (frameDelta > 200L) {
                frameDelta = 200L;
            }
            if (timerActive) {
                elapsedTime += frameDelta;
            }
            lastFrameTime = System.currentTimeMillis();
        }
    }

    // keeps only the text of segments inside the groups listed in groupWhitelist
    public static final void loadTextData(String languageCode,
                                          int[] groupWhitelist) {
        if (checkToken10 != Guard.tokens[10]) {
            return;
        }
        // Language file layout: a short range count, that many pairs of int bounds, a short
        // segment count, then for each segment a short byte length followed by its bytes.
        textData = null;
        textOffsets = null;
        textLengths = null;
        textSegmentCount = 0;

        short totalBytes = 0;
        int bufferSize = 0x1000;
        byte[] buffer = null;
        try {
            DataInputStream dis =
                    openResource(new StringBuffer().append(languageCode)
                            .append(".bin").toString());
            try {
                segmentRanges = new int[dis.readShort() * 2];
                for (int i = 0; i < segmentRanges.length; i++) {
                    segmentRanges[i] = dis.readInt();
                }
                buffer = new byte[bufferSize];
                textSegmentCount = dis.readShort();
                textOffsets = new short[textSegmentCount];
                textLengths = new short[textSegmentCount];
                for (int segment = 0; segment < textSegmentCount; segment++) {
                    short segmentLength = dis.readShort();
                    // The buffer grows by 2048 bytes whenever the next segment could reach its
                    // end.
                    if (totalBytes + segmentLength >= bufferSize) {
                        bufferSize += 2048;
                        byte[] newBuffer = new byte[bufferSize];
                        System.arraycopy(buffer, 0, newBuffer,
                                0, totalBytes);
                        buffer = newBuffer;
                    }
                    boolean allowed = false;
                    // Dropped segments keep an offset at the current end and a length of 0, so
                    // getString returns an empty string for them. The file's bytes are still read
                    // to keep the stream in step.
                    textOffsets[segment] = totalBytes;
                    for (int i = 0; i < groupWhitelist.length; i++) {
                        int group = groupWhitelist[i];
                        // Groups beyond the file's count are ignored. With menuTextGroups, group 3
                        // keeps segments from segmentRanges[6] up to but not including
                        // segmentRanges[7].
                        if (group < segmentRanges.length / 2) {
                            int start = segmentRanges[group * 2];
                            int end = segmentRanges[group * 2 + 1];
                            if ((segment >= start) && (segment < end)) {
                                allowed = true;
                                break;
                            }
                        }
                    }
                    textLengths[segment] = segmentLength;
                    for (int j = 0; j < segmentLength; j++) {
                        byte value = dis.readByte();
                        if (allowed) {
                            buffer[totalBytes++] = value;
                        }
                    }
                    if (!allowed) {
                        textLengths[segment] = 0;
                    }
                }
            } finally {
                dis.close();
            }
        } catch (Throwable e) {
        }

        textData = new byte[totalBytes];
        // A missing file leaves no buffer and no texts; getString then gives empty strings.
        if (buffer != null) {
            System.arraycopy(buffer, 0, textData, 0, totalBytes);
        }
    }

    // builds a PNG from a chunk stream and a separately stored palette
    public static final Image loadPalettedImage(String pngKey,
                                            String paletteKey) {
        if (checkToken11 != Guard.tokens[11]) {
            return null;
        }
        try {
            int pngCapacity = 0x1000;
            byte[] pngData = new byte[pngCapacity];

            // Bytes 0 and 1 are reserved for the total length, so the image data starts at index
            // 2.
            int offset = 2;
            int scanState = -1;

            // reads up to and including the IEND chunk and its checksum
            try {
                DataInputStream pngStream
                        = new DataInputStream(openResource(pngKey));
                try {
                    // Reading stops when scanState reaches 0. It stays -1 until the end-chunk name
                    // is seen, is then set to 5 and decremented on the same byte, so four more
                    // bytes, the chunk's checksum, are read.
                    while (scanState != 0) {
                        pngData[offset] =
                                pngStream.readByte();
                        if (++offset == pngCapacity) {
                            // A buffer that fills on the last byte, when scanState is 1, is not
                            // grown, since the loop ends there.
                            if (scanState != 1) {
                                byte[] newTable
                                        = new byte[pngCapacity + 1024];
                                System.arraycopy(pngData, 0, newTable,
                                        0, offset);
                                pngData = newTable;
                                pngCapacity += 1024;
                            }
                        }
                        if (offset > 4) {
                            if ((pngData[offset - 1] == 68)
                                    && (pngData[offset - 2] == 78)) {
                                if ((pngData[offset - 3] == 69)
                                        && (pngData[offset - 4] == 73)) {
                                    scanState = 5;
                                }
                            }
                        }
                        if (scanState > 0) {
                            scanState--;
                        }
                    }
                } finally {
                    pngStream.close();
                }
            } catch (Exception e) {
            }

            if (offset != pngCapacity) {
                byte[] trimmed = new byte[offset];
                System.arraycopy(pngData, 0, trimmed, 0, offset);
                pngData = trimmed;
            }
            // The length is stored low byte first in the first two bytes and read back from there
            // for createImage.
            pngData[0] = (byte) (offset & 0xff);
            pngData[1] = (byte) (offset >> 8);

            int paletteLength;
            byte[] paletteData;
            DataInputStream paletteStream =
                    new DataInputStream(openResource(paletteKey));
            try {
                // Palette file: a length, one int that is skipped, then the palette bytes followed
                // by 4 checksum bytes.
                paletteLength = paletteStream.readInt();
                paletteStream.readInt();
                paletteData = new byte[paletteLength + 4];
                for (int i = 0; i < paletteLength + 4; i++) {
                    paletteData[i] = paletteStream.readByte();
                }
            } finally {
                paletteStream.close();
            }

            // find the PLTE chunk and overwrite its data and checksum
            int i = 0;
            while ((pngData[i] != 80)
                    || (pngData[i + 1] != 76)
                    || (pngData[i + 2] != 84)
                    || (pngData[i + 3] != 69)) {
                i++;
            }
            // The chunk's length field is not rewritten, so the palette must have the length the
            // chunk already declares.
            int writePos = i + 4;
            for (int j = 0; j < paletteLength; j++) {
                pngData[writePos++] = paletteData[j];
            }
            pngData[writePos++] = paletteData[paletteLength];
            pngData[writePos++] = paletteData[paletteLength + 1];
            pngData[writePos] = paletteData[paletteLength + 2];
            pngData[writePos + 1] = paletteData[paletteLength + 3];

            return Image.createImage(pngData, 2,
                    ((pngData[1] << 8) & 0xff00)
                            + (pngData[0] & 0xff) - 2);
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Outside state 4, draws the background, the splash image, optional text above the bar, then
     * the bar and its progress. Example for 240x320: the bar is 192 by 12 at (24, 288), the inner
     * track is 187 by 6 at (26, 291), and 50 percent fills 93 pixels.
     */
    public final void drawLoadingScreen(Graphics g, int background,
                               int barColor,
                               int progressColor,
                               boolean showText) {
        if (checkToken11 != Guard.tokens[11]) {
            return;
        }
        if (gameState != 4) {
            int barWidth = (screenWidth * 8) / 10;
            int barHeight = (screenHeight * 4) / 100;
            if (barHeight % 2 != 0) {
                barHeight--;
            }
            int barY = (screenHeight * 9) / 10;
            int barX = screenWidth / 10;
            int innerWidth = (screenWidth * 78) / 100;
            int innerHeight = (screenHeight * 2) / 100;
            if (innerHeight % 2 != 0) {
                innerHeight--;
            }
            int innerX = (screenWidth - innerWidth) / 2;
            int innerY = barY + (barHeight / 2) - (innerHeight / 2);

            g.setColor(background);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (splashImage != null) {
                g.drawImage(splashImage,
                        (screenWidth - splashImage.getWidth()) / 2,
                        (screenHeight - splashImage.getHeight())
                                / 2, 0);
            }

            if (showText) {
                drawAlignedText(g, getString(40),
                        screenWidth >> 1,
                        barY - (charHeight * 3 >> 1), Graphics.HCENTER);
            }
            g.setColor(barColor);

            g.fillRect(barX, barY, barWidth,
                    barHeight);
            g.setColor(progressColor);
            int progressWidth;
            // Screens too short for a track of at least 1 pixel fill the progress across the outer
            // bar instead.
            if (innerHeight > 0) {
                barHeight = innerHeight;
                progressWidth = (loadProgress * innerWidth) / 100;
                barY = innerY;
            } else {
                progressWidth = (loadProgress * barWidth) / 100;
                innerX = barX;
            }
            g.fillRect(innerX, barY, progressWidth, barHeight);
        } else {
            g.setColor(background);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawSoftKeys(g);
        }

        // In states 3 and 4, both layouts also show the race title, plus a portrait and text
        // chosen by AnimatedSprite's game mode and race type.
        if ((gameState == 3)
                || (gameState == 4)) {
            int state = AnimatedSprite.gameMode;
            int subState = AnimatedSprite.currentRaceType();
            int messageId = AnimatedSprite.currentEntryTitleId();
            if (messageId != -1) {
                drawAlignedText(g, getString(messageId), 0,
                        screenHeight / 40, Graphics.HCENTER);
            }

            if ((state == 1)
                    || ((state == 2) && (subState == 2))) {
                int iconIdx = AnimatedSprite.currentLevelLowNibble();
                AnimatedSprite.portraitSprite.drawFrameAt(g, iconIdx,
                        centerX, bottomY / 4, false);
                String[] lines = splitLines(getString(307), 0, screenWidth);
                int top = bottomY / 2;
                for (int i = 0; i < lines.length; i++) {
                    drawAlignedText(g, lines[i], 0, top, Graphics.HCENTER);
                    top += charHeight + 3;
                }
            } else if (state == 2) {
                if ((subState == 3)
                        || (subState == 5)
                        || (subState == 4)
                        || (subState == 6)) {
                    int iconIdx = AnimatedSprite.currentLevelLowNibble();
                    AnimatedSprite.portraitSprite.drawFrameAt(g,
                            iconIdx, centerX,
                            bottomY / 4, false);
                    String[] lines = splitLines(AnimatedSprite.objectiveText(), 0,
                            screenWidth);
                    int pos = bottomY / 2;
                    for (int i = 0; i < lines.length; i++) {
                        drawAlignedText(g, lines[i], 0, pos, Graphics.HCENTER);
                        pos += charHeight + 3;
                    }
                }
            } else if (state == 3) {
                String[] lines2 = splitLines(AnimatedSprite.objectiveText(), 0,
                        screenWidth);
                int textHeight = lines2.length * (charHeight + 3) - 3;
                int pos2 = (bottomY - textHeight) / 2;
                for (int i2 = 0; i2 < lines2.length; i2++) {
                    drawAlignedText(g, lines2[i2], 0, pos2, Graphics.HCENTER);
                    pos2 += charHeight + 3;
                }
            }
        }
    }

    /**
     * Draws by state: the loading screen without text in 8, gameScreen in 0, the menu in 1, splash
     * images in 7, and the loading screen with text in 3, 4 and 5. Each path fills the whole
     * screen first, so nothing from the previous frame shows through.
     */
    public void paint(Graphics g) {
        if (checkToken12 != Guard.tokens[12]) {
            return;
        }
        if (gameState == 8) {
            drawLoadingScreen(g, 16777215, 0, 12294400, false);
        }

        if (gameState == 0) {
            gameScreen.paint(g);
        }

        if (gameState == 1) {
            menuScreen.paintMenu(g);
        }

        if ((gameState == 7) && (splashIndex >= 0)) {
            g.setColor(splashColors[splashIndex]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                g.drawImage(splashImage,
                        (screenWidth - splashImage.getWidth()) / 2,
                        (screenHeight - splashImage.getHeight()) / 2, 0);
                if (logoOverlay != null) {
                    // The logo is placed at the splash image's top-left corner, kept on screen
                    // when the splash is larger than the canvas.
                    int x = (screenWidth - splashImage.getWidth()) / 2;
                    int y = (screenHeight - splashImage.getHeight()) / 2;
                    if (x < 0) {
                        x = 0;
                    }
                    if (y < 0) {
                        y = 0;
                    }
                    g.drawImage(logoOverlay, x, y, 0);
                }
                // The last splash image carries string 26, wrapped with a margin of an eighth of
                // the screen width on each side.
                if ((splashIndex == 2)) {
                    int margin = screenWidth / 8;
                    AnimatedSprite.drawTextLines(g,
                            wrapText(getString(26),
                                    margin, screenWidth), margin,
                            (screenHeight * 3) / 4, Graphics.HCENTER);
                }
            }
        }

        if ((gameState == 3)
                || (gameState == 4)
                || (gameState == 5)) {
            drawLoadingScreen(g, 0, 16777215, 12294400, true);
        }

        // Toggled by the # code 2005; draws the fps figure near the bottom left.
        if (fpsShown) {
            g.setColor(65280);
            g.drawString(Integer.toString(fps), 0,
                    (screenHeight * 4) / 5, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Nothing is done with commands beyond the guard.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (checkToken12 != Guard.tokens[12]) {
            return;
        }
    }

    // first pass counts the lines, second pass fills them
    public static final String[] wrapText(String text, int margin,
                                          int width) {
        if (checkToken13 != Guard.tokens[13]) {
            return null;
        }
        String[] lines = null;
        // Lines may be width - 2*margin pixels wide. Example: width 240 and margin 30 give 180.
        // Empty text returns null before any pass.
        int maxWidth = width - margin * 2;
        int count = 0;
        if (text.length() == 0) {
            return null;
        }
        do {
            int lineStart = 0;
            int wordStart = 0;
            int currentWidth = 0;
            int breakPos = 0;
            int breakAt = 0;
            if (count != 0) {
                lines = new String[count];
            }
            boolean newLine = false;
            count = 0;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                // While the line is narrower than maxWidth, characters are added. A space records
                // where the next word starts and the line width before it.
                if (currentWidth < maxWidth) {
                    if (ch == ' ') {
                        wordStart = i + 1;
                        breakPos = currentWidth;
                        currentWidth += drawChar(null, ch, 0, 0);
                    } else if (ch == '\n') {
                        newLine = true;
                        breakAt = i + 1;
                    } else {
                        currentWidth += drawChar(null, ch, 0, 0);
                    }
                } else if (breakPos != 0) {
                    i = wordStart - 1;
                    currentWidth = breakPos - charFont.getCellOffset(0);
                    newLine = true;
                    breakAt = wordStart;
                } else {
                    newLine = true;
                    breakAt = i;
                    i--;
                }
                if (i == text.length() - 1) {
                    breakAt = i + 1;
                    newLine = true;
                }
                int lineEnd = breakAt;
                if (newLine) {
                    int lineWidth = 0;
                    // A trailing space is left off the stored line.
                    if ((lineEnd != 0) && (text.charAt(lineEnd - 1) == ' ')) {
                        breakAt = lineEnd - 1;
                    } else {
                        breakAt = lineEnd;
                    }
                    if (lineStart < breakAt) {
                        String word = "";
                        for (; lineStart < breakAt; lineStart++) {
                            char wc = text.charAt(lineStart);
                            word = new StringBuffer().append(word)
                                    .append(wc).toString();
                            lineWidth += drawChar(null, wc, lineWidth + margin, 0);
                        }
                        if (lines != null) {
                            lines[count] = word;
                        }
                        count++;
                    }
                    currentWidth = 0;
                    lineStart = lineEnd;
                    breakPos = 0;
                    newLine = false;
                }
            }
        } while (lines == null);
        return lines;
    }

    /**
     * Greedy word wrap into lines at most right - 2*left pixels wide. Example: left 0 and right
     * 120 give 120. A newline ends a line and is not kept, and an empty text gives one empty line.
     */
    public static String[] splitLines(String text, int left,
                                      int right) {
        if (checkToken12 != Guard.tokens[12]) {
            return null;
        }
        char[] chars = text.toCharArray();
        int size = chars.length;
        Vector result = new Vector(10);
        int maxWidth = right - left * 2;
        char[][] array = null;
        if (chars.length != 0) {
            int lastBreak = -1;
            StringBuffer line = new StringBuffer();
            int lineStart = 0;
            for (int i = 0; i < size; i++) {
                char ch = chars[i];
                boolean newLine = ch == '\n';
                if (!newLine) {
                    line.append(ch);
                }
                // Widths are checked only at spaces, newlines and the last character, so a line is
                // judged a word at a time.
                if ((ch == ' ')
                        || (i == size - 1)
                        || (ch == '\n')) {
                    int width =
                            measureChars(chars, lineStart,
                                    i + 1 - lineStart);
                    // When an earlier space exists on the line, everything from that space on is
                    // removed and the scan resumes just after it, so the rest is wrapped again.
                    if (width > maxWidth) {
                        if (lastBreak != -1) {
                            line.delete(lastBreak - lineStart,
                                    i - lineStart + 1);
                            i = lastBreak;
                        } else if (ch == ' ') {
                            line.deleteCharAt(line.length() - 1);
                        } else {
                            // break at a soft hyphen, or where the width runs out
                            for (int j = 0;
                                 j < i - lineStart; j++) {
                                if (line.charAt(j) != '\u00ad') {
                                    if (measureChars(chars, lineStart, j)
                                            >= maxWidth) {
                                        line.delete(j,
                                                i - lineStart + 1);
                                        i = lineStart + j - 1;
                                    }
                                } else {
                                    line.setCharAt(j, '-');
                                    line.delete(j + 1,
                                            i - lineStart + 1);
                                    i = lineStart + j;
                                }
                            }
                        }
                        newLine = true;
                    } else if ((i == size - 1) || (ch == '\n')) {
                        newLine = true;
                    } else {
                        lastBreak = i;
                    }
                }
                if (newLine) {
                    int length = line.length();
                    char[] lineChars = new char[length];
                    line.getChars(0, length, lineChars, 0);
                    line = new StringBuffer();
                    // The next line starts after the character that ended this one.
                    lineStart = i + 1;
                    result.addElement(lineChars);
                    lastBreak = -1;
                }
            }
        } else {
            result.addElement(chars);
        }

        array = new char[result.size()][];
        for (int i = 0; i < result.size(); i++) {
            array[i] = (char[]) result.elementAt(i);
        }

        String[] lines = new String[array.length];
        for (int index = 0; index < array.length; index++) {
            lines[index] = new String(array[index]);
        }

        return lines;
    }

    /**
     * Ids above 1000 are first resolved through the menu sprite, and 999 from there returns
     * AnimatedSprite.statusText. Id 95 gets the app name, vendor and version put in front of its
     * text.
     */
    public static final String getString(int id) {
        if (checkToken12 != Guard.tokens[12]) {
            return null;
        }
        if (id > 1000 && menuScreen != null) {
            id = menuScreen.resolveMessage(id);
            if (id == 999) {
                return AnimatedSprite.statusText;
            }
        }

        try {
            // Lengths are in bytes, so the char array always has room; decoding yields at most
            // that many chars.
            short byteLength = textLengths[id];
            int bytePos = textOffsets[id];
            char[] chars = new char[byteLength];

            int charCount = 0;
            int end = bytePos + byteLength;

            // UTF-8 with up to three bytes per character
            while (bytePos < end) {
                int char1 = textData[bytePos++] & 0xff;
                // Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                if (char1 >= 128) {
                    int high;
                    if (char1 >= 224) {
                        high = (char1 & 0xf) << 12
                                | (textData[bytePos++] & 0x3f) << 6;
                    } else {
                        high = (char1 & 0x1f) << 6;
                    }
                    char1 = high | textData[bytePos++] & 0x3f;
                }
                chars[charCount++] = (char) char1;
            }
            String value = new String(chars, 0,
                    charCount);

            if (id == 95) {
                return new StringBuffer()
                        .append(getAppProperty("MIDlet-Name"))
                        .append("\n")
                        .append(getAppProperty("MIDlet-Vendor"))
                        .append("\n")
                        .append(version).append("\n").append(value)
                        .toString();
            }

            return value;
        } catch (Exception e) {
            return "";
        }
    }

}
