/*
 * Holds badge counts keyed by category name, with one reserved key carrying the total count. A
 * null map is replaced by an empty one, so lookups never meet a null map, and a missing category
 * reads as zero.
 */
package ch.nth.android.fcm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BadgesInfo {

    private static final String TOTAL_BADGE_COUNT = "badge_total_count";

    /**
     * Package-visible and not copied from the constructor argument, so later changes to the
     * caller's map show through here.
     */
    final Map<String, Integer> mBadges;

    public BadgesInfo(Map<String, Integer> badges) {
        mBadges = badges != null ? badges : Collections.<String, Integer>emptyMap();
    }

    public int getBadgeCount(String category) {
        Integer count = mBadges.get(category);
        // An absent key and a null value both read as 0; use hasBadgeCount to tell a real zero
        // from a missing category.
        return count != null ? count : 0;
    }

    /**
     * Returns a fresh copy in both branches, so callers may edit it freely; with false, only the
     * total-count entry is dropped from that copy.
     */
    public Map<String, Integer> getRawData(boolean includeTotalCount) {
        if (includeTotalCount) {
            return new HashMap<>(mBadges);
        } else {
            Map<String, Integer> data = new HashMap<>(mBadges);
            data.remove(TOTAL_BADGE_COUNT);
            return data;
        }
    }

    public int getTotalBadgeCount() {
        return getBadgeCount(TOTAL_BADGE_COUNT);
    }

    public boolean hasBadgeCount(String category) {
        return mBadges.containsKey(category);
    }

    public boolean hasTotalBadgeCount() {
        return hasBadgeCount(TOTAL_BADGE_COUNT);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("BadgesInfo{\n");

        for (Map.Entry<String, Integer> entry : mBadges.entrySet()) {
            builder.append("  ")
                    .append(entry.getKey())
                    .append(" => ")
                    .append(entry.getValue())
                    .append("\n");
        }

        return builder.append('}').toString();
    }
}
