/*
 * Drives the character menu of a headless game through key presses from Play and checks the hero's
 * attributes, GameMenu's static flags and screen pixels after each step. Every test begins with
 * Play.newGame, so the expected numbers rest on the new hero's bag and money, which the buy test
 * shows as 500. Helpers open a page from the menu root, walk the items cursor by reading
 * GameMenu's private row table, and reseed Draw's shared Random so the next forge roll goes the
 * way a test needs. Private fields are read by name through reflection, so renaming one in
 * GameMenu or Draw breaks these tests only when they run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * The character menu: attributes, equipment, items, forging, skills, settings, services and the
 * buy list.
 */
public class MenuTest {
    /**
     * Ids passed to equip and compared with attributes[20]; POTION is also the consumables key, as
     * String.valueOf gives it in decimal, of the potion stack.
     */
    private static final int SWORD = 2, BRONZE_SWORD = 3, POTION = 0x1001, STONE = 0x1000;

    /** Opens a page from the root of the character menu, as the hero does in play. */
    private static void openTab(int tab) {
        Play.press(Play.SOFT_LEFT);
        // The root is assumed to open with its cursor on the first tab, so `tab` presses of DOWN
        // land on that row; tab 2 is the third row.
        Play.press(Play.DOWN, tab);
        Play.press(Play.FIRE);
    }

