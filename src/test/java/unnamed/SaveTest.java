/*
 * Checks that game progress is saved, cleared on reset, and reported when a save fails.
 * progressSurvivesARestart runs main twice in child JVMs sharing one home directory where the
 * record store lives in files: the first run picks a language, answers the sound prompt, runs two
 * cheats and leaves screen 2, and the second only starts. Each run prints one RESULT line of
 * language, sound, money, career section and a race's cleared flag, and both lines must match.
 * resetClearsProgressAndAFailedSaveShowsItsScreen runs in the test JVM, resets through the menu,
 * then swaps in a record store manager with no space so the next save fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Job 12: progress survives a restart of the MIDlet, reset clears it, a failed save shows 13. */
public class SaveTest {
    /** One run of the game in its own JVM, with the record store kept in files under home. */
    public static void main(String[] args) {
        GameRun.start("src/main/jad/FF42D.jad", "file");
        // args[0] must be given: "first" runs the setup steps, anything else only waits for the
        // splashes, since the saved language skips the language menu.
        if (args[0].equals("first")) {
            GameRun.waitFor("the language menu", 20000, () -> GameRun.onScreen(11));
            GameRun.press(GameRun.DOWN);
            GameRun.press(GameRun.SOFT_LEFT);
            GameRun.waitFor("the splash screens", 5000, () -> MainGameCanvas.gameState == 7);
            while (!GameRun.onScreen(1)) {
                GameRun.press(GameRun.FIRE);
            }
            GameRun.choose(506);
            GameRun.waitFor("the main menu", 5000, () -> GameRun.onScreen(0));
            GameRun.cheat(6736);
            GameRun.cheat(2274);
            GameRun.open(2);
            GameRun.press(GameRun.SOFT_RIGHT);
        } else {
            GameRun.waitFor("the splash screens", 20000, () -> MainGameCanvas.gameState == 7);
        }
        GameRun.pause(500);
        // The parent keeps the text after "RESULT ", five values separated by single spaces.
        System.out.println("RESULT " + MainGameCanvas.language + " " + MainGameCanvas.soundEnabled + " "
                + AnimatedSprite.money + " " + AnimatedSprite.careerSection + " "
                + AnimatedSprite.raceTemplates[AnimatedSprite.CAREER_TABLE[2][3]].raceCleared);
        // The parent's run checks this exit code is 0.
        System.exit(0);
    }

    static String run(File home, String step) throws Exception {
        // Under surefire the test classpath is in its own property; otherwise the JVM's class path
        // is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process process = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", classPath, SaveTest.class.getName(), step).redirectErrorStream(true).start();
        String result = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The child's output is read to the end before waitFor, so the child cannot stall on a
        // full output pipe; the last RESULT line wins.
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("RESULT ")) {
                result = line.substring(7);
            }
        }
        assertEquals(0, process.waitFor());
        // Null when no RESULT line was printed, which fails the caller's equality check.
        return result;
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        File home = new File("target/save-home");
        home.mkdirs();
        // Empties the home directory so the first run starts without saved data.
        for (File f : home.listFiles()) {
            delete(f);
        }
        assertEquals("DE true 600 1 true", run(home, "first"));
        // The second run only starts, so matching values must come from the store written by the
        // first.
        assertEquals("DE true 600 1 true", run(home, "second"));
    }

    static void delete(File f) {
        // Children go first because File.delete does not remove a directory that still has
        // entries.
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                delete(c);
            }
        }
        f.delete();
    }

    @Test
    public void resetClearsProgressAndAFailedSaveShowsItsScreen() throws Exception {
        GameRun.toMainMenu();
        GameRun.cheat(6736);
        GameRun.cheat(2274);
        GameRun.cheat(2277);
        GameRun.open(2);
        GameRun.choose(8);
        GameRun.waitFor("the reset prompt", 3000, () -> GameRun.onScreen(8));
        GameRun.choose(509);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
        assertEquals(0, AnimatedSprite.money);
        assertEquals(0, AnimatedSprite.careerSection);
        assertFalse(AnimatedSprite.raceTemplates[0].raceCleared);
        assertFalse(AnimatedSprite.carOwned[0]);
        // The saved data, read through GarageTest.savedInts, shows 0 as well.
        assertEquals(0, GarageTest.savedInts()[1]);
        // A save into a full record store sends the next screen change to 13, whose OK goes on to it.
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        GameRun.open(2);
        GameRun.choose(8);
        GameRun.waitFor("the reset prompt", 3000, () -> GameRun.onScreen(8));
        GameRun.choose(509);
        GameRun.waitFor("the save failed screen", 3000, () -> GameRun.onScreen(13));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
        // Dismissing screen 13 clears saveFailed.
        assertTrue(!MainGameCanvas.saveFailed);
    }
}
