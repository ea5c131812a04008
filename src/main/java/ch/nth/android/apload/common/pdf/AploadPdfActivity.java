/*
 * Activity that shows a PDF from a URL under a toolbar styled from the app Config. onCreate reads
 * the title, URL, optional cookies, optional channel item and the Config from the intent extras.
 * It then colors the status bar and toolbar and, when a channel item is given, adds its button to
 * the toolbar. If the downloader's default file for the URL already exists, it is shown in a
 * PdfFragment at once; otherwise the file is downloaded, with a Cookie header when cookies were
 * supplied, and shown on completion. Tapping the document calls back into the activity to toggle
 * the toolbar.
 */
package ch.nth.android.apload.common.pdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.nth.android.apload.common.R;
import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.blog.ChannelItemButton;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.translations.T;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.web.WebActivity;
import ch.nth.android.apload.common.web.WebBundle;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

/**
 * PdfFragment reports taps on the document through PdfMainDocClickListener, which this activity
 * registers for in showFragment.
 */
public class AploadPdfActivity extends AploadBaseActivity implements PdfFragment.PdfMainDocClickListener {

    private static final String TAG = "AploadPdfActivity";

    private ProgressBar mProgressBar;
    private Config mConfig;
    private String mTitle;
    private String mUrl;
    /**
     * Raw value for the Cookie header of the download request; it is set only when the launch
     * intent carried cookies.
     */
    private String mCookies;
    private Toolbar mToolbar;
    private TextView mToolbarButtonText;
    /**
     * Optional item whose button, if present, is placed in the toolbar.
     */
    private ChannelItem mChannelItem;

