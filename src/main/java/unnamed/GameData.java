package unnamed;

import java.io.DataInputStream;

/**
 * The game's tables: the global ones, read once at start, and those of the level being played.
 * The data tool (tools/DataTool.java) writes the files and documents their layout.
 */
public final class GameData {
    /**
     * Holds no data itself; every table is static.
     */
    private static GameData instance;

    // global tables
    public static int animationCount;
    public static Animation[] animations;
    public static Picture[] images;
    /** Animation ids that each level uses. */
    public static short[][] levelAnimations;
    /** Text styles as (colour index, font size). */
    public static short[][] textStyles;
    public static short portraitAnimation;
    public static short panelKind;
    public static String panelPath;
    public static Animation[] panelImages;
    /** Actor class of each class slot. */
    public static short[] classIds;
    public static String[] choiceQuestions;
    public static short[][] choiceQuestionSigns;
    public static String[][] choiceOptions;
    /** The option last chosen for each question. */
    public static int[] choiceResults;

    // tables of the level being played
    public static int actorCount;
    /** Actor records one after another; actorOffsets gives where each starts. */
    public static short[] actorData;
    public static int[] actorOffsets;
    public static int sceneCount;
    /** Frames of each scene. */
    public static short[] sceneLengths;
    public static byte[] sceneActorCounts;
    public static short[][] sceneActors;
    /** The track of each scene actor, as segments of (frames, dx, dy, facing). */
    public static byte[][][] sceneData;

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    private static DataInputStream open(String path) {
        // A missing file gives a null stream, and the first read then throws inside the caller's
        // catch.
        return new DataInputStream(GameData.class.getResourceAsStream(path));
    }

    private static short[] readShorts(DataInputStream in) throws java.io.IOException {
        // Each list starts with its length as a short.
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public void init() {
        // Reading stops at the first error, which is only printed; tables read by then stay and
        // the rest keep their old values.
        try {
            DataInputStream in = open("/bin/global.bin");
            animationCount = in.readShort();
            // Animations and panel images get one slot per animation id here but are not filled by
            // this method.
            animations = new Animation[animationCount];
            images = new Picture[in.readShort()];
            levelAnimations = new short[in.readShort()][];
            for (int i = 0; i < levelAnimations.length; i++) {
                levelAnimations[i] = readShorts(in);
            }
            textStyles = new short[in.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i] = new short[]{in.readShort(), in.readShort()};
            }
            portraitAnimation = in.readShort();
            panelKind = in.readShort();
            panelPath = in.readUTF();
            panelImages = new Animation[animationCount];
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initActors() {
        try {
            DataInputStream in = open("/bin/actors.bin");
            classIds = readShorts(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initTexts() {
        try {
            DataInputStream in = open("/bin/texts.bin");
            int count = in.readShort();
            choiceQuestions = new String[count];
            choiceQuestionSigns = new short[count][];
            choiceOptions = new String[count][];
            choiceResults = new int[count];
            for (int i = 0; i < count; i++) {
                choiceQuestions[i] = in.readUTF();
                choiceQuestionSigns[i] = readShorts(in);
                choiceOptions[i] = new String[in.readByte()];
                for (int j = 0; j < choiceOptions[i].length; j++) {
                    choiceOptions[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the actors and scenes of a level and makes room for its active actors. */
    public void loadLevel(int level) {
        try {
            DataInputStream in = open("/bin/level" + level + ".bin");
            actorCount = in.readShort();
            actorOffsets = new int[actorCount];
            // The total length of all records comes first, then each record with its own length in
            // front, so records may differ in size.
            actorData = new short[in.readShort()];
            for (int i = 0, offset = 0; i < actorCount; i++) {
                actorOffsets[i] = offset;
                for (int n = in.readShort(); n > 0; n--) {
                    actorData[offset++] = in.readShort();
                }
            }
            sceneCount = in.readShort();
            sceneLengths = new short[sceneCount];
            sceneActorCounts = new byte[sceneCount];
            sceneActors = new short[sceneCount][];
            sceneData = new byte[sceneCount][][];
            for (int i = 0; i < sceneCount; i++) {
                sceneLengths[i] = in.readShort();
                sceneActors[i] = readShorts(in);
                sceneActorCounts[i] = (byte) sceneActors[i].length;
                // One track per scene actor, in the order of sceneActors.
                sceneData[i] = new byte[sceneActors[i].length][];
                for (int j = 0; j < sceneData[i].length; j++) {
                    // Each track has its byte length in front; its segments are four bytes each.
                    sceneData[i][j] = new byte[in.readShort()];
                    in.readFully(sceneData[i][j]);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when reading failed, sized by whatever actorCount holds then; actorMasks is
        // indexed by actor id.
        GameMain.actorSlots = new short[actorCount];
        GameMain.actorMasks = new long[actorCount];
    }
}
