/*
 * Plays the events of levels 0 and 1 by placing the hero, pressing keys and waiting on the
 * GameMain.state values each event passes through: text, choices, pans, scenes, tasks, the timer,
 * tile changes, portals and the screens the old man's menu opens. Helpers bring a new game to the
 * old man's first question, to his seven-entry menu or to the guard's script, so every test starts
 * from the same saveless game. Checks read actor slots, Camera's view, SceneManager's task states
 * and screen pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Events: text, choices, camera pans, scenes, tasks, the timer, map tiles, actor scripts, portals
 * and the screens the old man's choices open.
 */
public class ScriptTest {
    /**
     * Actor ids count within a level, so the old man on level 0 and the guard on level 1 are both
     * 1.
     */
    private static final int OLD_MAN = 1;
    private static final int GUARD = 1;
    private static final int MESSENGER = 2;

    /** Talks to the old man of level 0 and gives the answer to his first question. */
    private static void talkToOldMan(boolean accept) {
        Play.newGame();
        // Below the old man, facing up, so FIRE starts his event.
        Play.place(200, 490, Actor.UP);
        Play.press(Play.FIRE);
        Play.until(15);
        Play.next();
        Play.next();
        Play.until(18);
        Play.ready();
        if (!accept) {
            // DOWN picks the second answer, a refusal.
            Play.press(Play.DOWN);
        }
        Play.next();
    }

    /**
     * Goes on from the old man's first question, through a text that pages by itself, to his menu
     * of seven.
     */
    private static void toOldMansMenu() {
        talkToOldMan(false);
        Play.until(15);
        // The refusal leads to text mode 2, which pages by itself.
        assertEquals(2, GameMain.textBoxMode);
        Play.ready();
        assertTrue("the text is shown", Play.shows(14, 246, 26, Fonts.lineHeight, 0xFF0000));
        Play.frames(20);
        assertEquals(15, GameMain.state);
        // textStart past 0 shows the text moved to its second page without a key.
        assertTrue("the second page came by itself", ((Integer) Play.get(GameMain.class, "textStart")) > 0);
        Play.until(18);
    }

    private static void choose(int option) {
        Play.ready();
        // The cursor starts on the first row, so the option number is the count of DOWN presses.
        Play.press(Play.DOWN, option);
        Play.next();
    }

    /** Talks to the guard of level 1 and waits for his script. */
    private static void talkToGuard() {
        Play.newGame();
        GameMain.enterLevel(1, 160, 600, 1, false);
        Play.until(4);
        Play.place(200, 570, Actor.UP);
        Play.press(Play.FIRE);
        Play.until(15);
        Play.next();
    }

    @Test
    public void textShowsStylesLinesPortraitAndTheSpeakersAction() {
        Play.newGame();
        Play.place(200, 490, Actor.UP);
        Play.press(Play.FIRE);
        Play.until(15);
        Play.frames(10);
        // The left portrait sits at x 30; the old man turns down toward the hero and shows frame
        // 8.
        assertEquals(30, GameMain.portraitPanel.x);
        assertEquals(Actor.DOWN, Play.actor(OLD_MAN).facing);
        assertEquals("the speaker bows", 8, Play.actor(OLD_MAN).animation.frame);
        assertTrue("the name is in style 1", Play.shows(14, 246, 26, Fonts.lineHeight, 0xFF0000));
        // No white in the rest of the first line shows the greeting ended it.
        assertFalse("the line breaks after the greeting",
                Play.shows(140, 248, 86, Fonts.lineHeight - 2, 0xFFFFFF));
        Play.press(Play.FIRE);
        // FIRE on a page that has more text stays in state 15; the second FIRE ends the text,
        // state 16.
        assertEquals("fire shows the next page", 15, GameMain.state);
        Play.frame();
        Play.press(Play.FIRE);
        assertEquals(16, GameMain.state);
    }

    @Test
    public void autoTextPagesByItselfAndRightPortrait() {
        toOldMansMenu();
        Play.ready();
        // UP from the first row wraps to the last option, whose text shows the portrait on the
        // right, at x 200.
        Play.press(Play.UP);
        Play.next();
        Play.until(15);
        Play.frames(10);
        assertEquals(1, GameMain.portraitSide);
        assertEquals(200, GameMain.portraitPanel.x);
    }

    @Test
    public void choiceFollowsTheChosenBranch() {
        toOldMansMenu();
        Play.ready();
        // Five DOWN and one UP land on option 4, which is kept in choiceResults[0] and opens menu
        // page 10.
        Play.press(Play.DOWN, 5);
        Play.press(Play.UP);
        Play.next();
        assertEquals(4, GameData.choiceResults[0]);
        assertEquals(20, GameMain.state);
        assertEquals(10, Play.page());
    }

