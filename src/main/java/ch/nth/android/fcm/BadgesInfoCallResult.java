/*
 * Extends CallResult with the parsed BadgesInfo. The private constructor forces creation through
 * error, which stores null badges, or through success, which stores them.
 */
package ch.nth.android.fcm;

import android.support.annotation.NonNull;

public class BadgesInfoCallResult extends CallResult {

    private final BadgesInfo mBadgesInfo;

    private BadgesInfoCallResult(FcmActionParams params, BadgesInfo badges, Exception error) {
        super(params, error);
        mBadgesInfo = badges;
    }

    public static BadgesInfoCallResult error(@NonNull FcmActionParams params, @NonNull Exception error) {
        return new BadgesInfoCallResult(params, null, error);
    }

    public static BadgesInfoCallResult success(@NonNull FcmActionParams params, @NonNull BadgesInfo badges) {
        return new BadgesInfoCallResult(params, badges, null);
    }

    public BadgesInfo getBadgesInfo() {
        return mBadgesInfo;
    }

    @Override
    public boolean isSuccess() {
        // Success needs both no error and badges present, so a success built with null badges
        // still reports failure.
        return super.isSuccess() && mBadgesInfo != null;
    }

    @Override
    public String toString() {
        return "BadgesInfoCallResult{" +
                "mBadgesInfo=" + mBadgesInfo +
                "} " + super.toString();
    }
}
