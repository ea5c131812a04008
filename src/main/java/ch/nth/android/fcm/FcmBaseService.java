package ch.nth.android.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import ch.nth.android.fcm.util.FcmLog;

/**
 * A service that can be used to execute FCM actions.
 *
 *<p>All actions performed by this service will start the service with an intent using the respective
 * {@code ACTION_*} constants in this class, passing any parameters as extras to the startService
 * method.</p>
 *
 * @see #ACTION_ADD_CATEGORY
 * @see #ACTION_CHANGE_LANGUAGE
 * @see #ACTION_DELETE_CATEGORY
 * @see #ACTION_GET_CATEGORY_BADGES
 * @see #ACTION_REGISTER
 * @see #ACTION_RESET_BADGE
 * @see #ACTION_RESET_CATEGORY_BADGE
 * @see #ACTION_UNREGISTER
 */
public abstract class FcmBaseService extends IntentService {

    // Fcm action intent extras
    static final String EXTRA_PARAMS_TAG = "fcm.extras.params.tag";
    /**
     * The tag is read straight from the intent; the category, language and badge value keys below
     * are read from the bundle stored under this key.
     */
    static final String EXTRA_PARAMS_BUNDLE = "fcm.extras.params.bundle";
    static final String EXTRA_BUNDLE_CATEGORY = "fcm.extras.bundle.category";
    static final String EXTRA_BUNDLE_LANGUAGE = "fcm.extras.bundle.language";
    static final String EXTRA_BUNDLE_BADGE_VALUE = "fcm.extras.bundle.badgeValue";

    // fcm actions
    static final String ACTION_REGISTER = "fcm.action.register";
    static final String ACTION_UNREGISTER = "fcm.action.unregister";
    static final String ACTION_CHANGE_LANGUAGE = "fcm.action.changeLanguage";
    static final String ACTION_ADD_CATEGORY = "fcm.action.addCategory";
    static final String ACTION_DELETE_CATEGORY = "fcm.action.deleteCategory";
    static final String ACTION_RESET_BADGE = "fcm.action.resetBadge";
    static final String ACTION_RESET_CATEGORY_BADGE = "fcm.action.resetCategoryBadge";
    static final String ACTION_GET_CATEGORY_BADGES = "fcm.action.getCategoryBadges";

    private static final String TAG = "FcmBaseService";

    public FcmBaseService() {
        // IntentService uses this name for its worker thread; onHandleIntent runs there one intent
        // at a time, so the blocking get() calls below never run on the main thread.
        super(TAG);
    }

    /**
     * Override this to return custom parameters for the "addCategory" action.
     *
     * @param category
     * @param tag
     * @param origBundle
     *
     * @return A new instance of this class built from the defaults returned {@link
     * FcmParamsFactory#getAddCategoryParams(String)}
     */
    protected CategoryParams getAddCategoryParams(String category, String tag, Bundle origBundle) {
        // The defaults ignore tag and origBundle. An override can read extra keys from origBundle,
        // which is null when the intent carried no bundle.
        return FcmParamsFactory.getAddCategoryParams(category);
    }

    /**
     * Override this to return custom parameters for the "changeLanguage" action.
     *
     * @param language
     * @param tag
     * @param origBundle
     *
     * @return A new instance of this class built from the defaults returned {@link
     * FcmParamsFactory#getChangeLanguageParams(String)} 
     */
    protected ChangeLanguageParams getChangeLanguageParams(String language, String tag, Bundle origBundle) {
        return FcmParamsFactory.getChangeLanguageParams(language);
    }

    /**
     * Override this to return custom parameters for the "deleteCategory" action.
     *
     * @param category
     * @param tag
     * @param origBundle
     *
     * @return A new instance of this class built from the defaults returned {@link
     * FcmParamsFactory#getDeleteCategoryParams(String)} 
     */
    protected CategoryParams getDeleteCategoryParams(String category, String tag, Bundle origBundle) {
        return FcmParamsFactory.getDeleteCategoryParams(category);
    }

    /**
     * Override this to return custom parameters for the "getCategoryBadges" action.
     *
     * @param tag
     * @param origBundle
     *
     * @return A new instance of this class built from the defaults returned {@link
     * FcmParamsFactory#getBadgesInfoParams()}
     */
    protected BadgesInfoParams getGetCategoryBadgesParams(String tag, Bundle origBundle) {
        return FcmParamsFactory.getBadgesInfoParams();
    }

