/*
 * Checks the rules beneath play: InputManager's key bits between frames, Draw's integer angles,
 * trigonometry, distance, box overlap and text breaks, Gear's shop lists, price rates, forge
 * chance and levels, and PlayerActor's stacks and worn stats. Most tests call Play.start for the
 * emulated display and fonts; integerGeometry needs neither, and the inventory test starts a new
 * game for a known bag.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the game rests on: input between frames, geometry, text breaks, items and the
 * inventory.
 */
public class RulesTest {
    @Test
    public void aTapBetweenFramesCountsOnceAndClearingKeepsTheFrame() {
        Play.start();
        // Holding the input lock keeps the game's own frame loop from running update between the
        // steps.
        synchronized (InputManager.class) {
            InputManager.clear();
            Play.game.keyPressed(Play.FIRE);
            Play.game.keyReleased(Play.FIRE);
            InputManager.update();
            // A press and release between two updates still counts as pressed in the next frame,
            // but not as held; 16384 is the 0x4000 bit that fire sets.
            assertTrue(InputManager.isPressed(16384));
            assertFalse(InputManager.isHeld(16384));
            InputManager.clear();
            // clear keeps the press of the frame already updated; the next update drops it.
            assertTrue("this frame's press stays", InputManager.isPressed(16384));
            InputManager.update();
            assertFalse(InputManager.anyPressed());
            // isPressed reads keyState directly, so the bit is cleared and updated away at the end
            // for later tests.
            InputManager.keyState |= 0x4000;
            assertTrue("a bit set in the key state counts as pressed", InputManager.isPressed(16384));
            InputManager.clear();
            InputManager.update();
        }
    }

    @Test
    public void integerGeometry() {
        // Angles are whole degrees from the +x axis toward +y: (-10, 10) lies between 90 and 180,
        // at 135.
        assertEquals(0, Draw.angleOf(10, 0));
        assertEquals(90, Draw.angleOf(0, 10));
        assertEquals(180, Draw.angleOf(-10, 0));
        assertEquals(270, Draw.angleOf(0, -10));
        assertEquals(135, Draw.angleOf(-10, 10));
        assertEquals(-1280, Draw.cosScale(1280, 180));
        // 1280 times sin 45, about 905.1, must be within 1.
        assertEquals(905, Draw.sinScale(1280, 45), 1);
        assertEquals(5, Draw.distance(3, -4));
        short[] a = {0, 0, 10, 10};
        // Boxes that meet only at coordinate 10 still overlap; a gap to 11 does not.
        assertTrue(Draw.intersects(a, new short[]{10, 10, 20, 20}));
        assertFalse(Draw.intersects(a, new short[]{11, 0, 20, 10}));
    }

    @Test
    public void textBreaksAtMarksAndWidth() {
        Play.start();
        // Each | ends a line, so two in a row leave an empty line between "ab" and "c".
        assertArrayEquals(new String[]{"ab", "", "c"}, Draw.wrapText("ab||c", Fonts.small, 200));
        // A width of four characters splits ten into 4, 4 and 2, so three lines.
        String[] lines = Draw.wrapText("一二三四五六七八九十", Fonts.small, Fonts.small.charWidth('一') * 4);
        assertEquals(3, lines.length);
        assertEquals("一二三四", lines[0]);
        // TextBox.wrap breaks at &, giving two lines.
        assertEquals(2, TextBox.wrap("上&下", 200).length);
    }

    @Test
    public void shopsSellByTypeAndListAtTheirRate() {
        Play.start();
        Gear[] npcEquipment = Gear.forShop((byte) 2, (byte) 0);
        Gear[] serviceItems = Gear.forShop((byte) 1, (byte) 1);
        // Arguments (2, 0) give an empty list, and (1, 1) give two items, all consumable.
        assertEquals("the old man sells no equipment", 0, npcEquipment.length);
        for (int i = 0; i < serviceItems.length; i++) {
            assertTrue(serviceItems[i].isConsumable());
        }
        assertEquals(2, serviceItems.length);
        // Rates are per cent: 80 for type 2, 100 for type 0.
        assertEquals(80, Gear.priceRate((byte) 2));
        assertEquals(100, Gear.priceRate((byte) 0));
        assertTrue(Gear.successChance(1) > Gear.successChance(4));
    }

    @Test
    public void forgeLevelsGoUpAndNotBelowZero() {
        Play.start();
        Gear sword = ItemData.getInstance().create(0);
        // Reverting an unforged item leaves the level at 0.
        assertEquals(0, sword.revertForge()[4]);
        assertEquals(0, sword.values[4]);
        assertEquals(5, sword.applyForge()[4]);
        // Level 1 adds 5 to the sword's 8, and the name gains "+1".
        assertEquals(13, sword.getStat(4));
        assertEquals("铁剑+1", sword.getName());
    }

    @Test
    public void inventoryCountsAndSwapsWornStats() {
        Play.newGame();
        PlayerActor hero = GameMain.player;
        Gear sword = hero.findGear(2);
        hero.addEquipment(sword);
        hero.removeEquipment(2, 1);
        // Removing one of a stack of two leaves a new Gear object with a count of 1, not the one
        // added.
        assertNotSame("what stays is a new object", sword, hero.findGear(2));
        assertEquals(1, hero.findGear(2).values[2]);
        assertEquals(2, hero.countItem(0));
        // The new hero's two stones are counted under 0 but removed under 0x1000.
        hero.removeConsumable(0x1000, 2);
        assertEquals(0, hero.countItem(0));

        assertTrue(hero.equip(2));
        assertEquals(18, hero.attributes[4]);
        hero.attributes[19] = 3;
        hero.addEquipment(ItemData.getInstance().create(1));
        assertTrue(hero.equip(3));
        // 10 base + 15; the iron sword's 8 is taken off when it is swapped out.
        assertEquals("the worn sword's stats go", 25, hero.attributes[4]);
    }
}
