/*
 * Reads translated texts by Simple XML from a "translations" root and looks them up by key.
 */
package ch.nth.android.apload.common.data.translations;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(name = "translations")
public class Translation implements Serializable {
    /**
     * Inline item entries, where each item's key attribute gives the map key and its text gives
     * the value.
     */
    @ElementMap(entry="item", key="key", attribute=true, inline=true)
    HashMap<String, String> items;

    /**
     * Gives "" for a null or empty key or when no map was read, but null for a key the map lacks,
     * so callers can see two kinds of miss.
     */
    public String get(String key) {
        if (!TextUtils.isEmpty(key) && items != null) {
            return items.get(key);
        }

        return "";
    }

    public HashMap<String, String> getItems() {
        return items;
    }
}
