package ch.nth.android.apload.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ch.nth.android.apload.common.AploadApp;
import ch.nth.android.apload.common.data.blog.ChannelItemEnclosure;
import ch.nth.android.apload.common.data.calendar.EventItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.web.WebBundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.OutputStream;
import java.util.TimeZone;

/**
 * Helpers shared by the screens: colours, screen size, connectivity, web bundles, analytics and
 * the device's calendar and media store.
 */
public final class Utils {

    private static final String TAG = "Utils";

    /**
     * The smallest width, in dp, from which the two-pane layouts (res/layout-sw600dp) are used.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private Utils() {
    }

    /**
     * True where the layouts of the sw600dp qualifier apply.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    /**
     * A config colour such as "#FF0000" or "FF0000"; black when it is empty or not a colour.
     */
    public static int parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return Color.BLACK;
        }
        String trimmed = color.trim();
        try {
            return Color.parseColor(trimmed.startsWith("#") ? trimmed : "#" + trimmed);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "not a colour: " + color);
            return Color.BLACK;
        }
    }

    /**
     * The colour moved towards white by the factor (0 keeps it, 1 gives white).
     */
    public static int lighter(int color, float factor) {
        int red = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
        int green = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
        int blue = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static String getAndroidDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity != null ? activity.getCurrentFocus() : null;
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A web bundle for pages of the config: its domain, internal domains and module ids, so the
     * web client can route links.
     */
    public static WebBundle.Builder getDefaultWebBundleBuilder(Config config) {
        WebBundle.Builder builder = new WebBundle.Builder().setConfig(config);
        if (config != null) {
            builder.setDomain(config.getDomain());
            if (config.getInternalDomains() != null) {
                for (String domain : config.getInternalDomains()) {
                    builder.addInternalDomain(domain);
                }
            }
            if (config.getModules() != null) {
                for (ConfigItem item : config.getModules()) {
                    builder.addModule(item.getId());
                }
            }
        }
        return builder;
    }

    public static WebBundle getDefaultWebBundle(Config config) {
        return getDefaultWebBundleBuilder(config).build();
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        FirebaseAnalytics tracker = getTracker(context);
        if (tracker != null && !TextUtils.isEmpty(category)) {
            Bundle bundle = new Bundle();
            bundle.putString("category", category);
            bundle.putString("action", action);
            bundle.putString("label", label);
            tracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    public static void trackScreen(Activity activity, String screenName) {
        FirebaseAnalytics tracker = getTracker(activity);
        if (tracker != null) {
            tracker.setCurrentScreen(activity, screenName, null);
        }
    }

    private static FirebaseAnalytics getTracker(Context context) {
        if (context != null && context.getApplicationContext() instanceof AploadApp) {
            return ((AploadApp) context.getApplicationContext()).getAnalyticsTracker();
        }
        return null;
    }

    /**
     * Inserts the event into the device's first calendar the app may write to: title, text, start
     * and end; all day when the start has no time. False without the calendar permission or a
     * calendar.
     */
    public static boolean addEventToCalendar(Activity activity, EventItem eventItem) {
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
                != PermissionChecker.PERMISSION_GRANTED) {
            return false;
        }
        ContentResolver resolver = activity.getContentResolver();
        long calendarId = 1;
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no calendar found", e);
        }
        boolean allDay = !eventItem.doesStartDateContainTime();
        long start = eventItem.getEventStartInMilliseconds();
        long end = eventItem.getEventEndInMilliseconds();
        if (allDay) {
            // The provider keeps all-day times as UTC midnights (a local midnight east of UTC
            // would fall on the day before) and ends them on the day after the last day.
            start += TimeZone.getDefault().getOffset(start);
            end += TimeZone.getDefault().getOffset(end) + DateUtils.DAY_IN_MILLIS;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, eventItem.title);
        if (eventItem.description != null) {
            values.put(CalendarContract.Events.DESCRIPTION, Html.fromHtml(eventItem.description).toString().trim());
        }
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end > start ? end : start);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        return resolver.insert(CalendarContract.Events.CONTENT_URI, values) != null;
    }

    /**
     * Puts the image into the media store as a JPEG, named after the enclosure's file. False when
     * the insert fails.
     */
    public static boolean insertImage(ContentResolver resolver, Bitmap bitmap, ChannelItemEnclosure enclosure) {
        ContentValues values = new ContentValues();
        String name = enclosure != null ? enclosure.getFileNameFromUrl() : null;
        if (!TextUtils.isEmpty(name) && name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        values.put(MediaStore.Images.Media.DISPLAY_NAME, TextUtils.isEmpty(name) ? "image.jpg" : name + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                return out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (Exception e) {
            Log.e(TAG, "insertImage failed", e);
            return false;
        }
    }
}
