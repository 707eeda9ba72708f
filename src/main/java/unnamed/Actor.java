package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something on the map: the player, a monster, a person or a trigger. Its record in the level's
 * actor table holds, as shorts: 0 class slot, 1 animation, 2 flags, 3 facing, 4 event, 5 HP,
 * 6 attack, 7 state, 8 x, 9 y, 10..13 bounds (left, top, right, bottom), 14 defence, 15 exp,
 * 16 money. Positions in the table are pixels; posX and posY are 8-bit fixed point, at the feet.
 * Flags: 1 solid, 2 hidden, 4 always active, 8 visible, 0x10 kept when the hero leaves the level,
 * 0x40 comes back once out of view after it was killed.
 */
public class Actor {
    /** Flags: blocks walking. */
    public static final int SOLID = 1;
    /** Flags: not built by the visibility pass (gone, or only a script shows it). */
    public static final int HIDDEN = 2;
    /** Flags: drawn. */
    public static final int VISIBLE = 8;
    /** Flags: takes the player's keys. */
    public static final int CONTROLLED = 0x40000000;
    /** Facings, also the order of the four directions in each animation action. */
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    /** States, also the animation actions they play. */
    public static final int IDLE = 0;
    public static final int WALK = 1;
    public static final int ATTACK = 2;
    public static final int DEAD = 4;

    /**
     * Row 0 lists record fields (flags, x, y, state, facing), row 1 attribute indexes, as
     * getSaveFields describes.
     */
    private static final byte[][] SAVE_FIELDS = {{2, 8, 9, 7, 3}, {0}};

    public static short[] boundsBuffer = new short[4];
    /** Frames the hero has played since the level was entered. */
    public static int playFrames;

    public int actorId = -1;
    public int slotIndex = -1;
    public int sceneIndex = -1;
    public int sceneStep;
    /** Drawing order: actors further down the screen are drawn later; -1 is not drawn. */
    public int depth = -1;
    public int flags;
    public int posX;
    public int posY;
    public int state;
    public int facing;
    public short[] attributes = new short[46];
    public DialogPanel animation;
    public boolean inPrimaryScript;
    public boolean inSecondaryScript;
    /** The event waits until this actor's script ends. */
    public boolean haltOnEnd;
    protected int eventId = -1;
    /** The action played, before the facing is added. */
    private int action = -1;
    /** Frames done of the track segment, and the scene frame stepped last. */
    private int sceneTimer;
    private int lastSceneFrame = -1;
    private byte[][] script;
    private int scriptPc;
    private int scriptWait;
    private int moveX;
    private int moveY;

    /**
     * Writes straight into the level's record, so the value lasts to the actor's next init; it is
     * cut to a short.
     */
    public static void setScriptValue(int id, short field, int value) {
        GameData.actorData[GameData.actorOffsets[id] + field] = (short) value;
    }

    /** A field of this actor's record, or with bit 0x4000 the script variable code & 0x3FFF. */
    public short getScriptValue(int code) {
        if ((code & 0x4000) != 0) {
            return SceneManager.variables[code & 0x3FFF];
        }
        return GameData.actorData[GameData.actorOffsets[actorId] + code];
    }

    /** Takes the actor's place, looks and stats from its record; false leaves the slot free. */
    public boolean init(int slot, int id, boolean playerCreation) {
        int offset = GameData.actorOffsets[id];
        short[] data = GameData.actorData;
        flags = data[offset + 2];
        // A hidden record leaves the slot untouched; only player creation ignores the flag.
        if ((flags & HIDDEN) != 0 && !playerCreation) {
            return false;
        }
        slotIndex = slot;
        actorId = id;
        sceneIndex = -1;
        inPrimaryScript = false;
        inSecondaryScript = false;
        haltOnEnd = false;
        eventId = data[offset + 4];
        // Record places are whole pixels and shifting by 8 makes them fixed point, e.g. x 40
        // becomes 10240.
        posX = data[offset + 8] << 8;
        posY = data[offset + 9] << 8;
        facing = data[offset + 3];
        state = data[offset + 7];
        attributes[0] = data[offset + 5];
        attributes[1] = data[offset + 5];
        attributes[4] = data[offset + 6];
        attributes[5] = data[offset + 14];
        attributes[35] = data[offset + 15];
        attributes[14] = data[offset + 16];
        // A fresh panel each time, so no frame or action from an earlier activation carries over.
        animation = new DialogPanel(GameData.animations[data[offset + 1]], 0, 0, 0);
        // With no action, the next playAnimation always plays, even without restart.
        action = -1;
        return true;
    }

    public void activate() {
        // applyState restarts the animation for the saved state and facing; place then sets depth,
        // bounds and mask.
        applyState(state);
        place();
    }

