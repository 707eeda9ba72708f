package unnamed;

import java.io.DataInputStream;

/**
 * Runs the events of a level: lists of commands that show text and choices, test and set the
 * script tables, move the camera, play scenes, open screens and change the map or the level.
 * Actors run scripts of their own commands. Commands are bytes, shorts as two bytes high first;
 * tools/DataTool.java writes them.
 */
public final class SceneManager {
    // event commands
    static final int END = 0;
    /** text, actor, box mode, portrait side, portrait: a text box (state 15). */
    static final int TEXT = 1;
    /** question: a choice (state 18), the answer in GameData.choiceResults. */
    static final int CHOICE = 2;
    /** table, index, value, count: skips count commands unless the entry equals the value. */
    static final int IF = 3;
    /** table, index, value: sets an entry. Tables: 0 variable, 1 flag, 2 task, 3 choice result. */
    static final int SET = 4;
    /** actor, field, value: sets a field of an actor's record (and the flags of the live actor). */
    static final int FIELD = 5;
    /** x, y (pixels; x -1 the player), speed: pans the camera (state 17). */
    static final int PAN = 6;
    /** scene, actor, slow, transition: plays a scene, as a transition in state 19. */
    static final int SCENE = 7;
    /** state: opens the game's shop (26) or the training screen (30). */
    static final int SCREEN = 8;
    /** page, shop type: opens a page of the character menu. */
    static final int MENU = 9;
    /** text: a message box in play. */
    static final int MESSAGE = 10;
    /** seconds, paused: starts the timer; 0 seconds stops it. */
    static final int TIMER = 11;
    /** layer, column, row, tile: changes a map tile for good. */
    static final int TILE = 12;
    /** level, x, y, facing code, go on: enters a level, the event going on there when asked. */
    static final int LEVEL = 13;
    /** actor, script, primary, wait: the actor runs a script; with wait the event waits in play. */
    static final int SCRIPT = 14;
    // actor script commands
    static final int ACT_END = 0;
    /** dx, dy: walks by that many pixels. */
    static final int ACT_MOVE = 1;
    /** facing. */
    static final int ACT_FACE = 2;
    /** action: plays it once. */
    static final int ACT_ACTION = 3;
    /** frames. */
    static final int ACT_WAIT = 4;

    public static byte[][][] eventData;
    public static byte[][][] scriptData;
    public static String[] texts;
    public static short[][] textSigns;
    /** Commands are being run in state 16; leaving the state stops them. */
    public static boolean running;
    public static short[] variables;
    /** Type 2 variables are cleared on each level entry. */
    public static byte[] variableTypes;
    public static byte[] flags;
    /** Per task: 0 not taken, 1 taken, 99 done but not handed in, 100 handed in. */
    public static short[] taskStates;
    /** Title and text of each task. */
    public static String[] taskTexts;
    public static int primaryScriptCount;
    public static int secondaryScriptCount;
    public static Actor scriptOwner;
    private static byte[][] event;
    private static int pc;

    /**
     * Big-endian signed short. The low byte is masked so its sign does not spread: 0x01, 0xF4
     * gives 500, and 0xFF, 0xFF gives -1.
     */
    public static short readShort(byte[] b, int at) {
        return (short) (b[at] << 8 | b[at + 1] & 0xFF);
    }

