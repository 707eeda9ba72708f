package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music: MIDI clips read from one file. A phone or machine that cannot play them
 * leaves the game silent and running.
 */
public final class SoundManager {
    public static boolean enabled;
    private static byte[][] clips;
    private static Player player;
    private static int currentId;

    /** Reads count clips, each an int length and the MIDI bytes. */
    public static void load(String path, byte count) {
        // clips is allocated before the read, so a failed read leaves the remaining clips null,
        // and play skips them.
        clips = new byte[count][];
        try {
            DataInputStream in = new DataInputStream(SoundManager.class.getResourceAsStream(path));
            for (int i = 0; i < count; i++) {
                clips[i] = new byte[in.readInt()];
                in.readFully(clips[i]);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("sound not loaded: " + e);
        }
    }

    /** Plays clip id when sound is on; loops -1 repeats it for ever. */
    public static void play(int id, int loops) {
        // Stored even when nothing plays, so current() reports the clip asked for while sound is
        // off.
        currentId = id;
        if (!enabled || clips == null || clips[id] == null) {
            return;
        }
        // Only one player exists at a time; the previous one is closed first, whatever its clip.
        stop(id);
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(clips[id]), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // After a failure there is no player, so stop has nothing to close.
            player = null;
            System.out.println("no sound: " + e);
        }
    }

    public static void stop(int id) {
        // The id is not checked; whatever is playing stops.
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            // The player is dropped even if close threw.
            player = null;
        }
    }

    /** The clip played last. */
    public static int current() {
        return currentId;
    }

    public static boolean isOn() {
        return enabled;
    }

    public static void setOn(boolean on) {
        enabled = on;
        if (!on) {
            stop(currentId);
        }
    }
}
