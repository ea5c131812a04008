package ch.nth.android.apload.common.data.contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Root of the contacts feed: the <contact> elements sit directly inside it.
 */
@Root(strict = false)
public class Contacts implements Serializable {
    private static final long serialVersionUID = -4915713482064581223L;

    @ElementList(inline = true, entry = "contact", required = false)
    public List<Contact> contacts = new ArrayList<>();

    public List<Contact> getContacts() {
        return contacts;
    }
}
