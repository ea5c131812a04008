/*
 * Builds a settings screen with a login/logout section, one push-notification switch per eligible
 * module, and a language picker, all coloured from the Config handed in through newInstance.
 * onCreate reads that Config and the current translations, onCreateView binds and styles the
 * views, and onActivityCreated fills the language and notification lists from the Config and
 * stored Prefs. A language tap stores the choice, fetches translations and config, then restarts
 * the host activity. Login goes through the provider with this fragment as the
 * PostLoginDataListener; success leads to optional token registration, a config refresh,
 * subscribing to login-only categories and a restart, while logout removes those subscriptions.
 * Push categories are kept both in Prefs and in FcmApi, and every change here updates both.
 */
package ch.nth.android.apload.common.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.android.apload.common.R;
import ch.nth.android.apload.common.data.PostLoginDataListener;
import ch.nth.android.apload.common.data.RegisterTokenListener;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.ConfigurationListener;
import ch.nth.android.apload.common.data.config.Language;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;
import ch.nth.android.apload.common.fragment.OnDialogClickListener;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Extras;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.fcm.FcmApi;
import ch.nth.networking.hauler.Listener;
import ch.nth.networking.hauler.Result;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The single onClick serves only the login button; the two PostLoginDataListener error callbacks
 * move their UI work onto the UI thread with runOnUiThread.
 */
public class SettingsFragment extends AploadBaseFragment implements View.OnClickListener, PostLoginDataListener {

    /**
     * Bundle key under which newInstance stores the Config and onCreate reads it back.
     */
    private static final String EXTRA_CONFIG = "config";

    /**
     * Set from the arguments in onCreate and replaced only in refreshConfig after a login.
     * onCreateView reads it without a null check, so the fragment must be built through
     * newInstance with a non-null Config.
     */
    private Config mConfig;

    /**
     * Captured once in onCreate; a language change restarts the activity rather than updating this
     * field.
     */
    private Translation mTranslations;

    private View mLoginContainer;
    private LinearLayout mNotificationsContainer;
    private LinearLayout mLanguagesContainer;
    /**
     * TextInputLayout wrappers; the inner EditText comes from getEditText(), which may return
     * null, so every access to it is guarded.
     */
    private TextInputLayout mUsernameEditText;
    private TextInputLayout mPasswordEditText;
    private Button mLoginButton;
    private TextView mLoginLabel;
    private TextView mNotificationsLabel;
    private TextView mLanguageLabel;

    /**
     * Visible while a login or language request is running; showProgress checks it for null, since
     * callbacks may arrive before or after the view exists.
     */
    private ProgressBar mProgressBar;

    /**
     * Kept from onAttach and used as the dialog context in the asynchronous failure callbacks.
     */
    private Context mContext;

