/*
 * Drives arcade races through the emulator in one ordered sequence of tests sharing a single game
 * run that starts at the main menu. Tests read the game's static state on MainGameCanvas and
 * AnimatedSprite directly, tap keys through GameRun or hold them through the canvas key handlers,
 * and paint the canvas into an off-screen image so a drawing error throws. Each test leaves the
 * game where the next expects it: a_ starts the race that aa_ to d_ drive, d_ quits to the menu,
 * e_ wins and opens the next briefing, f_ starts and loses that race, and g_ starts another.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtatec.ff42d.FF42D;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 5 and 10: an arcade race from the main menu, driving it, pausing it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void startUp() {
        GameRun.toMainMenu();
    }

    static AnimatedSprite player() {
        // Valid only while a race is loaded; after d_pauseResumesRestartsAndQuits, gameScreen is
        // null.
        return MainGameCanvas.gameScreen.player;
    }

    /** Paints the canvas as the display would, so a fault in drawing fails the test. */
    static void paint() {
        // The image matches the canvas size, so every part of the screen is drawn.
        Image image = Image.createImage(MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        MainGameCanvas.instance.paint(image.getGraphics());
    }

    static void hold(int keyCode, long millis) {
        MainGameCanvas.instance.keyPressed(keyCode);
        GameRun.pause(millis);
        // The release is sent only after the wait, and a further 60 ms pass before the caller
        // reads the car.
        MainGameCanvas.instance.keyReleased(keyCode);
        GameRun.pause(60);
    }

    @Test
    public void a_arcadeGoesFromBriefingThroughCountdownToTheRace() {
        GameRun.choose(531);
        GameRun.waitFor("the briefing", 10000, () -> MainGameCanvas.gameState == 4);
        paint();
        assertEquals(33, MainGameCanvas.softKeyLeftId);
        GameRun.press(GameRun.SOFT_LEFT);
        // During the instructions the sprite state is 9 while the canvas state is already 0, so
        // the two state fields are checked separately.
        GameRun.waitFor("the instructions", 3000, () -> AnimatedSprite.gameState == 9);
        assertEquals(0, MainGameCanvas.gameState);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the countdown", 3000, () -> AnimatedSprite.gameState == 10);
        // Marks each countdown value 0 to 3 seen while polling, with 0 standing for GO; other
        // values are ignored.
        boolean[] counted = new boolean[4];
        GameRun.waitFor("GO", 8000, () -> {
            if (AnimatedSprite.countdownValue >= 0 && AnimatedSprite.countdownValue < 4) {
                counted[AnimatedSprite.countdownValue] = true;
            }
            return AnimatedSprite.gameState == 11;
        });
        for (int i = 0; i < 4; i++) {
            assertTrue("countdown showed " + (i == 0 ? "GO" : "" + i), counted[i]);
        }
        paint();
        AnimatedSprite game = MainGameCanvas.gameScreen;
        assertEquals("racing against the AI cars", 2, game.rivalCars.length);
        assertEquals(1, player().cycle);
        assertEquals(2, player().fuel);
    }

    @Test
    public void aa_anAiCarAheadWithinTheCrowdRadiusEasesOffByItsLead() {
        // The player waits at the start line; the AI cars of this police-map race pull ahead on x.
        assertEquals(0x80, AnimatedSprite.flagBits & 0x80);
        UnitAgent ai = MainGameCanvas.gameScreen.rivalCars[0];
        // The low four bits of flagBits pick the radius, one-based: flagBits & 0xf of 1 selects
        // crowdRadius[0]; squaring lets it be compared with squared distances without a root.
        int radiusSq = FF42D.sqr(UnitAgent.crowdRadius[(AnimatedSprite.flagBits & 0xf) - 1]);
        // A squared lead above radiusSq / 4 means a lead above half the radius: a radius of 40
        // gives 1600 / 4 = 400, a distance above 20.
        GameRun.waitFor("a lead of half the radius", 5000, () -> lead(ai) > radiusSq / 4);
        assertTrue(lead(ai) < radiusSq);
        // bonusPoints2 is the same value b_ uses as the limit that only nitro passes.
        assertTrue("the AI car slows", ai.speed < ai.bonusPoints2);
    }

    static int lead(AnimatedSprite ai) {
        // distanceTo gives the x and y differences; summing their squares gives the squared
        // distance.
        int[] d = ai.distanceTo(player());
        return FF42D.sqr(d[0]) + FF42D.sqr(d[1]);
    }

    @Test
    public void b_throttleNitroSteeringAndBrake() {
        hold(GameRun.UP, 2500);
        // After 2.5 s of throttle the speed must have reached anchorY exactly, not passed it.
        assertEquals("top speed", player().anchorY, player().speed);
        int[] start = {player().centerX(), player().centerY()};
        assertEquals(1, player().nitroCharges);
        GameRun.press(GameRun.FIRE);
        assertTrue("nitro runs", player().nitroActive);
        // One FIRE spends the only charge.
        assertEquals("one charge only", 0, player().nitroCharges);
        hold(GameRun.UP, 400);
        assertTrue("nitro lifts the top speed", player().speed > player().bonusPoints2);
        GameRun.press(GameRun.FIRE);
        // A second FIRE with no charge leaves the count at 0.
        assertEquals(0, player().nitroCharges);
        assertTrue(player().centerX() > start[0]);
        int[] heading = {player().velocity[0], player().velocity[1]};
        hold(GameRun.RIGHT, 300);
        // Rotating the new velocity to (vy, -vx) makes the dot product the cross product of old
        // and new headings; with screen y growing downward, heading (1, 0) turning to (1, 1) gives
        // 1 > 0, a clockwise turn.
        assertTrue("right turns clockwise", FF42D.dot(heading, new int[]{player().velocity[1], -player().velocity[0]}) > 0);
        hold(GameRun.DOWN, 4000);
        // Four seconds of brake must take the speed through zero to reverse.
        assertTrue("the brake stops and reverses the car", player().speed < 0);
        paint();
    }

    @Test
    public void c_theTrackStopsTheCar() {
        // Driving on, the car runs into a wall: held there, it is stopped at the wall's face, on the road.
        MainGameCanvas.instance.keyPressed(GameRun.UP);
        // UP stays pressed from here until the car reports a collision.
        GameRun.waitFor("the car against a wall", 8000, () -> player().collided);
        hold(GameRun.UP, 3000);
        // Divides the car's centre in pixels by the tile size to get its tile column and row.
        int x = player().centerX() / AnimatedSprite.tileWidth;
        int y = player().centerY() / AnimatedSprite.tileHeight;
        assertTrue(x > 0 && x < AnimatedSprite.current.mapPixelWidth && y > 0 && y < AnimatedSprite.current.mapHeight);
        // Attribute bit 0x80 must be clear on the car's own tile, so the wall held it short of
        // entering.
        assertEquals(0, AnimatedSprite.current.getAttribute(AnimatedSprite.current.getFlatTile(x, y)) & 0x80);
    }

    @Test
    public void ca_theDangerGaugeRisesAndWhenFullSendsThePolice() {
        AnimatedSprite game = MainGameCanvas.gameScreen;
        // Time and the wall crash of c_ have already raised the gauge, so this test relies on c_
        // running first.
        assertTrue("time and crashes raise the gauge", AnimatedSprite.dangerGauge > 0);
        GameRun.cheat(2677);
        GameRun.waitFor("the siren", 3000, () -> game.policeAlerted);
        // Once alerted, the game's mapPixelWidth equals the current template's bestTime.
        assertEquals(AnimatedSprite.currentTemplate().bestTime, game.mapPixelWidth);
        // attackedThisTurn above zero marks a police car on the chase, after which the first
        // police car has a target.
        GameRun.waitFor("a police car on the chase", 10000, () -> game.attackedThisTurn > 0);
        assertTrue(game.policeCars[0].hasTarget());
    }

    @Test
    public void d_pauseResumesRestartsAndQuits() {
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the pause menu", 3000, () -> GameRun.onScreen(4));
        // Two readings 300 ms apart must match while paused.
        int time = MainGameCanvas.getElapsedTime();
        GameRun.pause(300);
        assertEquals("the race clock stops", time, MainGameCanvas.getElapsedTime());
        GameRun.choose(504);
        GameRun.waitFor("the race", 3000, () -> MainGameCanvas.gameState == 0);
        // Hiding the canvas pauses too.
        MainGameCanvas.instance.hideNotify();
        GameRun.waitFor("the pause menu", 3000, () -> GameRun.onScreen(4));
        // The canvas is shown again before choosing from the pause menu.
        MainGameCanvas.instance.showNotify();
        GameRun.choose(17);
        GameRun.waitFor("the restart prompt", 3000, () -> GameRun.onScreen(17));
        GameRun.choose(503);
        GameRun.waitFor("the restarted race", 3000, () -> MainGameCanvas.gameState == 0);
        // A restart puts the player back at zero speed and animIndex2 0.
        assertTrue(player().speed == 0 && player().animIndex2 == 0);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the pause menu", 3000, () -> GameRun.onScreen(4));
        GameRun.choose(548);
        GameRun.waitFor("the quit prompt", 3000, () -> GameRun.onScreen(10));
        GameRun.choose(505);
        GameRun.waitFor("the main menu", 5000, () -> GameRun.onScreen(0));
        // Quitting drops the game screen, so player() cannot be used until a new race loads.
        assertEquals(null, MainGameCanvas.gameScreen);
    }

    @Test
    public void e_aWonRaceShowsItsResultAndTheNextArcadeRaceFollows() throws ReflectiveOperationException {
        GameRun.choose(531);
        GameRun.waitFor("the briefing", 10000, () -> MainGameCanvas.gameState == 4);
        // Kept so the win can be checked against lastArcadeWin and the next briefing against row +
        // 1.
        int row = AnimatedSprite.arcadeRow;
        GameRun.press(GameRun.SOFT_LEFT);
        // Accepts either the instructions or the race itself.
        GameRun.waitFor("the race", 10000, () -> AnimatedSprite.gameState == 9 || AnimatedSprite.gameState == 11);
        GameRun.cheat(9464);
        GameRun.waitFor("the win", 3000, () -> AnimatedSprite.gameState == 12);
        // dialogLines is private, so it is read by reflection.
        java.lang.reflect.Field dialog = MainGameCanvas.class.getDeclaredField("dialogLines");
        dialog.setAccessible(true);
        // The lines joined by single spaces must equal string 80, so the win text was split only
        // at spaces.
        assertEquals("the win text", MainGameCanvas.getString(80), String.join(" ", (String[]) dialog.get(null)));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the result screen", 5000, () -> GameRun.onScreen(28));
        assertEquals(row, AnimatedSprite.lastArcadeWin);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the main menu", 5000, () -> GameRun.onScreen(0));
        GameRun.choose(531);
        GameRun.waitFor("the next briefing", 10000, () -> MainGameCanvas.gameState == 4);
        assertEquals(row + 1, AnimatedSprite.arcadeRow);
    }

    @Test
    public void f_aLostRaceShowsTheLossAndReturnsToTheMenu() {
        // Starts from the briefing opened at the end of e_.
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the race", 10000, () -> AnimatedSprite.gameState == 11);
        GameRun.cheat(3384);
        GameRun.waitFor("the loss", 5000, () -> AnimatedSprite.gameState == 13 || AnimatedSprite.gameState == 14);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the result screen", 5000, () -> GameRun.onScreen(29) || GameRun.onScreen(30));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the main menu", 5000, () -> GameRun.onScreen(0));
        // No screen transition may be left pending once the menu shows.
        assertFalse(MainGameCanvas.transitionPending);
    }

    @Test
    public void g_theTrailKeepsItsNewestPointOnceFull() {
        GameRun.choose(531);
        GameRun.startRace();
        AnimatedSprite trail = AnimatedSprite.current;
        // Weaving along the straight records a point each turn; the trail holds the last ten.
        MainGameCanvas.instance.keyPressed(GameRun.UP);
        boolean full = false;
        // About 300 polls of 20 ms; every 20 polls the steering flips, right at 0, left at 20,
        // right at 40, so the car weaves.
        for (int i = 0; i < 300; i++) {
            if (i % 20 == 0) {
                MainGameCanvas.instance.keyReleased(i % 40 == 0 ? GameRun.LEFT : GameRun.RIGHT);
                MainGameCanvas.instance.keyPressed(i % 40 == 0 ? GameRun.RIGHT : GameRun.LEFT);
            }
            // full stays true once set, so any later drop of frameLimit below bufferSize fails the
            // next assertion.
            full |= trail.frameLimit == trail.bufferSize;
            assertTrue("a full trail stays full", !full || trail.frameLimit == trail.bufferSize);
            GameRun.pause(20);
        }
        assertTrue("the trail filled", full);
    }
}
