/*
 * Runs a delete-category request for this device: it validates the params, stamps them with the
 * current Firebase token, and sends the request only when that token equals the one stored as
 * registered. Every outcome, thrown exceptions included, comes back as a CallResult carrying the
 * params.
 */
package ch.nth.android.fcm;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import ch.nth.android.fcm.exceptions.NetworkException;
import ch.nth.android.fcm.exceptions.RegistrationException;
import ch.nth.networking.hauler.Hauler;
import ch.nth.networking.hauler.Request;
import ch.nth.networking.hauler.toolbox.StringParser;

import com.google.firebase.iid.FirebaseInstanceId;

import java.security.InvalidParameterException;

public class DeleteCategoryCall implements Supplier<CallResult> {
    private CategoryParams mParams;

    public DeleteCategoryCall(CategoryParams params) {
        mParams = params;
    }

    @Override
    @NonNull
    public CallResult get() {
        // check the params first
        if (!FcmParams.checkCategoryParams(mParams)) {
            return CallResult.error(mParams, new InvalidParameterException());
        }

        // fetch the current token and make sure it is the registered one
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            // Rebuilt before the checks below, so every result from here on carries the current
            // token.
            mParams = mParams.newBuilder()
                    .setToken(token)
                    .build();

            String registeredToken = FcmPrefs.getRegisteredToken();
            // An empty or missing registered token, or a different one, gives a
            // RegistrationException without any network call.
            if (!TextUtils.isEmpty(registeredToken) && registeredToken.equals(token)) {
                // send the request
                Request request = AppServerApi.getDeleteCategoryRequest(mParams);

                if (Utils.isNetworkRequestSuccessful(Hauler.get(new StringParser(), request))) {
                    return CallResult.success(mParams);
                }

                return CallResult.error(mParams, new NetworkException());
            }

            return CallResult.error(mParams, new RegistrationException());
        } catch (Exception e) {
            return CallResult.error(mParams, e);
        }
    }
}
