/*
 * Shows the detail screen for one calendar channel. It reads the guid, Config, ConfigItem and
 * EventChannel from the launching intent's extras, and colors the status bar and toolbar from the
 * Config. On first creation it adds a CalendarFragment built from those four values to the content
 * area. If there are no extras, it closes at once. Both the up button and a tap on the toolbar
 * title leave the screen.
 */
package ch.nth.android.apload.calendar.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ch.nth.android.apload.calendar.R;
import ch.nth.android.apload.calendar.fragment.CalendarFragment;
import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.calendar.EventChannel;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Utils;

public class CalendarDetailsActivity extends AploadBaseActivity {

    private static final String TAG = "CalendarDetailsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras there is nothing to show, so the activity closes; the return keeps the
        // rest of onCreate from running on a finishing activity.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Log.e(TAG, "Bundle extras is null");
            finish();
            return;
        }

        // Any of these may be absent and come back null; the styling steps below check config and
        // configItem, while the fragment receives all four as they are.
        String guid = bundle.getString("extra_guid");
        Config config = (Config) bundle.getSerializable("extra_config");
        ConfigItem configItem = (ConfigItem) bundle.getSerializable("extra_config_item");
        EventChannel eventChannel = (EventChannel) bundle.getSerializable("extra_channel");

        // Status bar coloring needs API 21; the light-status-bar flag needs API 23, so older
        // devices keep their default status icon color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWindow() != null && config != null) {
            Window window = getWindow();
            window.setStatusBarColor(Utils.parseColor(config.getNavBarColor()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (config.isStatusBarThemeLight()) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    // Passing 0 clears every system UI visibility flag on the decor view, not only
                    // the light-status one.
                    window.getDecorView().setSystemUiVisibility(0);
                }
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (configItem != null) {
                actionBar.setTitle(configItem.getTitle());
            }
            if (config != null) {
                Display.tintBackIconAndTitle(this, config);
                // If no toolbar with this id exists, only the back icon and title tint from
                // Display are applied.
                Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
                if (toolbar != null) {
                    toolbar.setTitleTextColor(Utils.parseColor(config.getLabelColor()));
                    toolbar.setBackgroundColor(Utils.parseColor(config.getNavBarColor()));
                    // Tapping the toolbar title navigates back
                    for (int i = 0; i < toolbar.getChildCount(); i++) {
                        View view = toolbar.getChildAt(i);
                        // Toolbar creates its title TextView when a title is set, which is why
                        // this loop runs after setTitle; with no ConfigItem there may be no
                        // TextView child to attach to.
                        if (view instanceof TextView) {
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            });
                        }
                    }
                }
            }
        }

        // On recreation the fragment manager restores the existing fragment itself, so adding
        // another here would stack a duplicate over it.
        if (savedInstanceState == null) {
            CalendarFragment fragment = CalendarFragment.newInstance(config, configItem,
                    eventChannel, guid);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes the activity directly, while the title tap goes through
                // onBackPressed.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
