/*
 * Immutable request to move the player onto another track, carrying album and song data, the
 * source, the publish date and flags for success, seek and podcast; the short constructor builds a
 * bare success or failure answer with every other field empty.
 */
package mobi.evraren.err.player;

/**
 * Switches the player to another track; player type 2 is a downloaded file, 1 a stream.
 */
public class SwitchTrackEvent {

    private final String eventId;
    private final int playerType;
    private final String albumId;
    private final String albumTitle;
    private final String albumCover;
    private final String source;
    private final String songId;
    private final String songTitle;
    private final String songArtist;
    /**
     * Held as a long; the short constructor leaves it at 0.
     */
    private final long publishedDate;
    private final boolean success;
    private final boolean seekPosition;
    private final boolean podcast;

    /**
     * Delegates with player type 0, null for every String, date 0 and all three flags false, so
     * only the event id and success carry meaning; a listener should check isSuccess before
     * reading anything else.
     */
    public SwitchTrackEvent(String eventId, boolean success) {
        this(eventId, 0, null, null, null, null, null, null, null, 0, success, false, false, false);
    }

    /**
     * Fourteen positional parameters with runs of Strings and of booleans; the compiler catches no
     * swap between same-typed neighbours, so every caller must match this order.
     */
    public SwitchTrackEvent(String eventId, int playerType, String albumId, String albumTitle, String albumCover, String source, String songId, String songTitle, String songArtist, long publishedDate, boolean success, boolean local, boolean seekPosition, boolean podcast) {
        this.eventId = eventId;
        this.playerType = playerType;
        this.albumId = albumId;
        this.albumTitle = albumTitle;
        this.albumCover = albumCover;
        this.source = source;
        this.songId = songId;
        this.songTitle = songTitle;
        this.songArtist = songArtist;
        this.publishedDate = publishedDate;
        this.success = success;
        this.seekPosition = seekPosition;
        this.podcast = podcast;
    }

    public String getEventId() {
        return eventId;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getAlbumCover() {
        return albumCover;
    }

    public String getSource() {
        return source;
    }

    public String getSongId() {
        return songId;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getSongArtist() {
        return songArtist;
    }

    public long getPublishedDate() {
        return publishedDate;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean hasSeekPosition() {
        return seekPosition;
    }

    public boolean isPodcast() {
        return podcast;
    }
}
