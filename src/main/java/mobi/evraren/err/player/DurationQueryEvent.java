/*
 * Immutable answer to a duration query that ties the measured length to the request's event id and
 * to the media path, so a listener can match the answer to what it asked for.
 */
package mobi.evraren.err.player;

/**
 * The duration of a media file in milliseconds, -1 when it could not be read.
 */
public class DurationQueryEvent {

    private final String eventId;
    private final String path;
    private final int duration;
    private final boolean success;

    public DurationQueryEvent(String eventId, String path, int duration, boolean success) {
        this.eventId = eventId;
        this.path = path;
        this.duration = duration;
        this.success = success;
    }

    public String getEventId() {
        return eventId;
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Prints every field, success included, for logs.
     */
    @Override
    public String toString() {
        return "DurationQueryEvent{" + "eventId=" + eventId + ", " + "path=" + path + ", " + "duration=" + duration + ", " + "success=" + success + "}";
    }
}
