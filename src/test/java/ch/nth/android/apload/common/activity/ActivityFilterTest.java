/*
 * Robolectric tests for ActivityFilter, the screen that sets the filter of the news module taken
 * from the config. open builds the screen's intent with the config and the module as extras, and
 * group finds the radio group of the one filter shown. Choices are kept in Prefs under the
 * module's type joined to its title, so the tests seed or read that key directly. Apply stores the
 * checked option and returns the module, reset clears the check without closing, and back cancels
 * without writing.
 */
package ch.nth.android.apload.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import ch.nth.android.apload.R;
import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.main.App;
import ch.nth.stubs.server.ServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ActivityFilterTest {

    private ServerStandIn server;
    private Config config;
    private ConfigItem news;
    private String prefsKey;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        config = StandIn.config(((App) RuntimeEnvironment.getApplication()).getProvider());
        news = config.getModuleById("news");
        // The same key the screen reads and writes its choices under; the type and title strings
        // are simply concatenated.
        prefsKey = news.type + news.title;
    }

    @After
    public void tearDown() {
        StandIn.awaitBackgroundWork();
        server.stop();
    }

    /** The intent as BlogListFragment's filter menu item builds it. */
    private ActivityFilter open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFilter.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_config", config);
        bundle.putSerializable("extra_config_item", news);
        intent.putExtras(bundle);
        return Robolectric.buildActivity(ActivityFilter.class, intent).setup().get();
    }

    private static RadioGroup group(Activity activity) {
        LinearLayout container = activity.findViewById(R.id.filter_container);
        // The helper fails here if the module shows anything other than exactly one filter.
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0).findViewById(R.id.item_filter_radio_group);
    }

    @Test
    public void applyStoresTheCheckedOptionAndReturnsTheItemWithAllItsOptions() {
        ActivityFilter activity = open();
        RadioGroup region = group(activity);
        assertEquals(2, region.getChildCount());
        // Radio button ids are the hashCode of the option text, so checking Thun's hash selects
        // that option.
        region.check("Thun".hashCode());

        activity.findViewById(R.id.button_apply_filter).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The stored map goes from filter name to chosen option, here region to Thun.
        assertEquals(Collections.singletonMap("region", "Thun"), Prefs.getFilterDict(prefsKey));
        ConfigItem returned = (ConfigItem) shadow.getResultIntent().getSerializableExtra("extra_config_item");
        assertEquals(news.id, returned.id);
        // only the screen's copies are narrowed to the chosen option
        assertEquals(2, returned.getDefaultFilterItems().get(0).getOptions().size());
    }

    @Test
    public void lastChoiceIsShownAndResetThenApplyClearsIt() {
        HashMap<String, String> stored = new HashMap<>();
        stored.put("region", "Bern");
        Prefs.setFilterDict(stored, prefsKey);
        ActivityFilter activity = open();
        RadioGroup region = group(activity);
        // The stored Bern choice comes back checked when the screen opens.
        assertEquals("Bern".hashCode(), region.getCheckedRadioButtonId());

        activity.findViewById(R.id.filter_reset).performClick();
        // Reset unchecks the option but does not close the screen; -1 is RadioGroup's value for no
        // selection.
        assertEquals(-1, region.getCheckedRadioButtonId());
        assertTrue(!activity.isFinishing());

        activity.findViewById(R.id.button_apply_filter).performClick();
        // Applying with nothing checked removes the stored entry, so getFilterDict returns null
        // rather than an empty map.
        assertNull(Prefs.getFilterDict(prefsKey));
    }

    @Test
    public void withoutTheConfigExtraAndWithAnUnreadableHeaderFileTheScreenStillOpens() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no bitmap from such a file
        // The file is written into unzipped under the mdpi header name, so the screen finds a
        // header file there that cannot be decoded.
        File unzipped = new File(RuntimeEnvironment.getApplication().getFilesDir(), "unzipped");
        unzipped.mkdirs();
        Files.write(new File(unzipped, RuntimeEnvironment.getApplication().getString(R.string.header_mdpi)).toPath(),
                "not an image".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFilter.class);
        // Only the item extra is set, directly on the intent, with no extra_config.
        intent.putExtra("extra_config_item", news);

        ActivityFilter activity = Robolectric.buildActivity(ActivityFilter.class, intent).setup().get();
        // Both options are still shown, so the filter list is built from the item alone.
        assertEquals(2, group(activity).getChildCount());
    }

    @Test
    public void backCancelsAndKeepsTheStoredChoice() {
        HashMap<String, String> stored = new HashMap<>();
        stored.put("region", "Bern");
        Prefs.setFilterDict(stored, prefsKey);
        ActivityFilter activity = open();
        group(activity).check("Thun".hashCode());

        // Back ends the screen as canceled; the Thun check is dropped and Bern stays in Prefs.
        activity.findViewById(R.id.filter_back).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(stored, Prefs.getFilterDict(prefsKey));
    }
}
