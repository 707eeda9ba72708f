/*
 * Plays the game through the Play helper: each test starts from the main menu or a new game,
 * presses keys, steps frames and then checks static game state such as GameMain's state number,
 * the player's attributes, actor flags and saved variables. The levels, actors and items they rely
 * on are the ones the data tool writes. Tests share all that static state, so each one sets up
 * what it needs first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play from New game on: walking, fighting, saving, the game menu and changing level.
 */
public class WorldTest {
    /**
     * Actor slots in level 0: slot 2 is the monster at (120, 240) worth 60 exp and 40 money, and
     * slot 3 is the monster flagged to come back.
     */
    private static final int MONSTER = 2;
    private static final int RETURNING_MONSTER = 3;

    /** Strikes a monster in front of the hero until it is gone, eight blows at the most. */
    private static void strike(int monster) {
        // The bound of eight blows ends the loop even if the actor stays visible, so a monster
        // that does not die fails the assertions instead of hanging the test.
        for (int i = 0; i < 8 && Play.actor(monster).hasFlags(Actor.VISIBLE); i++) {
            Play.press(Play.FIRE);
            Play.frames(3);
        }
    }

    @Test
    public void newGameScrollsTheStoryThenLoadsAndPlays() {
        Play.menu();
        // With the emulator check off, the full game bought and no save, FIRE on New game goes
        // straight to the story instead of a confirm or purchase screen.
        GameMain.emulatorCheck = false;
        MenuManager.purchased[0] = true;
        Play.deleteSave();
        Play.press(Play.FIRE);
        assertTrue(GameMain.showingStory);
        Play.frames(10);
        assertEquals(20, GameMain.frameCount);
        Play.press(Play.FIRE);
        assertEquals(3, GameMain.state);
        // a full bar while the loader thread is still short of step 100 stays inside the image
        while (GameMain.getLoadStep() < 200) {
            Thread.yield();
        }
        // Forcing step and percent back to 99 paints the loading screen in its edge case; step 200
        // is then restored so the game can reach play, state 4.
        Play.set(GameMain.class, "loadStep", 99);
        Play.set(GameMain.class, "loadPercent", 99);
        Play.game.paint(Play.screen.getGraphics());
        assertEquals(3, GameMain.state);
        Play.set(GameMain.class, "loadStep", 200);
        Play.until(4);
        Play.frame();
        assertEquals(0, GameMain.currentLevel);
        // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels; (240, 580) is the
        // hero's record in level 0.
        assertEquals(240, GameMain.player.posX >> 8);
        assertEquals(580, GameMain.player.posY >> 8);
        assertEquals(100, GameMain.player.attributes[0]);
        assertNotNull(GameMain.hudImages[0]);
        // The face image is a plain 90x24 placeholder of 0x705030, so this pixel only has that
        // colour if the HUD face was drawn.
        assertEquals(0x705030, Play.pixel(2, 20));
    }

    @Test
    public void hardKeysWalkAndWallsAndPeopleStopIt() {
        Play.newGame();
        Play.hold(Play.DOWN, 20);
        // Level 0 has 40 rows of 16-pixel tiles with a wall along the last row, whose top edge is
        // 39 * 16 = 624; the view stops at 640 - 320 = 320.
        assertEquals("the wall stops the hero", 624, GameMain.player.posY >> 8);
        assertEquals("the view stays in the map", 320, Camera.viewY);
        // The old man stands solid at (200, 480), so walking up from y 520 must stop between the
        // two.
        Play.place(200, 520, Actor.UP);
        Play.hold(Play.UP, 20);
        int y = GameMain.player.posY >> 8;
        assertTrue("the old man stops the hero at " + y, y > 480 && y < 520);
        Play.hold(Play.LEFT, 5);
        // Five held frames move the hero 20 pixels, from 200 to 180.
        assertEquals(180, GameMain.player.posX >> 8);
    }

    @Test
    public void actorsAreActiveOnlyInView() {
        Play.newGame();
        // At the start the hero is at y 580, far below the monster at y 240; placing him at y 300
        // brings it into view.
        assertNull(Play.actor(MONSTER));
        Play.place(240, 300, Actor.UP);
        assertNotNull(Play.actor(MONSTER));
        assertTrue(Camera.viewY < 240);
        Play.place(240, 600, Actor.UP);
        assertNull(Play.actor(MONSTER));
    }

    @Test
    public void monsterChasesHurtsAndDiesForExpAndMoney() {
        Play.newGame();
        Play.place(120, 330, Actor.UP);
        Actor monster = Play.actor(MONSTER);
        int hp = GameMain.player.attributes[0];
        Play.frames(40);
        assertTrue("the monster came", (monster.posY >> 8) > 240);
        assertTrue("the monster hurt the hero", GameMain.player.attributes[0] < hp);
        int money = GameMain.player.attributes[14];
        for (int i = 0; i < 4; i++) {
            Play.press(Play.FIRE);
            Play.frames(3);
        }
        assertFalse(monster.hasFlags(Actor.VISIBLE));
        assertEquals(60, GameMain.player.attributes[35]);
        // The monster record gives 60 exp and 40 money.
        assertEquals(money + 40, GameMain.player.attributes[14]);
        hp = GameMain.player.attributes[0];
        Play.frames(20);
        assertEquals("a dead monster does no harm", hp, GameMain.player.attributes[0]);
    }