    /**
     * The Config travels in the argument Bundle as a Serializable, so it is restored along with
     * the fragment's arguments when the fragment is recreated.
     */
    public static SettingsFragment newInstance(Config config) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_CONFIG, config);

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep whatever orientation the activity already
        // has.
        if (!Utils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            mConfig = (Config) arguments.getSerializable(EXTRA_CONFIG);
        }

        mTranslations = getProvider().getTranslations();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.settings_progress_bar);

        mLoginContainer = v.findViewById(R.id.settings_login_container);
        mLoginLabel = (TextView) v.findViewById(R.id.settings_label_login);
        mNotificationsLabel = (TextView) v.findViewById(R.id.settings_label_notifications);
        mLanguageLabel = (TextView) v.findViewById(R.id.settings_label_language);

        mUsernameEditText = (TextInputLayout) v.findViewById(R.id.settings_username);
        mPasswordEditText = (TextInputLayout) v.findViewById(R.id.settings_password);
        mLoginButton = (Button) v.findViewById(R.id.settings_login_button);
        mLoginButton.setOnClickListener(this);
        mLoginButton.setTextColor(Utils.parseColor(mConfig.getLabelColor()));
        // The cast requires the button background in the layout to be a GradientDrawable. mutate()
        // gives this button its own drawable state, so setColor does not recolour other views
        // built from the same drawable resource.
        GradientDrawable background = (GradientDrawable) mLoginButton.getBackground();
        background.mutate();
        background.setColor(Utils.parseColor(mConfig.getNavBarColor()));

        mNotificationsContainer = (LinearLayout) v.findViewById(R.id.settings_notifications_container);
        mLanguagesContainer = (LinearLayout) v.findViewById(R.id.settings_languages_container);

        // The login section appears only when the Config has a module whose id is "login".
        if (mConfig.getModuleById("login") == null) {
            mLoginContainer.setVisibility(View.GONE);
        } else {
            mLoginContainer.setVisibility(View.VISIBLE);
        }

        // Must run after the label and field views above are bound, since it writes straight into
        // them.
        setLanguageTranslations();

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Puts the login fields and button text into the state that matches Prefs.isAuthorized
        // before the lists are built.
        updateLoginSection();


        if (mConfig != null) {
            // NOTIFICATIONS
            final Set<String> userPushCategories = Prefs.getPushCategories();

            LayoutInflater inflater = LayoutInflater.from(getContext());

            // LANGUAGES
            String currentLanguage = Prefs.getLanguage();
            final List<Language> languages = mConfig.getLanguages();

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The picker appears only when there is a real choice: with zero or one language both
            // the header and container are hidden; with three languages, three CheckedTextViews
            // are added.
            if (languages.size() <= 1) {
                mLanguageLabel.setVisibility(View.GONE);
                mLanguagesContainer.setVisibility(View.GONE);
            } else {
                for (Language language : languages) {
                    CheckedTextView item = (CheckedTextView) inflater.inflate(R.layout.item_settings_language, mLanguagesContainer, false);
                    // The lowercased id is the tag that mLanguageChangeClickListener reads back
                    // and stores in Prefs.
                    item.setTag(language.getId().toLowerCase());
                    item.setText(language.getTitle());
                    item.setOnClickListener(mLanguageChangeClickListener);

                    Display.tintDrawable(item.getCheckMarkDrawable(), Utils.parseColor(mConfig.getIconColor()));

                    // Comparison ignores case, so a config id "EN" is checked when the stored
                    // language is "en".
                    boolean isCurrentLanguage = currentLanguage.equalsIgnoreCase(language.getId());
                    item.setChecked(isCurrentLanguage);

                    mLanguagesContainer.addView(item, lp);
                }
            }

            boolean loggedIn = Prefs.isAuthorized();
            for (int k = 0; k < mConfig.getModules().size(); k++) {
                ConfigItem item = mConfig.getModules().get(k);
                String itemId = item.getId();
                String itemType = item.getType();

                // Only modules whose loginrequired is "false" in any case are shown while logged
                // out; any other value, including null, needs a login. For example, null gives
                // false from equalsIgnoreCase, so that module appears only if loggedIn.
                boolean showForUser = "false".equalsIgnoreCase(item.getLoginrequired()) || loggedIn;
                if (!showForUser) {
                    continue;
                }

                // Modules without an id or type are skipped, and only blog, gallery and calendar
                // types get a switch.
                if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(itemType)) {
                    if ("blog".equalsIgnoreCase(itemType) ||
                            "gallery".equalsIgnoreCase(itemType) ||
                            "calendar".equalsIgnoreCase(itemType)) {

                        SwitchCompat notificationItem = (SwitchCompat) inflater.inflate(R.layout.item_settings_notification, mNotificationsContainer, false);
                        notificationItem.setText(item.getTitle());
                        // The switch starts checked when the module id is already in the stored
                        // push categories; the tag carries that id as the FCM category name.
                        notificationItem.setChecked(userPushCategories.contains(itemId));
                        notificationItem.setTag(itemId);
                        notificationItem.setOnClickListener(mNotificationsListener);

                        // ColorStateList uses the first spec that matches, so index 0 (not
                        // checked) and index 1 (checked) line up with the colour arrays below.
                        int[][] states = new int[][] {
                                new int[] { -android.R.attr.state_checked }, // unchecked
                                new int[] {  android.R.attr.state_checked },  // checked
                        };

                        // Off state uses a fixed colour; on state uses the configured icon colour.
                        int[] thumbColors = new int[] {
                                Color.parseColor("#ECECEC"),
                                Utils.parseColor(mConfig.getIconColor()),
                        };

                        // The checked track is the icon colour passed through Utils.lighter with a
                        // factor of 0.3, so it differs from the thumb.
                        int[] trackColors = new int[] {
                                Color.parseColor("#D9D9D9"),
                                Utils.lighter(Utils.parseColor(mConfig.getIconColor()), 0.3F)
                        };

                        ColorStateList thumbTint = new ColorStateList(states, thumbColors);
                        ColorStateList trackTint = new ColorStateList(states, trackColors);

                        // Tinting goes through DrawableCompat so the colour lists apply across API
                        // levels.
                        DrawableCompat.setTintList(DrawableCompat.wrap(notificationItem.getThumbDrawable()), thumbTint);
                        DrawableCompat.setTintList(DrawableCompat.wrap(notificationItem.getTrackDrawable()), trackTint);

                        mNotificationsContainer.addView(notificationItem, lp);
                    }
                }
            }
        }
    }

    /**
     * A LinearLayout of CheckedTextViews has no radio-group behaviour, so single selection is kept
     * by hand: the tapped row is checked and every other row is unchecked.
     */
    private View.OnClickListener mLanguageChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof CheckedTextView) {
                ((CheckedTextView) v).setChecked(true);
            }

            int count = mLanguagesContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View childAt = mLanguagesContainer.getChildAt(i);
                if (childAt != v && childAt instanceof CheckedTextView) {
                    ((CheckedTextView) childAt).setChecked(false);
                }
            }

            // The tag set in onActivityCreated is the lowercased language id; it is stored before
            // the translations request starts.
            final String languageToSet = String.valueOf(v.getTag());
            Prefs.setLanguage(languageToSet);

            showProgress(true);
            getProvider().requestTranslations(new Listener<Translation>() {
                @Override
                public void onResult(Result<Translation> result) {
                    // On success FcmApi is told the new language, then the config is fetched again
                    // and the activity restarts with it; a failed translations or config request
                    // hides the progress and shows the error dialog instead.
                    if (result.isSuccess()) {
                        FcmApi.changeLanguage(Prefs.getLanguage());
                        getProvider().getTranslations();
                        getProvider().getConfig(false, new ConfigurationListener() {
                            @Override
                            public void onConfigurationAvailable(Config response) {
                                // The fresh Config goes into the restart intent, so the new
                                // activity uses the config for the chosen language.
                                recreateActivity(response);
                            }

                            @Override
                            public void onConfigurationFailure(final Exception e) {
                                showLanguageChangeFailure();
                            }
                        });
                    } else {
                        showLanguageChangeFailure();
                    }
                }
            });
        }
    };

    /**
     * Each toggle copies the stored set into a new HashSet, changes the copy and writes it back,
     * then mirrors the change to FcmApi. Adding an id already present or removing one that is
     * absent leaves the set unchanged.
     */
    private View.OnClickListener mNotificationsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof SwitchCompat) {
                SwitchCompat switchChild = (SwitchCompat) v;
                switchChild.setChecked(switchChild.isChecked());

                // The tag is the module id set when the switch was built in onActivityCreated.
                String category = String.valueOf(v.getTag());
                if (switchChild.isChecked()) {
                    Set<String> categories = new HashSet<>(Prefs.getPushCategories());
                    categories.add(category);
                    Prefs.setPushCategories(categories);

                    FcmApi.addCategory(category);

                } else {
                    Set<String> categories = new HashSet<>(Prefs.getPushCategories());
                    categories.remove(category);
                    Prefs.setPushCategories(categories);

                    FcmApi.deleteCategory(category);
                }
            }
        }
    };

    /**
     * Hides the progress of a language change that did not go through and tells the user.
     */
    private void showLanguageChangeFailure() {
        showProgress(false);
        // Only a dismiss button is offered and no listener is passed, so closing the dialog does
        // nothing further.
        showAlertDialog(mContext, mTranslations.get("errorAlert.title"),
                mTranslations.get("configDownloadError.label"),
                mTranslations.get("errorAlert.dismissButton"), "", "", null);
    }

    /**
     * Uses the translations captured in onCreate for the section headers and field hints.
     */
    private void setLanguageTranslations() {
        mLoginLabel.setText(mTranslations.get("settings.headerTitle.login"));
        mNotificationsLabel.setText(mTranslations.get("settings.headerTitle.pushNotifications"));
        mLanguageLabel.setText(mTranslations.get("settings.headerTitle.languages"));
        mUsernameEditText.setHint(mTranslations.get("settings.loginTextField.username"));
        mPasswordEditText.setHint(mTranslations.get("settings.loginTextField.password"));
    }

    private void showProgress(boolean show) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Two states keyed on Prefs.isAuthorized: logged in shows the stored username read-only, hides
     * the password and labels the button for logout; logged out enables and clears both fields,
     * shows the password and labels it for login. Called on start, after logout and after login.
     */
    private void updateLoginSection() {
        if (Prefs.isAuthorized()) {
            if (mUsernameEditText.getEditText() != null) {
                mUsernameEditText.getEditText().setEnabled(false);
                mUsernameEditText.getEditText().setText(Prefs.getUsername());
            }
            if (mPasswordEditText.getEditText() != null) {
                mPasswordEditText.getEditText().setEnabled(false);
                mPasswordEditText.setVisibility(View.GONE);
            }

            mLoginButton.setText(mTranslations.get("settings.logoutButton.title"));
        } else {
            if (mUsernameEditText.getEditText() != null) {
                mUsernameEditText.getEditText().setEnabled(true);
                mUsernameEditText.getEditText().getText().clear();
            }
            if (mPasswordEditText.getEditText() != null) {
                mPasswordEditText.getEditText().setEnabled(true);
                mPasswordEditText.getEditText().getText().clear();
            }
            // Sits outside the null guard so the password layout is shown again even when it has
            // no EditText.
            mPasswordEditText.setVisibility(View.VISIBLE);

            mLoginButton.setText(mTranslations.get("settings.loginButton.title"));
        }
    }

    @Override
    public void onClick(View v) {
        // The same button does both login and logout; logInUser chooses between them by
        // Prefs.isAuthorized.
        if (v.getId() == R.id.settings_login_button) {
            logInUser();
        }
    }

    private void logInUser() {
        // Defaults to empty so a missing EditText counts as empty input and triggers the field
        // error below.
        String loginName = "";
        String password = "";
        if (mUsernameEditText.getEditText() != null) {
            loginName = mUsernameEditText.getEditText().getText().toString();
        }
        if (mPasswordEditText.getEditText() != null) {
            password = mPasswordEditText.getEditText().getText().toString();
        }

        // When logged in, the tap asks for confirmation, and only the positive button logs out.
        if (Prefs.isAuthorized()) {

            showAlertDialog(getActivity(), mTranslations.get("logoff_title"),
                    mTranslations.get("settings.logout.confirmation"),
                    mTranslations.get("dialog_yes"), mTranslations.get("errorAlert.dissmissText"), "", new OnDialogClickListener() {
                        @Override
                        public void onPositiveBtnClicked() {
                            // Authorization data and WebView cookies are cleared; removeAllCookies
                            // exists from Lollipop on, and the older removeAllCookie covers
                            // earlier versions.
                            Prefs.clearAuthorizationData();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                CookieManager.getInstance().removeAllCookies(null);
                            } else {
                                CookieManager.getInstance().removeAllCookie();
                            }
                            // Runs after clearing, so it sees the logged-out state and resets the
                            // fields.
                            updateLoginSection();

                            // Unsubscribe from categories of modules that require login
                            Set<String> categories = new HashSet<>(Prefs.getPushCategories());
                            // Example: a "blog" module with loginrequired "TRUE" is unsubscribed
                            // and dropped; a "static" module with "true", or a "blog" with
                            // "false", keeps its subscription.
                            for (int k = 0; k < mConfig.getModules().size(); k++) {
                                ConfigItem item = mConfig.getModules().get(k);
                                String itemId = item.getId();
                                String itemType = item.getType();

                                // This type filter matches the one in doLoginSetupAndPushChanges,
                                // so login subscribes to exactly the categories that logout
                                // removes. Keep the two in sync.
                                if (!TextUtils.equals(itemType, "login") && !TextUtils.equals(itemType, "contact")
                                        && !TextUtils.equals(itemType, "static")
                                        && "true".equalsIgnoreCase(item.getLoginrequired())) {
                                    FcmApi.deleteCategory(itemId);
                                    categories.remove(itemId);
                                }
                            }
                            // The set is written back once after the loop, holding every removal
                            // at the same time.
                            Prefs.setPushCategories(categories);

                            // Re-registers with FCM only while still attached, then restarts the
                            // activity without adding a config extra.
                            if (getActivity() != null) {
                                FcmApi.register();
                            }
                            recreateActivity(null);
                        }

                        @Override
                        public void onNeutralBtnClicked() {
                            //do nothing
                        }

                        @Override
                        public void onNegativeBtnClicked() {
                            //do nothing
                        }
                    });
        } else {
            // A login attempt needs connectivity; without it only an alert is shown and nothing is
            // sent.
            if (Utils.isConnectedToInternet(getActivity())) {
                // With both fields filled, stale errors are cleared and the request is posted; its
                // outcome comes back through onPostDataSubmitted or one of the two failure
                // callbacks.
                if (!TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(password)) {
                    mUsernameEditText.setError(null);
                    mPasswordEditText.setError(null);

                    showProgress(true);

                    //perform login
                    getProvider().postLoginData(mConfig, loginName, password, this);
                    Utils.hideSoftKeyboard(getActivity());
                } else {
                    // Each field's error is set on its own, so username "a" with an empty password
                    // shows only the password error.
                    if (TextUtils.isEmpty(loginName)) {
                        mUsernameEditText.setError(mTranslations.get("settings.loginTextField.emptyFieldsUsernameText"));
                    } else {
                        mUsernameEditText.setError(null);
                    }
                    if (TextUtils.isEmpty(password)) {
                        mPasswordEditText.setError(mTranslations.get("settings.loginTextField.emptyFieldsPasswordText"));
                    } else {
                        mPasswordEditText.setError(null);
                    }
                }
            } else {
                //no network, show alert
                showAlertDialog(getActivity(),
                        "",
                        mTranslations.get("internet_connection_error"),
                        mTranslations.get("errorAlert.dismissButton"), "", "", new OnDialogClickListener() {
                            @Override
                            public void onPositiveBtnClicked() {
                                //do nothing
                            }

                            @Override
                            public void onNeutralBtnClicked() {
                                //do nothing
                            }

                            @Override
                            public void onNegativeBtnClicked() {
                                //do nothing
                            }
                        });

            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the screen leaves the foreground, for example when the login
        // restart finishes the activity.
        Utils.hideSoftKeyboard(getActivity());
    }

    /**
     * Restarts the current screen by relaunching the activity's own intent; NO_ANIMATION plus
     * overridePendingTransition(0, 0) after both finish and start hide the transition. A non-null
     * config replaces the config extra, and the menu is told not to open. Nothing happens while
     * detached.
     */
    private void recreateActivity(Config config) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (config != null) {
                intent.putExtra(Extras.EXTRA_CONFIG, config);
            }
            intent.putExtra(Extras.EXTRA_SHOULD_OPEN_MENU, false);
            activity.finish();
            activity.overridePendingTransition(0, 0);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onPostDataSubmitted() {
        // Reached after a successful login post; the device id is read up front for the optional
        // token registration.
        final String deviceId = Utils.getAndroidDeviceId(getActivity());

        // A boolean resource decides whether the push token is registered first; either outcome of
        // that registration still goes on to refreshConfig.
        if (getResources().getBoolean(R.bool.should_register_push_token)) {
            getProvider().registerToken(mConfig, Prefs.getPushToken(), deviceId, new RegisterTokenListener() {
                @Override
                public void onRegisterTokenResult(String response) {
                    refreshConfig();
                }

                @Override
                public void onRegisterTokenFailure(Exception e) {
                    refreshConfig();
                }
            });

        } else {
            refreshConfig();
        }
    }

    @Override
    public void onPostDataAuthorizationError(int responseCode) {
        // Hides the progress and reports rejected credentials on the UI thread; responseCode is
        // not shown to the user.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                showAlertDialog(mContext,
                        mTranslations.get("settings.loginFailed.title"),
                        mTranslations.get("settings.loginFailed.authorizationFailed"),
                        mTranslations.get("errorAlert.dismissButton"),
                        "",
                        "",
                        new OnDialogClickListener() {
                            @Override
                            public void onPositiveBtnClicked() {
                                //do nothing
                            }

                            @Override
                            public void onNeutralBtnClicked() {
                                //do nothing
                            }

                            @Override
                            public void onNegativeBtnClicked() {
                                //do nothing
                            }
                        });
            }
        });
    }

    @Override
    public void onPostDataRequestFailure(Exception e) {
        // Same flow as the authorization error but with the request-failure texts, used when the
        // login request itself fails.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                showAlertDialog(mContext,
                        mTranslations.get("settings.loginTextField.emptyFieldsTitle"),
                        mTranslations.get("settings.loginFailed.text"),
                        mTranslations.get("errorAlert.dismissButton"),
                        "",
                        "",
                        new OnDialogClickListener() {
                            @Override
                            public void onPositiveBtnClicked() {
                                //do nothing
                            }

                            @Override
                            public void onNeutralBtnClicked() {
                                //do nothing
                            }

                            @Override
                            public void onNegativeBtnClicked() {
                                //do nothing
                            }
                        });
            }
        });

    }

    /**
     * Final step of login, run on the UI thread. It subscribes to every module that requires
     * login, skipping login, contact and static types, using mConfig as refreshConfig left it,
     * then saves the categories, switches the UI to logged in, registers with FCM and restarts
     * with that config.
     */
    private void doLoginSetupAndPushChanges() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Subscribe to categories of modules that require login
                Set<String> categories = new HashSet<>(Prefs.getPushCategories());
                for (int k = 0; k < mConfig.getModules().size(); k++) {
                    ConfigItem item = mConfig.getModules().get(k);
                    String itemId = item.getId();

                    // A module is subscribed only when its type is not login, contact or static
                    // and its loginrequired is "true" in any case; null type or flag fails the
                    // last test and is skipped.
                    boolean showForUser = !TextUtils.equals(item.getType(), "login") && !TextUtils.equals(item.getType(), "contact")
                            && !TextUtils.equals(item.getType(), "static") && "true".equalsIgnoreCase(item.getLoginrequired());

                    if (!showForUser) {
                        continue;
                    }

                    FcmApi.addCategory(itemId);

                    categories.add(itemId);
                }
                Prefs.setPushCategories(categories);

                updateLoginSection();
                showProgress(false);
                FcmApi.register();
                recreateActivity(mConfig);
            }
        });
    }

    /**
     * Both outcomes continue the login; only success replaces mConfig, so a failed fetch falls
     * back to the Config from the arguments.
     */
    private void refreshConfig() {
        getProvider().getConfig(false, new ConfigurationListener() {
            @Override
            public void onConfigurationAvailable(Config response) {
                mConfig = response;

                doLoginSetupAndPushChanges();
            }

            @Override
            public void onConfigurationFailure(final Exception e) {
                doLoginSetupAndPushChanges();
            }
        });
    }
}
