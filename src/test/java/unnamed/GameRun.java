package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a display (Headless, RMS in memory) inside the test
 * JVM, as the README's start command does with a window, and drives it through its own key
 * handlers. Surefire forks a new JVM for each test class, so each class starts the game afresh.
 */
final class GameRun {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Condition {
        boolean holds();
    }

    static void start(String jad) {
        start(jad, "memory");
    }

    /** rms is "memory" (a fresh store) or "file" (kept under user.home between runs). */
    static void start(String jad, String rms) {
        Thread emulator = new Thread(() -> Headless.main(new String[]{"--rms", rms, "--appclassloader", "system",
                "--propertiesjad", jad, "com.ixtatec.ff42d.FF42D"}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the canvas", 20000, () -> MainGameCanvas.instance != null);
    }

    /** Starts the plain build and answers the first-run prompts: English, no sound, main menu. */
    static void toMainMenu() {
        start("src/main/jad/FF42D.jad");
        waitFor("the language menu", 20000, () -> onScreen(11));
        press(SOFT_LEFT);
        waitFor("the splash screens", 5000, () -> MainGameCanvas.gameState == 7);
        for (int i = 0; i < 3; i++) {
            int splash = MainGameCanvas.splashIndex;
            press(FIRE);
            waitFor("the next splash", 5000, () -> MainGameCanvas.splashIndex != splash);
        }
        waitFor("the sound prompt", 5000, () -> onScreen(1));
        press(DOWN);
        press(SOFT_LEFT);
        waitFor("the main menu", 5000, () -> onScreen(0));
    }

    /**
     * Takes the race that is loading past its briefing and, where the race shows its instructions,
     * past them to GO. Career races of type 0 and 1 start without the briefing.
     */
    static void startRace() {
        waitFor("the race", 10000, () -> MainGameCanvas.gameState == 4 || MainGameCanvas.gameState == 0);
        if (MainGameCanvas.gameState == 4) {
            press(SOFT_LEFT);
        }
        waitFor("the race", 5000, () -> MainGameCanvas.gameState == 0);
        pause(300);
        if (AnimatedSprite.gameState == 9) {
            press(SOFT_LEFT);
            waitFor("GO", 8000, () -> AnimatedSprite.gameState == 11);
        }
    }

    static boolean onScreen(int screen) {
        AnimatedSprite menu = MainGameCanvas.menuScreen;
        return MainGameCanvas.gameState == 1 && menu != null && menu.anchorY == screen;
    }

    /** A key press and release, as the device reports them, with time for the game loop to see it. */
    static void press(int keyCode) {
        int frame = MainGameCanvas.frameCount;
        MainGameCanvas.instance.keyPressed(keyCode);
        pause(80);
        // A slow frame clears a key released during it: the key stays down for two whole frames.
        for (int i = 0; i < 100 && MainGameCanvas.frameCount - frame < 2; i++) {
            pause(20);
        }
        MainGameCanvas.instance.keyReleased(keyCode);
        pause(80);
    }

    static void cheat(int code) {
        press('#');
        String digits = Integer.toString(code);
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
        pause(100);
    }

    /**
     * Moves the menu selection to the entry that runs the given command or opens the given screen,
     * and confirms it. Carousel menus (the main menu) move with left/right, the others with up/down.
     */
    static void choose(int target) {
        AnimatedSprite menu = MainGameCanvas.menuScreen;
        int next = menu.hasFlag(-1, 4096) ? RIGHT : DOWN;
        for (int i = 0; i < menu.anchorX; i++) {
            if (menu.getEntryCommand(-1, menu.bonusPoints2) == target) {
                press(SOFT_LEFT);
                return;
            }
            press(next);
        }
        throw new AssertionError("no entry for " + target + " on screen " + menu.anchorY);
    }

    static void open(int screen) {
        choose(screen);
        waitFor("screen " + screen, 3000, () -> onScreen(screen));
    }

    static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    /** Reads a field the game keeps private, as the screen shows it. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = AnimatedSprite.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
