package ch.nth.android.apload.gallery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;

/**
 * Test host of GalleryFragment, as MainActivity shows it for a module of type gallery (extras
 * "config" and "item").
 */
public class GalleryHostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ch.nth.android.apload.R.style.AppTheme);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Config config = (Config) getIntent().getSerializableExtra("config");
            ConfigItem item = (ConfigItem) getIntent().getSerializableExtra("item");
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, GalleryFragment.newInstance(config, item), "gallery").commitNow();
        }
    }
}
