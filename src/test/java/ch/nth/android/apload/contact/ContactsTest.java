/*
 * Runs the contacts module end to end under Robolectric, with a server started before each test.
 * Each test launches the app through Host and opens the contacts entry from the drawer. The tests
 * cover the sorted, sectioned list with its pinned header, the delayed search, the filter screen
 * that reloads the feed, and the tablet layout with details beside the list. They also cover the
 * details screen's intents, saving a contact to the device provider after a permission grant, and
 * closing the details screen when it has no contact. Host.runUntil is used to wait for
 * asynchronous loads before asserting. tearDown lets background work finish before the server
 * stops.
 */
package ch.nth.android.apload.contact;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.nth.android.apload.Host;
import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.common.activity.ActivityFilter;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.utils.PermissionUtils;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.contact.activities.ContactDetailsActivity;
import ch.nth.android.apload.main.activity.MainActivity;
import ch.nth.stubs.server.ServerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * The feed's path on the server; the request count for it shows how many times the list was
     * loaded.
     */
    private static final String FEED = "xml/feeds/contacts.xml";

    private ServerStandIn server;
    /**
     * Set by openContacts, so it is only usable after a test has opened the module.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.awaitBackgroundWork();
        server.stop();
    }

    @Test
    public void listShowsTheFeedSortedInLetterSectionsWithCompanyAndPinnedHeader() {
        MainActivity main = openContacts();
        ListView list = main.findViewById(R.id.contacts_list);
        // Names come sorted without regard to case, so the lowercase "von" entry falls between M
        // and Z.
        assertEquals(asList("Ammann Daniel", "Brunner Eva", "Keller Beat", "Muster Anna", "von Gunten Felix", "Zürcher Claudia"),
                rowTexts(list, R.id.contacts_list_item_name));
        // Every row here starts a new letter, so every header is visible; rowTexts would give "-"
        // for a hidden one.
        assertEquals(asList("A", "B", "K", "M", "V", "Z"), rowTexts(list, R.id.contacts_header_text));
        assertEquals("Beispiel AG", rowTexts(list, R.id.contacts_list_item_company).get(3));

        // The pinned header is read from the list's private mHeaderView field. The main looper is
        // idled after the selection so the scroll is processed before the header text is checked.
        TextView pinned = ReflectionHelpers.getField(list, "mHeaderView");
        list.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("M", pinned.getText().toString());
        Config config = (Config) main.getIntent().getSerializableExtra("extra_config");
        // The header colour comes from the icon colour of the Config that MainActivity received as
        // extra_config.
        assertEquals(Utils.parseColor(config.getIconColor()), pinned.getCurrentTextColor());
    }

    @Test
    public void searchFieldNarrowsTheListAndClearingItRestoresIt() {
        MainActivity main = openContacts();
        ListView list = main.findViewById(R.id.contacts_list);
        EditText search = main.findViewById(R.id.contacts_search_edit_text);

        // None of the three matching names contains "bern", so the search also matches fields
        // other than the displayed name.
        type(search, "bern");
        host.runUntil(() -> list.getCount() == 3);
        assertEquals(asList("Brunner Eva", "Keller Beat", "Muster Anna"), rowTexts(list, R.id.contacts_list_item_name));
        // a pull to refresh while searching keeps the matches
        SwipeRefreshLayout swipe = main.findViewById(R.id.contacts_swipe_refresh);
        swipe.setRefreshing(true);
        // The refresh is started by calling the SwipeRefreshLayout's private mListener directly,
        // as a swipe would. The test waits for the spinner to stop before it counts rows.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        host.runUntil(() -> !swipe.isRefreshing());
        assertEquals(3, list.getCount());

        // An empty query brings back all six contacts.
        type(search, "");
        host.runUntil(() -> list.getCount() == 6);
    }

    @Test
    public void filterScreenChoiceReloadsTheListWithoutTheOtherDepartment() {
        MainActivity main = openContacts();
        ListView list = main.findViewById(R.id.contacts_list);
        // Baseline, so that the check below can require exactly one more feed load after the
        // filter is applied.
        int loads = server.requestCount(FEED);

        shadowOf(main).clickMenuItem(R.id.menu_filter);
        ActivityFilter filter = host.runUntilShown(ActivityFilter.class);
        RadioGroup department = filter.findViewById(R.id.filter_container).findViewById(R.id.item_filter_radio_group);
        // Radio buttons in the filter screen have the hash code of their department name as id, so
        // this selects that department.
        department.check("Verkauf".hashCode());
        filter.findViewById(R.id.button_apply_filter).performClick();

        // Support rows go; a contact with an empty department stays.
        host.runUntil(() -> list.getCount() == 4);
        assertEquals(asList("Brunner Eva", "Muster Anna", "von Gunten Felix", "Zürcher Claudia"),
                rowTexts(list, R.id.contacts_list_item_name));
        assertEquals(loads + 1, server.requestCount(FEED));
        // The reload triggered by the filter leaves the pull-to-refresh spinner off.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.contacts_swipe_refresh)).isRefreshing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletShowsTheFirstContactBesideTheListAndATappedRowReplacesIt() {
        MainActivity main = openContacts();
        ListView list = main.findViewById(R.id.contacts_list);
        // The details pane fills with the first contact's mobile number without any click.
        host.runUntil(() -> "+41 78 000 00 04".equals(text(main, R.id.contact_details_phone_mobile)));

        // A null view is enough here; position and id 3 pick the fourth contact.
        list.performItemClick(null, 3, 3);
        host.runUntil(() -> "anna.muster@example.org".equals(text(main, R.id.contact_details_email)));
        // The current activity is still main, so a tap on a tablet refreshes the pane instead of
        // opening a new screen.
        assertEquals(main, host.current());
        // A freshly built view for position 3 carries the selection colour, so the adapter keeps
        // the selected position itself rather than styling only the clicked view.
        ColorDrawable selected = (ColorDrawable) list.getAdapter().getView(3, null, list).getBackground();
        assertEquals(ContextCompat.getColor(main, R.color.image_placeholder_background), selected.getColor());
    }

    @Test
    public void detailsDialTheNumbersMailMapAndWebAndShowTheExtraProperties() {
        ContactDetailsActivity details = openDetails(3);
        assertEquals("Muster Anna", details.getSupportActionBar().getTitle().toString());
        // This contact has no private phone, so that container is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.contact_details_phone_private_container).getVisibility());
        LinearLayout extra = details.findViewById(R.id.contact_details_additional_properties_container);
        assertEquals(2, extra.getChildCount());
        // The second extra property row holds the department value.
        assertEquals("Verkauf", ((TextView) extra.getChildAt(1).findViewById(R.id.contact_details_additional_value)).getText().toString());

        // tap returns the intent that the click started; phone rows dial a tel: URI with the
        // number as stored.
        assertEquals("tel:+41 79 000 00 01", tap(details, R.id.contact_details_phone_mobile).getData().toString());
        assertEquals("tel:+41 31 000 00 01", tap(details, R.id.contact_details_phone_business).getData().toString());
        // The mail action is wrapped in a chooser, whose EXTRA_INTENT carries a text/plain intent
        // with the address in EXTRA_EMAIL.
        Intent mail = tap(details, R.id.contact_details_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", mail.getType());
        assertArrayEquals(new String[]{"anna.muster@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The map icon builds a geo query from the street, with spaces encoded as plus signs.
        assertEquals("geo:0,0?q=Hauptstrasse+1", tap(details, R.id.contact_details_address_map_icon).getData().toString());
        Intent web = tap(details, R.id.contact_details_web);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/", web.getDataString());
    }

    @Test
    public void saveAsksForTheContactsPermissionsThenWritesTheContactAndOpensIt() {
        // Registers FakeContactsProvider under the contacts authority, so the save writes land in
        // its static rows list.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        // Position 5 is the sixth contact.
        ContactDetailsActivity details = openDetails(5);

        shadowOf(details).clickMenuItem(R.id.menu_contact_details_save);
        ShadowActivity.PermissionsRequest request = shadowOf(details).getLastRequestedPermission();
        assertEquals(asList(PermissionUtils.CONTACT_PERMISSIONS), asList(request.requestedPermissions));
        // The first menu click only asks for permissions; nothing is written until the result
        // arrives.
        assertTrue(FakeContactsProvider.rows.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.CONTACT_PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // The result callback is invoked directly with granted results, as the system would after
        // the dialog.
        details.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // Row 0 is the raw contact, and the rows after it are its data rows in insert order.
        ContentValues raw = FakeContactsProvider.rows.get(0);
        // stored on the device, in no account
        assertEquals(asList(null, null), asList(raw.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE),
                raw.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME)));
        List<String> saved = new ArrayList<>();
        for (ContentValues row : FakeContactsProvider.rows.subList(1, FakeContactsProvider.rows.size())) {
            // Each data row is reduced to the last segment of its MIME type and its data1 value,
            // e.g. a phone row becomes "phone_v2" followed by the number.
            saved.add(row.getAsString(ContactsContract.Data.MIMETYPE).replaceAll(".*/", "") + " " + row.getAsString("data1"));
        }
        assertEquals(asList("name Zürcher Claudia", "phone_v2 +41 33 000 00 03", "email_v2 claudia@example.org",
                "postal-address_v2 3600 Thun"), saved);
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // After writing, the activity opens the new contact by lookup URI; 42 and lookup42 are
        // what FakeContactsProvider's query returns for any lookup.
        assertEquals(ContactsContract.Contacts.getLookupUri(42, "lookup42"), open.getData());
    }

    @Test
    public void detailsWithoutAContactCloseAtOnce() {
        MainActivity main = openContacts();
        // Starts details with the config but no contact. The wait ends when no started activity is
        // pending, and main being current shows that details closed right away.
        main.startActivity(new Intent(main, ContactDetailsActivity.class).putExtra("extra_config", main.getIntent().getSerializableExtra("extra_config")));
        host.runUntil(() -> shadowOf(main.getApplication()).peekNextStartedActivity() == null);
        assertEquals(main, host.current());
    }

    /**
     * Opens the list, clicks the row at the given position, and waits until details is shown and
     * its progress bar is gone, which means the contact has loaded.
     */
    private ContactDetailsActivity openDetails(int position) {
        ListView list = openContacts().findViewById(R.id.contacts_list);
        list.performItemClick(null, position, position);
        ContactDetailsActivity details = host.runUntilShown(ContactDetailsActivity.class);
        host.runUntil(() -> details.findViewById(R.id.contact_details_progress_bar).getVisibility() == View.GONE);
        return details;
    }

    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null when the view is absent, e.g. before the tablet's details pane exists.
        return view == null ? null : view.getText().toString();
    }

    /**
     * Starts the app and chooses the drawer row "Kontakte", as a person does.
     */
    private MainActivity openContacts() {
        host = Host.launch();
        MainActivity main = host.openModule("Kontakte");
        host.runUntil(() -> {
            ListView list = main.findViewById(R.id.contacts_list);
            return list != null && list.getCount() > 0;
        });
        return main;
    }

    /**
     * Builds each row fresh from the adapter rather than reading the list's children, so
     * off-screen rows are included too; a hidden view yields "-".
     */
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
