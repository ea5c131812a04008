/*
 * One extra contact field, read by Simple XML from a "property" element with optional type, key
 * and value text.
 */
package ch.nth.android.apload.common.data.contact;

import java.io.Serializable;

import org.simpleframework.xml.Element;

@Element(name = "property")
public class ContactProperty implements Serializable{

    private static final long serialVersionUID = -2775594416201045076L;

    /**
     * Contact.getAdditionalPropertiesByType compares these names with the type text, ignoring
     * case.
     */
    public enum Type {
        TEXT, ADDRESS, COMPANY;
    }

    @Element(required = false)
    public String type;

    @Element(required = false)
    public String key;

    @Element(required = false)
    public String value;
}
