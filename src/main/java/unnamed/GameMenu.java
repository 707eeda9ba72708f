/*
 * Runs the in-game menu as a state machine over integer screen ids: setState pushes a new id onto
 * stateHistory, or rewinds to an id already there, and then runs that screen's enter method. Each
 * frame, updateCurrent routes input to the update method for `state`, and paint routes drawing to
 * the paint method for the top of the stack. Almost all data is static and shared, including the
 * player reference, the per-screen cursors and scroll offsets, and boolean popup flags that make a
 * screen ignore other input until the popup is dismissed. Item data is copied from the player's
 * equipment and consumables maps into string rows with a fixed column order, and the list, sell
 * and shop code reads those columns by position.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * Id of the screen whose update method runs. setState keeps it equal to
     * stateHistory[stateDepth], which paint uses, so that input and drawing always refer to the
     * same screen.
     */
    private static int state;

    /**
     * Stack of visited screen ids with room for 15 entries. setState pushes onto it, or cuts it
     * back to an earlier entry when that screen is requested again.
     */
    private static int[] stateHistory = new int[15];

    /**
     * Index of the top entry in stateHistory. The value -1 means nothing has been pushed yet.
     */
    private static int stateDepth = -1;

    /**
     * Assigned from GameMain.player when state 0 is entered. Some methods read this field and
     * others read GameMain.player directly, so the two must refer to the same object.
     */
    public static PlayerActor player;

    /**
     * One DialogPanel shared by every icon drawn in the menu. placeMarker creates it once and then
     * only moves it and changes its frame, so each placeMarker call has to be followed by its
     * drawPanel call before the next icon is placed.
     */
    public static DialogPanel popupEffect;

    /**
     * Rows for every equipment entry of any kind, rebuilt by loadItemLists. Bag mode 1 lists these
     * rows.
     */
    private static String[][] allItems;

    /**
     * Equipment rows grouped by getKind into five arrays. The equip screen uses its slot index
     * (0..2) to choose a group here.
     */
    private static String[][][] itemRows = new String[5][][];

    /**
     * Consumable rows grouped by getKind. setBagList uses groups 0, 4 and 1 for bag modes 0, 2 and
     * 3.
     */
    private static String[][][] consumableRows = new String[5][][];

    /**
     * Shared by two screens. The tab screen wraps it within 0..4, and the service menu clamps it
     * to 0..5. A value left by one screen is where the other starts.
     */
    public static int tabIndex = 0;

    /**
     * Labels for the five tabs, drawn by paintTabs in index order.
     */
    private static String[] tabNames = {
            "\u4eba\u7269\u5c5e\u6027", "\u88c5\u5907\u5207\u6362", "\u9053\u5177\u4f7f\u7528", "\u6b66\u5668\u6253\u9020", "\u7cfb\u7edf\u4efb\u52a1"
    };

    /**
     * Highlighted row (0..3) on the stat-point screen. It stays -1 until the first update or paint
     * of that screen sets it to 0.
     */
    private static int subIndex = -1;

    public static Image iconImage = null;

    /**
     * Each row holds two strings: the task title with a status suffix appended, and the task
     * description. enterTasks builds it.
     */
    public static String[][] taskList;

    /**
     * Index of the task shown in the first of the four visible rows.
     */
    public static int taskScroll;

    /**
     * Position of the highlight inside the visible window (0..3). The selected task is taskScroll
     * + taskCursor.
     */
    public static int taskCursor;

    /**
     * Keys of the items worn in the three listed slots, copied from attributes 20, 21 and 24. A
     * negative value means the slot is empty.
     */
    private static int[] equipSlots = new int[3];

    /**
     * Slot labels. paintEquip reads only indexes below equipSlots.length, so it uses the first
     * three.
     */
    private static final String[] slotNames = {
            "\u6b66\u5668", "\u62a4\u7532", "\u9970\u54c1", "\u6212\u6307", "\u9970\u54c1"
    };

    /**
     * For each slot, seven strings: id, name, desc, sub, kind, key, price. Index 1 defaults to a
     * placeholder, and index 5 holds the key that becomes selectedItem.
     */
    private static String[][] equipSlotInfo = new String[3][];

    /**
     * False while a slot is being chosen, and true while a replacement item is being chosen for
     * selectedTab.
     */
    private static boolean inSelection = false;

    /**
     * Whether the chosen slot held an item when selection started.
     */
    private static boolean isEquipped = true;

    /**
     * Slot index chosen on the slot list. It also selects which itemRows group supplies the
     * candidate items.
     */
    private static int selectedTab = 0;

    /**
     * Key of the item worn in the chosen slot, or -1. computeStatDelta uses it as the old side of
     * the comparison.
     */
    public static int selectedItem = -1;

    /**
     * Key of the highlighted candidate item, or -1 when the first ("back") row is highlighted.
     */
    public static int selectedIndex = -1;

    /**
     * Preview of stat changes for the highlighted candidate, indexed like player.attributes. It is
     * reset to 46 zeros whenever the preview is cleared.
     */
    public static short[] statDelta = new short[46];

    /**
     * Number of rows in the equip list: 3 while a slot is being chosen, and the candidate count
     * plus one leading "back" row while an item is being chosen.
     */
    private static int listSize = equipSlots.length;

    /**
     * Absolute row index of the equip list highlight.
     */
    private static int listCursor = 0;

    /**
     * First row shown in the equip list's three-row window.
     */
    private static int listScroll = 0;

    /**
     * Always set to bagRows.length by setBagList. It bounds both cursor movement and painting.
     */
    private static int bagCount = 0;

    /**
     * Set when player.equip refuses an item. Any key press clears it, and it blocks the rest of
     * updateEquip while set.
     */
    public static boolean showConfirm = false;

    public static String msgNoLevel = "\u7b49\u7ea7\u4e0d\u591f\uff0c\u65e0\u6cd5\u88c5\u5907";

    /**
     * Description for the highlighted slot or candidate. It is set to " " when there is nothing to
     * describe.
     */
    public static String descText = " ";

    /**
     * Gear the player can forge, from GameMain.player.forgeList. When it is null, the forge screen
     * draws only its frame and ignores the forge key.
     */
    public static Gear[] forgeItems;

    /**
     * Index into forgeItems. Left and right wrap it around when there are at least two items.
     */
    public static int forgeIndex;

    /**
     * Title, cost line and bonus line for forgeItems[forgeIndex]. updateForgeInfo rebuilds all
     * three.
     */
    public static String forgeTitle;

    public static String forgeDesc;

    public static String forgeBonus;

    /**
     * True when the current level (values[4]) equals the maximum level (values[5]). A forge
     * attempt then shows msgMaxLevel instead of rolling.
     */
    public static boolean forgeMaxed = false;

    /**
     * True when the material cost of the next level is more than countItem(0). A forge attempt
     * then offers the shop prompt instead of rolling.
     */
    public static boolean forgeNoMoney = false;

    /**
     * The four forge popups below are checked in updateForge in a fixed order: result, prompt, max
     * level, failure. Only the first one set receives input.
     */
    public static boolean showResult = false;

    public static String msgSuccess = "\u606d\u559c\uff0c\u6253\u9020\u6210\u529f\uff01";

    public static boolean showMaxMsg = false;

    public static String msgMaxLevel = "\u6b66\u5668\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7\uff01";

    public static boolean showPrompt = false;

    public static String msgNoGems = "\u5b9d\u77f3\u4e0d\u591f\uff01\u662f\u5426\u8fdb\u5165\u5546\u5e97\uff1f";

    public static boolean showFailMsg = false;

    public static String msgFail = "\u6253\u9020\u5931\u8d25\uff0c\u6b66\u5668\u4f1a\u964d\u56de1\u7ea7\u3002";

    /**
     * Rows for the current bag mode, chosen by setBagList. The rows are replaced whenever
     * loadItemLists runs, so indexes into them must be read before a reload.
     */
    private static String[][] bagRows;

    /**
     * Absolute index of the highlighted bag row, shown in a four-row window starting at bagScroll.
     */
    private static int bagCursor = 0;

    private static int bagScroll = 0;

    /**
     * Left and right cycle it through 0..2. setBagList also accepts 3, which updateBag treats the
     * same as 2 when selling.
     */
    private static int bagMode = 0;

    /**
     * Two-option popup for mode 0 items. useMenuIndex 0 uses the item and 1 switches to selling
     * it.
     */
    private static boolean useMenu = false;

    private static int useMenuIndex = 0;

    /**
     * Quantity dialog for selling. sellCount runs from 1 to the count in column 3 and wraps at
     * both ends.
     */
    private static boolean sellMode = false;

    private static int sellCount = 1;

    /**
     * Shown when the chosen item's price is 0 or less. Any key press closes it.
     */
    private static boolean showNoStock = false;

    private static String msgNoSell = "\u65e0\u6cd5\u51fa\u552e\uff01";

    /**
     * Skill list cursor and scroll, with three rows visible at a time.
     */
    private static int skillCursor = 0;

    private static int skillScroll = 0;

    /**
     * The same array as GameMain.player.skillList. Learning a skill writes values[4] into that
     * shared array, so the change is visible to the player object.
     */
    private static Gear[] skills;

    /**
     * Display names with a learned or not-learned suffix. Rebuilt after each purchase.
     */
    public static String[] skillNames;

    /**
     * Skill-purchase popups. confirmBuy waits for confirm or back, and the two notice popups close
     * on any key.
     */
    private static boolean confirmBuy = false;

    private static String msgConfirmBuy;

    private static boolean showNoMoney = false;

    private static String msgNoMoney;

    private static boolean showBought = false;

    private static String msgBought;

    /**
     * 0 selects the sound toggle and 1 selects the option that unloads the level and switches to
     * scene 2. Both up and down wrap.
     */
    public static int settingsCursor = 0;

    /**
     * Absolute index of the highlighted shop row, shown in a window of pageSize rows starting at
     * itemScroll.
     */
    private static int itemCursor = 0;

    /**
     * Chooses the Gear.forShop list and Gear.priceRate. Types 0 and 2 allow the quantity dialog,
     * and for type 1 the price column is not drawn.
     */
    public static byte shopType = 0;

    private static int itemScroll = 0;

    private static int itemCount = 0;

    /**
     * Percentage applied to listed prices: total = price * count * priceRate / 100.
     */
    private static int priceRate = 100;

    /**
     * Shop rows in the same eleven-column order as loadItemLists, aligned index by index with
     * shopItemsArr.
     */
    private static String[][] itemRowsShop;

    private static Gear[] shopItemsArr;

    /**
     * Set when buyTotal exceeds the player's money. Cleared by the next key press.
     */
    public static boolean moneyShort = false;

    /**
     * Number of shop rows visible at once. It also sets the scroll step and the scroll bar's
     * visible count.
     */
    private static int pageSize = 5;

    /**
     * 0 adds purchases through addEquipment and 1 through addConsumable. Left or right toggles it
     * and reloads the rows.
     */
    private static int buyMode = 0;

    /**
     * Quantity in the buy dialog, never decreased below 1, and the price for that quantity after
     * priceRate.
     */
    private static int buyCount = 0;

    private static int buyTotal = 0;

    /**
     * Quantity dialog for buying. While it is open, only the quantity, confirm and back keys are
     * handled.
     */
    private static boolean buyDialog = false;

    /**
     * Only index 0 is drawn, in the success panel.
     */
    private static String[] buyMsgs = {
            "\u8d2d\u4e70\u6210\u529f", "\u91d1\u94b1\u4e0d\u8db3"
    };

    private static boolean buySuccess = false;

    /**
     * Set when the money-short box is painted, together with the scene id to return to. Other code
     * reads them.
     */
    public static boolean returnFlag = false;

    public static int lastMenu = 0;

    static {
        String[] skillTexts = {
                "\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7\u522b",
                "\u662f\u5426\u5b66\u4e60\u8be5\u6280\u80fd",
                "\u662f\u5426\u5347\u7ea7\u8be5\u6280\u80fd"
        };
        // Messages for the skill-purchase popups drawn by paintSkills.
        msgConfirmBuy = "\u82b1\u8d391000\u91d1\u5e01\u5b66\u6280\u80fd";
        msgNoMoney = "\u9700\u89811000\u91d1\u5e01\uff0c\u91d1\u5e01\u4e0d\u8db3\uff01";
        msgBought = "\u6280\u80fd\u5df2\u4e60\u5f97";
        String[] shopTexts = {
                "\u8f69\u8f95\u5b9d\u5e93",
                "\u8f6c\u4e16\u91cd\u751f",
                "\u5145\u503c\u4e2d\u5fc3",
                "\u7b49\u7ea7\u4e0a\u9650",
                "\u5feb\u901f\u5347\u7ea7",
                "\u53cc\u500d\u7ecf\u9a8c"
        };
    }

    /**
     * Runs the state 0 setup so that `player` is assigned. It does not push state 0 onto
     * stateHistory.
     */
    public GameMenu() {
        enterState(0);
    }

    /**
     * Draws a scroll thumb inside a layout cell, with thumb height proportional to visible/total
     * and its offset proportional to position. Example: h = 100, total = 10, visible = 4 gives
     * barH = 40. Position 9 then gives barY = y + 9 * 60 / 9 = y + 60, so the thumb ends at the
     * cell bottom. Position 0 gives barY = y.
     */
    public static final void paintScrollBar(
            Graphics graphics,
            int tab,
            int index,
            int total,
            int visible,
            int position,
            int color) {
        short[] cell = Layout.cellRect(tab, index);
        int x = cell[0] - Layout.offsetX;
        int y = cell[1] - Layout.offsetY;
        int w = cell[2];
        int h = cell[3];

        int barH;
        int barY;
        // When all rows fit, the thumb fills the cell. This branch also covers total = 1, where
        // total - 1 would be zero in the division below.
        if (total <= visible) {
            barH = h;
            barY = y;
        } else {
            barH = visible * h / total;
            barY = y + position * (h - barH) / (total - 1);
        }

        graphics.setColor(color);
        graphics.fillRect(x, barY, w, barH);
    }

    /**
     * Returns new-item stats minus old-item stats, entry by entry, for the preview. Example: new
     * stats[4] = 12 and old stats[4] = 8 give delta[4] = 4. A negative index returns 46 zeros,
     * which clears the preview.
     */
    public static final short[] computeStatDelta(int slot, int index) {
        Gear newGear;
        short[] newStats;
        short[] oldStats;
        short[] delta;

        if (index < 0) {
            delta = new short[46];
            return delta;
        }

        // Both keys are looked up in the equipment map as decimal strings, the same form
        // loadItemLists stores in column 6.
        newGear = (Gear) player.equipment.get(String.valueOf(index));
        newStats = newGear.getStats();
        // With no item in the slot (slot < 0), the old side stays all zeros, so the delta equals
        // the new item's stats.
        oldStats = new short[newStats.length];

        if (slot >= 0) {
            Gear oldGear = (Gear) player.equipment.get(String.valueOf(slot));
            oldStats = oldGear.getStats();
        }

        delta = new short[newStats.length];

        for (int i = 0; i < newStats.length; i++) {
            // The narrowing cast to short keeps the array type; the difference itself is computed
            // as an int.
            delta[i] = (short) (newStats[i] - oldStats[i]);
        }

        return delta;
    }

    /**
     * Moves the shared icon panel to the centre of a layout cell and sets its frame. A frameIndex
     * of -1 leaves the panel unchanged. Example: a cell at x = 40 with width 20 and offsetX = 0
     * gives centerX = 50.
     */
    public static final void placeMarker(int tab, int index, int frameIndex) {
        if (frameIndex == -1) {
            return;
        }

        short[] cell = Layout.cellRect(tab, index);
        int centerX = cell[0] + (cell[2] / 2) - Layout.offsetX;
        int centerY = cell[1] + (cell[3] / 2) - Layout.offsetY;
        short panelId = GameData.panelKind;

        // The panel and its resource are created only on the first call. Later calls just
        // reposition and reframe the same object.
        if (popupEffect == null) {
            popupEffect = new DialogPanel(
                GameData.panelImages[panelId], centerX, centerY, frameIndex
            );
            ResourceLoader.load(GameData.panelPath);
        }

        popupEffect.x = centerX;
        popupEffect.y = centerY;
        popupEffect.setFrame(frameIndex);
    }

    /**
     * Rebuilds the list rows from player.equipment (into itemRows and allItems) and from
     * player.consumables (into consumableRows), split by getKind(). Each row holds, in order: name, desc,
     * sub, shown count, price, id, map key, power, kind, stat 2, raw count. Other code reads
     * columns 3, 4, 5 and 6 by position, so keep this order.
     */
    private static final void loadItemLists() {
        Vector allEquipment;
        Enumeration enumKeys;
        String key;
        int itemId;
        Gear gear;
        int count;
        Vector row;

        allEquipment = new Vector();
        Vector equipment0 = new Vector();
        Vector equipment1 = new Vector();
        Vector equipment2 = new Vector();
        Vector equipment3 = new Vector();
        Vector equipment4 = new Vector();

        enumKeys = player.equipment.keys();

        while (enumKeys.hasMoreElements()) {
            key = (String) enumKeys.nextElement();
            itemId = Integer.parseInt(key);
            gear = (Gear) player.equipment.get(key);
            // values[2] is the number of copies owned, and the same raw value is stored again in
            // column 10.
            count = gear.values[2];

            // an equipped item is listed only for the copies beyond the worn one
            boolean equipped = itemId == player.attributes[20]
                    || itemId == player.attributes[21]
                    || itemId == player.attributes[22]
                    || itemId == player.attributes[23]
                    || itemId == player.attributes[24];
            if (equipped) {
                count -= 1;
            }

            // Example: values[2] = 1 and the item is worn gives count 0, so the row is skipped.
            // values[2] = 3 and worn gives column 3 = "2" while column 10 stays "3".
            if (equipped && count == 0) {
                continue;
            }

            // Column order: 0 name, 1 desc, 2 sub, 3 listed count, 4 price, 5 id, 6 map key, 7
            // power, 8 kind, 9 stat 2, 10 raw count.
            row = new Vector();
            row.addElement(gear.getName());
            row.addElement(gear.getDesc());
            row.addElement(gear.getSub());
            row.addElement(String.valueOf(count));
            row.addElement(String.valueOf(gear.getPrice()));
            row.addElement(String.valueOf(gear.getId()));
            row.addElement(key);
            row.addElement(String.valueOf(gear.getPower()));
            row.addElement(String.valueOf(gear.getKind()));
            row.addElement(String.valueOf(gear.getStat(2)));
            row.addElement(String.valueOf(gear.values[2]));

            // Rows are grouped by getKind so that itemRows[slot] lists the candidates for that
            // slot. Kinds outside 0..4 go only into allItems.
            switch (gear.getKind()) {
                case 0:
                    equipment0.addElement(row);
                    break;
                case 1:
                    equipment1.addElement(row);
                    break;
                case 2:
                    equipment2.addElement(row);
                    break;
                case 3:
                    equipment3.addElement(row);
                    break;
                case 4:
                    equipment2.addElement(row);
                    break;
                default:
                    break;
            }

            allEquipment.addElement(row);
        }

        // toStringRows also empties each Vector it converts.
        itemRows[0] = toStringRows(equipment0);
        itemRows[1] = toStringRows(equipment1);
        itemRows[2] = toStringRows(equipment2);
        itemRows[3] = toStringRows(equipment3);
        itemRows[4] = toStringRows(equipment4);

        allItems = toStringRows(allEquipment);

        Vector allConsumables = new Vector();
        Vector consumables0 = new Vector();
        Vector consumables1 = new Vector();
        Vector consumables2 = new Vector();
        Vector consumables3 = new Vector();
        Vector consumables4 = new Vector();

        enumKeys = player.consumables.keys();
        while (enumKeys.hasMoreElements()) {
            key = (String) enumKeys.nextElement();
            gear = (Gear) player.consumables.get(key);

            // Consumable rows use the same eleven-column order. Column 3 is the full count because
            // consumables are never worn.
            row = new Vector();
            row.addElement(gear.getName());
            row.addElement(gear.getDesc());
            row.addElement(gear.getSub());
            row.addElement(String.valueOf(gear.values[2]));
            row.addElement(String.valueOf(gear.getPrice()));
            row.addElement(String.valueOf(gear.getId()));
            row.addElement(key);
            row.addElement(String.valueOf(gear.getPower()));
            row.addElement(String.valueOf(gear.getKind()));
            row.addElement(String.valueOf(gear.getStat(2)));
            row.addElement(String.valueOf(gear.values[2]));

            switch (gear.getKind()) {
                case 0:
                    consumables0.addElement(row);
                    break;
                case 1:
                    consumables1.addElement(row);
                    break;
                case 2:
                    consumables2.addElement(row);
                    break;
                case 3:
                    consumables3.addElement(row);
                    break;
                case 4:
                    consumables4.addElement(row);
                    break;
                default:
                    break;
            }

            allConsumables.addElement(row);
        }

        consumableRows[0] = toStringRows(consumables0);
        consumableRows[1] = toStringRows(consumables1);
        consumableRows[2] = toStringRows(consumables2);
        consumableRows[3] = toStringRows(consumables3);
        consumableRows[4] = toStringRows(consumables4);
        // The converted array is not stored. Only the side effect of clearing allConsumables remains.
        toStringRows(allConsumables);

        // Runs after the rows are rebuilt so that descText is read from the new itemRows rather
        // than the previous arrays.
        updateDescription();
    }

    /**
     * Casts each element to String, so a Vector holding anything else throws ClassCastException.
     * An empty Vector gives a zero-length array.
     */
    public static final String[] toStringArray(Vector vector) {
        String[] result = new String[vector.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    /**
     * Converts a Vector of row Vectors to a String[][] in the same order, then empties the input
     * Vector.
     */
    public static final String[][] toStringRows(Vector vector) {
        String[][] result = new String[vector.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = toStringArray((Vector) vector.elementAt(i));
        }
        vector.removeAllElements();
        return result;
    }

    /**
     * Called once per frame for input. It dispatches on `state`, not on the history stack.
     */
    public static final void updateCurrent() {
        updateState(state);
    }

    /**
     * Any key press resets Layout.fadeTimer before drawing. Drawing dispatches on the top entry of
     * stateHistory.
     */
    public static final void paint(Graphics graphics) {
        if (InputManager.anyPressed()) {
            Layout.fadeTimer = 0;
        }
        graphics.setFont(Fonts.small);
        paintState(graphics, stateHistory[stateDepth]);
    }

    /**
     * Example: with history [0, 2] and depth 1, setState(0) finds 0 at index 0 and sets depth to
     * 0. A following setState(3) writes 3 at index 1, giving [0, 3]. In both cases enterState runs
     * again, so returning to a screen repeats its setup.
     */
    public static final void setState(int targetState) {
        boolean found = false;
        int index = 0;

        // going back to a state already on the stack drops everything above it
        while (index <= stateDepth) {
            if (stateHistory[index] == targetState) {
                found = true;
                stateDepth = index;
                state = stateHistory[stateDepth];
                break;
            }
            index++;
        }

        if (!found) {
            state = targetState;
            stateDepth++;
            stateHistory[stateDepth] = state;
        }

        enterState(state);
    }

    /**
     * States 1 and 7 need no setup. States 10 and 11 both reset the shop through enterBuy.
     */
    private static void enterState(int state) {
        switch (state) {
            case 0:
                loadPlayer();
                break;
            case 1:
                break;
            case 2:
                enterEquip();
                break;
            case 3:
                enterBag();
                break;
            case 4:
                enterForge();
                break;
            case 5:
                enterSkills();
                break;
            case 6:
                enterTasks();
                break;
            case 7:
                break;
            case 10:
            case 11:
                enterBuy();
                break;
            default:
                break;
        }
    }

    /**
     * Ids with no case are ignored, so an unknown state takes no input.
     */
    private static void updateState(int state) {
        switch (state) {
            case 0:
                updateTabs();
                break;
            case 1:
                updateStatPoints();
                break;
            case 2:
                updateEquip();
                break;
            case 3:
                updateBag();
                break;
            case 4:
                updateForge();
                break;
            case 5:
                updateSkills();
                break;
            case 6:
                updateTasks();
                break;
            case 7:
                updateSettings();
                break;
            case 10:
                updateServiceMenu();
                break;
            case 11:
                updateBuy();
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same id-to-screen mapping as updateState. Unknown ids draw nothing.
     */
    private static void paintState(Graphics graphics, int state) {
        switch (state) {
            case 0:
                paintTabs(graphics);
                break;
            case 1:
                paintStats(graphics);
                break;
            case 2:
                paintEquip(graphics);
                break;
            case 3:
                paintBag(graphics);
                break;
            case 4:
                paintForge(graphics);
                break;
            case 5:
                paintSkills(graphics);
                break;
            case 6:
                paintTasks(graphics);
                break;
            case 7:
                paintSettings(graphics);
                break;
            case 10:
                paintServices(graphics);
                break;
            case 11:
                paintBuy(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Draws every cell of one layout group in index order. Screens draw their text and cursors
     * over the result.
     */
    public static final void paintTab(Graphics graphics, int tabIndex) {
        for (int i = 0; i < Layout.cells[tabIndex].length; i++) {
            Layout.drawCell(graphics, tabIndex, i);
        }
    }

    /**
     * Copies the shared player reference so that later screens can use `player`.
     */
    private static void loadPlayer() {
        player = GameMain.player;
    }

    /**
     * Key 1 moves the tab back and key 2 moves it forward, both wrapping within 0..4.
     */
    private static void updateTabs() {
        if (InputManager.isPressed(1)) {
            if (tabIndex > 0) {
                tabIndex--;
            } else {
                tabIndex = 4;
            }
        }

        if (InputManager.isPressed(2)) {
            if (tabIndex < 4) {
                tabIndex++;
            } else {
                tabIndex = 0;
            }
        }

        // Tabs 0..3 open states 1..4, and tab 4 opens state 6.
        if (InputManager.isPressed(20480)) {
            int tabNum = tabIndex + 1;
            if (tabNum == 5) {
                setState(6);
            } else {
                setState(tabNum);
            }
        }

        // Key 8192 leaves the menu for the scene stored in GameMain.prevState.
        if (InputManager.isPressed(8192)) {
            GameMain.setScene(GameMain.prevState);
        }
    }

    /**
     * All five labels are drawn in one colour, then the selected label is drawn again in another
     * colour on top.
     */
    private static void paintTabs(Graphics graphics) {
        paintTab(graphics, 0);

        for (int i = 0; i < 5; i++) {
            Layout.drawText(
                graphics,
                tabNames[i],
                0,
                7 + i,
                0x11,
                0xFFFFFF,
                -1,
                0
            );
        }

        Layout.drawText(
            graphics,
            tabNames[tabIndex],
            0,
            7 + tabIndex,
            0x11,
            0xFF0000,
            -1,
            0
        );
    }

    /**
     * Stat-point screen. Each confirm spends one point from attributes[6] and raises the stats for
     * subIndex (0..3). It also counts each spend in attributes[41..44].
     */
    private static void updateStatPoints() {
        if (subIndex == -1) {
            subIndex = 0;
        }

        if (InputManager.isPressed(1) && subIndex > 0) {
            subIndex--;
        }

        if (InputManager.isPressed(2) && subIndex < 3) {
            subIndex++;
        }

        if (InputManager.isPressed(8192)) {
            setState(0);
        }

        // This check and the next test opposite point counts, so one confirm press either leaves
        // the screen or spends a point, never both.
        if (InputManager.isPressed(20480) && GameMain.player.attributes[6] <= 0) {
            setState(0);
        }

        // Example: two points and subIndex 0 raise attributes 0 and 1 by 5 each and attribute 41
        // by one, leaving one point.
        if (InputManager.isPressed(20480) && GameMain.player.attributes[6] > 0) {
            GameMain.player.attributes[6] -= 1;

            switch (subIndex) {
                case 0:
                    GameMain.player.attributes[0] += 5;
                    GameMain.player.attributes[1] += 5;
                    GameMain.player.attributes[41]++;
                    break;
                case 1:
                    GameMain.player.attributes[2] += 5;
                    GameMain.player.attributes[3] += 5;
                    GameMain.player.attributes[42]++;
                    break;
                case 2:
                    GameMain.player.attributes[4] += 1;
                    GameMain.player.attributes[43]++;
                    break;
                case 3:
                    GameMain.player.attributes[5] += 1;
                    GameMain.player.attributes[44]++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the frame cells 0..24, skipping cells 16, 17, 18, 20, 21 and 23, and then draws values
     * into cells 14 to 23. Each skipped cell is one that receives a value below.
     */
    private static void paintStats(Graphics graphics) {
        if (subIndex == -1) {
            subIndex = 0;
        }

        for (int i = 0; i <= 24; i++) {
            if (i != 16 && i != 17 && i != 18 && i != 20 && i != 23 && i != 21) {
                Layout.drawCell(graphics, 1, i);
            }
        }

        short[][] cells = Layout.getRects((short) 1);
        // Highlight rows sit in cells 10..13, one per subIndex value.
        Layout.drawCursor(
            graphics,
            1,
            10 + subIndex,
            new short[] {
                0, 0
            }
        );

        graphics.setColor(0);

        Layout.drawStatText(
            graphics,
            cells[14],
            GameMain.player.attributes[19] + "",
            33
        );
        Layout.drawStatText(
            graphics,
            cells[15],
            GameMain.player.attributes[35] + "",
            33
        );
        // Attributes 0/1 and 2/3 are drawn as current/max pairs, the same pairs the stat spend
        // raises together.
        Layout.drawStatText(
            graphics,
            cells[23],
            GameMain.player.attributes[0] + "/" + GameMain.player.attributes[1],
            33
        );
        Layout.drawStatText(
            graphics,
            cells[20],
            GameMain.player.attributes[2] + "/" + GameMain.player.attributes[3],
            33
        );
        Layout.drawStatText(
            graphics,
            cells[16],
            GameMain.player.attributes[4] + "",
            33
        );
        Layout.drawStatText(
            graphics,
            cells[17],
            GameMain.player.attributes[5] + "",
            33
        );
        Layout.drawStatText(
            graphics,
            cells[18],
            GameMain.player.attributes[14] + "",
            33
        );
        Layout.drawStatText(
            graphics,
            cells[21],
            GameMain.player.attributes[6] + "",
            33
        );
    }

    /**
     * Builds task rows from the ids SceneManager reports as active. taskTexts holds two strings
     * per task: the title at id * 2 and the description at id * 2 + 1.
     */
    private static void enterTasks() {
        int[] taskIds;
        taskIds = SceneManager.activeTaskIds();
        taskList = new String[taskIds.length][2];

        for (int i = 0; i < taskIds.length; i++) {
            taskList[i][0] = SceneManager.taskTexts[taskIds[i] * 2];
            // Task state 99 picks one suffix, and any other state picks the other.
            if (SceneManager.taskStates[taskIds[i]] == 99) {
                taskList[i][0] += "(未提交)";
            } else {
                taskList[i][0] += "(未完成)";
            }
            taskList[i][1] = SceneManager.taskTexts[taskIds[i] * 2 + 1];
        }

        taskScroll = 0;
        taskCursor = 0;
        // Setting cursor to -1 before setCursor(0) makes Layout treat 0 as a new selection.
        Layout.cursor = -1;
        Layout.setCursor(0);
    }

    /**
     * Back returns to state 0. Up and down move taskCursor within a four-row window and scroll
     * only at its edges. Example: with 6 tasks and taskCursor at 3, down raises taskScroll up to 2
     * (6 - 4).
     */
    private static void updateTasks() {
        if (InputManager.isPressed(8192)) {
            setState(0);
            return;
        }

        if (InputManager.isPressed(1)) {
            if (taskCursor > 0) {
                taskCursor--;
            } else if (taskScroll > 0) {
                taskScroll--;
            }
            // Layout is given the absolute task index, not the position within the window.
            Layout.setCursor(taskCursor + taskScroll);
            return;
        }

        if (InputManager.isPressed(2)) {
            int maxVisible = Math.min(4, taskList.length);
            if (taskCursor < maxVisible - 1) {
                taskCursor++;
            } else if (taskScroll < taskList.length - 4) {
                taskScroll++;
            }
            Layout.setCursor(taskCursor + taskScroll);
        }
    }

    /**
     * Visible rows map to cells 21, 20, 19 and 18 from top to bottom, and cursorIndices gives the
     * highlight cell for each window position.
     */
    private static void paintTasks(Graphics graphics) {
        paintTab(graphics, 6);

        short[][] cellRects = new short[4][];
        cellRects[0] = Layout.cellRect(6, 21);
        cellRects[1] = Layout.cellRect(6, 20);
        cellRects[2] = Layout.cellRect(6, 19);
        cellRects[3] = Layout.cellRect(6, 18);

        short[] cursorIndices = new short[] {
            17, 14, 15, 16
        };

        // With an empty list, no cursor is drawn and a fixed notice fills the first row's cell.
        if (taskList.length > 0) {
            Layout.drawCursor(graphics, 6, cursorIndices[taskCursor], null);
        } else {
            Layout.drawTextRect(
                graphics,
                "当前没有任务！",
                new Rect(
                    cellRects[0][0] - Layout.offsetX,
                    cellRects[0][1] - Layout.offsetY,
                    cellRects[0][2],
                    cellRects[0][3]
                ),
                0xFF0000,
                -1,
                0
            );
        }

        int maxVisible = Math.min(4, taskList.length);
        for (int i = 0; i < maxVisible; i++) {
            short[] rect = cellRects[i];
            Rect textRect = new Rect(
                rect[0] - Layout.offsetX,
                rect[1] - Layout.offsetY,
                rect[2],
                rect[3]
            );
            Layout.drawTextRect(
                graphics,
                taskList[taskScroll + i][0],
                textRect,
                0,
                -1,
                i + taskScroll
            );
        }

        // When the list is empty this index is 0, which is not below the length, so no description
        // is drawn.
        int descIndex = taskCursor + taskScroll;
        if (descIndex < taskList.length) {
            Layout.drawText(
                graphics,
                taskList[descIndex][1],
                6,
                12,
                Layout.cellHeight(6, 12),
                0,
                -1,
                descIndex
            );
        }
    }

    /**
     * Resets the equip screen to slot selection with three rows, rebuilds the item lists, and
     * fills equipSlotInfo from the keys worn in attributes 20, 21 and 24.
     */
    private static void enterEquip() {
        listSize = equipSlots.length;
        isEquipped = true;
        inSelection = false;
        listScroll = 0;
        listCursor = 0;

        loadItemLists();

        equipSlots[0] = GameMain.player.attributes[20];
        equipSlots[1] = GameMain.player.attributes[21];
        equipSlots[2] = GameMain.player.attributes[24];

        for (int i = 0; i < equipSlots.length; i++) {
            // Index 1 starts as a placeholder and indexes 2 and 3 as empty strings so that
            // painting never sees null there. The other fields stay null until an item is found.
            equipSlotInfo[i] = new String[7];
            equipSlotInfo[i][1] = "未装备";
            equipSlotInfo[i][3] = "";
            equipSlotInfo[i][2] = "";

            if (equipSlots[i] >= 0) {
                // If findGear returns null, the slot keeps its placeholder text even though its
                // key is not negative.
                Gear gear = GameMain.player.findGear(equipSlots[i]);
                if (gear != null) {
                    equipSlotInfo[i][0] = String.valueOf(gear.getId());
                    equipSlotInfo[i][1] = gear.getName();
                    equipSlotInfo[i][2] = gear.getDesc();
                    equipSlotInfo[i][3] = gear.getSub();
                    equipSlotInfo[i][4] = String.valueOf(gear.getKind());
                    equipSlotInfo[i][5] = String.valueOf(gear.getKey());
                    equipSlotInfo[i][6] = String.valueOf(gear.getPrice());
                }
            }
        }
    }

    /**
     * Equip screen input. In slot mode, confirm opens item selection for that slot. In item mode,
     * row 0 is "back" and row n is itemRows[selectedTab][n - 1]. The preview is recomputed every
     * frame while selecting.
     */
    private static void updateEquip() {
        if (showConfirm) {
            if (InputManager.anyPressed()) {
                showConfirm = false;
            }
            return;
        }

        // Key 2048 opens the shop with shop type 0.
        if (InputManager.isPressed(2048)) {
            setShopType((byte) 0);
            setState(11);
            return;
        }

        if (InputManager.isPressed(1) && listCursor > 0) {
            listCursor--;
            if (listCursor < listScroll) {
                listScroll--;
            }
            updateDescription();
        }

        if (InputManager.isPressed(2)) {
            // Three rows are visible, so moving to a distance of 3 from listScroll scrolls down by
            // one.
            if (listCursor < listSize - 1) {
                listCursor++;
                if (listCursor - listScroll == 3) {
                    listScroll++;
                }
                updateDescription();
            }
        }

        if (inSelection) {
            if (isEquipped) {
                if (listCursor > 0) {
                    // Column 6 holds the equipment map key, so selectedIndex is the same key that
                    // computeStatDelta and player.equip take.
                    selectedIndex = Integer.parseInt(itemRows[selectedTab][listCursor - 1][6]);
                } else {
                    selectedIndex = -1;
                }
                statDelta = computeStatDelta(selectedItem, selectedIndex);
            } else {
                if (listSize > 0 && listCursor > 0) {
                    selectedIndex = Integer.parseInt(itemRows[selectedTab][listCursor - 1][6]);
                } else {
                    selectedIndex = -1;
                }
                statDelta = computeStatDelta(selectedItem, selectedIndex);
            }

            // Back leaves selection through enterEquip, which also reloads the lists and the slot
            // info.
            if (InputManager.isPressed(8192)) {
                statDelta = new short[46];
                enterEquip();
            }

            if (InputManager.isPressed(20480)) {
                // Confirming the "back" row clears the preview and returns to the slot list
                // without equipping anything.
                if (listCursor == 0) {
                    statDelta = new short[46];
                    enterEquip();
                } else {
                    // If equip rejects the item, a popup (msgNoLevel) is shown and the
                    // selection stays open.
                    boolean equipped = player.equip(selectedIndex);
                    if (!equipped) {
                        showConfirm = true;
                        return;
                    }

                    // Only reached after a successful equip.
                    selectedItem = selectedIndex;
                }

                // Clears selection first so that enterEquip and updateDescription see slot mode.
                inSelection = false;
                loadItemLists();
                statDelta = new short[46];
                enterEquip();
            }
            return;
        }

        if (InputManager.isPressed(8192)) {
            // When GameMain.prevState is 15, 16 or 18, back switches to scene 16 instead of
            // returning to the tab screen.
            if (GameMain.prevState != 15 && GameMain.prevState != 16 && GameMain.prevState != 18) {
                setState(0);
            } else {
                GameMain.setScene(16);
            }
        }

        if (InputManager.isPressed(20480)) {
            inSelection = true;
            selectedTab = listCursor;
            if (equipSlots[listCursor] < 0) {
                isEquipped = false;
                // One extra row is added for the leading "back" entry.
                listSize = itemRows[listCursor].length + 1;
                selectedItem = -1;
            } else {
                isEquipped = true;
                listSize = itemRows[listCursor].length + 1;
                // Index 5 of equipSlotInfo stays null when findGear returned nothing, and then
                // selectedItem keeps its previous value.
                if (equipSlotInfo[selectedTab][5] != null) {
                    selectedItem = Integer.parseInt(equipSlotInfo[selectedTab][5]);
                }
            }
            listScroll = 0;
            listCursor = 0;
        }
    }

    /**
     * Draws attributes 5, 4, 3 and 1 with the preview delta added, coloured by the delta's sign.
     * In selection mode it also draws the candidate list, sign markers in cells 38..41 and the
     * refusal popup. Otherwise it draws the three slot rows.
     */
    private static void paintEquip(Graphics graphics) {
        paintTab(graphics, 2);

        int color;

        int defence = statDelta[5];
        if (defence > 0) {
            color = 0xFF00;
        } else if (defence < 0) {
            color = 0xFF0000;
        } else {
            color = 0;
        }

        // int plus short is summed before concatenation. Example: attributes[5] = 30 and
        // statDelta[5] = -5 draw "25" in the negative colour.
        String text = GameMain.player.attributes[5] + statDelta[5] + "";
        Layout.drawText(graphics, text, 2, 18, 0, color, -1, 18);

        int attack = statDelta[4];
        if (attack > 0) {
            color = 0xFF00;
        } else if (attack < 0) {
            color = 0xFF0000;
        } else {
            color = 0;
        }

        text = GameMain.player.attributes[4] + statDelta[4] + "";
        Layout.drawText(graphics, text, 2, 19, 0, color, -1, 19);

        int maxRage = statDelta[3];
        if (maxRage > 0) {
            color = 0xFF00;
        } else if (maxRage < 0) {
            color = 0xFF0000;
        } else {
            color = 0;
        }

        text = GameMain.player.attributes[3] + statDelta[3] + "";
        Layout.drawText(graphics, text, 2, 20, 0, color, -1, 20);

        int maxHp = statDelta[1];
        if (maxHp > 0) {
            color = 0xFF00;
        } else if (maxHp < 0) {
            color = 0xFF0000;
        } else {
            color = 0;
        }

        text = GameMain.player.attributes[1] + statDelta[1] + "";
        Layout.drawText(graphics, text, 2, 21, 0, color, -1, 21);

        if (inSelection) {
            if (statDelta[5] > 0) {
                Layout.drawText(graphics, "\u5347", 2, 38, 0, 0xFF00, -1, 38);
            }

            if (statDelta[5] < 0) {
                Layout.drawText(graphics, "\u964d", 2, 38, 0, 0xFF0000, -1, 38);
            }

            if (statDelta[4] > 0) {
                Layout.drawText(graphics, "\u5347", 2, 39, 0, 0xFF00, -1, 39);
            }

            if (statDelta[4] < 0) {
                Layout.drawText(
                    graphics,
                    "\u964d",
                    2,
                    39,
                    0,
                    0xFF0000,
                    -1,
                    39
                );
            }

            if (statDelta[3] > 0) {
                Layout.drawText(graphics, "\u5347", 2, 40, 0, 0xFF00, -1, 40);
            }

            if (statDelta[3] < 0) {
                Layout.drawText(
                    graphics,
                    "\u964d",
                    2,
                    40,
                    0,
                    0xFF0000,
                    -1,
                    40
                );
            }

            if (statDelta[1] > 0) {
                Layout.drawText(graphics, "\u5347", 2, 41, 0, 0xFF00, -1, 41);
            }

            if (statDelta[1] < 0) {
                Layout.drawText(
                    graphics,
                    "\u964d",
                    2,
                    41,
                    0,
                    0xFF0000,
                    -1,
                    41
                );
            }

            // With no candidates, only the "back" row is shown and highlighted.
            if (itemRows[selectedTab].length == 0) {
                Layout.drawCursor(
                    graphics,
                    2,
                    24,
                    new short[] {
                        0, 0
                    }
                );
                Layout.drawText(graphics, "\u8fd4\u56de", 2, 24, 0, 0, -1, 24);
                return;
            }

            for (int i = 0; i < 3; i++) {
                if (i + listScroll == listCursor) {
                    Layout.drawCursor(
                        graphics,
                        2,
                        24 + i,
                        new short[] {
                            0, 0
                        }
                    );
                }

                // Rows run from 0 to the group length, because row 0 is "back". The index equal to
                // the length is therefore still the last item.
                if (i + listScroll > itemRows[selectedTab].length) {
                    break;
                }

                if (isEquipped) {
                    if (i + listScroll == 0) {
                        Layout.drawText(
                            graphics,
                            "\u8fd4\u56de",
                            2,
                            24 + i,
                            0,
                            0,
                            -1,
                            24
                        );
                    } else {
                        // Row i + listScroll shows item i + listScroll - 1, prefixed with a fixed
                        // label.
                        Layout.drawText(
                            graphics,
                            "\u88c5\u5907" + itemRows[selectedTab][i + listScroll - 1][0],
                            2,
                            24 + i,
                            0,
                            0,
                            -1,
                            24
                        );
                    }
                } else if (i + listScroll == 0) {
                    Layout.drawText(
                        graphics,
                        "\u8fd4\u56de",
                        2,
                        24 + i,
                        0,
                        0,
                        -1,
                        24
                    );
                } else {
                    Layout.drawText(
                        graphics,
                        "\u88c5\u5907" + itemRows[selectedTab][i + listScroll - 1][0],
                        2,
                        24 + i,
                        0,
                        0,
                        -1,
                        24
                    );
                }
            }

            paintScrollBar(graphics, 2, 36, listSize, 3, listCursor, 3944224);
            Layout.drawText(
                graphics,
                descText,
                2,
                23,
                0x11,
                0,
                -1,
                24 + listCursor
            );

            if (showConfirm) {
                Draw.drawMessageBox(
                    graphics,
                    msgNoLevel,
                    "\u786e\u5b9a",
                    "\u53d6\u6d88",
                    16777215,
                    0
                );
            }

            return;
        }

        // Slot rows are three cells apart: the name goes in 29 + 3i and the slot label in 27 + 3i.
        for (int i = 0; i < 3 && equipSlots.length > i + listScroll; i++) {
            if (i + listScroll == listCursor) {
                Layout.drawCursor(
                    graphics,
                    2,
                    24 + i,
                    new short[] {
                        0, 0
                    }
                );
            }

            Layout.drawText(
                graphics,
                equipSlotInfo[i + listScroll][1],
                2,
                29 + i * 3,
                0,
                0,
                -1,
                29
            );
            Layout.drawText(
                graphics,
                slotNames[i + listScroll],
                2,
                27 + i * 3,
                0,
                0,
                -1,
                27
            );
        }

        Layout.drawText(
            graphics,
            descText,
            2,
            23,
            0x11,
            0,
            -1,
            24 + listCursor
        );
        paintScrollBar(graphics, 2, 36, listSize, 3, listCursor, 3944224);
    }

    /**
     * Sets descText from the equipment map entry matching the highlight. A missing map entry, or
     * the "back" row in selection mode, leaves descText at " ".
     */
    private static void updateDescription() {
        descText = " ";

        if (inSelection) {
            if (listCursor > 0) {
                Gear gear = (Gear) GameMain.player.equipment.get(
                    itemRows[selectedTab][listCursor - 1][6] + ""
                );
                if (gear != null) {
                    descText = gear.getDesc();
                }
                return;
            }
        } else {
            // the third slot shows the item in equipment index 24
            int slot = listCursor == 2 ? 4 : listCursor;
            Gear gear = (Gear) GameMain.player.equipment.get(
                GameMain.player.attributes[20 + slot] + ""
            );
            if (gear != null) {
                descText = gear.getDesc();
            }
        }
    }

    /**
     * When forgeList returns null, the index and flags keep their previous values. Every forge
     * method returns early on null before reading them.
     */
    private static void enterForge() {
        forgeItems = GameMain.player.forgeList();
        if (forgeItems == null) {
            return;
        }

        forgeIndex = 0;
        forgeNoMoney = false;
        forgeMaxed = false;
        updateForgeInfo();
    }

    /**
     * Forge input. The popups are handled first, then shop and back keys, then a forge attempt,
     * then cycling between items with keys 4 and 8.
     */
    private static void updateForge() {
        if (showResult) {
            if (InputManager.anyPressed()) {
                updateForgeInfo();
                showResult = false;
            }
            return;
        }

        if (showPrompt) {
            if (InputManager.isPressed(8192)) {
                showPrompt = false;
                return;
            }

            if (InputManager.isPressed(20480)) {
                setShopType((byte) 0);
                showPrompt = false;
                setState(11);
                return;
            }
            return;
        }

        if (showMaxMsg) {
            if (InputManager.anyPressed()) {
                showMaxMsg = false;
            }
            return;
        }

        if (showFailMsg) {
            // On the failure popup, confirm is consumed and leaves the popup open. Only back
            // closes it and applies the level loss.
            if (InputManager.isPressed(20480)) {
                return;
            }

            if (InputManager.isPressed(8192)) {
                // revertForge returns per-attribute changes, which are added to the hero's
                // attributes in the same way as a successful forge's bonus.
                short[] penalty = forgeItems[forgeIndex].revertForge();
                // Stat changes are applied to the hero only when the forged gear is the one in
                // slot attributes[20].
                if (forgeItems[forgeIndex].getKey() == GameMain.player.attributes[20]) {
                    for (int i = 0; i < penalty.length; i++) {
                        GameMain.player.attributes[i] += penalty[i];
                    }
                }
                showFailMsg = false;
                updateForgeInfo();
            }
            return;
        }

        if (InputManager.isPressed(2048)) {
            setShopType((byte) 0);
            setState(11);
            return;
        }

        if (InputManager.isPressed(8192)) {
            if (GameMain.prevState != 15 && GameMain.prevState != 16 && GameMain.prevState != 18) {
                setState(0);
            } else {
                GameMain.setScene(16);
            }
        }

        if (forgeItems == null) {
            return;
        }

        if (InputManager.isPressed(20480)) {
            if (forgeMaxed) {
                showMaxMsg = true;
                return;
            }

            if (forgeNoMoney) {
                showPrompt = true;
                return;
            }

            // Roll 1..1000 against successChance for the next level. Example: a chance of 700
            // succeeds on rolls 1 to 700, and updateForgeInfo shows it as 700 / 10 = 70%.
            int roll = Draw.random(1, 1000);
            int level = (forgeItems[forgeIndex].values[4] + 1);

            if (roll <= Gear.successChance(level)) {
                short[] bonusArray = forgeItems[forgeIndex].applyForge();
                Gear gear = forgeItems[forgeIndex];
                short itemId = gear.getKey();

                if (itemId == GameMain.player.attributes[20]) {
                    for (int i = 0; i < bonusArray.length; i++) {
                        GameMain.player.attributes[i] += bonusArray[i];
                    }
                }

                // After a success, the slot in attributes[20] is cleared, one copy is removed from
                // the equipment map and the changed Gear is added back.
                GameMain.player.attributes[20] = -1;
                player.removeEquipment(itemId, 1);
                gear.values[2]--;

                // Example: values[3] = 5 becomes 5 * 10 + 22 = 72, and later successes increase it
                // by one. A value of 22 becomes 23.
                if (gear.values[3] >= 22) {
                    gear.values[3]++;
                } else {
                    gear.values[3] = (short) (gear.values[3] * 10 + 22);
                }

                player.addEquipment(gear);
                GameMain.player.removeConsumable(
                    0x1000 | forgeItems[forgeIndex].getMaterialId(),
                    forgeItems[forgeIndex].getCost(level)
                );
                showResult = true;
                return;
            }

            // On both success and failure, removeConsumable is called with the material id (with bit 0x1000
            // set) and the cost for that level.
            GameMain.player.removeConsumable(
                0x1000 | forgeItems[forgeIndex].getMaterialId(),
                forgeItems[forgeIndex].getCost(level)
            );
            showFailMsg = true;
            return;
        }

        // Cycling is skipped when there is only one item.
        if (forgeItems.length < 2) {
            return;
        }

        if (InputManager.isPressed(4)) {
            forgeIndex--;
            if (forgeIndex < 0) {
                forgeIndex = forgeItems.length - 1;
            }
            updateForgeInfo();
            return;
        }

        if (InputManager.isPressed(8)) {
            forgeIndex++;
            if (forgeIndex >= forgeItems.length) {
                forgeIndex = 0;
            }
            updateForgeInfo();
        }
    }

    /**
     * Draws the forge screen: item icon in cell 15, title in cell 12, wrapped cost text in cell
     * 20, bonus in cell 16, then any open popups.
     */
    private static void paintForge(Graphics graphics) {
        paintTab(graphics, 4);
        if (forgeItems == null) {
            return;
        }

        ResourceLoader.load(GameData.panelPath);
        // The item's id is used as the icon frame, so the shared panel shows that item.
        placeMarker(4, 15, forgeItems[forgeIndex].getId());
        GameMain.drawPanel(graphics, popupEffect);

        short[] titleCell = Layout.cellRect(4, 12);
        graphics.drawString(forgeTitle, titleCell[0] + 2 - Layout.offsetX, titleCell[1] - Layout.offsetY, 20);

        short[] descCell = Layout.cellRect(4, 20);
        TextBox.drawWrapped(
            graphics,
            forgeDesc,
            0,
            descCell[0] - Layout.offsetX,
            descCell[1] - Layout.offsetY,
            descCell[2],
            descCell[3],
            17,
            0,
            -1
        );
        Layout.drawText(graphics, forgeBonus, 4, 16, 0x11, 0, -1, 16);

        if (showResult) {
            Draw.drawMessageBox(graphics, msgSuccess, null, null, 16777215, 0);
        }

        if (showPrompt) {
            Draw.drawMessageBox(graphics, msgNoGems, "\u786e\u5b9a", "\u53d6\u6d88", 16777215, 0);
        }

        if (showMaxMsg) {
            Draw.drawMessageBox(graphics, msgMaxLevel, null, null, 16777215, 0);
        }

        if (showFailMsg) {
            Draw.drawMessageBox(graphics, msgFail, "\u786e\u5b9a", "\u53d6\u6d88", 16777215, 0);
        }
    }

    /**
     * Rebuilds the forge texts for forgeItems[forgeIndex] and sets forgeMaxed and forgeNoMoney,
     * which updateForge checks before rolling.
     */
    public static final void updateForgeInfo() {
        if (forgeItems == null) {
            return;
        }

        Layout.cursor = -1;

        Gear gear = forgeItems[forgeIndex];
        forgeTitle = gear.getName() + " " + gear.values[4] + "\u7ea7";

        if (gear.values[4] == gear.values[5]) {
            forgeDesc = "\u6b66\u5668\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7\uff01";
            forgeBonus = " ";
            forgeMaxed = true;
            return;
        }

        // Cost, success chance and preview all use the next level, one above values[4].
        int level = gear.values[4] + 1;
        String itemName = "\u864e\u77f3";
        int cost = gear.getCost(level);
        int currentCount = GameMain.player.countItem(0);

        if (cost > currentCount) {
            forgeNoMoney = true;
        } else {
            forgeNoMoney = false;
        }

        // Shows the chance as a whole percent by integer division. Example: 655 becomes 65.
        forgeDesc = itemName + cost + "\u4e2a\uff08\u73b0\u6709" + currentCount + "\u4e2a\uff09&" + "\u6210\u529f\u7387\uff1a" + (Gear.successChance(level) / 10) + "%";

        // forge a copy to preview the attack gain of the next level
        Gear base = new Gear();
        System.arraycopy(gear.base, 0, base.base, 0, gear.base.length);
        System.arraycopy(gear.values, 0, base.values, 0, gear.values.length);
        base.applyForge();

        // Example: base[4] = 40 on the real item and 46 on the forged copy gives a shown bonus of
        // 6. The copy keeps the real item's stats untouched.
        int bonus1 = base.base[4] - gear.base[4];

        forgeBonus = "\u653b\u51fb" + " + " + bonus1;
        forgeMaxed = false;
    }

    /**
     * Opens the bag in mode 0 with no popups, after rebuilding the rows from the player's current
     * inventory.
     */
    private static void enterBag() {
        sellMode = false;
        useMenu = false;
        bagCursor = 0;
        bagScroll = 0;
        bagMode = 0;

        loadItemLists();
        setBagList(bagMode);
    }

    /**
     * skillNames must be built here because paintSkills indexes it directly.
     */
    private static void enterSkills() {
        skillCursor = 0;
        skillScroll = 0;
        skills = GameMain.player.skillList;
        updateSkillNames();
    }

    /**
     * Mode 0 uses consumable kind 0, mode 1 all equipment, mode 2 consumable kind 4 and mode 3
     * consumable kind 1. Any other mode keeps the previous bagRows. Only the cursor is reset here,
     * so callers reset bagScroll themselves.
     */
    private static void setBagList(int mode) {
        switch (mode) {
            case 0:
                bagRows = consumableRows[0];
                break;
            case 1:
                bagRows = allItems;
                break;
            case 2:
                bagRows = consumableRows[4];
                break;
            case 3:
                bagRows = consumableRows[1];
                break;
            default:
                break;
        }

        bagCount = bagRows.length;
        bagCursor = 0;
    }

    private static void updateBag() {
        Layout.cellRect(3, 22);

        if (showNoStock) {
            if (InputManager.anyPressed()) {
                showNoStock = false;
            }
            return;
        }

        if (InputManager.isPressed(2048)) {
            setShopType((byte) 0);
            setState(11);
            return;
        }

        // Keeps the cursor inside a list that shrank. An empty list leaves it at -1, which is why
        // the confirm check below also requires bagCount > 0.
        if (bagCursor > bagCount - 1) {
            bagCursor = bagCount - 1;
        }

        if (sellMode) {
            // Example: owning 3 copies, left at 1 jumps to 3, and right at 3 wraps to 1.
            if (InputManager.isPressed(4)) {
                if (sellCount > 1) {
                    sellCount--;
                } else {
                    sellCount = Integer.parseInt(bagRows[bagCursor][3]);
                }
            }

            if (InputManager.isPressed(8)) {
                if (sellCount < Integer.parseInt(bagRows[bagCursor][3])) {
                    sellCount++;
                } else {
                    sellCount = 1;
                }
            }

            if (InputManager.isPressed(20480)) {
                switch (bagMode) {
                    case 1:
                        player.removeEquipment(
                            Integer.parseInt(bagRows[bagCursor][6]),
                            sellCount
                        );
                        break;
                    default:
                        player.removeConsumable(
                            Integer.parseInt(bagRows[bagCursor][6]),
                            sellCount
                        );
                        break;
                }

                int savedCursor = bagCursor;
                // selling returns half of the price
                player.attributes[14] +=
                    (sellCount * Integer.parseInt(bagRows[bagCursor][4])) / 2;
                loadItemLists();
                setBagList(bagMode);
                sellMode = false;
                // Restores the cursor position after setBagList reset it to 0, clamped in case the
                // sold row disappeared.
                bagCursor = savedCursor;

                if (bagCursor > bagCount - 1) {
                    bagCursor = bagCount - 1;
                }
            }

            if (InputManager.isPressed(8192)) {
                sellMode = false;
            }
            return;
        }

        if (useMenu) {
            if (InputManager.isPressed(1) || InputManager.isPressed(2)) {
                useMenuIndex = (useMenuIndex == 0 ? 1 : 0);
            }

            if (InputManager.isPressed(20480)) {
                switch (useMenuIndex) {
                    case 0: {
                        int savedCursor = bagCursor;
                        int itemId = Integer.parseInt(bagRows[bagCursor][6]);
                        Gear gear = (Gear) GameMain.player.consumables.get(String.valueOf(itemId));
                        // The && means the name is compared only when useConsumable reports
                        // success. A match with the fixed name leaves the menu and enters a level.
                        boolean isTownScroll = player.useConsumable(gear)
                            && gear.getName().equals("回城卷轴");
                        loadItemLists();
                        setBagList(bagMode);
                        useMenu = false;
                        bagCursor = savedCursor;

                        if (bagCursor > bagCount - 1) {
                            bagCursor = bagCount - 1;
                        }

                        if (isTownScroll) {
                            setState(0);
                            GameMain.enterLevel(1, 80, 704, 1, false);
                        }
                        break;
                    }
                    case 1:
                        useMenu = false;
                        sellMode = true;
                        sellCount = 1;
                        break;
                    default:
                        break;
                }
            }

            if (InputManager.isPressed(8192)) {
                useMenu = false;
            }
            return;
        }

        if (InputManager.isPressed(1) && bagCursor > 0) {
            bagCursor--;
            if (bagCursor < bagScroll) {
                bagScroll--;
            }
        }

        if (InputManager.isPressed(2) && bagCursor < bagCount - 1) {
            bagCursor++;
            // Four rows are visible, so reaching a distance of 4 from bagScroll scrolls down by
            // one.
            if (bagCursor - bagScroll == 4) {
                bagScroll++;
            }
        }

        // Modes wrap within 0..2. Changing mode always restarts at the top of the new list.
        if (InputManager.isPressed(4)) {
            if (bagMode > 0) {
                bagMode--;
            } else {
                bagMode = 2;
            }

            setBagList(bagMode);
            bagScroll = 0;
            bagCursor = 0;
        }

        if (InputManager.isPressed(8)) {
            if (bagMode < 2) {
                bagMode++;
            } else {
                bagMode = 0;
            }

            setBagList(bagMode);
            bagScroll = 0;
            bagCursor = 0;
        }

        if (InputManager.isPressed(20480) && bagCount > 0) {
            Gear gear = null;
            switch (bagMode) {
                case 0:
                    // Mode 0 opens the use-or-sell menu. The other modes go straight to the sell
                    // dialog when the price is positive.
                    useMenu = true;
                    useMenuIndex = 0;
                    break;
                case 1:
                    // Mode 1 rows come from equipment and modes 2 and 3 from consumables, so the key in
                    // column 6 is looked up in the matching map.
                    gear = (Gear) GameMain.player.equipment.get(bagRows[bagCursor][6]);
                    if (gear.getPrice() > 0) {
                        sellMode = true;
                        sellCount = 1;
                        break;
                    }
                    showNoStock = true;
                    return;
                case 2:
                case 3:
                    gear = (Gear) GameMain.player.consumables.get(bagRows[bagCursor][6]);
                    if (gear.getPrice() > 0) {
                        sellMode = true;
                        sellCount = 1;
                        break;
                    }
                    showNoStock = true;
                    return;
                default:
                    break;
            }
        }

        if (InputManager.isPressed(8192)) {
            setState(0);
        }
    }

    /**
     * Draws the bag frame, four rows each with name, count and icon, the description, the scroll
     * bar, and whichever of the use menu, sell dialog or no-sale notice is open.
     */
    private static void paintBag(Graphics graphics) {
        int cellIndex = 4 + bagMode;
        // The cell for the current mode (4 + bagMode) is given its coordinates only for this
        // paintTab call and is set to -1 right after, so later draws of group 3 see -1.
        Layout.setCellX(
            3,
            cellIndex,
            Layout.getCellX(3, cellIndex)
        );
        Layout.setCellY(
            3,
            cellIndex,
            Layout.getCellY(3, cellIndex)
        );
        paintTab(graphics, 3);
        Layout.setCellX(3, cellIndex, (short) -1);
        Layout.setCellY(3, cellIndex, (short) -1);

        for (int i = 0; i < 4 && bagCount > i + bagScroll; i++) {
            if (i + bagScroll == bagCursor) {
                Layout.drawCursor(
                    graphics,
                    3,
                    22 + i,
                    new short[] {
                        0, 0
                    }
                );
            }

            String itemName = bagRows[i + bagScroll][0];
            Layout.drawText(graphics, itemName, 3, 27 + i * 3, 0, 0, -1, 27);

            String itemInfo = bagRows[i + bagScroll][3];
            // Column 3 is the listed count, which for a worn item already excludes the worn copy.
            Layout.drawText(graphics, itemInfo, 3, 28 + i * 3, 0, 0, -1, 28);

            int iconId = 26 + i * 3;
            int iconIndex = Integer.parseInt(bagRows[i + bagScroll][5]);
            // The row's id (column 5) is used as the icon frame. drawPanel follows immediately
            // because the panel is shared by all rows.
            placeMarker(3, iconId, iconIndex);

            GameMain.drawPanel(graphics, popupEffect);
        }

        if (bagCount > 0) {
            String description = bagRows[bagCursor][1];
            Layout.drawText(
                graphics,
                description,
                3,
                18,
                0x11,
                0,
                -1,
                bagCursor
            );
            paintScrollBar(graphics, 3, 39, bagCount, 4, bagCursor, 3944224);
        }

        if (useMenu) {
            // Same temporary-position pattern for the use menu: the option cell for useMenuIndex
            // is placed just for this paintTab call.
            int subCell = 2 + useMenuIndex;
            Layout.setCellX(9, subCell, Layout.getCellX(9, subCell));
            Layout.setCellY(9, subCell, Layout.getCellY(9, subCell));
            paintTab(graphics, 9);
            Layout.setCellX(9, subCell, (short) -1);
            Layout.setCellY(9, subCell, (short) -1);

            String hpStr = player.attributes[0]
                + "/" + player.attributes[1];
            Layout.drawText(graphics, hpStr, 9, 5, 0x11, 0, -1, 5);

            String rageStr = player.attributes[2]
                + "/" + player.attributes[3];
            Layout.drawText(graphics, rageStr, 9, 6, 0x11, 0, -1, 6);

            // Shows attribute 35 over attribute 15 in the same current/max form as the two pairs
            // above.
            String expStr = player.attributes[35]
                + "/" + player.attributes[15];
            Layout.drawText(graphics, expStr, 9, 7, 0x11, 0, -1, 7);
        }

        if (sellMode) {
            paintTab(graphics, 12);

            Layout.drawText(graphics, "\u51fa\u552e", 12, 6, 0x11, 0, -1, 6);

            int quantity = sellCount;
            String qtyStr = quantity + "";
            Layout.drawText(graphics, qtyStr, 12, 4, 0x11, 0, -1, 4);

            // Uses the same half-price formula as the sale in updateBag, so the shown total
            // matches what is paid.
            int price = (quantity * Integer.parseInt(bagRows[bagCursor][4])) / 2;
            String priceStr = price + "";
            Layout.drawText(graphics, priceStr, 12, 5, 0x11, 0, -1, 5);
        }

        if (showNoStock) {
            Draw.drawMessageBox(graphics, msgNoSell, null, null, 16777215, 0);
        }
    }

    /**
     * A skill counts as not learned while values[4] is 0. updateSkills sets it to 1 on purchase.
     */
    private static void updateSkillNames() {
        skillNames = new String[skills.length];
        for (int i = 0; i < skills.length; i++) {
            skillNames[i] = skills[i].getName()
                + (skills[i].values[4] == 0 ? "(未习得)" : "(已习得)");
        }
    }

    /**
     * Draws the attribute pairs 2/3 and 0/1, up to three skill names starting at skillScroll, the
     * highlighted skill's description and any purchase popup.
     */
    private static void paintSkills(Graphics graphics) {
        paintTab(graphics, 5);

        String rageStr = player.attributes[2]
            + "/" + player.attributes[3];
        Layout.drawText(graphics, rageStr, 5, 14, 0x11, 0xFFFFFF, -1, 14);

        String hpStr = player.attributes[0]
            + "/" + player.attributes[1];
        Layout.drawText(graphics, hpStr, 5, 15, 0x11, 0xFFFFFF, -1, 15);

        for (int i = 0; i < 3 && skills.length > i + skillScroll; i++) {
            if (i + skillScroll == skillCursor) {
                Layout.drawCursor(
                    graphics,
                    5,
                    20 + i,
                    new short[] {
                        0, 0
                    }
                );
            }

            short[] cell = Layout.cellRect(5, 23 + i);
            Rect textRect = new Rect(
                cell[0] - Layout.offsetX,
                cell[1] - Layout.offsetY,
                cell[2],
                cell[3]
            );
            Layout.drawTextRect(
                graphics,
                skillNames[i + skillScroll],
                textRect,
                0xFFFFFF,
                -1,
                i
            );
        }

        String desc = skills[skillCursor].getDesc();
        Layout.drawText(graphics, desc, 5, 17, 0x11, 0xFFFFFF, -1, skillCursor);

        // Resets the clip to a 240 by 320 area before drawing popups so that they are not cut off
        // by clipping left from the text drawing.
        graphics.setClip(0, 0, 240, 320);

        if (confirmBuy) {
            Draw.drawMessageBox(
                graphics,
                msgConfirmBuy,
                "\u786e\u5b9a",
                "\u53d6\u6d88",
                16777215,
                0
            );
        }

        if (showNoMoney) {
            Draw.drawMessageBox(graphics, msgNoMoney, null, null, 16777215, 0);
        }

        if (showBought) {
            Draw.drawMessageBox(graphics, msgBought, null, null, 16777215, 0);
        }
    }

    /**
     * Skill screen input. Notice popups close on any key, the confirm popup learns the skill and
     * charges 1000, and otherwise the cursor moves or a purchase starts.
     */
    private static void updateSkills() {
        if (showNoMoney) {
            if (InputManager.anyPressed()) {
                showNoMoney = false;
            }
            return;
        }

        if (showBought) {
            if (InputManager.anyPressed()) {
                showBought = false;
            }
            return;
        }

        if (confirmBuy) {
            if (InputManager.isPressed(20480)) {
                skills[skillCursor].values[4] = 1;
                confirmBuy = false;
                showBought = true;
                GameMain.player.addMoney(-1000);
                updateSkillNames();
                return;
            }

            if (InputManager.isPressed(8192)) {
                confirmBuy = false;
            }
            return;
        }

        if (InputManager.isPressed(1) && skillCursor > 0) {
            skillCursor--;
            if (skillCursor < skillScroll) {
                skillScroll--;
            }
            Layout.setCursor(skillCursor);
        }

        // Three rows are visible, so a distance of 3 from skillScroll scrolls down by one.
        if (InputManager.isPressed(2) && skillCursor < skills.length - 1) {
            skillCursor++;
            if (skillCursor - skillScroll == 3) {
                skillScroll++;
            }
            Layout.setCursor(skillCursor);
        }

        if (InputManager.isPressed(8192)) {
            if (GameMain.prevState != 15
                && GameMain.prevState != 16
                && GameMain.prevState != 18) {
                setState(0);
            } else {
                GameMain.setScene(16);
            }
        }

        // Confirm does nothing on a skill that is already learned.
        if (InputManager.isPressed(20480) && skills[skillCursor].values[4] == 0) {
            // Shows a popup instead of confirming when money (attributes[14]) is below 1000.
            if (GameMain.player.attributes[14] < 1000) {
                showNoMoney = true;
                return;
            }

            confirmBuy = true;
        }
    }

    /**
     * Draws the settings title, the sound label and the second option, with text colours swapped
     * according to which of the two options is highlighted.
     */
    private static void paintSettings(Graphics graphics) {
        GameMenu.paintTab(graphics, 7);
        Layout.drawText(
            graphics,
            "\u8bbe\u7f6e",
            7,
            3,
            0x11,
            0,
            -1,
            0
        );
        Layout.drawCursor(graphics, 7, 6 + settingsCursor, null);

        int selectedColor;
        int unselectedColor;

        if (settingsCursor == 0) {
            selectedColor = 0xFFFFFF;
            unselectedColor = 0;
        } else {
            selectedColor = 0;
            unselectedColor = 0xFFFFFF;
        }

        String soundLabel;
        if (SoundManager.enabled) {
            soundLabel = "\u97f3\u4e50\u5f00";
        } else {
            soundLabel = "\u97f3\u4e50\u5173";
        }

        Layout.drawText(
            graphics,
            soundLabel,
            7,
            4,
            0x11,
            selectedColor,
            -1,
            0
        );
        Layout.drawText(
            graphics,
            "\u56de\u4e3b\u83dc\u5355",
            7,
            5,
            0x11,
            unselectedColor,
            -1,
            0
        );
    }

    /**
     * Each branch returns, so at most one of up, down or confirm is handled per frame, in that
     * order. Back is handled only when none of them fired.
     */
    private static void updateSettings() {
        if (InputManager.isPressed(1)) {
            settingsCursor--;
            if (settingsCursor < 0) {
                settingsCursor = 1;
            }
            return;
        }

        if (InputManager.isPressed(2)) {
            settingsCursor++;
            if (settingsCursor > 1) {
                settingsCursor = 0;
            }
            return;
        }

        if (InputManager.isPressed(20480)) {
            if (settingsCursor == 0) {
                // Turning sound off clears the flag before setOn. Turning it on sets the flag and
                // starts track 0 with argument -1.
                if (SoundManager.enabled) {
                    SoundManager.enabled = false;
                    SoundManager.setOn(SoundManager.isOn());
                } else {
                    SoundManager.enabled = true;
                    SoundManager.play(0, -1);
                }
            } else if (settingsCursor == 1) {
                GameMain.unloadLevel(true);
                GameMain.setScene(2);
            }
            return;
        }

        if (InputManager.isPressed(8192)) {
            setState(0);
        }
    }

    /**
     * Back switches to scene 4. Up and down clamp tabIndex to 0..5 without wrapping, and only
     * entry 0 does anything on confirm: it opens shop type 1.
     */
    private static void updateServiceMenu() {
        if (InputManager.isPressed(8192)) {
            GameMain.setScene(4);
        }

        if (InputManager.isPressed(1)) {
            tabIndex--;
            if (tabIndex < 0) {
                tabIndex = 0;
            }
        }

        if (InputManager.isPressed(2)) {
            tabIndex++;
            if (tabIndex > 5) {
                tabIndex = 5;
            }
        }

        if (InputManager.isPressed(20480)) {
            switch (tabIndex) {
                case 0:
                    setShopType((byte) 1);
                    setState(11);
                    break;
                default:
                    break;
            }
        }
    }

    private static void paintServices(Graphics graphics) {
        GameMenu.paintTab(graphics, 10);
    }

    /**
     * Must run before setState(11), because enterBuy reads shopType through loadShopRows.
     */
    public static final void setShopType(byte type) {
        shopType = type;
    }

    /**
     * Resets the buy screen and loads rows for the current shopType and buyMode. Set shopType
     * before entering state 11.
     */
    public static final void enterBuy() {
        moneyShort = false;
        buySuccess = false;
        buyTotal = 0;
        buyCount = 0;
        buyDialog = false;
        buyMode = 0;
        itemCursor = 0;
        itemScroll = 0;

        loadShopRows();
    }

    /**
     * Shop input. Popups are handled first, then the quantity dialog, then mode switching, row
     * movement and the keys that open the dialog or leave.
     */
    public static final void updateBuy() {
        if (buySuccess) {
            if (InputManager.anyPressed()) {
                buySuccess = false;
            }
            return;
        }

        if (moneyShort) {
            if (InputManager.isPressed(20480)) {
                moneyShort = false;
            }

            if (InputManager.isPressed(8192)) {
                moneyShort = false;
            }

            if (InputManager.anyPressed()) {
                moneyShort = false;
            }
            return;
        }

        if (buyDialog) {
            if (InputManager.isPressed(4) && buyCount > 1) {
                buyCount--;
            }

            if (InputManager.isPressed(8)) {
                // The quantity has no upper bound; the money check happens only on confirm.
                buyCount++;
            }

            // Recomputed every frame while the dialog is open. Example: price 200, quantity 3,
            // priceRate 80 gives 200 * 3 * 80 / 100 = 480.
            buyTotal = (Integer.parseInt(itemRowsShop[itemCursor][4]) * buyCount * priceRate) / 100;

            if (InputManager.isPressed(20480)) {
                buyDialog = false;
                if (buyTotal > player.attributes[14]) {
                    moneyShort = true;
                } else {
                    buySuccess = true;
                    player.attributes[14] -= buyTotal;

                    switch (buyMode) {
                        case 0:
                            // The same shopItemsArr element is passed once per unit bought.
                            for (int i = 0; i < buyCount; i++) {
                                player.addEquipment(shopItemsArr[itemCursor]);
                            }
                            break;
                        case 1:
                            for (int i = 0; i < buyCount; i++) {
                                player.addConsumable(shopItemsArr[itemCursor]);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            if (InputManager.isPressed(8192)) {
                buyDialog = false;
                buyCount = 0;
                buyTotal = 0;
            }
            return;
        }

        // Switching between equipment and consumables reloads the rows and returns to the top of
        // the list.
        if (InputManager.isPressed(4) || InputManager.isPressed(8)) {
            buyMode = (buyMode == 0 ? 1 : 0);
            loadShopRows();
            itemScroll = 0;
            itemCursor = 0;
        }

        if (InputManager.isPressed(1) && itemCursor > 0) {
            itemCursor--;
            if (itemCursor < itemScroll) {
                itemScroll--;
            }
        }

        if (InputManager.isPressed(2) && itemCursor < itemCount - 1) {
            itemCursor++;
            if (itemCursor - itemScroll == pageSize) {
                itemScroll++;
            }
        }

        // Only shop types 0 and 2 leave to the previous scene on back and open the quantity
        // dialog. Other types only return to state 0.
        if (shopType == 0 || shopType == 2) {
            if (InputManager.isPressed(8192)) {
                setState(0);
                GameMain.setScene(GameMain.prevState);
            }

            if (InputManager.isPressed(20480) && itemCount > 0) {
                buyCount = 1;
                buyDialog = true;
                return;
            }
        } else if (InputManager.isPressed(8192)) {
            setState(0);
        }
    }

    /**
     * Draws the shop: mode highlight, money, up to pageSize rows with name, icon and listed price,
     * the description, the scroll bar, and the quantity dialog and result boxes.
     */
    public static final void paintBuy(Graphics graphics) {
        GameMenu.paintTab(graphics, 11);

        Layout.drawCursor(graphics, 11, buyMode + 10, null);

        Layout.drawCell(graphics, 11, 16);
        Layout.drawCell(graphics, 11, 14);

        int money = player.attributes[14];
        Layout.drawText(
            graphics,
            money + "",
            11,
            28,
            0x11,
            0,
            -1,
            28
        );

        for (int i = 0; i < pageSize && itemCount > i + itemScroll; i++) {
            if (i + itemScroll == itemCursor) {
                Layout.drawCursor(
                    graphics,
                    11,
                    23 + i,
                    new short[] {
                        0, 0
                    }
                );
            }

            Layout.drawText(
                graphics,
                itemRowsShop[i + itemScroll][0],
                11,
                31 + i * 2,
                0,
                0,
                -1,
                37
            );
            placeMarker(
                11,
                30 + i * 2,
                Integer.parseInt(itemRowsShop[i + itemScroll][5])
            );

            GameMain.drawPanel(graphics, popupEffect);

            // The price drawn is the raw column 4 value. priceRate is applied only to the dialog
            // total.
            if (shopType != 1) {
                Layout.drawText(
                    graphics,
                    itemRowsShop[i + itemScroll][4],
                    11,
                    40 + i,
                    0,
                    0,
                    -1,
                    40
                );
            }
        }

        if (itemCount > 0) {
            String description = itemRowsShop[itemCursor][1];
            Layout.drawText(
                graphics,
                description,
                11,
                19,
                0x11,
                0,
                -1,
                itemCursor
            );
            paintScrollBar(graphics, 11, 29, itemCount, pageSize, itemCursor, 3944224);
        }

        if (buyDialog) {
            // For other shop types, the dialog prints to standard output instead of drawing.
            if (shopType == 0 || shopType == 2) {
                GameMenu.paintTab(graphics, 12);

                String itemName = itemRowsShop[itemCursor][0];
                Layout.drawText(graphics, itemName, 12, 6, 0x11, 0, -1, 6);

                int quantity = buyCount;
                Layout.drawText(
                    graphics,
                    quantity + "",
                    12,
                    4,
                    0x11,
                    0,
                    -1,
                    4
                );

                Layout.drawText(
                    graphics,
                    buyTotal + "",
                    12,
                    5,
                    0x11,
                    0,
                    -1,
                    5
                );
            } else {
                System.out.println("短代商店");
            }
        }

        if (buySuccess) {
            GameMenu.paintTab(graphics, 8);
            Layout.drawText(
                graphics,
                buyMsgs[0],
                8,
                2,
                0x11,
                0,
                -1,
                skillCursor
            );
        }

        if (moneyShort) {
            Draw.drawMessageBox(
                graphics,
                "金钱不足",
                "\u786e\u5b9a",
                "\u8fd4\u56de",
                16777215,
                -1
            );
            // These assignments and the requestPurchase call run every time this method paints
            // while moneyShort is set.
            returnFlag = true;
            lastMenu = GameMain.prevState;
            MenuManager.requestPurchase((byte) 3, false);
        }
    }

    /**
     * Rebuilds the shop rows for the current shopType and buyMode and sets priceRate from the shop
     * type. Column 6 holds getKey because shop items do not come from a player map. Columns 3 and
     * 10 both hold values[2].
     */
    public static final void loadShopRows() {
        shopItemsArr = Gear.forShop(shopType, (byte) buyMode);
        priceRate = Gear.priceRate(shopType);
        itemCount = shopItemsArr.length;

        Vector rows = new Vector();
        for (int i = 0; i < shopItemsArr.length; i++) {
            Gear gear = shopItemsArr[i];
            Vector row = new Vector();
            row.addElement(gear.getName());
            row.addElement(gear.getDesc());
            row.addElement(gear.getSub());
            row.addElement(String.valueOf(gear.values[2]));
            row.addElement(String.valueOf(gear.getPrice()));
            row.addElement(String.valueOf(gear.getId()));
            row.addElement(String.valueOf(gear.getKey()));
            row.addElement(String.valueOf(gear.getPower()));
            row.addElement(String.valueOf(gear.getKind()));
            row.addElement(String.valueOf(gear.getStat(2)));
            row.addElement(String.valueOf(gear.values[2]));
            rows.addElement(row);
        }

        itemRowsShop = toStringRows(rows);
    }
}
