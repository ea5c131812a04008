/*
 * Maps an RSS channel element to an optional title and an inline list of event items. Reading the
 * items through getItems also sets each item's registration status from its uploader and
 * subscription fields.
 */
package ch.nth.android.apload.common.data.calendar;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "channel")
public class EventChannel implements Serializable {
    private static final long serialVersionUID = 8517559002148174307L;

    @Element(required = false)
    public String title;

    @ElementList(inline = true)
    public List<EventItem> items;

    /**
     * Recomputes the status on every call. A flag of "true" or "false", in any case, sets
     * REGISTERED or UNREGISTERED whatever the uploader is. Any other non-null text leaves the
     * previous status in place.
     */
    public List<EventItem> getItems() {
        // setting correct Register Status
        for (EventItem item : items) {
            if (item.uploader != null && !TextUtils.isEmpty(item.uploader)) {
                // upload possible
                if (item.eventSubscribed != null) {
                    if (item.eventSubscribed.equalsIgnoreCase("true")) {
                        item.setRegistered(EventItem.RegisterStatus.REGISTERED);
                    } else if (item.eventSubscribed.equalsIgnoreCase("false")) {
                        item.setRegistered(EventItem.RegisterStatus.UNREGISTERED);
                    }
                } else {
                    // With no flag, a non-empty uploader gives UNAVAILABLE, while an empty or null
                    // one gives UNDEFINED.
                    item.setRegistered(EventItem.RegisterStatus.UNAVAILABLE);
                }
            } else {
                // no upload possible
                if (item.eventSubscribed != null) {
                    if (item.eventSubscribed.equalsIgnoreCase("true")) {
                        item.setRegistered(EventItem.RegisterStatus.REGISTERED);
                    } else if (item.eventSubscribed.equalsIgnoreCase("false")) {
                        item.setRegistered(EventItem.RegisterStatus.UNREGISTERED);
                    }
                } else {
                    item.setRegistered(EventItem.RegisterStatus.UNDEFINED);
                }
            }
        }
        return items;
    }

    /**
     * Reads the field directly, so statuses are not recomputed. TextUtils.equals counts two nulls
     * as equal, so a null guid matches the first item without one. Returns -1 when nothing matches
     * or the list is null.
     */
    public int getPositionForGuid(String guid) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (TextUtils.equals(items.get(i).getGuid(), guid)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setItems(List<EventItem> items) {
        this.items = items;
    }
}
