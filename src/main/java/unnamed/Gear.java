package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One item as the hero holds it. base holds the stats it adds, by attribute index; values holds
 * 0 its row in the item table, 2 the count, 3 the key, 4 the forge level (for a skill: learned),
 * 5 the top forge level.
 */
public final class Gear {
    /**
     * The kind of a skill; forShop leaves skills out of every shop.
     */
    public static final int SKILL = 9;
    /** Attack added by each forge level. */
    private static final int FORGE_ATTACK = 5;
    public short[] base = new short[46];
    public short[] values = new short[6];

    private static ItemData table() {
        return ItemData.getInstance();
    }

    public String getName() {
        String name = table().names[values[0]];
        // Only kind 0 shows its forge level, as name+2; at level 0 the bare name is shown.
        return values[4] > 0 && getKind() == 0 ? name + "+" + values[4] : name;
    }

    public String getDesc() {
        return table().descs[values[0]];
    }

    public String getSub() {
        return table().subs[values[0]];
    }

    /** The frame of the item icons that shows this item. */
    public int getId() {
        return table().icons[values[0]];
    }

    public short getKey() {
        return values[3];
    }

    public int getKind() {
        return table().kinds[values[0]];
    }

    public int getPower() {
        return table().powers[values[0]];
    }

    public int getPrice() {
        return table().prices[values[0]];
    }

    public int getStat(int i) {
        return base[i];
    }

    public short[] getStats() {
        return base;
    }

    public boolean isConsumable() {
        // Bit 0x1000 of the key marks consumables and materials; PlayerActor.countItem builds
        // material keys the same way.
        return (getKey() & 0x1000) != 0;
    }

    /** Forge material needed to reach a level. */
    public int getCost(int level) {
        // Example: reaching level 3 takes 6 of the material.
        return level * 2;
    }

    public int getMaterialId() {
        return table().materials[values[0]];
    }

    /** One forge level up; gives the stats gained. */
    public short[] applyForge() {
        short[] delta = new short[46];
        // No check against the top level in values[5] is made here; this only steps up.
        values[4]++;
        // Attribute 4 is attack; the returned delta lets the same change be applied to the hero
        // while the item is worn.
        base[4] += FORGE_ATTACK;
        delta[4] = FORGE_ATTACK;
        return delta;
    }

    /** One forge level down, not below 0; gives the stats lost, as negative numbers. */
    public short[] revertForge() {
        short[] delta = new short[46];
        if (values[4] > 0) {
            values[4]--;
            base[4] -= FORGE_ATTACK;
            delta[4] = -FORGE_ATTACK;
        }
        return delta;
    }

    /** Chance in per mille that forging to a level succeeds. */
    public static int successChance(int level) {
        // Falls 150 per level with a floor of 100: level 0 gives 1000, level 2 gives 700, level 6
        // and above give 100.
        return Math.max(100, 1000 - level * 150);
    }

    /** Price in percent at a shop type: the NPC's shop (2) sells cheaper. */
    public static int priceRate(byte type) {
        return type == 2 ? 80 : 100;
    }

    /** What a shop type sells: equipment for list 0, consumables for list 1. */
    public static Gear[] forShop(byte type, byte list) {
        ItemData items = table();
        Vector found = new Vector();
        for (int i = 0; i < items.count(); i++) {
            Gear gear = items.create(i);
            // Bit type of the shop mask must be set, the consumable bit must match the list asked
            // for, and skills never show.
            if ((items.shops[i] & 1 << type) != 0 && gear.isConsumable() == (list == 1)
                    && gear.getKind() != SKILL) {
                // create gives count 0; a shop entry shows as one piece.
                gear.values[2] = 1;
                found.addElement(gear);
            }
        }
        Gear[] result = new Gear[found.size()];
        found.copyInto(result);
        return result;
    }

    public Gear copy() {
        Gear gear = new Gear();
        // Both arrays are copied, so the copy's count or forge level can change without touching
        // this item.
        System.arraycopy(base, 0, gear.base, 0, base.length);
        System.arraycopy(values, 0, gear.values, 0, values.length);
        return gear;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        // values first, then base: 52 shorts, 104 bytes; readFrom reads in the same order.
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
        for (int i = 0; i < base.length; i++) {
            out.writeShort(base[i]);
        }
    }

    public static Gear readFrom(DataInputStream in) throws IOException {
        Gear gear = new Gear();
        for (int i = 0; i < gear.values.length; i++) {
            gear.values[i] = in.readShort();
        }
        for (int i = 0; i < gear.base.length; i++) {
            gear.base[i] = in.readShort();
        }
        return gear;
    }
}
