/*
 * Covers the app's start, the main screen and its drawer, in-app links and buttons, push
 * notifications, badges and an offline start under Robolectric, each against a local test server
 * and driven through Host. setUp clears the static sInstance field of four singletons by
 * reflection and marks the app as not in the foreground, so each test starts like a new process.
 * tearDown waits for background work, closes the host if the test launched one, and then stops the
 * server. Helpers read the fragment in R.id.content, the blog list's size and drawer rows, and
 * hand push messages straight to FcmListenerService.onMessageReceived.
 */
package ch.nth.android.apload.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import ch.nth.android.apload.Host;
import ch.nth.android.apload.R;
import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.blog.fragment.BlogFragment;
import ch.nth.android.apload.calendar.activities.CalendarDetailsActivity;
import ch.nth.android.apload.calendar.fragment.CalendarFragment;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.settings.SettingsFragment;
import ch.nth.android.apload.common.utils.LikedArticlesManager;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.ReadArticlesManager;
import ch.nth.android.apload.common.web.WebFragment;
import ch.nth.android.apload.contact.fragments.ContactFragment;
import ch.nth.android.apload.gallery.GalleryFragment;
import ch.nth.android.apload.main.activity.MainActivity;
import ch.nth.android.apload.main.activity.SplashActivity;
import ch.nth.android.apload.main.fcm.Badger;
import ch.nth.android.apload.main.fcm.FcmListenerService;
import ch.nth.android.apload.main.fragment.TestFragment;
import ch.nth.stubs.server.ServerStandIn;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, main screen, links, push, badges and offline use, each from SplashActivity
 * (the manifest's launcher, or a push tap's intent) against the server stand-in, with the host's
 * part done by {@link Host}.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private ServerStandIn server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // singletons that would keep an earlier test's application, files and config
        for (Class<?> singleton : Arrays.asList(AploadProvider.class, Badger.class, ReadArticlesManager.class,
                LikedArticlesManager.class)) {
            reset(singleton);
        }
        // as in a new process: no activity of this app has resumed yet
        App.isAppInForeground = false;
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.awaitBackgroundWork();
        // host stays null in a test that never launched the app.
        if (host != null) {
            host.close();
        }
        server.stop();
    }

    /**
     * Sets the class's static sInstance field to null through reflection. A class without that
     * field makes setUp throw NoSuchFieldException.
     */
    private static void reset(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // --- helpers: launching and reading the screen

    /** Launches the app and plays the host's part until the main screen shows its news list. */
    private MainActivity launchToMain() {
        host = Host.launch();
        MainActivity main = host.runUntilShown(MainActivity.class);
        // The main screen can show before the news feed has loaded, so the wait goes on until the
        // blog list has rows.
        host.runUntil(() -> blogRows(main) > 0);
        return main;
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static int blogRows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.blog_recycler_item_list);
        // Counts zero while the list is not inflated yet or has no adapter, so callers keep
        // waiting instead of failing on null.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The title of the blog item the screen shows, or null. */
    private static String blogItemTitle(Activity screen) {
        TextView title = screen.findViewById(R.id.blog_details_title);
        return title == null ? null : title.getText().toString();
    }

    private static View drawerRow(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.navigation_list);
        // Asks the drawer adapter for a fresh view of that row, passing no view to reuse, instead
        // of reading an attached child.
        return drawer.getAdapter().getView(position, null, drawer);
    }

    /** Taps the drawer row with the given title and waits until its module shows. */
    private void tapDrawerRow(MainActivity main, String title, Class<? extends Fragment> module) {
        host.openModule(title);
        host.runUntil(() -> module.isInstance(content(main)));
    }

    /** What the push service does with a message: hands it to the app's FcmListenerService. */
    private static void deliver(String alert, String data) {
        // The service is built and created through Robolectric. The message, with the keys alert
        // and data, is passed straight to onMessageReceived on this thread.
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage("push", Map.of("alert", alert, "data", data)));
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    // --- start

    @Test
    public void startLoadsEverythingPostsTheStoredLoginAgainAndOpensTheMainScreen() {
        // A stored login with a stale access token, which the start has to post again and replace.
        Prefs.setUserName("demo");
        Prefs.setUserPassword("demo");
        Prefs.setAccessToken("hast-expired");

        MainActivity main = launchToMain();

        // Config and translations may be fetched more than once, while the resource zip must be
        // fetched exactly once.
        assertTrue(server.requestCount("config.xml") >= 1);
        assertEquals(1, server.requestCount("res/resources.zip"));
        assertTrue(server.requestCount("xml/translations_de.xml") >= 1);
        // The push token the app stored is the key under which the server recorded its
        // registration and categories.
        String token = Prefs.getPushToken();
        // first run: subscribed to every module that is neither login-only, static nor login
        assertEquals(new HashSet<>(Arrays.asList("news", "gallery", "contact", "calendar")),
                server.tokens().get(token).categories);
        assertTrue(server.cmsTokens().containsKey(token));
        assertTrue(server.requestCount("xml/service/login.asp") >= 1);
        assertNotEquals("hast-expired", Prefs.getAccessToken());
        // logged in, the login-only module has its row
        assertTrue(Host.drawerRows(main).contains("Mitglieder"));
    }

    @Test
    public void withTheServerDownTheSplashOffersRetryWhichOpensTheMainScreenOnceTheServerIsBack() throws Exception {
        // With the server stopped before launch, the splash cannot load and shows its error
        // container.
        server.stop();
        host = Host.launch();
        SplashActivity splash = (SplashActivity) host.current();
        host.runUntil(() -> splash.findViewById(R.id.splash_error_container).getVisibility() == View.VISIBLE);

        // A new server is started before the retry, and the field is replaced so tearDown stops
        // this one.
        server = StandIn.start();
        splash.findViewById(R.id.splash_button_retry).performClick();

        host.runUntilShown(MainActivity.class);
    }

    // --- main screen

    @Test
    public void mainScreenShowsTheModulesWithZipIconsInTheConfigColoursAndEachRowOpensItsModule() {
        MainActivity main = launchToMain();

        // logged out: no row for the login-only "members" module; settings last
        assertEquals(Arrays.asList("Neuigkeiten", "Galerie", "Informationen", "Kontakte", "Agenda", "Einstellungen"),
                Host.drawerRows(main));
        // Each of the six rows needs a left compound drawable, its module icon.
        for (int i = 0; i < 6; i++) {
            CheckedTextView title = drawerRow(main, i).findViewById(R.id.TextView_list_item_title);
            assertNotNull(title.getText() + " icon", title.getCompoundDrawables()[0]);
        }
        int navbar = Color.parseColor("#E2001A");
        assertEquals(navbar, main.getWindow().getStatusBarColor());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(navbar, ((ColorDrawable) toolbar.getBackground()).getColor());

        assertTrue(content(main) instanceof BlogFragment);
        tapDrawerRow(main, "Galerie", GalleryFragment.class);
        // that row alone shows the selected background and the tinted icon
        ListView drawer = main.findViewById(R.id.navigation_list);
        for (int i = 0; i < 6; i++) {
            CheckedTextView row = drawer.getChildAt(i).findViewById(R.id.TextView_list_item_title);
            // Only the checked row, index 1 for Galerie, shows a LayerDrawable background and an
            // icon in the checked state.
            assertEquals(i == 1, row.getBackground().getCurrent() instanceof LayerDrawable);
            assertEquals(i == 1, StateSet.stateSetMatches(new int[]{android.R.attr.state_checked},
                    row.getCompoundDrawables()[0].getState()));
        }
        tapDrawerRow(main, "Informationen", WebFragment.class);
        tapDrawerRow(main, "Kontakte", ContactFragment.class);
        tapDrawerRow(main, "Agenda", CalendarFragment.class);
        tapDrawerRow(main, "Einstellungen", SettingsFragment.class);
        ArrayList<View> title = new ArrayList<>();
        toolbar.findViewsWithText(title, "Einstellungen", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(Color.parseColor("#FFFFFF"), ((TextView) title.get(0)).getCurrentTextColor());
        // the stand-in's config has no module of a type the app does not know
        main.navigate(new ConfigItem("poll", "poll", "Umfrage", "poll.png"), null);
        // A ConfigItem of a type the app does not know ends up in TestFragment.
        host.runUntil(() -> content(main) instanceof TestFragment);
    }

    // --- links

    @Test
    public void inAppLinkOfTheStaticPageOpensItsModuleAndItem() {
        MainActivity main = launchToMain();
        tapDrawerRow(main, "Informationen", WebFragment.class);
        host.runUntil(() -> content(main).getView() != null);
        WebView page = content(main).getView().findViewById(R.id.web_view);

        // The WebViewClient takes over a link under the server's inapp/ path and returns true. It
        // then opens item news-1 of the news module.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "inapp/news/news-1"));

        host.runUntil(() -> "Willkommen in der App".equals(blogItemTitle(host.current())));
    }

    @Test
    public void afterALinkToAModuleWithoutDrawerRowARecreatedMainScreenShowsTheFirstModule() {
        MainActivity main = launchToMain();
        tapDrawerRow(main, "Informationen", WebFragment.class);
        host.runUntil(() -> content(main).getView() != null);
        WebView page = content(main).getView().findViewById(R.id.web_view);

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "inapp/login/login"));
        // The login link leads to a module without a drawer row, which shows as TestFragment.
        host.runUntil(() -> content(main) instanceof TestFragment);

        MainActivity recreated = (MainActivity) host.recreate();
        // Once recreated, the main screen does not keep that module and shows the news list, the
        // first module.
        host.runUntil(() -> content(recreated) instanceof BlogFragment);
    }

    @Test
    public void buttonsWithALinkOpenTheirModuleAndItem() {
        MainActivity main = launchToMain();
        // above the news list: "Zur Galerie", link "gallery"
        host.runUntil(() -> main.findViewById(R.id.above_list_text) != null);
        // The text above the news list is tapped only once it exists, and its link opens the
        // gallery module.
        main.findViewById(R.id.above_list_text).performClick();
        host.runUntil(() -> content(main) instanceof GalleryFragment);

        // news-1's item button: "Zum Anlass", link "calendar/event-1"
        main.navigate("news", "news-1");
        host.runUntil(() -> "Willkommen in der App".equals(blogItemTitle(host.current())));
        host.current().findViewById(R.id.top_text_button).performClick();

        CalendarDetailsActivity details = host.runUntilShown(CalendarDetailsActivity.class);
        // The details title can exist before its text is set, so the wait checks both.
        host.runUntil(() -> details.findViewById(R.id.calendar_details_title) != null
                && "Neujahrsapéro".equals(((TextView) details.findViewById(R.id.calendar_details_title)).getText().toString()));
    }

    // --- push display

    @Test
    public void pushShowsANotificationWhoseTapOpensTheAppAtItsItem() {
        deliver("Neue Öffnungszeiten ab Januar", "{\"module\":\"news\",\"guid\":\"news-2\"}");

        // No app has been launched yet, so StandIn.await is used rather than a wait on the host.
        StandIn.await(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Neue Öffnungszeiten ab Januar", shadowOf(notification).getContentText().toString());
        // The notification's PendingIntent targets SplashActivity, and launching the app with that
        // intent must reach news-2's details.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        host = Host.launch(tap);

        host.runUntil(() -> "Neue Öffnungszeiten".equals(blogItemTitle(host.current())));
    }

    @Test
    public void pushOfALoginOnlyModuleIsNotShownWhileLoggedOut() {
        launchToMain();

        deliver("Nur für Mitglieder", "{\"module\":\"members\",\"guid\":\"member-1\"}");

        // Logged out after launchToMain, a push for the login-only members module posts no
        // notification.
        assertTrue(notifications().isEmpty());
    }

    // --- badges

    @Test
    public void pushBadgesShowOnTheToolbarAndDrawerRowsAndOpeningTheModuleResetsItsCount() {
        MainActivity main = launchToMain();
        // Resuming the main screen has set the foreground flag that setUp cleared.
        assertTrue(App.isAppInForeground);
        server.sendPush("gallery", "Neue Bilder", "gallery", "gal-1");
        Map<?, ?> push = (Map<?, ?>) server.sendPush("gallery", "Neubau", "gallery", "gal-2").get("message");
        // Both pushes go out through the server, but only the second is handed to the app, and the
        // badges below must still read 2.
        deliver((String) push.get("alert"), (String) push.get("data"));

        TextView toolbarBadge = main.findViewById(R.id.toolbar_badge);
        host.runUntil(() -> toolbarBadge.getVisibility() == View.VISIBLE);
        assertEquals("2", toolbarBadge.getText().toString());
        TextView galleryBadge = drawerRow(main, 1).findViewById(R.id.TextView_list_item_badge);
        assertEquals(View.VISIBLE, galleryBadge.getVisibility());
        assertEquals("2", galleryBadge.getText().toString());

        tapDrawerRow(main, "Galerie", GalleryFragment.class);

        host.runUntil(() -> toolbarBadge.getVisibility() == View.GONE);
        // Opening the module brings the server's GALLERY badge for this token back to zero.
        assertEquals(0, (int) server.tokens().get(Prefs.getPushToken()).badges.get("GALLERY"));
    }

    // --- offline

    @Test
    public void offlineAfterAFirstRunTheBlogListShowsFromTheCache() throws Exception {
        int rows = blogRows(launchToMain());
        host.close();
        server.stop();
        // a new start of the app's process
        reset(AploadProvider.class);

        host = Host.launch();
        // config and translations come from the cache; the splash waits out the push
        // registration's retries (2.5 + 5 + 10 + 20 s) before it opens the main screen
        host.runUntil(() -> host.current() instanceof MainActivity, Duration.ofSeconds(60));

        // The list shown from the cache must have as many rows as the online run showed.
        host.runUntil(() -> blogRows((MainActivity) host.current()) == rows);
    }
}
