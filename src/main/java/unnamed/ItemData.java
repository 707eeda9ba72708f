package unnamed;

import java.io.DataInputStream;

/**
 * The item table from /bin/item.bin: equipment, consumables, forge materials and skills. Keys with
 * bit 0x1000 are consumables and materials; the layout is documented in tools/DataTool.java.
 */
public final class ItemData {
    /**
     * Built and loaded by the first getInstance call.
     */
    private static ItemData instance;
    short[] keys;
    String[] names;
    String[] descs;
    String[] subs;
    short[] icons;
    byte[] kinds;
    short[] prices;
    /** The level needed to equip, or for others the item's strength. */
    short[] powers;
    byte[] topLevels;
    byte[] materials;
    /** Bit n set: sold in shop type n. */
    byte[] shops;
    /** How many a new game starts with. */
    byte[] startCounts;
    short[][] stats;

    public static ItemData getInstance() {
        if (instance == null) {
            instance = new ItemData();
            instance.load();
        }
        return instance;
    }

    private void load() {
        try {
            // Each row is read in exactly this field order; the file must match it.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/item.bin"));
            int count = in.readShort();
            keys = new short[count];
            names = new String[count];
            descs = new String[count];
            subs = new String[count];
            icons = new short[count];
            kinds = new byte[count];
            prices = new short[count];
            powers = new short[count];
            topLevels = new byte[count];
            materials = new byte[count];
            shops = new byte[count];
            startCounts = new byte[count];
            // 46 stats per row, the length of Gear.base, which create copies into.
            stats = new short[count][46];
            for (int i = 0; i < count; i++) {
                keys[i] = in.readShort();
                names[i] = in.readUTF();
                descs[i] = in.readUTF();
                subs[i] = in.readUTF();
                icons[i] = in.readShort();
                kinds[i] = in.readByte();
                prices[i] = in.readShort();
                powers[i] = in.readShort();
                topLevels[i] = in.readByte();
                materials[i] = in.readByte();
                shops[i] = in.readByte();
                startCounts[i] = in.readByte();
                // Stats are sparse: a count, then pairs of index byte and value short; stats not
                // listed stay 0. An index outside 0..45 throws and ends the load.
                for (int n = in.readByte(); n > 0; n--) {
                    stats[i][in.readByte()] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            // A failed read is only printed; rows not yet read keep default values.
            e.printStackTrace();
        }
    }

    public int count() {
        return keys.length;
    }

    public int startCount(int index) {
        return startCounts[index];
    }

    /** A new item of table row index, count 0. */
    public Gear create(int index) {
        Gear gear = new Gear();
        System.arraycopy(stats[index], 0, gear.base, 0, 46);
        // values[2], the count, stays 0 for the caller to set.
        gear.values[0] = (short) index;
        gear.values[3] = keys[index];
        gear.values[5] = topLevels[index];
        return gear;
    }
}
