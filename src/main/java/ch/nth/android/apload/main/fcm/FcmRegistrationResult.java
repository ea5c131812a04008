/*
 * Immutable event posted on EventBus by FcmService after registration, holding the token when
 * successful or the error text otherwise.
 */
package ch.nth.android.apload.main.fcm;

public class FcmRegistrationResult {

    private final String mResult;
    private final boolean mIsSuccessful;

    public FcmRegistrationResult(String result, boolean isSuccessful) {
        mResult = result;
        mIsSuccessful = isSuccessful;
    }

    public String getResult() {
        return mResult;
    }

    public boolean isSuccessful() {
        return mIsSuccessful;
    }
}
