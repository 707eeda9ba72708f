/*
 * The data tool. It writes the game's data files to src/main/resources/bin and its placeholder
 * images to src/main/resources/img from the readable tables below; the files it writes are
 * committed. Run it by hand from the project's top folder after changing a table:
 *
 *     java -Dfile.encoding=UTF-8 tools/DataTool.java
 *
 * Shorts and ints are big-endian, strings are written by DataOutput.writeUTF. The files:
 *
 * help_about.bin  int n, n help texts; int n, n about texts ('|' breaks a line)
 * Sound.bin       4 clips, each int length and a MIDI file (silent placeholders)
 * switch          one byte; 57 would turn the emulator check off, this tool writes 0
 * global.bin      short animations, short images, short levels and per level short n and n
 *                 animation ids; short n text styles as (short colour index, short font size);
 *                 short portrait animation; short item icon animation; UTF the file holding it
 * actors.bin      short n, the actor class of each class slot (1 player, 2 monster, 3 person,
 *                 7 place that starts its event when touched)
 * texts.bin       short n questions, each UTF question, short n signs, byte options, UTFs
 * script.bin      short variables, a type byte each (2: cleared on level entry); short flags;
 *                 short tasks; title and text of each task
 * animation.bin   short n image names (UTF); short n animations, each short image, short frame
 *                 width and height, short anchor x and y, byte n actions, each byte n frames
 * item.bin        short n items, each short key (bit 0x1000: consumable or material), UTF name,
 *                 description, subtitle, short icon, byte kind (0 weapon, 1 armour, 4 ornament;
 *                 consumables 0 usable, 4 material; 9 skill), short price, short power (level
 *                 to equip, or strength), byte top forge level, byte material, byte shop types
 *                 (bit n: sold in shop type n), byte start count, byte n stats as (byte index,
 *                 short value)
 * layout.bin      byte pages; per page byte cells, each short x, y, w, h, byte kind (0 frame,
 *                 1 filled box, 2 label), int colour, boolean hidden, UTF label for kind 2
 * map.bin         byte levels; per level short columns, short rows, the ground and the object
 *                 layer as a byte per tile, row by row (an object tile blocks walking)
 * level<n>.bin    short actors, short total record length, each record short n and n shorts
 *                 (fields in unnamed.Actor); short scenes, each short frames, short n actor ids,
 *                 and per actor short n and a track of (frames, dx, dy, facing or -1) bytes
 * scene<n>.bin    short events and short scripts, each short n commands, each byte length and
 *                 the command bytes (codes in unnamed.SceneManager); short texts, each UTF and
 *                 short n signs as (position, kind, argument)
 *
 * Text markup, turned into signs: '^' new line, '{n' style n, '}' back to style 0, '@n' the
 * speaker plays action n - 1.
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class DataTool {
    static final String BIN = "src/main/resources/bin/";
    static final String IMG = "src/main/resources/img/";

    // item keys
    static final int SWORD = 2, BRONZE_SWORD = 3, ARMOUR = 5, JADE = 7;
    static final int POTION = 0x1001, SCROLL = 0x1002, TIGER_STONE = 0x1000, TOKEN = 0x1003;

    // command codes, as in unnamed.SceneManager
    static final int END = 0, TEXT = 1, CHOICE = 2, IF = 3, SET = 4, FIELD = 5, PAN = 6, SCENE = 7,
            SCREEN = 8, MENU = 9, MESSAGE = 10, TIMER = 11, TILE = 12, LEVEL = 13, SCRIPT = 14;
    static final int VAR = 0, FLAG = 1, TASK = 2, RESULT = 3;
    static final int MOVE = 1, FACE = 2, ACTION = 3, WAIT = 4;

    /**
     * layout() fills the static pages list without clearing it, so it runs once per process.
     */
    public static void main(String[] args) throws IOException {
        new File(BIN).mkdirs();
        new File(IMG).mkdirs();
        helpAbout();
        sound();
        write("switch", new byte[]{0});
        global();
        items();
        layout();
        maps();
        levels();
        images();
    }

    // ---- helpers

    static ByteArrayOutputStream bytes;
    static DataOutputStream out;

    /**
     * Replaces the shared stream; anything written since the last finish is dropped.
     */
    static void begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(BIN + name)) {
            f.write(data);
        }
    }

    /**
     * Writes everything since begin() to bin/, replacing an older file of that name.
     */
    static void finish(String name) throws IOException {
        out.flush();
        write(name, bytes.toByteArray());
    }

    /** Plain text of a marked-up text, with its signs as (position, kind, argument). */
    static Object[] markup(String text) {
        StringBuilder plain = new StringBuilder();
        List<Short> signs = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int kind = c == '^' ? 0 : c == '@' ? 1 : c == '{' ? 2 : c == '}' ? 3 : -1;
            if (kind < 0) {
                plain.append(c);
                continue;
            }
            // The argument is one character minus '0', so it runs only 0 to 9. An '@' or '{' as
            // the last character throws StringIndexOutOfBoundsException.
            int arg = kind == 1 || kind == 2 ? text.charAt(++i) - '0' : 0;
            signs.add((short) plain.length());
            signs.add((short) kind);
            signs.add((short) arg);
        }
        short[] s = new short[signs.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = signs.get(i);
        }
        return new Object[]{plain.toString(), s};
    }

    static void writeMarkedUp(String text) throws IOException {
        Object[] m = markup(text);
        out.writeUTF((String) m[0]);
        short[] signs = (short[]) m[1];
        // The count is of shorts, three per sign, not of signs.
        out.writeShort(signs.length);
        for (short s : signs) {
            out.writeShort(s);
        }
    }

    static void shorts(int... values) throws IOException {
        out.writeShort(values.length);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    // ---- front end

    static void helpAbout() throws IOException {
        begin();
        out.writeInt(1);
        out.writeUTF("操作说明|方向键：行走，选择|确定键：对话，攻击，确认|左软键：人物菜单，确认"
                + "|右软键：游戏菜单，返回|#键：打开商店|5键：修炼时加点|人物菜单：|属性：分配属性点"
                + "|装备：更换武器和护甲|道具：使用和出售|打造：用虎石强化武器|任务：查看任务"
                + "|打倒怪物获得经验和金钱，|经验足够时等级提升。|在老者处可以买卖、修炼和学习技能。"
                + "|进入新地图时自动存档。");
        out.writeInt(1);
        out.writeUTF("关于|一个手机角色扮演游戏。|画面：占位图|音乐：静音占位|感谢游玩！");
        finish("help_about.bin");
    }

    static void sound() throws IOException {
        // This is a minimal standard MIDI file: a header of length 6, format 0, one track and 96
        // ticks per quarter note. The 4-byte track holds only delta 0 and end of track (FF 2F 00),
        // so it plays nothing.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        begin();
        for (int i = 0; i < 4; i++) {
            out.writeInt(midi.length);
            out.write(midi);
        }
        finish("Sound.bin");
    }

    // ---- global tables

    static final String[] IMAGES = {"hero", "monster", "npc", "portal", "portraits", "icons", "messenger"};
    static final int HERO = 0, MONSTER = 1, NPC = 2, PORTAL = 3, PORTRAITS = 4, ICONS = 5, MESSENGER = 6;

    static void global() throws IOException {
        begin();
        // This must equal the number of animations written to animation.bin.
        out.writeShort(7);
        out.writeShort(IMAGES.length);
        out.writeShort(2);
        // Image constants serve as animation ids because animation.bin writes one animation per
        // image, in the same order.
        shorts(HERO, MONSTER, NPC, PORTAL, PORTRAITS);
        shorts(HERO, NPC, PORTAL, PORTRAITS, MESSENGER);
        out.writeShort(4);
        // Four text styles as (colour index, font size): (0, 0), (1, 0), (3, 1), (2, 0). Markup
        // '{n' picks style n.
        for (int v : new int[]{0, 0, 1, 0, 3, 1, 2, 0}) {
            out.writeShort(v);
        }
        out.writeShort(PORTRAITS);
        out.writeShort(ICONS);
        out.writeUTF("/bin/animation.bin");
        finish("global.bin");

        begin();
        // Class slot 0 is class 1 (player), 1 monster, 2 person and 3 place. An actor record's
        // first field names the slot.
        shorts(1, 2, 3, 7);
        finish("actors.bin");

        begin();
        // Question 0's seven options belong to the old man's menu: results 0 to 5 branch and 6
        // leaves. In question 1, result 0 accepts.
        out.writeShort(2);
        writeMarkedUp("{1老者}：你想做什么？");
        option("购买物品", "修炼", "学习技能", "设置", "服务", "消费中心", "离开");
        writeMarkedUp("你愿意^帮老者找回宝箱吗？");
        option("接受", "拒绝");
        finish("texts.bin");

        begin();
        out.writeShort(64);
        // One type byte per variable; only variable 20 is type 2, cleared on level entry.
        byte[] types = new byte[64];
        types[20] = 2;
        out.write(types);
        out.writeShort(32);
        out.writeShort(2);
        out.writeUTF("寻找宝箱");
        out.writeUTF("老者的宝箱落在了东边的草地上，找到它后回去交给老者。");
        out.writeUTF("赶往山顶");
        out.writeUTF("在限定时间内赶到山寨北边的山顶。");
        finish("script.bin");

        begin();
        out.writeShort(IMAGES.length);
        for (String name : IMAGES) {
            out.writeUTF(name);
        }
        // Seven animations, one per IMAGES entry in order, so each animation's index equals its
        // image's.
        out.writeShort(7);
        for (int image : new int[]{HERO, MONSTER, NPC, PORTAL}) {
            actorAnimation(image);
        }
        // These have no actions. Their images hold two 48x48 portraits and eight 16x16 icons,
        // enough for item icons 0 to 7.
        animation(PORTRAITS, 48, 48, 24, 48, new byte[0][]);
        animation(ICONS, 16, 16, 8, 8, new byte[0][]);
        actorAnimation(MESSENGER);
        finish("animation.bin");
    }

    static void option(String... options) throws IOException {
        out.writeByte(options.length);
        for (String o : options) {
            out.writeUTF(o);
        }
    }

    /** 12 frames of 16x24: actions idle, walk and attack, each for down, up, left, right. */
    static void actorAnimation(int image) throws IOException {
        // Action a is idle (0..3), walk (4..7) or attack (8..11) for facing a % 4. The 64x72 image
        // gives frames 0..11 in four columns and three rows. Walking alternates f and 4 + f, and
        // attack holds 8 + f for three entries. Anchor (8, 24) is the feet, matching the actor
        // box.
        byte[][] actions = new byte[12][];
        for (int f = 0; f < 4; f++) {
            actions[f] = new byte[]{(byte) f};
            actions[4 + f] = new byte[]{(byte) f, (byte) (4 + f)};
            actions[8 + f] = new byte[]{(byte) (8 + f), (byte) (8 + f), (byte) (8 + f)};
        }
        animation(image, 16, 24, 8, 24, actions);
    }

    static void animation(int image, int w, int h, int ax, int ay, byte[][] actions) throws IOException {
        out.writeShort(image);
        out.writeShort(w);
        out.writeShort(h);
        out.writeShort(ax);
        out.writeShort(ay);
        out.writeByte(actions.length);
        for (byte[] a : actions) {
            out.writeByte(a.length);
            out.write(a);
        }
    }

    // ---- items

    static void items() throws IOException {
        begin();
        // This must equal the number of item calls below.
        out.writeShort(12);
        item(SWORD, "铁剑", "普通的铁剑，可以打造。", "攻击+8", 0, 0, 300, 1, 5, 0, 0b001, 1, 4, 8);
        // After the texts come icon, kind, price, power, top forge level, material, shop bits,
        // start count, then (stat index, value) pairs. Power 3 is the level to equip that the text
        // names.
        item(BRONZE_SWORD, "青铜剑", "锋利的青铜剑，三级可用。", "攻击+15", 1, 0, 800, 3, 5, 0, 0b001, 0, 4, 15);
        // 0b011 sells the armour in shop types 0 and 1.
        item(ARMOUR, "皮甲", "结实的皮甲。", "防御+5 生命+20", 2, 1, 200, 1, 0, 0, 0b011, 1, 5, 5, 1, 20);
        item(JADE, "玉佩", "带在身上的玉佩。", "怒气+10 防御+1", 3, 4, 400, 1, 0, 0, 0b001, 0, 3, 10, 5, 1);
        item(POTION, "金创药", "恢复50点生命。", "生命+50", 4, 0, 50, 50, 0, 0, 0b111, 3, 0, 50);
        item(SCROLL, "回城卷轴", "立即回到山寨。", "传送", 5, 0, 100, 0, 0, 0, 0b101, 1);
        item(TIGER_STONE, "虎石", "打造武器用的宝石。", "材料", 6, 4, 60, 0, 0, 0, 0b111, 2);
        // With price 0 and no shop bits, the token is never on sale.
        item(TOKEN, "山寨令牌", "山寨的信物，不能出售。", "信物", 6, 4, 0, 0, 0, 0, 0, 1);
        item(20, "疾风斩", "快速的连续斩击。", "技能", 7, 9, 1000, 0, 0, 0, 0, 0);
        item(21, "破甲击", "击破敌人的护甲。", "技能", 7, 9, 1000, 0, 0, 0, 0, 0);
        item(22, "回春术", "慢慢恢复生命。", "技能", 7, 9, 1000, 0, 0, 0, 0, 0);
        item(23, "金钟罩", "刀枪不入的护体功夫。", "技能", 7, 9, 1000, 0, 0, 0, 0, 0);
        finish("item.bin");
    }

    static void item(int key, String name, String desc, String sub, int icon, int kind, int price,
                     int power, int top, int material, int shops, int start, int... stats) throws IOException {
        out.writeShort(key);
        out.writeUTF(name);
        out.writeUTF(desc);
        out.writeUTF(sub);
        out.writeShort(icon);
        out.writeByte(kind);
        out.writeShort(price);
        out.writeShort(power);
        out.writeByte(top);
        out.writeByte(material);
        out.writeByte(shops);
        out.writeByte(start);
        // Stats must come in pairs; an odd count makes stats[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        out.writeByte(stats.length / 2);
        for (int i = 0; i < stats.length; i += 2) {
            out.writeByte(stats[i]);
            out.writeShort(stats[i + 1]);
        }
    }

    // ---- the character menu's layout

    static final int DARK = 0x203048, LIGHT = 0xE8DCB8, LINE = 0x806040, WHITE = 0xFFFFFF, BLACK = 0;
    static TreeMap<Integer, Object[]> page;
    static List<TreeMap<Integer, Object[]>> pages = new ArrayList<>();

    /**
     * Every full page starts with cell 0, a 240x320 filled background, and cell 1, the title,
     * white on DARK and black otherwise. A cell's number is its position in the written page.
     */
    static void page(int background, String title) {
        page = new TreeMap<>();
        pages.add(page);
        cell(0, 0, 0, 240, 320, 1, background);
        label(1, 0, 4, 240, 20, title, background == DARK ? WHITE : BLACK);
    }

    static void cell(int i, int x, int y, int w, int h, int kind, int color) {
        page.put(i, new Object[]{x, y, w, h, kind, color, false, null});
    }

    static void label(int i, int x, int y, int w, int h, String text, int color) {
        page.put(i, new Object[]{x, y, w, h, 2, color, false, text});
    }

    static void hidden(int i, int x, int y, int w, int h, int color) {
        page.put(i, new Object[]{x, y, w, h, 0, color, true, null});
    }

    static void frame(int i, int x, int y, int w, int h) {
        cell(i, x, y, w, h, 0, LINE);
    }

    static void layout() throws IOException {
        // 0 the root: five tabs
        page(DARK, "人物菜单");
        for (int i = 0; i < 5; i++) {
            // Tabs are cells 7 to 11, 45 pixels apart: y 50, 95, ..., 230.
            cell(7 + i, 40, 50 + 45 * i, 160, 30, 0, WHITE);
        }
        // 1 attributes: rows of label and value; 10..13 choose HP, rage, attack, defence
        page(LIGHT, "属性");
        String[] names = {"等级", "经验", "生命", "怒气", "攻击", "防御", "金钱", "点数"};
        int[] values = {14, 15, 23, 20, 16, 17, 18, 21};
        for (int r = 0; r < 8; r++) {
            label(2 + r, 10, 36 + 30 * r, 70, 26, names[r], BLACK);
            frame(values[r], 96, 36 + 30 * r, 128, 26);
        }
        for (int r = 0; r < 4; r++) {
            // Frames 10..13 sit 2 pixels outside the value frames of rows 2..5. For example, row
            // 2's value is at y 96, and its choice frame at 94 is 4 pixels taller and wider.
            frame(10 + r, 94, 94 + 30 * r, 132, 30);
        }
        frame(19, 4, 30, 232, 248);
        label(22, 0, 284, 240, 16, "上下选择 确定加点", BLACK);
        frame(24, 4, 280, 232, 24);
        // 2 equipment: slot rows 24..26 (slot name 27+3i, item 29+3i), stats 18..21, marks 38..41
        page(LIGHT, "装备");
        for (int i = 0; i < 3; i++) {
            frame(24 + i, 10, 30 + 30 * i, 170, 28);
            cell(27 + 3 * i, 12, 34 + 30 * i, 44, 22, 0, LIGHT);
            cell(29 + 3 * i, 62, 34 + 30 * i, 116, 22, 0, LIGHT);
        }
        frame(36, 186, 30, 8, 88);
        String[] stats = {"防御", "攻击", "怒气上限", "生命上限"};
        for (int r = 0; r < 4; r++) {
            // Numbers 2..5 are reused here; each page has its own numbering.
            label(2 + r, 10, 130 + 28 * r, 90, 24, stats[r], BLACK);
            frame(18 + r, 104, 130 + 28 * r, 80, 24);
            frame(38 + r, 190, 130 + 28 * r, 40, 24);
        }
        frame(23, 10, 250, 220, 60);
        // 3 items: modes 0..2 (marks 4..6), rows 22..25 (icon 26+3i, name 27+3i, count 28+3i)
        page(LIGHT, "道具");
        String[] modes = {"道具", "装备", "材料"};
        for (int m = 0; m < 3; m++) {
            label(7 + m, 10 + 76 * m, 26, 70, 22, modes[m], BLACK);
            hidden(4 + m, 10 + 76 * m, 26, 70, 22, 0xC00000);
        }
        for (int i = 0; i < 4; i++) {
            frame(22 + i, 10, 54 + 40 * i, 196, 36);
            cell(26 + 3 * i, 12, 56 + 40 * i, 32, 32, 0, LIGHT);
            cell(27 + 3 * i, 48, 62 + 40 * i, 110, 22, 0, LIGHT);
            cell(28 + 3 * i, 160, 62 + 40 * i, 44, 22, 0, LIGHT);
        }
        frame(39, 212, 54, 8, 156);
        frame(18, 10, 220, 220, 60);
        label(19, 0, 290, 240, 20, "左右切换 确定使用或出售", BLACK);
        // 4 forge: icon 15, name 12, cost and chance 20, gain 16
        page(LIGHT, "武器打造");
        frame(15, 20, 40, 36, 36);
        frame(12, 64, 48, 160, 22);
        frame(20, 10, 90, 220, 50);
        frame(16, 10, 150, 220, 24);
        label(2, 0, 200, 240, 20, "左右选择武器 确定打造", BLACK);
        // 5 skills to learn: rage 14, HP 15, rows 20.. with names 23.., text 17
        page(DARK, "学习技能");
        label(2, 10, 30, 60, 20, "怒气", WHITE);
        frame(14, 70, 30, 160, 20);
        label(3, 10, 54, 60, 20, "生命", WHITE);
        frame(15, 70, 54, 160, 20);
        for (int i = 0; i < 3; i++) {
            frame(20 + i, 10, 90 + 30 * i, 220, 28);
            cell(23 + i, 14, 94 + 30 * i, 212, 22, 0, DARK);
        }
        frame(17, 10, 190, 220, 90);
        // 6 tasks: rows 0..3 are text cells 21..18 and marks 17, 14, 15, 16; text 12
        page(LIGHT, "任务");
        int[] marks = {17, 14, 15, 16};
        for (int r = 0; r < 4; r++) {
            frame(marks[r], 10, 30 + 30 * r, 220, 28);
            cell(21 - r, 14, 34 + 30 * r, 212, 22, 0, LIGHT);
        }
        frame(12, 10, 160, 220, 120);
        // 7 settings: title 3, music 4, main menu 5, marks 6 and 7
        page(LIGHT, "");
        frame(3, 60, 40, 120, 24);
        frame(6, 50, 100, 140, 28);
        frame(7, 50, 140, 140, 28);
        cell(4, 54, 104, 132, 22, 0, LIGHT);
        cell(5, 54, 144, 132, 22, 0, LIGHT);
        // 8 bought: text 2
        pages.add(page = new TreeMap<>());
        cell(0, 50, 130, 140, 50, 1, LIGHT);
        frame(1, 50, 130, 140, 50);
        cell(2, 54, 144, 132, 22, 0, LIGHT);
        // 9 use or sell: marks 2 and 3 (shown for the choice), HP 5, rage 6, exp 7
        pages.add(page = new TreeMap<>());
        cell(0, 50, 90, 140, 150, 1, LIGHT);
        label(1, 50, 96, 140, 24, "使用", BLACK);
        hidden(2, 54, 96, 132, 24, 0xC00000);
        hidden(3, 54, 124, 132, 24, 0xC00000);
        label(4, 50, 124, 140, 24, "出售", BLACK);
        cell(5, 54, 160, 132, 22, 0, LIGHT);
        cell(6, 54, 184, 132, 22, 0, LIGHT);
        cell(7, 54, 208, 132, 22, 0, LIGHT);
        // 10 services
        page(DARK, "服务");
        String[] services = {"商店", "转世重生", "充值中心", "等级上限", "快速升级", "双倍经验"};
        for (int i = 0; i < 6; i++) {
            label(2 + i, 40, 40 + 36 * i, 160, 30, services[i], WHITE);
        }
        // 11 buy list: lists 10 and 11 (names 14 and 16), money 28, rows 23..27 (icon 30+2i,
        // name 31+2i, price 40+i), text 19, bar 29
        page(LIGHT, "商店");
        frame(10, 10, 28, 80, 22);
        frame(11, 100, 28, 80, 22);
        label(14, 10, 28, 80, 22, "装备", BLACK);
        label(16, 100, 28, 80, 22, "道具", BLACK);
        label(12, 150, 54, 40, 20, "金钱", BLACK);
        cell(28, 190, 54, 46, 20, 0, LIGHT);
        for (int i = 0; i < 5; i++) {
            frame(23 + i, 10, 78 + 30 * i, 198, 28);
            cell(30 + 2 * i, 12, 80 + 30 * i, 24, 24, 0, LIGHT);
            cell(31 + 2 * i, 40, 82 + 30 * i, 110, 22, 0, LIGHT);
            cell(40 + i, 152, 82 + 30 * i, 54, 22, 0, LIGHT);
        }
        frame(29, 214, 78, 8, 148);
        frame(19, 10, 232, 220, 50);
        label(13, 0, 290, 240, 20, "左右切换 确定购买", BLACK);
        // 12 count: name 6, count 4, price 5
        pages.add(page = new TreeMap<>());
        cell(0, 40, 110, 160, 100, 1, LIGHT);
        frame(1, 40, 110, 160, 100);
        label(2, 44, 140, 50, 22, "数量", BLACK);
        label(3, 44, 166, 50, 22, "总价", BLACK);
        cell(4, 100, 140, 90, 22, 0, LIGHT);
        cell(5, 100, 166, 90, 22, 0, LIGHT);
        cell(6, 44, 114, 152, 22, 0, LIGHT);

        begin();
        out.writeByte(pages.size());
        for (TreeMap<Integer, Object[]> p : pages) {
            // A page is written as its highest number + 1 cells, the count in one byte, so numbers
            // stay below 256. Missing numbers become hidden zero-sized cells; for example, the
            // root page writes 12 cells, 2 to 6 of them fillers.
            int count = p.lastKey() + 1;
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                Object[] c = p.getOrDefault(i, new Object[]{0, 0, 0, 0, 0, 0, true, null});
                for (int f = 0; f < 4; f++) {
                    out.writeShort((Integer) c[f]);
                }
                out.writeByte((Integer) c[4]);
                out.writeInt((Integer) c[5]);
                out.writeBoolean((Boolean) c[6]);
                // Only labels carry text; other kinds end after the hidden flag.
                if ((Integer) c[4] == 2) {
                    out.writeUTF((String) c[7]);
                }
            }
        }
        finish("layout.bin");
    }

    // ---- maps: ground 0 grass, 1 path; objects 3 wall, 4 tree, 5 rock

    static byte[][] level0Map() {
        // With 16-pixel tiles, the map is 480x640 pixels. The hero's start at 240, 580 falls in
        // column 15, row 36, on the path.
        int cols = 30, rows = 40;
        byte[][] m = new byte[2][cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean edge = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
                m[0][r * cols + c] = (byte) (c >= 14 && c <= 15 ? 1 : 0);
                m[1][r * cols + c] = (byte) (edge ? 3 : 0);
            }
        }
        for (int c = 3; c < 10; c++) {
            m[1][20 * cols + c] = 4;
        }
        m[1][10 * cols + 20] = 5;
        return m;
    }

    /**
     * The wall across row 30 has rocks at columns 9 and 10; the guard's TILE commands clear these
     * to open the way north. The hero enters at 160, 720: column 10, row 45, on the path.
     */
    static byte[][] level1Map() {
        int cols = 20, rows = 50;
        byte[][] m = new byte[2][cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean edge = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
                m[0][r * cols + c] = (byte) (c == 10 ? 1 : 0);
                m[1][r * cols + c] = (byte) (edge || r == 30 ? 3 : 0);
            }
        }
        m[1][30 * cols + 9] = 5;
        m[1][30 * cols + 10] = 5;
        return m;
    }

    static void maps() throws IOException {
        begin();
        // 2 must match the mapLevel calls, and each call's columns and rows must match its arrays.
        out.writeByte(2);
        mapLevel(30, 40, level0Map());
        mapLevel(20, 50, level1Map());
        finish("map.bin");
    }

    static void mapLevel(int cols, int rows, byte[][] m) throws IOException {
        out.writeShort(cols);
        out.writeShort(rows);
        // Ground layer, then object layer, cols * rows bytes each, with no length prefix.
        out.write(m[0]);
        out.write(m[1]);
    }

    // ---- levels: actors, scenes, events, scripts, texts

    static final int SOLID = 1, HIDDEN = 2, ALWAYS = 4, VISIBLE = 8, KEEP = 0x10, RETURNS = 0x40;
    static List<short[]> actors;

    /** An actor record; the fields are those of unnamed.Actor. */
    static void actor(int slot, int anim, int flags, int facing, int event, int x, int y, int hp,
                      int attack, int defence, int exp, int money) {
        // 17 shorts: slot, animation, flags, facing, event, HP, attack, 0, x, y, then the box x -
        // 8, y - 24 to x + 7, y (the 16x24 frame around its anchor), defence, exp, money. Values
        // above 32767 wrap in the cast.
        actors.add(new short[]{(short) slot, (short) anim, (short) flags, (short) facing, (short) event,
                (short) hp, (short) attack, 0, (short) x, (short) y, (short) (x - 8), (short) (y - 24),
                (short) (x + 7), (short) y, (short) defence, (short) exp, (short) money});
    }

    static List<List<byte[]>> events;
    static List<byte[]> event;
    static List<Object[]> jumps;

    static void newEvent() {
        event = new ArrayList<>();
        events.add(event);
        jumps = new ArrayList<>();
    }

    /**
     * Each value is cast to a byte, so anything over 255 must be split with hi() first.
     */
    static void cmd(int... b) {
        byte[] c = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            c[i] = (byte) b[i];
        }
        event.add(c);
    }

    /**
     * The cast in cmd keeps the low byte. For example, 420 goes out as 1 and 164 (1 * 256 + 164),
     * and -1 as 0xFF, 0xFF.
     */
    static int hi(int v) {
        return v >> 8;
    }

    static void text(int id, int actor, int mode, int side, int portrait) {
        // Text id and actor take two bytes each, then mode, side and portrait.
        cmd(TEXT, hi(id), id, hi(actor), actor, mode, side, portrait);
    }

    /** Skips to a label unless the table entry equals the value. */
    static void unless(int table, int index, int value, String label) {
        // label() later fills the IF's last byte with the number of commands to skip.
        jumps.add(new Object[]{event.size(), label});
        cmd(IF, table, hi(index), index, hi(value), value, 0);
    }

    static void label(String name) {
        for (Object[] j : jumps) {
            if (j[1].equals(name)) {
                int at = (Integer) j[0];
                // Example: an IF at 0 whose label comes at size 4 skips 3 commands. Labels resolve
                // only jumps made earlier in the same event; a jump whose label never comes keeps
                // 0.
                event.get(at)[6] = (byte) (event.size() - at - 1);
            }
        }
    }

    static void set(int table, int index, int value) {
        cmd(SET, table, hi(index), index, hi(value), value);
    }

    static void levelFile(int n, int[][] scenes) throws IOException {
        begin();
        out.writeShort(actors.size());
        // Counts 17 shorts per record, not the count short written before each record.
        out.writeShort(actors.size() * 17);
        for (short[] a : actors) {
            out.writeShort(a.length);
            for (short v : a) {
                out.writeShort(v);
            }
        }
        out.writeShort(scenes.length);
        for (int[] s : scenes) {
            // frames, actor, then the track's bytes
            out.writeShort(s[0]);
            // One actor per scene: shorts() writes the count 1 and the id.
            shorts(s[1]);
            // Track bytes come four to a step: frames, dx, dy and facing (or -1).
            out.writeShort(s.length - 2);
            for (int i = 2; i < s.length; i++) {
                out.writeByte(s[i]);
            }
        }
        finish("level" + n + ".bin");
    }

    static void sceneFile(int n, byte[][][] scripts, String... texts) throws IOException {
        begin();
        out.writeShort(events.size());
        for (List<byte[]> e : events) {
            out.writeShort(e.size());
            for (byte[] c : e) {
                out.writeByte(c.length);
                out.write(c);
            }
        }
        out.writeShort(scripts.length);
        for (byte[][] s : scripts) {
            out.writeShort(s.length);
            for (byte[] c : s) {
                out.writeByte(c.length);
                out.write(c);
            }
        }
        out.writeShort(texts.length);
        for (String t : texts) {
            writeMarkedUp(t);
        }
        finish("scene" + n + ".bin");
    }

    static void levels() throws IOException {
        // level 0: 0 hero, 1 the old man, 2 and 3 monsters (3 comes back), 4 portal, 5 chest
        actors = new ArrayList<>();
        actor(0, HERO, ALWAYS | VISIBLE, 1, -1, 240, 580, 0, 0, 0, 0, 0);
        actor(2, NPC, SOLID | VISIBLE | KEEP, 0, 0, 200, 480, 0, 0, 0, 0, 0);
        actor(1, MONSTER, VISIBLE | KEEP, 0, -1, 120, 240, 30, 12, 2, 60, 40);
        actor(1, MONSTER, VISIBLE | KEEP | RETURNS, 0, -1, 360, 220, 24, 10, 1, 50, 30);
        actor(3, PORTAL, VISIBLE, 0, 1, 240, 60, 0, 0, 0, 0, 0);
        actor(3, PORTAL, VISIBLE | KEEP, 0, 2, 420, 400, 0, 0, 0, 0, 0);
        levelFile(0, new int[0][]);

        events = new ArrayList<>();
        // event 0: the old man
        newEvent();
        // Task 0 runs 0 offered, 1 accepted, 99 chest found, 100 rewarded. At 99 the old man gives
        // text 0 and closes the task.
        unless(TASK, 0, 99, "offer");
        text(0, 1, 0, 0, 0);
        set(TASK, 0, 100);
        cmd(END);
        label("offer");
        // Only a task still at 0 gets the offer; any other value goes straight to the menu.
        unless(TASK, 0, 0, "menu");
        text(1, 1, 0, 0, 0);
        cmd(CHOICE, 1);
        // Result 0 of question 1 is Accept; Refuse skips to the menu.
        unless(RESULT, 1, 0, "menu");
        set(TASK, 0, 1);
        cmd(PAN, hi(420), 420, hi(380), 380, hi(1280), 1280);
        cmd(PAN, 0xFF, 0xFF, 0, 0, hi(1280), 1280);
        text(2, 1, 1, 0, -1);
        label("menu");
        text(3, 1, 2, 0, -1);
        cmd(CHOICE, 0);
        // Branch i answers option i of question 0. Option 6, Leave, matches none and falls through
        // to text 4.
        int[][] branches = {{MENU, 11, 2}, {SCREEN, 30}, {MENU, 5, 0}, {MENU, 7, 0}, {MENU, 10, 0},
                {SCREEN, 26}};
        for (int i = 0; i < branches.length; i++) {
            unless(RESULT, 0, i, "not" + i);
            cmd(branches[i]);
            cmd(END);
            label("not" + i);
        }
        text(4, -1, 3, 1, 1);
        cmd(END);
        // event 1: the portal, the event going on in level 1 with its text 3
        newEvent();
        cmd(LEVEL, 1, hi(160), 160, hi(720), 720, 1, 1);
        text(3, -1, 1, 0, -1);
        cmd(END);
        // event 2: the chest
        newEvent();
        // Only with task 0 at 1 does the chest give text 5 and set the task to 99; at any other
        // value it does nothing.
        unless(TASK, 0, 1, "done");
        text(5, -1, 1, 0, -1);
        set(TASK, 0, 99);
        cmd(FIELD, 0, 5, 2, 0, HIDDEN);
        label("done");
        cmd(END);
        // The text ids used above index these: 0 reward, 1 offer, 2 pointing, 3 menu, 4 farewell,
        // 5 chest found.
        sceneFile(0, new byte[0][][],
                "{1老者}：你找回了宝箱！^多谢少侠，@3这是一点心意。",
                "{1老者}：少侠留步！^我的宝箱@3落在东边的草地上了，那是祖上传下来的，劳烦少侠帮我找一找。",
                "{2老者}：宝箱就在那边。}",
                "{1老者}：少侠还有什么事？^小老儿这里有些药材，^也懂些修炼的法子。",
                "后会有期！",
                "找到了老者的宝箱！");

        // level 1: 0 hero, 1 guard, 2 messenger (shown by scenes only, then kept active), 3 way
        // back, 4 hill top
        actors = new ArrayList<>();
        actor(0, HERO, ALWAYS | VISIBLE, 1, -1, 160, 720, 0, 0, 0, 0, 0);
        actor(2, NPC, SOLID | VISIBLE | KEEP, 0, 0, 200, 560, 0, 0, 0, 0, 0);
        actor(2, MESSENGER, HIDDEN | ALWAYS | VISIBLE, 3, -1, 60, 400, 0, 0, 0, 0, 0);
        actor(3, PORTAL, VISIBLE, 0, 1, 160, 784, 0, 0, 0, 0, 0);
        actor(3, PORTAL, VISIBLE, 0, 2, 160, 100, 0, 0, 0, 0, 0);
        // scene 0: 60 frames; the messenger walks down 30 frames, then right 30 frames
        levelFile(1, new int[][]{{60, 2, 30, 0, 2, 0, 30, 2, 0, 3}});

        events = new ArrayList<>();
        // event 0: the guard
        newEvent();
        text(0, 1, 3, 0, 0);
        cmd(SCRIPT, 0, 1, 0, 0, 1, 1);
        text(1, 1, 0, 1, 1);
        set(VAR, 15, 1);
        cmd(SCENE, 0, 0, 2, 0, 1);
        // Clears the rocks at columns 9 and 10 of row 30 on the object layer, opening the wall.
        cmd(TILE, 1, 0, 9, 0, 30, 0);
        cmd(TILE, 1, 0, 10, 0, 30, 0);
        cmd(SCRIPT, 0, 1, 0, 1, 0, 0);
        set(TASK, 1, 1);
        // 60 matches the 60 seconds that text 2 announces.
        cmd(TIMER, 0, 60, 0);
        cmd(MESSAGE, 0, 2);
        cmd(END);
        // event 1: the way back to level 0
        newEvent();
        cmd(LEVEL, 0, hi(240), 240, hi(110), 110, 2, 0);
        // event 2: the hill top
        newEvent();
        // Only while task 1 is still 1 does reaching the top stop the timer and close the task.
        unless(TASK, 1, 1, "late");
        cmd(TIMER, 0, 0, 0);
        set(TASK, 1, 99);
        cmd(MESSAGE, 0, 4);
        set(VAR, 15, 0);
        cmd(SCENE, 0, 0, 2, 1, 0);
        label("late");
        cmd(END);
        // script 0: the guard walks 32 pixels left, waits, walks back, faces down and bows;
        // script 1, which the event does not wait for: he waits, faces up and bows
        byte[][][] scripts = {{{MOVE, (byte) 0xFF, (byte) 0xE0, 0, 0}, {WAIT, 10}, {MOVE, 0, 32, 0, 0},
                {FACE, 0}, {ACTION, 2}, {0}}, {{WAIT, 12}, {FACE, 1}, {ACTION, 2}, {0}}};
        sceneFile(1, scripts,
                "{1守卫}：站住！^这里是山寨重地。",
                "{1守卫}：你看，@2信使来了。",
                "限时60秒，赶到北边的山顶！",
                "（来到了山寨。）",
                "及时赶到了山顶！");
    }

    // ---- placeholder images: each a plain single colour

    static void png(String name, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so each placeholder is an opaque rectangle.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(image, "png", new File(IMG + name + ".png"));
    }

    static void images() throws IOException {
        png("logo_1", 240, 320, 0x202060);
        png("logo_2", 240, 320, 0x206020);
        png("logo_3", 240, 320, 0x602020);
        png("logo_4", 240, 320, 0x606020);
        png("mainMenu", 240, 320, 0x304050);
        for (String name : new String[]{"littleicon", "largeicon", "charmenu", "menusmallchar",
                "menulargechar", "money", "hp", "plussign"}) {
            png(name, 16, 16, 0xC0A040);
        }
        png("loadbackg", 240, 320, 0x101820);
        png("loadprocess", 240, 12, 0x40C040);
        // The world test reads 0x705030 at screen pixel (2, 20) to see this face drawn.
        png("face", 90, 24, 0x705030);
        png("border", 8, 8, 0x806040);
        png("num1", 90, 14, 0xFFFFFF);
        png("num2", 90, 14, 0xFFFF00);
        png("gamemenu", 160, 200, 0x403020);
        png("shoptip", 40, 16, 0xFF8000);
        png("gameshop", 160, 110, 0x403020);
        png("pro", 240, 320, 0x283038);
        png("zi", 36, 176, 0x808080);
        // Neither map layer uses index 2, so it gets no image. The others match the maps' tile
        // codes.
        int[] tiles = {0x3C8C3C, 0xB08850, 0, 0x707070, 0x1E5A1E, 0x8C7860};
        for (int t = 0; t < tiles.length; t++) {
            if (t != 2) {
                png("tile" + t, 16, 16, tiles[t]);
            }
        }
        // 64x72 holds the twelve 16x24 frames of actorAnimation.
        png("hero", 64, 72, 0x3050E0);
        png("monster", 64, 72, 0xD03030);
        png("npc", 64, 72, 0xE0E040);
        png("portal", 64, 72, 0xA040E0);
        png("messenger", 64, 72, 0xF09020);
        png("portraits", 96, 48, 0xE0C0A0);
        png("icons", 128, 16, 0x40A0C0);
    }
}
