package mobi.evraren.err.model.event;

/**
 * The song playing now on the live channel, as the radio content service gives it.
 */
public class CurrentSongEvent {

    private final String song;
    private final boolean success;

    /**
     * Both values are fixed at construction, so a posted event cannot change afterwards.
     */
    public CurrentSongEvent(String song, boolean success) {
        this.song = song;
        this.success = success;
    }

    public String getSong() {
        return song;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "CurrentSongEvent{" + "song=" + song + ", " + "success=" + success + "}";
    }
}
