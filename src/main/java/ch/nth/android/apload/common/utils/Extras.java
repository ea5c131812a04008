/*
 * Holds string keys for Intent extras and push message fields, plus int request codes, so senders
 * and readers share one spelling of each name.
 */
package ch.nth.android.apload.common.utils;

public class Extras {

    public static final String EXTRA_EVENT_ITEM = "extra_event_item";
    public static final String EXTRA_GUID = "extra_guid";
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_WEB_BUNDLE = "extra_web_bundle";
    public static final String EXTRA_CHANNEL = "extra_channel";
    public static final String EXTRA_CHANNEL_ITEM = "extra_channel_item";
    public static final String EXTRA_ENCLOSURE_ITEM = "extra_enclosure_item";
    public static final String EXTRA_CONTACT = "extra_contact";

    public static final String EXTRA_CONFIG = "extra_config";
    public static final String EXTRA_CONFIG_ITEM = "extra_config_item";
    public static final String EXTRA_CONFIG_ITEM_ID = "extra_config_item_id";
    public static final String EXTRA_MODULE_ID = "extra_module_id";

    public static final String EXTRA_SHOULD_OPEN_MENU = "extra_should_open_menu";

    /**
     *  GCM Extras
     */
    public static final String GCM_DATA = "gcm_data";
    /**
     * Unlike the extra_ keys above, these are bare field names with no prefix.
     */
    public static final String GCM_MODULE = "module";
    public static final String GCM_TITLE = "title";
    public static final String GCM_ALERT = "alert";

    public static final String GCM_GUID = "guid";
    public static final int GCM_GUID_ID = 1;

    /**
     * The two request codes have different values, so a result handler can tell the two flows
     * apart by code.
     */
    public static final int REQUEST_ADD_COMMENT = 0x1;
    public static final int REQUEST_ADD_BLOG = 0x2;

    /**
     * This key also has no extra_ prefix, unlike the Intent extra keys at the top.
     */
    public static final String INAPP_URL = "inapp_url";
}