    @Test
    public void panGoesToThePointAndBackThenTheEventGoesOn() {
        talkToOldMan(true);
        Play.until(17);
        Play.whileIn(17);
        Play.whileIn(16);
        assertEquals(17, GameMain.state);
        // The view is 240 by 320, so viewY + 160 and viewX + 120 are the view's centre; the pan
        // reaches y 380, then comes back to x 200.
        assertTrue(Math.abs(Camera.viewY + 160 - 380) < 10);
        Play.whileIn(17);
        Play.whileIn(16);
        assertEquals(15, GameMain.state);
        assertTrue(Math.abs(Camera.viewX + 120 - 200) < 10);
    }

    @Test
    public void taskIsTakenFinishedAndHandedIn() {
        talkToOldMan(true);
        Play.until(15);
        // Accepting sets the first task to 1, shown in the menu as unfinished.
        assertEquals(1, SceneManager.taskStates[0]);
        GameMain.setScene(4);
        Play.press(Play.SOFT_LEFT);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertEquals(6, Play.page());
        assertEquals("寻找宝箱(未完成)", GameMenu.taskList[0][0]);
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(4, GameMain.state);

        Play.place(420, 440, Actor.UP);
        Play.hold(Play.UP, 10);
        Play.until(15);
        Play.next();
        Play.until(4);
        // Opening the chest sets the task to 99 and hides actor 5; the list then shows it as not
        // handed in.
        assertEquals(99, SceneManager.taskStates[0]);
        assertFalse(Play.actor(5).hasFlags(Actor.VISIBLE));
        GameMenu.setState(6);
        assertEquals("寻找宝箱(未提交)", GameMenu.taskList[0][0]);

        Play.place(200, 490, Actor.UP);
        Play.press(Play.FIRE);
        Play.until(15);
        Play.next();
        Play.until(4);
        // Handing in at the old man sets 100, and the task leaves the list.
        assertEquals(100, SceneManager.taskStates[0]);
        GameMenu.setState(6);
        assertEquals(0, GameMenu.taskList.length);
    }

    @Test
    public void actorScriptRunsWhileTheHeroWaits() {
        talkToGuard();
        Play.until(4);
        Actor guard = Play.actor(GUARD);
        Play.hold(Play.DOWN, 8);
        // Holding DOWN does not move the hero while the guard's script walks him to x 200.
        assertEquals("the hero waits", 570, GameMain.player.posY >> 8);
        assertTrue((guard.posX >> 8) < 200);
        Play.until(15);
        assertEquals(200, guard.posX >> 8);
        assertEquals(Actor.DOWN, guard.facing);
        assertEquals("the guard bows", 8, guard.animation.frame);
    }

    @Test
    public void sceneAsTransitionFollowsItsTrackAndReturnsToTheEvent() {
        talkToGuard();
        Play.until(15);
        Play.next();
        Play.until(19);
        Actor messenger = Play.actor(MESSENGER);
        assertNotNull(messenger);
        Play.whileIn(19);
        Play.whileIn(16);
        // The messenger ends at (120, 460); the camera centre, viewY + 160, is within 8 of the
        // hero's y less 12.
        assertEquals(60 + 60, messenger.posX >> 8);
        assertEquals(400 + 60, messenger.posY >> 8);
        assertEquals("the camera followed the hero", 570 - 12 - 160, Camera.viewY, 8);
        assertEquals(-1, GameMain.currentScene);
        assertEquals(4, GameMain.state);
        assertTrue(GameMain.showMessage);
        Play.press(Play.KEY5);
        assertFalse(GameMain.showMessage);
        // The event ends with currentScene at -1, yet the guard's secondary script keeps running
        // until it turns him up.
        assertTrue("the guard's second script goes on without the event",
                Play.actor(GUARD).inSecondaryScript);
        Play.frames(15);
        assertEquals(0, SceneManager.secondaryScriptCount);
        assertEquals(Actor.UP, Play.actor(GUARD).facing);
    }

    @Test
    public void timerCountsDownAndEndsTheGameAtZero() {
        talkToGuard();
        Play.until(15);
        Play.next();
        Play.until(19);
        Play.until(4);
        assertTrue(GameMain.timerActive);
        long left = GameMain.timerMillis;
        Play.frames(3);
        // Three frames take 210 ms off, 70 per frame; at 100 left, three frames pass zero and end
        // the game, state 23.
        assertEquals(left - 210, GameMain.timerMillis);
        GameMain.timerMillis = 100;
        Play.frames(3);
        assertEquals(23, GameMain.state);
    }

