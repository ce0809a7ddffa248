package mobi.evraren.err.model.event;

import mobi.evraren.err.model.data.xml.Rss;

/**
 * The RSS feed of one series, or the code of why it could not be had: 1 no id, 2 request failed.
 */
public class PodcastFeedDetailsEvent {

    private final String radioSeriesId;
    private final Rss feed;
    private final int code;

    /**
     * Failure form: the feed stays null and the code is the nonzero reason.
     */
    public PodcastFeedDetailsEvent(String radioSeriesId, int code) {
        this.radioSeriesId = radioSeriesId;
        this.feed = null;
        this.code = code;
    }

    public PodcastFeedDetailsEvent(String radioSeriesId, Rss feed) {
        this.radioSeriesId = radioSeriesId;
        this.feed = feed;
        // Code 0 is what isSuccess reads as success, so this form always succeeds, even for a null
        // feed.
        this.code = 0;
    }

    public String getRadioSeriesId() {
        return radioSeriesId;
    }

    public Rss getFeed() {
        return feed;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
