/*
 * Is the root object for podcast feeds: it names the rss element and holds its single required
 * channel. It also declares the atom and itunes namespace prefixes, and it ignores any other
 * unknown content.
 */
package mobi.evraren.err.model.data.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "rss", strict = false)
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2005/Atom", prefix = "atom"),
        @Namespace(reference = "http://www.itunes.com/dtds/podcast-1.0.dtd", prefix = "itunes")
})
public class Rss {
    @Element(name = "channel")
    private Channel channel;

    public Channel getChannel() {
        return channel;
    }
}
