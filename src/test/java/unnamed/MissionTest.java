package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 6: the goal types of updateGame that the career, challenge and race tests do not already end
 * both ways. Each race is started from its menu entry and ended by the win or the fail code, but
 * the takedown goals (the second section's main event, challenge type 11) are lost by leaving
 * their targets alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    @BeforeClass
    public static void startUp() {
        GameRun.toMainMenu();
    }

    /** Starts the race that is loading, ends it with the code, and follows the result screens back. */
    static int race(int type, int code, int menu) {
        GameRun.waitFor("the race", 10000, () -> MainGameCanvas.gameState == 4 || MainGameCanvas.gameState == 0);
        assertEquals(type, AnimatedSprite.currentRaceType());
        GameRun.startRace();
        GameRun.waitFor("GO", 8000, () -> AnimatedSprite.gameState == 11);
        GameRun.pause(500);
        assertEquals("the race runs until its goal is decided", 11, AnimatedSprite.gameState);
        GameRun.cheat(code);
        GameRun.waitFor("the end", 5000, () -> AnimatedSprite.gameState >= 12);
        int result = AnimatedSprite.gameState;
        back(menu);
        return result;
    }

    /** Confirms the result screens one at a time until the menu the race was started from. */
    static void back(int menu) {
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the menus", 5000, () -> MainGameCanvas.gameState == 1 && MainGameCanvas.menuScreen != null);
        for (int i = 0; i < 4 && !GameRun.onScreen(menu); i++) {
            int screen = MainGameCanvas.menuScreen.anchorY;
            // After a won cup-type race the cup list follows; its right key leads back.
            GameRun.press(screen == 21 ? GameRun.SOFT_RIGHT : GameRun.SOFT_LEFT);
            GameRun.waitFor("the next screen", 3000, () -> MainGameCanvas.gameState != 1 || MainGameCanvas.menuScreen.anchorY != screen);
        }
        assertTrue(GameRun.onScreen(menu));
    }

    static void lost(int type, int menu) {
        int result = race(type, 3384, menu);
        assertTrue("type " + type + " lost", result == 13 || result == 14);
    }

    /** Left alone, the targets, slower than the player's car, take more than 12 s to reach their goal. */
    static void lostAlone(int type, int menu) {
        GameRun.startRace();
        assertEquals(type, AnimatedSprite.currentRaceType());
        GameRun.waitFor("GO", 8000, () -> AnimatedSprite.gameState == 11);
        int go = MainGameCanvas.getElapsedTime();
        GameRun.waitFor("a target at its goal", 40000, () -> AnimatedSprite.gameState >= 12);
        assertTrue("the targets can be caught", MainGameCanvas.getElapsedTime() - go > 12000);
        assertEquals(13, AnimatedSprite.gameState);
        back(menu);
    }

    /** The section's final race; a page before it, where the table has one, is confirmed. */
    static void finalRace() {
        GameRun.choose(526);
        toRace();
    }

    /** The cup's race n (from 0), from the cup list that opens once codes are used. */
    static void cupRace(int n) {
        GameRun.choose(524);
        GameRun.waitFor("the cups", 3000, () -> GameRun.onScreen(21));
        for (int i = 0; i < n; i++) {
            GameRun.press(GameRun.DOWN);
        }
        GameRun.press(GameRun.SOFT_LEFT);
        toRace();
    }

    static void toRace() {
        GameRun.waitFor("the race or its page", 3000, () -> GameRun.onScreen(19) || MainGameCanvas.gameState != 1);
        if (GameRun.onScreen(19)) {
            GameRun.press(GameRun.SOFT_LEFT);
        }
    }

    @Test
    public void a_theLessonStartsOverWhenTheOtherCarReachesTheGoalFirst() {
        GameRun.choose(530);
        GameRun.waitFor("the lesson", 10000, () -> MainGameCanvas.gameState == 0);
        assertEquals(0, AnimatedSprite.currentRaceType());
        GameRun.waitFor("the lesson's drive", 15000, () -> AnimatedSprite.tutorialStep == 3);
        // The player does not drive; the other car gets to the goal row and the lesson restarts.
        GameRun.waitFor("the restart", 20000, () -> AnimatedSprite.tutorialStep == 1);
        assertEquals("the lesson goes on", 1, AnimatedSprite.gameState);
        GameRun.cheat(9464);
        GameRun.waitFor("the end", 5000, () -> AnimatedSprite.gameState == 12);
        back(18);
        GameRun.cheat(2274);
        GameRun.cheat(6736);
    }

    @Test
    public void b_careerGoalsAreLost() {
        GameRun.press(GameRun.LEFT);
        GameRun.waitFor("the first section", 3000, () -> AnimatedSprite.careerSection == 1);
        cupRace(0);
        lost(5, 18);
    }

    @Test
    public void c_theSecondSectionsGoalsAreWonAndLost() {
        GameRun.press(GameRun.RIGHT);
        GameRun.waitFor("the second section", 3000, () -> AnimatedSprite.careerSection == 9);
        int[] cupTypes = {3, 6, 4};
        for (int n = 0; n < cupTypes.length; n++) {
            cupRace(n);
            assertEquals(12, race(cupTypes[n], 9464, 18));
            cupRace(n);
            lost(cupTypes[n], 18);
        }
        finalRace();
        assertEquals(12, race(1, 9464, 18));
        finalRace();
        lostAlone(1, 18);
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
    }

    @Test
    public void ca_aTakedownRaceWonAndFailedInOneFrameIsWon() {
        GameRun.choose(530);
        GameRun.waitFor("the career", 3000, () -> GameRun.onScreen(18));
        if (AnimatedSprite.careerSection != 9) {
            GameRun.press(GameRun.RIGHT);
        }
        GameRun.waitFor("the second section", 3000, () -> AnimatedSprite.careerSection == 9);
        cupRace(0);
        GameRun.startRace();
        assertEquals(3, AnimatedSprite.currentRaceType());
        // Both codes are given while the race is paused, so the goal is won and failed in the same
        // frame: the win, checked first, ends the race.
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the pause menu", 3000, () -> GameRun.onScreen(4));
        GameRun.cheat(9464);
        GameRun.cheat(3384);
        GameRun.choose(504);
        GameRun.waitFor("the end", 10000, () -> AnimatedSprite.gameState >= 12);
        assertEquals(12, AnimatedSprite.gameState);
        back(18);
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
    }

    @Test
    public void d_challengeGoalsAreLost() {
        GameRun.open(22);
        GameRun.choose(533);
        lost(9, 22);
        GameRun.open(23);
        GameRun.choose(534);
        lost(10, 22);
        GameRun.open(24);
        GameRun.choose(535);
        lostAlone(11, 22);
    }
}
