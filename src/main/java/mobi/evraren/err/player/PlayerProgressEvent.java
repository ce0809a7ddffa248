package mobi.evraren.err.player;

/**
 * The playing position of a source, in milliseconds.
 */
public class PlayerProgressEvent {

    private final String source;
    /**
     * Milliseconds into the source named above.
     */
    private final int position;

    public PlayerProgressEvent(String source, int position) {
        this.source = source;
        this.position = position;
    }

    public String getSource() {
        return source;
    }

    public int getPosition() {
        return position;
    }
}
