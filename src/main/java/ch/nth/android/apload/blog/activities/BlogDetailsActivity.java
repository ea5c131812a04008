/*
 * Shows one blog entry. onCreate reads a guid, the config, the config item and the channel from
 * the intent extras. On first creation it adds a BlogFragment built from them over
 * android.R.id.content. The activity finishes at once when there are no extras at all, but a
 * single missing extra is passed on as null. Activity results are forwarded to the attached
 * fragments, and the home button finishes the activity.
 */
package ch.nth.android.apload.blog.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import ch.nth.android.apload.blog.fragment.BlogFragment;
import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.blog.Channel;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;

public class BlogDetailsActivity extends AploadBaseActivity {

	private static final String TAG = "BlogDetailsActivity";

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Each attached fragment also receives the result, so a fragment that started an activity
		// sees its reply. Null entries in the list are skipped.
		for (Fragment fragment : getSupportFragmentManager().getFragments() ) {
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}


	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			Log.e(TAG, "Bundle extras is null");
			finish();
			return;
		}

		String guid = bundle.getString("extra_guid");
		Config config = (Config) bundle.getSerializable("extra_config");
		ConfigItem configItem = (ConfigItem) bundle.getSerializable("extra_config_item");
		Channel channel = (Channel) bundle.getSerializable("extra_channel");

		// Only the light or dark status bar icon flag is applied, on API 23 and up; no status bar
		// colour is set here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getWindow() != null && config != null) {

				Window window = getWindow();

				if (config.isStatusBarThemeLight()) {
					window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				} else {
					window.getDecorView().setSystemUiVisibility(0);
				}
			}
		}


		// After recreation the fragment manager restores the existing BlogFragment, so adding
		// another would stack a second copy.
		if (savedInstanceState == null) {

			BlogFragment fragment = BlogFragment.newInstance(config, configItem, channel, guid);
			getSupportFragmentManager()
				.beginTransaction()
				.add(android.R.id.content, fragment)
				.commit();
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
