/*
 * Checks the garage's car select and paint shop in a career opened after cheats that win the plain
 * races and own every car. Each choice is made through the key handlers and then checked both in
 * the AnimatedSprite statics and in the saved record, which savedInts reads. The tests share one
 * session in name order. The last car equipped in the first test decides which paint the shop in
 * the second test sells, and the third test starts on the paint shop where the second one leaves
 * off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9: the garage, its car select and its paint shop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GarageTest {
    /**
     * 2274 wins every plain race and 2277 owns every car, as MenuTest shows, so command 530 lands
     * on the section screen and command 527 opens the garage.
     */
    @BeforeClass
    public static void startUp() {
        GameRun.toMainMenu();
        GameRun.cheat(2274);
        GameRun.cheat(2277);
        GameRun.choose(530);
        GameRun.waitFor("the career", 3000, () -> GameRun.onScreen(18));
        GameRun.choose(527);
        GameRun.waitFor("the garage", 3000, () -> GameRun.onScreen(35));
    }

    /** The saved ints after the cleared races: section, money, gauge, streak, last, equipped car, paint. */
    static int[] savedInts() throws IOException {
        // StartupTest.savedRecord gives the stored bytes, and the seven ints follow 3 + 4 bytes
        // plus as many bytes as there are race templates.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(StartupTest.savedRecord()));
        in.skip(3 + 4 + AnimatedSprite.raceTemplates.length);
        int[] values = new int[7];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    @Test
    public void a_carSelectEquipsOnlyOwnedCars() throws IOException {
        GameRun.choose(540);
        GameRun.waitFor("the car select", 3000, () -> GameRun.onScreen(36));
        AnimatedSprite menu = MainGameCanvas.menuScreen;
        // On the car select, animIndex holds the number of cars and alternateAnim the car under
        // the cursor, which starts at the equipped car.
        assertEquals(AnimatedSprite.carNameIds.length, menu.animIndex);
        assertEquals(AnimatedSprite.equippedCar, menu.alternateAnim);
        GameRun.press(GameRun.RIGHT);
        assertEquals(1, menu.alternateAnim);
        // The preview sprite's actionCount indexes slotSprites, and the slot of the car being
        // shown must be loaded.
        assertNotNull("the chosen car is shown", MainGameCanvas.slotSprites[((AnimatedSprite) GameRun.field(null, "previewCar")).actionCount]);
        // The left soft key shows text 294 here, and pressing it equips car 1 and saves it as the
        // sixth int.
        assertEquals(294, MainGameCanvas.softKeyLeftId);
        GameRun.press(GameRun.SOFT_LEFT);
        assertEquals(1, AnimatedSprite.equippedCar);
        assertEquals(1, savedInts()[5]);
        // Car 2 is marked as not owned by hand, so pressing the equip key on it must leave car 1
        // equipped.
        AnimatedSprite.carOwned[2] = false;
        GameRun.press(GameRun.RIGHT);
        GameRun.press(GameRun.SOFT_LEFT);
        assertEquals("a car not owned is not equipped", 1, AnimatedSprite.equippedCar);
        // The last car: the paint shop below then sells its paint.
        GameRun.press(GameRun.RIGHT);
        GameRun.press(GameRun.RIGHT);
        GameRun.press(GameRun.SOFT_LEFT);
        assertEquals(AnimatedSprite.carNameIds.length - 1, AnimatedSprite.equippedCar);
        // Its name and its three stat bars are drawn.
        menu.paintMenu(Image.createImage(MainGameCanvas.screenWidth, MainGameCanvas.screenHeight).getGraphics());
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the garage", 3000, () -> GameRun.onScreen(35));
        // Leaving the car select releases the preview sprites, so slotSprites is null again.
        assertEquals(null, MainGameCanvas.slotSprites);
    }

    @Test
    public void b_paintShopShowsItsIntroOnceThenSellsPaint() throws IOException {
        // Command 550 opens the paint shop through intro screen 34 on the first visit, and the
        // second visit at the end of this test skips the intro.
        GameRun.choose(550);
        GameRun.waitFor("the paint shop intro", 3000, () -> GameRun.onScreen(34));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the paint shop", 3000, () -> GameRun.onScreen(37));
        // barSprite's image shows the paint, and a different object after the right press shows
        // the colour was redrawn.
        Object before = GameRun.field(GameRun.field(null, "barSprite"), "spriteImage");
        GameRun.press(GameRun.RIGHT);
        assertNotSame("the paint is shown", before, GameRun.field(GameRun.field(null, "barSprite"), "spriteImage"));
        int colour = MainGameCanvas.menuScreen.angle;
        assertEquals(1, colour);
        int money = AnimatedSprite.money;
        // The price is read from cellCounts at the equipped car's index, here the last car.
        int price = MainGameCanvas.menuScreen.cellCounts[AnimatedSprite.equippedCar];
        GameRun.press(GameRun.SOFT_LEFT);
        // Screen 38 asks to confirm the purchase and command 542 confirms it; money and paint are
        // saved at once, as ints 1 and 6 show.
        GameRun.waitFor("the buy prompt", 3000, () -> GameRun.onScreen(38));
        GameRun.choose(542);
        GameRun.waitFor("the paint shop", 3000, () -> GameRun.onScreen(37));
        assertEquals(money - price, AnimatedSprite.money);
        assertEquals(colour, MainGameCanvas.currentPaint);
        assertEquals(money - price, savedInts()[1]);
        assertEquals(colour, savedInts()[6]);
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the garage", 3000, () -> GameRun.onScreen(35));
        GameRun.choose(550);
        GameRun.waitFor("the paint shop, without the intro", 3000, () -> GameRun.onScreen(37));
    }

    @Test
    public void c_withoutTheMoneyThePaintIsNotSold() {
        AnimatedSprite.money = 10;
        // With 10 money and the colour moved left from 1, buying shows screen 39 and changes
        // neither the money nor the paint bought in the previous test.
        GameRun.press(GameRun.LEFT);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("not enough money", 3000, () -> GameRun.onScreen(39));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the paint shop", 3000, () -> GameRun.onScreen(37));
        assertEquals(10, AnimatedSprite.money);
        assertTrue(MainGameCanvas.currentPaint == 1);
    }
}
