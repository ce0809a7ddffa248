/*
 * Immutable record of how a player handled one action: which request by event id, which player
 * type, which action code, whether it worked and which source it concerned.
 */
package mobi.evraren.err.player;

/**
 * A player's answer to an action: 1 prepared, 2 play, 3 pause, 4 stop, 5 reset, 6 seek, 7 complete, 8 error, 9 sync.
 */
public class PlayerEvent {

    private final String eventId;
    private final int playerType;
    /**
     * Listeners compare this against the codes in the class note; nothing here checks that it
     * falls in that range.
     */
    private final int action;
    private final boolean success;
    /**
     * Path or URL of the media the action applied to.
     */
    private final String source;

    public PlayerEvent(String eventId, int playerType, int action, boolean success, String source) {
        this.eventId = eventId;
        this.playerType = playerType;
        this.action = action;
        this.success = success;
        this.source = source;
    }

    public String getEventId() {
        return eventId;
    }

    public int getPlayerType() {
        return playerType;
    }

    public int getAction() {
        return action;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "PlayerEvent{" + "eventId=" + eventId + ", " + "playerType=" + playerType + ", " + "action=" + action + ", " + "success=" + success + ", " + "source=" + source + "}";
    }
}
