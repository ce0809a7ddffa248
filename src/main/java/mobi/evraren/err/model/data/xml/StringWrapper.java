/*
 * Captures the text content of a string root element as one String.
 */
package mobi.evraren.err.model.data.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "string", strict = false)
public class StringWrapper {
    @Text
    private String content;

    public String getContent() {
        return content;
    }
}