    /**
     * Override this to return custom parameters for the "register" action.
     *
     * @param tag
     * @param origBundle
     *
     * @return A new instance of this class built from the defaults returned {@link
     * FcmParamsFactory#getRegisterParams()} 
     */
    protected RegisterParams getRegisterParams(String tag, Bundle origBundle) {
        return FcmParamsFactory.getRegisterParams();
    }

    /**
     * Override this to return custom parameters for the "resetBadge" action.
     *
     * @param badgeValue
     * @param tag
     * @param origBundle
     *
     * @return A new instance of this class built from the defaults returned {@link FcmParamsFactory#getResetBadgeParams(int)} 
     * @see #getResetCategoryBadgeParams(String, int, String, Bundle)
     */
    protected ResetBadgeParams getResetBadgeParams(int badgeValue, String tag, Bundle origBundle) {
        return FcmParamsFactory.getResetBadgeParams(badgeValue);
    }

    /**
     * Override this to return custom parameters for the "resetCategoryBadge" action.
     *
     * @param category
     * @param badgeValue
     * @param tag
     * @param origBundle
     *
     * @return A new instance of this class built from the defaults returned {@link
     * FcmParamsFactory#getResetCategoryBadgeParams(String, int)}
     * @see #getResetBadgeParams(int, String, Bundle)
     */
    protected ResetBadgeParams getResetCategoryBadgeParams(String category, int badgeValue, String tag, Bundle origBundle) {
        return FcmParamsFactory.getResetCategoryBadgeParams(category, badgeValue);
    }

    /**
     * Override this to return custom parameters for the "unregister" action.
     *
     * @param tag
     * @param origBundle
     *
     * @return A new instance of this class built from defaults with 'senderId' if available.
     */
    protected UnregisterParams getUnregisterParams(String tag, Bundle origBundle) {
        return FcmParamsFactory.getUnregisterParams();
    }

    /**
     * Override this to handle the result of calling the "addCategory" action.
     *
     * @param callResult
     * @param params
     */
    protected void onAddCategoryResult(CallResult callResult, CategoryParams params) { }

    /**
     * Override this to handle the result of calling the "changeLanguage" action.
     *
     * @param callResult
     * @param params
     */
    protected void onChangeLanguageResult(CallResult callResult, ChangeLanguageParams params) { }

    /**
     * Override this to handle the result of calling the "deleteCategory" action.
     *
     * @param callResult
     * @param params
     */
    protected void onDeleteCategoryResult(CallResult callResult, CategoryParams params) { }

    /**
     * Override this to handle the result of calling the "getCategoryBadges" action.
     *
     * @param callResult
     * @param params
     */
    protected void onGetBadgesResult(BadgesInfoCallResult callResult, BadgesInfoParams params) { }

    /**
     * Override this to handle the result of calling the "register" action.
     *
     * @param callResult
     * @param params
     */
    protected void onRegisterResult(RegisterCallResult callResult, RegisterParams params) { }

    /**
     * Override this to handle the result of calling the "resetBadge" action.
     *
     * @param callResult
     * @param params
     */
    protected void onResetBadgeResult(CallResult callResult, ResetBadgeParams params) { }

    /**
     * Override this to handle the result of calling the "resetCategoryBadge" action.
     *
     * @param callResult
     * @param params
     */
    protected void onResetCategoryBadgeResult(CallResult callResult, ResetBadgeParams params) { }

    /**
     * Override this to handle the result of calling the "unregister" action.
     *
     * @param callResult
     * @param params
     */
    protected void onUnregisterResult(CallResult callResult, UnregisterParams params) { }

