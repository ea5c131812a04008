/*
 * Drives the calendar module under Robolectric: it goes from the launched app through the event
 * list, details, registration and device-calendar screens, then checks the filtering, date and
 * registration rules on their own. setUp clears the ReadArticlesManager singleton, starts the
 * server through StandIn, and takes the provider, config and "calendar" module that the helpers
 * use. tearDown waits for background work before it stops the server and resets Glide. The helpers
 * share the host field: calendarList, page or a test assigns it, and row, open, awaitShown and up
 * then run it until a condition holds. loadEvents skips the UI and reads the feed straight through
 * the provider.
 */
package ch.nth.android.apload.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ch.nth.android.apload.R;
import ch.nth.android.apload.Host;
import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.calendar.activities.CalendarDetailsActivity;
import ch.nth.android.apload.calendar.adapter.CalendarListAdapter;
import ch.nth.android.apload.calendar.fragment.CalendarDetailsFragment;
import ch.nth.android.apload.calendar.fragment.CalendarFragment;
import ch.nth.android.apload.calendar.fragment.CalendarListFragment;
import ch.nth.android.apload.common.activity.ActivityFilter;
import ch.nth.android.apload.common.data.CalendarListener;
import ch.nth.android.apload.common.data.calendar.EventChannel;
import ch.nth.android.apload.common.data.calendar.EventItem;
import ch.nth.android.apload.common.data.calendar.EventRss;
import ch.nth.android.apload.common.data.calendar.Property;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.FilterItem;
import ch.nth.android.apload.common.pdf.AploadPdfActivity;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.ReadArticlesManager;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.web.WebActivity;
import ch.nth.android.apload.main.App;
import ch.nth.android.apload.main.AploadProvider;
import ch.nth.android.apload.main.activity.MainActivity;
import ch.nth.android.support.v14.widget.PullToLoadLayout;
import ch.nth.stubs.server.ServerStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * Calendar module (event list, details, registration, device calendar) from the app's start (drawer
 * row "Agenda", region filter) against the server stand-in's events feed: event-1 (one evening,
 * image, demo registered), event-2 (a day, no end), event-3 (three days, no registrations, region
 * Bern), event-4 (a day's times, PDF, registration undecided); then the rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * Started again for each test; requestCount and subscriptions read back what the app sent it,
     * so assertions check the server side as well as the screens.
     */
    private ServerStandIn server;
    /**
     * Null until calendarList, page or a test calls Host.launch, so every helper that runs or
     * queries the host must come after one of those.
     */
    private Host host;
    private App app;
    private AploadProvider provider;
    private Config config;
    /**
     * The module entry with id "calendar". It is passed to getEvents in loadEvents and put into
     * the details intent in page.
     */
    private ConfigItem calendar;

    @Before
    public void setUp() throws Exception {
        // The read marks live in a static instance that would outlive the test's files.
        Field instance = ReadArticlesManager.class.getDeclaredField("sInstance");
        // The field is private, so reflection must open it before it can be written.
        instance.setAccessible(true);
        // The field is static, so the target object is null; clearing it makes the next test start
        // without the previous test's read marks.
        instance.set(null, null);
        server = StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
        provider = app.getProvider();
        config = StandIn.config(provider);
        calendar = config.getModuleById("calendar");
    }

    @After
    public void tearDown() throws Exception {
        // Pending background work finishes first, so requests still in flight end while the server
        // is running rather than after stop.
        StandIn.awaitBackgroundWork();
        server.stop();
        // Glide keeps its state beyond one test, so it is reset after each run.
        StandIn.resetGlide();
    }

    /**
     * Loads the feed without any screen: the listener stores the delivered EventRss, and a failure
     * is rethrown from the callback as an AssertionError.
     */
    private EventChannel loadEvents() {
        AtomicReference<EventRss> rss = new AtomicReference<>();
        provider.getEvents(false, new CalendarListener() {
            @Override
            public void onCalendarAvailable(EventRss eventRss) {
                rss.set(eventRss);
            }

            @Override
            public void onCalendarFailure(Exception exception) {
                throw new AssertionError(exception);
            }
        }, calendar);
        // Blocks until the callback has run. If the callback delivers null, the reference stays
        // unset and the wait does not end.
        StandIn.await(() -> rss.get() != null);
        // Only the channel is returned; callers read its items in feed order, event-1 at index 0
        // to event-4 at index 3.
        return rss.get().channel;
    }

    /** From the app's start to the drawer row "Agenda", the calendar's event list loaded. */
    private MainActivity calendarList(int rows) {
        // The rows argument is the adapter count to wait for: 4 for the whole feed, 0 when a
        // stored filter removes every event.
        host = Host.launch();
        MainActivity main = host.openModule("Agenda");
        awaitRows(main, rows);
        return main;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.calendar_list_recycler);
    }

    private void awaitRows(Activity activity, int rows) {
        // Also waits for row 0 to be bound, so row(...,0) needs no scroll. An empty list has no
        // holder at position 0, so that check is skipped when rows is 0.
        host.runUntil(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == rows
                && (rows == 0 || list(activity).findViewHolderForAdapterPosition(0) != null));
    }

    /** The row at that position, scrolled into view. */
    private View row(Activity activity, int position) {
        // findViewHolderForAdapterPosition gives null for positions that are not laid out. The
        // list is scrolled, and the host runs until the holder is bound.
        if (list(activity).findViewHolderForAdapterPosition(position) == null) {
            list(activity).scrollToPosition(position);
            host.runUntil(() -> list(activity).findViewHolderForAdapterPosition(position) != null);
        }
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row and returns the details screen it opens, with the event shown. */
    private CalendarDetailsActivity open(Activity activity, int position) {
        // The click goes to the row's front layout, the view that opens the details, not to the
        // row root.
        row(activity, position).findViewById(R.id.calendar_list_item_front_layout).performClick();
        CalendarDetailsActivity details = host.runUntilShown(CalendarDetailsActivity.class);
        // open returns only once the details are laid out, so callers can read
        // shown(details).getView() straight away.
        host.runUntil(() -> shown(details) != null);
        return details;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        TextView title = row.findViewById(R.id.calendar_list_item_title);
        // The typeface can be null for default text. The BOLD bit is masked, so BOLD_ITALIC also
        // counts as bold.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static int icon(View row) {
        ImageView status = row.findViewById(R.id.calendar_list_item_subscription_status_icon);
        // Returns the resource id the status drawable was made from, such as R.drawable.event_yes.
        // It returns 0 when the icon is hidden, as for event-3, which takes no registrations.
        return status.getVisibility() == View.VISIBLE ? shadowOf(status.getDrawable()).getCreatedFromResId() : 0;
    }

    private static Fragment calendarFragment(FragmentActivity activity) {
        // Returns the first CalendarFragment of the activity, or null. listFragment and shown
        // dereference the result, so both need the module on screen.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CalendarFragment) {
                return fragment;
            }
        }
        return null;
    }

    private static CalendarListFragment listFragment(FragmentActivity activity) {
        // The list lives as a child of the CalendarFragment in calendar_container, not in the
        // activity's own fragment manager.
        return (CalendarListFragment) calendarFragment(activity).getChildFragmentManager().findFragmentById(R.id.calendar_container);
    }

    /** The details fragment whose event is laid out, or null while it waits for its image. */
    private static CalendarDetailsFragment shown(FragmentActivity activity) {
        Fragment calendarFragment = calendarFragment(activity);
        // On a tablet layout the CalendarFragment has a separate details pane. Otherwise, on the
        // details activity, the details fragment takes calendar_container, so the container is
        // chosen by whether the pane exists.
        Fragment details = calendarFragment.getChildFragmentManager().findFragmentById(
                calendarFragment.getView().findViewById(R.id.calendar_details_container) != null
                        ? R.id.calendar_details_container : R.id.calendar_container);
        // A visible pull layout marks the event as laid out; a fragment that exists but is still
        // hidden counts as not shown.
        return details instanceof CalendarDetailsFragment && details.getView() != null
                && details.getView().findViewById(R.id.calendar_details_pull_load_layout).getVisibility() == View.VISIBLE
                ? (CalendarDetailsFragment) details : null;
    }

    private CalendarDetailsFragment awaitShown(FragmentActivity activity, String title) {
        // The title is checked too, because after a pull or tap the previous event's fragment is
        // still shown until the new one replaces it.
        host.runUntil(() -> shown(activity) != null && title.equals(text(shown(activity).getView(), R.id.calendar_details_title)));
        return shown(activity);
    }

    /** Goes back from the current screen with its up arrow. */
    private void up() {
        Activity screen = host.current();
        // android.R.id.home is the toolbar's up arrow. The wait below needs that screen to leave,
        // so it must not be the last screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        host.runUntil(() -> host.current() != screen);
    }

    private static List<ContentValues> calendarInserts(Activity activity) {
        List<ContentValues> values = new ArrayList<>();
        // Robolectric records every insert made through the resolver. Only rows for
        // CalendarContract.Events.CONTENT_URI are kept, in insertion order.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(activity.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(CalendarContract.Events.CONTENT_URI)) {
                values.add(insert.getContentValues());
            }
        }
        return values;
    }

    // Event list

    @Test
    public void eventListShowsTheFeedWithIconsAndTagsRefreshesAndOpensATappedEvent() {
        // Logs in first: logged out, the events have no registration state, so the icons asserted
        // below would not appear.
        StandIn.login(provider, config, "demo", "demo");
        MainActivity main = calendarList(4);

        View first = row(main, 0);
        assertEquals("Neujahrsapéro", text(first, R.id.calendar_list_item_title));
        assertEquals("Foyer", text(first, R.id.calendar_list_item_subtitle));
        // List dates are formatted as dd.MM.yyyy, HH:mm.
        assertEquals("01.12.2026, 08:00", text(first, R.id.calendar_list_item_date));
        // a module's first load marks every event read
        assertFalse(bold(first));
        // Icon per feed event: event-1 demo is registered (yes), event-2 not registered (no),
        // event-3 takes no registrations (no icon), event-4 undecided.
        assertEquals(R.drawable.event_yes, icon(first));
        assertEquals(R.drawable.event_no, icon(row(main, 1)));
        assertEquals(0, icon(row(main, 2)));
        assertEquals(R.drawable.event_notdecided, icon(row(main, 3)));
        ViewGroup tags = row(main, 2).findViewById(R.id.calendar_list_item_tag_container);
        assertEquals("Bern", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.calendar_list_item_add_to_calendar_image).getVisibility());

        // The feed's request count is read before the refresh, so the wait below needs exactly one
        // more load, not just any load.
        int loads = server.requestCount("xml/feeds/events.xml");
        listFragment(main).onRefresh();
        host.runUntil(() -> server.requestCount("xml/feeds/events.xml") == loads + 1);

        // Row 1 is event-2, so the details opened by the tap show its title.
        assertEquals("Skitag", text(shown(open(main, 1)).getView(), R.id.calendar_details_title));
    }

    @Test
    public void titleIsBoldUntilTheEventIsOpened() {
        // With "calendar" among the read modules, the first load does not mark events read, so
        // titles start bold.
        Prefs.setReadModules(Collections.singleton("calendar"));
        MainActivity main = calendarList(4);
        assertTrue(bold(row(main, 0)));

        open(main, 0);
        // Waits because the read mark reaches the row only after it is bound again. Row 1 was
        // never opened and stays bold.
        host.runUntil(() -> !bold(row(main, 0)));
        assertTrue(bold(row(main, 1)));
    }

    @Test
    public void filterMenuOpensTheFilterScreenAndItsChoiceFiltersTheList() {
        // without a stored choice the module's "single" region filter keeps all
        MainActivity main = calendarList(4);

        shadowOf(main).clickMenuItem(R.id.menu_filter);
        ActivityFilter filter = host.runUntilShown(ActivityFilter.class);
        ((android.widget.RadioGroup) filter.findViewById(R.id.item_filter_radio_group)).check("Bern".hashCode());
        filter.findViewById(R.id.button_apply_filter).performClick();
        // Applying the filter closes the filter screen and returns to the main activity, which
        // then reloads its list.
        host.runUntil(() -> host.current() == main);

        // events tagged with another region, and untagged ones, go
        awaitRows(main, 1);
        // Only event-3, Messe, carries the region Bern.
        assertEquals("Messe", text(row(main, 0), R.id.calendar_list_item_title));

        // reset brings all back, and the rows reused from the list without thumbnails show their image column
        shadowOf(main).clickMenuItem(R.id.menu_filter);
        filter = host.runUntilShown(ActivityFilter.class);
        // Reset clears the choice, and apply stores it, so all four events come back.
        filter.findViewById(R.id.filter_reset).performClick();
        filter.findViewById(R.id.button_apply_filter).performClick();
        awaitRows(main, 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, row(main, i).findViewById(R.id.calendar_list_item_image_container).getVisibility());
        }
    }

    @Test
    public void navigationToTheModuleWithAGuidOpensThatEvent() {
        host = Host.launch();
        // navigate takes the module id and an event guid; event-3 opens straight in its details
        // screen without a row tap.
        host.runUntilShown(MainActivity.class).navigate("calendar", "event-3");
        CalendarDetailsActivity details = host.runUntilShown(CalendarDetailsActivity.class);
        View page = awaitShown(details, "Messe").getView();
        // A three-day event shows separate start and end dates, 10.03 to 12.03.
        assertEquals("10.03.2027", text(page, R.id.calendar_details_date_start));
        assertEquals("12.03.2027", text(page, R.id.calendar_details_date_end));
    }

    // Details

    @Test
    public void detailsShowTheEventAndPullingUpShowsTheNextUpToThePdfOfTheLast() {
        StandIn.login(provider, config, "demo", "demo");
        // Row 0 is event-1, which demo is registered for.
        CalendarDetailsActivity activity = open(calendarList(4), 0);
        CalendarDetailsFragment shown = shown(activity);
        View page = shown.getView();
        assertEquals("Neujahrsapéro", text(page, R.id.calendar_details_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.calendar_details_image).getVisibility());
        // event-1 has start and end times on one day, and it is shown in the start/end block with
        // times, not the single-date block.
        assertEquals(View.GONE, page.findViewById(R.id.calendar_details_single_date_container).getVisibility());
        assertEquals("15.01.2027", text(page, R.id.calendar_details_date_start));
        assertEquals("18:00", text(page, R.id.calendar_details_time_start));
        assertEquals("21:00", text(page, R.id.calendar_details_time_end));
        // The description is passed to the WebView with loadDataWithBaseURL, so the recorded data
        // is searched for the text.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.calendar_details_web_view)).getLastLoadDataWithBaseURL().data.contains("Wir stossen aufs neue Jahr an."));
        // "Abmelden" is the unregister label, shown because demo is registered for event-1. The
        // PDF button stays gone because event-1 has no PDF.
        assertEquals("Abmelden", text(page, R.id.calendar_details_subscribe_button));
        assertEquals(View.GONE, page.findViewById(R.id.calendar_details_pdf_button).getVisibility());

        // A bottom pull moves to the next event of the channel: event-1 → event-2 → event-3 →
        // event-4.
        shown.onPullTriggered(PullToLoadLayout.SIDE_BOTTOM);
        page = awaitShown(activity, "Skitag").getView();
        assertEquals(View.GONE, page.findViewById(R.id.calendar_details_multiple_date_container).getVisibility());
        // event-2 has no end, so only the single-date block is shown.
        assertEquals("01.02.2027", text(page, R.id.calendar_details_single_date_start));

        awaitShown(activity, "Skitag").onPullTriggered(PullToLoadLayout.SIDE_BOTTOM);
        awaitShown(activity, "Messe").onPullTriggered(PullToLoadLayout.SIDE_BOTTOM);
        CalendarDetailsFragment last = awaitShown(activity, "Workshop");
        // Workshop is the last event: there is no next one, so the bottom pull is turned off.
        assertFalse(((PullToLoadLayout) last.getView().findViewById(R.id.calendar_details_pull_load_layout)).isEnabledPullBottom());
        TextView pdf = last.getView().findViewById(R.id.calendar_details_pdf_button);
        // event-4's PDF button carries the label "Programm" and opens AploadPdfActivity.
        assertEquals("Programm", pdf.getText().toString());
        pdf.performClick();
        host.runUntilShown(AploadPdfActivity.class);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletShowsTheFirstEventBesideTheListWithNextAndPrevious() {
        MainActivity main = calendarList(4);
        // On a tablet the first event is shown without a tap.
        View page = awaitShown(main, "Neujahrsapéro").getView();
        // The first event has no previous one, so that indicator is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.calendar_details_pull_indicator_previous).getVisibility());

        page.findViewById(R.id.calendar_details_pull_indicator_next).performClick();
        page = awaitShown(main, "Skitag").getView();
        // The next indicator carries the "Nächster Anlass" label.
        assertEquals("Nächster Anlass", text(page, R.id.calendar_details_pull_text_next));

        page.findViewById(R.id.calendar_details_pull_indicator_previous).performClick();
        awaitShown(main, "Neujahrsapéro");
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void onATabletNoEventToSelectShowsNoDetailsAndKeepsTheShownOne() {
        // a stored region that no event has leaves the list empty: its first event is not selected
        Prefs.setFilterDict(new HashMap<>(Collections.singletonMap("region", "Thun")), "calendarAgenda");
        MainActivity main = calendarList(0);
        // Zero rows is also the state before loading, so the hidden progress bar proves the load
        // has finished.
        host.runUntil(() -> main.findViewById(R.id.calendar_list_progress).getVisibility() == View.GONE);
        assertNull(shown(main));

        // a channel without an event at the tapped position changes nothing
        CalendarFragment parent = (CalendarFragment) calendarFragment(main);
        EventChannel channel = new EventChannel();
        channel.items = new ArrayList<>();
        // A null channel and a channel with no items both return false and select nothing.
        assertFalse(parent.onItemClick(null, 0, null));
        assertFalse(parent.onItemClick(null, 0, channel));
        EventChannel all = loadEvents();
        // Position 3 of the full feed is event-4; the click returns true and shows Workshop.
        assertTrue(parent.onItemClick(null, 3, all));
        awaitShown(main, "Workshop");
        channel.items.add(all.getItems().get(0));
        // A one-event channel has no position 3, so the click returns false and the shown event
        // stays Workshop.
        assertFalse(parent.onItemClick(null, 3, channel));
        assertEquals("Workshop", text(shown(main).getView(), R.id.calendar_details_title));
    }

    // Register and unregister

    @Test
    public void registerAndUnregisterReachTheServerShowInDetailsAndListAndRegisteringOpensTheUploaderPage() {
        StandIn.login(provider, config, "demo", "demo");
        MainActivity main = calendarList(4);
        // event-1 is registered, so its button unregisters.
        TextView unregister = shown(open(main, 0)).getView().findViewById(R.id.calendar_details_subscribe_button);
        unregister.performClick();
        // The label changes only after the server answers. The visibility check after it shows the
        // button is back after the request.
        host.runUntil(() -> "Anmelden".equals(unregister.getText().toString()));
        assertEquals(View.VISIBLE, unregister.getVisibility());
        assertFalse(server.subscriptions("demo").contains("event-1"));
        up();

        // event-2 is unregistered, so its button registers.
        TextView register = shown(open(main, 1)).getView().findViewById(R.id.calendar_details_subscribe_button);
        assertEquals("Anmelden", register.getText().toString());
        register.performClick();
        // Registering opens WebActivity. The test waits for it to load the server's
        // pages/info.html page with a query string.
        WebView uploader = host.runUntilShown(WebActivity.class).findViewById(R.id.web_view);
        host.runUntil(() -> shadowOf(uploader).getLastLoadedUrl() != null);
        assertTrue(shadowOf(uploader).getLastLoadedUrl().startsWith(server.baseUrl() + "pages/info.html?"));
        assertTrue(server.subscriptions("demo").contains("event-2"));
        assertEquals("Abmelden", register.getText().toString());

        // back on the list, it reloads
        up();
        up();
        host.runUntil(() -> icon(row(main, 1)) == R.drawable.event_yes);
        assertEquals(R.drawable.event_no, icon(row(main, 0)));
    }

    @Test
    public void undecidedEventAsksFirstYesRegistersNoUnregistersAndTheButtonComesBack() {
        StandIn.login(provider, config, "demo", "demo");
        MainActivity main = calendarList(4);
        TextView button = shown(open(main, 3)).getView().findViewById(R.id.calendar_details_subscribe_button);
        // "An-/Abmelden" is the undecided label for event-4.
        assertEquals("An-/Abmelden", button.getText().toString());

        button.performClick();
        // The tap only opens the dialog; the server has no registration before the positive
        // button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(server.subscriptions("demo").contains("event-4"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> server.subscriptions("demo").contains("event-4") && "Abmelden".equals(button.getText().toString()));
        // no uploader page opens, so the button is back at once
        assertEquals(View.VISIBLE, button.getVisibility());

        // without an uploader the reloaded event stays undecided: the next time "no" unregisters
        up();
        // The list adapter is read directly: after the reload, event-4 is UNDEFINED again even
        // though demo is now registered.
        host.runUntil(() -> ((CalendarListAdapter) list(main).getAdapter()).getItem(3).getRegistered() == EventItem.RegisterStatus.UNDEFINED);
        TextView again = shown(open(main, 3)).getView().findViewById(R.id.calendar_details_subscribe_button);
        again.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runUntil(() -> !server.subscriptions("demo").contains("event-4") && "Anmelden".equals(again.getText().toString()));
        assertEquals(View.VISIBLE, again.getVisibility());
    }

    // Add to the device calendar

    @Test
    public void listIconAndDetailsMenuAddTheEventToTheDeviceCalendarAfterThePermission() {
        MainActivity main = calendarList(4);
        // Without calendar permission the tap only requests it: nothing is inserted yet.
        row(main, 1).findViewById(R.id.calendar_list_item_add_to_calendar_image).performClick();
        assertTrue(calendarInserts(main).isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));

        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The result is delivered by hand, because Robolectric does not answer permission
        // requests. The granted result carries out the pending insert for row 1, Skitag.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Skitag", calendarInserts(main).get(0).getAsString(CalendarContract.Events.TITLE));

        CalendarDetailsActivity details = open(main, 3);
        shadowOf(details).clickMenuItem(R.id.menu_add_to_calendar);
        // Index 1: Skitag's insert from the list is still recorded at index 0 on this resolver.
        ContentValues workshop = calendarInserts(details).get(1);
        assertEquals("Workshop", workshop.getAsString(CalendarContract.Events.TITLE));
        // The event's own description becomes the calendar entry's description.
        assertEquals("Programm siehe PDF.", workshop.getAsString(CalendarContract.Events.DESCRIPTION));
    }

    // The rules the screens rest on

    @Test
    public void registrationStateFollowsUploaderAndEventSubscribed() {
        // Logged out, event-1 is UNAVAILABLE and event-3 is UNDEFINED.
        List<EventItem> loggedOut = loadEvents().getItems();
        assertEquals(EventItem.RegisterStatus.UNAVAILABLE, loggedOut.get(0).getRegistered());
        assertEquals(EventItem.RegisterStatus.UNDEFINED, loggedOut.get(2).getRegistered());

        StandIn.login(provider, config, "demo", "demo");
        EventChannel channel = loadEvents();
        List<EventItem> loggedIn = channel.getItems();
        // Logged in as demo, the flags from the server give event-1 REGISTERED and event-2
        // UNREGISTERED.
        assertEquals(EventItem.RegisterStatus.REGISTERED, loggedIn.get(0).getRegistered());
        assertEquals(EventItem.RegisterStatus.UNREGISTERED, loggedIn.get(1).getRegistered());
        // a flag that is neither true nor false keeps the state
        loggedIn.get(0).eventSubscribed = "maybe";
        assertEquals(EventItem.RegisterStatus.REGISTERED, channel.getItems().get(0).getRegistered());
    }

    /**
     * Builds a bare event with guid and title "x". page uses the guid to select it and awaitShown
     * uses the title to find it on screen.
     */
    private EventItem event(String start, String end) {
        EventItem item = new EventItem();
        item.setGuid("x");
        item.title = "x";
        item.eventStartDate = start;
        item.eventEndDate = end;
        return item;
    }

    /** The details screen as a row tap starts it, for a channel of that one event. */
    private View page(EventItem item) {
        EventChannel channel = new EventChannel();
        channel.items = new ArrayList<>(Collections.singletonList(item));
        Intent intent = new Intent(app, CalendarDetailsActivity.class);
        // The same four extras a row tap gives CalendarDetailsActivity: config, module, channel
        // and the guid of the event to show.
        intent.putExtra("extra_config", config);
        intent.putExtra("extra_config_item", calendar);
        intent.putExtra("extra_channel", channel);
        intent.putExtra("extra_guid", "x");
        host = Host.launch(intent);
        return awaitShown((FragmentActivity) host.current(), "x").getView();
    }

    @Test
    public void oneDayShowsTheSingleDateBlockAndOtherwiseStartAndEnd() {
        // The end has a date on the same day and no time, so the single-date block shows with the
        // start time 10:00.
        View sameDayEndWithoutTime = page(event("2027-05-01 10:00:00", "2027-05-01"));
        assertEquals(View.GONE, sameDayEndWithoutTime.findViewById(R.id.calendar_details_multiple_date_container).getVisibility());
        assertEquals("10:00", text(sameDayEndWithoutTime, R.id.calendar_details_single_time_start));

        // An end equal to the start also gives the single-date block.
        View sameStartAndEnd = page(event("2027-05-01 10:00:00", "2027-05-01 10:00:00"));
        assertEquals(View.GONE, sameStartAndEnd.findViewById(R.id.calendar_details_multiple_date_container).getVisibility());

        // 22:00 to 02:00 crosses midnight, so the start/end block shows the next day, 02.05.2027,
        // as its end.
        View overnight = page(event("2027-05-01 22:00:00", "2027-05-02 02:00:00"));
        assertEquals(View.GONE, overnight.findViewById(R.id.calendar_details_single_date_container).getVisibility());
        assertEquals("02.05.2027", text(overnight, R.id.calendar_details_date_end));
    }

    private static EventItem tagged(String guid, String key, String value) {
        EventItem item = new EventItem();
        item.setGuid(guid);
        // A null key gives an event with no additional properties at all.
        if (key != null) {
            Property property = new Property();
            property.key = key;
            property.value = value;
            item.getAdditional().add(property);
        }
        return item;
    }

    private static List<String> guids(List<EventItem> items) {
        List<String> guids = new ArrayList<>();
        for (EventItem item : items) {
            guids.add(item.getGuid());
        }
        return guids;
    }

    @Test
    public void filterKeepsMatchingAndEmptyValuesAndUntaggedEventsOnlyForComboOrEmptyTypes() {
        // Events covering each case: matching region, other region, empty region, only a different
        // key, and no properties.
        List<EventItem> events = Arrays.asList(tagged("bern", "region", "Bern"), tagged("thun", "region", "Thun"),
                tagged("blank", "region", ""), tagged("other", "city", "Biel"), tagged("none", null, null));
        ConfigItem item = new ConfigItem();
        item.type = "calendar";
        item.title = "Agenda";
        CalendarListFragment fragment = new CalendarListFragment();
        // With no default filter items every event is kept, in its order.
        assertEquals(guids(events), guids(fragment.filterItems(events, item)));

        // A "single" filter on the key "region" with the options Bern and Thun.
        item.getDefaultFilterItems().add(new FilterItem("Region", "single", "region", "false", Arrays.asList("Bern", "Thun")));
        HashMap<String, String> choice = new HashMap<>();
        choice.put("region", "Bern");
        // Stored under "calendar" + "Agenda", the type and title of the item above.
        Prefs.setFilterDict(choice, "calendarAgenda");
        // With Bern chosen, bern stays by value, blank stays because its value is empty, other
        // stays because it has no region key, thun is dropped, and none is dropped because it has
        // no properties.
        assertEquals(Arrays.asList("bern", "blank", "other"), guids(fragment.filterItems(events, item)));

        item.getDefaultFilterItems().get(0).setType("combo");
        // The "combo" type also keeps none, the event without properties, in its place at the end.
        assertEquals(Arrays.asList("bern", "blank", "other", "none"), guids(fragment.filterItems(events, item)));
    }

    @Test
    public void allDayEventsGoInAsUtcDaysAndTimedOnesAtTheirLocalTime() {
        TimeZone before = TimeZone.getDefault();
        // The default zone is fixed so local times convert the same everywhere. It is restored in
        // finally even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        try {
            shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Date-only strings make an all-day event.
            assertTrue(Utils.addEventToCalendar(activity, event("2027-03-10", "2027-03-12")));
            assertTrue(Utils.addEventToCalendar(activity, event("2027-01-15 18:00:00", "2027-01-15 21:00:00")));
            List<ContentValues> inserts = calendarInserts(activity);

            ContentValues messe = inserts.get(0);
            // All-day events start at UTC midnight. The end is the day after the last date, so
            // 12.03 ends at 13.03 00:00Z.
            assertEquals(1, (int) messe.getAsInteger(CalendarContract.Events.ALL_DAY));
            assertEquals(1804636800000L, (long) messe.getAsLong(CalendarContract.Events.DTSTART)); // 2027-03-10T00:00Z
            assertEquals(1804896000000L, (long) messe.getAsLong(CalendarContract.Events.DTEND)); // 2027-03-13T00:00Z
            ContentValues evening = inserts.get(1);
            assertEquals(0, (int) evening.getAsInteger(CalendarContract.Events.ALL_DAY));
            // Zurich is UTC+1 in January, so 18:00 local goes in as 17:00Z and 21:00 as 20:00Z.
            assertEquals(1800032400000L, (long) evening.getAsLong(CalendarContract.Events.DTSTART)); // 17:00Z
            assertEquals(1800043200000L, (long) evening.getAsLong(CalendarContract.Events.DTEND)); // 20:00Z
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void onATabletRegisteringReloadsTheListAndKeepsThatEventInTheDetails() {
        StandIn.login(provider, config, "demo", "demo");
        MainActivity main = calendarList(4);
        // Moves from Neujahrsapéro to Skitag with the next indicator, then registers for Skitag
        // beside the list.
        awaitShown(main, "Neujahrsapéro").getView().findViewById(R.id.calendar_details_pull_indicator_next).performClick();
        awaitShown(main, "Skitag").getView().findViewById(R.id.calendar_details_subscribe_button).performClick();

        // The list reloads and shows Skitag registered, while the details pane keeps Skitag rather
        // than going back to the first event.
        host.runUntil(() -> icon(row(main, 1)) == R.drawable.event_yes);
        assertEquals("Skitag", text(shown(main).getView(), R.id.calendar_details_title));
    }
}
