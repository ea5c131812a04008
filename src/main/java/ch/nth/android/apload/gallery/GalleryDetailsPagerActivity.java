/*
 * Shows a GalleryDetailsPagerFragment that fills the screen, under a transparent action bar with
 * no title and an up arrow. The fragment is built from a ChannelItem and a start position, or,
 * when no channel item is given, from an EventItem. With neither, no fragment is added. Missing
 * extras finish the activity at once, and up-navigation finishes it too.
 */
package ch.nth.android.apload.gallery;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;

import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.calendar.EventItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;

@SuppressWarnings("deprecation")
public class GalleryDetailsPagerActivity extends AploadBaseActivity {

	private static final String TAG = GalleryDetailsPagerActivity.class.getSimpleName();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Log.e(TAG, "Bundle extras is null");
			finish();
			return;
		}

		// getInt gives 0 when the extra is absent, so position 0 is passed on.
		int position = extras.getInt("extra_position");
		Config config = (Config) extras.getSerializable("extra_config");
		ConfigItem configItem = (ConfigItem) extras.getSerializable("extra_config_item");
		ChannelItem channelItem = (ChannelItem) extras.getSerializable("extra_channel_item");
		EventItem eventItem = (EventItem) extras.getSerializable("extra_event_item");

		// Added only on first creation, since the fragment manager restores the fragment after
		// recreation. The channel item wins when both items are present.
		if (savedInstanceState == null) {
			if (channelItem != null) {
				GalleryDetailsPagerFragment fragment = GalleryDetailsPagerFragment.newInstance(config, configItem, channelItem, position);
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			} else if (eventItem != null) {
				GalleryDetailsPagerFragment fragment = GalleryDetailsPagerFragment.newInstance(config, configItem, eventItem);
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			}
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle((CharSequence) null);
			// A ColorDrawable of color 0 is fully transparent, so the content shows through under
			// the bar.
			ab.setBackgroundDrawable(new ColorDrawable(0));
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
}
