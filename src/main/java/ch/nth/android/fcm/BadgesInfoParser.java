package ch.nth.android.fcm;

import ch.nth.android.fcm.util.FcmLog;
import ch.nth.networking.hauler.Parser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parses the app server's badge answer, a JSON object that maps each category to its count and
 * holds the total under "badge_total_count", e.g. {"NEWS": 2, "EVENTS": 1, "badge_total_count": 3}.
 */
class BadgesInfoParser implements Parser<BadgesInfo> {

    @Override
    public BadgesInfo parse(InputStream inputStream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        // A body that is not a JSON object throws, and the call reports it as failed.
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        Map<String, Integer> badges = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Number) {
                badges.put(key, ((Number) value).intValue());
            } else {
                // Counts sent as text, such as "3", are taken as well; anything else is skipped.
                try {
                    badges.put(key, Integer.parseInt(String.valueOf(value).trim()));
                } catch (NumberFormatException e) {
                    FcmLog.w("badge value of %s is not a number: %s", key, value);
                }
            }
        }
        return new BadgesInfo(badges);
    }
}