    /**
     * Adds custom button to toolbar
     */
    private void addToolbarButton(TextView buttonTextView, final ChannelItem channelItem, final Config config) {
        // Without a view, an item, a button or a button label, the toolbar button keeps its layout
        // defaults and gets no click handler.
        if (buttonTextView != null
                && channelItem != null
                && channelItem.getButton() != null
                && channelItem.getButton().getLabel() != null) {
            final ChannelItemButton button = channelItem.getButton();
            // A position of "none" hides the button, although it is still styled and wired below;
            // any other value shows it. The position must not be null here.
            buttonTextView.setVisibility(channelItem.getButton().getPosition().equals("none") ? View.GONE : View.VISIBLE);
            buttonTextView.setText(button.getLabel());
            buttonTextView.setTextColor(Color.parseColor(button.getLabelColor()));

            GradientDrawable buttonShape = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.background_button_border);
            if (buttonShape != null) {
                // Stroke width in pixels, with the outline drawn in the label color and the fill
                // in the background color.
                final int strokeWidth = 1;
                buttonShape.setStroke(strokeWidth, Color.parseColor(button.getLabelColor()));
                buttonShape.setColor(Color.parseColor(button.getBgColor()));
                buttonTextView.setBackground(buttonShape);
            }

            buttonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(button.getUrl())) {
                        // Only the URL branch sets the list-refresh flag in Prefs before the web
                        // page opens; the link branch leaves it unchanged.
                        Prefs.setRefreshList(true);
                        Uri uri = Uri.parse(config.getDomain())
                                .buildUpon()
                                .appendEncodedPath(button.getUrl())
                                .build();
                        WebBundle.Builder bundleBuilder = Utils.getDefaultWebBundleBuilder(config);
                        bundleBuilder.buildUpon()
                                .setTitle(button.getLabel())
                                .setDomain(config.getDomain())
                                .setUri(uri.toString());
                        Intent intent = WebActivity.getLaunchIntent(AploadPdfActivity.this,
                                config,
                                bundleBuilder.build());
                        startActivity(intent);
                    } else if (!TextUtils.isEmpty(button.getLink())) {
                        // Same link format as elsewhere: "moduleId/guid" opens an item and
                        // "moduleId" opens a module. For example, "news/42" gives module news with
                        // guid 42.
                        String[] responseLinks = button.getLink().split("/");
                        if (responseLinks.length == 2) {
                            // Navigate to item (detail page)
                            String moduleId = responseLinks[0];
                            String guid = responseLinks[1];
                            if (!TextUtils.isEmpty(moduleId) && !TextUtils.isEmpty(guid)) {
                                navigate(moduleId, guid);
                            }
                        } else if (responseLinks.length == 1) {
                            // Navigate to module
                            String moduleId = responseLinks[0];
                            if (!TextUtils.isEmpty(moduleId)) {
                                navigate(moduleId, "");
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Returns the intent which launches this activity
     *
     * @param context
     * @param config
     * @param title
     * @param url
     * @return
     */
    public static Intent getLaunchIntent(Context context, Config config, String title, String url) {
        // Basic launch intent. All three overloads put the Config under "extra_config", which
        // onCreate reads back, plus the title and URL under the AploadPdfExtras keys.
        Intent intent = new Intent(context, AploadPdfActivity.class);
        intent.putExtra("extra_config", config);
        intent.putExtra(AploadPdfExtras.EXTRA_TITLE, title);
        intent.putExtra(AploadPdfExtras.EXTRA_URL, url);
        return intent;
    }

    /**
     * Returns the intent which launches this activity
     *
     * @param context
     * @param config
     * @param title
     * @param url
     * @param channelItem
     * @return
     */
    public static Intent getLaunchIntent(Context context, Config config, String title, String url, ChannelItem channelItem) {
        // Variant that also passes a channel item, which gives the toolbar its extra button.
        Intent intent = new Intent(context, AploadPdfActivity.class);
        intent.putExtra("extra_config", config);
        intent.putExtra(AploadPdfExtras.EXTRA_TITLE, title);
        intent.putExtra(AploadPdfExtras.EXTRA_URL, url);
        intent.putExtra(AploadPdfExtras.EXTRA_CHANNEL_ITEM, channelItem);

        return intent;
    }

    /**
     * Returns the intent which launches this activity
     *
     * @param context
     * @param config
     * @param title
     * @param url
     * @param cookies
     * @return
     */
    public static Intent getLaunchIntent(Context context, Config config, String title, String url, String cookies) {
        // Variant that also passes cookies, which are sent as a Cookie header if the file has to
        // be downloaded.
        Intent intent = new Intent(context, AploadPdfActivity.class);
        intent.putExtra("extra_config", config);
        intent.putExtra(AploadPdfExtras.EXTRA_TITLE, title);
        intent.putExtra(AploadPdfExtras.EXTRA_URL, url);
        intent.putExtra(AploadPdfExtras.EXTRA_COOKIES, cookies);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no URL or Config to work with, so the activity closes at once.
        if (extras == null) {
            Log.e(TAG, "Bundle extras is null");
            finish();
            return;
        }

        mTitle = extras.getString(AploadPdfExtras.EXTRA_TITLE);
        mUrl = extras.getString(AploadPdfExtras.EXTRA_URL);
        // Cookies and channel item are optional; when they are absent, the fields stay null.
        if(extras.containsKey(AploadPdfExtras.EXTRA_COOKIES)) {
            mCookies = extras.getString(AploadPdfExtras.EXTRA_COOKIES);
        }
        if(extras.containsKey(AploadPdfExtras.EXTRA_CHANNEL_ITEM)) {
            mChannelItem = (ChannelItem) extras.getSerializable(AploadPdfExtras.EXTRA_CHANNEL_ITEM);
        }

        Log.d(TAG, "onCreate: " + mUrl);

        mConfig = (Config) extras.getSerializable("extra_config");

        mToolbar = findViewById(R.id.toolbar);
        // The text button is looked up inside the toolbar, so it lives in the toolbar layout
        // rather than the activity layout.
        mToolbarButtonText = mToolbar.findViewById(R.id.toolbar_text_button);
        mProgressBar = findViewById(R.id.progress_bar);

        // The status bar color needs API 21 and the light status-bar icon flag needs API 23.
        // Setting 0 clears every system UI flag, which brings back light icons on the dark bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null && mConfig != null) {
                window.setStatusBarColor(Utils.parseColor(mConfig.getNavBarColor()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (mConfig.isStatusBarThemeLight()) {
                        window.getDecorView().setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        window.getDecorView().setSystemUiVisibility(0);
                    }
                }
            }
        }

        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The action bar title is cleared, so the toolbar shows only the up arrow and the
            // optional button.
            getSupportActionBar().setTitle("");
        }

        if (mConfig != null) {
            mToolbar.setTitleTextColor(Utils.parseColor(mConfig.getLabelColor()));
            mToolbar.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));

            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            // mutate gives this drawable its own state, so the tint does not change other places
            // that use ic_arrow_back; wrap makes the tint work on older API levels.
            upArrow = DrawableCompat.wrap(upArrow.mutate());
            DrawableCompat.setTint(upArrow, Utils.parseColor(mConfig.getLabelColor()));
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } else {
            finish();
        }

