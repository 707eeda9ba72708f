/*
 * Stand-in for the operator's ad and billing SDK, which is not rebuilt here. It keeps the members
 * the game calls. Nothing is ever paid: confirming a purchase answers "unpaid", and only a test's
 * own call may set purchased[]. The ad screens are left empty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuManager {
    /** What has been bought: 0 the full game, 3 gold, 4 double experience. */
    public static boolean[] purchased = new boolean[5];
    /** Which purchases the game asks for. All stay required. */
    public static boolean[] required = {true, true, true, true, true};

    public static int mainMenuScreen = 0;
    public static int gameMenuScreen = 1;
    public static int exitScreen = 2;

    private static final String[] names = {"完整游戏", "", "", "购买金币", "双倍经验"};
    private static byte item;
    private static boolean answered;
    private static int lastKey;

    /** Opens the purchase screen (state 24) for one item. */
    public static void requestPurchase(byte id, boolean required) {
        item = id;
        answered = false;
        lastKey = GameMain.lastKeyCode;
        GameMain.setScene(24);
    }

    public static void paint(Graphics g, int width, int height) {
        GameMain.fillScreen(g, 0);
        if (answered) {
            Draw.drawMessageBox(g, "未付费，购买没有成功。", null, "返回", 16777215, 0);
        } else {
            Draw.drawMessageBox(g, "是否购买" + names[item] + "?", "确定", "返回", 16777215, 0);
        }
    }

    /** Called every frame with the key held down, 0 for none; acts once per press. */
    public static void handleKey(int keyCode) {
        int key = keyCode == lastKey ? 0 : InputManager.mapKey(keyCode);
        lastKey = keyCode;
        if ((key & 20480) != 0) {
            answered = true;
        } else if ((key & 8192) != 0) {
            if (GameMenu.returnFlag) {
                GameMenu.returnFlag = false;
                GameMain.setScene(GameMenu.lastMenu);
            } else {
                GameMain.setScene(GameMain.prevState);
            }
        }
    }

    public static void showScreen(int screen) {
    }
}
