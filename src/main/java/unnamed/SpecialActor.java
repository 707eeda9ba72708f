package unnamed;

/**
 * A place on the map, such as a portal, whose event starts when the player steps onto it.
 */
public final class SpecialActor extends Actor {
    /**
     * Starts true, so a player already standing here does not trigger it. Only a new step onto the
     * place starts the event, and only in state 4.
     */
    private boolean touched = true;

    public void updateLogic() {
        boolean touching = Draw.intersects(getBounds(boundsBuffer), GameMain.player.getBounds(new short[4]));
        if (touching && !touched && eventId >= 0 && GameMain.state == 4) {
            SceneManager.startEvent(eventId, this);
        }
        touched = touching;
    }
}
