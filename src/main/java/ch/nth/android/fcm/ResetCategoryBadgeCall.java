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

public class ResetCategoryBadgeCall implements Supplier<CallResult> {
    private ResetBadgeParams mParams;
    
    /**
     * Reset the badge value of a category for the current token on the App Server.
     */
    public ResetCategoryBadgeCall(ResetBadgeParams params) {
        mParams = params;
    }

    @NonNull
    @Override
    public CallResult get() {
        // The only difference from ResetBadgeCall is this parameter check. The request itself
        // comes from the same getResetBadgeRequest().
        if (!FcmParams.checkResetCategoryBadgeParams(mParams)) {
            return CallResult.error(this.mParams, new InvalidParameterException());
        }

        try {
            // Fetch the current FCM registration token
            String token = FirebaseInstanceId.getInstance().getToken();
            // mParams is replaced with a copy holding the current token, so every result returned
            // below carries it.
            mParams = mParams.newBuilder().setToken(token).build();
            
            // Only proceed if the current token is the same as the cached registered one
            String knownToken = FcmPrefs.getRegisteredToken();
            // No request is sent unless a cached token exists and equals the current one.
            if (TextUtils.isEmpty(knownToken) || !knownToken.equals(token)) {
                return CallResult.error(this.mParams, new RegistrationException());
            }

            // Generate the request to the App Server.
            Request request = AppServerApi.getResetBadgeRequest(mParams);
            Result result = Hauler.get(new StringParser(), request);

            // Get Success flag for extracted responses
            final boolean success = Utils.isNetworkRequestSuccessful(result);
            // True as soon as any attempt returned a 2xx code.
            return success ? CallResult.success(this.mParams) :
                CallResult.error(this.mParams, new NetworkException());
        } catch (Exception e) {
            return CallResult.error(this.mParams, e);
        }
    }
}
