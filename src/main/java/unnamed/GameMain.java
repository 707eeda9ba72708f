/*
 * Runs the whole game as a frame-driven state machine on a full-screen canvas. The constructor
 * starts a thread that calls repaint and serviceRepaints about every 80 ms, and paint dispatches
 * on the static state to an update method and then a draw method; the draw is skipped for a frame
 * whose update switched state. setScene is the single place that changes state: it runs a teardown
 * hook for the state being left and a setup hook for the new one. Level changes pass through the
 * loading state, where a second thread steps loadStep through updateLoadPhase while paint raises
 * loadPercent, after which runStateSetup builds the world according to setupMode. Actors live in
 * an 80-slot pool threaded by nextActor and prevActor into an active list and a free list;
 * updateActorVisibility moves actors between them as the camera moves, and savedStates keeps
 * per-level actor state across level changes.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends FullCanvas implements Runnable {
    /**
     * Created once in clearActorArrays and reused across levels; each resetWorld puts it back into
     * actor slot 0, so it is always the first slot that activateActor hands out.
     */
    public static PlayerActor player;
    public static boolean introFinished;
    /**
     * Read by paint on every frame to pick the update and draw pair; setScene is the only code
     * here that assigns it.
     */
    public static int state;
    /**
     * Holds the state that was current when setScene last ran, so that help, about, sound, exit,
     * level-up and transition screens can return with setScene(prevState).
     */
    public static int prevState;
    public static Graphics screenGraphics;
    public static DirectGraphics directGraphics;
    public static boolean spareFlag = false;
    /**
     * Reset to 0 by every setScene. The logo screen uses it as a frame timer, and the story and
     * about screens add 2 per frame and use it as a scroll offset.
     */
    public static int frameCount;
    public static ItemData itemTable = ItemData.getInstance();
    public static GameData gameData = GameData.getInstance();
    public static MapView mapView;
    public static String[] helpTexts;
    public static String[] aboutTexts;
    public static String helpAboutPath = "/bin/help_about.bin";
    private static Image backgroundImage;
    public static Image logo1;
    public static Image logo2;
    public static Image logo3;
    public static Image logo4;
    public static final String[] shopItems;
    public static String[] mainMenuItems;
    public static final String[] gameMenuItems;
    public static int menuIndex;
    public static boolean showNoSave;
    public static String noSaveText;
    public static boolean confirmNewGame;
    public static boolean showingStory;
    public static String newGameWarning;
    /**
     * Written by the loader thread, which advances it from 0 to 200; the loading screen only
     * finishes once it has reached 100 and loadPercent has reached 100.
     */
    private static int loadStep;
    private static int loadPercent;
    /**
     * Fixed point with 8 fractional bits, like the camera positions below: 1280 is 5 pixels per
     * frame.
     */
    public static int cameraSpeed;
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * Pan target in 1/256 pixel units, the same scale initCameraTarget gives cameraPosX and
     * cameraPosY; it must be set before entering state 17.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraPosX;
    public static int cameraPosY;
    /**
     * Number of pan frames still to run; when it reaches 0, updateCameraPan hands control to the
     * script state 16.
     */
    public static int cameraSteps;
    /**
     * Chooses how runStateSetup builds the level once loading is done: 0 for a new game, 1 for a
     * loaded save, 2 for arrival through enterLevel.
     */
    public static byte setupMode;
    private static int playerActorId;
    public static Image loadBackground;
    public static Image loadProgressBar;
    private static int loadFrame;
    public static String[] textLines;
    /**
     * Computed in drawHelpList and read by updateHelp on the next frame, so the paging limits
     * always come from the page count drawn most recently.
     */
    private static int helpPageCount;
    public static int helpPage;
    private static Image gameMenuImage;
    public static int gameMenuOffset;
    public static Image shopTipImage;
    public static boolean showMessage;
    public static String messageText;
    public static int blinkCounter;
    /**
     * Modes 0, 2 and 3 use the low text box with a portrait, mode 1 uses a smaller box in the
     * middle of the screen, and mode 2 also turns the page on its own.
     */
    public static short textBoxMode;
    public static short textActorId;
    public static short portraitSide;
    public static short portraitId;
    public static short textId;
    public static Actor textActor;
    private static String dialogText;
    private static short[] dialogSigns;
    /**
     * textColor is the colour a text page starts with; savedColor is left holding the colour of
     * the last character drawn, and updateTextInput copies it into textColor so that a colour
     * style carries over to the next page.
     */
    private static int textColor;
    private static int savedColor;
    /**
     * textStart and textEnd bound the page of text being shown. The drawing methods shorten
     * textEnd to where the page overflows, and the update methods move textStart to that point
     * when the player turns the page.
     */
    private static int textStart;
    private static int textEnd;
    /**
     * Layout shared by both rectangles: index 0 is unused, then x, y, width and height.
     */
    private static int[] textBoxRect;
    private static int[] choiceBoxRect;
    private static int autoAdvanceCounter;
    public static int spareValue;
    /**
     * Selected option; choiceScroll is the first option shown, choiceVisible the number of rows
     * shown and choiceCount the number of options, all set by setDialogRange.
     */
    private static int choiceIndex;
    private static String[] choiceTexts;
    private static String choiceQuestion;
    public static byte choiceId;
    private static short[] choiceSigns;
    private static byte choiceVisible;
    private static byte choiceCount;
    private static byte choiceScroll;
    public static DialogPanel portraitPanel;
    public static boolean exitRequested;
    private static Image shopImage;
    public static boolean showDoubleExpBought;
    public static boolean showGoldLimit;
    /**
     * When set, keyPressed and keyReleased ignore the device entirely, so InputManager.keyState
     * keeps whatever bits it already had.
     */
    public static boolean keysBlocked;
    /**
     * Raw device key code of the last press, cleared to 0 on release; the purchase screen passes
     * it to MenuManager on every frame.
     */
    public static int lastKeyCode;
    private static boolean running;
    private static int[] levelAnimations;
    private static int[] previousAnimations;
    public static int previousLevel;
    public static int currentLevel;
    /**
     * Per-slot forward and backward links. Each slot is on exactly one of two doubly linked lists:
     * the active list starting at activeHead or the free list starting at freeHead, with -1 ending
     * a list.
     */
    public static int[] nextActor;
    public static int[] prevActor;
    public static int activeHead;
    public static int freeHead;
    /**
     * Forward links of the depth-sorted draw list that drawActors rebuilds on each frame; they are
     * only meaningful during that call.
     */
    public static int[] drawNext;
    /**
     * Holds the next slot before the current actor is processed, so a loop can go on even if the
     * current actor is unlinked. The update loops and the draw loop all use this one field.
     */
    public static int iterActor;
    /**
     * Maps a level actor id to its pool slot, or -1 while inactive; its length follows the level's
     * actor count and it is set to null by unloadLevel.
     */
    public static short[] actorSlots;
    /**
     * Per actor id, the map-cell bit mask of its stored bounds, compared with the camera's mask as
     * a quick first test for visibility.
     */
    public static long[] actorMasks;
    public static Actor[] actors;
    /**
     * Class id used by prepareActor for an actor created without a level id; cleared again after
     * every prepareActor that reaches the class choice.
     */
    public static int pendingClassId;
    /**
     * Passed to mapView.update so the map is redrawn in full; set by resetWorld and cleared after
     * each world update.
     */
    public static boolean mapDirty;
    /**
     * Scene being played, or -1. sceneFrame is -1 until the first updateScene call starts the
     * scene, then counts frames up to the scene's length.
     */
    public static int currentScene;
    public static int sceneFrame;
    /**
     * Advances by 3 on each normal frame and by 1 in slow motion, so in slow motion sceneFrame
     * only advances on every third tick.
     */
    public static int sceneTick;
    public static int sceneActorId;
    public static Actor sceneActor;
    /**
     * Arrival position, facing and script flag stored by enterLevel and applied by runStateSetup
     * in mode 2 after the new level has loaded.
     */
    private static int portalX;
    private static int portalY;
    private static int portalFacing;
    private static boolean portalScript;
    /**
     * Values keyed by the decimal string of packStateKey, holding the state of actors left behind
     * on other levels; restoreStates reads it and clearScriptState empties it.
     */
    private static Hashtable savedStates;
    public static Image[] hudImages;
    public static Image[] borderImages;
    public static Image[] numberImages;
    /**
     * Countdown in milliseconds, shown by drawTimer while timerActive is set; reaching below 0
     * leads to the death screen.
     */
    public static long timerMillis;
    public static boolean timerActive;
    public static boolean timerPaused;
    public static Image levelUpPanel;
    public static Image levelUpLabels;
    public static int statIndex;
    /**
     * Four progress bars from 0 to 99 for the level-up screen; each full 100 raises one attribute
     * of the player.
     */
    public static int[] statProgress;
    public static int statBlink;
    private static boolean paused;
    /**
     * Set to 1 by hideNotify when a text box was interrupted, so that resuming from the game menu
     * goes back to the script state 16 and not to play.
     */
    public static int resumeScript;
    /**
     * Starts true and is only cleared by checkSwitchFile; while true, the main menu refuses to
     * start or load a game when isEmulator reports true.
     */
    public static boolean emulatorCheck;

    static {
        shopItems = new String[]{"购买金币", "双倍经验", "退出商店"};
        // Entries 2 and 7 are empty strings, not null. moveMenuSelection only skips null entries,
        // so both remain ordinary stops, and selecting either opens the MenuManager main-menu
        // screen.
        mainMenuItems = new String[]{
                "新游戏", "继续游戏", "",
                "帮助", "关于", "设置", "退出", ""};
        gameMenuItems = new String[]{
                "消费中心", "继续游戏", "帮助", "设置", "返回主菜单", "退出", ""};
        noSaveText = "没 有 存 档。";
        newGameWarning = "请注意!新游戏将删除存档和游戏资料!";
        // 1280 in 8-bit fixed point is 5 pixels per frame; initCameraTarget also falls back to
        // this value.
        cameraSpeed = 1280;
        playerActorId = 0;
        loadFrame = 0;
        helpPage = 0;
        gameMenuOffset = 0;
        shopTipImage = null;
        showMessage = false;
        messageText = null;
        blinkCounter = 0;
        showDoubleExpBought = false;
        showGoldLimit = false;
        running = true;
        previousLevel = -1;
        currentLevel = 0;
        // The pool size 80 must match the 80 and 79 written into initActorLinks, which builds the
        // free list over these arrays.
        actors = new Actor[80];
        nextActor = new int[80];
        prevActor = new int[80];
        drawNext = new int[80];
        MapView.reset();
        pendingClassId = -1;
        mapDirty = true;
        savedStates = new Hashtable();
        timerMillis = 0L;
        timerActive = false;
        timerPaused = false;
        statProgress = new int[4];
        paused = false;
        resumeScript = 0;
        emulatorCheck = true;
    }

    /**
     * 读取帮助和制作信息
     */
    public final void loadHelpText() {
        // Expects an int count followed by that many UTF strings for the help pages, then a second
        // count and strings for the about pages. Any failure is caught and printed, so either
        // array can be left null or partly filled.
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(helpAboutPath));
        try {
            int helpCount = in.readInt();
            helpTexts = new String[helpCount];
            int i;

            System.out.println("helps len =" + helpCount);
            int aboutCount;
            for (i = 0; i < helpCount; i++) {
                helpTexts[i] = in.readUTF();
                System.out.println("helps[" + i + "]=" + GameMain.helpTexts[i]);
            }

            aboutCount = in.readInt();
            aboutTexts = new String[aboutCount];

            System.out.println("strAbout len =" + aboutCount);
            for (i = 0; i < aboutCount; i++) {
                aboutTexts[i] = in.readUTF();
                System.out.println("strAbout[" + i + "]=" + GameMain.aboutTexts[i]);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GameMain() {
        super();
        setFullScreenMode(true);

        // Game data must be initialised before setScene(0) and the other managers that use it. The
        // frame thread starts before the help text, MenuManager and switch file are loaded, which
        // the logo state does not need. checkSwitchFile runs last and only sets a flag that the
        // main menu reads later.
        gameData.init();
        setScene(0);
        SceneManager.init();
        gameData.initActors();
        gameData.initTexts();
        new GameSetup();
        Preload.start();
        SoundManager.enabled = false;
        SoundManager.load("/bin/Sound.bin", (byte) 4);

        new Thread(this).start();
        loadHelpText();
        new MenuManager();
        checkSwitchFile();
    }

    public static final void setScene(int index) {
        // Records the state being left and restarts the frame counter before running both hooks.
        // The teardown switch goes by the old state and the setup switch by the new one, so
        // passing the current state runs its teardown and then its setup again. States without
        // hooks, such as leaving 4 or entering 8 and 20, only change the number.
        prevState = state;
        frameCount = 0;
        switch (prevState) {
            case 0:
                clearLogo();
                break;
            case 2:
                clearMainMenu();
                break;
            case 3:
                leaveLoading();
                break;
            case 7:
                unloadGameMenu();
                break;
            case 10:
                clearText();
                break;
            case 15:
                releaseTextBox();
                break;
            case 16:
                stopScript();
                break;
            case 18:
                releaseDialog();
                break;
            case 20:
                runGc();
                break;
            case 26:
                releaseShopImage();
                break;
            case 30:
                releaseProgressImages();
                break;
            default:
                break;
        }
        state = index;
        switch (index) {
            case 0:
                loadLogo();
                break;
            case 2:
                loadMainMenu();
                break;
            case 3:
                enterLoading();
                break;
            case 4:
                enterPlay();
                break;
            case 7:
                loadGameMenu();
                break;
            case 8:
                break;
            case 9:
                loadHelpPage();
                break;
            case 10:
                loadAboutPage();
                break;
            case 15:
                initTextBox();
                break;
            case 17:
                initCameraTarget();
                break;
            case 18:
                initDialog();
                break;
            case 20:
                break;
            case 21:
                setMenuCursorByStatus();
                break;
            case 26:
                loadShopImage();
                break;
            case 30:
                loadProgressImages();
                break;
            default:
                break;
        }

    }

    private static void loadLogo() {
        logo1 = Draw.loadImage("logo_1");
        logo2 = Draw.loadImage("logo_2");
        logo3 = Draw.loadImage("logo_3");
        logo4 = Draw.loadImage("logo_4");
    }

    private static void clearLogo() {
        backgroundImage = null;
        logo1 = null;
        logo2 = null;
        logo3 = null;
        logo4 = null;
    }

    /**
     * Each logo shows for 20 frames; logos that failed to load are skipped. After 80 frames the
     * music prompt (state 22) opens, and previous logos are dropped to free memory.
     */
    private static void updateLogo() {
        ++frameCount;
        // Falls through to the next logo that loaded. If logo2 failed, frames 20 to 39 fail both
        // of the first two tests and show logo3 from frame 20, because logo3 only has to satisfy
        // frameCount < 60.
        if (frameCount < 20 && logo1 != null) {
            backgroundImage = logo1;
        } else if (frameCount < 40 && logo2 != null) {
            backgroundImage = logo2;
            logo1 = null;
        } else if (frameCount < 60 && logo3 != null) {
            backgroundImage = logo3;
            logo2 = null;
        } else if (frameCount < 80 && logo4 != null) {
            backgroundImage = logo4;
            logo3 = null;
        } else {
            logo3 = null;
            // Leaving state 0 runs clearLogo through setScene, which drops the remaining logo
            // images and the background.
            setScene(22);
        }
    }

    private static void drawLogo(Graphics g) {
        fillScreen(g, 16777215);

        if (backgroundImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the 240 by 320 screen.
            g.drawImage(backgroundImage, 120, 160, 3);
        }

    }

    private static void loadMainMenu() {
        menuIndex = 0;
        backgroundImage = Draw.loadImage("mainMenu");
        Draw.loadImage("littleicon");
        Draw.loadImage("largeicon");
        Draw.loadImage("charmenu");
        Draw.loadImage("menusmallchar");
        Draw.loadImage("menulargechar");
        // Starts track 0 looping with -1; SoundManager decides whether it sounds, since
        // updateMusicPrompt may have disabled sound.
        SoundManager.play(0, -1);
        confirmNewGame = false;
    }

    private static void clearMainMenu() {
        backgroundImage = null;
        confirmNewGame = false;
        showingStory = false;
    }

    private static void updateIntro() {
        // While the story scrolls, the menu is ignored. The scroll ends when 20480 is pressed
        // (this mask covers both the 4096 and 16384 bits) or when drawIntro sets introFinished,
        // and then the new game loads level 0 with setupMode 0.
        if (showingStory) {
            frameCount += 2;
            if (InputManager.isPressed(20480) || introFinished) {
                setupMode = 0;
                changeLevel(0);
                showingStory = false;
            }

        } else {
            // 执行菜单逻辑
            moveMenuSelection(mainMenuItems.length, 0);

            // 执行菜单事件
            updateMainMenu(menuIndex);
            // Cleared on every menu frame so that a flag left over from an earlier story cannot
            // end the next one at once.
            introFinished = false;
        }
    }

    private static void drawIntro(Graphics g) {
        if (showingStory) {
            fillScreen(g, 0);
            if (textLines != null) {
                // frameCount grows by 2 per frame and the text is drawn at 320 - 2 * frameCount,
                // so it rises 4 pixels per frame from the bottom of the screen.
                Draw.drawLines(textLines, 120, 320 - GameMain.frameCount * 2, 16764023, -1, 33);
            }

            // Ends the scroll once the text has gone fully past the top. With 10 lines this needs
            // 2 * frameCount - 320 >= 200, that is frameCount 260 after 130 frames, and
            // updateIntro then starts the game on the following frame.
            if (GameMain.frameCount * 2 - 320 >= textLines.length * 20) {
                GameMain.frameCount = 0;
                introFinished = true;
            }

            drawSoftKeys(g, "跳过", "");
        } else {
            if (null != backgroundImage) {
                g.drawImage(backgroundImage, 0, 0, 20);
            }

            g.setFont(Font.getFont(0, 0, 8));
            // Only the selected item is drawn, centred horizontally at y 280 with anchor 17
            // (HCENTER | TOP).
            Draw.drawOutlinedString(g, mainMenuItems[menuIndex], 120, 280, 17, 15073327, 16777215);
            if (showNoSave) {
                Draw.drawMessageBox(g, noSaveText, null, null, 16777215, 0);
            }

            if (confirmNewGame) {
                Draw.drawMessageBox(g, newGameWarning, "确定", "取消", 16777215, 0);
            }
        }

    }

    public static final boolean moveMenuSelection(int count, int type) {
        // Freezes the cursor while the new-game warning is shown on the main menu. Mask 5 holds
        // bits 1 and 4 and steps back; mask 10 holds bits 2 and 8 and steps forward. In type 1 and
        // the default case the result is true for a step back and false otherwise; type 0 always
        // returns false.
        if (confirmNewGame && state == 2) {
            return false;
        } else {
            switch (type) {
                case 0:
                    if (InputManager.isPressed(5)) {
                        // A null entry 2 is jumped over: stepping back from 3 lands on 1, stepping
                        // forward from 1 lands on 3. A null entry 7 makes the list wrap between 0
                        // and 6.
                        if (mainMenuItems[2] == null && menuIndex == 3) {
                            menuIndex -= 2;
                        } else if (mainMenuItems[7] == null && menuIndex == 0) {
                            menuIndex = 6;
                        } else {
                            menuIndex = menuIndex == 0 ? count - 1 : menuIndex - 1;
                        }
                    } else if (InputManager.isPressed(10)) {
                        if (mainMenuItems[2] == null && menuIndex == 1) {
                            menuIndex += 2;
                        } else if (mainMenuItems[7] == null && menuIndex == 6) {
                            menuIndex = 0;
                        } else {
                            menuIndex = menuIndex == count - 1 ? 0 : menuIndex + 1;
                        }
                    }
                    break;
                case 1:
                    if (InputManager.isPressed(5)) {
                        // A null last entry in the game menu makes the cursor wrap between 0 and
                        // 5.
                        if (gameMenuItems[6] == null && menuIndex == 0) {
                            menuIndex = 5;
                        } else {
                            menuIndex = menuIndex == 0 ? count - 1 : menuIndex - 1;
                        }

                        return true;
                    } else if (InputManager.isPressed(10)) {
                        if (gameMenuItems[6] == null && menuIndex == 5) {
                            menuIndex = 0;
                        } else {
                            menuIndex = menuIndex == count - 1 ? 0 : menuIndex + 1;
                        }

                        return false;
                    }
                    break;
                default:
                    if (InputManager.isPressed(5)) {
                        menuIndex = menuIndex == 0 ? count - 1 : menuIndex - 1;
                        return true;
                    } else if (InputManager.isPressed(10)) {
                        menuIndex = menuIndex == count - 1 ? 0 : menuIndex + 1;
                        return false;
                    }
            }

            return false;
        }
    }

    public static final void updateMainMenu(int index) {
        // Overlays take priority over the menu: first the no-save message, which any key
        // dismisses, then the new-game warning, which 20480 confirms and 8192 cancels.
        if (showNoSave) {
            if (InputManager.anyPressed()) {
                showNoSave = false;
            }
        } else if (confirmNewGame) {
            if (InputManager.isPressed(20480)) {
                showingStory = true;
                frameCount = 0;
                // Confirming a new game wipes all script variables, flags and stored actor states
                // before the story starts, which also discards what a later save would take from
                // them.
                clearScriptState();
                confirmNewGame = false;
                // Wraps the story text into 230-pixel lines in the small font; drawIntro scrolls
                // the result.
                textLines = Draw.wrapText("\u6545\u4e8b\u80cc\u666f\uff1a|\u5609\u4f51\u56db\u5e74\uff0c|\u4ec1\u5b97\u5929\u5b50\u5728\u4f4d\u65f6\uff0c|\u9ad8\u592a\u5c09\u6253\u5f00\u5386\u4ee3\u5929\u5e08\u9547\u5996\u7684\u77f3\u9f9f\uff0c\u653e\u51fa108\u53ea\u5996\u602a\uff0c\u5929\u5e08\u9648\u5e0c\u771f\u624b\u63e1\u5996\u602a\u672c\u547d\u91d1\u724c\uff0c\u5229\u7528\u7d2b\u5fae\u661f\u548c\u7687\u5bb6\u9f99\u8109\u9547\u4f4f\u5996\u9b54\uff0c\u4f7f108\u5996\u9b54\u6295\u80ce\u4e3a\u51e1\u4eba\u3002|\u6b63\u6240\u8c13\uff1a|\u751f\u5f53\u9f0e\u98df\u6b7b\u5c01\u4faf\uff0c|\u5b50\u751f\u5e73\u5fd7\u5df2\u916c\u3002|\u94c1\u9a6c\u591c\u5636\u5c71\u6708\u6653\uff0c|\u7384\u733f\u79cb\u5578\u66ae\u4e91\u7a20\u3002|\u4e0d\u987b\u51fa\u5904\u6c42\u771f\u8ff9\uff0c|\u5374\u559c\u5fe0\u826f\u4f5c\u8bdd\u5934\u3002|\u5343\u53e4\u84fc\u6d3c\u57cb\u7389\u5730\uff0c|\u843d\u82b1\u557c\u9e1f\u603b\u5173\u6101\u3002|\u4e00\u90e8\u6c34\u6d52\u7684\u795e\u8bdd\uff0c|\u5374\u4e5f\u4ece\u9648\u5e0c\u771f\u8fd9\u4e00\u5ff5\u800c\u5c55\u5f00\u3002", Fonts.small, 230);
            } else if (InputManager.isPressed(8192)) {
                confirmNewGame = false;
            }

        } else {
            if (InputManager.isPressed(20480)) {
                switch (index) {
                    default:
                        break;
                    case 0:
                        // Both start and continue are refused when isEmulator is true and the
                        // switch file has not cleared emulatorCheck, and then when purchase 0 is
                        // required but not bought.
                        if (isEmulator() && emulatorCheck) {
                            System.out.println("不能在模拟器上运行");
                        } else if (!MenuManager.purchased[0] && MenuManager.required[0]) {
                            MenuManager.requestPurchase((byte) 0, true);
                        } else if (SaveManager.hasSave()) {
                            confirmNewGame = true;
                        } else {
                            clearScriptState();
                            showingStory = true;
                            textLines = Draw.wrapText("\u6545\u4e8b\u80cc\u666f\uff1a|\u5609\u4f51\u56db\u5e74\uff0c|\u4ec1\u5b97\u5929\u5b50\u5728\u4f4d\u65f6\uff0c|\u9ad8\u592a\u5c09\u6253\u5f00\u5386\u4ee3\u5929\u5e08\u9547\u5996\u7684\u77f3\u9f9f\uff0c\u653e\u51fa108\u53ea\u5996\u602a\uff0c\u5929\u5e08\u9648\u5e0c\u771f\u624b\u63e1\u5996\u602a\u672c\u547d\u91d1\u724c\uff0c\u5229\u7528\u7d2b\u5fae\u661f\u548c\u7687\u5bb6\u9f99\u8109\u9547\u4f4f\u5996\u9b54\uff0c\u4f7f108\u5996\u9b54\u6295\u80ce\u4e3a\u51e1\u4eba\u3002|\u6b63\u6240\u8c13\uff1a|\u751f\u5f53\u9f0e\u98df\u6b7b\u5c01\u4faf\uff0c|\u5b50\u751f\u5e73\u5fd7\u5df2\u916c\u3002|\u94c1\u9a6c\u591c\u5636\u5c71\u6708\u6653\uff0c|\u7384\u733f\u79cb\u5578\u66ae\u4e91\u7a20\u3002|\u4e0d\u987b\u51fa\u5904\u6c42\u771f\u8ff9\uff0c|\u5374\u559c\u5fe0\u826f\u4f5c\u8bdd\u5934\u3002|\u5343\u53e4\u84fc\u6d3c\u57cb\u7389\u5730\uff0c|\u843d\u82b1\u557c\u9e1f\u603b\u5173\u6101\u3002|\u4e00\u90e8\u6c34\u6d52\u7684\u795e\u8bdd\uff0c|\u5374\u4e5f\u4ece\u9648\u5e0c\u771f\u8fd9\u4e00\u5ff5\u800c\u5c55\u5f00\u3002", Fonts.small, 230);
                            frameCount = 0;
                        }
                        break;
                    case 1:
                        if (isEmulator() && emulatorCheck) {
                            System.out.println("不能在模拟器上运行");
                        } else if (!MenuManager.purchased[0] && MenuManager.required[0]) {
                            MenuManager.requestPurchase((byte) 0, true);
                        } else if (SaveManager.load(" suihu_GAME", 1)) {
                            timerMillis = 0L;
                            timerActive = false;
                            setupMode = 1;
                            changeLevel(currentLevel);
                        } else {
                            showNoSave = true;
                        }
                        break;
                    case 2:
                        MenuManager.showScreen(MenuManager.mainMenuScreen);
                        break;
                    case 3:
                        setScene(9);
                        break;
                    case 4:
                        setScene(10);
                        break;
                    case 5:
                        setScene(21);
                        break;
                    case 6:
                        setScene(8);
                        break;
                    case 7:
                        MenuManager.showScreen(MenuManager.mainMenuScreen);
                }

            }
        }
    }

    private static void updateExitConfirm() {
        // 4096 sets exitRequested, which paint acts on in the next frame, and clears running,
        // which ends the frame loop in run. 8192 returns to the screen that opened the prompt.
        if (InputManager.isPressed(4096)) {
            exitRequested = true;
            running = false;
        } else if (InputManager.isPressed(8192)) {
            setScene(prevState);
        }

    }

    /**
     * 是否退出游戏?[确定] [返回]
     *
     * @param g
     */
    private static void drawExitConfirm(Graphics g) {
        fillScreen(g, 0);

        Draw.drawOutlinedString(g, "是否退出游戏?", 120, 160, 33, 8421504, 16777215);
        // Covers the top and bottom 20 pixels with black bands edged by three grey lines.
        drawFrame(g, 20);
        drawSoftKeys(g, "确定", "返回");
    }

    public static final void drawSoftKeys(Graphics g, String left, String right) {
        // Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) put the two labels in the lower
        // corners, with the text bottom one line height above the screen edge.
        Draw.drawOutlinedString(g, left, 0, 320 - Fonts.lineHeight, 36, 16777215,
                0);
        Draw.drawOutlinedString(g, right, 240, 320 - Fonts.lineHeight, 40, 16777215,
                0);
    }

    public static final void fillBand(Graphics g, int color, int y, int height) {
        // Clips to the band while filling and then restores the full-screen clip that other
        // drawing code expects.
        g.setClip(0, y, 240, height);
        g.setColor(color);
        g.fillRect(0, y, 240, height);
        g.setClip(0, 0, 240, 320);
    }

    public static final void drawFrame(Graphics g, int height) {
        // For height 20 the top band covers rows 0 to 19 with lines at 20, 21 and 22, and the
        // bottom band covers rows 300 to 319 with lines at 300, 299 and 298, the darkest line
        // being the outermost in both cases.
        fillBand(g, 0, 0, height);
        g.setColor(11387335);
        g.drawLine(0, height + 2, 240, height + 2);
        g.setColor(12897486);
        g.drawLine(0, height + 1, 240, height + 1);
        g.setColor(14279397);
        g.drawLine(0, height, 240, height);
        fillBand(g, 0, 320 - height, height);
        g.setColor(11387335);
        g.drawLine(0, 320 - height, 240, 320 - height);
        g.setColor(12897486);
        g.drawLine(0, 320 - height - 1, 240, 320 - height - 1);
        g.setColor(14279397);
        g.drawLine(0, 320 - height - 2, 240, 320 - height - 2);
    }

    /**
     * 在后台线程中逐步加载关卡资源
     */
    private static void startLoadingThread() {
        (new Thread() {
            public final void run() {
                try {
                    // Calls the phase step until loadStep reaches 200. Only steps 1, 15, 25, 59
                    // and 80 do work, so all other calls just increment; the loading screen only
                    // waits for step 100, and the remaining steps change nothing.
                    while (GameMain.getLoadStep() < 200) {
                        GameMain.advanceLoad();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }).start();
    }

    private static void initCameraTarget() {
        // Addition binds tighter than the shift, so this is (viewX + 120) << 8, the screen centre
        // in 1/256 pixel units.
        cameraPosX = Camera.viewX + 120 << 8;
        cameraPosY = Camera.viewY + 160 << 8;
        int angle = Draw.angleOf(cameraTargetX - cameraPosX, cameraTargetY - cameraPosY);
        cameraVelX = Draw.cosScale(cameraSpeed, angle);
        cameraVelY = Draw.sinScale(cameraSpeed, angle);
        if (cameraSpeed <= 0) {
            cameraSpeed = 1280;
        }

        // Distance in whole pixels divided by whole pixels per step. A target 200 pixels away at
        // speed 1280 (5 pixels) gives 40 steps. cameraSpeed must be at least 256 here, since
        // cameraSpeed >> 8 is the divisor.
        cameraSteps = Draw.distance(Math.abs(cameraPosX - cameraTargetX) >> 8,
                Math.abs(cameraPosY - cameraTargetY) >> 8) / (cameraSpeed >> 8);
    }

    private void updateCameraPan() {
        // When the steps run out, the pan hands over to the script state; until then each frame
        // moves the camera one velocity step and updates the world, which in state 17 updates the
        // camera without following the player.
        if (cameraSteps == 0) {
            setScene(16);
        } else {
            --cameraSteps;
            cameraPosX += cameraVelX;
            cameraPosY += cameraVelY;
            Camera.moveTo(cameraPosX >> 8, cameraPosY >> 8);
            updateWorld();
        }
    }

    private void drawWorld(Graphics g) {
        drawScene(g);
    }

    /**
     * 人物和地图的初始化。
     */
    public static final void resetWorld() {
        // Needs mapView from load step 15 and the actor data from step 80, because
        // computeVisibleMask reads the map size and readActorBounds reads the actor records. The
        // arrays are rebuilt first, then every actor starts inactive with its cell mask computed.
        clearActorArrays();
        initActorLinks();

        for (int actorIndex = 0; actorIndex < GameData.actorCount; ++actorIndex) {
            actorSlots[actorIndex] = -1;
            readActorBounds(actorIndex, Actor.boundsBuffer);
            actorMasks[actorIndex] = computeVisibleMask(Actor.boundsBuffer);
        }

        DialogBox.reset();
        // freeHead is 0 after initActorLinks, so the player takes slot 0; prepareActor's default
        // branch keeps the player object there unless its class maps to another actor type.
        activateActor(playerActorId, true);
        player.activate();

        Actor.playFrames = 0;
        SceneManager.running = false;
        player.centerCamera();
        Camera.update(false);
        SceneManager.secondaryScriptCount = 0;
        SceneManager.primaryScriptCount = 0;

        mapDirty = true;
        DialogBox.tipTimer = 0;
        DialogBox.tipId = 0;
        InputManager.clear();

        // Draws the whole map at the new camera position, since mapDirty was just set.
        mapView.update(Camera.viewX, Camera.viewY, mapDirty);
        System.gc();

        GameMenu.player = player;
    }

    public static final void runStateSetup() {
        // Every mode rebuilds the world. Mode 2 places the player at the portal, activates the
        // actors in view and only then restores saved states, because restoreStates skips actors
        // that are not active.
        switch (setupMode) {
            case 0:
                resetWorld();
                player.startNewGame();
                setScene(4);
                break;
            case 1:
                resetWorld();
                player.loadFrom(SaveManager.data);
                player.centerCamera();
                Camera.update(false);
                setScene(4);
                break;
            case 2:
                resetWorld();
                player.setPosition(portalX, portalY);
                player.setDirection(player.directionFromCode(portalFacing));
                player.playAnimation(0, -1, true);
                updateActorVisibility();

                restoreStates(currentLevel);
                player.centerCamera();

                Camera.update(false);

                if (portalScript) {
                    setScene(16);
                } else {
                    setScene(4);
                }
                break;
            default:
                break;
        }

        // Script variables of type 2 are reset each time a level is set up; the others carry over.
        for (int i = 0; i < SceneManager.variables.length; i++) {
            if (SceneManager.variableTypes[i] == 2) {
                SceneManager.variables[i] = 0;
            }
        }

        if (MenuManager.purchased[1]) {
            SceneManager.variables[47] = 2;
        }

        InputManager.clear();
        Camera.update(false);
        // 存储游戏数据
        SaveManager.save(" suihu_GAME", 1);

        if (currentLevel == 9) {
            player.playAnimation(14, -1, true);
        }

    }

    private static void enterLoading() {
        // The player sprites and HUD images are prepared before the loader thread starts, and
        // loadStep is reset to 0 first so the thread starts from phase 0.
        PlayerActor.ready = false;
        PlayerActor.preload();

        loadHudImages();
        loadStep = 0;
        loadPercent = 0;
        loadBackground = Draw.loadImage("loadbackg");
        loadProgressBar = Draw.loadImage("loadprocess");
        loadFrame = 0;
        startLoadingThread();
    }

    private static void leaveLoading() {
        DialogBox.release();
        loadBackground = null;
        loadProgressBar = null;
    }

    /**
     * 加载进度值+1
     */
    private static void updateLoading() {
        // Loading lasts at least 100 frames even if the loader thread is faster, because both
        // loadPercent and loadStep must reach 100. runStateSetup then calls setScene, which leaves
        // this state and releases the loading images.
        ++loadPercent;
        if (loadPercent > 100) {
            loadPercent = 100;
        }
        if (loadPercent >= 100 && loadStep >= 100) {
            loadPercent = 0;
            runStateSetup();
        }

    }

    private static void drawLoading(Graphics g) {
        // The bar width scales with the percentage plus 3 pixels, at most the whole image. For
        // example, a 200-pixel image at 50% draws 103 pixels.
        int width = loadProgressBar.getWidth();
        // The bar width scales with the percentage plus 3 pixels, at most the whole image. For
        // example, a 200-pixel image at 50% draws 103 pixels.
        width = Math.min(loadPercent * width / 100 + 3, width);
        g.setColor(16777215);
        g.drawImage(loadBackground, 0, 0, 0);
        // Draws the left part of the bar image at (0, 276) with no transform; anchor 0 counts as
        // TOP | LEFT.
        g.drawRegion(loadProgressBar, 0, 0, width, loadProgressBar.getHeight(), 0, 0, 276, 0);
        g.setColor(16777215);
        g.drawString(loadPercent + "%", 120, 290, 0);
        ++loadFrame;
    }

    private static void drawLoadingScreen(Graphics g) {
        fillScreen(g, 0);
        drawLoading(g);
    }

    public static final void loadHelpPage() {
        // Only the first help text is used, wrapped to 210 pixels; drawHelpList splits the lines
        // into pages of 10.
        textLines = Draw.wrapText(helpTexts[0], Fonts.small, 210);
    }

    public static final void updateHelp() {
        // The back check does not return, so the paging keys are still read on the frame that
        // leaves; bit 8 turns forward and bit 4 back, both held within the last page count drawn.
        if (InputManager.isPressed(8192)) {
            setScene(prevState);
        }
        if (InputManager.isPressed(8)) {
            if (helpPage < helpPageCount - 1) {
                helpPage++;
            }
        } else if (InputManager.isPressed(4) && helpPage > 0) {
            helpPage--;
        }
    }

    public static final void drawHelp(Graphics g) {
        fillScreen(g, 0);
        drawHelpList(g);
        drawSoftKeys(g, "", Fonts.softKeys[1]);

    }

    private static void drawHelpList(Graphics g) {
        // Pages of 10 lines, rounding up: 23 lines give 22 / 10 + 1 = 3 pages. An index out of
        // range, for example left over from a longer text, is wrapped, so page 3 of 3 becomes page
        // 0.
        helpPageCount = ((textLines.length - 1) / 10) + 1;
        if (helpPage >= helpPageCount || helpPage < 0) {
            helpPage = (helpPage + helpPageCount) % helpPageCount;
        }
        int start = 10 * helpPage;
        // Lines start at y 60, each lineHeight + 3 pixels apart, and the last page stops at the
        // end of the array.
        for (int i = 0; i < 10 && (start + i) < GameMain.textLines.length; i++) {
            Draw.drawOutlinedString(g, textLines[(start + i)], 120, (60 + (Fonts.lineHeight + 3) * i), 33, 16764023, -1);
        }

        // The back and forward arrows only appear when there is a page in that direction.
        if (helpPage != 0) {
            Draw.drawOutlinedString(g, "<<", 105, 295, 17, 8421504, 16777215);

        }

        if (helpPage != helpPageCount - 1) {
            Draw.drawOutlinedString(g, ">>", 135, 295, 17, 8421504, 16777215);
        }
    }

    /**
     * 关于页面
     */
    public static final void loadAboutPage() {
        // Uses the first about text, wrapped to 230 pixels, and scrolls it as drawAbout loops.
        textLines = Draw.wrapText(aboutTexts[0], Fonts.small, 230);
    }

    /**
     * 清理text,释放内存
     */
    public static final void clearText() {
        textLines = null;
    }

    public static final void updateAbout() {
        frameCount += 2;
        if (InputManager.isPressed(8192)) {
            setScene(prevState);
        }
    }

    public static final void drawAbout(Graphics g) {
        fillScreen(g, 0);
        if (textLines != null) {
            Draw.drawLines(textLines, 120, 320 - GameMain.frameCount * 2, 16764023, -1, 33);
        }
        // Once the text has gone past the top, the counter is reset so the credits scroll again
        // from the bottom.
        if (GameMain.frameCount * 2 - 320 >= textLines.length * 20) {
            GameMain.frameCount = 0;
        }
        drawSoftKeys(g, "", Fonts.softKeys[1]);
    }

    public static final void loadGameMenu() {
        // The cursor always starts on the first entry, the shop, whenever the game menu opens.
        gameMenuImage = Draw.loadImage("gamemenu");
        menuIndex = 0;
    }

    public static final void unloadGameMenu() {
        gameMenuImage = null;
    }

    public static final void updateGameMenu() {
        // The game menu's return value is not needed; only the cursor moves.
        moveMenuSelection(gameMenuItems.length, 1);

        if (InputManager.isPressed(20480)) {
            // Each entry leads to a state: 0 shop (26), 1 resume, 2 help (9), 3 sound (21), 4 main
            // menu after unloading the level, 5 exit prompt (8), and 6 a MenuManager screen after
            // a 100 ms sleep.
            switch (menuIndex) {
                default:
                    break;
                case 0:
                    setScene(26);
                    break;
                case 1:
                    // Resuming returns to the script when hideNotify interrupted a text box, so
                    // the script that owned the box goes on; otherwise it returns to play.
                    if (resumeScript == 1) {
                        resumeScript = 0;
                        setScene(16);
                    } else {
                        setScene(4);
                    }
                    break;
                case 2:
                    setScene(9);
                    break;
                case 3:
                    setScene(21);
                    break;
                case 4:
                    // Releases per-level data without freeing the shared animations and images.
                    unloadLevel(false);
                    showingStory = false;
                    setScene(2);
                    break;
                case 5:
                    setScene(8);
                    break;
                case 6:
                    try {
                        Thread.sleep(100L);
                        MenuManager.showScreen(MenuManager.gameMenuScreen);
                    } catch (InterruptedException e) {
                    }
                    break;
            }
        } else if (InputManager.isPressed(8192)) {
            if (resumeScript == 1) {
                resumeScript = 0;
                setScene(16);
            } else {
                setScene(4);
            }
        }

    }

    public static final void drawGameMenu(Graphics g) {
        drawWorldLayers(g);
        // The world is drawn and then dimmed with a translucent fill, so the menu appears over a
        // frozen scene.
        Draw.fillTranslucent(g, 0, 0, 240, 320, 1614823488);
        if (gameMenuImage != null) {
            g.drawImage(gameMenuImage, 120, 68 + gameMenuOffset, 17);

        }
        // Entry 0 is always drawn in its own colours; then the selected entry is drawn again on
        // top in green. Rows are lineHeight + 5 pixels apart from y 80 plus gameMenuOffset.
        for (int i = 0; i < gameMenuItems.length; i++) {
            if (i != 0) {
                if (gameMenuItems[i] != null) {
                    Draw.drawOutlinedString(g, gameMenuItems[i], 120, (80 + (Fonts.lineHeight + 5) * i
                            + gameMenuOffset), 17, 8421504, 16777215);
                }

            } else {
                Draw.drawOutlinedString(g, gameMenuItems[i], 120, (80 + (Fonts.lineHeight + 5) * i
                        + gameMenuOffset), 17, 65280, 16711680);
            }
        }
        //选中的标签亮
        Draw.drawOutlinedString(g, gameMenuItems[menuIndex], 120, (80 + (Fonts.lineHeight + 5) * menuIndex
                + gameMenuOffset), 17, 65280, 16777215);
    }

    private static void updateGameOver() {
        if (InputManager.anyPressed()) {
            setScene(2);
        }
    }

    /**
     * 玩家死亡
     *
     * @param g
     */
    private static void drawDeath(Graphics g) {
        fillScreen(g, 0);

        Draw.drawOutlinedString(g, "你已经死亡。", 120, 160, 33, 16777215, 0x808080);
    }

    private static void setMenuCursorByStatus() {
        // Puts the cursor on the current setting: option 0 means sound on, option 1 sound off.
        if (SoundManager.enabled) {
            menuIndex = 0;
        } else {
            menuIndex = 1;
        }
    }

    private static void updateSoundChoice() {
        moveMenuSelection(Options.soundOptions.length, 2);

        // Confirming applies the choice under the cursor: option 0 enables sound and starts track
        // 0 looping, any other disables it and stops the current track. Both confirm and back
        // return to the previous screen.
        if (InputManager.isPressed(20480)) {
            if (menuIndex == 0) {
                SoundManager.enabled = true;
                SoundManager.play(0, -1);
            } else {
                SoundManager.enabled = false;
                SoundManager.stop(SoundManager.current());
            }

            setScene(prevState);
        } else if (InputManager.isPressed(8192)) {
            setScene(prevState);
        }

    }

    private static void drawSoundChoice(Graphics g) {
        fillScreen(g, 0);

        for (int option = 0; option < Options.soundOptions.length; ++option) {
            Draw.drawOutlinedString(g, Options.soundOptions[option], 120,
                    (106 + (Fonts.lineHeight + 5) * option), 17, 8421504, 16777215);
        }
        Draw
                .drawOutlinedString(g, Options.soundOptions[menuIndex], 120, (106 + (Fonts.lineHeight + 5) * menuIndex), 17, 65280,
                        16777215);

    }

    private static void updateMusicPrompt() {
        // Shown once after the logos; either answer sets the sound flag and goes on to the main
        // menu.
        if (InputManager.isPressed(20480)) {
            SoundManager.enabled = true;
            setScene(2);
        } else if (InputManager.isPressed(8192)) {
            SoundManager.enabled = false;
            setScene(2);
        }

    }

    private static void drawMusicPrompt(Graphics g) {
        fillScreen(g, 0);

        Draw.drawOutlinedString(g, "是否开启音乐?", 120, 160, 33, 16777215, 0);
        drawSoftKeys(g, Options.confirmKeys[0], Options.confirmKeys[1]);
    }

    private static void enterPlay() {
        // Reloads the level images each time play is entered; the shop hint image is loaded once
        // and kept.
        ResourceLoader.loadImages(GameData.images);
        if (shopTipImage == null) {
            shopTipImage = Draw.loadImage("shoptip");
        }
    }

    private static void updateStageTick() {
        // Records whether a scene was running before this frame's update, since updateWorld may
        // end it; the skip check needs the value from the start of the frame.
        boolean sceneRunning = currentScene >= 0;
        updateWorld();

        checkSceneSkip(sceneRunning);
    }

    private static void updateStage() {
        // Several tests can fire in one frame. 8192 opens the game menu, 4096 opens the character
        // menu on its first tab, 2048 opens it on the buy screen, and the world still updates this
        // frame even after a state change.
        if (InputManager.isPressed(8192)) {
            setScene(7);
        }

        if (InputManager.isPressed(4096)) {
            setScene(20);
            GameMenu.setState(0);
            GameMenu.tabIndex = 0;
            InputManager.clear();
        }

        if (InputManager.isPressed(2048)) {
            GameMenu.setShopType((byte) 0);
            GameMenu.enterBuy();
            setScene(20);
            GameMenu.setState(11);
        }

        updateStageTick();

        // While the message box is up, any key closes it and re-enters play, which runs enterPlay
        // again.
        if (showMessage && InputManager.anyPressed()) {
            showMessage = false;
            setScene(4);
            InputManager.clear();
        }

    }

    private static void drawStatus(Graphics g) {
        drawScene(g);
        g.setColor(16711680);
        g.drawString("属性", 2, 318,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("菜单", 238, 318,
                Graphics.BOTTOM | Graphics.RIGHT);

        // When attributes[6] is positive, a plus sign is drawn. blinkCounter takes the values 0 to
        // 4 before the increment, so the sign shows when it is 0 or 1, on 2 of every 5 frames.
        if (player.attributes[6] > 0) {
            if (GameMenu.iconImage == null) {
                GameMenu.iconImage = Draw.loadImage("plussign");
            }

            if (blinkCounter / 2 == 0) {
                g.drawImage(GameMenu.iconImage, 220, 15, 0);
            }
        }
        blinkCounter += 1;
        if (blinkCounter >= 5) {
            blinkCounter = 0;
        }
        // After the increment and wrap the counter is 1, 2, 3, 4 or 0, so the shop hint shows on 4
        // of every 5 frames.
        if (shopTipImage != null && blinkCounter < 4) {
            g.drawImage(shopTipImage, 238, 2, 24);
        }

        if (showMessage) {
            Draw.drawMessageBox(g, messageText, null, null, 16777215, 0);
        }
    }

    public static final void drawScene(Graphics g) {
        // Does more than draw: each call advances DialogBox and, while the timer is active, the
        // countdown, so it must be called once per frame.
        fillScreen(g, 0);
        DialogBox.update();
        drawWorldLayers(g);

        DialogBox.drawBelow(g);
        if (timerActive) {
            drawTimer(g);
        }
        DialogBox.drawAbove(g);
    }

    private void updateTransition() {
        // The transition state runs the scene without reading input; updateScene returns to the
        // previous state when the scene ends.
        updateActorVisibility();
        updateScene();
        mapView.update(Camera.viewX, Camera.viewY, mapDirty);
        mapDirty = false;
    }

    private void drawTransition(Graphics g) {
        drawScene(g);
    }

    private static void initDialog() {
        // choiceId, set before entering state 18, picks the question, its style marks and its
        // options.
        choiceQuestion = GameData.choiceQuestions[choiceId];
        choiceSigns = GameData.choiceQuestionSigns[choiceId];
        choiceTexts = GameData.choiceOptions[choiceId];
        textStart = 0;
        textEnd = choiceQuestion.length();
        // Three rows are shown when there are at least three options, otherwise two, and the list
        // scrolls when there are more options than rows.
        if (choiceTexts.length >= 3) {
            setDialogRange((byte) 3, (byte) (choiceTexts.length));
        } else {
            setDialogRange((byte) 2, (byte) (choiceTexts.length));
        }

        DialogBox.textWindow = DialogBox.openWindow(10, 230, 220, 80, 6, DialogBox.windowStyle, 3);
        textBoxRect = new int[]{0, 10, 230, 220, 80};
        // The option window is centred vertically and at least 64 pixels high; with a 16-pixel
        // font, 3 * 16 + 8 = 56 is raised to 64, giving y 128. It reads screenGraphics, so paint
        // must have run at least once before.
        int boxHeight = Math.max(screenGraphics.getFont().getHeight() * 3 + 8, 64);
        int boxY = 160 - boxHeight / 2;
        DialogBox.choiceWindow = DialogBox.openWindow(50, boxY, 140, boxHeight, 6,
                DialogBox.windowStyle, 3);
        choiceBoxRect = new int[]{0, 50, boxY, 140, boxHeight};

        InputManager.clear();
    }

    private static void releaseDialog() {
        InputManager.clear();
        DialogBox.disposeWindow(DialogBox.textWindow);
        DialogBox.disposeWindow(DialogBox.choiceWindow);
    }

    private static void setDialogRange(byte visible, byte count) {
        choiceVisible = visible;
        choiceCount = count;
        choiceIndex = 0;
        choiceScroll = 0;
    }

    private static void updateDialog() {
        // Animations keep running while the windows open, but input is only read once DialogBox
        // reports them ready.
        updateActorAnimations();
        if (!DialogBox.windowReady) {
            return;
        }
        if (!InputManager.isPressed(1)
                && !InputManager.isHeld(1)) {
            if (InputManager.isPressed(2)
                    || InputManager.isHeld(2)) {
                // Moving down past the last visible row scrolls one row. With 5 options and 3
                // rows: index 3 sets scroll 1 and index 4 sets scroll 2, and index 5 equals the
                // option count, so it wraps to 0 with scroll 0.
                choiceIndex++;
                if (choiceIndex >= choiceVisible && choiceIndex <= choiceCount && choiceScroll + choiceVisible < choiceCount) {
                    choiceScroll++;
                }
                if (choiceIndex == choiceTexts.length) {
                    choiceIndex = 0;
                    choiceScroll = 0;
                }
                InputManager.clear();
            }
        } else {
            // Moving up from 0 gives -1, which wraps to the last option and scrolls to the end of
            // the list: with 5 options and 3 rows, index 4 with scroll 2.
            choiceIndex--;
            if (choiceIndex < choiceCount - choiceVisible && choiceScroll >= choiceCount - choiceVisible) {
                choiceScroll--;
            }
            if (choiceIndex == -1) {
                choiceIndex = (choiceTexts.length - 1);
                choiceScroll = (byte) (choiceCount - choiceVisible);
            }
            InputManager.clear();
        }

        // Bit 8 moves to the rest of the question, or back to its start from the last page;
        // drawDialogLines shortens textEnd again if the text overflows.
        if (InputManager.isPressed(8)) {
            if (textEnd == choiceQuestion.length()) {
                textStart = 0;
                textEnd = choiceQuestion.length();
            } else {
                textStart = textEnd;
                textEnd = choiceQuestion.length();
            }

            InputManager.clear();
        }

        if (InputManager.isPressed(16384)) {
            // The chosen index is stored for the script, which resumes in state 16.
            GameData.choiceResults[choiceId] = choiceIndex;

            setScene(16);
            InputManager.clear();
        }

    }

    private static void drawDialog(Graphics g) {

        drawScene(g);
        if (DialogBox.windowReady) {

            drawDialogLines(g, choiceQuestion, choiceSigns, 4, textBoxRect, 0xFFFF);
            drawChoiceLines(g, choiceBoxRect, 0xFFFF, 0xA80000);

        }

    }

    private static void drawChoiceLines(Graphics g, int[] rect, int color,
                                        int outline) {

        int x = rect[1];
        int y = rect[2] + 3;
        int width = rect[3];
        int lineHeight = Fonts.lineHeight;

        // Draws choiceVisible rows starting at choiceScroll, one lineHeight apart, the selected
        // one in colour 126 and the others in the given colour.
        for (int index = choiceScroll; index < (choiceVisible + choiceScroll); index++) {
            if (choiceIndex == index) {
                Draw.drawTextInBox(g, choiceTexts[index], x, (y + lineHeight
                        * (index - choiceScroll)), width, Fonts.lineHeight,
                        126, outline);
            } else {
                Draw.drawTextInBox(g, choiceTexts[index], x, (y + lineHeight
                        * (index - choiceScroll)), width, Fonts.lineHeight,
                        color, outline);
            }

        }

    }

    private static void drawDialogLines(Graphics g, String text, short[] signs,
                                        int maxLines, int[] rect, int outline) {
        int x = rect[1];
        int y = rect[2] + 3;
        int lineCount = 0;
        g.setColor(textColor);

        g.setFont(Fonts.small);
        // Style marks in signs are triples of text position, kind and argument. At each position
        // only the first matching triple applies: kind 0 breaks the line, 2 sets colour and font
        // from text style arg, 3 returns to style 0, and 1 does nothing here.
        for (int pos = textStart; pos < textEnd; ++pos) {
            int newLine = 0;
            int signOffset = 0;
            int signIndex = 0;
            while (signIndex < signs.length / 3) {
                if (pos != signs[signOffset + 0]) {
                    signOffset += 3;
                    signIndex++;
                    continue;
                }
                switch (signs[signOffset + 1]) {
                    case 0:
                        newLine = 1;
                        break;
                    case 1:
                        break;
                    case 2: {
                        short style = signs[signOffset + 2];
                        g.setColor(getColorById(style));

                        g.setFont(getFontById(style));
                        break;
                    }
                    case 3:
                        g.setColor(getColorById(0));

                        g.setFont(getFontById(0));
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = "
                                + signs[signOffset + 1]);
                        break;
                }
                break;
            }
            char ch = text.charAt(pos);
            // A line breaks at a kind-0 mark or when the character would cross the rectangle's
            // right edge. After maxLines breaks, textEnd is set to this position, which ends the
            // loop at once, and the next page starts here.
            if (newLine != 0
                    || x + g.getFont().charWidth(ch) > rect[1]
                    + rect[3]) {
                ++lineCount;
                x = rect[1];
                y += Fonts.lineHeight;
                if (lineCount >= maxLines) {
                    textEnd = pos;
                    continue;
                }
            }

            // The outline is drawn by offsetting the character one pixel in four directions before
            // drawing it in its own colour.
            savedColor = g.getColor();
            if (outline >= 0) {
                g.setColor(outline);
                g.drawChar(ch, x + 1, y, 20);
                g.drawChar(ch, x - 1, y, 20);
                g.drawChar(ch, x, y + 1, 20);
                g.drawChar(ch, x, y - 1, 20);
            }

            g.setColor(savedColor);

            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            // Reaching the last character sets textEnd to the full length, which tells the update
            // method that the last page is showing.
            if (pos == (text.length() - 1)) {
                textEnd = text.length();
            }
        }
    }

    public static final void createPortrait(int faceId) {
        // Face id -1 means no portrait. A portrait already shown is kept until releaseTextBox
        // releases it, so a new face only appears after the box has closed.
        if (faceId == -1) {
            return;
        }

        short portrait = GameData.portraitAnimation;
        int x = 30;
        if (portraitSide == 1) {
            x = 200;
        }
        if (portraitPanel == null) {
            portraitPanel = new DialogPanel(GameData.animations[portrait], x, 242,
                    faceId);
        }

    }

    private static void initTextBox() {
        // The script sets textActorId, textId, portraitId and textBoxMode before entering state
        // 15; each new text starts as one page in white, and drawing trims it.
        textActor = SceneManager.getActor(textActorId);
        dialogText = SceneManager.texts[textId];
        dialogSigns = SceneManager.textSigns[textId];
        createPortrait(portraitId);
        textStart = 0;
        textEnd = dialogText.length();
        textColor = 0xFFFFFF;

        switch (textBoxMode) {
            case 0:
            case 2:
            case 3:
                DialogBox.textWindow = DialogBox.openWindow(10, 242, 220, 64, 6, DialogBox.windowStyle, 3);
                textBoxRect = new int[]{0, 10, 242, 220, 64};
                break;
            case 1:
                DialogBox.textWindow = DialogBox.openWindow(20, 134, 200, 53, 6, DialogBox.windowStyle, 3);
                textBoxRect = new int[]{0, 20, 134, 200, 53};
                break;
            default:
                break;
        }
    }

    private static void releaseTextBox() {
        if (textActor != null) {
            textActor = null;
        }

        dialogText = null;
        dialogSigns = null;
        textBoxRect = null;

        if (null != portraitPanel) {
            portraitPanel.release();
            portraitPanel = null;
        }
    }

    public static final void updateActorAnimations() {
        for (int slot = activeHead; slot >= 0; slot = iterActor) {
            iterActor = nextActor[slot];
            Actor actor = actors[slot];
            actor.updateAnimation();
        }
    }

    private static void updateTextInput() {
        updateActorAnimations();
        if (!DialogBox.windowReady) {
            return;
        }

        switch (textBoxMode) {
            // In mode 2 a page turns by itself: after 19 frames without a confirm press, the
            // 0x4000 bit is ORed into InputManager.keyState, the same bit the check below tests.
            // At 80 ms per frame that is about 1.5 s.
            case 2:
                // 自动翻页
                if (InputManager.isPressed(16384)) {
                    autoAdvanceCounter = 0;
                } else {
                    autoAdvanceCounter += 1;
                    if (autoAdvanceCounter > 18) {
                        autoAdvanceCounter = 0;
                        InputManager.keyState |= 0x4000;
                    }
                }
                break;
            default:
                break;
        }

        if (InputManager.isPressed(16384)) {
            // On the last page, confirm closes the window and returns to the script; otherwise it
            // moves to the next page and keeps the last colour drawn.
            if (textEnd == dialogText.length()) {
                DialogBox.closeWindow(DialogBox.textWindow);
                setScene(16);
            } else {
                textStart = textEnd;
                textEnd = dialogText.length();
                textColor = savedColor;

            }
            InputManager.clear();
        }

    }

    private static void drawTextBox(Graphics g) {
        drawScene(g);
        switch (textBoxMode) {
            case 0:
            case 2:
            case 3:
                // Every mode shows two lines of text per page; modes 0, 2 and 3 also draw the
                // portrait panel.
                if (portraitSide == 0) {
                    if (DialogBox.windowReady) {
                        drawPanel(g, portraitPanel);
                        drawTextLines(g, 2, -1, textBoxRect, 8421504);

                    }
                } else {
                    if (DialogBox.windowReady) {
                        portraitPanel.frame = -1;

                        drawPanel(g, portraitPanel);
                        drawTextLines(g, 2, -1, textBoxRect, 8421504);

                    }
                }
                break;
            case 1:
                if (DialogBox.windowReady) {
                    drawTextLines(g, 2, -1, textBoxRect, 8421504);
                }
                break;
            default:
        }
    }

    public static final void drawTextLines(Graphics g, int maxLines, int highlightLine,
                                           int[] rect, int outline) {
        // Text is inset 4 pixels from the rectangle's corner, though the wrap test below still
        // uses the rectangle's own right edge. A highlightLine above 0 draws a red bar behind that
        // line.
        int x = rect[1] + 4;
        int y = rect[2] + 4;
        int lineCount = 0;
        if (highlightLine > 0) {
            g.setColor(16711680);
            g.fillRect(x, y + highlightLine * Fonts.lineHeight, rect[3], Fonts.lineHeight);
        }

        g.setColor(textColor);

        g.setFont(Fonts.small);
        for (int pos = textStart; pos < textEnd; ++pos) {
            int newLine = 0;
            int signOffset = 0;
            int signIndex = 0;
            // Uses the same triple format as drawDialogLines, except that kind 1 makes the
            // speaking actor play action arg - 1 when the text reaches that position.
            while (signIndex < dialogSigns.length / 3) {
                if (pos != dialogSigns[signOffset + 0]) {
                    signOffset += 3;
                    signIndex++;
                    continue;
                }
                switch (dialogSigns[signOffset + 1]) {
                    case 0:
                        newLine = 1;
                        break;
                    case 1:
                        if (null != textActor) {
                            textActor.playAction(dialogSigns[signOffset + 2] - 1);
                        }
                        break;
                    case 2: {
                        short style = dialogSigns[signOffset + 2];
                        g.setColor(getColorById(style));

                        g.setFont(getFontById(style));
                        break;
                    }
                    case 3:
                        g.setColor(getColorById(0));

                        g.setFont(getFontById(0));
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = "
                                + dialogSigns[signOffset + 1]);
                        break;
                }
                break;
            }

            char ch = dialogText.charAt(pos);

            if (newLine != 0
                    || x + g.getFont().charWidth(ch) > rect[1]
                    + rect[3]) {
                ++lineCount;
                x = rect[1] + 4;
                y += Fonts.lineHeight;
                if (lineCount >= maxLines) {
                    textEnd = pos;
                    continue;
                }
            }

            savedColor = g.getColor();
            if (outline >= 0) {
                g.setColor(outline);
                g.drawChar(ch, x + 1, y, 20);
                g.drawChar(ch, x - 1, y, 20);
                g.drawChar(ch, x, y + 1, 20);
                g.drawChar(ch, x, y - 1, 20);
            }

            g.setColor(savedColor);

            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            if (pos == (dialogText.length() - 1)) {
                textEnd = dialogText.length();
            }
        }
        // Keeps the last colour in use so that updateTextInput can carry it to the next page.
        savedColor = g.getColor();
    }

    public static final Font getFontById(int id) {
        // Column 1 of a text style picks small, medium or large; any other value falls back to
        // small.
        switch (GameData.textStyles[id][1]) {
            case 0:
                return Fonts.small;
            case 1:
                return Fonts.medium;
            case 2:
                return Fonts.large;
            default:
                return Fonts.small;
        }
    }

    public static final int getColorById(int id) {
        // Colour index 0 is always white; other indices are looked up in Fonts.colors.
        short colorIndex = GameData.textStyles[id][0];
        switch (colorIndex) {
            case 0:
                return 16777215;
            default:
                return Fonts.colors[colorIndex];
        }
    }

    public static final int getLineSpacing(int font) {
        // Spacing 0 gives 20 pixels; other indices are looked up in Fonts.lineSpacings.
        int spacing = 20;
        switch (font) {
            case 0:
                spacing = 20;
                break;
            default:
                spacing = Fonts.lineSpacings[font];
        }
        return spacing;
    }

    public static final boolean drawPanelOpen(Graphics g, DialogPanel panel) {
        if (panel == null) {
            return false;
        }

        // Advances and draws the opening animation; true only once the panel reaches state 4, and
        // false for a null panel.
        panel.update();
        panel.drawOpening(g, null);
        if (panel.isState(4)) {
            return true;
        } else {
            return false;
        }
    }

    public static final void drawPanel(Graphics g, DialogPanel panel) {
        // Loads the level images before each panel draw, then draws and advances the panel.
        ResourceLoader.loadImages(GameData.images);
        if (panel == null) {
            return;
        }
        panel.draw(g);
        panel.update();
    }

    private static void stopScript() {
        // Leaving the script state stops SceneManager and clears input so that keys do not carry
        // into the next state.
        SceneManager.running = false;
        InputManager.clear();
    }

    private static void updateScript() {
        SceneManager.update();
    }

    private static void drawScript(Graphics g) {
        drawScene(g);
    }

    public final void paint(Graphics g) {
        // An exit request unloads the level in full when the exit came from the game menu, then
        // shows the exit screen and ends the application.
        if (exitRequested) {
            if (prevState == 7) {
                unloadLevel(true);
            }
            MenuManager.showScreen(MenuManager.exitScreen);
            exitGame();
            return;
        }
        // While paused, only the pause message is drawn and no state updates; any key resumes.
        if (paused) {
            Draw.drawMessageBox(g, "\u6e38\u620f\u6682\u505c\u4e2d\uff0c\u6309\u4efb\u610f\u952e\u7ee7\u7eed\uff01", null, null,
                    16777215, 0);
            if (InputManager.anyPressed()) {
                paused = false;
            }
            return;
        }
        g.setFont(Fonts.small);
        // Stores the frame's Graphics for code that needs the font outside paint, such as
        // initDialog, and advances the DialogBox tick once per frame.
        screenGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        DialogBox.tick = DialogBox.nextTick();
        switch (state) {
            case 0:
                updateLogo();
                // If the update changed state, nothing is drawn this frame and the new state is
                // drawn from the next one; setScene has already run both hooks.
                if (state == 0) {
                    drawLogo(g);
                    return;
                }
                break;
            case 2:
                updateIntro();
                if (state == 2) {
                    drawIntro(g);
                    return;
                }
                break;
            case 3:
                updateLoading();
                if (state == 3) {
                    drawLoadingScreen(g);
                    return;
                }
                break;
            case 4:
                updateStage();
                if (state == 4) {
                    drawStatus(g);
                    return;
                }
                break;
            case 7:
                updateGameMenu();
                if (state == 7) {
                    drawGameMenu(g);
                    return;
                }
                break;
            case 8:
                updateExitConfirm();
                if (state == 8) {
                    drawExitConfirm(g);
                    return;
                }
                break;
            case 9:
                updateHelp();
                if (state == 9) {
                    drawHelp(g);
                    return;
                }
                break;
            case 10:
                updateAbout();
                if (state == 10) {
                    drawAbout(g);
                    return;
                }
                break;
            case 15:
                updateTextInput();
                if (state == 15) {
                    drawTextBox(g);
                    return;
                }
                break;
            case 16:
                updateScript();
                if (state == 16) {
                    drawScript(g);
                    return;
                }
                break;
            case 17:
                updateCameraPan();
                if (state == 17) {
                    drawWorld(g);
                    return;
                }
                break;
            case 18:
                updateDialog();
                if (state == 18) {
                    drawDialog(g);
                    return;
                }
                break;
            case 19:
                updateTransition();
                if (state == 19) {
                    drawTransition(g);
                }
                break;
            case 20:
                updateCharacterMenu();
                if (state == 20) {
                    drawCharacterMenu(g);
                    return;
                }
                break;
            case 21:
                updateSoundChoice();
                if (state == 21) {
                    drawSoundChoice(g);
                    return;
                }
                break;
            case 22:
                updateMusicPrompt();
                if (state == 22) {
                    drawMusicPrompt(g);
                    return;
                }
                break;
            case 23:
                // The death screen switches the camera off before reading keys; any key returns to
                // the main menu.
                Camera.active = false;
                updateGameOver();
                if (state == 23) {
                    drawDeath(g);
                    return;
                }
                break;
            case 24:
                updatePurchase();
                if (state == 24) {
                    drawPurchase(g);
                    return;
                }
                break;
            case 26:
                updateShop();
                if (state == 26) {
                    drawShop(g);
                    return;
                }
                break;
            case 30:
                updateLevelUp();
                if (state == 30) {
                    drawLevelUp(g);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void releaseShopImage() {
        shopImage = null;
    }

    private static void loadShopImage() {
        shopImage = Draw.loadImage("gameshop");
    }

    private void drawShop(Graphics g) {

        drawWorldLayers(g);
        Draw.fillTranslucent(g, 0, 0, 240, 320, 1614823488);
        if (shopImage != null) {

            g.drawImage(shopImage, 120, 94, 17);

        }

        for (int item = 0; item < shopItems.length; ++item) {
            Draw.drawOutlinedString(g, shopItems[item], 120, (106 + (Fonts.lineHeight + 5) * item), 17,
                    8421504, 16777215);
        }

        Draw.drawOutlinedString(g, shopItems[menuIndex], 120, 106 + (Fonts.lineHeight + 5) * menuIndex,
                17, 65280, 16777215);

        // Either notice covers the whole shop with black before drawing the message box.
        if (showGoldLimit) {

            fillScreen(g, 0);
            Draw.drawMessageBox(g, "你购买的金钱已经超过30000。", null, null,
                    16777215, 0);

        } else if (showDoubleExpBought) {

            fillScreen(g, 0);
            Draw.drawMessageBox(g, "你已经购买了双倍经验。", null, null,
                    16777215, 0);

        }
    }

    private void updateShop() {

        // While a notice is shown, any key dismisses it and the menu does not react.
        if (showGoldLimit) {

            if (InputManager.anyPressed()) {
                showGoldLimit = false;
            }

        } else if (showDoubleExpBought) {

            if (InputManager.anyPressed()) {
                showDoubleExpBought = false;
            }

        } else {
            moveMenuSelection(shopItems.length, 3);
            if (InputManager.isPressed(20480)) {
                switch (menuIndex) {
                    default:
                        break;
                    case 0:
                        // Gold can be bought while attributes[45] is below 30; from 30 upward only
                        // the limit notice appears.
                        if (player.attributes[45] < 30) {
                            MenuManager.requestPurchase((byte) 3, false);
                        } else {
                            showGoldLimit = true;
                        }

                        InputManager.clear();
                        break;
                    case 1:
                        // Double experience can only be bought while purchase flag 4 is unset;
                        // once bought, the notice appears.
                        if (!MenuManager.purchased[4]) {
                            MenuManager.requestPurchase((byte) 4, false);
                        } else {
                            showDoubleExpBought = true;
                        }

                        InputManager.clear();
                        break;
                    case 2:
                        setScene(7);
                }

            } else if (InputManager.isPressed(8192)) {
                setScene(7);
            }
        }
    }

    private void drawPurchase(Graphics g) {
        MenuManager.paint(g, 240, 320);
    }

    private void updatePurchase() {
        // Passes the raw key code every frame, so a held key is handed over again each frame until
        // it is released and lastKeyCode becomes 0.
        MenuManager.handleKey(lastKeyCode);
    }

    public final void keyPressed(int keyCode) {
        if (keysBlocked) {
            return;
        }

        // Raw device codes are mapped to the game's bit masks, and the raw code is kept for the
        // purchase screen.
        int key = InputManager.mapKey(keyCode);
        lastKeyCode = keyCode;
        pressKey(key);

    }

    public static final void pressKey(int bits) {
        // keyState accumulates bits while keys are down; pressKey is static so code can set key
        // bits without the device, and releaseKey clears them the same way.
        InputManager.keyState |= bits;
        if (Debug.logKeys) {
            System.out.print("press -----> ");
        }

        InputManager.setState(InputManager.keyState);
    }

    public final void keyReleased(int keyCode) {
        if (keysBlocked) {
            return;
        }

        int key = InputManager.mapKey(keyCode);
        lastKeyCode = 0;
        releaseKey(key);

    }

    public static final void releaseKey(int bits) {
        InputManager.keyState &= ~bits;
        if (Debug.logKeys) {
            System.out.print("release <----- ");
        }

        InputManager.setState(InputManager.keyState);
    }

    public final void run() {

        long frameEnd = 0L;
        while (running) {
            // Each frame sets an 80 ms deadline, updates input, forces a synchronous paint and
            // then yields until the deadline; a frame longer than 80 ms is followed at once by the
            // next one.
            frameEnd = System.currentTimeMillis();
            frameEnd += 80L;
            InputManager.update();

            repaint();
            serviceRepaints();

            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // The loop ends once running is cleared, and the application is then destroyed.
        if (!running) {
            exitGame();
        }

    }

    public static final void exitGame() {
        CMIDlet.instance.destroyApp(true);
    }

    public static final void fillScreen(Graphics g, int color) {
        // Also resets the clip to the full 240 by 320 screen, which drawing after it relies on.
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    private static int updateLoadPhase() {
        // Phase order matters. Step 1 releases the previous level, 15 loads the map and creates
        // mapView, 25 lists the level's animations, 59 loads them, and 80 loads scenes, scripts
        // and level data, which resetWorld later needs.
        if (loadStep == 1) {
            unloadLevel(false);
            if (previousLevel != -1) {
                // Only animations reported as releasable for the previous level are freed, so
                // those used by both levels stay loaded.
                previousAnimations = ResourceLoader.getReleasableIds(previousLevel);
                ResourceLoader.releaseAnimations(previousAnimations, GameData.animations, GameData.images);
            }
        } else if (loadStep == 15) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            MapLoader loader = MapLoader.getInstance();
            loader.load(currentLevel, "/bin/map.bin");
            mapView = new MapView(loader);
            System.out.println("Map Mem  :" + (freeMemory - Runtime.getRuntime()
                    .freeMemory()) / 1023L + "k");
        } else if (loadStep == 25) {
            levelAnimations = ResourceLoader.getAnimationIds(currentLevel);
        } else if (loadStep == 59) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            ResourceLoader.loadAnimations("/bin/animation.bin",
                    levelAnimations, GameData.animations, GameData.images);
            ResourceLoader.loadImages(GameData.images);
            loadStep = 59;
            System.out.println("Animation Mem  :" + (freeMemory - Runtime.getRuntime()
                    .freeMemory()) / 1023L + "k");
        } else if (loadStep == 80) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            SceneManager.load(currentLevel);
            gameData.loadLevel(currentLevel);
            System.out.println("Scenes+Script Mem  :" + (freeMemory - Runtime.getRuntime()
                    .freeMemory()) / 1023L + "k");
        }

        ++loadStep;
        return loadStep;
    }

    public static final void unloadLevel(boolean releaseAll) {
        // Drops all per-level tables and resets the scene fields to -1; mapView itself is kept,
        // and only its map data is released.
        GameData.actorData = null;
        GameData.actorOffsets = null;
        actorSlots = null;
        actorMasks = null;

        if (mapView != null) {
            mapView.map.release(releaseAll);
        }
        unloadAnimations(releaseAll);
        GameData.sceneLengths = null;
        GameData.sceneActorCounts = null;
        GameData.sceneActors = null;
        GameData.sceneData = null;
        currentScene = -1;
        sceneFrame = -1;
        sceneActorId = -1;

        SceneManager.scriptData = null;
        SceneManager.eventData = null;
        SceneManager.texts = null;

        if (GameMenu.popupEffect != null) {
            GameMenu.popupEffect.release();
            GameMenu.popupEffect = null;
        }

        System.gc();
    }

    public static final void unloadAnimations(boolean releaseAll) {
        // Frees every loaded animation and image and the map cache only when releaseAll is true;
        // otherwise animations stay for the next level.
        if (releaseAll) {
            int index;
            for (index = 0; index < GameData.animationCount; index++) {
                if (GameData.animations[index] != null) {
                    GameData.animations[index].release();
                    GameData.animations[index] = null;
                    System.out.println("DEBUG >>\u3000realse animation[" + index + "].");
                }
            }

            for (index = 0; index < GameData.images.length; ++index) {
                if (GameData.images[index] != null) {
                    GameData.images[index].release();
                    GameData.images[index] = null;
                }
            }

            MapLoader.cache = null;
        }
    }

    public static final short getActorClassSlot(int id) {
        // An actor record starts at actorOffsets[id] in actorData; its first short is the class
        // slot, and a negative id gives -1.
        if (id < 0) {
            return -1;
        }

        return GameData.actorData[0 + GameData.actorOffsets[id]];
    }

    public static final void setPendingClass(int id) {
        // Used before creating an actor without a level id: activateActor with a negative id and
        // playerCreation true makes prepareActor take this class.
        pendingClassId = GameData.classIds[getActorClassSlot(id)];
    }

    public static final Actor activateActor(int id, boolean playerCreation) {
        Debug.check(freeHead >= 0, "No available actor shells!");
        Debug.check(id < 0 || actorSlots[id] < 0, "actor #" + id
                + " has been already activated.");

        // Always takes the head of the free list. When prepareActor returns early, the object
        // already in the slot is the one initialised.
        short actorSlot = (short) freeHead;
        prepareActor(id, actorSlot, playerCreation);

        if (actorSlot < 0) {
            return null;
        }

        // Only a successful init moves the slot from the free list to the head of the active list
        // and records it in actorSlots; on failure the slot stays free and null is returned.
        if (actors[actorSlot].init(actorSlot, id, playerCreation)) {
            if (id >= 0) {
                actorSlots[id] = actorSlot;
            }

            freeHead = nextActor[actorSlot];
            if (freeHead >= 0) {
                prevActor[freeHead] = -1;
            }

            nextActor[actorSlot] = activeHead;
            if (activeHead >= 0) {
                prevActor[activeHead] = actorSlot;
            }

            activeHead = actorSlot;
            Debug.countActivation();

            return actors[actorSlot];
        } else {
            return null;
        }
    }

    public static final void prepareActor(int actorId, int actorSlot,
                                          boolean playerCreation) {
        // Level actors whose flags have bit 2 set are only built when playerCreation is true.
        if (actorId < 0 && !playerCreation) {
            return;
        }

        int aClassID;
        if (actorId >= 0) {
            short aFlag = GameData.actorData[2 + GameData.actorOffsets[actorId]];

            if (((aFlag & 2) != 0) && !playerCreation) {
                return;
            }

            short aId = GameData.actorData[0 + GameData.actorOffsets[actorId]];
            aClassID = GameData.classIds[aId];

        } else {
            aClassID = pendingClassId;
        }

        if (aClassID < 0) {
            Debug.log("ClassID 不存在 ");
            return;
        }

        // Class 2 becomes a Monster, the listed classes an ActorSprite, 7 to 11 a SpecialActor,
        // and any other class a plain Actor, except that the player object is kept where it sits.
        switch (aClassID) {
            case 2:
                actors[actorSlot] = new Monster();
                break;
            case 3:
            case 4:
            case 18:
            case 19:
            case 23:
            case 36:
            case 40:
            case 48:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 200:
                actors[actorSlot] = new ActorSprite();
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                actors[actorSlot] = new SpecialActor();
                break;
            default:
                if (actors[actorSlot] != player) {
                    actors[actorSlot] = new Actor();
                }
                break;
        }

        actors[actorSlot].slotIndex = -1;
        // The pending class is used at most once; any prepareActor that reaches this point clears
        // it.
        if (pendingClassId >= 0) {
            pendingClassId = -1;
        }
    }

    public static final Actor deactivateActor(int actorSlot) {
        int actorId = actors[actorSlot].actorId;

        Debug.check((actorId < 0) || (actorSlots[actorId] >= 0), "actor " + actorId
                + " has not been activated yet.");

        // If the actor refuses to deactivate, nothing changes and null is returned. Otherwise the
        // slot is unlinked from the active list, moving activeHead if it was first, and pushed
        // onto the front of the free list.
        if (actors[actorSlot].tryDeactivate()) {
            if (actorId >= 0) {
                actorSlots[actorId] = -1;
            }

            if (prevActor[actorSlot] >= 0) {
                nextActor[prevActor[actorSlot]] = nextActor[actorSlot];
            } else {
                activeHead = nextActor[actorSlot];
            }

            if (nextActor[actorSlot] >= 0) {
                prevActor[nextActor[actorSlot]] = prevActor[actorSlot];
            }

            prevActor[actorSlot] = -1;
            nextActor[actorSlot] = freeHead;

            if (freeHead >= 0) {
                prevActor[freeHead] = actorSlot;
            }

            freeHead = actorSlot;
            --Debug.activeCount;
            if (Debug.enabled) {
                Debug.log(" -- _active_actors_count " + Debug.activeCount);
            }
            return actors[actorSlot];
        } else {
            return null;
        }
    }

    public static final Actor getActor(int id) {
        // Actors asked for by id are activated on demand with playerCreation true, which also
        // builds the flag-2 actors that visibility checks skip.
        if (actorSlots[id] < 0) {
            Actor actor = activateActor(id, true);
            actor.activate();
        }

        return actors[actorSlots[id]];
    }

    public static final void drawWorldLayers(Graphics g) {
        mapView.draw(g, Camera.viewX, Camera.viewY);

        drawActors(g);
        drawHud(g);
    }

    /**
     * 按深度排序后渲染所有可见的Actor
     *
     * @param g
     */
    public static final void drawActors(Graphics g) {
        // Builds a list sorted by depth with insertion: each actor goes before the first entry of
        // equal or greater depth. Depths A 5, B 3, C 5 in list order give B, C, A, so higher
        // depths are drawn later, on top, and only actors with depth 0 or more and the required
        // flags take part.
        int head = -1;
        for (int slot = activeHead; slot >= 0; slot = nextActor[slot]) {
            int depth;
            if ((depth = actors[slot].depth) >= 0 && actors[slot].hasFlags(-2147483640)) {
                int cur = head;
                int prev = -1;
                for (; cur >= 0 && actors[cur].depth < depth; cur = drawNext[cur]) {
                    prev = cur;
                }

                if (prev < 0) {
                    head = slot;
                } else {
                    drawNext[prev] = slot;
                }

                drawNext[slot] = cur;
            }
        }

        iterActor = head;
        while (iterActor >= 0) {
            actors[iterActor].draw(g);
            iterActor = drawNext[iterActor];
        }
    }

    public static final void updateWorld() {
        // During a scene, the scene drives the camera. During a camera pan (state 17) the camera
        // is updated without following, because updateCameraPan positions it; at other times it
        // follows.
        updateActorVisibility();
        if (currentScene >= 0) {
            updateScene();
        } else if (state == 17) {
            Camera.update(false);
        } else {
            Camera.update(true);
        }

        mapView.update(Camera.viewX, Camera.viewY, mapDirty);
        mapDirty = false;
    }

    private static void clearActorArrays() {
        int i;
        // Replaces all 80 slots with new plain Actors; the player object is created only once and
        // its animation reference is cleared so the new level sets it.
        for (i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
            if (actors[i].animation != null) {
                actors[i].animation.release();
                actors[i].animation = null;
            }
        }
        if (player == null) {
            player = new PlayerActor();
        }

        player.animation = null;
        actors[0] = player;
    }

    /**
     * 初始化所有Actor的关系链，全部设定为待用状态
     */
    private static void initActorLinks() {
        if (Debug.enabled) {
            Debug.activeCount = 0;
        }

        // Links every slot into one free list, 0 through 79, and empties the active list.
        for (int slot = 0; slot < 80; ++slot) {
            nextActor[slot] = slot + 1;
            prevActor[slot] = slot - 1;
            actors[slot].slotIndex = -1;
        }

        prevActor[0] = -1;
        nextActor[79] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * 根据屏幕区域激活或停用Actor，并更新已激活的Actor
     */
    private static void updateActorVisibility() {
        // An actor is wanted if its flags have bit 4 set, or if its cell mask overlaps the
        // camera's and its bounds intersect the camera bounds; the mask test is the cheap first
        // filter.
        long scrWindow = computeVisibleMask(Camera.bounds);
        for (int actorId = GameData.actorCount - 1; actorId >= 0; actorId--) {
            short flags = GameData.actorData[2 + GameData.actorOffsets[actorId]];
            // 是否通过脚本激活
            boolean scriptControl = (flags & 4) == 4;
            boolean mark = (actorMasks[actorId] & scrWindow) != 0L;
            boolean inView = Draw.intersects(Camera.bounds, readActorBounds(actorId, Actor.boundsBuffer));
            boolean activate = scriptControl || (mark && inView);
            boolean deactivate = !activate;
            short tag = actorSlots[actorId];
            if (activate) {
                Actor aActor;
                if (tag < 0 && (aActor = activateActor(actorId, false)) != null) {
                    try {
                        aActor.activate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (deactivate) {
                Actor aActor;
                if (tag >= 0 && (aActor = deactivateActor(tag)) != null) {
                    aActor.deactivate();
                }

                // When an actor with both flag bits 0x40 and 0x02 goes out of view, its stored
                // flags are rewritten without bit 2.
                if ((flags & 0x42) == 0x42) {
                    Actor.setScriptValue(actorId, (short) 2, flags & ~2);
                }
            }
        }
        boolean inScene = (sceneFrame >= 0) && (currentScene >= 0);
        // Each active actor is updated in one way: as a scene member, as the owner of a primary or
        // secondary script, or normally. A script that ends with haltOnEnd set switches to the
        // script state and stops the loop.
        for (int actorSlot = activeHead;
             actorSlot >= 0;
             actorSlot = iterActor) {
            iterActor = nextActor[actorSlot];
            Actor aActor = actors[actorSlot];
            if (inScene && (aActor.sceneIndex >= 0)) {
                aActor.updateAnimation();
                aActor.runSceneStep();
            } else if ((SceneManager.primaryScriptCount > 0)
                    && (aActor.inPrimaryScript)
                    && (state != 19)) {
                aActor.updateAnimation();
                aActor.runPrimaryScript();
                if (!SceneManager.primaryScriptRunning() && SceneManager.scriptOwner != null
                        && SceneManager.scriptOwner.haltOnEnd) {
                    setScene(16);
                    return;
                }
            } else if ((SceneManager.secondaryScriptCount > 0)
                    && (aActor.inSecondaryScript)
                    && (state != 19)) {
                aActor.runSecondaryScript();
                if (!SceneManager.secondaryScriptRunning() && SceneManager.scriptOwner != null
                        && SceneManager.scriptOwner.haltOnEnd) {
                    setScene(16);
                    return;
                }
            } else {
                aActor.updateAnimation();
                if (state == 17) {
                    if (aActor != player) {
                        aActor.updateLogic();
                        aActor.updatePhysics();
                    }
                } else {
                    // While any script runs, the loop stops at the player, so actors after it in
                    // the list are not updated that frame; in state 16 it also stops after the
                    // first normal actor.
                    if ((SceneManager.secondaryScriptCount > 0 || SceneManager.primaryScriptCount > 0)
                            && aActor == player) {
                        return;
                    }

                    aActor.updateLogic();
                    aActor.updatePhysics();
                    if (state == 16) {
                        return;
                    }

                    if (Camera.target != null) {
                        Camera.target.centerCamera();
                    } else if (player == aActor) {
                        player.centerCamera();
                    }
                }
            }
        }
    }

    /**
     * 计算区域所覆盖的地图格子位掩码
     */
    public static final long computeVisibleMask(short[] bounds) {
        // The map is cut into cells of 256 units, and each cell gets bit row * columns + col. A
        // 1000 by 600 map has columns 4 and maxRow 2; bounds 300, 100, 700, 400 cover columns 1 to
        // 2 and rows 0 to 1, so bits 1, 2, 5 and 6 give 0x66. A long holds 64 cells.
        long mask = 0L;
        int maxCol = (mapView.map.width - 1) >> 8;
        int maxRow = (mapView.map.height - 1) >> 8;

        int right = bounds[2] >> 8;
        if (right > maxCol) {
            right = maxCol;
        }

        int bottom = bounds[3] >> 8;
        if (bottom > maxRow) {
            bottom = maxRow;
        }

        int top = bounds[1] >> 8;
        if (top < 0) {
            top = 0;
        }

        int left = bounds[0] >> 8;
        if (left < 0) {
            left = 0;
        }

        int columns = maxCol + 1;
        long rowBit = 1L << (top * columns);

        for (; top <= bottom; top++) {
            for (int col = left; col <= right; col++) {
                mask |= rowBit << col;
            }

            rowBit <<= columns;
        }

        return mask;
    }

    public static final short[] readActorBounds(int actorId, short[] dst) {
        // Copies the four bounds shorts at record offset 10 into dst and returns it for inline
        // use; callers pass the shared Actor.boundsBuffer, which each call overwrites.
        System.arraycopy(GameData.actorData, GameData.actorOffsets[actorId] + 10, dst, 0, 4);
        return dst;
    }

    public static final int findSceneIndex(int actorId) {
        // Returns the first scene whose actor list holds the id, or -1.
        for (int scene = 0; scene < GameData.sceneCount; scene++) {
            for (int index = 0; index < GameData.sceneActorCounts[scene]; index++) {
                if (GameData.sceneActors[scene][index] == actorId) {
                    return scene;
                }
            }
        }

        return -1;
    }

    public static final void startScene() {
        int i;
        // Clears the scene index of every active actor, then activates each actor of the scene on
        // demand, numbers it in scene order and runs its first step. sceneActor must already be
        // set, since its value 16399 picks the dialog mode.
        for (i = activeHead; i >= 0; i = nextActor[i]) {
            actors[i].sceneIndex = -1;
        }

        sceneFrame = 0;
        sceneTick = 0;

        for (i = 0; i < GameData.sceneActorCounts[currentScene]; ++i) {
            Actor actor = getActor(GameData.sceneActors[currentScene][i]);
            actor.sceneIndex = i;
            actor.sceneStep = 0;

            actor.runSceneStep();
        }
        if (sceneActor.getScriptValue(16399) == 0 || sceneActor.getScriptValue(16399) == 1) {
            DialogBox.setMode(0);
        }
    }

    public static final void endScene() {
        currentScene = -1;
        sceneFrame = -1;
        sceneTick = -1;
        short actorSlot;
        // The scene's owner is disabled when it ends, so a finished scene is not started again
        // from the same actor.
        if ((actorSlot = actorSlots[sceneActorId]) >= 0) {
            actors[actorSlot].setEnabled(false);
        }
        sceneActorId = -1;
        sceneActor = null;

        DialogBox.setMode(3);
        // A player who took part in the scene gets control back, the idle animation, and flags
        // reduced to the bits kept by the mask.
        if (player.sceneIndex >= 0) {
            player.resetControl();
            player.playAnimation(0, -1, true);
            player.flags &= 0x300000ff;
            player.setStatus(1077936128);
        }
    }

    /**
     * 立即完成当前的剧情
     */
    public static final void finishScene() {
        // Runs the scene to its end at once. It loops until updateScene or endScene clears the
        // scene or its frame.
        while ((currentScene >= 0) && (sceneFrame >= 0)) {
            updateWorld();
        }
    }

    public static final void checkSceneSkip(boolean sceneRunning) {
        // Skipping is only allowed when the owner's value 16399 is 0, a scene was running at the
        // start of the frame, and 4096 is pressed.
        if (sceneActor != null
                && (sceneActor.getScriptValue(16399) == 0)
                && (sceneRunning)
                && (InputManager.isPressed(4096))) {
            finishScene();
        }
    }

    /**
     * 剧情播放部分
     */
    public static final void updateScene() {
        // The first call after currentScene is set only starts the scene.
        if (sceneFrame < 0) {
            startScene();
            return;
        }

        // sceneTick counts thirds of a frame: a normal frame adds 3 and advances the scene one
        // frame, while slow motion adds 1 and advances only when the tick is a multiple of 3.
        if (DialogBox.slowMotion) {
            ++sceneTick;
            if (sceneTick % 3 == 0) {
                ++sceneFrame;
            }
        } else {
            sceneTick += 3;
            ++sceneFrame;
        }

        // At the scene's length it ends; a scene played in the transition state then returns to
        // the state that started it.
        if (sceneFrame >= GameData.sceneLengths[currentScene]) {
            endScene();
            if (state == 19) {
                setScene(prevState);
            }
        } else if ((sceneActor.getScriptValue(16399) != 2) &&
                (sceneActor.getScriptValue(16399) != 1)) {
            // Unless value 16399 is 1 or 2, the camera follows the owner's position, converted
            // from fixed point, and takes the following update only on the first step.
            Camera.targetX = (sceneActor.posX >> 8);
            Camera.targetY = (sceneActor.posY >> 8);

            if (sceneActor.sceneStep == 0) {
                Camera.update(true);
            } else {
                Camera.update(false);
            }
        } else {
            Camera.update(true);
            if (sceneActor.getScriptValue(16399) == 1) {
                player.centerCamera();
            }
        }
    }

    public static final void enterLevel(int level, int x0, int y0, int facing,
                                        boolean eventAtOnce) {
        // The arrival point is kept for runStateSetup; the active actors' state is written both to
        // their script values and to savedStates under the level being left.
        portalX = x0;
        portalY = y0;
        portalFacing = facing;
        portalScript = eventAtOnce;

        saveActorStates();
        saveActors(currentLevel);

        setupMode = 2;
        changeLevel(level);
    }

    private static void changeLevel(int level) {
        // previousLevel tells load step 1 which level's animations to release.
        previousLevel = currentLevel;
        currentLevel = level;
        setScene(3);
    }

    private static final void saveActorStates() {
        Actor aActor;
        for (int actorSlot = activeHead; actorSlot >= 0; actorSlot = nextActor[actorSlot]) {
            aActor = actors[actorSlot];
            // Copies flags, whole-pixel position, state and facing into script values 2, 8, 9, 7
            // and 3, the same indices that restoreStates applies to the live fields.
            if (aActor != null && aActor.hasFlags(-2147483628)) {

                Actor.setScriptValue(aActor.actorId, (short) 2, aActor.flags);
                Actor.setScriptValue(aActor.actorId, (short) 8, aActor.posX >> 8);
                Actor.setScriptValue(aActor.actorId, (short) 9, aActor.posY >> 8);
                Actor.setScriptValue(aActor.actorId, (short) 7, aActor.state);
                Actor.setScriptValue(aActor.actorId, (short) 3, aActor.facing);
            }
        }
    }

    private static final void saveActors(int mapId) {
        for (int actorSlot = activeHead; actorSlot >= 0; actorSlot = nextActor[actorSlot]) {
            Actor actor = actors[actorSlot];
            byte[][] propGroup;
            // getSaveFields returns script-value indices and attribute indices. The values are
            // packed into one short array, script values first; for example fields 2, 8 and 9 and
            // attribute 0 give four shorts. Saving again for the same level and actor replaces the
            // entry.
            if (actor == null
                    || !actor.hasFlags(-2147483628)
                    || (propGroup = actor.getSaveFields()) == null) {
                continue;
            }

            if (propGroup.length != 2) {
                System.out
                        .println("ERROR: "
                                + actor
                                + ", 获得保存信息出错！约定返回为2维数组");
                continue;
            }

            int fieldCount = propGroup[0] == null ? 0
                    : propGroup[0].length;
            int attributeCount = propGroup[1] == null ? 0
                    : propGroup[1].length;
            short[] statePack = new short[fieldCount + attributeCount];
            int position = 0;
            if (propGroup[0] != null) {
                for (int i = 0; i < fieldCount; ++i) {
                    statePack[position++] = actor.getScriptValue(propGroup[0][i]);
                }

            }

            if (propGroup[1] != null) {
                for (int i = 0; i < attributeCount; ++i) {
                    statePack[position++] = actor.attributes[propGroup[1][i]];
                }

            }

            storeState(0, mapId, actor.actorId,
                    statePack);
        }
    }

    /**
     * 类型(2位) | 地图(6位) | ID(24位)
     */
    public static final int packStateKey(int type, int mapid, int actorid) {
        // Type 0, map 3, actor 17 gives (3 << 24) | 17 = 50331665. Map ids are kept modulo 64 and
        // actor ids modulo 2^24.
        return ((type & 3) << 30) | ((mapid & 0x3f) << 24) | (actorid & 0xffffff);
    }

    public static final void storeState(int type, int mapId, int actorId,
                                        short[] val) {
        // Keys are the decimal strings of the packed int, so restoreStates can parse them back
        // with Integer.parseInt.
        savedStates.put(String.valueOf(packStateKey(type, mapId, actorId)),
                val);
    }

    private static final void restoreStates(int mapId) {
        // Walks every key and keeps those whose 6 map bits match; the shifts are masked, so a
        // negative packed value still decodes correctly.
        for (Enumeration keys = savedStates.keys();
             keys.hasMoreElements(); ) {
            String key = (String) keys.nextElement();
            int packed = Integer.parseInt(key);
            if (!(mapId == (packed >> 24 & 0x3f))) {
                continue;
            }

            int type = packed >> 30 & 3;
            int id = packed & 0xffffff;

            short[] values = (short[]) savedStates
                    .get(key);
            int position;
            Actor actor;
            byte[][] fields;
            switch (type) {
                case 0: // 0:表示Actor
                    // Only active actors are restored, and values are read in the order saveActors
                    // wrote them, so getSaveFields must return the same layout at save and
                    // restore.
                    if (actorSlots[id] < 0) {
                        continue;
                    }

                    if ((actor = actors[actorSlots[id]]) != null
                            && (actor.hasFlags(-2147483628))
                            && (fields = actor.getSaveFields()) != null) {
                        position = 0;
                        if (fields[0] != null) {
                            for (int field = 0, length = fields[0].length;
                                 field < length; ++field) {
                                short value = values[position++];

                                // Each value is written to the script value and, for fields 2, 8,
                                // 9, 7 and 3, also to the live flags, position (scaled back by
                                // 256), state or facing.
                                Actor.setScriptValue(actor.actorId,
                                        fields[0][field], value);
                                if (fields[0][field] == 2) {
                                    actor.flags = value;
                                } else if (fields[0][field] == 8) {
                                    actor.posX = value << 8;
                                } else if (fields[0][field] == 9) {
                                    actor.posY = value << 8;
                                } else if (fields[0][field] == 7) {
                                    actor.state = value;
                                    actor.applyState(actor.state);
                                } else if (fields[0][field] == 3) {
                                    actor.facing = value;
                                    actor.applyFacing(actor.facing);
                                }
                            }
                        }

                        // Attributes are skipped for actors that have the flags in this mask.
                        if ((!actor.hasFlags(-2147483520))
                                && (fields[1] != null)) {
                            for (int field = 0, length = fields[1].length; field < length; ++field) {
                                actor.attributes[fields[1][field]] = values[position++];
                            }
                        }
                    }
                    continue;
                case 1: // 1:表示地图设定
                    // For type 1, the id holds two 12-bit numbers (bits 12 to 23 and bits 0 to 11)
                    // passed to setTile with the two stored values.
                    mapView.map.setTile(
                            values[0],
                            id >> 12 & 0xFFF,
                            id & 0xFFF,
                            values[1]);
                    continue;
                default:
                    continue;
            }

        }
    }

    public static final void loadHudImages() {
        // Each image is loaded only if it is missing, so repeated loading screens do not reload
        // them.
        if (GameMain.hudImages == null) {
            GameMain.hudImages = new Image[6];
        }

        if (GameMain.hudImages[0] == null) {
            GameMain.hudImages[0] = Draw.loadImage("face");
        }

        if (GameMain.hudImages[1] == null) {
            GameMain.hudImages[1] = Draw.loadImage("money");
        }

        if (GameMain.hudImages[2] == null) {
            GameMain.hudImages[2] = Draw.loadImage("hp");
        }

        if (GameMain.borderImages == null) {
            GameMain.borderImages = new Image[4];
        }

        if (GameMain.borderImages[0] == null) {
            GameMain.borderImages[0] = Draw.loadImage("border");
            int width = borderImages[0].getWidth();
            int height = borderImages[0].getHeight();
            // The extra borders are transformed copies of the first: rotated 270 degrees, rotated
            // 90 degrees, and mirrored then rotated 90 degrees.
            GameMain.borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 6);
            GameMain.borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 5);
            GameMain.borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 7);
        }

        if (GameMain.numberImages == null) {
            GameMain.numberImages = new Image[2];
        }

        if (GameMain.numberImages[0] == null) {
            GameMain.numberImages[0] = Draw.loadImage("num1");
        }

        if (GameMain.numberImages[1] == null) {
            GameMain.numberImages[1] = Draw.loadImage("num2");
        }
    }

    public static final void drawHud(Graphics g) {
        if (hudImages[0] != null) {
            g.drawImage(hudImages[0], 0, 0, 20);

            g.setColor(255, 72, 0);
            // The bars are scaled by current over maximum: attributes 0 of 1 over 50 pixels, 2 of
            // 3 over 49, and 35 of 15 over 49. With 30 of 120 the first bar is 12 pixels wide; the
            // maxima must not be 0.
            g.fillRect(33, 3, 50 * player.attributes[0] / player.attributes[1], 4);
            g.setColor(0, 252, 255);
            g.fillRect(33, 12, 49 * player.attributes[2] / player.attributes[3], 3);
            g.setColor(23, 206, 88);
            g.fillRect(33, 19, 49 * player.attributes[35] / player.attributes[15], 2);

            // The digit strip holds 10 equal glyphs. The width passed is the text width rounded
            // down to an even number by halving and doubling.
            int digitWidth = numberImages[0].getWidth() / 10;
            int height = numberImages[0].getHeight();
            int halfWidth = String.valueOf(player.attributes[19]).length() * digitWidth >> 1;
            Draw.drawDigits(g, numberImages[0], String.valueOf(player.attributes[19]),
                    new int[]{0, 31, 23, halfWidth << 1, height});
        }
    }

    private static void runGc() {
        System.gc();
    }

    private static void updateCharacterMenu() {
        GameMenu.updateCurrent();
    }

    private static void drawCharacterMenu(Graphics g) {
        mapView.draw(g, Camera.viewX, Camera.viewY);
        GameMenu.paint(g);
    }

    public final void showNotify() {
        SoundManager.play(SoundManager.current(), -1);
    }

    public static final void clearScriptState() {
        for (int i = 0; i < SceneManager.variables.length; i++) {
            SceneManager.variables[i] = 0;

        }
        for (int i = 0; i < SceneManager.flags.length; i++) {
            SceneManager.flags[i] = 0;
        }

        savedStates.clear();
    }

    private static void drawTimer(Graphics g) {
        // Subtracts 70 for each draw, not measured time; below 0 the timer stops and the death
        // screen opens.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xff0000);
        g.drawString(formatTime(timerMillis), 50, 50, 0);
        if (!timerPaused) {
            timerMillis -= 70;
        }
        if (timerMillis < 0) {
            timerActive = false;
            setScene(23);
        }
    }

    private static String formatTime(long time) {
        String text = "";
        // Works in whole seconds and leaves out zero hours and minutes: 3725000 ms is 3725 s,
        // which gives 1 hour, 2 minutes and 5 seconds with their unit suffixes.
        time /= 1000;
        if (time / 3600 > 0) {
            text = text + time / 3600 + "小时";
            time %= 3600;
        }
        if (time / 60 > 0) {
            text = text + time / 60 + "分";
            time %= 60;
        }
        text = text + time + "秒";
        return text;
    }

    public static final void loadProgressImages() {
        // The images are kept once loaded, and the selection starts at the first stat each time.
        if (levelUpPanel == null) {
            levelUpPanel = Draw.loadImage("pro");
        }
        if (levelUpLabels == null) {
            levelUpLabels = Draw.loadImage("zi");
        }

        statIndex = 0;
    }

    public static final void releaseProgressImages() {

        levelUpPanel = null;
        levelUpLabels = null;

    }

    public static final void updateLevelUp() {
        // The back keys do not return, so the rest of this method still runs on the frame that
        // leaves.
        if (InputManager.isPressed(4096) || InputManager.isPressed(8192)) {
            setScene(prevState);
        }

        if (InputManager.isPressed(1) && statIndex > 0) {
            statIndex -= 1;
        } else if (InputManager.isPressed(2) && statIndex < 3) {
            statIndex += 1;
        }

        // While the key is held, each frame spends up to 20 points of attributes[14]: 20 points
        // add 25 progress, fewer add themselves. With 80 points, four frames reach 100, progress
        // wraps to 0 and stat 0 adds 20 to attributes[1].
        if (InputManager.isHeld(16384) || InputManager.isHeld(128)) {
            if (player.attributes[14] >= 20) {
                statProgress[statIndex] += 25;
                player.attributes[14] -= 20;
            } else {
                statProgress[statIndex] += player.attributes[14];
                player.attributes[14] = 0;
            }

            if (statProgress[statIndex] >= 100) {
                statProgress[statIndex] -= 100;
                switch (statIndex) {
                    case 0:
                        player.attributes[1] += 20;

                        break;
                    case 1:
                        player.attributes[3] += 20;

                        break;
                    case 2:
                        player.attributes[4] += 1;

                        break;
                    case 3:
                        player.attributes[5] += 1;

                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final void drawLevelUp(Graphics g) {
        fillScreen(g, 0);
        // statBlink runs from 0 to 99; its value modulo 3 picks one of three frame sizes, so the
        // selection pulses.
        ++statBlink;
        if (statBlink == 100) {
            statBlink = 0;
        }

        // Without the panel image, plain labels are drawn instead.
        if (levelUpPanel != null) {
            g.drawImage(levelUpPanel, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(0xFF00FF);
            g.drawString("等级", 66, 42, 40);
            g.drawString("经验", 66, 65, 40);
            g.drawString("生命", 66, 90, 40);
            g.drawString("怒气", 66, 114, 40);
            g.drawString("攻击", 66, 138, 40);
            g.drawString("防御", 66, 162, 40);
            g.drawString("分数", 66, 184, 40);
        }

        if (levelUpLabels != null) {
            // The label image is a column of 36 by 16 pieces, each picked by its y offset in steps
            // of 16.
            g.drawRegion(levelUpLabels, 0, 0, 36, 16, 0, 66, 112, 0);
            g.drawRegion(levelUpLabels, 0, 16, 36, 16, 0, 66, 142, 0);
            g.drawRegion(levelUpLabels, 0, 32, 36, 16, 0, 66, 175, 0);
            g.drawRegion(levelUpLabels, 0, 48, 36, 16, 0, 66, 206, 0);
            g.drawRegion(levelUpLabels, 0, 64, 36, 16, 0, 66, 238, 0);
            g.drawRegion(levelUpLabels, 0, 80, 36, 16, 0, 100, 42, 0);
            g.drawRegion(levelUpLabels, 0, 96, 36, 16, 0, 100, 74, 0);
            g.drawRegion(levelUpLabels, 0, 112, 36, 16, 0, 24, 295, 36);
            g.drawRegion(levelUpLabels, 0, 128, 36, 16, 0, 210, 295, 40);
            g.drawRegion(levelUpLabels, 0, 144, 36, 16, 0, 137, 20, 0);
            g.drawRegion(levelUpLabels, 0, 160, 36, 16, 0, 136, 58, 36);
            g.drawRegion(levelUpLabels, 0, 160, 36, 16, 0, 136, 91, 36);
            g.drawRegion(levelUpLabels, 0, 160, 36, 16, 0, 104, 128, 36);
            g.drawRegion(levelUpLabels, 0, 160, 36, 16, 0, 104, 160, 36);
            g.drawRegion(levelUpLabels, 0, 160, 36, 16, 0, 104, 193, 36);
            g.drawRegion(levelUpLabels, 0, 160, 36, 16, 0, 104, 226, 36);
            g.drawRegion(levelUpLabels, 0, 160, 36, 16, 0, 104, 258, 36);
        }

        // Graphics.setColor(int) ignores the top byte, so only the low 24 bits give the colour. A
        // bar is 88 * progress / 100 pixels wide: 50 gives 44.
        g.setColor(-2132401064);
        g.fillRect(115, 115, 88 * statProgress[0] / 100, 18);

        g.setColor(-2139500050);
        g.fillRect(115, 146, 88 * statProgress[1] / 100, 18);

        g.setColor(33, 71, 102);
        g.fillRect(115, 178, 88 * statProgress[2] / 100, 18);

        g.setColor(145, 227, 157);
        g.fillRect(115, 210, 88 * statProgress[3] / 100, 18);

        switch (statIndex) {
            case 0:
                g.setColor(-2132401064);
                if (statBlink % 3 == 0) {
                    g.drawRect(115, 115, 88, 18);
                } else if (statBlink % 3 == 1) {
                    g.drawRect(114, 114, 90, 20);
                } else if (statBlink % 3 == 2) {
                    g.drawRect(113, 113, 92, 22);
                }

                break;
            case 1:
                g.setColor(-2139500050);
                if (statBlink % 3 == 0) {
                    g.drawRect(115, 146, 88, 18);
                } else if (statBlink % 3 == 1) {
                    g.drawRect(114, 145, 90, 20);
                } else if (statBlink % 3 == 2) {
                    g.drawRect(113, 144, 92, 22);
                }

                break;
            case 2:
                g.setColor(40, 116, 115);
                if (statBlink % 3 == 0) {
                    g.drawRect(115, 178, 88, 18);
                } else if (statBlink % 3 == 1) {
                    g.drawRect(114, 177, 90, 20);
                } else if (statBlink % 3 == 2) {
                    g.drawRect(113, 176, 92, 22);
                }

                break;
            case 3:
                g.setColor(145, 227, 157);
                if (statBlink % 3 == 0) {
                    g.drawRect(115, 210, 88, 18);
                } else if (statBlink % 3 == 1) {
                    g.drawRect(114, 209, 90, 20);
                } else if (statBlink % 3 == 2) {
                    g.drawRect(113, 208, 92, 22);
                }

                break;
            default:
                break;
        }

        g.setColor(0xFFFFFF);

        if (GameMain.numberImages[0] == null) {
            GameMain.numberImages[0] = Draw.loadImage("num1");
        }

        drawNumber(g, player.attributes[19], 165, 46, 0);

        drawNumber(g, player.attributes[35], 165, 77, 0);

        drawNumber(g, player.attributes[0], 122, 117, 0);
        g.drawString("/", 160, 116, 0);
        drawNumber(g, player.attributes[1], 170, 117, 0);

        drawNumber(g, player.attributes[2], 122, 149, 0);
        g.drawString("/", 160, 148, 0);
        drawNumber(g, player.attributes[3], 170, 149, 0);

        drawNumber(g, player.attributes[4], 145, 180, 0);

        drawNumber(g, player.attributes[5], 145, 212, 0);

        drawNumber(g, player.attributes[14], 120, 245, 0);
    }

    private static void drawNumber(Graphics g, int num, int x, int y,
                                   int idx) {
        // Digits are collected least significant first and drawn most significant first, 9 pixels
        // apart: 305 draws 3, 0 and 5. Zero draws one 0, and a negative number draws nothing.
        int[] digits = new int[10];
        int length = 0;

        if (num == 0) {
            digits[0] = 0;
            length = 1;
        } else {
            for (; num > 0; num /= 10) {
                digits[length++] = num % 10;
            }
        }

        for (int i = length - 1, tmpX = 0; i >= 0; i--, tmpX++) {

            // Each glyph is a 9 by 14 cell: the column is chosen by the digit and the row by idx.
            g.drawRegion(numberImages[0], 9 * digits[i], idx * 14, 9, 14, 0, x + tmpX
                    * 9, y, 0);
        }

    }

    public final void hideNotify() {
        // When the canvas is hidden, the main menu and the choice dialog pause, music stops, play
        // moves to the game menu, and a text box is closed with resumeScript set so resuming
        // returns to the script.
        if (state == 2 || state == 18) {
            paused = true;
        }

        if (SoundManager.enabled) {
            SoundManager.stop(SoundManager.current());
        }

        if (state == 4) {
            setScene(7);
        }

        if (state == 15) {
            resumeScript = 1;
            DialogBox.closeWindow(DialogBox.textWindow);
            setScene(7);
        }
    }

    /**
     * 检测是否运行在模拟器上
     */
    public static final boolean isEmulator() {
        // Reports true if either of two classes, whose names are built from byte arrays, can be
        // loaded, or if total memory equals a fixed figure.
        boolean detected = false;
        try {
            String path = new String(new byte[]{106, 97, 118, 97, 46, 97,
                    112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116});
            Class found;
            if (!path.equals("XMessage") && !path.equals("XConnection")) {
                found = Class.forName(path);
            } else {
                found = null;
            }

            if (found != null) {
                detected = true;
            }
        } catch (ClassNotFoundException e) {
        }

        try {
            if (!detected) {
                String path = new String(new byte[]{101, 109, 117, 108, 97, 116,
                        111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114});
                Class found;
                if (!path.equals("XMessage") && !path.equals("XConnection")) {
                    found = Class.forName(path);
                } else {
                    found = null;
                }

                if (found != null) {
                    detected = true;
                }
            }
        } catch (ClassNotFoundException e) {
        }

        if (!detected && Runtime.getRuntime().totalMemory() == 8000000L) {
            detected = true;
        }

        return detected;
    }

    public static final void checkSwitchFile() {
        try {
            // The check stays on unless the resource exists and its first byte is 57; a read
            // failure is printed and leaves emulatorCheck unchanged.
            DataInputStream dis = new DataInputStream(
                    ("").getClass()
                            .getResourceAsStream("/bin/switch"));
            emulatorCheck = dis.readByte() != 57;
            dis.close();
        } catch (Exception e) {
            System.out.println(">>ERROR! \uff01\uff01\uff01\uff01\u5bfc\u5165\u68c0\u6d4b\u6587\u4ef6\u5f02\u5e38\uff01\uff01\uff01\uff01\u68c0\u67e5\u6b64\u6587\u4ef6");
        }

    }

    public static final int getLoadStep() {
        // Lets the loader thread read the step without touching the field directly.
        return loadStep;
    }

    public static final int advanceLoad() {
        // Runs one load step and returns the step number after it.
        return updateLoadPhase();
    }
}
