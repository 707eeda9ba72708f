package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The hero: walks with the direction keys, talks or attacks with fire, and carries the items.
 * Attributes by index: 0/1 HP/max, 2/3 rage/max, 4 attack, 5 defence, 6 stat points, 14 money,
 * 15 exp for the next level, 19 level, 20..24 equipped item keys (-1 none), 35 exp, 41..44 points
 * spent on each stat, 45 gold bought.
 */
public final class PlayerActor extends Actor {
    /** The animation of the hero. */
    private static final int ANIMATION = 0;
    private static final int SPEED = 4;
    public static boolean ready;

    /** Equipment by key; values[2] is the count. */
    public Hashtable equipment = new Hashtable();
    /** Consumables and materials by key. */
    public Hashtable consumables = new Hashtable();
    /** The skills that can be learned. */
    public Gear[] skillList = new Gear[0];
    private int moveX;
    private int moveY;

    /** Loads the hero's own animation ahead of the level. */
    public static void preload() {
        ResourceLoader.loadAnimations("/bin/animation.bin", new int[]{ANIMATION}, GameData.animations,
                GameData.images);
        ready = true;
    }

    public boolean init(int slot, int id, boolean playerCreation) {
        // super.init works on a throwaway array, so the hero's own attributes survive it.
        short[] kept = attributes;
        attributes = new short[46];
        boolean done = super.init(slot, id, playerCreation);
        attributes = kept;
        flags |= CONTROLLED;
        return done;
    }

    public void activate() {
        super.activate();
        Camera.active = true;
    }

    /** The starting attributes and items of a new game, with no task taken and no choice made. */
    public void startNewGame() {
        attributes = new short[46];
        // HP and rage start full; attack 10, defence 5, 500 money, 100 exp to level 2.
        attributes[0] = attributes[1] = 100;
        attributes[2] = attributes[3] = 50;
        attributes[4] = 10;
        attributes[5] = 5;
        attributes[14] = 500;
        attributes[15] = 100;
        attributes[19] = 1;
        // -1 in 20..24 means nothing equipped.
        for (int i = 20; i <= 24; i++) {
            attributes[i] = -1;
        }
        equipment = new Hashtable();
        consumables = new Hashtable();
        ItemData items = ItemData.getInstance();
        Vector skills = new Vector();
        for (int i = 0; i < items.count(); i++) {
            Gear gear = items.create(i);
            // Pieces go in one at a time, so each stack ends at its start count.
            for (int n = items.startCount(i); n > 0; n--) {
                if (gear.isConsumable()) {
                    addConsumable(gear);
                } else {
                    addEquipment(gear);
                }
            }
            // Every skill enters skillList, whatever its start count.
            if (gear.getKind() == Gear.SKILL) {
                skills.addElement(gear);
            }
        }
        skillList = new Gear[skills.size()];
        skills.copyInto(skillList);
        // Tasks and choices of an earlier game are cleared for a new one.
        for (int i = 0; i < SceneManager.taskStates.length; i++) {
            SceneManager.taskStates[i] = 0;
        }
        for (int i = 0; i < GameData.choiceResults.length; i++) {
            GameData.choiceResults[i] = 0;
        }
    }

    /** Writes the place, attributes and items, for the save game. */
    public void writeTo(DataOutputStream out) throws IOException {
        // Stored in pixels; loadFrom shifts them back through setPosition.
        out.writeShort(posX >> 8);
        out.writeShort(posY >> 8);
        out.writeByte(facing);
        // All 46 attributes, then equipment, consumables and skills; loadFrom reads in this order.
        for (int i = 0; i < attributes.length; i++) {
            out.writeShort(attributes[i]);
        }
        writeItems(out, equipment);
        writeItems(out, consumables);
        out.writeShort(skillList.length);
        for (int i = 0; i < skillList.length; i++) {
            skillList[i].writeTo(out);
        }
    }

