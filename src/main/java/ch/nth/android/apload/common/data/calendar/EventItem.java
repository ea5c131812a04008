/*
 * Holds one calendar entry read from the feed: text fields, enclosures, extra properties, and
 * start, end and publication dates kept as raw strings. The date helpers all read those strings
 * the same way. A value longer than ten characters is taken as "yyyy-MM-dd HH:mm:ss", and anything
 * else as "yyyy-MM-dd". They reformat it for display or turn it into epoch milliseconds, and fall
 * back to "", "00:00" or -1 when parsing fails. Enclosure helpers scan the list in order and take
 * the first match. The registration status is not read from XML; the owning channel computes it
 * when its items are read.
 */
package ch.nth.android.apload.common.data.calendar;

import android.text.TextUtils;

import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "item")
public class EventItem implements Serializable {
    private static final long serialVersionUID = -6952167839619380098L;
    /**
     * UNAVAILABLE marks an item with an uploader but no subscription flag. UNDEFINED is both the
     * initial value and the result when neither is present.
     */
    public enum RegisterStatus {REGISTERED, UNREGISTERED, UNDEFINED, UNAVAILABLE};
    /**
     * No XML annotation maps this field, so it stays UNDEFINED until EventChannel.getItems sets
     * it.
     */
    private RegisterStatus registered = RegisterStatus.UNDEFINED;

    @ElementList(entry = "enclosure", inline = true, required = false)
    public List<ChannelItemEnclosure> enclosure;

    @Element(required = false)
    private String guid;

    @Element(required = false)
    public String title;

    @Element(required = false)
    public String subtitle;

    @Element(required = false)
    public String description;

    @Element(required = false)
    public String pubDate;

    /**
     * The element is named "public", which is a Java keyword, so it is bound to a field with
     * another name.
     */
    @Element(name = "public", required = false)
    public String share = "";

    @Element(required = false)
    public String upload = "";

    @Element(required = false)
    public String uploader = "";

    /**
     * The nthrss prefix ties these three elements to the feed's extension namespace. The dates are
     * parsed only when the getters below are called.
     */
    @Element(required = false)
    @Namespace(prefix = "nthrss")
    public String eventStartDate;
    @Element(required = false)
    @Namespace(prefix = "nthrss")
    public String eventEndDate;
    @Element(required = false)
    @Namespace(prefix = "nthrss")
    public String eventSubscribed;

    @ElementList(required = false)
    public List<Property> additional;

    /**
     * Matches by substring, so a type such as "application/pdf" counts.
     */
    public boolean containsPdf() {
        if (enclosure != null) {
            for (int i = 0; i < enclosure.size(); i++) {
                if (enclosure.get(i).getType().contains("pdf")) {
                    return true;
                }
            }
        }
        return  false;
    }

    /**
     * Ten characters is the length of a bare "yyyy-MM-dd" date, so anything longer is taken to
     * carry a time part.
     */
    public boolean doesEndDateContainTime() {
        return eventEndDate != null && eventEndDate.length() > 10;
    }

    public boolean doesStartDateContainTime() {
        return eventStartDate != null && eventStartDate.length() > 10;
    }

    /**
     * Creates an empty list on first access, so callers never receive null and later additions are
     * kept on this item.
     */
    public List<Property> getAdditional() {
        if (additional == null) {
            additional = new ArrayList<Property>();
        }
        return additional;
    }

    public List<ChannelItemEnclosure> getEnclosure() {
        return enclosure;
    }

    /**
     * Returns the end date as "dd.MM.yyyy" with any time dropped. A null or unparseable value
     * yields an empty string because every exception is caught.
     */
    public String getEndDateOnly() {
        try {
            if (eventEndDate != null && eventEndDate.length() > 10) {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdfFinal = new SimpleDateFormat("dd.MM.yyyy");
                return sdfFinal.format(sdfSource.parse(eventEndDate).getTime());
            } else {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdfFinal = new SimpleDateFormat("dd.MM.yyyy");
                return sdfFinal.format(sdfSource.parse(eventEndDate).getTime());
            }
        } catch (Exception e) {
            return "";
        }
    }

    public String getEventEndDateTime() {
        return getDateTime(eventEndDate);
    }