    /** Writes the place, state and facing back to the record, for the next activation. */
    public void deactivate() {
        // Shifting by 8 drops the sub-pixel part, so the actor comes back on a whole pixel.
        setScriptValue(actorId, (short) 8, posX >> 8);
        setScriptValue(actorId, (short) 9, posY >> 8);
        setScriptValue(actorId, (short) 7, state);
        setScriptValue(actorId, (short) 3, facing);
    }

    /** An actor stays active while it runs a script, which counts as running until it ends. */
    public boolean tryDeactivate() {
        return !inPrimaryScript && !inSecondaryScript;
    }

    /** Whether the actor has any of the bits. */
    public boolean hasFlags(int mask) {
        return (flags & mask) != 0;
    }

    public void updateAnimation() {
        animation.update();
        // An attack plays once (see applyState); when it runs out the actor falls back to idle.
        if (state == ATTACK && animation.ended()) {
            applyState(IDLE);
        }
    }

    public void updateLogic() {
    }

    public void updatePhysics() {
        place();
    }

    /** Keeps the drawing order, the record's bounds and the cell mask in step with the place. */
    protected void place() {
        // Depth is the pixel row of the feet, so lower actors draw later; an invisible actor gets
        // -1.
        depth = (flags & VISIBLE) != 0 ? posY >> 8 : -1;
        if (actorId >= 0) {
            // boundsBuffer is shared by all actors and only holds this result until the next call.
            short[] bounds = getBounds(boundsBuffer);
            System.arraycopy(bounds, 0, GameData.actorData, GameData.actorOffsets[actorId] + 10, 4);
            GameMain.actorMasks[actorId] = GameMain.computeVisibleMask(bounds);
        }
    }

    /** The box the actor covers: 16 pixels wide and 24 high above its feet. */
    public short[] getBounds(short[] bounds) {
        // Example: feet at 100, 200 give 92, 176, 107, 200.
        int x = posX >> 8;
        int y = posY >> 8;
        bounds[0] = (short) (x - 8);
        bounds[1] = (short) (y - 24);
        bounds[2] = (short) (x + 7);
        bounds[3] = (short) y;
        return bounds;
    }

    public void draw(Graphics g) {
        animation.x = (posX >> 8) - Camera.viewX;
        animation.y = (posY >> 8) - Camera.viewY;
        animation.draw(g);
    }

    /** Moves by dx, dy pixels unless the map or a solid actor is in the way of the feet. */
    protected void move(int dx, int dy) {
        // The feet box runs from x-6 to x+5 and y-6 to y-1; all four corners are tested on the
        // map.
        int x = (posX >> 8) + dx;
        int y = (posY >> 8) + dy;
        MapLoader map = GameMain.mapView.map;
        if (map.isSolid(x - 6, y - 6) || map.isSolid(x + 5, y - 6) || map.isSolid(x - 6, y - 1)
                || map.isSolid(x + 5, y - 1)) {
            return;
        }
        short[] box = {(short) (x - 6), (short) (y - 6), (short) (x + 5), (short) (y - 1)};
        short[] other = new short[4];
        // Only actors in the active list can block, and a blocked move is refused whole, with no
        // sliding along.
        for (int slot = GameMain.activeHead; slot >= 0; slot = GameMain.nextActor[slot]) {
            Actor actor = GameMain.actors[slot];
            if (actor != this && (actor.flags & (SOLID | VISIBLE)) == (SOLID | VISIBLE)
                    && Draw.intersects(box, actor.getBounds(other))) {
                return;
            }
        }
        // dx and dy are whole pixels; any fraction already in posX, posY is kept.
        posX += dx << 8;
        posY += dy << 8;
    }

    /** Follows this actor's track of the running scene, one step each scene frame. */
    public void runSceneStep() {
        // Four bytes per segment: frames (unsigned), dx, dy, and a facing where a negative value
        // keeps the current one.
        byte[] track = GameData.sceneData[GameMain.currentScene][sceneIndex];
        // The scene frame went back, so the scene restarted and the segment timer starts over.
        if (lastSceneFrame > GameMain.sceneFrame) {
            sceneTimer = 0;
            lastSceneFrame = -1;
        }
        int at = sceneStep * 4;
        // Past the last segment the actor stays put, and a second call in the same scene frame
        // does nothing.
        if (at >= track.length || GameMain.sceneFrame == lastSceneFrame) {
            return;
        }
        lastSceneFrame = GameMain.sceneFrame;
        if (track[at + 3] >= 0) {
            applyFacing(track[at + 3]);
        }
        posX += track[at + 1] << 8;
        posY += track[at + 2] << 8;
        // Without restart, a walk already playing goes on instead of jumping back to its first
        // frame.
        playAnimation(track[at + 1] != 0 || track[at + 2] != 0 ? WALK : IDLE, -1, false);
        place();
        // A segment of 0 or 1 frames lasts one frame; 200 reads as 200, not as a negative byte.
        if (++sceneTimer >= (track[at] & 0xFF)) {
            sceneTimer = 0;
            sceneStep++;
        }
    }

