/*
 * Root rss element of the event feed, wrapping exactly one required channel element.
 */
package ch.nth.android.apload.common.data.calendar;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "rss")
public class EventRss implements Serializable {
    private static final long serialVersionUID = 4878466674506207062L;

    @Element
    public EventChannel channel;
}
