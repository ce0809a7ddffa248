/*
 * Maps an RSS channel element onto fields through Simple XML annotations. Rss holds one Channel,
 * and the Channel holds the feed's metadata, an optional image and the list of Item entries.
 * Because the root is not strict, unknown child elements are skipped. Every element not marked
 * required = false must be present, or deserialization of the whole feed fails. The class exposes
 * only getters, so the parser sets the fields by reflection.
 */
package mobi.evraren.err.model.data.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "channel", strict = false)
public class Channel {
    @Element(name = "title")
    private String title;
    @Element(name = "link")
    private String link;
    @Element(name = "category")
    private String category;
    @Element(name = "description")
    private String description;
    @Element(name = "copyright")
    private String copyRight;
    @Element(name = "language")
    private String language;
    @Element(name = "pubDate")
    private String pubDate;
    @Element(name = "lastBuildDate")
    private String lastBuildDate;
    @Element(name = "docs")
    private String docs;
    @Element(name = "managingEditor")
    private String managingEditor;
    @Element(name = "webMaster")
    private String webMaster;
    @Element(name = "generator")
    private String generator;
    /**
     * The only optional element, so a feed without an image parses and getImage returns null.
     */
    @Element(name = "image", required = false)
    private Image image;
    /**
     * Inline means the item elements sit directly under channel with no wrapping element.
     */
    @ElementList(inline = true)
    private ArrayList<Item> items;

    public String getCategory() {
        return category;
    }

    public String getCopyRight() {
        return copyRight;
    }

    public String getDescription() {
        return description;
    }

    public String getDocs() {
        return docs;
    }

    public String getGenerator() {
        return generator;
    }

    public Image getImage() {
        return image;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public String getLanguage() {
        return language;
    }

    public String getLastBuildDate() {
        return lastBuildDate;
    }

    public String getLink() {
        return link;
    }

    public String getManagingEditor() {
        return managingEditor;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getTitle() {
        return title;
    }

    public String getWebMaster() {
        return webMaster;
    }
}