    /** Moves the items page's cursor to the row of an item. */
    private static void pickItem(String name) {
        // The cursor is assumed to start on row 0, so the number of DOWN presses equals the index
        // of the first row whose name matches.
        String[][] rows = (String[][]) Play.get(GameMenu.class, "bagRows");
        // A name with no row runs the index past the table's end and fails the test with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; !rows[i][0].equals(name); i++) {
            Play.press(Play.DOWN);
        }
    }

    /** Seeds the dice so that the next forge roll succeeds or fails at a chance in per mille. */
    private static void nextRoll(boolean success, int chance) {
        // Seeds are tried from 0 upward with no limit; about as many succeed as fail at chances
        // near the middle, so the search ends after a few seeds.
        for (long seed = 0; ; seed++) {
            // nextInt() % 1000 lies in -999..999 and abs folds it to 0..999, so the roll is
            // 1..1000; for example -1500 gives -500, then 500, then 501. It matches the forge only
            // if the forge makes this same first draw from Draw's rnd after setSeed.
            int roll = 1 + Math.abs(new Random(seed).nextInt() % 1000);
            // Relational binds tighter than equality, so this reads (roll <= chance) == success: a
            // roll of 501 against a chance of 300 is picked only when a failure is wanted.
            if (roll <= chance == success) {
                ((Random) Play.get(Draw.class, "rnd")).setSeed(seed);
                return;
            }
        }
    }

    @Test
    public void rootTabsWrapOpenAndGoBack() {
        Play.newGame();
        Play.press(Play.SOFT_LEFT);
        assertEquals(20, GameMain.state);
        // From tab 0, UP wraps to the last tab, 4, and DOWN wraps back to 0.
        Play.press(Play.UP);
        assertEquals(4, GameMenu.tabIndex);
        Play.press(Play.DOWN);
        assertEquals(0, GameMenu.tabIndex);
        Play.press(Play.FIRE);
        assertEquals(1, Play.page());
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, Play.page());
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertEquals("the fifth tab opens the tasks", 6, Play.page());
        Play.press(Play.SOFT_RIGHT);
        // The first soft right leaves the tasks page for the root; the second leaves the menu for
        // play, state 4.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(4, GameMain.state);
    }

    @Test
    public void statPointsRaiseTheChosenStat() {
        Play.newGame();
        // Two unspent points in attributes[6], one for each raise below, so the second FIRE
        // empties it.
        GameMain.player.attributes[6] = 2;
        openTab(0);
        // The third row raises attributes[4] from 10 to 11 and counts the raise in attributes[43].
        Play.press(Play.DOWN, 2);
        Play.press(Play.FIRE);
        assertEquals(11, GameMain.player.attributes[4]);
        assertEquals(1, GameMain.player.attributes[43]);
        Play.press(Play.UP, 2);
        Play.press(Play.FIRE);
        assertEquals(105, GameMain.player.attributes[1]);
        assertEquals(0, GameMain.player.attributes[6]);
        // With no points left, FIRE leaves the page for the root, page 0.
        Play.press(Play.FIRE);
        assertEquals(0, Play.page());
    }

    @Test
    public void buyListTakesTheTotalOnceAtTheShopsRate() {
        Play.newGame();
        // The pound key opens the buy list straight from play, with shop type 0.
        Play.press(Play.POUND);
        assertEquals(11, Play.page());
        assertEquals(0, GameMenu.shopType);
        Play.press(Play.RIGHT);
        String[][] rows = (String[][]) Play.get(GameMenu.class, "itemRowsShop");
        int row = 0;
        while (!rows[row][0].equals("金创药")) {
            row++;
        }
        Play.press(Play.DOWN, row);
        Play.press(Play.FIRE);
        // Two presses of RIGHT take the quantity from 1 to 3.
        Play.press(Play.RIGHT, 2);
        Play.press(Play.FIRE);
        // Three potions at 50 are charged once as 150: 500 - 150 = 350. The stack goes from the
        // starting 3 to 6.
        assertEquals(500 - 3 * 50, GameMain.player.attributes[14]);
        assertEquals(6, ((Gear) GameMain.player.consumables.get(String.valueOf(POTION))).values[2]);
        Play.press(Play.KEY5);

        Play.press(Play.FIRE);
        // Twenty presses ask for 21 potions, 1050 at 50 each, more than the 350 left, so nothing
        // is charged.
        Play.press(Play.RIGHT, 20);
        Play.press(Play.FIRE);
        assertTrue(GameMenu.moneyShort);
        assertEquals(24, GameMain.state);
        assertEquals(350, GameMain.player.attributes[14]);
        Play.press(Play.FIRE);
        Play.press(Play.SOFT_RIGHT);
        assertEquals("back in play, not in the buy list again", 4, GameMain.state);
        // Three more frames in state 4 show that closing the message does not reopen the buy list.
        Play.frames(3);
        assertEquals(4, GameMain.state);
    }

    @Test
    public void equipPreviewsGainsAndLossesAndRefusesAboveTheLevel() {
        Play.newGame();
        // A second sword from ItemData id 1; the test raises attributes[19] to 3 before it can be
        // worn.
        GameMain.player.addEquipment(ItemData.getInstance().create(1));
        openTab(1);
        assertEquals(2, Play.page());
        Play.press(Play.FIRE);
        String[][][] rows = (String[][][]) Play.get(GameMenu.class, "itemRows");
        // The order of the two swords' rows varies: when the first row is the iron sword, sword is
        // 1 and the cursor moves down 2 rows, otherwise sword is 2 and it moves down 1, landing on
        // the other sword each time.
        int sword = rows[0][0][0].equals("铁剑") ? 1 : 2;
        Play.press(Play.DOWN, 3 - sword);
        assertEquals(15, GameMenu.statDelta[4]);
        Play.press(Play.FIRE);
        // Too low a level in attributes[19] turns FIRE into a refusal instead of equipping.
        assertTrue(GameMenu.showConfirm);
        Play.press(Play.KEY5);
        Play.press(Play.UP, 2);
        Play.press(Play.DOWN, sword);
        Play.frame();
        assertEquals(8, GameMenu.statDelta[4]);
        // The preview is drawn on the next frame, so a frame runs before the pixel check; 8 is the
        // iron sword's gain, and attributes[4] goes from 10 to 18.
        assertTrue("a gain is green", Play.shows(104, 158, 80, 24, 0x00FF00));
        Play.press(Play.FIRE);
        assertEquals(18, GameMain.player.attributes[4]);
        assertEquals(SWORD, GameMain.player.attributes[20]);

        GameMain.player.attributes[19] = 3;
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.frame();
        // Once the iron sword is worn, the second sword's preview is its 15 less the worn sword's
        // 8, so 7, and wearing it makes 10 + 15 = 25.
        assertEquals(7, GameMenu.statDelta[4]);
        Play.press(Play.FIRE);
        assertEquals(25, GameMain.player.attributes[4]);
        assertEquals(BRONZE_SWORD, GameMain.player.attributes[20]);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.frame();
        // Back on the iron sword, the preview is 8 - 15 = -7.
        assertEquals(-7, GameMenu.statDelta[4]);
        assertTrue("a loss is red", Play.shows(104, 158, 80, 24, 0xFF0000));
    }

    @Test
    public void itemsAreUsedAndSoldAndSomeCannotBeSold() {
        Play.newGame();
        // attributes[0] is set to 20 so the potion's effect shows below the cap; it ends at 70, 50
        // more.
        GameMain.player.attributes[0] = 20;
        openTab(2);
        assertEquals(3, Play.page());
        pickItem("金创药");
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(70, GameMain.player.attributes[0]);
        assertEquals(2, ((Gear) GameMain.player.consumables.get(String.valueOf(POTION))).values[2]);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        // One RIGHT raises the quantity to 2, the whole stack left after using one of three, so
        // the stack is removed and 50 comes in for the two.
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertNull(GameMain.player.consumables.get(String.valueOf(POTION)));
        assertEquals(500 + 50, GameMain.player.attributes[14]);

        Play.press(Play.LEFT);
        pickItem("山寨令牌");
        Play.press(Play.FIRE);
        // This item has no sale, so FIRE raises showNoStock instead of a sale dialog; KEY5 closes
        // it.
        assertTrue((Boolean) Play.get(GameMenu.class, "showNoStock"));
        Play.press(Play.KEY5);
        assertFalse((Boolean) Play.get(GameMenu.class, "showNoStock"));
    }

    @Test
    public void townScrollTakesTheHeroToTheHillFort() {
        Play.newGame();
        openTab(2);
        pickItem("回城卷轴");
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.until(4);
        assertEquals(1, GameMain.currentLevel);
        // Positions are kept with eight fraction bits, so shifting right by 8 gives whole pixels.
        assertEquals(80, GameMain.player.posX >> 8);
        assertEquals(704, GameMain.player.posY >> 8);
        assertEquals(Actor.UP, GameMain.player.facing);
    }

    @Test
    public void forgeSucceedsFailsAndAsksForStones() {
        Play.newGame();
        GameMain.player.equip(SWORD);
        openTab(3);
        assertEquals(4, Play.page());
        // The chance is passed with the forge level it applies to; the sword starts unforged, so
        // level 1 is the next one.
        nextRoll(true, Gear.successChance(1));
        Play.press(Play.FIRE);
        assertTrue(GameMenu.showResult);
        Gear forged = GameMain.player.findGear(42);
        assertNotNull(forged);
        assertEquals(1, forged.values[4]);
        // Base 10, the sword's 8 and the forge's 5 for level 1; the stones counted by countItem(0)
        // are used up.
        assertEquals(10 + 8 + 5, GameMain.player.attributes[4]);
        assertEquals(0, GameMain.player.countItem(0));
        Play.press(Play.KEY5);

        // Forging again with no stones shows a prompt, and FIRE on it opens the buy list, page 11.
        Play.press(Play.FIRE);
        assertTrue("too few stones", GameMenu.showPrompt);
        Play.press(Play.FIRE);
        assertEquals(11, Play.page());

        for (int i = 0; i < 4; i++) {
            GameMain.player.addConsumable(ItemData.getInstance().create(6));
        }
        // Soft right leaves the buy list; the scene and page are then set directly to reopen the
        // forge page.
        Play.press(Play.SOFT_RIGHT);
        GameMain.setScene(20);
        GameMenu.setState(4);
        nextRoll(false, Gear.successChance(2));
        Play.press(Play.FIRE);
        assertTrue(GameMenu.showFailMsg);
        assertEquals(0, GameMain.player.countItem(0));
        Play.press(Play.FIRE);
        // The failure message ignores FIRE and closes only on soft right; the failed forge drops
        // the level from 1 to 0.
        assertTrue("confirm does not close it", GameMenu.showFailMsg);
        Play.press(Play.SOFT_RIGHT);
        assertFalse(GameMenu.showFailMsg);
        assertEquals(0, GameMain.player.findGear(42).values[4]);

        // Level 5 is set directly, so forging again shows the message for the highest level.
        GameMain.player.findGear(42).values[4] = 5;
        GameMenu.setState(4);
        Play.press(Play.FIRE);
        assertTrue(GameMenu.showMaxMsg);
    }

    @Test
    public void skillCostsAThousandOnce() {
        Play.newGame();
        GameMain.setScene(20);
        GameMenu.setState(5);
        Play.press(Play.FIRE);
        // The new hero has 500 money, under the skill's price of 1000.
        assertTrue((Boolean) Play.get(GameMenu.class, "showNoMoney"));
        Play.press(Play.KEY5);
        GameMain.player.attributes[14] = 1500;
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(500, GameMain.player.attributes[14]);
        assertTrue(GameMenu.skillNames[0].endsWith("(已习得)"));
        Play.press(Play.KEY5);
        GameMain.player.attributes[14] = 1500;
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        // A learned skill charges nothing the second time.
        assertEquals("learned once", 1500, GameMain.player.attributes[14]);
        Play.press(Play.DOWN, 3);
        // The highlight colour is looked for in the box of the last row, where the fourth skill
        // sits after three DOWN presses.
        assertTrue("the fourth skill is chosen in the last row", Play.shows(10, 150, 220, 28, 0xFFCC00));
    }

    @Test
    public void settingsTurnMusicAndGoBackToTheMainMenu() {
        Play.newGame();
        SoundManager.enabled = true;
        GameMain.setScene(20);
        GameMenu.setState(7);
        GameMenu.settingsCursor = 0;
        Play.press(Play.FIRE);
        // The first settings row toggles SoundManager.enabled on each FIRE.
        assertFalse(SoundManager.enabled);
        Play.press(Play.FIRE);
        assertTrue(SoundManager.enabled);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        // The second row returns to the main menu, state 2.
        assertEquals(2, GameMain.state);
    }

    @Test
    public void servicesFirstEntryOpensTheListOfShopTypeOne() {
        Play.newGame();
        GameMain.setScene(20);
        GameMenu.setState(10);
        // Six UP presses move the cursor from where setState leaves it to the entry that opens the
        // list of shop type 1.
        Play.press(Play.UP, 6);
        Play.press(Play.FIRE);
        assertEquals(11, Play.page());
        assertEquals(1, GameMenu.shopType);
        int money = GameMain.player.attributes[14];
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        // Two FIRE presses on this list leave the money unchanged.
        assertEquals("this list sells nothing", money, GameMain.player.attributes[14]);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, Play.page());
    }
}
