/*
 * Plays a new career through the game's own key handlers, with one emulator session whose money,
 * cleared races and current screen carry from each test to the next, so the tests need
 * NAME_ASCENDING order. winRace ends any loading or running race with the win code and returns to
 * the menus. cleared reads a row's won flag through the career table. The tests go through the
 * lesson, section switching, the next race, the cup with its pages, the race list, and the final
 * race that opens the second section, checking careerRow, prize money and screen text ids.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 7: the career, its sections, race lists, cups, briefings, results and the section price. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Runs once for the class, so every test below starts from the screen and save state the
     * previous test left.
     */
    @BeforeClass
    public static void startUp() {
        GameRun.toMainMenu();
    }

    /** Wins the race that is loading or running, through the result screens, back to a menu. */
    static void winRace() {
        GameRun.startRace();
        // 9464 is the win code that ChallengeTest.finish also uses, entered as '#' and its digits
        // once the race is under way.
        GameRun.cheat(9464);
        // AnimatedSprite.gameState 12 is the won end of a race, and it is kept apart from
        // MainGameCanvas.gameState.
        GameRun.waitFor("the win", 5000, () -> AnimatedSprite.gameState == 12);
        GameRun.press(GameRun.SOFT_LEFT);
        // MainGameCanvas.gameState 1 only says some menu is up, so callers still wait for the
        // screen they expect, such as 26 after a plain race or 18 after the lesson.
        GameRun.waitFor("the menus", 5000, () -> MainGameCanvas.gameState == 1);
    }

    /**
     * Maps a career row to its race template through column 3 of CAREER_TABLE and reads that
     * template's raceCleared flag.
     */
    static boolean cleared(int row) {
        return AnimatedSprite.raceTemplates[AnimatedSprite.CAREER_TABLE[row][3]].raceCleared;
    }

    @Test
    public void a_aNewCareerStartsWithTheLessonThatOpensTheFirstSection() {
        // Command 530 opens the career, and on a new career it goes straight into the lesson
        // (MainGameCanvas.gameState 0) rather than the section screen.
        GameRun.choose(530);
        GameRun.waitFor("the lesson", 10000, () -> MainGameCanvas.gameState == 0);
        // A career race sets gameMode 2, while ChallengeTest expects 3 for challenges.
        assertEquals(2, AnimatedSprite.gameMode);
        assertEquals(0, AnimatedSprite.careerRow);
        assertEquals("the lesson is race type 0", 0, AnimatedSprite.currentRaceType());
        winRace();
        GameRun.waitFor("the section screen", 3000, () -> GameRun.onScreen(18));
        // Winning the lesson moves careerSection to 1; the second section is 9, as the next test
        // shows.
        assertEquals(1, AnimatedSprite.careerSection);
        assertTrue(cleared(0));
        // The in-memory store starts the career without money, so the balance equals the lesson's
        // prize.
        assertEquals("the lesson's prize", 100, AnimatedSprite.money);
    }

    @Test
    public void b_leftAndRightSwitchSections() {
        // Right moves to the next section, whose title text id is 168 against the first section's
        // 167.
        GameRun.press(GameRun.RIGHT);
        GameRun.waitFor("the second section", 3000, () -> AnimatedSprite.careerSection == 9);
        assertEquals(168, MainGameCanvas.menuScreen.getTitleTextId(-1));
        // Command 500 on entry 0 is what a locked section offers; the last test asserts the
        // opposite once money and the final race have opened it.
        assertEquals("the locked section offers nothing", 500, MainGameCanvas.menuScreen.getEntryCommand(-1, 0));
        GameRun.press(GameRun.LEFT);
        GameRun.waitFor("the first section", 3000, () -> AnimatedSprite.careerSection == 1);
        assertEquals(167, MainGameCanvas.menuScreen.getTitleTextId(-1));
    }

    @Test
    public void c_theNextRaceAndItsResultFlow() {
        // Command 523 launches the next career race not yet won, and the assertion below fixes
        // that at row 2.
        GameRun.choose(523);
        GameRun.waitFor("the race", 10000, () -> MainGameCanvas.gameState == 4);
        assertEquals("the next race not yet won", 2, AnimatedSprite.careerRow);
        winRace();
        // Screen 26 is the prize screen of a plain race, and one more soft-left goes back to the
        // section screen.
        GameRun.waitFor("the win screen", 3000, () -> GameRun.onScreen(26));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the section screen", 3000, () -> GameRun.onScreen(18));
        assertTrue(cleared(2));
        // 100 from the lesson plus this race's prize gives 400, so the race pays 300.
        assertEquals(400, AnimatedSprite.money);
    }

    @Test
    public void d_theCupRunsThroughItsBriefingPages() {
        // Command 524 shows page screen 19 with body text 211 before the cup race; after the win,
        // cup-won screen 27 leads to the same page with text 212.
        GameRun.choose(524);
        GameRun.waitFor("the briefing before the cup", 3000, () -> GameRun.onScreen(19));
        assertEquals(211, MainGameCanvas.menuScreen.getBodyTextId(-1));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the cup race", 10000, () -> MainGameCanvas.gameState == 4);
        assertEquals(5, AnimatedSprite.careerRow);
        winRace();
        GameRun.waitFor("the cup won screen", 3000, () -> GameRun.onScreen(27));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the page after the cup", 3000, () -> GameRun.onScreen(19));
        assertEquals(212, MainGameCanvas.menuScreen.getBodyTextId(-1));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the section screen", 3000, () -> GameRun.onScreen(18));
        assertTrue(cleared(5));
    }

    @Test
    public void e_theRaceListLaunchesAChosenRace() {
        // The lesson, row 2 and the cup give 50 % here, checked before row 3 is marked won by
        // hand.
        GameRun.waitFor("all plain races won", 1000, () -> AnimatedSprite.getCompletionPercent() == 50);
        // With every plain race won the first entry opens the list (screen 20) instead.
        AnimatedSprite.raceTemplates[AnimatedSprite.CAREER_TABLE[3][3]].raceCleared = true;
        // changeScreen rebuilds the section screen so its first entry reflects the flag just set.
        MainGameCanvas.menuScreen.changeScreen(18);
        GameRun.choose(20);
        GameRun.waitFor("the race list", 3000, () -> GameRun.onScreen(20));
        // anchorX is the entry count of the current menu, the bound choose loops over, so the list
        // offers two races.
        assertEquals(2, MainGameCanvas.menuScreen.anchorX);
        // choose searches from the current selection onward, so this press makes the second list
        // entry the one that command 528 launches, which is row 3.
        GameRun.press(GameRun.DOWN);
        GameRun.choose(528);
        GameRun.waitFor("the chosen race", 10000, () -> MainGameCanvas.gameState == 4);
        assertEquals(3, AnimatedSprite.careerRow);
        winRace();
        GameRun.waitFor("the prize screen of a plain race, not the cup's", 3000, () -> GameRun.onScreen(26));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the section screen", 3000, () -> GameRun.onScreen(18));
    }

    @Test
    public void f_moneyOpensTheFinalRaceAndWinningItOpensTheNextSection() {
        // CAREER_TABLE[1][2] is the section price, and the money won so far must cover it for
        // command 526 to lead to the final race.
        assertTrue(AnimatedSprite.money >= AnimatedSprite.CAREER_TABLE[1][2]);
        GameRun.choose(526);
        GameRun.waitFor("the page before the final race", 3000, () -> GameRun.onScreen(19));
        GameRun.press(GameRun.SOFT_LEFT);
        // Any state other than the menus is accepted, since startRace inside winRace handles both
        // the briefing (4) and a direct start (0).
        GameRun.waitFor("the final race", 10000, () -> MainGameCanvas.gameState != 1);
        assertEquals(8, AnimatedSprite.careerRow);
        winRace();
        // Winning the final race returns straight to the section screen, with no prize screen or
        // cup page in between.
        GameRun.waitFor("the section screen, not the cup", 3000, () -> GameRun.onScreen(18));
        GameRun.press(GameRun.RIGHT);
        GameRun.waitFor("the second section", 3000, () -> AnimatedSprite.careerSection == 9);
        assertFalse("the second section is open", MainGameCanvas.menuScreen.getEntryCommand(-1, 0) == 500);
        // The newly opened second section starts with its cup at a completion rate of 0.
        assertEquals("the second section's cup", 0, AnimatedSprite.getCompletionRate(1));
    }
}
