package unnamed;

/**
 * A person on the map. Talking to it turns it to the player and starts its event.
 */
public final class ActorSprite extends Actor {
    public void talk(Actor speaker) {
        // A person whose event is -1 ignores talk and keeps its facing.
        if (eventId < 0) {
            return;
        }
        int dx = (speaker.posX - posX) >> 8;
        int dy = (speaker.posY - posY) >> 8;
        // Turns along the larger offset; a tie turns up or down.
        if (Math.abs(dx) > Math.abs(dy)) {
            applyFacing(dx < 0 ? LEFT : RIGHT);
        } else {
            applyFacing(dy < 0 ? UP : DOWN);
        }
        SceneManager.startEvent(eventId, this);
    }
}
