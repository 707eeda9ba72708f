package unnamed;

/**
 * A monster: walks at the player when near, hurts it on contact and is gone at HP 0, giving its
 * exp (twice as much with double exp bought) and money.
 */
public final class Monster extends Actor {
    private static final int RANGE = 120;

    /** A monster that shows is alive, also one that has come back after it was killed. */
    public boolean init(int slot, int id, boolean playerCreation) {
        boolean done = super.init(slot, id, playerCreation);
        // A monster that was dead but shows again acts as if new.
        if (state == DEAD && hasFlags(VISIBLE)) {
            state = IDLE;
        }
        return done;
    }

    public void updateLogic() {
        PlayerActor player = GameMain.player;
        if (state == DEAD) {
            return;
        }
        // Positions hold pixels times 256; >> 8 gives pixels.
        int dx = (player.posX - posX) >> 8;
        int dy = (player.posY - posY) >> 8;
        if (Math.abs(dx) > RANGE || Math.abs(dy) > RANGE) {
            if (state != IDLE) {
                applyState(IDLE);
            }
            return;
        }
        if (Draw.intersects(getBounds(boundsBuffer), player.getBounds(new short[4]))) {
            // Contact hurts only every 8th frame of playFrames.
            if (playFrames % 8 == 0) {
                player.hurt(attributes[4]);
            }
            return;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            applyFacing(dx < 0 ? LEFT : RIGHT);
            move(dx < 0 ? -2 : 2, 0);
        } else {
            applyFacing(dy < 0 ? UP : DOWN);
            move(0, dy < 0 ? -2 : 2);
        }
        if (state != WALK) {
            applyState(WALK);
        }
    }

    /** Takes a blow of the given attack, less the monster's defence. */
    public void hit(int attack) {
        if (state == DEAD) {
            return;
        }
        // At least 1 damage: attack 10 on defence 12 still takes 1.
        attributes[0] -= Math.max(1, attack - attributes[5]);
        if (attributes[0] <= 0) {
            attributes[0] = 0;
            applyState(DEAD);
            flags &= ~VISIBLE;
            place();
            // The hidden bit also goes into the stored script value, not only VISIBLE.
            setScriptValue(actorId, (short) 2, getScriptValue(2) | HIDDEN);
            int exp = attributes[35];
            // purchased[4] is the bought double exp.
            if (MenuManager.purchased[4]) {
                exp *= 2;
            }
            GameMain.player.addMoney(attributes[14]);
            GameMain.player.gainExp(exp);
        }
    }
}
