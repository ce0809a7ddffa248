/*
 * Immutable snapshot of the track a player holds: type, path, ids, title, artwork, download data,
 * summary, duration and two flags, built in one constructor call and read through getters so every
 * screen can redraw the same track.
 */
package mobi.evraren.err.player;

/**
 * The track the service plays now, sent to the screens after each player action; player type 1 is a stream, 2 the tempo player.
 */
public class PlayerMediaChangeEvent {

    private final int playerType;
    private final String path;
    private final String id;
    private final String title;
    private final String imageUrl;
    private final String downloadId;
    private final String fileName;
    private final String summary;
    /**
     * A long here, unlike the int durations of the other player events, so conversions may be
     * needed when values move between them.
     */
    private final long duration;
    private final boolean success;
    private final boolean autoPlay;

    /**
     * Twelve positional arguments, several of them Strings next to each other and two booleans in
     * a row; a swap between same-typed arguments compiles without complaint, so callers must
     * follow this order exactly when it changes.
     */
    public PlayerMediaChangeEvent(int playerType, String path, String id, String title, String imageUrl, String downloadId, String fileName, String summary, long duration, boolean success, boolean autoPlay, int action) {
        this.playerType = playerType;
        this.path = path;
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.downloadId = downloadId;
        this.fileName = fileName;
        this.summary = summary;
        this.duration = duration;
        this.success = success;
        this.autoPlay = autoPlay;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSummary() {
        return summary;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }
}