    @Test
    public void sceneInPlayFollowsItsActorAndTheLeftSoftKeySkipsIt() {
        talkToGuard();
        Play.until(15);
        Play.next();
        Play.until(19);
        Play.whileIn(19);
        Play.whileIn(16);
        Play.press(Play.KEY5);
        // The hill top stops the timer, sets the second task to 99 and starts a scene.
        Play.place(160, 150, Actor.UP);
        Play.hold(Play.UP, 10);
        Play.until(4);
        assertFalse("the hill top stops the timer", GameMain.timerActive);
        assertEquals(99, SceneManager.taskStates[1]);
        assertTrue(GameMain.currentScene >= 0);
        Play.frames(20);
        Actor messenger = Play.actor(MESSENGER);
        // The camera keeps the messenger near the view's centre, within 40.
        assertEquals("the camera follows the messenger", (messenger.posY >> 8) - 160, Camera.viewY, 40);
        Play.press(Play.SOFT_LEFT);
        assertEquals(-1, GameMain.currentScene);
    }

    @Test
    public void tileChangeStaysAfterLeavingTheLevel() {
        talkToGuard();
        // The point at the centre of tile column 9, row 30, with 16-pixel tiles.
        assertTrue(GameMain.mapView.map.isSolid(9 * 16 + 8, 30 * 16 + 8));
        Play.until(15);
        Play.next();
        Play.until(19);
        Play.whileIn(19);
        Play.whileIn(16);
        assertFalse(GameMain.mapView.map.isSolid(9 * 16 + 8, 30 * 16 + 8));
        // Going to level 0 and back keeps the opened tile open.
        GameMain.enterLevel(0, 240, 110, 2, false);
        Play.until(4);
        GameMain.enterLevel(1, 160, 520, 1, false);
        Play.until(4);
        assertFalse(GameMain.mapView.map.isSolid(9 * 16 + 8, 30 * 16 + 8));
        Play.press(Play.KEY5);
        Play.hold(Play.UP, 20);
        // Row 30 starts at y 480, so the hero above it has gone through the gate.
        assertTrue("the hero walks through the gate", (GameMain.player.posY >> 8) < 480);
    }

    @Test
    public void portalGoesOnWithTheEventAndTheWayBackDoesNot() {
        Play.newGame();
        Play.place(240, 120, Actor.UP);
        Play.hold(Play.UP, 10);
        // Walking up at (240, 120) enters the portal: a load, state 3, then text 3 on level 1.
        Play.until(3);
        Play.until(15);
        assertEquals(1, GameMain.currentLevel);
        assertEquals(3, GameMain.textId);
        Play.next();
        Play.until(4);
        Play.place(160, 740, Actor.DOWN);
        Play.hold(Play.DOWN, 10);
        Play.until(3);
        Play.until(4);
        assertEquals(0, GameMain.currentLevel);
        Play.frames(10);
        // The way back leads to level 0 with no event, so ten frames later the state is still 4.
        assertEquals(4, GameMain.state);
    }

    @Test
    public void oldMansChoicesOpenTheScreensNothingElseOpens() {
        toOldMansMenu();
        Play.next();
        assertEquals(11, Play.page());
        assertEquals(2, GameMenu.shopType);
        Play.press(Play.FIRE);
        Play.frame();
        // His list of shop type 2 holds no equipment, so FIRE opens no buy dialog.
        assertFalse("his equipment list is empty", (Boolean) Play.get(GameMenu.class, "buyDialog"));
        Play.press(Play.SOFT_RIGHT);
        Play.until(4);

        toOldMansMenu();
        choose(1);
        assertEquals(30, GameMain.state);
        int money = GameMain.player.attributes[14];
        int hp = GameMain.player.attributes[1];
        Play.hold(Play.FIRE, 4);
        // Holding FIRE for four frames charges once: 80 money for 20 more of attributes[1].
        assertEquals(money - 80, GameMain.player.attributes[14]);
        assertEquals(hp + 20, GameMain.player.attributes[1]);
        Play.press(Play.SOFT_RIGHT);
        Play.until(4);

        // Indexed by option number; only entries 2 to 4 are read.
        int[] pages = {0, 0, 5, 7, 10};
        for (int option = 2; option <= 4; option++) {
            toOldMansMenu();
            choose(option);
            assertEquals(20, GameMain.state);
            assertEquals(pages[option], Play.page());
        }
        toOldMansMenu();
        choose(5);
        // Option 5 leads to state 26.
        assertEquals(26, GameMain.state);
    }
}
