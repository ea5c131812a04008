package ch.nth.android.apload.contact;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.contact.fragments.ContactFragment;

/**
 * Test host for ContactFragment, as MainActivity hosts it for a module of type contact.
 */
public class ContactHostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        Config config = (Config) getIntent().getSerializableExtra("extra_config");
        ConfigItem item = (ConfigItem) getIntent().getSerializableExtra("extra_config_item");
        getSupportFragmentManager().beginTransaction()
                .add(container.getId(), ContactFragment.newInstance(config, item)).commitNow();
    }
}
