package ch.nth.android.apload.blog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import ch.nth.android.apload.blog.fragment.BlogFragment;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;

/**
 * Test host for BlogFragment until MainActivity is in the build: shows the fragment for the config
 * and module in the intent extras "extra_config" and "extra_config_item", as MainActivity does for
 * a module of type blog.
 */
public class BlogHostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(View.generateViewId());
        setContentView(content);
        Config config = (Config) getIntent().getSerializableExtra("extra_config");
        ConfigItem configItem = (ConfigItem) getIntent().getSerializableExtra("extra_config_item");
        getSupportFragmentManager().beginTransaction()
                .replace(content.getId(), BlogFragment.newInstance(config, configItem)).commitNow();
    }
}
