/*
 * Builds and drops a level's Animation objects from a binary file, keeping them in caller-owned
 * arrays indexed by animation id and sharing one Picture per image index. getAnimationIds turns
 * GameData's per-level short lists into int ids, and getReleasableIds compares an earlier level's
 * list with the current level's list. loadAnimations fills only the null slots that were asked
 * for, and loadImages then calls get on each picture created. releaseAnimations empties the slots
 * again so that a later load rebuilds them.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Loads and drops the animations a level needs. Their file holds the image names, then for each
 * animation its image, frame size, anchor and actions (see tools/DataTool.java).
 */
public final class ResourceLoader {
    /**
     * Widens the level's short ids into a new int array, so callers never write into
     * GameData.levelAnimations.
     */
    public static int[] getAnimationIds(int level) {
        short[] ids = GameData.levelAnimations[level];
        int[] result = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = ids[i];
        }
        return result;
    }

    /** The animations of a level that the current level does not use. */
    public static int[] getReleasableIds(int level) {
        int[] old = getAnimationIds(level);
        // The kept ids come from GameMain.currentLevel, so this is meaningful only after
        // currentLevel has moved to the new level; for example, old {3,5,7} and kept {5} give
        // {3,7}.
        int[] keep = getAnimationIds(GameMain.currentLevel);
        int count = 0;
        int[] result = new int[old.length];
        for (int i = 0; i < old.length; i++) {
            boolean used = false;
            for (int j = 0; j < keep.length; j++) {
                // The inner loop always scans the whole kept list, and an id that appears twice in
                // the old list is returned twice.
                used |= keep[j] == old[i];
            }
            if (!used) {
                result[count++] = old[i];
            }
        }
        // Copies the ids into an array whose length equals the number found, so callers can loop
        // over its full length.
        int[] trimmed = new int[count];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }

    /** Builds the listed animations that are not loaded yet, with their pictures. */
    public static void loadAnimations(String path, int[] ids, Animation[] animations, Picture[] images) {
        try {
            DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
            // Image names come first, because each animation record refers to its image by an
            // index into this table.
            String[] names = new String[in.readShort()];
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
            }
            int count = in.readShort();
            // Every record is read in full, even when it is skipped, because the stream is
            // sequential; a record's id is its position in the file.
            for (int id = 0; id < count; id++) {
                int image = in.readShort();
                int width = in.readShort();
                int height = in.readShort();
                int anchorX = in.readShort();
                int anchorY = in.readShort();
                byte[][] actions = new byte[in.readByte()][];
                for (int a = 0; a < actions.length; a++) {
                    actions[a] = new byte[in.readByte()];
                    in.readFully(actions[a]);
                }
                // A slot that is already filled is left as it is, and so is an id that was not
                // asked for; two animations that name the same image share one Picture.
                if (animations[id] == null && contains(ids, id)) {
                    if (images[image] == null) {
                        images[image] = new Picture(names[image]);
                    }
                    animations[id] = new Animation(images[image], width, height, anchorX, anchorY, actions);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean contains(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    public static void releaseAnimations(int[] ids, Animation[] animations, Picture[] images) {
        for (int i = 0; i < ids.length; i++) {
            // Nulling the slot lets a later loadAnimations build it again; the entries of the
            // images array are not touched.
            if (animations[ids[i]] != null) {
                animations[ids[i]].release();
                animations[ids[i]] = null;
            }
        }
    }

    /** Loads every picture an animation asks for. */
    public static void loadImages(Picture[] images) {
        for (int i = 0; i < images.length; i++) {
            // Null entries are images that no loaded animation used.
            if (images[i] != null) {
                images[i].get();
            }
        }
    }

    /** Loads the panel animations (the item icons) once. */
    public static void load(String path) {
        // A non-null slot means the panel animation is already built, so repeated calls do
        // nothing; the new Picture array keeps its pictures apart from the level's own images
        // array.
        if (GameData.panelImages[GameData.panelKind] == null) {
            loadAnimations(path, new int[]{GameData.panelKind}, GameData.panelImages,
                    new Picture[GameData.images.length]);
        }
    }
}
