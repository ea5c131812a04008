/*
 * Static checks that the action calls run on their params before contacting the app server, plus
 * default values for categories, device ID and language. Each check stops at the first rule that
 * fails, logs an error that includes the params, and returns false; otherwise it returns true.
 * RegisterCall.get, for example, calls checkRegisterParams first and returns an error result with
 * InvalidParameterException, without any network request, when it gets false. The class holds no
 * state.
 */
package ch.nth.android.fcm;

import android.text.TextUtils;

import ch.nth.android.fcm.util.FcmLog;

import java.util.Collections;

import org.json.JSONArray;

/**
 * Validation checks and default values for the parameters of the actions performed by this library.
 *
 * @see FcmParamsFactory
 * @see #checkCategoryParams(CategoryParams)
 * @see #checkChangeLanguageParams(ChangeLanguageParams)
 * @see #checkGetCategoryBadgeParams(BadgesInfoParams)
 * @see #checkRegisterParams(RegisterParams)
 * @see #checkResetBadgeParams(ResetBadgeParams)
 * @see #checkResetCategoryBadgeParams(ResetBadgeParams)
 * @see #checkUnregisterParams(UnregisterParams)
 * @see #getDefaultCategories()
 * @see #getDefaultDeviceId()
 * @see #getDefaultLanguage()
 */
class FcmParams {

    /**
     * Checks {@link CategoryParams}.
     *
     * @param params
     *
     * @return
     */
    @SuppressWarnings("RedundantIfStatement")
    static boolean checkCategoryParams(CategoryParams params) {
        // A null object fails before any getter is called, so the checks below can call methods on
        // params.
        if (params == null) {
            FcmLog.e("Error: %s", "category parameters are null");
            return false;
        }

        // TextUtils.isEmpty treats both null and "" as empty, so a URL that was never set fails
        // the same way as an empty one.
        if (TextUtils.isEmpty(params.getAppServerUrl())) {
            FcmLog.e("Error: %s - %s", "category params - app server url empty", params);
            return false;
        }

        // A null category fails here, which is what FcmBaseService passes on when the intent has
        // no params bundle or the bundle has no category extra.
        if (TextUtils.isEmpty(params.getCategory())) {
            FcmLog.e("Error: %s - %s", "category params - category empty", params);
            return false;
        }

        return true;
    }

    /**
     * Checks {@link ChangeLanguageParams}.
     *
     * @param params
     *
     * @return
     */
    @SuppressWarnings("RedundantIfStatement")
    static boolean checkChangeLanguageParams(ChangeLanguageParams params) {
        if (params == null) {
            FcmLog.e("Error: %s", "change language parameters are null");
            return false;
        }

        if (TextUtils.isEmpty(params.getAppServerUrl())) {
            FcmLog.e("Error: %s - %s", "change language params - app server url empty", params);
            return false;
        }

        // As with category, a language read as null from a missing bundle or extra fails this
        // check.
        if (TextUtils.isEmpty(params.getLanguage())) {
            FcmLog.e("Error: %s - %s", "change language params - language empty", params);
            return false;
        }

        return true;
    }

    /**
     * Checks {@link BadgesInfoParams}.
     *
     * @param params
     *
     * @return
     */
    @SuppressWarnings("RedundantIfStatement")
    static boolean checkGetCategoryBadgeParams(BadgesInfoParams params) {
        if (params == null) {
            FcmLog.e("Error: %s", "category badges parameters are null");
            return false;
        }

        // Fetching badges needs only the server URL; there is no category or value to check.
        if (TextUtils.isEmpty(params.getAppServerUrl())) {
            FcmLog.e("Error: %s - %s", "category badges params - app server url empty", params);
            return false;
        }

        return true;
    }

    /**
     * Checks {@link RegisterParams}.
     *
     * @param params
     *
     * @return
     */
    @SuppressWarnings("RedundantIfStatement")
    static boolean checkRegisterParams(RegisterParams params) {
        if (params == null) {
            FcmLog.e("Error: %s", "register parameters are null");
            return false;
        }

        if (TextUtils.isEmpty(params.getAppServerUrl())) {
            FcmLog.e("Error: %s - %s", "register params - app server url empty", params);
            return false;
        }

        // A missing API key is only a warning: the method still returns true and registration goes
        // ahead.
        if (TextUtils.isEmpty(params.getAppServerApiKey())) {
            FcmLog.w("register params - App Server ApiKey is empty, this is probably not the intended behavior?");
        }

        return true;
    }

    /**
     * Checks {@link ResetBadgeParams}.
     *
     * @param params
     *
     * @return
     */
    @SuppressWarnings("RedundantIfStatement")
    static boolean checkResetBadgeParams(ResetBadgeParams params) {
        if (params == null) {
            FcmLog.e("Error: %s", "reset badge parameters are null");
            return false;
        }

        if (TextUtils.isEmpty(params.getAppServerUrl())) {
            FcmLog.e("Error: %s - %s", "reset badge params - app server url empty", params);
            return false;
        }

        return true;
    }

    /**
     * Checks {@link ResetBadgeParams}.
     *
     * @param params
     *
     * @return
     */
    @SuppressWarnings("RedundantIfStatement")
    static boolean checkResetCategoryBadgeParams(ResetBadgeParams params) {
        // Runs the plain reset checks first, so params is known to be non-null before getCategory
        // is called. The badge value is never range-checked, and the 0 default from FcmBaseService
        // passes.
        if (!checkResetBadgeParams(params)) {
            return false;
        }

        if (TextUtils.isEmpty(params.getCategory())) {
            FcmLog.e("Error: %s - %s", "reset badge params - category empty", params);
            return false;
        }

        return true;
    }

    /**
     * Checks {@link UnregisterParams}.
     *
     * @param params
     *
     * @return
     */
    @SuppressWarnings("RedundantIfStatement")
    static boolean checkUnregisterParams(UnregisterParams params) {
        if (params == null) {
            FcmLog.e("Error: %s", "unregister parameters are null");
            return false;
        }

        String senderId = params.getSenderId();
        boolean deleteInstanceId = params.isDeleteInstanceId();

        // Unregistering needs no server URL. It passes if either a sender ID is present or
        // deleteInstanceId is set. For example, a null senderId with deleteInstanceId false fails,
        // and FcmParamsFactory sets senderId only when FirebaseApp provides a non-empty one.
        if (TextUtils.isEmpty(senderId) && !deleteInstanceId) {
            FcmLog.e("Error: %s", "you must either set the senderId or set 'deleteInstanceId' to 'true'");
            return false;
        }

        return true;
    }

    /**
     * @return The default categories.
     */
    static Object getDefaultCategories() {
        // Builds a new JSON array with the one string "all" on each call, returned as Object.
        return new JSONArray(Collections.singletonList("all"));
    }

    /**
     * @return The Android ID of the device.
     */
    static String getDefaultDeviceId() {
        // Delegates to Utils.getAndroidID.
        return Utils.getAndroidID();
    }

    /**
     * @return The default language, {@code "en"}.
     */
    static String getDefaultLanguage() {
        return "en";
    }
}
