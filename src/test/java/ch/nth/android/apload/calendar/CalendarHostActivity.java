package ch.nth.android.apload.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.nth.android.apload.calendar.fragment.CalendarFragment;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;

/**
 * Stands in for MainActivity (its own issue) in the tests: shows CalendarFragment for a module of
 * type calendar the way MainActivity does, from the extras extra_config, extra_config_item and
 * extra_guid.
 */
public class CalendarHostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, CalendarFragment.newInstance(
                            (Config) extras.getSerializable("extra_config"),
                            (ConfigItem) extras.getSerializable("extra_config_item"),
                            extras.getString("extra_guid")))
                    .commit();
        }
    }
}