        if(mChannelItem != null) {
            addToolbarButton(mToolbarButtonText, mChannelItem, mConfig);
        }

        // The file path is derived from the URL alone, so the same URL always maps to the same
        // file. Anything already downloaded there, including by AploadPdfFragment, is shown
        // without a new download.
        File file = new File(FileDownloadUtils.getDefaultSaveFilePath(mUrl));

        if (file.exists()) {
            mProgressBar.setVisibility(View.GONE);
            showFragment(PdfFragment.newInstance(Uri.parse(file.getPath()).toString(), null));
        } else {

            // Only completion and error are handled. On error the failure is logged, the progress
            // bar is hidden and an error toast is shown.
            BaseDownloadTask task = FileDownloader.getImpl().create(mUrl).setListener(new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    mProgressBar.setVisibility(View.GONE);
                    // task.getPath is the local file the download was written to, the same default
                    // path checked above.
                    showFragment(PdfFragment.newInstance(Uri.parse(task.getPath()).toString(), null));
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    Log.e(TAG, "error: ", e);
                    mProgressBar.setVisibility(View.GONE);
                    // On failure the progress bar is hidden but no fragment is shown, so the
                    // screen stays empty apart from the toolbar.
                    Toast.makeText(AploadPdfActivity.this, getString(T.string.errorAlert_title), Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void warn(BaseDownloadTask task) {

                }

                @Override
                protected void blockComplete(BaseDownloadTask task) {

                }

                @Override
                protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {

                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                }
            });

            // The Cookie header is attached only when the cookies string is non-empty, and it must
            // be added before start.
            if(!TextUtils.isEmpty(mCookies)) {
                task.addHeader("Cookie", mCookies);
            }
            task.start();
        }
    }

    /**
     * Starts the main activity, found by name at runtime, with the module id and guid as extras.
     * It clears the activities above it and reuses an existing instance, and does nothing if the
     * class is not found.
     */
    private void navigate(String moduleId, String guid) {
        Class mainActivityClass = null;
        try {
            mainActivityClass = Class.forName("ch.nth.android.apload.main.activity.MainActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (mainActivityClass != null) {
            Intent intent = new Intent(this, mainActivityClass);
            intent.putExtra("extra_module_id", moduleId);
            intent.putExtra("extra_guid", guid);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);
        }
    }

    /**
     * Null fragments are ignored. A PdfFragment gets this activity as its tap listener before it
     * is added.
     */
    private void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        if (fragment instanceof PdfFragment) {
            ((PdfFragment) fragment).setPdfMainDocClickListener(this);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The download can finish after the user has left, so the transaction is skipped once the
        // activity is finishing or destroyed. commitAllowingStateLoss also lets it run after the
        // state is saved, at the cost of the change being lost if the activity is restored.
        if (!isDestroyed() && !isFinishing()) {
            fragmentManager.beginTransaction()
                    .replace(R.id.content, fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes this activity instead of navigating to a parent screen.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by PdfFragment when the document is tapped.
     */
    @Override
    public void onPdfMainDocClick() {
        toggleVisibility();
    }

    /**
     * Switches between VISIBLE and GONE, so a toolbar in any state other than VISIBLE, INVISIBLE
     * included, becomes VISIBLE.
     */
    public void toggleVisibility() {
        mToolbar.setVisibility(mToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE );
    }
}
