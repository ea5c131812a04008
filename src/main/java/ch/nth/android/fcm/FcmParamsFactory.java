package ch.nth.android.fcm;

import android.text.TextUtils;

import com.google.firebase.FirebaseApp;

/**
 * A factory to create config instances that in turn are used as parameters for actions performed
 * by this library.
 *
 * @see FcmParams
 * @see FcmApi#getAppServerBaseUrl()
 * @see FcmApi#getAppServerApiKey()
 * @see FcmApi.UrlHelper#getAddCategoryUrl(String)
 * @see FcmApi.UrlHelper#getChangeLanguageUrl(String)
 * @see FcmApi.UrlHelper#getGetCategoryBadgesUrl(String)
 * @see FcmApi.UrlHelper#getRegistrationUrl(String)
 * @see FcmApi.UrlHelper#getResetBadgeUrl(String)
 * @see FcmApi.UrlHelper#getResetCategoryBadgeUrl(String)
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class FcmParamsFactory {

    /**
     * Returns a new instance of params for adding a category.
     *
     * @param category The category you want to add.
     */
    public static CategoryParams getAddCategoryParams(String category) {
        // The base URL and API key are read from FcmApi on every call, so each factory call
        // reflects the configuration at that moment. Builder values not set here keep the
        // builder's defaults.
        return new CategoryParams.Builder()
            .setAppServerUrl(FcmApi.UrlHelper.getAddCategoryUrl(FcmApi.getAppServerBaseUrl()))
            .setAppServerApiKey(FcmApi.getAppServerApiKey())
            .setCategory(category)
            .build();
    }

    /**
     * Returns a new instance of params for retrieving badges information.
     */
    public static BadgesInfoParams getBadgesInfoParams() {
        return new BadgesInfoParams.Builder()
            .setAppServerUrl(FcmApi.UrlHelper.getGetCategoryBadgesUrl(FcmApi.getAppServerBaseUrl()))
            .setAppServerApiKey(FcmApi.getAppServerApiKey())
            .build();
    }

    /**
     * Returns a new instance of params for changing the language for the current installation.
     *
     * @param language The new language.
     */
    public static ChangeLanguageParams getChangeLanguageParams(String language) {
        return new ChangeLanguageParams.Builder()
            .setAppServerUrl(FcmApi.UrlHelper.getChangeLanguageUrl(FcmApi.getAppServerBaseUrl()))
            .setAppServerApiKey(FcmApi.getAppServerApiKey())
            .setLanguage(language)
            .build();
    }

    /**
     * Returns a new instance of params for deleting a category.
     *
     * @param category The category you want to delete.
     */
    public static CategoryParams getDeleteCategoryParams(String category) {
        return new CategoryParams.Builder()
            .setAppServerUrl(FcmApi.UrlHelper.getDeleteCategoryUrl(FcmApi.getAppServerBaseUrl()))
            .setAppServerApiKey(FcmApi.getAppServerApiKey())
            .setCategory(category)
            .build();
    }

    /**
     * Returns a new instance of params for performing a registration.
     */
    public static RegisterParams getRegisterParams() {
        return new RegisterParams.Builder()
            .setAppServerUrl(FcmApi.UrlHelper.getRegistrationUrl(FcmApi.getAppServerBaseUrl()))
            .setAppServerApiKey(FcmApi.getAppServerApiKey())
            .build();
    }

    /**
     * Returns a new instance of params for resetting the badge of the current installation.
     *
     * @param badgeValue The new badge value.
     */
    public static ResetBadgeParams getResetBadgeParams(int badgeValue) {
        return new ResetBadgeParams.Builder()
            .setAppServerUrl(FcmApi.UrlHelper.getResetBadgeUrl(FcmApi.getAppServerBaseUrl()))
            .setAppServerApiKey(FcmApi.getAppServerApiKey())
            .setBadgeValue(badgeValue)
            .build();
    }

    /**
     * Returns a new instance of params for resetting the badge of a category of the current
     * installation.
     *
     * @param category   The category to reset the badge on.
     * @param badgeValue The new badge value.
     */
    public static ResetBadgeParams getResetCategoryBadgeParams(String category, int badgeValue) {
        return new ResetBadgeParams.Builder()
            .setAppServerUrl(FcmApi.UrlHelper.getResetCategoryBadgeUrl(FcmApi.getAppServerBaseUrl()))
            .setAppServerApiKey(FcmApi.getAppServerApiKey())
            .setCategory(category)
            .setBadgeValue(badgeValue)
            .build();
    }

    /**
     * Returns a new instance of params for unregistering the current installation.
     */
    public static UnregisterParams getUnregisterParams() {
        // get senderId
        FirebaseApp firebaseApp = FirebaseApp.getInstance();

        // The sender id stays null when no app instance is returned.
        String senderId = null;
        if (firebaseApp != null) {
            senderId = firebaseApp.getOptions().getGcmSenderId();
        }

        // build params
        UnregisterParams.Builder builder = new UnregisterParams.Builder();
        // An empty sender id is never set on the builder. Without one, checkUnregisterParams
        // accepts the params only when deleteInstanceId is true.
        if (!TextUtils.isEmpty(senderId)) {
            builder.setSenderId(senderId);
        }

        return builder.build();
    }
}
