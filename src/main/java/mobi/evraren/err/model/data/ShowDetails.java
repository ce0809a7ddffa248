/*
 * Holder with getters only for one show's lead and body texts, image, update timestamp and media
 * files.
 */
package mobi.evraren.err.model.data;

import java.util.ArrayList;

/**
 * The content of one show: its texts, image and media files.
 */
public class ShowDetails {

    private String lead;
    private String body;
    private String image;
    private String emorPathFromPrimaryCategory;
    private long updatedTimestamp;
    private ArrayList<Media> mediaFiles;

    public String getLead() {
        return lead;
    }

    public String getBody() {
        return body;
    }

    public String getImage() {
        return image;
    }

    public String getEmorPathFromPrimaryCategory() {
        return emorPathFromPrimaryCategory;
    }

    public long getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public ArrayList<Media> getMediaFiles() {
        // Returns the list field itself, so changes made by a caller change this ShowDetails.
        return mediaFiles;
    }
}
