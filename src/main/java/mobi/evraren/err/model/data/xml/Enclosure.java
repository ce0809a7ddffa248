package mobi.evraren.err.model.data.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The enclosure of an RSS item: the audio file's URL, its length in bytes and its mime type.
 */
@Root(name = "enclosure", strict = false)
public class Enclosure {
    /**
     * url is required, so an enclosure without it fails to parse. strict = false lets unknown
     * attributes pass.
     */
    @Attribute(name = "url")
    private String url;
    /**
     * A missing length leaves 0, and a missing type leaves null.
     */
    @Attribute(name = "length", required = false)
    private long length;
    @Attribute(name = "type", required = false)
    private String type;

    public String getUrl() {
        return url;
    }

    public long getLength() {
        return length;
    }

    public String getType() {
        return type;
    }
}
