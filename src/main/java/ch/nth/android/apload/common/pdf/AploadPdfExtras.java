package ch.nth.android.apload.common.pdf;

/**
 * Represents all extra names to send to AploadPdfActivity
 */
public class AploadPdfExtras {

    /**
     * These keys are shared by the PDF activity and fragment. The config travels separately under
     * "extra_config".
     */
    public static final String EXTRA_TITLE = "title";
    /**
     * The size is read only by AploadPdfFragment.
     */
    public static final String EXTRA_SIZE = "size";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_CHANNEL_ITEM = "channel_item";
    public static final String EXTRA_COOKIES = "cookies";
}
