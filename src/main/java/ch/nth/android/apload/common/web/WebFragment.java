/*
 * Shows one page in a WebView with a progress bar and swipe-to-refresh, and lets pages upload
 * files through the system chooser. onCreate builds a WebAploadClient from the Config in the
 * arguments, and onCreateView finds the views. onActivityCreated reads the WebBundle, attaches
 * both clients, turns on JavaScript, storage and cookies, and loads the page. Every load, the
 * first one or one from a refresh, first logs the stored user in again when authorized. The URL
 * gets the language and, after a successful login, the access token as query parameters.
 */
package ch.nth.android.apload.common.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import ch.nth.android.apload.common.NavigationController;
import ch.nth.android.apload.common.R;
import ch.nth.android.apload.common.data.PostLoginDataListener;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.fragment.AploadBaseFragment;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;

public class WebFragment extends AploadBaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for the API 21+ chooser path, whose callback takes an array of URIs;
     * FILECHOOSER_RESULTCODE belongs to the single-URI path.
     */
    public final static  int     REQUEST_SELECT_FILE      = 100;
    private final static int     FILECHOOSER_RESULTCODE   = 1;
    public               ValueCallback<Uri[]> uploadMessage;
    private              ValueCallback<Uri>   mUploadMessage;
    private WebAploadClient             mWebViewClient;
    private ProgressBar                 progressView;
    private SwipeRefreshLayout          mSwipeRefreshLayout;
    private WebChromeClient             mWebChromeClient         = new WebChromeClient() {
        // Progress strictly between 0 and 100 shows the bar at that value, while 0 or 100 hides it
        // and ends any running swipe refresh. Example: 45 shows 45 of the 100 set in onCreateView;
        // 100 hides the bar and stops the spinner.
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (newProgress > 0 && newProgress < 100) {
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(newProgress);
            } else {
                progressView.setVisibility(View.GONE);
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // Each callback should be answered once, so a chooser that is still pending is
            // cancelled with null before the new one is stored.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            uploadMessage = filePathCallback;

            Intent intent = fileChooserParams.createIntent();

            // When no app can take the intent, the callback is dropped, and returning false tells
            // the WebView that this callback will not be called.
            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {

                uploadMessage = null;
                return false;
            }
            return true;
        }

        // File chooser callbacks of older WebView versions
        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {

            // Each overload asks for any openable image through a system chooser and waits for
            // FILECHOOSER_RESULTCODE in onActivityResult.
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"),
                    FILECHOOSER_RESULTCODE);
        }

        protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {

            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"),
                    FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"),
                    FILECHOOSER_RESULTCODE);
        }
    };
    private WebView                     webView;
    private WebBundle                   webBundle;
    private Config                      mConfig;

    private void loadWebPage() {
        if (Prefs.isAuthorized()) {
            getProvider().postLoginData(getProvider().getConfig(), Prefs.getUsername(), Prefs.getUserPassword(), new PostLoginDataListener() {
                @Override
                public void onPostDataAuthorizationError(int errorCode) {
                    onPostDataRequestFailure(null);
                }

                @Override
                public void onPostDataRequestFailure(Exception e) {
                    // Without a new login the page is loaded as for a user who is not logged in.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            Uri uri = Uri.parse(webBundle.getUri());
                            webView.loadUrl(uri.buildUpon().appendQueryParameter("lang", Prefs.getLanguage()).build().toString());
                        }
                    });
                }

                @Override
                public void onPostDataSubmitted() {
                    // Loading is posted to the WebView so that loadUrl runs on the view's own
                    // thread, whichever thread the listener is called on.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            Uri uri = Uri.parse(webBundle.getUri());
                            uri = uri.buildUpon().appendQueryParameter("lang", Prefs.getLanguage()).build();
                            // The access token follows lang as the "hast" parameter, giving a
                            // query of the form lang=...&hast=....
                            uri = uri.buildUpon().appendQueryParameter("hast", Prefs.getAccessToken()).build();
                            webView.loadUrl(uri.toString());
                        }
                    });
                }
            });
        } else {
            Uri uri = Uri.parse(webBundle.getUri());
            uri = uri.buildUpon().appendQueryParameter("lang", Prefs.getLanguage()).build();
            webView.loadUrl(uri.toString());
        }
    }

    /**
     * The WebBundle travels as a Parcelable, and the Config goes separately under "extra_config",
     * which onCreate reads.
     */
    public static WebFragment newInstance(WebBundle bundle, Config config) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_web_bundle", bundle);
        args.putSerializable("extra_config", config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments or a WebBundle, no client is attached and no page is loaded.
        if (args == null) {
            return;
        }

        webBundle = args.getParcelable("extra_web_bundle");

        if (webBundle == null) {
            return;
        }

        Utils.trackEvent(getActivity(), webBundle.getTitle(), null, null);

        // Both clients are set before loadWebPage, so the first page already reports progress and
        // has its links routed.
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(mWebViewClient);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        // Third-party cookies are a per-WebView setting from API 21; older versions only have the
        // global accept-cookie setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        loadWebPage();
    }

    /**
     * On API 21+ only the array callback is answered, and parseResult gives null when the user
     * cancels. Below 21 the single URI is passed only for RESULT_OK with data, otherwise null.
     * Either callback is then cleared so that the next chooser starts fresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;

            Uri uri = null;

            if (intent != null && resultCode == Activity.RESULT_OK) {
                uri = intent.getData();
            }
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones follow the sensor orientation; tablets keep whatever orientation the activity
        // has.
        if (!Utils.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        Bundle args = getArguments();
        if (args != null) {
            mConfig = (Config) args.getSerializable("extra_config");
        }

        // Link routing uses the bundle that Utils.getDefaultWebBundle derives from the Config, not
        // the WebBundle in the arguments, which supplies only the URL and the title.
        mWebViewClient = new WebAploadClient(getContext(), Utils.getDefaultWebBundle(mConfig));
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web, container, false);

        mSwipeRefreshLayout = root.findViewById(R.id.web_swipe_refresh);
        progressView = root.findViewById(R.id.web_progress);

        // Matches the 0 to 100 range that onProgressChanged receives.
        progressView.setMax(100);

        webView = root.findViewById(R.id.web_view);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        return root;
    }

    @Override
    public void onDestroy() {

        // Releases the WebView's resources; the view must not be used after this.
        webView.destroy();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses the WebView's processing while the fragment is not in front; onResume undoes it.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onRefresh() {

        // onProgressChanged turns the spinner off again when the reload reaches 100.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        loadWebPage();

    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Forwards to the client made in onCreate, so it may only be called after onCreate.
     */
    public void setListener(WebAploadClient.Listener listener) {
        mWebViewClient.setListener(listener);
    }


    /**
     * Has the same precondition as setListener; the controller receives in-app module links that
     * the listener did not handle.
     */
    public void setNavigationController(NavigationController navigationController) {
        mWebViewClient.setNavigationController(navigationController);
    }
}
