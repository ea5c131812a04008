package ch.nth.android.apload.contact;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.ConfigurationListener;
import ch.nth.android.apload.contact.activities.ContactDetailsActivity;
import ch.nth.android.apload.contact.fragments.ContactsListFragment;
import ch.nth.android.apload.main.App;
import ch.nth.stubs.server.ServerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config.*;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private static final String FEED = "xml/feeds/contacts.xml";

    private ServerStandIn server;
    private App app;
    private Config config;
    private ConfigItem item;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
        AtomicReference<Config> loaded = new AtomicReference<>();
        app.getProvider().getConfig(false, new ConfigurationListener() {
            @Override
            public void onConfigurationAvailable(Config c) {
                loaded.set(c);
            }

            @Override
            public void onConfigurationFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        StandIn.await(() -> loaded.get() != null);
        config = loaded.get();
        item = config.getModuleById("contact");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity openContacts() {
        Intent intent = new Intent(app, ContactHostActivity.class)
                .putExtra("extra_config", config).putExtra("extra_config_item", item);
        Activity host = Robolectric.buildActivity(ContactHostActivity.class, intent).setup().get();
        ListView list = host.findViewById(R.id.contacts_list);
        StandIn.await(() -> list.getCount() > 0);
        return host;
    }

    private static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(id);
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "-");
        }
        return texts;
    }

    private static void type(EditText field, String text) {
        field.setText(text);
        // The list filters text left unchanged for 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
