package mobi.evraren.err.model.event;

import java.util.ArrayList;

import mobi.evraren.err.model.data.PodcastFeedItem;

/**
 * The list of all podcast series, or the code of why it could not be had: 1 no portal, 2 request failed.
 */
public class PodcastFeedEvent {

    private final ArrayList<PodcastFeedItem> items;
    private final int code;

    /**
     * Failure form with null items; passing 0 here would report success with no list.
     */
    public PodcastFeedEvent(int code) {
        this.items = null;
        this.code = code;
    }

    /**
     * Success form; a null list still reports success.
     */
    public PodcastFeedEvent(ArrayList<PodcastFeedItem> items) {
        this.items = items;
        this.code = 0;
    }

    public ArrayList<PodcastFeedItem> getItems() {
        return items;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
