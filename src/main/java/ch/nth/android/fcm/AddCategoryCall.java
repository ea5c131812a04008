/*
 * Sends the add-category request to the app server and reports the outcome as a CallResult instead
 * of throwing. It first validates the params, then rebuilds them with the current Firebase
 * instance token. It refuses to go on unless that token matches the registered token kept by
 * FcmPrefs. It then runs the request from AppServerApi through Hauler with a plain string parser.
 */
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

public class AddCategoryCall implements Supplier<CallResult> {

    private CategoryParams mParams;

    public AddCategoryCall(CategoryParams params) {
        this.mParams = params;
    }

    @NonNull
    @Override
    public CallResult get() {
        if (!FcmParams.checkCategoryParams(mParams)) {
            return CallResult.error(mParams, new InvalidParameterException());
        }

        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            // The params are rebuilt rather than edited so the token becomes the token query
            // parameter of getFinalUrl. mParams is reassigned, so every later result carries the
            // token-stamped params.
            mParams = mParams.newBuilder().setToken(token).build();

            String registeredToken = FcmPrefs.getRegisteredToken();

            // An empty stored token, or one that differs from the live token, ends the call with a
            // RegistrationException before any request is sent.
            if (TextUtils.isEmpty(registeredToken) || !registeredToken.equals(token)) {
                return CallResult.error(mParams, new RegistrationException());
            }

            Request request = AppServerApi.getAddCategoryRequest(mParams);

            StringParser parser = new StringParser();
            Result result = Hauler.get(parser, request);

            if (Utils.isNetworkRequestSuccessful(result)) {
                return CallResult.success(mParams);
            } else {
                return CallResult.error(mParams, new NetworkException());
            }
        } catch (Exception e) {
            // Any exception, including one from the Firebase lookup, becomes an error result
            // rather than escaping get.
            return CallResult.error(mParams, e);
        }
    }
}
