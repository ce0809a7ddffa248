package mobi.evraren.err.player;

/**
 * The duration of a stream that the player itself reports, in milliseconds.
 */
public class AlternativeDurationEvent {

    /**
     * Identifies the stream the duration was measured for.
     */
    private final String path;
    /**
     * Milliseconds, as the player reports them.
     */
    private final int duration;

    public AlternativeDurationEvent(String path, int duration) {
        this.path = path;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }
}
