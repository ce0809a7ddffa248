package mobi.evraren.err.model.event;

import java.util.List;

import mobi.evraren.err.model.data.Playlist;

/**
 * The answer to a playlist request; the list is null unless the show is over.
 */
public class PlaylistEvent {

    /**
     * Echoes the requester's id, so a subscriber can tell which request this answers.
     */
    private final String eventId;
    /**
     * Null when the show has not ended or the request failed, so check isSuccess first.
     */
    private final List<Playlist.Music> items;
    private final boolean success;

    public PlaylistEvent(String eventId, List<Playlist.Music> items, boolean success) {
        this.eventId = eventId;
        this.items = items;
        this.success = success;
    }

    public String getEventId() {
        return eventId;
    }

    public List<Playlist.Music> getItems() {
        return items;
    }

    public boolean isSuccess() {
        return success;
    }
}
