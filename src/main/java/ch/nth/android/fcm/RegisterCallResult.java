/*
 * Outcome of RegisterCall: adds the token and a new-registration flag to CallResult's params and
 * exception. Instances come only from the two factories, since the constructor is private. error
 * stores no token and a false flag, and success stores no exception.
 */
package ch.nth.android.fcm;

import android.support.annotation.NonNull;

@SuppressWarnings({"unused"})
public class RegisterCallResult extends CallResult {

    // False for every error result, and also on success when the stored token already matched.
    private final boolean mIsNewRegistration;
    // Null for error results. On success it is the Firebase token that RegisterCall also saved in
    // FcmPrefs.
    private final String mToken;

    private RegisterCallResult(FcmActionParams params, boolean isNewRegistration, String token, Exception exception) {
        super(params, exception);

        mIsNewRegistration = isNewRegistration;
        mToken = token;
    }

    public static RegisterCallResult error(@NonNull FcmActionParams params, @NonNull Exception exception) {
        return new RegisterCallResult(params, false, null, exception);
    }

    public static RegisterCallResult success(@NonNull FcmActionParams params, boolean isNewRegistration, @NonNull String token) {
        return new RegisterCallResult(params, isNewRegistration, token, null);
    }

    /**
     * @return The token.
     */
    public String getToken() {
        return mToken;
    }

    /**
     * @return {@code true} if a new registration was performed or else {@code false}.
     */
    public boolean isNewRegistration() {
        return mIsNewRegistration;
    }

    @Override
    public String toString() {
        return "RegisterCallResult{" +
            "mIsNewRegistration=" + mIsNewRegistration +
            ", mToken='" + mToken + '\'' +
            "} " + super.toString();
    }
}
