package ch.nth.android.fcm;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import ch.nth.android.fcm.exceptions.NetworkException;
import ch.nth.android.fcm.exceptions.RegistrationException;
import ch.nth.networking.hauler.Hauler;
import ch.nth.networking.hauler.Request;
import ch.nth.networking.hauler.Result;
import ch.nth.networking.hauler.toolbox.StringParser;

import com.google.firebase.iid.FirebaseInstanceId;

import java.security.InvalidParameterException;

public class ResetBadgeCall implements Supplier<CallResult> {
    private ResetBadgeParams mParams;
    
    /**
     * Reset the badge value for the current token on the App Server.
     */
    public ResetBadgeCall(ResetBadgeParams params) {
        mParams = params;
    }

    @NonNull
    @Override
    public CallResult get() {
        if (!FcmParams.checkResetBadgeParams(mParams)) {
            return CallResult.error(this.mParams, new InvalidParameterException());
        }

        try {
            // Fetch the current FCM registration token
            String token = FirebaseInstanceId.getInstance().getToken();
            // mParams is replaced with a copy holding the current token, so the request and every
            // result below carry it.
            mParams = mParams.newBuilder().setToken(token).build();
            
            // Only proceed if the current token is the same as the cached registered one
            String knownToken = FcmPrefs.getRegisteredToken();
            // An empty cached token, or one that differs from the current token, ends the call
            // with a RegistrationException before any request is made.
            if (TextUtils.isEmpty(knownToken) || !knownToken.equals(token)) {
                return CallResult.error(this.mParams, new RegistrationException());
            }

            // Generate the request to the App Server.
            Request request = AppServerApi.getResetBadgeRequest(mParams);
            Result result = Hauler.get(new StringParser(), request);

            // Get Success flag for extracted responses
            final boolean success = Utils.isNetworkRequestSuccessful(result);
            // True if any attempt returned a 2xx code.
            return success ? CallResult.success(this.mParams) :
                CallResult.error(this.mParams, new NetworkException());
        } catch (Exception e) {
            return CallResult.error(this.mParams, e);
        }
    }
}