    /** Reads the script tables and the tasks. */
    public static void init() {
        try {
            // Layout: variable count and one type byte per variable, flag count, task count, then
            // two strings per task.
            DataInputStream in = new DataInputStream(SceneManager.class.getResourceAsStream("/bin/script.bin"));
            variables = new short[in.readShort()];
            variableTypes = new byte[variables.length];
            in.readFully(variableTypes);
            flags = new byte[in.readShort()];
            taskStates = new short[in.readShort()];
            taskTexts = new String[taskStates.length * 2];
            for (int i = 0; i < taskTexts.length; i++) {
                taskTexts[i] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads a level's events, actor scripts, texts and their signs. */
    public static void load(int level) {
        // Replaces the previous level's events, scripts and texts. After a failure some of them
        // may already be replaced.
        try {
            DataInputStream in = new DataInputStream(
                    SceneManager.class.getResourceAsStream("/bin/scene" + level + ".bin"));
            eventData = readCommands(in);
            scriptData = readCommands(in);
            texts = new String[in.readShort()];
            textSigns = new short[texts.length][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
                textSigns[i] = new short[in.readShort()];
                for (int j = 0; j < textSigns[i].length; j++) {
                    textSigns[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[][][] readCommands(DataInputStream in) throws java.io.IOException {
        // Each command is one length byte and its bytes. readByte is signed, so a command holds at
        // most 127 bytes.
        byte[][][] lists = new byte[in.readShort()][][];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new byte[in.readShort()][];
            for (int j = 0; j < lists[i].length; j++) {
                lists[i][j] = new byte[in.readByte()];
                in.readFully(lists[i][j]);
            }
        }
        return lists;
    }

    /** Starts an actor's event. */
    public static void startEvent(int id, Actor owner) {
        // Starts from the first command and drops any event in progress.
        event = eventData[id];
        pc = 0;
        GameMain.setScene(16);
    }

    /**
     * Negative ids mean no actor.
     */
    public static Actor getActor(int id) {
        return id < 0 ? null : GameMain.getActor(id);
    }

    public static boolean primaryScriptRunning() {
        return primaryScriptCount > 0;
    }

    public static boolean secondaryScriptRunning() {
        return secondaryScriptCount > 0;
    }

    /** The tasks taken and not yet handed in. */
    public static int[] activeTaskIds() {
        int count = 0;
        int[] ids = new int[taskStates.length];
        for (int i = 0; i < taskStates.length; i++) {
            // States 1 to 99 count: taken, or done but not handed in.
            if (taskStates[i] > 0 && taskStates[i] < 100) {
                ids[count++] = i;
            }
        }
        int[] result = new int[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }

    /** Runs the event until a command hands over to another state or the event ends (state 4). */
    public static void update() {
        // Clears the wait set by the last SCRIPT command before commands run again.
        if (scriptOwner != null) {
            scriptOwner.haltOnEnd = false;
            scriptOwner = null;
        }
        running = true;
        // Runs commands back to back until one calls setScene, which ends running when play leaves
        // state 16.
        while (running) {
            // A null or finished event returns play to state 4. LEVEL without go on, and unknown
            // commands, end an event this way.
            if (event == null || pc >= event.length) {
                event = null;
                GameMain.setScene(4);
                return;
            }
            run(event[pc++]);
        }
    }

    private static int tableValue(int table, int index) {
        switch (table) {
            case 0:
                return variables[index];
            case 1:
                return flags[index];
            case 2:
                return taskStates[index];
            default:
                return GameData.choiceResults[index];
        }
    }

    private static void run(byte[] c) {
        switch (c[0]) {
            case TEXT:
                GameMain.textId = readShort(c, 1);
                GameMain.textActorId = readShort(c, 3);
                GameMain.textBoxMode = c[5];
                GameMain.portraitSide = c[6];
                GameMain.portraitId = c[7];
                GameMain.setScene(15);
                break;
            case CHOICE:
                GameMain.choiceId = c[1];
                GameMain.setScene(18);
                break;
            case IF:
                // Skips c[6] commands when the entry differs. For example, table 1, index 5, value
                // 1, count 2 on flag 5 = 0 skips the next two commands.
                if (tableValue(c[1], readShort(c, 2)) != readShort(c, 4)) {
                    pc += c[6];
                }
                break;
            case SET:
                set(c[1], readShort(c, 2), readShort(c, 4));
                break;
            case FIELD:
                int id = readShort(c, 1);
                Actor.setScriptValue(id, c[3], readShort(c, 4));
                // Field 2 is also copied to the live actor's flags. A slot below 0 means there is
                // no live actor.
                if (c[3] == 2 && GameMain.actorSlots[id] >= 0) {
                    GameMain.actors[GameMain.actorSlots[id]].flags = readShort(c, 4);
                }
                break;
            case PAN:
                int x = readShort(c, 1);
                // Targets are pixels times 256. Any negative x aims at the player, 12 pixels above
                // him. For example, x 100 gives 25600.
                GameMain.cameraTargetX = (x < 0 ? GameMain.player.posX >> 8 : x) << 8;
                GameMain.cameraTargetY = (x < 0 ? (GameMain.player.posY >> 8) - 12 : readShort(c, 3)) << 8;
                GameMain.cameraSpeed = readShort(c, 5);
                GameMain.setScene(17);
                break;
            case SCENE:
                GameMain.currentScene = c[1];
                GameMain.sceneFrame = -1;
                GameMain.sceneActorId = readShort(c, 2);
                GameMain.sceneActor = GameMain.getActor(GameMain.sceneActorId);
                GameMain.sceneActor.setEnabled(true);
                DialogBox.slowMotion = c[4] != 0;
                // Without a transition the event goes on to the next command while the scene
                // plays.
                if (c[5] != 0) {
                    GameMain.setScene(19);
                }
                break;
            case SCREEN:
                GameMain.setScene(c[1]);
                break;
            case MENU:
                GameMenu.setShopType(c[2]);
                GameMain.setScene(20);
                GameMenu.setState(c[1]);
                break;
            case MESSAGE:
                GameMain.messageText = texts[readShort(c, 1)];
                GameMain.showMessage = true;
                break;
            case TIMER:
                // Seconds become milliseconds as a long. Zero or negative leaves the timer off.
                GameMain.timerMillis = readShort(c, 1) * 1000L;
                GameMain.timerActive = GameMain.timerMillis > 0;
                GameMain.timerPaused = c[3] != 0;
                break;
            case TILE:
                int column = readShort(c, 2);
                int row = readShort(c, 4);
                GameMain.mapView.map.setTile(c[1], column, row, c[6]);
                // Kept per level under the key column << 12 | row, so rows stay unique only below
                // 4096. For example, column 3, row 5 gives 12293.
                GameMain.storeState(1, GameMain.currentLevel, column << 12 | row, new short[]{c[1], c[6]});
                break;
            case LEVEL:
                // With go on 0 the event ends here. Otherwise it keeps running in the new level.
                if (c[7] == 0) {
                    event = null;
                }
                GameMain.enterLevel(c[1], readShort(c, 2), readShort(c, 4), c[6], c[7] != 0);
                break;
            case SCRIPT:
                Actor actor = GameMain.getActor(readShort(c, 1));
                actor.startScript(scriptData[readShort(c, 3)], c[5] != 0);
                if (c[5] != 0) {
                    // Scripts are counted by kind, as c[5] marks them primary or secondary.
                    ++primaryScriptCount;
                } else {
                    ++secondaryScriptCount;
                }
                actor.haltOnEnd = c[6] != 0;
                scriptOwner = actor;
                // With wait, play (state 4) resumes while the script runs, and scriptOwner lets
                // update clear the wait the next time the event runs.
                if (actor.haltOnEnd) {
                    GameMain.setScene(4);
                }
                break;
            default:
                // Unknown commands end the event, and END (0) falls here too.
                event = null;
                break;
        }
    }

    private static void set(int table, int index, int value) {
        switch (table) {
            case 0:
                // Values are cut to the table's width: variables and tasks to short, flags to
                // byte.
                variables[index] = (short) value;
                break;
            case 1:
                flags[index] = (byte) value;
                break;
            case 2:
                taskStates[index] = (short) value;
                break;
            default:
                GameData.choiceResults[index] = value;
                break;
        }
    }
}
