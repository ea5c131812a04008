/*
 * Outcome of one server action, pairing the params that were used with the failure cause. Success
 * means only that no error is stored. Instances come from the static factories or from a subclass,
 * because the constructor is protected.
 */
package ch.nth.android.fcm;

import android.support.annotation.NonNull;

public class CallResult {

    private final FcmActionParams mParams;
    private final Exception mError;

    protected CallResult(FcmActionParams params, Exception error) {
        this.mParams = params;
        this.mError = error;
    }

    public static CallResult error(@NonNull FcmActionParams params, @NonNull Exception error) {
        return new CallResult(params, error);
    }

    public static CallResult success(@NonNull FcmActionParams params) {
        return new CallResult(params, null);
    }

    /**
     * Returns the stored Exception typed as Object, or null on success.
     */
    public Object getError() {
        return mError;
    }

    public FcmActionParams getParams() {
        return mParams;
    }

    public boolean isSuccess() {
        return mError == null;
    }

    @Override
    public String toString() {
        return "CallResult{" +
                "SUCCESS=" + isSuccess() +
                ", mParams=" + mParams +
                ", mError=" + mError +
                '}';
    }
}
