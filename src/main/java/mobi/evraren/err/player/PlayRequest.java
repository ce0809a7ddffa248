/*
 * Immutable reply carrying a source's playback position, keyed by the request's event id and the
 * source path so the asker can tell its own answer from others.
 */
package mobi.evraren.err.player;

/**
 * The service's answer to a position query: the position of the source in milliseconds.
 */
public class PlayRequest {

    private final String eventId;
    private final String path;
    private final int position;
    private final boolean success;

    /**
     * Position is held as an int of milliseconds.
     */
    public PlayRequest(String eventId, String path, int position, boolean success) {
        this.eventId = eventId;
        this.path = path;
        this.position = position;
        this.success = success;
    }

    public String getEventId() {
        return eventId;
    }

    public String getPath() {
        return path;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Shows all four fields, success included, for logging.
     */
    @Override
    public String toString() {
        return "PlayRequest{" + "eventId=" + eventId + ", " + "path=" + path + ", " + "position=" + position + ", " + "success=" + success + "}";
    }
}
