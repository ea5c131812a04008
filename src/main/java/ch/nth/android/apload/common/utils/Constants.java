/*
 * Holds date-format patterns and one text marker as shared string constants; the patterns use
 * java.text.SimpleDateFormat letters and come in _FROM and _TO pairs per screen.
 */
package ch.nth.android.apload.common.utils;

public class Constants {

    public static final String BLOG_DATE_FORMAT_FROM = "yyyy-MM-dd HH:mm:ss";
    public static final String BLOG_DATE_FORMAT_TO = "dd.MM.yyyy, HH:mm";

    /**
     * This one is a literal token, not a date pattern, so text has to contain exactly these
     * characters, triple underscores included, for it to match.
     */
    public static final String BLOG_CONTENT_REPLACE_STRING = "###_news_details_body_text_###";

    public static final String CALENDAR_DETAILS_DATE_TIME_FROM = "yyyy-MM-dd HH:mm:ss";
    public static final String CALENDAR_DETAILS_DATE_TIME_TO = "dd.MM.yyyy, HH:mm";

    public static final String CALENDAR_DETAILS_DATE_FROM = "yyyy-MM-dd";
    public static final String CALENDAR_DETAILS_TIME_TO = "HH:mm";
    public static final String CALENDAR_DETAILS_DATE_TO = "dd.MM.yyyy";

    public static final String CALENDAR_DETAILS_DATE_TIME_FROM_TO_LONG = "dd.MM.yyy HH:mm:ss";

    public static final String GALLERY_DATE_FORMAT_FROM = "yyyy-MM-dd";
    public static final String GALLERY_DATE_FORMAT_TO = "dd.MM.yyyy";
    /**
     * The leading "E" puts the abbreviated weekday name, taken from the formatter's locale, before
     * the date.
     */
    public static final String GALLERY_GRID_DATE_FORMAT_TO = "E, dd.MM.yyyy";
}
