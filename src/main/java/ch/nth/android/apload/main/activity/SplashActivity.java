/*
 * Splash screen that waits for five startup steps before it opens the main screen. The steps are
 * config, FCM registration, resource zip, translations and token registration, tracked as Requests
 * values. The steps run in a chain: onCreate requests the config, the config callback starts the
 * zip download and FCM registration, the finished zip requests translations, and the FCM event
 * triggers token registration. Every outcome marks its step through notifyRequestCompleted. Once
 * all steps are marked, stored credentials are posted again if the user is authorized, and
 * MainActivity starts after a two-second delay. A config failure swaps in an error panel whose
 * retry button asks for the config again.
 */
package ch.nth.android.apload.main.activity;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.nth.android.apload.R;
import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.PostLoginDataListener;
import ch.nth.android.apload.common.data.RegisterTokenListener;
import ch.nth.android.apload.common.data.ZipDownloadListener;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigurationListener;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.main.AploadProvider;
import ch.nth.android.apload.main.fcm.FcmRegistrationResult;
import ch.nth.android.fcm.FcmApi;
import ch.nth.networking.hauler.Listener;
import ch.nth.networking.hauler.Result;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class SplashActivity extends AploadBaseActivity implements View.OnClickListener, RegisterTokenListener, ZipDownloadListener, ConfigurationListener, Listener<Translation> {
    private static final String TAG = "SplashActivity";
    /**
     * Holds every constant of Requests, so a new constant must be marked by some callback or the
     * splash never moves on.
     */
    private final Set<Requests> mAllRequests = EnumSet.allOf(Requests.class);
    /**
     * A set, so marking the same step twice is harmless; it is never cleared, including on retry.
     */
    private final Set<Requests> mCompletedRequests = new HashSet<>();
    private Translation mTranslations;
    private Config mConfig;
    private LinearLayout mErrorContainer;
    private Button mRetryButton;
    private TextView mErrorText;
    private ProgressBar mProgressBar;
    private ImageView mSplashImage;

    /**
     * Runs after each marked step and acts only once every step is present.
     */
    private void checkIfAllCompleted() {
        if (mCompletedRequests.containsAll(mAllRequests)) {
            if (Prefs.isAuthorized()) {
                // All three login outcomes open the main screen with true. An authorization error
                // first wipes the saved credentials and the WebView cookies.
                AploadProvider.getInstance(this).postLoginData(mConfig, Prefs.getUsername(), Prefs.getUserPassword(), new PostLoginDataListener() {
                    @Override
                    public void onPostDataRequestFailure(Exception e) {
                        //no auto-login, just open the app
                        startMainOnUiThread(true);
                    }

                    @Override
                    public void onPostDataSubmitted() {
                        //user was automatically logged in
                        startMainOnUiThread(true);
                    }

                    @Override
                    public void onPostDataAuthorizationError(int wrongAttemptCounter) {
                        //User is not authorized anymore - clean prefs and normally go to the app
                        Prefs.clearAuthorizationData();
                        // removeAllCookies exists from API 21; older devices use the deprecated
                        // removeAllCookie.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().removeAllCookies(null);
                        } else {
                            CookieManager.getInstance().removeAllCookie();
                        }
                        startMainOnUiThread(true);
                    }
                });

            } else {
                startMainOnUiThread(false);
            }

        }
    }

    private void notifyRequestCompleted(Requests request) {
        mCompletedRequests.add(request);
        checkIfAllCompleted();
    }

    private void setUpErrorLayout() {
        mProgressBar.setVisibility(View.GONE);
        mSplashImage.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.VISIBLE);
        // Uses the translations cached in onCreate; no network result is needed to build this
        // panel.
        mRetryButton.setText(mTranslations.get("splash.retry.button"));
        mErrorText.setText(mTranslations.get("configDownloadError.label"));
    }

    /**
     * Callbacks may arrive on other threads. This hop puts startMainActivity on the main thread,
     * where new Handler() binds to the main looper.
     */
    private void startMainOnUiThread(final boolean wasUserLoggedBefore) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startMainActivity(wasUserLoggedBefore);
            }
        });
    }

    private void startMainActivity(final boolean wasUserLoggedBefore) {
        // Waits 2000 ms before launching, on the main looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /*
              check if the opening intent names a module - open the corresponding detail view then.
             */
                String module = getIntent().getStringExtra("module");
                String moduleGUID = getIntent().getStringExtra("guid");

                Log.d(TAG, "run: " + module + " " + moduleGUID);

                final Intent mainActivityIntent;
                // The deep-link launch is used only when both the module and guid extras are
                // non-empty; that overload does not receive the login flag.
                if (TextUtils.isEmpty(module) || TextUtils.isEmpty(moduleGUID)) {
                    mainActivityIntent = MainActivity.getLaunchIntent(SplashActivity.this, mConfig, wasUserLoggedBefore);
                } else {
                    mainActivityIntent = MainActivity.getLaunchIntent(SplashActivity.this, mConfig, module, moduleGUID);
                }


                SplashActivity.this.startActivity(mainActivityIntent);
                // finish() removes the splash, so Back from the main screen does not return to it.
                SplashActivity.this.finish();
            }
        }, 2000);


    }

    @Override
    public void onClick(View v) {
        // Retry repeats only the config request; any steps already marked stay marked.
        if (v == mRetryButton) {
            AploadProvider.getInstance(this).getConfig(false, this);
            mErrorContainer.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationAvailable(Config config) {
        mConfig = config;
        // A null config returns without marking CONFIG or starting the later steps, so the splash
        // keeps waiting.
        if (mConfig == null) {
            return;
        }
        notifyRequestCompleted(Requests.CONFIG);
        AploadProvider.getInstance(this).downloadZip(mConfig.getFullResourceArchiveUrl(), this);
        // The registration result arrives later as an FcmRegistrationResult event through
        // EventBus, handled in onEvent.
        FcmApi.register();
    }

    @Override
    public void onConfigurationFailure(Exception failure) {
        Log.e(TAG, "Something went wrong: " + failure);
        Log.e(TAG, "Something went wrong: " + failure.getMessage());

        // Only a config failure shows the error panel; failures in the other steps still count as
        // completed.
        setUpErrorLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_splash);

        mErrorContainer = (LinearLayout) findViewById(R.id.splash_error_container);
        mRetryButton = (Button) findViewById(R.id.splash_button_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.splash_progress_bar);
        mSplashImage = (ImageView) findViewById(R.id.splash_image_view);
        mErrorText = (TextView) findViewById(R.id.splash_error_text);

        // Starts the chain; every other request follows from this callback.
        AploadProvider.getInstance(this).getConfig(false, this);

        //Get the cached AppData Translations for Splashactivity
        mTranslations = AploadProvider.getInstance(this).getTranslations();


    }

    @Override
    public void onDownloadedZipAvailable() {
        // Translations are requested only after the zip, and onResult marks TRANSLATIONS whatever
        // the result.
        notifyRequestCompleted(Requests.ZIP);
        //request Translations to be able to download all translations
        AploadProvider.getInstance(this).requestTranslations(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus delivers events to this activity only while it is registered, between onStart
        // and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    //FCM
    public void onEvent(FcmRegistrationResult event) {
        // On success, GCM is marked and the token is saved. TOKEN_SERVICE is then marked either by
        // the token callbacks or right away when the should_register_push_token resource is false.
        // On failure both steps are marked, so startup goes on without push.
        if (event.isSuccessful()) {
            notifyRequestCompleted(Requests.GCM);
            String token = event.getResult();
            Prefs.setPushToken(token);
            String deviceId = Utils.getAndroidDeviceId(this);
            if (getResources().getBoolean(R.bool.should_register_push_token)) {
                AploadProvider.getInstance(this).registerToken(mConfig, token, deviceId, this);
            } else {
                notifyRequestCompleted(Requests.TOKEN_SERVICE);
            }
        } else {
            notifyRequestCompleted(Requests.GCM);
            notifyRequestCompleted(Requests.TOKEN_SERVICE);

        }
    }

    //Token service
    @Override
    public void onRegisterTokenFailure(Exception failure) {
        // A failed token registration still counts as finished, so it never blocks startup.
        notifyRequestCompleted(Requests.TOKEN_SERVICE);
    }

    @Override
    public void onRegisterTokenResult(String result) {
        notifyRequestCompleted(Requests.TOKEN_SERVICE);
    }

    @Override
    public void onResult(Result<Translation> result) {
        //the request counts as completed whether it succeeded or not
        notifyRequestCompleted(Requests.TRANSLATIONS);
    }

    /**
     * Startup waits for every constant in this enum.
     */
    public enum Requests {CONFIG, GCM, ZIP, TRANSLATIONS, TOKEN_SERVICE}

}
