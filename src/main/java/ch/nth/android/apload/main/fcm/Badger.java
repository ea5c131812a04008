/*
 * Stores badge counts per category as ints in a private "badges" SharedPreferences file, with the
 * key "global" holding the total, and calls every registered Listener after each write or removal.
 * One shared instance is created lazily by getInstance, and the methods without a category act on
 * the global key. Writes use commit, so a listener reading counts inside onUpdated sees the new
 * values.
 */
package ch.nth.android.apload.main.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Badger {

    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    private static Badger sInstance;

    private static final String PREFS_BADGES = "badges";
    private static final String KEY_GLOBAL   = "global";

    private final Context mContext;
    private final List<Listener> mListeners;
    private final SharedPreferences mPrefs;

    private Badger(Context context) {
        // Holding the application context keeps this long-lived singleton from retaining a
        // caller's activity or service.
        mContext = context.getApplicationContext();
        mListeners = new ArrayList<>();
        mPrefs = mContext.getSharedPreferences(PREFS_BADGES, Context.MODE_PRIVATE);
    }

    public static Badger getInstance(Context context) {
        if (sInstance == null) {
            synchronized (Badger.class) {
                if (sInstance == null)
                    sInstance = new Badger(context);
            }
        }
        return sInstance;
    }

    /**
     * Runs on the caller's thread in registration order and does not say which key changed.
     */
    private void notifyListeners() {
        for (Listener listener : mListeners) {
            listener.onUpdated();
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void clearBadge() {
        clearBadge(KEY_GLOBAL);
    }

    public void clearBadge(String category) {
        mPrefs.edit()
                .remove(category)
                .commit();
        notifyListeners();
    }

    public int getBadge() {
        return getBadge(KEY_GLOBAL);
    }

    public int getBadge(String category) {
        // A category never set, or cleared, reads as 0.
        return mPrefs.getInt(category, 0);
    }

    /**
     * Includes the global key; each value is parsed from its string form, so a stored 3 gives 3
     * and an unparsable value such as "abc" gives 0.
     */
    public Map<String, Integer> getBadges() {
        Map<String, ?> rawData =  mPrefs.getAll();
        Map<String, Integer> result = new HashMap<>();

        if (rawData != null) {
            Set<? extends Map.Entry<String, ?>> list = rawData.entrySet();
            for (Map.Entry<String, ?> pair : list) {
                String key = pair.getKey();
                int value = 0;
                try {
                    value = Integer.parseInt(String.valueOf(pair.getValue()));
                } catch(Exception ex) { /* ignore */ }
                result.put(key, value);
            }
        }

        return result;
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void setBadge(int badge) {
        setBadge(KEY_GLOBAL, badge);
    }

    public void setBadge(String category, int badge) {
        mPrefs.edit()
                .putInt(category, badge)
                .commit();
        notifyListeners();
    }

    /**
     * All entries are committed in one write and listeners are notified once, even for a null map;
     * stored keys absent from the map keep their old counts.
     */
    public void setBadges(Map<String, Integer> badges) {
        if (badges != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            for (Map.Entry<String, Integer> pair : badges.entrySet()) {
                editor.putInt(pair.getKey(), pair.getValue());
            }
            editor.commit();
        }
        notifyListeners();
    }

    public interface Listener {
        void onUpdated();
    }
}
