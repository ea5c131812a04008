/*
 * Holds one contact read by Simple XML from a "contact" element, with optional text fields and an
 * optional list of extra key/value properties. That list may be null after reading: getAdditional
 * creates it on demand, while the two lookup methods leave it null and return null. Contacts sort
 * by getFullNameUppercase.
 */
package ch.nth.android.apload.common.data.contact;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "contact")
public class Contact implements Serializable, Comparable<Contact> {

    private static final long serialVersionUID = 7878973278252014970L;

    @Attribute(required = false)
    public int id;

    @Element(name = "phone_business", required = false)
    public String phoneBusiness;

    @Element(name = "phone_private", required = false)
    public String phonePrivate;

    @Element(name = "phone_mobile", required = false)
    public String phoneMobile;

    @Element(name = "last_name", required = false)
    public String lastName;

    @Element(required = false)
    public String email;

    @Element(required = false)
    public String address;

    @Element(required = false)
    public String city;

    @Element(required = false)
    public String name;

    @Element(required = false)
    public String photo;

    @Element(required = false)
    public String web;

    @ElementList(required = false)
    public List<ContactProperty> additional;

    /**
     * Uses String.compareTo, so order follows character codes: "Van Dam Ann" sorts before "Vance
     * Bob" because a space (32) comes before "c".
     */
    @Override
    public int compareTo(@NonNull Contact o) {
        String sort = this.getFullNameUppercase();
        String secondSort = o.getFullNameUppercase();
        return sort.compareTo(secondSort);
    }

    /**
     * Stores a new empty list when none was read, so the result is never null and items added to
     * it stay on the contact.
     */
    public List<ContactProperty> getAdditional() {
        if(additional == null) {
            additional = new ArrayList<>();
        }

        return additional;
    }

    /**
     * Returns null when no list was read but an empty list when nothing matches. The match
     * compares the enum constant's name ignoring case, so Type.ADDRESS matches a type of
     * "address".
     */
    public List<ContactProperty> getAdditionalPropertiesByType(ContactProperty.Type type) {
        if (additional != null) {
            List<ContactProperty> property = new ArrayList<>();
            for (ContactProperty tmp : additional) {
                if (type.toString().equalsIgnoreCase(tmp.type)) {
                    property.add(tmp);
                }
            }

            return property;
        }

        return null;
    }

    /**
     * Returns the value of the first property whose key equals the argument ignoring case;
     * properties with a null key are skipped, and null comes back when nothing matches or no list
     * was read.
     */
    public String getAdditionalPropertyByKey(String key) {
        if (additional != null) {
            for (ContactProperty tmp : additional) {
                if (tmp.key != null && tmp.key.equalsIgnoreCase(key)) {
                    return tmp.value;
                }
            }
        }

        return null;
    }

    /**
     * Plain concatenation, so a missing part shows up as the text "null".
     */
    public String getFullName() {
        return this.lastName + " " + this.name;
    }

    /**
     * For example, lastName "van Dam" and name "Ann" give "Van Dam Ann". A null or empty lastName
     * gives " Ann", which sorts before the contacts that have one.
     */
    public String getFullNameUppercase() {
        if (this.lastName == null || this.lastName.isEmpty()) {
            return " " + this.name;
        }
        return this.lastName.substring(0, 1).toUpperCase() + this.lastName.substring(1, this.lastName.length()) + " " + this.name;
    }
}
