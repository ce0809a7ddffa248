package mobi.evraren.err.model.data.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The optional image of an RSS channel.
 */
@Root(name = "image", strict = false)
public class Image {
    /**
     * Optional, so a channel image without a url still parses.
     */
    @Element(name = "url", required = false)
    private String url;
}
