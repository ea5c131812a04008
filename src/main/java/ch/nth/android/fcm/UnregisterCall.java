package ch.nth.android.fcm;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import ch.nth.android.fcm.util.FcmLog;

import com.google.firebase.iid.FirebaseInstanceId;

import java.security.InvalidParameterException;

/**
 * Delete the Instance ID or the token for a specified {@link UnregisterParams#getSenderId() SENDER_ID}.
 */
public class UnregisterCall implements Supplier<CallResult> {
    private UnregisterParams mParams;
    
    /**
     * Unregister from Push Notifications using the given parameters.
     */
    public UnregisterCall(UnregisterParams params) {
        mParams = params;
    }

    @NonNull
    @Override
    public CallResult get() {
        if (!FcmParams.checkUnregisterParams(mParams)) {
            FcmLog.w("Parameters not configured correctly, aborting...");
            return CallResult.error(mParams, new InvalidParameterException());
        }

        try {
            final String senderId = mParams.getSenderId();
            // Deleting the instance ID takes precedence. The sender id is then not needed and may
            // be empty.
            if (mParams.isDeleteInstanceId()) {
                FirebaseInstanceId.getInstance().deleteInstanceId();
                FcmLog.i("Deleted Instance ID");
            // We can't delete the token if we don't know what the SENDER ID was in the first place.
            } else if (TextUtils.isEmpty(senderId)) {
                FcmLog.w("Parameters not configured correctly, aborting...");
                return CallResult.error(mParams, new InvalidParameterException());
            } else {
                FirebaseInstanceId.getInstance().deleteToken(mParams.getSenderId(), "FCM");
                FcmLog.i("Deleted Token for SenderID: %s", senderId);
            }
            // Clear Cache once the deletion was successful
            FcmPrefs.putRegisteredToken(null);
            FcmLog.i("Cleared Registration Token Cache");

            return CallResult.success(mParams);
        } catch (Exception e) {
            // Any exception skips the cache clearing above, so the cached token stays in place
            // after a failed deletion.
            return CallResult.error(mParams, e);
        }
    }
}
