/*
 * Static entry point for registering the device with the app server and managing its language,
 * categories and badges. Each of the eight operations comes in three forms: a blocking call that
 * runs a call object on the caller's thread, an asynchronous form that runs the same call object
 * on the AsyncTask thread pool and hands the result to a listener, and an intent form that starts
 * the service class set through setFcmServiceClass with an action name, an optional tag and a
 * parameter bundle. The service class, server base URL and API key are static state shared by all
 * callers, and UrlHelper derives each endpoint URL from the base URL.
 */
package ch.nth.android.fcm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import ch.nth.android.fcm.util.FcmLog;
import ch.nth.android.utils.appcontext.AppContext;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Public API for the library.
 */
public class FcmApi {
    // internal constants
    private static final int ACTION_REGISTER = 80;
    /**
     * Codes used only inside performAction, which maps each to an intent action string; the
     * service receives the string, not the number.
     */
    private static final int ACTION_UNREGISTER = 81;
    private static final int ACTION_CHANGE_LANGUAGE = 82;
    private static final int ACTION_ADD_CATEGORY = 83;
    private static final int ACTION_DELETE_CATEGORY = 84;
    private static final int ACTION_RESET_BADGE = 85;
    private static final int ACTION_RESET_CATEGORY_BADGE = 86;
    private static final int ACTION_GET_CATEGORY_BADGES = 87;

    /**
     * Key of the data entry that getMessageAlert reads.
     */
    private static final String FCM_MESSAGE_BUNDLE_DATA_KEY = "alert";

    // variables
    private static Class<? extends FcmBaseService> sFcmServiceClass;
    /**
     * Set together by setAppServerInfo and handed out by the getters; nothing else in this class
     * reads them.
     */
    private static String sAppServerBaseUrl;
    private static String sAppServerApiKey;

    // register Calls
    @WorkerThread public static RegisterCallResult register(RegisterParams params) {
        // Blocking form: runs the call on the current thread and returns once the server has
        // answered, hence the worker-thread annotation.
        return new RegisterCall(params).get();
    }

    public static void register() {
        // Intent form with no tag and no bundle; if no service class has been set it only logs an
        // error.
        performAction(ACTION_REGISTER, null, null);
    }

    public static void register(RegisterParams params, CallListener<RegisterCallResult> listener) {
        RegisterCall callable = new RegisterCall(params);
        // Async form: the call runs on a pool thread, and the listener, if not null, gets the
        // result on the main thread.
        CallAsyncTask<RegisterCallResult> callAsyncTask = new CallAsyncTask<>(callable, listener);
        callAsyncTask.executeAsync();
    }

    /**
     * The tag is passed on to the service as an intent extra; a null tag is left out.
     */
    public static void register(String tag, Bundle params) {
        performAction(ACTION_REGISTER, tag, params);
    }

    // unregister calls
    @WorkerThread public static CallResult unregister(UnregisterParams params) {
        return new UnregisterCall(params).get();
    }

    public static void unregister() {
        performAction(ACTION_UNREGISTER, null, null);
    }

    public static void unregister(UnregisterParams params, CallListener<CallResult> listener) {
        UnregisterCall callable = new UnregisterCall(params);
        CallAsyncTask<CallResult> callAsyncTask = new CallAsyncTask<>(callable, listener);
        callAsyncTask.executeAsync();
    }

    public static void unregister(String tag, Bundle params) {
        performAction(ACTION_UNREGISTER, tag, params);
    }

    // change language calls
    @WorkerThread public static CallResult changeLanguage(ChangeLanguageParams params) {
        return new ChangeLanguageCall(params).get();
    }

    public static void changeLanguage(String language) {
        changeLanguage(language, null, null);
    }

    /**
     * A null bundle is replaced by a new one; otherwise the language is written into the caller's
     * own bundle, overwriting any value already under that key.
     */
    public static void changeLanguage(String language, String tag, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }

        params.putString("fcm.extras.bundle.language", language);

