package ch.nth.android.fcm;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import ch.nth.android.fcm.exceptions.NetworkException;
import ch.nth.android.fcm.util.FcmLog;
import ch.nth.networking.hauler.Hauler;
import ch.nth.networking.hauler.Request;
import ch.nth.networking.hauler.toolbox.StringParser;

import com.google.firebase.iid.FirebaseInstanceId;

import java.security.InvalidParameterException;

/**
 * Handles the call to register an installation.
 *
 * @see #BASE_BACKOFF_MILLIS
 * @see #callInternal()
 */
public class RegisterCall implements Supplier<RegisterCallResult> {

    /**
     * The first retry waits 2500 ms and each further wait doubles. With retryCount 3 there are 4
     * attempts and waits of 2.5 s, 5 s and 10 s, 17.5 s in all. No wait follows the last attempt.
     */
    private static final int BASE_BACKOFF_MILLIS = 2500;

    private RegisterParams mParams;

    public RegisterCall(RegisterParams params) {
        mParams = params;
    }

    /**
     * Registers the current device with the app server, performing a single attempt.
     *
     * @return A {@link RegisterCallResult} with the token if the request was successful,
     *         or the error otherwise.
     * @see RegisterParams#isForceAppServerRefresh()
     * @see AppServerApi#getRegisterRequest(RegisterParams)
     * @see FcmPrefs#getRegisteredToken()
     * @see FcmPrefs#putRegisteredToken(String)
     */
    private RegisterCallResult callInternal() {
        String token;
        boolean success, newRegistration;

        try {
            // get firebase token
            token = FirebaseInstanceId.getInstance().getToken();

            // don't go any further if the FirebaseInstanceId is null or empty
            if (TextUtils.isEmpty(token)) {
                return RegisterCallResult.error(mParams, new Exception("firebase token is null or empty"));
            }

            FcmLog.d("FirebaseInstanceId Token received");

            // get the last saved regid
            String registeredToken = FcmPrefs.getRegisteredToken();

            // if the token exists and it's the same, then we have already registered
            // otherwise, we need to register with the app server
            if (!TextUtils.isEmpty(registeredToken) && registeredToken.equals(token)) {
                // The token is unchanged since the last successful registration, so the server is
                // contacted only when a refresh is forced.
                if (mParams.isForceAppServerRefresh()) {
                    FcmLog.i("Already registered - app server refresh was requested, sending registration data...");

                    // update params and build request
                    mParams = mParams.newBuilder().setToken(token).build();
                    Request request = AppServerApi.getRegisterRequest(mParams);

                    // perform request
                    success = Utils.isNetworkRequestSuccessful(Hauler.get(new StringParser(), request));
                } else {
                    FcmLog.i("Already registered");

                    // simply signal success
                    success = true;
                }

                // This stays false even after a forced refresh, because the token itself is not
                // new.
                newRegistration = false;
            } else {
                // update params and build request
                mParams = mParams.newBuilder().setToken(token).build();
                Request request = AppServerApi.getRegisterRequest(mParams);

                // perform request
                success = Utils.isNetworkRequestSuccessful(Hauler.get(new StringParser(), request));

                newRegistration = true;
            }
        }
        catch (Exception e) {
            // Any exception, from the token lookup or from the request, ends only this attempt;
            // get() may still retry.
            return RegisterCallResult.error(mParams, e);
        }

        // check result
        if (success) {
            if (newRegistration) {
                FcmLog.i("New registration");
            }

            // store token
            FcmPrefs.putRegisteredToken(token);

            // signal result
            return RegisterCallResult.success(mParams, newRegistration, token);
        }

        // clear token, request was unsuccessful
        FcmPrefs.putRegisteredToken(null);

        // The stored token was cleared above, so the next attempt takes the new-registration
        // branch, even when this failure came from a forced refresh of an unchanged token.
        return RegisterCallResult.error(mParams, new NetworkException());
    }

    /**
     * Registers the current device with the app server, retrying with exponential backoff on failure.
     *
     * @return A {@link RegisterCallResult} instance.
     * @see FcmParams#checkRegisterParams(RegisterParams)
     * @see RegisterParams#getRetryCount()
     */
    @Override
    @NonNull
    public RegisterCallResult get() {
        // Invalid params fail at once, with no network attempt and no retry.
        if (!FcmParams.checkRegisterParams(mParams)) {
            FcmLog.w("Parameters not configured correctly, aborting registration...");
            return RegisterCallResult.error(mParams, new InvalidParameterException());
        }

        // retries after failure
        int maxAttempts = mParams.getRetryCount() + 1;
        // The interval is a long so that repeated doubling cannot overflow an int.
        long waitInterval = BASE_BACKOFF_MILLIS;
        RegisterCallResult result = null;
        // A retryCount below 0 gives maxAttempts of 0 or less. The loop then never runs, result
        // stays null, and the fallback error below is returned.
        for (int i = 1; i <= maxAttempts; i++) {
            if (i > 1) {
                FcmLog.i("Request Retry #%d", i);
            }

            result = callInternal();
            // On success or after the final attempt the loop ends without sleeping.
            if (result.isSuccess() || i == maxAttempts) {
                break;
            }

            FcmLog.e("RegisterRequest attempt #%d failed: %s", i, result);

            try {
                FcmLog.e("Sleeping for %d before retrying...", waitInterval);

                //noinspection BusyWait
                Thread.sleep(waitInterval);

                // increase wait interval exponentially
                waitInterval *= 2;
            }
            catch (InterruptedException e) {
                FcmLog.w("Thread interrupted, aborting remaining retries!");
                // When a wait is interrupted, the result of the last failed attempt is returned as
                // it stands.
                return result;
            }
        }

        // just to be on the safe side and
        // make sure we always signal a valid result
        return result != null ? result : RegisterCallResult.error(mParams, new Exception("unknown error, could not resolve call result"));
    }
}
