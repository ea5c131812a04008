/*
 * Hosts a GalleryDetailsGridFragment that fills the screen, built from a guid, a Config, a
 * ConfigItem and a ChannelItem read from the launching intent's extras. onCreate finishes the
 * activity at once when there are no extras. Otherwise it colors the status bar and toolbar from
 * the config, makes the toolbar's text views act as back, and adds the fragment only on a first
 * start. Up-navigation closes the activity, and every activity result is handed on to the attached
 * fragments.
 */
package ch.nth.android.apload.gallery;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Display;
import ch.nth.android.apload.common.utils.Utils;

public class GalleryDetailsGridActivity extends AploadBaseActivity {

	private static final String TAG = GalleryDetailsGridActivity.class.getSimpleName();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Log.e(TAG, "Bundle extras is null");
			finish();
			return;
		}

		String guid = extras.getString("extra_guid");
		Config config = (Config) extras.getSerializable("extra_config");
		ConfigItem configItem = (ConfigItem) extras.getSerializable("extra_config_item");
		ChannelItem channelItem = (ChannelItem) extras.getSerializable("extra_channel_item");

		// setStatusBarColor exists only from Lollipop and the light status bar flag only from
		// Marshmallow, so each call has its own level check; both also need a config.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			if (window != null && config != null) {
				window.setStatusBarColor(Utils.parseColor(config.getNavBarColor()));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (config.isStatusBarThemeLight()) {
						window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
					} else {
						// Setting 0 clears the light flag and any other visibility flags on the
						// decor view, so a dark theme gets light status icons.
						window.getDecorView().setSystemUiVisibility(0);
					}
				}
			}
		}

		ActionBar actionBar = getSupportActionBar();
		// Title, up arrow and tinting are all skipped when no channel item was passed; the color
		// work also needs a config.
		if (actionBar != null && channelItem != null) {
			actionBar.setTitle(channelItem.getTitle());
			actionBar.setDisplayHomeAsUpEnabled(true);

			if (config != null) {
				Display.tintBackIconAndTitle(this, config);

				Toolbar actionBarView = (Toolbar) findViewById(R.id.action_bar);
				if (actionBarView != null) {
					actionBarView.setTitleTextColor(Utils.parseColor(config.getLabelColor()));
					actionBarView.setBackgroundColor(Utils.parseColor(config.getNavBarColor()));

					// Every TextView child of the toolbar, such as the title, gets a listener that
					// acts like back, so tapping the title also leaves the screen.
					for (int i = 0; i < actionBarView.getChildCount(); i++) {
						final View child = actionBarView.getChildAt(i);
						if (child != null && child instanceof TextView) {
							child.setOnClickListener(new View.OnClickListener() {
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

		// On recreation the fragment manager restores the earlier fragment, and adding another
		// would stack a second grid on top of it.
		if (savedInstanceState == null) {
			GalleryDetailsGridFragment f = GalleryDetailsGridFragment.newInstance(config, configItem, channelItem, guid);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every non-null fragment in the manager gets each result, whatever its request code.
		// Entries in this list can be null, hence the check.
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f != null) {
				f.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
