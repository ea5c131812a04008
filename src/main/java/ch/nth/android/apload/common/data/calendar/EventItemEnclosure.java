/*
 * Maps an enclosure element made of a required type attribute, an optional url, and inline nthrss
 * property elements collected into a key-to-value map. getProperty returns a stored value
 * converted from HTML to plain text.
 */
package ch.nth.android.apload.common.data.calendar;

import android.text.Html;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "enclosure")
public class EventItemEnclosure implements Serializable {
    private static final long serialVersionUID = 5093416795781370937L;

    @Attribute
    public String type = "";

    @Attribute(required = false)
    public String url = "";

    /**
     * Each property element supplies its key from a key attribute, and required = true makes the
     * deserializer expect the map to be present.
     */
    @ElementMap(entry = "property", key = "key", attribute = true, inline = true, required = true)
    @Namespace(prefix = "nthrss")
    public Map<String, String> properties = new HashMap<String, String>();

    public EventItemEnclosure() {
    }

    public EventItemEnclosure(String type, String url, Map<String, String> properties) {
        this.type = type;
        this.url = url;
        this.properties = properties;
    }

    /**
     * Scans entries one by one for an exact key match and passes the value through Html.fromHtml,
     * so markup and entities become plain text. Returns null if the key is absent.
     */
    public String getProperty(final String key) {
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (e.getKey().equals(key)) {
                return Html.fromHtml(e.getValue()).toString();
            }
        }
        return null;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
