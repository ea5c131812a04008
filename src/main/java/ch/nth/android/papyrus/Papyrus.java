package ch.nth.android.papyrus;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;

/**
 * A wrapper class for {@link android.content.SharedPreferences} which makes putting values to a SharedPreferences file
 * a snap.
 */
public class Papyrus {

    /**
     * File name used when setup gets a null or empty name.
     */
    private static final String PREFS_NAME = "papyrus_default_prefs";

    /**
     * Null until setup is called.
     */
    private Context mContext;
    private String mPreferencesName;

    private void checkSetup() {
        if (mContext == null) {
            // ====  this is an application error that makes no sense to recover from
            throw new IllegalStateException("context == null, you need to call setup() before calling other functions");
        }
    }

    /**
     * Clear all preferences of the file that was set up by {@link #setup(Context)}.
     */
    public void clear() {
        // Removes every key in the file, not only keys written through this instance.
        getPrefs().edit().clear().apply();
    }

    /**
     * Get the {@code boolean} preference stored at {@code key}, if present. If not present, a value of {@code false} is
     * returned. In that sense, a returned value of {@code false} is ambiguous.
     *
     * @param key the preference's key
     * @return the value
     */
    public boolean getBoolean(final String key) {
        return getBoolean(key, false);
    }

    /**
     * Get the {@code boolean} preference stored at {@code key}, if present. If not present, the {@code defValue} is
     * returned.
     *
     * @param key      the preference's key
     * @param defValue the default value that is returned when the key is not present
     * @return the value
     */
    public boolean getBoolean(final String key, final boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    /**
     * Get the {@code float} preference stored at {@code key}, if present. If not present, a value of {@code 0.0F} is
     * returned.
     *
     * @param key the preference's key
     * @return the value
     */
    public float getFloat(final String key) {
        return getFloat(key, 0.0F);
    }

    /**
     * Get the {@code float} preference stored at {@code key}, if present. If not present, the {@code defValue} is
     * returned.
     *
     * @param key      the preference's key
     * @param defValue the default value that is returned when the key is not present
     * @return the value
     */
    public float getFloat(final String key, final float defValue) {
        return getPrefs().getFloat(key, defValue);
    }

    /**
     * Get the {@code int} preference stored at {@code key}, if present. If not present, a value of {@code 0} is
     * returned. In that sense, a returned value of {@code 0} is ambiguous.
     *
     * @param key the preference's key
     * @return the value
     */
    public int getInt(final String key) {
        return getInt(key, 0);
    }

    /**
     * Get the {@code int} preference stored at {@code key}, if present. If not present, the {@code defValue} is
     * returned.
     *
     * @param key      the preference's key
     * @param defValue the default value that is returned when the key is not present
     * @return the value
     */
    public int getInt(final String key, final int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    /**
     * Get the {@code long} preference stored at {@code key}, if present. If not present, a value of {@code 0L} is
     * returned. In that sense, a returned value of {@code 0L} is ambiguous.
     *
     * @param key the preference's key
     * @return the value
     */
    public long getLong(final String key) {
        return getLong(key, 0L);
    }

    /**
     * Get the {@code long} preference stored at {@code key}, if present. If not present, the {@code defValue} is
     * returned.
     *
     * @param key      the preference's key
     * @param defValue the default value that is returned when the key is not present
     * @return the value
     */
    public long getLong(final String key, final long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    /**
     * Retrieves the SharedPreferences instance for further customization.
     *
     * @return SharedPreferences object
     */
    public SharedPreferences getPrefs() {
        // Every getter and setter passes through here, so all of them throw IllegalStateException
        // before setup.
        checkSetup();
        // The file is looked up on each call rather than cached, so a later setup with another
        // name takes effect at once.
        return mContext.getSharedPreferences(mPreferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Get the {@code String} preference stored at {@code key}, if present. If not present, an empty string is
     * returned.
     *
     * @param key the preference's key
     * @return the value
     */
    @NonNull
    public String getString(final String key) {
        return getString(key, "");
    }

    /**
     * Get the {@code String} preference stored at {@code key}, if present. If not present, the {@code defValue} is
     * returned.
     *
     * @param key      the preference's key
     * @param defValue the default value that is returned when the key is not present
     * @return the value
     */
    public String getString(final String key, final String defValue) {
        return getPrefs().getString(key, defValue);
    }


    @NonNull
    public Set<String> getStringSet(final String key) {
        // The null default lets an absent key be told apart. It is then mapped to the immutable
        // empty set, so callers never get null.
        final Set<String> stringSet = getStringSet(key, null);
        return stringSet == null
                ? Collections.<String>emptySet()
                : stringSet;
    }

    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        return getPrefs().getStringSet(key, defValues);
    }

    /**
     * Increment a counter.
     *
     * @param key the preference's key
     * @return the incremented value
     */
    public int incrementInt(final String key) {
        final SharedPreferences prefs = getPrefs();
        // An absent key counts as 0, so the first call stores and returns 1.
        int value = prefs.getInt(key, 0);
        value++;
        // apply updates the in-memory values at once and writes the file in the background, so the
        // next get already sees the returned value.
        prefs.edit().putInt(key, value).apply();
        return value;
    }

    /**
     * Remove preference from key set.
     *
     * @param key the preference's key
     */
    public void remove(final String key) {
        getPrefs().edit().remove(key).apply();
    }

    /**
     * Set a {@code boolean} value for {@code key}.
     */
    public void setBoolean(final String key, final boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Set a {@code float} value for {@code key}.
     */
    public void setFloat(final String key, final float value) {
        getPrefs().edit().putFloat(key, value).apply();
    }

    /**
     * Set an {@code int} value for {@code key}.
     */
    public void setInt(final String key, final int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    /**
     * Set a {@code long} value for {@code key}.
     */
    public void setLong(final String key, final long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    /**
     * Set a {@code String} value for {@code key}.
     */
    public void setString(final String key, final String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public void setStringSet(final String key, final Set<String> value) {
        getPrefs().edit().putStringSet(key, value).apply();
    }

    /**
     * Sets up sharedpreferences file with the default name.
     * <p/>
     * Needs to be called before using any of the set/get functions.
     */
    public void setup(@NonNull final Context context) {
        setup(context, PREFS_NAME);
    }

    /**
     * Sets up sharedpreferences file with a custom name; an empty name falls back to the default one.
     * <p/>
     * Needs to be called before using any of the set/get functions.
     */
    public void setup(@NonNull final Context context, final String prefsName) {
        // The application context is kept, so no activity is held past its own lifetime.
        mContext = context.getApplicationContext();
        // Null is treated like an empty name.
        if (!TextUtils.isEmpty(prefsName)) {
            mPreferencesName = prefsName;
        } else {
            mPreferencesName = PREFS_NAME;
        }
    }
}
