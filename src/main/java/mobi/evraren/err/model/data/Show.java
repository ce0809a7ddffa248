package mobi.evraren.err.model.data;

import java.io.Serializable;
import java.util.Date;

import mobi.evraren.err.util.AppUtils;

/**
 * One show of a day's schedule, as the schedule API sends it. The start (published) and end
 * (updated) times are ISO strings like "2015-03-01T10:00:00+0200".
 */
public class Show implements Serializable {

    /**
     * Every field is a String, so instances serialize with no extra handling.
     */
    private String id;
    private String radioSeriesId;
    private String header;
    private String lead;
    private String image;
    private String published;
    private String updated;
    private String primaryCategory;

    public String getId() {
        return id;
    }

    public String getRadioSeriesId() {
        return radioSeriesId;
    }

    public String getHeader() {
        return header;
    }

    public String getLead() {
        return lead;
    }

    public String getImage() {
        return image;
    }

    public String getPublished() {
        return published;
    }

    public String getUpdated() {
        return updated;
    }

    public String getPrimaryCategory() {
        return primaryCategory;
    }

    /**
     * Parsed on each call, not cached; the string getters return the raw text.
     */
    public Date getPublishedDate() {
        return AppUtils.parseDate(published);
    }

    public Date getUpdatedDate() {
        return AppUtils.parseDate(updated);
    }
}
