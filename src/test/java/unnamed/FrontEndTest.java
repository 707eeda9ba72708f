/*
 * Drives the game through the Play helper under the MicroEmulator bridge, advancing frames and
 * pressing keys, then checks GameMain's state number, its menu fields and SoundManager's switch.
 * Tests set static fields such as menuIndex, emulatorCheck and MenuManager.purchased directly so
 * they can reach a case without going through the menu. Each test starts with Play.start or
 * Play.menu so that it has a known starting state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The front end: logos, music prompt, main menu and its screens.
 */
public class FrontEndTest {
    @Test
    public void startShowsLogosThenAsksForMusicThenOpensMenu() {
        Play.start();
        GameMain.setScene(0);
        Play.frames(79);
        assertEquals(0, GameMain.state);
        Play.frame();
        assertEquals(22, GameMain.state);
        Play.press(Play.FIRE);
        assertEquals(2, GameMain.state);
        assertTrue(SoundManager.enabled);

        GameMain.setScene(22);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(2, GameMain.state);
        assertFalse(SoundManager.enabled);
    }

    @Test
    public void menuWrapsBothWays() {
        Play.menu();
        Play.press(Play.UP);
        assertEquals(7, GameMain.menuIndex);
        Play.press(Play.DOWN);
        assertEquals(0, GameMain.menuIndex);
        Play.press(Play.DOWN, 3);
        assertEquals(3, GameMain.menuIndex);
    }

    @Test
    public void helpPagesTurnAndBackReturns() {
        Play.menu();
        GameMain.menuIndex = 3;
        Play.press(Play.FIRE);
        assertEquals(9, GameMain.state);
        Play.frame();
        assertTrue(GameMain.textLines.length > 10);
        Play.press(Play.RIGHT);
        assertEquals(1, GameMain.helpPage);
        Play.press(Play.RIGHT);
        Play.press(Play.LEFT);
        assertEquals(0, GameMain.helpPage);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(2, GameMain.state);
    }

    @Test
    public void aboutScrollsAndLoops() {
        Play.menu();
        GameMain.menuIndex = 4;
        Play.press(Play.FIRE);
        assertEquals(10, GameMain.state);
        // The scroll period is half of 320 plus 20 per line. With 10 lines it is (320+200)/2 =
        // 260, so the test runs 129 frames, then 131 more, which brings the total to exactly 260
        // and resets frameCount.
        int loopAt = (320 + GameMain.textLines.length * 20) / 2;
        Play.frames(loopAt / 2 - 1);
        assertTrue(GameMain.frameCount > 2);
        Play.frames(loopAt / 2 + 1);
        assertTrue("the scroll starts again", GameMain.frameCount <= 4);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(2, GameMain.state);
    }

    @Test
    public void soundSettingStartsOnCurrentChoice() {
        Play.menu();
        SoundManager.enabled = false;
        GameMain.menuIndex = 5;
        Play.press(Play.FIRE);
        assertEquals(21, GameMain.state);
        assertEquals(1, GameMain.menuIndex);
        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertTrue(SoundManager.enabled);
        assertEquals(2, GameMain.state);
    }

    @Test
    public void exitAsksAndConfirmEndsTheMidlet() {
        Play.menu();
        GameMain.menuIndex = 6;
        Play.press(Play.FIRE);
        assertEquals(8, GameMain.state);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(2, GameMain.state);
        GameMain.menuIndex = 6;
        Play.press(Play.FIRE);
        assertNotNull(MIDletBridge.getMIDletContext(game.CMIDlet.instance));
        Play.press(Play.SOFT_LEFT);
        Play.frame();
        assertNull(MIDletBridge.getMIDletContext(game.CMIDlet.instance));
    }

    @Test
    public void newGameAndContinueAreRefusedOnAnEmulator() {
        Play.menu();
        assertTrue(GameMain.isEmulator());
        Play.press(Play.FIRE);
        Play.frame();
        assertEquals(2, GameMain.state);
        assertFalse(GameMain.showingStory);
        GameMain.menuIndex = 1;
        Play.press(Play.FIRE);
        assertEquals(2, GameMain.state);
        assertFalse(GameMain.showNoSave);
    }

    @Test
    public void newGameWithoutPurchaseAsksAndAnswersUnpaid() {
        Play.menu();
        GameMain.emulatorCheck = false;
        Play.press(Play.FIRE);
        assertEquals(24, GameMain.state);
        Play.press(Play.FIRE);
        assertEquals(24, GameMain.state);
        assertFalse(MenuManager.purchased[0]);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(2, GameMain.state);
    }

    @Test
    public void continueWithoutSaveSaysSoUntilAKey() {
        Play.menu();
        GameMain.emulatorCheck = false;
        MenuManager.purchased[0] = true;
        Play.deleteSave();
        GameMain.menuIndex = 1;
        Play.press(Play.FIRE);
        assertTrue(GameMain.showNoSave);
        Play.frame();
        assertTrue(GameMain.showNoSave);
        Play.press(Play.KEY5);
        assertFalse(GameMain.showNoSave);
        assertEquals(2, GameMain.state);
    }
}