    private static void writeItems(DataOutputStream out, Hashtable items) throws IOException {
        out.writeShort(items.size());
        // Hashtable order is arbitrary; readItems takes each key from the Gear itself, so order
        // does not matter.
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            ((Gear) e.nextElement()).writeTo(out);
        }
    }

    /** Reads back what writeTo wrote. */
    public void loadFrom(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Java evaluates arguments left to right, so x is read before y.
            setPosition(in.readShort(), in.readShort());
            setDirection(in.readByte());
            for (int i = 0; i < attributes.length; i++) {
                attributes[i] = in.readShort();
            }
            equipment = readItems(in);
            consumables = readItems(in);
            skillList = new Gear[in.readShort()];
            for (int i = 0; i < skillList.length; i++) {
                skillList[i] = Gear.readFrom(in);
            }
        } catch (IOException e) {
            // A short or damaged save stops here, keeping what was read so far.
            e.printStackTrace();
        }
    }

    private static Hashtable readItems(DataInputStream in) throws IOException {
        Hashtable items = new Hashtable();
        for (int n = in.readShort(); n > 0; n--) {
            Gear gear = Gear.readFrom(in);
            // Keyed by the decimal text of getKey, as add and remove do.
            items.put(String.valueOf(gear.getKey()), gear);
        }
        return items;
    }

    /** Puts the hero somewhere, the view with it. */
    public void setPosition(int x, int y) {
        // Pixels to the 8-bit fixed point of posX and posY.
        posX = x << 8;
        posY = y << 8;
        place();
        centerCamera();
        Camera.update(false);
    }

    public void setDirection(int direction) {
        applyFacing(direction);
    }

    /** A facing from a key code of the data: 1 up, 2 down, 4 left, 8 right. */
    public int directionFromCode(int code) {
        switch (code) {
            case 1:
                return UP;
            case 4:
                return LEFT;
            case 8:
                return RIGHT;
            default:
                // Code 2 and any unknown code face down.
                return DOWN;
        }
    }

    /** Stops any walk or attack begun before control was taken away. */
    public void resetControl() {
        moveX = 0;
        moveY = 0;
        state = IDLE;
    }

    public void setStatus(int status) {
        flags |= status;
    }

    public boolean tryDeactivate() {
        // The hero never lets itself be deactivated.
        return false;
    }

    /** The hero's state goes into the save game, not into the level's stored states. */
    public byte[][] getSaveFields() {
        // null: the hero has no fields in the level's stored states.
        return null;
    }

    public void updateLogic() {
        ++playFrames;
        moveX = 0;
        moveY = 0;
        // The move was zeroed first, so a frame without control or during an attack carries no old
        // step.
        if (GameMain.state != 4 || (flags & CONTROLLED) == 0 || state == ATTACK) {
            return;
        }
        if (InputManager.isPressed(16384)) {
            useFire();
            return;
        }
        // One direction at a time, up first: holding up and left walks up.
        if (InputManager.isHeld(1)) {
            moveY = -SPEED;
            applyFacing(UP);
        } else if (InputManager.isHeld(2)) {
            moveY = SPEED;
            applyFacing(DOWN);
        } else if (InputManager.isHeld(4)) {
            moveX = -SPEED;
            applyFacing(LEFT);
        } else if (InputManager.isHeld(8)) {
            moveX = SPEED;
            applyFacing(RIGHT);
        }
        int walking = moveX != 0 || moveY != 0 ? WALK : IDLE;
        if (walking != state) {
            applyState(walking);
        }
    }

    public void updatePhysics() {
        // The move chosen in updateLogic is applied before the shared physics.
        if (moveX != 0 || moveY != 0) {
            move(moveX, moveY);
        }
        super.updatePhysics();
    }

    /** Talks to the person in front, else attacks what is in front. */
    private void useFire() {
        int x = posX >> 8;
        // Checks an 8 by 8 box 16 pixels ahead of a point 8 above the position: facing right at
        // 100, 108 the box is x 112..120, y 96..104.
        int y = (posY >> 8) - 8;
        int dx = facing == LEFT ? -1 : facing == RIGHT ? 1 : 0;
        int dy = facing == UP ? -1 : facing == DOWN ? 1 : 0;
        short[] front = {(short) (x + dx * 16 - 4), (short) (y + dy * 16 - 4), (short) (x + dx * 16 + 4),
                (short) (y + dy * 16 + 4)};
        short[] box = new short[4];
        for (int slot = GameMain.activeHead; slot >= 0; slot = GameMain.nextActor[slot]) {
            Actor actor = GameMain.actors[slot];
            if (actor instanceof ActorSprite && actor.hasFlags(VISIBLE)
                    && Draw.intersects(front, actor.getBounds(box))) {
                ((ActorSprite) actor).talk(this);
                // A talk uses up the press; no attack follows.
                return;
            }
        }
        // The attack hits every monster in the box, not just the first.
        applyState(ATTACK);
        for (int slot = GameMain.activeHead; slot >= 0; slot = GameMain.nextActor[slot]) {
            Actor actor = GameMain.actors[slot];
            if (actor instanceof Monster && Draw.intersects(front, actor.getBounds(box))) {
                ((Monster) actor).hit(attributes[4]);
            }
        }
    }

    /** Loses HP; at 0 the game is over. */
    public void hurt(int damage) {
        // At least 1 damage, HP never below 0; at 0 the game goes to scene 23.
        attributes[0] = (short) Math.max(0, attributes[0] - Math.max(1, damage - attributes[5]));
        if (attributes[0] == 0) {
            GameMain.setScene(23);
        }
    }

    /** Gains exp; each level reached raises the level, refills HP, gives stat points and a tip. */
    public void gainExp(int exp) {
        attributes[35] += exp;
        // A loop, so one gain can pass several levels, with the rest carried: level 1 with 90 of
        // 100, gaining 260, ends at level 3 with 50 of 300.
        while (attributes[35] >= attributes[15]) {
            attributes[35] -= attributes[15];
            attributes[19]++;
            // The next level needs level * 100 exp.
            attributes[15] = (short) (attributes[19] * 100);
            attributes[1] += 10;
            attributes[0] = attributes[1];
            attributes[6] += 3;
            DialogBox.tipId = 1;
            DialogBox.tipTimer = 30;
        }
    }

    public void addMoney(int money) {
        // Kept within 0..32767, the range of a short.
        attributes[14] = (short) Math.max(0, Math.min(32767, attributes[14] + money));
    }

    /** Adds one piece of equipment. */
    public void addEquipment(Gear gear) {
        add(equipment, gear);
    }

    /** Adds one consumable or material. */
    public void addConsumable(Gear gear) {
        add(consumables, gear);
    }

    private static void add(Hashtable items, Gear gear) {
        String key = String.valueOf(gear.getKey());
        Gear held = (Gear) items.get(key);
        // The same key stacks: the count rises instead of a second entry.
        if (held != null) {
            held.values[2]++;
        } else {
            // A copy is stored, so the caller's object is never shared with the inventory.
            held = gear.copy();
            held.values[2] = 1;
            items.put(key, held);
        }
    }

    /** Removes n pieces of equipment. What stays is a new object, so the old one may change. */
    public void removeEquipment(int key, int n) {
        remove(equipment, key, n);
    }

    /** Removes n consumables or materials. */
    public void removeConsumable(int key, int n) {
        remove(consumables, key, n);
    }

    private static void remove(Hashtable items, int key, int n) {
        Gear held = (Gear) items.get(String.valueOf(key));
        if (held == null) {
            return;
        }
        // Removing the whole count or more drops the entry.
        if (held.values[2] > n) {
            Gear rest = held.copy();
            rest.values[2] = (short) (held.values[2] - n);
            items.put(String.valueOf(key), rest);
        } else {
            items.remove(String.valueOf(key));
        }
    }

    /** How many of a forge material are carried. */
    public int countItem(int material) {
        // Materials are held under the consumable bit 0x1000 with the material id.
        Gear held = (Gear) consumables.get(String.valueOf(0x1000 | material));
        return held == null ? 0 : held.values[2];
    }

    public Gear findGear(int key) {
        return (Gear) equipment.get(String.valueOf(key));
    }

    /** Equips an item in the slot of its kind when the hero's level allows it. */
    public boolean equip(int key) {
        Gear gear = findGear(key);
        // getPower is the level needed to equip.
        if (gear == null || attributes[19] < gear.getPower()) {
            return false;
        }
        // The slot is 20 plus the kind, so kinds 0..4 use slots 20..24.
        int slot = 20 + gear.getKind();
        Gear worn = findGear(attributes[slot]);
        // The worn item's stats come off first, so a swap never adds both.
        if (attributes[slot] >= 0 && worn != null) {
            addStats(worn.getStats(), -1);
        }
        addStats(gear.getStats(), 1);
        attributes[slot] = (short) key;
        return true;
    }

    private void addStats(short[] stats, int sign) {
        // Only attributes 0..19 take item stats; the slots and exp above are never changed here.
        for (int i = 0; i < 20; i++) {
            attributes[i] += sign * stats[i];
        }
    }

    /** Uses one consumable: its stats are added, HP and rage kept under their maximum. */
    public boolean useConsumable(Gear gear) {
        if (gear == null || gear.values[2] <= 0) {
            return false;
        }
        addStats(gear.getStats(), 1);
        // Clamped after adding, so HP and rage never pass their maximum; one piece is then removed
        // by key.
        attributes[0] = (short) Math.min(attributes[0], attributes[1]);
        attributes[2] = (short) Math.min(attributes[2], attributes[3]);
        removeConsumable(gear.getKey(), 1);
        return true;
    }

    /** The weapons carried, or null when there are none. */
    public Gear[] forgeList() {
        Vector weapons = new Vector();
        for (Enumeration e = equipment.elements(); e.hasMoreElements(); ) {
            Gear gear = (Gear) e.nextElement();
            // Kind 0 is what can be forged.
            if (gear.getKind() == 0) {
                weapons.addElement(gear);
            }
        }
        if (weapons.size() == 0) {
            return null;
        }
        Gear[] result = new Gear[weapons.size()];
        weapons.copyInto(result);
        return result;
    }
}
