/*
 * Maps one RSS item onto fields through Simple XML and gives each item an identity based on its
 * guid. Title, description and subtitle may be absent. The other annotated elements are required,
 * so a missing link, category, pubDate, guid or enclosure fails the parse. duration is not read
 * from XML; callers set it afterwards. getPubDateInMillis turns the text pubDate into epoch
 * milliseconds, with -1 meaning unknown.
 */
package mobi.evraren.err.model.data.xml;

import android.text.TextUtils;

import app.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "item", strict = false)
public class Item {
    /**
     * The US locale keeps weekday and month names in English whatever the device locale is, as RSS
     * dates require.
     */
    private static final SimpleDateFormat PUB_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "link")
    private String link;
    @Element(name = "category")
    private String category;
    @Element(name = "description", required = false)
    private String description;
    @Element(name = "pubDate")
    private String pubDate;
    @Element(name = "guid")
    private String guid;
    @Element(name = "subtitle", required = false)
    private String subtitle;
    /**
     * Has no annotation, so it stays 0 after parsing until setDuration is called.
     */
    private int duration;
    @Element(name = "enclosure")
    private Enclosure enclosure;

    /**
     * Equality rests only on guid, and an item with a null guid never equals another instance.
     * hashCode follows the guid, so hash-based collections treat equal items as the same.
     */
    @Override
    public boolean equals(Object o) {
        //if it is the same address, they must be the same
        if (o == this) {
            return true;
        }

        if (o instanceof Item) {
            Item item = (Item) o;
            return (item.guid != null && item.guid.equals(guid));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Items with a null guid all hash to 0, which stays consistent with equals, because they
        // never equal one another.
        return guid != null ? guid.hashCode() : 0;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public Enclosure getEnclosure() {
        return enclosure;
    }

    public String getGuid() {
        return guid;
    }

    public String getLink() {
        return link;
    }

    public String getPubDate() {
        return pubDate;
    }

    /**
     * Returns -1 both for an empty or null pubDate and for text that does not match
     * PUB_DATE_FORMAT. A parse failure is logged, not thrown, so callers must treat -1 as no date.
     */
    public long getPubDateInMillis() {
        if (TextUtils.isEmpty(pubDate)) {
            return -1;
        }
        try {
            Date date = PUB_DATE_FORMAT.parse(pubDate);
            return date.getTime();
        } catch (ParseException e) {
            Logger.log("getPubDateInMillis(): ParseException occurred. " + e.getMessage());
        }
        return -1;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
