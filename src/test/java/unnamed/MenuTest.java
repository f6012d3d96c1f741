/*
 * Works the main menu of one emulator session in name order: the options sound toggle and its
 * save, the help and about texts, the menu cheat codes, and last the quit prompt, which destroys
 * the MIDlet and so must run after the others. Settings are read from the MainGameCanvas and
 * AnimatedSprite statics, and the sound setting from the first byte of the saved record. Each test
 * except the last returns to the main menu for the next one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 3, 11, 15 and 16 from the main menu: sound, options/help/about, the menu cheats, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startUp() {
        GameRun.toMainMenu();
    }

    @Test
    public void a_soundToggleInOptionsIsSavedWhenLeavingOptions() {
        // toMainMenu answered the sound prompt with no sound, so sound starts off.
        assertFalse(MainGameCanvas.soundEnabled);
        GameRun.open(2);
        // Command 551 toggles sound at once, but the record is written only when the options
        // screen is left, so it is checked after soft-right.
        GameRun.choose(551);
        assertTrue(MainGameCanvas.soundEnabled);
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
        // The first byte of the saved record holds the sound flag, 1 for on and 0 for off.
        assertEquals(1, StartupTest.savedRecord()[0]);
        GameRun.open(2);
        GameRun.choose(551);
        assertFalse(MainGameCanvas.soundEnabled);
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
        assertEquals(0, StartupTest.savedRecord()[0]);
    }

    @Test
    public void b_helpAndAboutShowTheirTexts() {
        GameRun.open(3);
        // Help text is split into lines, and the first line is compared with string 19 on its
        // first 10 characters only, since a line holds just part of the text.
        assertTrue(MainGameCanvas.menuScreen.lines.length > 3);
        assertEquals(MainGameCanvas.getString(19).substring(0, 10), MainGameCanvas.menuScreen.lines[0].substring(0, 10));
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.open(2);
        // The about screen (7) is reached from inside the options screen.
        GameRun.choose(7);
        assertTrue(GameRun.onScreen(7));
        String about = MainGameCanvas.getString(MainGameCanvas.menuScreen.getBodyTextId(-1));
        assertTrue(about, about.startsWith("FF42D\nIxtatec\n1.0.0\n"));
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the options", 3000, () -> GameRun.onScreen(2));
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
    }

    @Test
    public void c_menuCheatCodes() throws Exception {
        int money = AnimatedSprite.money;
        // 6736 adds 1000 money and sets cheatUsed, 2277 owns every car, and 2274 wins each race
        // whose CAREER_TABLE column 0 is 0.
        GameRun.cheat(6736);
        assertEquals(money + 1000, AnimatedSprite.money);
        assertTrue("cheating is remembered", AnimatedSprite.cheatUsed);
        GameRun.cheat(2277);
        for (int i = 0; i < AnimatedSprite.carOwned.length; i++) {
            assertTrue("car " + i + " owned", AnimatedSprite.carOwned[i]);
        }
        GameRun.cheat(2274);
        for (int i = 0; i < AnimatedSprite.CAREER_TABLE.length; i++) {
            if (AnimatedSprite.CAREER_TABLE[i][0] == 0) {
                assertTrue("race " + i + " cleared", AnimatedSprite.raceTemplates[AnimatedSprite.CAREER_TABLE[i][3]].raceCleared);
            }
        }
        // 7668 sets the total score to 1000 and 9376 sets it back to 0, which the two-digit code
        // below must leave unchanged.
        GameRun.cheat(7668);
        assertEquals(1000, MainGameCanvas.getTotalScore());
        GameRun.cheat(9376);
        assertEquals(0, MainGameCanvas.getTotalScore());
        // fpsShown is private, so it is read by reflection, and each 2005 code flips it.
        java.lang.reflect.Field fps = MainGameCanvas.class.getDeclaredField("fpsShown");
        fps.setAccessible(true);
        GameRun.cheat(2005);
        assertTrue(fps.getBoolean(null));
        GameRun.cheat(2005);
        assertFalse(fps.getBoolean(null));
        // A code that is not four digits after '#' does nothing.
        GameRun.cheat(67);
        assertEquals(0, MainGameCanvas.getTotalScore());
    }

    @Test
    public void d_exitConfirmDestroysTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The platform object is the running MIDlet, kept so the wait below can tell when the
        // emulator replaces it.
        assertSame(MainGameCanvas.platform, midlet);
        GameRun.choose(6);
        GameRun.waitFor("the quit prompt", 3000, () -> GameRun.onScreen(6));
        // Its text must give the full clip back, or the selection bar drawn after it is cut away.
        Graphics g = Image.createImage(MainGameCanvas.screenWidth, MainGameCanvas.screenHeight).getGraphics();
        MainGameCanvas.instance.paint(g);
        assertEquals(MainGameCanvas.screenHeight, g.getClipHeight());
        // Command 501 confirms the quit, after which MainGameCanvas.gameState is 6 and
        // MIDletBridge reports another MIDlet.
        GameRun.choose(501);
        GameRun.waitFor("the MIDlet to be destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(6, MainGameCanvas.gameState);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
