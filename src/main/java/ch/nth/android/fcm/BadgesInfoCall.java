/*
 * Fetches badge counts from the app server. It validates the params, rebuilds them with the
 * current Firebase instance token, and requires that token to match the registered token from
 * FcmPrefs. It then runs the badges request through Hauler with BadgesInfoParser. Every failure,
 * thrown or not, comes back as a BadgesInfoCallResult error.
 */
package ch.nth.android.fcm;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import ch.nth.android.fcm.exceptions.NetworkException;
import ch.nth.android.fcm.exceptions.RegistrationException;
import ch.nth.networking.hauler.Hauler;
import ch.nth.networking.hauler.Request;
import ch.nth.networking.hauler.Result;

import com.google.firebase.iid.FirebaseInstanceId;

import java.security.InvalidParameterException;

public class BadgesInfoCall implements Supplier<BadgesInfoCallResult> {

    private BadgesInfoParams mParams;

    public BadgesInfoCall(BadgesInfoParams params) {
        this.mParams = params;
    }

    @NonNull
    @Override
    public BadgesInfoCallResult get() {
        if (!FcmParams.checkGetCategoryBadgeParams(mParams)) {
            return BadgesInfoCallResult.error(mParams, new InvalidParameterException());
        }

        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            mParams = mParams.newBuilder().setToken(token).build();

            String registeredToken = FcmPrefs.getRegisteredToken();

            // Without a matching registered token the request is never sent.
            if (TextUtils.isEmpty(registeredToken) || !registeredToken.equals(token)) {
                return BadgesInfoCallResult.error(mParams, new RegistrationException());
            }

            Request request = AppServerApi.getBadgesRequest(mParams);

            // If the parsed data is not a BadgesInfo, the cast below throws ClassCastException,
            // which the catch turns into an error result; null data passes the cast.
            Result result = Hauler.get(new BadgesInfoParser(), request);

            boolean success = Utils.isNetworkRequestSuccessful(result);
            BadgesInfo badges = (BadgesInfo) result.getData();

            // Both a successful status and non-null data are required, which matches
            // BadgesInfoCallResult.isSuccess also demanding badges.
            if (success && badges != null) {
                return BadgesInfoCallResult.success(mParams, badges);
            } else {
                return BadgesInfoCallResult.error(mParams, new NetworkException());
            }
        } catch (Exception e) {
            return BadgesInfoCallResult.error(mParams, e);
        }
    }
}