    /**
     * Handles three cases. A full timestamp is parsed as is, and a bare date is padded to
     * midnight. An empty or null end falls back to midnight of the start date, going through
     * getStartDateOnly and so its "dd.MM.yyyy" form. Times are read in the default time zone. Any
     * failure, including a missing start, yields -1.
     */
    public long getEventEndInMilliseconds() {
        try {
            if (eventEndDate != null && eventEndDate.length() > 10) {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return sdfSource.parse(eventEndDate).getTime();
            } else {
                if (eventEndDate != null && !eventEndDate.isEmpty()) {
                    SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    return sdfSource.parse(eventEndDate + " 00:00:00").getTime();
                } else {
                    SimpleDateFormat sdfSource = new SimpleDateFormat("dd.MM.yyy HH:mm:ss");
                    return sdfSource.parse(getStartDateOnly() + " 00:00:00").getTime();
                }
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A date-only value fails the full-timestamp pattern and lands in the catch, so it returns
     * "00:00" just as an empty one does.
     */
    public String getEventEndTime() {
        if (eventEndDate != null && !eventEndDate.isEmpty()) {
            try {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdfFinal = new SimpleDateFormat("HH:mm");
                return sdfFinal.format(sdfSource.parse(eventEndDate));
            } catch (Exception e) {
                return "00:00";
            }
        } else {
            return "00:00";
        }
    }

    public String getEventStartDateTime() {
        return getDateTime(eventStartDate);
    }

    /**
     * Unlike the end variant, this has no fallback. A null start becomes the text "null 00:00:00",
     * which fails to parse and returns -1.
     */
    public long getEventStartInMilliseconds() {
        try {
            if (eventStartDate != null && eventStartDate.length() > 10) {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return sdfSource.parse(eventStartDate).getTime();
            } else {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return sdfSource.parse(eventStartDate + " 00:00:00").getTime();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public String getEventStartTime() {
        if (eventStartDate != null && !eventStartDate.isEmpty()) {
            try {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdfFinal = new SimpleDateFormat("HH:mm");
                return sdfFinal.format(sdfSource.parse(eventStartDate));
            } catch (Exception e) {
                return "00:00";
            }
        } else {
            return "00:00";
        }
    }

    public String getEventSubscribed() {
        return eventSubscribed;
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Returns the "title" property of the first enclosure that has one, which is not necessarily
     * the PDF enclosure found by getPdfUrl.
     */
    public String getPdfTitle() {
        if (enclosure != null) {
            for (ChannelItemEnclosure encl : enclosure) {
                for (Map.Entry<String, String> e : encl.getProperties().entrySet()) {
                    if (e.getKey().equals("title")) {
                        return e.getValue();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Finds the same enclosure that containsPdf would find and returns its URL, or an empty string
     * when there is none.
     */
    public String getPdfUrl() {
        if (enclosure != null) {
            for (int i = 0; i < enclosure.size(); i++) {
                if (enclosure.get(i).getType().contains("pdf")) {
                    return enclosure.get(i).getUrl();
                }
            }
        }
        return "";
    }

    public String getPubDate() {
        return getDateTime(pubDate);
    }

    public RegisterStatus getRegistered() {
        return registered;
    }

    public String getStartDateOnly() {
        try {
            if (eventStartDate != null && eventStartDate.length() > 10) {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdfFinal = new SimpleDateFormat("dd.MM.yyyy");
                return sdfFinal.format(sdfSource.parse(eventStartDate).getTime());
            } else {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdfFinal = new SimpleDateFormat("dd.MM.yyyy");
                return sdfFinal.format(sdfSource.parse(eventStartDate).getTime());
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null rather than "" when no enclosure has a "thumburl" property, so callers must
     * check for null.
     */
    public String getThumbUrl() {
        if (enclosure != null) {
            for (ChannelItemEnclosure encl : enclosure) {
                for (Map.Entry<String, String> e : encl.getProperties().entrySet()) {
                    if (e.getKey().equals("thumburl")) {
                        return e.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shared by the start, end and publication getters. A full timestamp becomes "dd.MM.yyyy,
     * HH:mm" and a bare date becomes "dd.MM.yyyy". Null or any other shape yields an empty string.
     */
    private String getDateTime(String time) {
        try {
            if (time != null && time.length() > 10) {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdfFinal = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
                return sdfFinal.format(sdfSource.parse(time).getTime());
            } else {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdfFinal = new SimpleDateFormat("dd.MM.yyyy");
                return sdfFinal.format(sdfSource.parse(time).getTime());
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike.
     */
    public boolean isEndDateEmpty() {
        return TextUtils.isEmpty(eventEndDate);
    }

    public void setEnclosure(List<ChannelItemEnclosure> enclosure) {
        this.enclosure = enclosure;
    }

    public void setEventSubscribed(String eventSubscribed) {
        this.eventSubscribed = eventSubscribed;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setRegistered(RegisterStatus registered) {
        this.registered = registered;
    }
}