    /**
     * Sends one intent to the matching action. Unknown actions are only logged. A null action
     * makes the String switch throw NullPointerException, so every intent must carry one of the
     * ACTION_* values.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case ACTION_REGISTER:
                registerAction(intent);
                break;
            case ACTION_UNREGISTER:
                unregisterAction(intent);
                break;
            case ACTION_CHANGE_LANGUAGE:
                changeLanguageAction(intent);
                break;
            case ACTION_ADD_CATEGORY:
                addCategoryAction(intent);
                break;
            case ACTION_DELETE_CATEGORY:
                deleteCategoryAction(intent);
                break;
            case ACTION_RESET_BADGE:
                resetBadgeAction(intent);
                break;
            case ACTION_RESET_CATEGORY_BADGE:
                resetCategoryBadgeAction(intent);
                break;
            case ACTION_GET_CATEGORY_BADGES:
                getCategoryBadgesAction(intent);
                break;
            default:
                FcmLog.w("invalid action detected: %s", action);
                break;
        }
    }

    /**
     * Every action follows the same order: read the tag and bundle, let the overridable getter
     * build the params, run the call synchronously, then pass that same params instance to the
     * result callback. Without a bundle the category is null and is passed to the getter as null.
     */
    private void addCategoryAction(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_PARAMS_TAG);
        Bundle origBundle = intent.getBundleExtra(EXTRA_PARAMS_BUNDLE);
        String category = origBundle != null ? origBundle.getString(EXTRA_BUNDLE_CATEGORY) : null;
        CategoryParams categoryParams = getAddCategoryParams(category, tag, origBundle);
        CallResult result = new AddCategoryCall(categoryParams).get();
        onAddCategoryResult(result, categoryParams);
    }

    private void changeLanguageAction(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_PARAMS_TAG);
        Bundle origBundle = intent.getBundleExtra(EXTRA_PARAMS_BUNDLE);
        String language = origBundle != null ? origBundle.getString(EXTRA_BUNDLE_LANGUAGE) : null;
        ChangeLanguageParams languageParams = getChangeLanguageParams(language, tag, origBundle);
        ChangeLanguageCall languageCall = new ChangeLanguageCall(languageParams);
        CallResult result = languageCall.get();
        onChangeLanguageResult(result, languageParams);
    }

    private void deleteCategoryAction(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_PARAMS_TAG);
        Bundle origBundle = intent.getBundleExtra(EXTRA_PARAMS_BUNDLE);
        String category = origBundle != null ? origBundle.getString(EXTRA_BUNDLE_CATEGORY) : null;
        CategoryParams categoryParams = getDeleteCategoryParams(category, tag, origBundle);
        CallResult result = new DeleteCategoryCall(categoryParams).get();
        onDeleteCategoryResult(result, categoryParams);
    }

    /**
     * No values are read from the bundle here; it is only passed on to the getter.
     */
    private void getCategoryBadgesAction(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_PARAMS_TAG);
        Bundle origBundle = intent.getBundleExtra(EXTRA_PARAMS_BUNDLE);
        BadgesInfoParams getBadgesParams = getGetCategoryBadgesParams(tag, origBundle);
        BadgesInfoCallResult result = new BadgesInfoCall(getBadgesParams).get();
        onGetBadgesResult(result, getBadgesParams);
    }

    private void registerAction(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_PARAMS_TAG);
        Bundle origBundle = intent.getBundleExtra(EXTRA_PARAMS_BUNDLE);
        RegisterParams registerParams = getRegisterParams(tag, origBundle);
        RegisterCall registerCall = new RegisterCall(registerParams);
        RegisterCallResult result = registerCall.get();
        // RegisterCall replaces its own params with a copy that carries the token, so
        // registerParams here has no token set by the call; read the token from the result
        // instead.
        onRegisterResult(result, registerParams);
    }

    private void resetBadgeAction(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_PARAMS_TAG);
        Bundle origBundle = intent.getBundleExtra(EXTRA_PARAMS_BUNDLE);
        // A missing bundle or a missing key both give 0 as the badge value.
        int badgeValue = origBundle != null ? origBundle.getInt(EXTRA_BUNDLE_BADGE_VALUE, 0) : 0;
        ResetBadgeParams badgeParams = getResetBadgeParams(badgeValue, tag, origBundle);
        ResetBadgeCall resetBadgeCall = new ResetBadgeCall(badgeParams);
        CallResult result = resetBadgeCall.get();
        onResetBadgeResult(result, badgeParams);
    }

    private void resetCategoryBadgeAction(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_PARAMS_TAG);
        Bundle origBundle = intent.getBundleExtra(EXTRA_PARAMS_BUNDLE);
        String category = origBundle != null ? origBundle.getString(EXTRA_BUNDLE_CATEGORY) : null;
        // Category and badge value fall back independently. A bundle with only a category yields
        // that category and 0; no bundle yields null and 0.
        int badgeValue = origBundle != null ? origBundle.getInt(EXTRA_BUNDLE_BADGE_VALUE, 0) : 0;
        ResetBadgeParams badgeParams = getResetCategoryBadgeParams(category, badgeValue, tag, origBundle);
        ResetCategoryBadgeCall badgeCall = new ResetCategoryBadgeCall(badgeParams);
        CallResult result = badgeCall.get();
        onResetCategoryBadgeResult(result, badgeParams);
    }

    private void unregisterAction(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_PARAMS_TAG);
        Bundle origBundle = intent.getBundleExtra(EXTRA_PARAMS_BUNDLE);
        UnregisterParams unregisterParams = getUnregisterParams(tag, origBundle);
        UnregisterCall call = new UnregisterCall(unregisterParams);
        CallResult result = call.get();
        onUnregisterResult(result, unregisterParams);
    }
}
