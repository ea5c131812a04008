package ch.nth.android.apload.common.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import ch.nth.android.apload.common.data.config.Config;

/**
 * Test host for SettingsFragment until MainActivity is in the build: shows the fragment for the
 * config in its intent extra "extra_config", as MainActivity does for the settings row.
 */
public class SettingsHostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(View.generateViewId());
        setContentView(content);
        Config config = (Config) getIntent().getSerializableExtra("extra_config");
        getSupportFragmentManager().beginTransaction()
                .replace(content.getId(), SettingsFragment.newInstance(config)).commitNow();
    }
}
