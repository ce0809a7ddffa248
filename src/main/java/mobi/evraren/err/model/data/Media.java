package mobi.evraren.err.model.data;

/**
 * A media file of a show. podcast is the audio URL, source the fallback URL and imageUrl a file
 * name on the image server; duration is in milliseconds.
 */
public class Media {

    /**
     * Only duration has a setter; the other fields stay null unless set through reflection.
     */
    private String id;
    private String podcast;
    private String source;
    private String imageUrl;
    private String caption;
    private String lead;
    private String type;
    private long duration;

    public String getId() {
        return id;
    }

    public String getPodcast() {
        return podcast;
    }

    public String getSource() {
        return source;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCaption() {
        return caption;
    }

    public String getLead() {
        return lead;
    }

    public String getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Takes an int, so the largest value is 2,147,483,647 ms, about 24.8 days. The getter returns
     * it widened to long.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }
}
