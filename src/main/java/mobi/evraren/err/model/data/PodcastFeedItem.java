package mobi.evraren.err.model.data;

/**
 * One podcast series of the series list; imageFileName holds the whole image URL.
 */
public class PodcastFeedItem {

    private String radioSeriesId;
    private String showName;
    private String imageFileName;

    /**
     * This is the series id PodcastFeedAdapter passes on when a series is opened.
     */
    public String getRadioSeriesId() {
        return radioSeriesId;
    }

    public String getShowName() {
        return showName;
    }

    public String getImageFileName() {
        return imageFileName;
    }
}
