/*
 * Runs the plain build from a fresh start in one shared game run. Setup starts the game and, on
 * each poll while waiting for the language menu, paints the screen to catch the loading bar. The
 * first test chooses German, skips the splashes and lets the sound prompt time out to the main
 * menu; the second opens more games and confirms, which exits the game. The forced-language test
 * instead runs main in a child JVM with a jad carrying one extra attribute, and reads the result
 * from its exit code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

/** Jobs 1, 2 and 3: start-up, language, sound prompt; then job 14's more games, which exits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    /**
     * Set if any startup poll saw the bar; |= keeps it true once set.
     */
    private static boolean sawLoadingBar;

    @BeforeClass
    public static void startUp() {
        GameRun.start("src/main/jad/FF42D.jad");
        GameRun.waitFor("the language menu", 20000, () -> {
            // Short-circuiting paints only while state 8 shows with progress above zero.
            sawLoadingBar |= MainGameCanvas.gameState == 8 && MainGameCanvas.loadProgress > 0 && loadingBarShown();
            return GameRun.onScreen(11);
        });
    }

    /** The screen as painted now holds the progress colour of the loading bar's fill. */
    static boolean loadingBarShown() {
        Image image = Image.createImage(MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        MainGameCanvas.instance.paint(image.getGraphics());
        int[] row = new int[MainGameCanvas.screenWidth];
        for (int y = 0; y < MainGameCanvas.screenHeight; y++) {
            // Copies one row of pixels at a time into a buffer one screen width long.
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int pixel : row) {
                // Masking with 0xFFFFFF drops the alpha byte before comparing the colour; the scan
                // stops at the first match.
                if ((pixel & 0xFFFFFF) == 12294400) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void firstRunGoesFromLoadingThroughLanguageSplashesAndSoundPromptToMainMenu() {
        assertTrue("the loading bar fills while the game loads", sawLoadingBar);
        // Deutsch is the second language; its texts are loaded and the choice is saved.
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the splash screens", 5000, () -> MainGameCanvas.gameState == 7);
        assertEquals("DE", MainGameCanvas.language);
        // String 57 is the German text only once the German texts have loaded.
        assertEquals("Deutsch", MainGameCanvas.getString(57));
        // Record 1 holds the language code at offsets 1 and 2; each byte is compared with the char
        // as a number.
        assertEquals('D', savedRecord()[1]);
        assertEquals('E', savedRecord()[2]);
        // Any key skips a splash screen.
        for (int i = 0; i < 3; i++) {
            // Each FIRE must change splashIndex within 5 s, for three splashes.
            int splash = MainGameCanvas.splashIndex;
            GameRun.press(GameRun.FIRE);
            GameRun.waitFor("the next splash", 5000, () -> MainGameCanvas.splashIndex != splash);
        }
        GameRun.waitFor("the sound prompt", 5000, () -> GameRun.onScreen(1));
        // Left alone, the prompt answers by itself after 10 seconds with the saved choice (off).
        GameRun.waitFor("the main menu", 15000, () -> GameRun.onScreen(0));
        assertFalse(MainGameCanvas.soundEnabled);
    }

    @Test
    public void moreGamesHandsTheCatalogUrlToThePlatformAndExits() {
        // A fresh buffer, so only messages logged during this test are searched.
        StringBuffer log = new StringBuffer();
        Logger.addAppender(event -> log.append(event.getMessage()).append('\n'));
        // Captured before the exit, which shows as a different current MIDlet.
        Object game = MIDletBridge.getCurrentMIDlet();
        GameRun.open(12);
        GameRun.choose(508);
        GameRun.waitFor("the game to exit", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
        assertTrue(log.toString(), log.indexOf("http://127.0.0.1:8642/catalog") >= 0);
    }

    /** Starts the game with the given .jad in its own JVM; exits 0 once the splash screens show. */
    public static void main(String[] args) {
        // args[0] is the jad path passed by the forced-language test.
        GameRun.start(args[0]);
        try {
            // The constructor already sets state 7: the load is over once the bar reaches 100.
            GameRun.waitFor("the splash screens", 20000,
                    () -> MainGameCanvas.gameState == 7 && MainGameCanvas.loadProgress == 100);
        } catch (AssertionError e) {
            // waitFor reports a timeout by throwing AssertionError; exit code 1 marks a load that
            // never finished.
            System.exit(1);
        }
        // Exit 0 only if the forced language took effect and string 57 is empty; 2 marks loaded
        // but wrong.
        System.exit("PT".equals(MainGameCanvas.language) && MainGameCanvas.getString(57).isEmpty() ? 0 : 2);
    }

    @Test
    public void theForcedLanguageWithoutATextFileStillLoadsWithEmptyTexts() throws Exception {
        File jad = new File("target/forced-pt.jad");
        // The attribute is appended after the jad's text, so it stands on its own line only if
        // that text ends with a line break.
        Files.write(jad.toPath(), (new String(Files.readAllBytes(Paths.get("src/main/jad/FF42D.jad")), "UTF-8")
                + "UNITYFORCELANGUAGE: PT\n").getBytes("UTF-8"));
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process process = new ProcessBuilder("java", "-Djava.awt.headless=true", "-cp", classPath,
                StartupTest.class.getName(), jad.getPath()).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    static byte[] savedRecord() {
        try {
            // false means a missing store throws instead of being created, and any failure becomes
            // an AssertionError carrying its cause.
            RecordStore store = RecordStore.openRecordStore("ISOGAME", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