    /** Starts a script of actor commands (see SceneManager). */
    public void startScript(byte[][] commands, boolean primary) {
        // Exactly one flag is set; the matching runner clears it and lowers its SceneManager count
        // when the script ends.
        script = commands;
        scriptPc = 0;
        scriptWait = 0;
        moveX = 0;
        moveY = 0;
        inPrimaryScript = primary;
        inSecondaryScript = !primary;
    }

    public void runPrimaryScript() {
        if (!runScript()) {
            inPrimaryScript = false;
            --SceneManager.primaryScriptCount;
        }
    }

    public void runSecondaryScript() {
        if (!runScript()) {
            inSecondaryScript = false;
            --SceneManager.secondaryScriptCount;
        }
    }

    /** Runs one frame of the script; false once it has ended. */
    private boolean runScript() {
        // A pending move comes first, at most 2 pixels per axis each frame, e.g. 5 pixels take 2,
        // 2, 1; it does not test the map or other actors.
        if (moveX != 0 || moveY != 0) {
            int dx = Math.max(-2, Math.min(2, moveX));
            int dy = Math.max(-2, Math.min(2, moveY));
            posX += dx << 8;
            posY += dy << 8;
            moveX -= dx;
            moveY -= dy;
            place();
            if (moveX == 0 && moveY == 0) {
                playAnimation(IDLE, -1, false);
            }
            return true;
        }
        // A wait of n holds the script n frames after the frame that read it.
        if (scriptWait > 0) {
            --scriptWait;
            return true;
        }
        // Face and action commands run at once and the loop goes on; move and wait end the frame,
        // and an unknown command ends the script.
        while (scriptPc < script.length) {
            byte[] command = script[scriptPc++];
            switch (command[0]) {
                case SceneManager.ACT_MOVE:
                    moveX = SceneManager.readShort(command, 1);
                    moveY = SceneManager.readShort(command, 3);
                    // Horizontal movement decides the facing; a move of 0, 0 faces down.
                    applyFacing(moveX < 0 ? LEFT : moveX > 0 ? RIGHT : moveY < 0 ? UP : DOWN);
                    playAnimation(WALK, -1, false);
                    return true;
                case SceneManager.ACT_FACE:
                    applyFacing(command[1]);
                    break;
                case SceneManager.ACT_ACTION:
                    playAction(command[1]);
                    break;
                case SceneManager.ACT_WAIT:
                    // Read unsigned, so a wait can be up to 255 frames.
                    scriptWait = command[1] & 0xFF;
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /** Record fields, then attribute indexes, to keep when the player leaves the level. */
    public byte[][] getSaveFields() {
        return SAVE_FIELDS;
    }

    public void applyState(int newState) {
        state = newState;
        // A dead actor shows the idle action; an attack plays once, every other state repeats.
        playAnimation(newState == DEAD ? IDLE : newState, newState == ATTACK ? 1 : -1, true);
    }

    public void applyFacing(int newFacing) {
        facing = newFacing;
        // Before the first play there is no action to turn; the new facing is used when one
        // starts.
        if (action >= 0) {
            // Four entries per action, one per facing, e.g. walking left is entry 1 * 4 + 2 = 6.
            animation.play(action * 4 + facing, -1);
        }
    }

    /** Hides the actor for good (false) or shows it again. */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            flags |= VISIBLE;
        } else {
            flags &= ~VISIBLE;
            // Hiding also marks the record HIDDEN so init refuses it later; showing again sets
            // only VISIBLE and leaves that mark.
            setScriptValue(actorId, (short) 2, getScriptValue(2) | HIDDEN);
        }
        place();
    }

    /** Plays an action once. */
    public void playAction(int n) {
        playAnimation(n, 1, true);
    }

    /** Plays an action in the actor's facing; without restart an action already playing goes on. */
    public void playAnimation(int n, int loops, boolean restart) {
        // When the same action goes on unrestarted, the loops argument has no effect.
        if (restart || n != action) {
            action = n;
            animation.play(n * 4 + facing, loops);
        }
    }

    public void centerCamera() {
        Camera.targetX = posX >> 8;
        // Aims 12 pixels above the feet, half the 24-pixel height of the bounds.
        Camera.targetY = (posY >> 8) - 12;
    }
}