        performAction(ACTION_CHANGE_LANGUAGE, tag, params);
    }

    public static void changeLanguage(ChangeLanguageParams params, CallListener<CallResult> listener) {
        ChangeLanguageCall callable = new ChangeLanguageCall(params);
        CallAsyncTask<CallResult> callAsyncTask = new CallAsyncTask<>(callable, listener);
        callAsyncTask.executeAsync();
    }

    // add category calls
    @WorkerThread public static CallResult addCategory(CategoryParams params) {
        return new AddCategoryCall(params).get();
    }

    public static void addCategory(String category) {
        addCategory(category, null, null);
    }

    /**
     * Same bundle handling as changeLanguage, with the category under its own key.
     */
    public static void addCategory(String category, String tag, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }

        params.putString("fcm.extras.bundle.category", category);

        performAction(ACTION_ADD_CATEGORY, tag, params);
    }

    public static void addCategory(CategoryParams params, CallListener<CallResult> listener) {
        AddCategoryCall callable = new AddCategoryCall(params);
        CallAsyncTask<CallResult> callAsyncTask = new CallAsyncTask<>(callable, listener);
        callAsyncTask.executeAsync();
    }

    // delete category Calls
    @WorkerThread public static CallResult deleteCategory(CategoryParams params) {
        return new DeleteCategoryCall(params).get();
    }

    public static void deleteCategory(String category) {
        deleteCategory(category, null, null);
    }

    public static void deleteCategory(String category, String tag, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }

        params.putString("fcm.extras.bundle.category", category);

        performAction(ACTION_DELETE_CATEGORY, tag, params);
    }

    public static void deleteCategory(CategoryParams params, CallListener<CallResult> listener) {
        DeleteCategoryCall callable = new DeleteCategoryCall(params);
        CallAsyncTask<CallResult> callAsyncTask = new CallAsyncTask<>(callable, listener);
        callAsyncTask.executeAsync();
    }

    // reset badge Calls
    @WorkerThread public static CallResult resetBadge(ResetBadgeParams params) {
        return new ResetBadgeCall(params).get();
    }

    public static void resetBadge(int badgeValue) {
        resetBadge(badgeValue, null, null);
    }

    /**
     * The badge value is stored as an int, not a string; e.g. resetBadge(0) sends 0 under the
     * badgeValue key.
     */
    public static void resetBadge(int badgeValue, String tag, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }

        params.putInt("fcm.extras.bundle.badgeValue", badgeValue);

        performAction(ACTION_RESET_BADGE, tag, params);
    }

    public static void resetBadge(ResetBadgeParams params, CallListener<CallResult> listener) {
        ResetBadgeCall callable = new ResetBadgeCall(params);
        CallAsyncTask<CallResult> callAsyncTask = new CallAsyncTask<>(callable, listener);
        callAsyncTask.executeAsync();
    }

    // reset category badge
    @WorkerThread public static CallResult resetCategoryBadge(ResetBadgeParams params) {
        return new ResetCategoryBadgeCall(params).get();
    }

    public static void resetCategoryBadge(String category, int badgeValue) {
        resetCategoryBadge(category, badgeValue, null, null);
    }

    /**
     * Puts both the category and the badge value into the bundle, under the same keys that
     * addCategory and resetBadge use.
     */
    public static void resetCategoryBadge(String category, int badgeValue, String tag, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }

        params.putString("fcm.extras.bundle.category", category);
        params.putInt("fcm.extras.bundle.badgeValue", badgeValue);

        performAction(ACTION_RESET_CATEGORY_BADGE, tag, params);
    }

    public static void resetCategoryBadge(ResetBadgeParams params, CallListener<CallResult> listener) {
        ResetCategoryBadgeCall callable = new ResetCategoryBadgeCall(params);
        CallAsyncTask<CallResult> callAsyncTask = new CallAsyncTask<>(callable, listener);
        callAsyncTask.executeAsync();
    }

    // get badges info
    @WorkerThread public static CallResult getBadgesInfo(BadgesInfoParams params) {
        return new BadgesInfoCall(params).get();
    }

    /**
     * Needs no input, so the intent carries a bundle only when one is passed to the tag overload.
     */
    public static void getBadgesInfo() {
        performAction(ACTION_GET_CATEGORY_BADGES, null, null);
    }

    public static void getBadgesInfo(String tag, Bundle params) {
        performAction(ACTION_GET_CATEGORY_BADGES, tag, params);
    }

    /**
     * Unlike the blocking form, which is typed as CallResult, the listener here receives a
     * BadgesInfoCallResult.
     */
    public static void getBadgesInfo(BadgesInfoParams params, CallListener<BadgesInfoCallResult> listener) {
        BadgesInfoCall callable = new BadgesInfoCall(params);
        CallAsyncTask<BadgesInfoCallResult> callAsyncTask = new CallAsyncTask<>(callable, listener);
        callAsyncTask.executeAsync();
    }

    // getters and setters
    public static String getAppServerApiKey() {
        return sAppServerApiKey;
    }

    public static String getAppServerBaseUrl() {
        return sAppServerBaseUrl;
    }

    /**
     * Replaces both values at once; passing null for either clears it.
     */
    public static void setAppServerInfo(String appServerUrl, String appServerApiKey) {
        sAppServerBaseUrl = appServerUrl;
        sAppServerApiKey = appServerApiKey;
    }

    /**
     * Must be called before any intent form, since performAction checks it first.
     */
    public static void setFcmServiceClass(Class<? extends FcmBaseService> fcmServiceClass) {
        sFcmServiceClass = fcmServiceClass;
    }

    // helper methods (internal)
    private static boolean checkFcmServiceClass() {
        return sFcmServiceClass != null;
    }

    /**
     * Starts the configured service with an explicit intent whose action names the operation, e.g.
     * ACTION_ADD_CATEGORY becomes fcm.action.addCategory. The tag and bundle go in as extras only
     * when not null. It runs on the calling thread and returns right after startService, without
     * waiting for the service.
     */
    private static void performAction(int action, String tag, Bundle params) {
        // check FCM class service
        if (!checkFcmServiceClass()) {
            FcmLog.e("FcmApi - You need to call setFcmServiceClass() before calling this method");
            return;
        }

        // create the service intent
        String actionName = null;
        switch(action) {
            case ACTION_REGISTER: actionName = "fcm.action.register"; break;
            case ACTION_UNREGISTER: actionName = "fcm.action.unregister"; break;
            case ACTION_CHANGE_LANGUAGE: actionName = "fcm.action.changeLanguage"; break;
            case ACTION_ADD_CATEGORY: actionName = "fcm.action.addCategory"; break;
            case ACTION_DELETE_CATEGORY: actionName = "fcm.action.deleteCategory"; break;
            case ACTION_RESET_BADGE: actionName = "fcm.action.resetBadge"; break;
            case ACTION_RESET_CATEGORY_BADGE: actionName = "fcm.action.resetCategoryBadge"; break;
            case ACTION_GET_CATEGORY_BADGES: actionName = "fcm.action.getCategoryBadges"; break;
        }

        // The application context from AppContext is used, so callers need not supply a context.
        final Context context = AppContext.get();
        Intent intent = new Intent(context, sFcmServiceClass);
        intent.setAction(actionName);

        // add the tag
        if (tag != null) {
            intent.putExtra("fcm.extras.params.tag", tag);
        }

        // add the params bundle
        if (params != null) {
            intent.putExtra("fcm.extras.params.bundle", params);
        }

        // start the service
        context.startService(intent);
    }

    /**
     * Never returns null: a null message, a missing data map or an absent alert entry all give the
     * empty string, e.g. data {alert=Hello} gives Hello and data {title=Hi} gives "".
     */
    public static String getMessageAlert(RemoteMessage message) {
        if (message == null) {
            return "";
        }

        Map<String, String> data = message.getData();
        if (data == null) {
            return "";
        }

        String alert = data.get(FCM_MESSAGE_BUNDLE_DATA_KEY);
        if (alert == null) {
            return "";
        }

        return alert;
    }

    // helper classes (internal)
    private static class CallAsyncTask<T> extends AsyncTask<Void, Void, T> {
        Supplier<T> mCall;
        CallListener<T> mListener;

        public CallAsyncTask(Supplier<T> call, CallListener<T> listener) {
            mCall = call;
            mListener = listener;
        }

        @Override
        protected T doInBackground(Void... params) {
            return mCall.get();
        }

        public void executeAsync() {
            // THREAD_POOL_EXECUTOR lets several calls run in parallel instead of queueing on
            // AsyncTask's default serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        @Override
        protected void onPostExecute(T t) {
            // A null listener is allowed; the result is then dropped.
            if (mListener != null) {
                mListener.onResult(t);
            }
        }
    }

    /**
     * Endpoint path suffixes, and helpers that append them to the server base URL.
     */
    public static class UrlHelper {
        public static final String REGISTRATION_SUFFIX = "tokens";
        public static final String CHANGE_LANGUAGE_SUFFIX = "tokens/changeTokenLang";
        public static final String CHANGE_ADD_CATEGORY_SUFFIX = "tokens/addCategory";
        public static final String CHANGE_DELETE_CATEGORY_SUFFIX = "tokens/deleteCategory";
        public static final String RESET_BADGE_SUFFIX = "tokens/resetBadge";
        public static final String RESET_CATEGORY_BADGE_SUFFIX = "tokens/resetCategoryBadge";
        public static final String GET_CATEGORY_BADGES_SUFFIX = "tokens/getCategoryBadges";

        private static String appendPathIfNeeded(String baseUrl, String path) {
            if (TextUtils.isEmpty(baseUrl)) {
                return baseUrl;
            }

            if (baseUrl.endsWith(path)) {
                return baseUrl;
            }

            return Uri.parse(baseUrl).buildUpon()
                    .appendEncodedPath(path)
                    .build()
                    .toString();
        }

        /**
         * Each getter below pairs one suffix with appendPathIfNeeded.
         */
        public static String getRegistrationUrl(String baseUrl) {
            return appendPathIfNeeded(baseUrl, REGISTRATION_SUFFIX);
        }

        public static String getChangeLanguageUrl(String baseUrl) {
            return appendPathIfNeeded(baseUrl, CHANGE_LANGUAGE_SUFFIX);
        }

        public static String getAddCategoryUrl(String baseUrl) {
            return appendPathIfNeeded(baseUrl, CHANGE_ADD_CATEGORY_SUFFIX);
        }

        public static String getDeleteCategoryUrl(String baseUrl) {
            return appendPathIfNeeded(baseUrl, CHANGE_DELETE_CATEGORY_SUFFIX);
        }

        public static String getResetBadgeUrl(String baseUrl) {
            return appendPathIfNeeded(baseUrl, RESET_BADGE_SUFFIX);
        }

        public static String getResetCategoryBadgeUrl(String baseUrl) {
            return appendPathIfNeeded(baseUrl, RESET_CATEGORY_BADGE_SUFFIX);
        }

        public static String getGetCategoryBadgesUrl(String baseUrl) {
            return appendPathIfNeeded(baseUrl, GET_CATEGORY_BADGES_SUFFIX);
        }
    }
}
