/*
 * Shows one WebFragment in a screen whose toolbar and status bar take their colours from a Config.
 * getLaunchIntent packs the Config and the flattened WebBundle into one set of extras. onCreate
 * reads both back, styles the window and toolbar, and adds a new WebFragment built from them to
 * R.id.content. The activity finishes when the extras or the Config are missing, and the toolbar's
 * up button also finishes it.
 */
package ch.nth.android.apload.common.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import ch.nth.android.apload.common.NavigationController;
import ch.nth.android.apload.common.R;
import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.utils.Utils;

public class WebActivity extends AploadBaseActivity implements NavigationController {

    private final static String TAG = WebActivity.class.getSimpleName();

    private Toolbar    mToolbar;

    private WebBundle  bundle;
    private Config     mConfig;

    /**
     * The WebBundle's fields go in as separate extras beside the Config, so onCreate can read the
     * Config by key and rebuild the WebBundle from the same extras with WebBundle.fromBundle.
     */
    public static Intent getLaunchIntent(Context context, Config config, WebBundle webBundle) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_config", config);
        intent.putExtras(webBundle.toBundle());
        return intent;
    }

    @Override
    public void navigate(String name, String subAction) {
        // Do nothing by default
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            Log.e(TAG, "Bundle extras is null");
            finish();
            return;
        }

        // fromBundle does not restore a Config, so the Config is read on its own on the next line
        // and passed separately to the fragment.
        bundle = WebBundle.fromBundle(extras);

        mConfig = (Config) extras.getSerializable("extra_config");

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        // The status bar takes the toolbar's colour. setStatusBarColor needs API 21 and the
        // light-status-bar flag needs API 23, and passing 0 clears that flag for dark themes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getWindow() != null && mConfig != null) {
                Window window = getWindow();
                window.setStatusBarColor(Utils.parseColor(mConfig.getNavBarColor()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (mConfig.isStatusBarThemeLight()) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        window.getDecorView().setSystemUiVisibility(0);
                    }
                }
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        if (mConfig != null) {
            mToolbar.setTitleTextColor(Utils.parseColor(mConfig.getLabelColor()));
            mToolbar.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            // mutate gives this drawable its own state, so the tint does not spread to other uses
            // of the same resource.
            upArrow.mutate();
            DrawableCompat.setTint(DrawableCompat.wrap(upArrow),
                    Utils.parseColor(mConfig.getLabelColor()));
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } else {
            // Without a Config there are no colours to apply. finish only takes effect after
            // onCreate returns, so the fragment below is still added.
            finish();
        }

        WebFragment webFragment = WebFragment.newInstance(bundle, mConfig);
        getSupportFragmentManager().beginTransaction().add(R.id.content, webFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen and returns to whatever started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
