/*
 * Shows the details of one contact inside a toolbar-topped screen. It reads the contact, config
 * and config item from the launching intent's extras and finishes at once if there are no extras.
 * When a config is present, it colours the toolbar and status bar with the config's nav bar
 * colour. The toolbar title text acts as a back button, and the home arrow closes the screen. On
 * first creation it hands the three extras to ContactDetailsFragment, which fills the content
 * container.
 */
package ch.nth.android.apload.contact.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ch.nth.android.apload.common.activity.AploadBaseActivity;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.contact.Contact;
import ch.nth.android.apload.common.utils.Extras;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.contact.R;
import ch.nth.android.apload.contact.fragments.ContactDetailsFragment;

public class ContactDetailsActivity extends AploadBaseActivity {

  private static final String TAG = ContactDetailsActivity.class.getSimpleName();
  private Toolbar mToolbar;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_details);

    final Bundle extras = getIntent().getExtras();
    // Without extras there is nothing to show, so the screen closes; the return keeps the code
    // below from running on a finishing activity.
    if (extras == null) {
      Log.e(TAG, "Bundle extras is null");
      finish();
      return;
    }

    final Contact contact = (Contact) extras.getSerializable(Extras.EXTRA_CONTACT);
    final Config config = (Config) extras.getSerializable(Extras.EXTRA_CONFIG);
    final ConfigItem configItem = (ConfigItem) extras.getSerializable(Extras.EXTRA_CONFIG_ITEM);

    mToolbar = (Toolbar) findViewById(R.id.toolbar);

    // With no config the toolbar and status bar keep the colours from the layout and theme.
    if (config != null) {
      mToolbar.setBackgroundColor(Utils.parseColor(config.getNavBarColor()));

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWindow() != null) {
        final Window window = getWindow();

        window.setStatusBarColor(Utils.parseColor(config.getNavBarColor()));

        // The light status bar flag exists from API 23. Passing 0 clears it and any other system
        // UI flags on the decor view, so the status bar icons go back to light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (config.isStatusBarThemeLight()) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
          } else {
            window.getDecorView().setSystemUiVisibility(0);
          }
        }
      }
    }

    setSupportActionBar(mToolbar);

    // Going over the Toolbar views to find the TextView for the title
    for (int i = 0; i < mToolbar.getChildCount(); i++) {
      final View view = mToolbar.getChildAt(i);
      if (view instanceof TextView) {
        // Tapping the title text behaves like the back key.
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            onBackPressed();
          }
        });
      }
    }
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // After recreation the fragment manager restores the fragment it already holds, so adding one
    // again here would stack a second copy.
    if (savedInstanceState == null) {
      final ContactDetailsFragment contactDetailsFragment =
        ContactDetailsFragment.newInstance(config, configItem, contact);

      getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
        replace(R.id.content, contactDetailsFragment).commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      // The up arrow closes this screen rather than going through onBackPressed.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