    @Test
    public void doubleExpRaisesTheLevelWithATip() {
        Play.newGame();
        // With double experience bought, killing the monster in slot 3, worth 50 exp, is expected
        // to reach level 2 with exp back at 0.
        MenuManager.purchased[4] = true;
        Play.place(360, 300, Actor.UP);
        Play.frames(30);
        strike(RETURNING_MONSTER);
        assertEquals(2, GameMain.player.attributes[19]);
        assertEquals(0, GameMain.player.attributes[35]);
        assertEquals(200, GameMain.player.attributes[15]);
        assertEquals(GameMain.player.attributes[1], GameMain.player.attributes[0]);
        assertEquals(3, GameMain.player.attributes[6]);
        assertTrue(DialogBox.tipTimer > 0);
    }

    @Test
    public void deathEndsTheGameAndAnyKeyOpensTheMenu() {
        Play.newGame();
        // With one HP left, the monster's first hit ends the game (state 23).
        GameMain.player.attributes[0] = 1;
        Play.place(120, 330, Actor.UP);
        Play.frames(40);
        assertEquals(23, GameMain.state);
        Play.press(Play.KEY5);
        assertEquals(2, GameMain.state);
    }

    @Test
    public void enteringALevelSavesAndContinueBringsItBack() {
        Play.newGame();
        SceneManager.variables[3] = 7;
        GameMain.player.attributes[14] = 1234;
        GameMain.enterLevel(1, 160, 720, 1, false);
        Play.until(4);
        assertEquals(1, GameMain.currentLevel);
        // Money and variable 3 are cleared before Continue, so the values checked after loading
        // can only come from the save made on entering level 1.
        GameMain.player.attributes[14] = 0;
        SceneManager.variables[3] = 0;
        GameMain.setScene(2);
        GameMain.menuIndex = 1;
        Play.press(Play.FIRE);
        Play.until(4);
        assertEquals(1, GameMain.currentLevel);
        assertEquals(160, GameMain.player.posX >> 8);
        assertEquals(720, GameMain.player.posY >> 8);
        assertEquals(1234, GameMain.player.attributes[14]);
        assertEquals(7, SceneManager.variables[3]);

        GameMain.setScene(2);
        Play.press(Play.FIRE);
        assertTrue("new game over a save asks first", GameMain.confirmNewGame);
        Play.press(Play.FIRE);
        assertTrue(GameMain.showingStory);
    }

    @Test
    public void gameMenuShopAsksToBuyAndAnswersUnpaid() {
        Play.newGame();
        Play.press(Play.SOFT_RIGHT);
        assertEquals(7, GameMain.state);
        Play.press(Play.FIRE);
        assertEquals(26, GameMain.state);
        Play.press(Play.FIRE);
        assertEquals(24, GameMain.state);
        Play.press(Play.FIRE);
        // The stub never pays, so FIRE only shows the unpaid answer, SOFT_RIGHT returns to the
        // shop and purchased[4] stays false.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(26, GameMain.state);
        assertEquals(0, GameMain.player.attributes[45]);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(24, GameMain.state);
        Play.press(Play.SOFT_RIGHT);
        assertFalse(MenuManager.purchased[4]);

        // Only a direct write can mark the item bought, which here leads to the message that
        // double experience is already owned.
        MenuManager.purchased[4] = true;
        Play.press(Play.FIRE);
        assertTrue(GameMain.showDoubleExpBought);
        Play.press(Play.KEY5);
        GameMain.player.attributes[45] = 30;
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertTrue(GameMain.showGoldLimit);
        Play.press(Play.KEY5);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(7, GameMain.state);
    }

    @Test
    public void gameMenuEntriesLeadWhereTheySay() {
        Play.newGame();
        // The expected states of the game menu entries 2 to 6; a new game is started whenever the
        // previous entry left play.
        int[] states = {4, 9, 21, 2, 8};
        for (int i = 0; i < states.length; i++) {
            if (GameMain.state != 4) {
                Play.newGame();
            }
            Play.press(Play.SOFT_RIGHT);
            Play.press(Play.DOWN, i + 1);
            Play.press(Play.FIRE);
            assertEquals("game menu entry " + (i + 1), states[i], GameMain.state);
        }
    }

    @Test
    public void hidingPausesOrOpensTheGameMenu() {
        Play.newGame();
        // Hiding during play opens the game menu; hiding on the main menu pauses it, and the first
        // key after that only ends the pause.
        Play.game.hideNotify();
        assertEquals(7, GameMain.state);
        Play.menu();
        Play.game.hideNotify();
        Play.frame();
        assertEquals(2, GameMain.state);
        Play.press(Play.DOWN);
        assertEquals("the key only ends the pause", 0, GameMain.menuIndex);
        Play.press(Play.DOWN);
        assertEquals(1, GameMain.menuIndex);
    }

    @Test
    public void actorStatesComeBackWithTheLevel() {
        Play.newGame();
        Play.place(120, 330, Actor.UP);
        Play.frames(30);
        strike(MONSTER);
        // Killing monster 2 and then going to level 1 and back checks that its dead state is
        // restored, while the monster flagged to come back is visible again.
        GameMain.enterLevel(1, 160, 720, 1, false);
        Play.until(4);
        GameMain.enterLevel(0, 240, 110, 2, false);
        Play.until(4);
        assertEquals(240, GameMain.player.posX >> 8);
        assertEquals(Actor.DOWN, GameMain.player.facing);
        Actor monster = Play.actor(MONSTER);
        assertFalse(monster.hasFlags(Actor.VISIBLE));
        assertEquals(Actor.DEAD, monster.state);
        assertTrue(Play.actor(RETURNING_MONSTER).hasFlags(Actor.VISIBLE));
    }
}
