/*
 * Hosts the add-comment form for one channel item. getLaunchIntent packs the config, config item
 * and channel item into Serializable extras, and onCreate reads them back under the same keys.
 * onCreate then colours the toolbar, title, back arrow and status bar from the config and places a
 * BlogAddCommentFragment in R.id.content. If any of the three extras is missing, the activity
 * finishes without showing the form. Tapping the title acts like the back key, and the home button
 * finishes the activity.
 */
package ch.nth.android.apload.blog.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ch.nth.android.apload.blog.R;
import ch.nth.android.apload.blog.fragment.BlogAddCommentFragment;
import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.blog.ChannelItem;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Utils;

public class BlogAddCommentActivity extends AploadBaseActivity {

	private Toolbar toolbar;
	private TextView mTitle;

	private Config mConfig;
	private ConfigItem mConfigItem;
	private ChannelItem mChannelItem;


	/**
	 * The extra keys here must match the keys read in onCreate, or onCreate finds null and closes
	 * the screen.
	 */
	public static Intent getLaunchIntent(final @NonNull Context context, final @NonNull Config config, final @NonNull ConfigItem configItem, final @NonNull ChannelItem channelItem)
	{
		Intent intent = new Intent(context, BlogAddCommentActivity.class);
		intent.putExtra("extra_config", config);
		intent.putExtra("extra_config_item", configItem);
		intent.putExtra("extra_channel_item", channelItem);
		return intent;
	}


	/**
	 * A null fragment is ignored. replace rather than add keeps at most one form in the content
	 * container.
	 */
	private void showFragment(final Fragment fragment) {
		if (fragment == null) {
			return;
		}

		getSupportFragmentManager().beginTransaction()
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.replace(R.id.content, fragment)
			.commit();
	}


	/* Activity Lifecycle callbacks */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_comment);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView) findViewById(R.id.add_comment_toolbar_title);
		// Tapping the title text behaves like the back key.
		mTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			// The title is set only when a support action bar exists. Its text is the
			// "addComment.title" entry of the provider's translations.
			mTitle.setText(getProvider().getTranslations().get("addComment.title"));
		}

		mConfig = (Config) getIntent().getSerializableExtra("extra_config");
		mConfigItem = (ConfigItem) getIntent().getSerializableExtra("extra_config_item");
		mChannelItem = (ChannelItem) getIntent().getSerializableExtra("extra_channel_item");

		// setStatusBarColor needs API 21 and the light status bar flag needs API 23. Passing 0
		// clears the light flag, so a dark theme gets the default icons.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

		// All three extras are required, because the fragment is built from them. Without them the
		// screen closes.
		if (mConfig != null && mConfigItem != null && mChannelItem != null) {

			toolbar.setTitleTextColor(Utils.parseColor(mConfig.getLabelColor()));
			mTitle.setTextColor(Utils.parseColor(mConfig.getLabelColor()));
			toolbar.setBackgroundColor(Utils.parseColor(mConfig.getNavBarColor()));

			final Drawable upArrow = ContextCompat.getDrawable(BlogAddCommentActivity.this, R.drawable.ic_arrow_back);
			// mutate gives this drawable its own state, so the tint does not spread to other users
			// of the same resource.
			upArrow.mutate();
			DrawableCompat.setTint(DrawableCompat.wrap(upArrow),
					Utils.parseColor(mConfig.getLabelColor()));

			getSupportActionBar().setHomeAsUpIndicator(upArrow);

			// After recreation the fragment manager has restored the form with what was typed.
			if (savedInstanceState == null) {
				showFragment(BlogAddCommentFragment.newInstance(mConfig, mConfigItem, mChannelItem));
			}

		} else {
			finish();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen directly instead of navigating to a parent.
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
