/*
 * Drives the challenge menu (screen 22) and its two lists (screens 23 and 24) in one emulator
 * session whose state passes from test to test in name order. finish takes a loading challenge
 * through startRace, ends it with the win or fail code, checks the result screen and returns to
 * the challenge menu. record reads a challenge template's best time. The tests cover the lock that
 * lasts until the plain career races are won, the time each challenge type records, a failed run
 * that leaves its record alone, and the reset prompt that clears every record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 8: the challenges, their two kinds of list, the records and their reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {
    @BeforeClass
    public static void startUp() {
        GameRun.toMainMenu();
    }

    /** Runs the challenge that is loading to its end: won by the win code, else lost by the fail code. */
    static void finish(boolean win, int type) {
        // MainGameCanvas.gameState 4 is the loading briefing, which startRace then confirms.
        GameRun.waitFor("the challenge", 10000, () -> MainGameCanvas.gameState == 4);
        assertEquals(3, AnimatedSprite.gameMode);
        // Commands 532 to 535 start challenge types 8 to 11, in that order.
        assertEquals(type, AnimatedSprite.currentRaceType());
        GameRun.startRace();
        GameRun.cheat(win ? 9464 : 3384);
        // AnimatedSprite.gameState becomes 12 after the win code and 13 after the fail code.
        GameRun.waitFor("the end", 5000, () -> AnimatedSprite.gameState == (win ? 12 : 13));
        GameRun.press(GameRun.SOFT_LEFT);
        // Result screen 32 follows a win and 33 a failure.
        GameRun.waitFor("the result", 5000, () -> GameRun.onScreen(win ? 32 : 33));
        // A failed run sets no time or record, so its screen shows none.
        assertEquals(win ? 1014 : 51, MainGameCanvas.menuScreen.getBodyTextId(-1));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the challenges", 5000, () -> GameRun.onScreen(22));
    }

    /**
     * The best time is kept in the template's anchorY, and 0 means no record, as the reset test
     * checks.
     */
    static int record(int template) {
        return AnimatedSprite.challengeTemplates[template].anchorY;
    }

    @Test
    public void a_challengesOpenWithTheCareerProgress() {
        // Before any career progress the challenge menu has a single entry, and it runs the locked
        // command 500.
        GameRun.open(22);
        assertEquals("locked", 1, MainGameCanvas.menuScreen.anchorX);
        assertEquals(500, MainGameCanvas.menuScreen.getEntryCommand(-1, 0));
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
        // 2274 marks every plain career race won, as MenuTest shows, which opens five entries
        // under the first section's title 167.
        GameRun.cheat(2274);
        GameRun.open(22);
        assertEquals(5, MainGameCanvas.menuScreen.anchorX);
        assertEquals(167, MainGameCanvas.menuScreen.getTitleTextId(-1));
    }

    @Test
    public void b_bothChallengeTypesRecordTheirTimes() {
        GameRun.choose(532);
        finish(true, 8);
        // A won run stores a positive time where there was none before.
        assertTrue(record(0) > 0);
        GameRun.choose(533);
        finish(true, 9);
        assertTrue(record(1) > 0);
        // A run that fails keeps the record it had.
        int before = record(0);
        GameRun.choose(532);
        finish(false, 8);
        assertEquals(before, record(0));
    }

    @Test
    public void c_theListsLaunchTheirChallenges() {
        GameRun.choose(23);
        GameRun.waitFor("the list", 3000, () -> GameRun.onScreen(23));
        // This list holds one entry, which launches type 10, while the lap list launches type 11.
        assertEquals(1, MainGameCanvas.menuScreen.anchorX);
        GameRun.choose(534);
        finish(true, 10);
        GameRun.choose(24);
        GameRun.waitFor("the lap list", 3000, () -> GameRun.onScreen(24));
        GameRun.choose(535);
        finish(true, 11);
        // A won challenge also marks its template cleared.
        assertTrue(AnimatedSprite.challengeTemplates[3].raceCleared);
    }

    @Test
    public void d_recordsShowAndReset() {
        GameRun.choose(25);
        GameRun.waitFor("the records", 3000, () -> GameRun.onScreen(25));
        // statusText holds what the records screen shows, and the record must appear in the format
        // that formatTime gives it.
        String records = AnimatedSprite.statusText;
        assertTrue(records, records.contains(MainGameCanvas.formatTime(record(0), true, true)));
        GameRun.press(GameRun.SOFT_LEFT);
        // Soft-left on the records screen opens the reset prompt (screen 40), and command 547
        // confirms it and returns to screen 25.
        GameRun.waitFor("the reset prompt", 3000, () -> GameRun.onScreen(40));
        GameRun.choose(547);
        GameRun.waitFor("the records", 3000, () -> GameRun.onScreen(25));
        // Every template reads 0 after the reset, including any not run here.
        for (int i = 0; i < AnimatedSprite.challengeTemplates.length; i++) {
            assertEquals(0, record(i));
        }
    }
}
