/*
 * Packs the game state into one record store record: the level as a byte, the variables, the
 * flags, the task states, the choice results, and then the player's own bytes. load reads the
 * fields in exactly the order save writes them, into the arrays that already exist, and keeps
 * whatever is left over in data for the player to read later. hasSave checks only one fixed store
 * name, whatever name save and load were given.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The save game in the phone's record store: the level, the script tables, then the player.
 */
public final class SaveManager {
    /** The player's part of the last save read, for PlayerActor.loadFrom. */
    public static byte[] data;

    /**
     * Record ids start at 1. If the store already holds at least id records, record id is
     * overwritten; otherwise the record is appended and gets the next id. For example, saving id 1
     * into an empty store adds record 1.
     */
    public static void save(String name, int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeByte keeps only the low 8 bits of the level number.
            out.writeByte(GameMain.currentLevel);
            writeShorts(out, SceneManager.variables);
            // Flags are written as a short length followed by the raw bytes, which load reads back
            // with readFully.
            out.writeShort(SceneManager.flags.length);
            out.write(SceneManager.flags);
            writeShorts(out, SceneManager.taskStates);
            out.writeShort(GameData.choiceResults.length);
            // Each result is cut to one byte, so a value of 200 reads back as -56.
            for (int i = 0; i < GameData.choiceResults.length; i++) {
                out.writeByte(GameData.choiceResults[i]);
            }
            GameMain.player.writeTo(out);
            byte[] record = bytes.toByteArray();
            // Passing true creates the store on the first save.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() >= id) {
                store.setRecord(id, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the save back; false when there is none. */
    public static boolean load(String name, int id) {
        try {
            // Opening with false throws when the store does not exist, and getRecord throws when
            // the record does not exist; both cases return false.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(id);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            GameMain.currentLevel = in.readByte();
            // Values are read into the existing arrays. If a saved length exceeds an array, the
            // exception returns false, but the fields read before it have already been
            // overwritten.
            readShorts(in, SceneManager.variables);
            in.readFully(SceneManager.flags, 0, in.readShort());
            readShorts(in, SceneManager.taskStates);
            for (int i = 0, n = in.readShort(); i < n; i++) {
                GameData.choiceResults[i] = in.readByte();
            }
            // available on a byte array stream is exactly the number of unread bytes, so data
            // holds the whole player part.
            data = new byte[in.available()];
            in.readFully(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(" suihu_GAME", false);
            // True only when this store exists and holds at least one record.
            boolean any = store.getNumRecords() > 0;
            store.closeRecordStore();
            return any;
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        // The length prefix lets readShorts know how many values follow.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    private static void readShorts(DataInputStream in, short[] values) throws IOException {
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
    }
}
