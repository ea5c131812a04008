/*
 * Robolectric tests for the settings screen, reached inside a running app. Host launches the app
 * and runs it until MainActivity shows, then the settings drawer row is opened and the tests work
 * its language, push and login controls. The push server behind server.tokens() records each
 * device's categories, language and properties, so the tests poll pushToken until a change arrives
 * there. Changes that restart the screen are followed with awaitRestart, which moves the main
 * field to the new MainActivity, so config() and the drawer checks then read the restarted one.
 * setUp fixes the language to de, and the German labels the tests use depend on that.
 */
package ch.nth.android.apload.common.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import ch.nth.android.apload.Host;
import ch.nth.android.apload.R;
import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.main.App;
import ch.nth.android.apload.main.AploadProvider;
import ch.nth.android.apload.main.activity.MainActivity;
import ch.nth.stubs.server.PushServer;
import ch.nth.stubs.server.ServerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings from the app's start: MainActivity's drawer row "Einstellungen", with the
 * server stand-in. A restart of the screen brings the app back to a new MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Drawer row label of the login-only module these tests check. It is German because setUp sets
     * the language to de.
     */
    private static final String MEMBERS = "Mitglieder";

    private ServerStandIn server;
    private AploadProvider provider;
    private Host host;
    /**
     * Replaced by awaitRestart whenever the app restarts, so it holds the MainActivity last waited
     * for.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        provider = ((App) RuntimeEnvironment.getApplication()).getProvider();
        Prefs.setLanguage("de");
    }

    @After
    public void tearDown() {
        StandIn.awaitBackgroundWork();
        server.stop();
    }

    /** Starts the app and chooses the settings row once the splash has registered the device. */
    private View startInSettings() {
        host = Host.launch();
        main = host.runUntilShown(MainActivity.class);
        // Waits until the device's first push token is on the server, so that pushToken has
        // something to return.
        host.runUntil(() -> !server.tokens().isEmpty());
        return showSettings();
    }

    private View showSettings() {
        host.openModule("Einstellungen");
        // The settings fragment takes the place of what was in R.id.content, so its view is read
        // from there once the row is chosen.
        return main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
    }

    /** The new MainActivity the screen restarted to. */
    private MainActivity awaitRestart() {
        MainActivity before = main;
        // The old activity is held on to so that it does not satisfy the wait while it is still
        // current.
        host.runUntil(() -> host.current() instanceof MainActivity && host.current() != before);
        main = (MainActivity) host.current();
        return main;
    }

    private Config config() {
        // The config is read from the extra the current main was launched with, so after a restart
        // it is the newly loaded one.
        return (Config) main.getIntent().getSerializableExtra("extra_config");
    }

    /** A login kept from an earlier run, which the splash posts again. */
    private static void storedLogin() {
        Prefs.setUserName("demo");
        Prefs.setUserPassword("demo");
        // A token is stored as well, so the app starts as if logged in from before.
        Prefs.setAccessToken("hast-earlier");
    }

    private PushServer.Token pushToken() {
        // Takes the first token the server holds; the tests assume a single device is registered.
        return server.tokens().values().iterator().next();
    }

    private void enterLogin(View settings, String user, String pass) {
        ((TextInputLayout) settings.findViewById(R.id.settings_username)).getEditText().setText(user);
        ((TextInputLayout) settings.findViewById(R.id.settings_password)).getEditText().setText(pass);
        settings.findViewById(R.id.settings_login_button).performClick();
    }

    private static List<String> tags(ViewGroup container) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // String.valueOf turns a missing tag into the text null instead of throwing.
            tags.add(String.valueOf(container.getChildAt(i).getTag()));
        }
        return tags;
    }

    @Test
    public void choosingEnglishTellsThePushServerAndBringsTheAppBackInEnglish() {
        ViewGroup languages = startInSettings().findViewById(R.id.settings_languages_container);
        // Language rows are tagged by their code, in the order de then en.
        assertEquals(List.of("de", "en"), tags(languages));

        languages.findViewWithTag("en").performClick();
        MainActivity restarted = awaitRestart();
        // The push server only learns the new lang after the restart, so this wait follows
        // awaitRestart.
        host.runUntil(() -> "en".equals(pushToken().lang));

        assertEquals("en", Prefs.getLanguage());
        // The restarted drawer is in English, with the settings row last.
        assertEquals(List.of("News", "Gallery", "Information", "Contacts", "Calendar", "Settings"), Host.drawerRows(restarted));
    }

    @Test
    public void aLanguageChangeThatCannotLoadTheConfigHidesTheProgressAndSaysSo() {
        View settings = startInSettings();
        // Stopping the server first makes the config request behind the language change fail.
        server.stop();
        settings.findViewById(R.id.settings_languages_container).findViewWithTag("en").performClick();
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals("Konfiguration nicht geladen",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The progress bar shown for the change is hidden again after the failure.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_progress_bar).getVisibility());
    }

    @Test
    public void switchingOffTheGalleryDeletesItsCategoryOnThePushServerAndInPrefs() {
        View gallery = startInSettings().findViewWithTag("gallery");
        // The device was registered with the gallery category before the switch is clicked.
        assertTrue(pushToken().categories.contains("gallery"));

        gallery.performClick();
        // Prefs is read only after the push server shows the removal.
        host.runUntil(() -> !pushToken().categories.contains("gallery"));
        assertFalse(Prefs.getPushCategories().contains("gallery"));
    }

    @Test
    public void pushSwitchesAreForBlogGalleryAndCalendarModulesAndLoginOnlyOnesWhenLoggedIn() {
        // Before login only news, gallery and calendar have switches; after the login, showing the
        // screen again adds members.
        assertEquals(List.of("news", "gallery", "calendar"),
                tags(startInSettings().findViewById(R.id.settings_notifications_container)));
        StandIn.login(provider, config(), "demo", "demo");
        assertEquals(List.of("news", "gallery", "calendar", "members"),
                tags(showSettings().findViewById(R.id.settings_notifications_container)));
    }

    @Test
    public void loginStoresTheUserSubscribesLoginOnlyModulesAndBringsBackTheAppWithTheirRow() {
        enterLogin(startInSettings(), "demo", "demo");
        MainActivity restarted = awaitRestart();
        // Both the members category and the logged_users property must reach the push server after
        // the restart.
        host.runUntil(() -> pushToken().categories.contains("members")
                && "true".equals(pushToken().properties.get("logged_users")));

        assertTrue(Prefs.isAuthorized());
        assertEquals("demo", Prefs.getUsername());
        // The stored cookie is the server's session cookie, which starts with ASPSESSIONID=.
        assertTrue(Prefs.getAccessCookie().startsWith("ASPSESSIONID="));
        assertTrue(Prefs.getPushCategories().contains("members"));
        assertTrue(Host.drawerRows(restarted).contains(MEMBERS));
    }

    @Test
    public void wrongPasswordShowsTheErrorDialogAndStoresNothing() {
        enterLogin(startInSettings(), "demo", "wrong");
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog text is the translation stored under
        // settings.loginFailed.authorizationFailed.
        assertEquals(provider.getTranslations().get("settings.loginFailed.authorizationFailed"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(Prefs.isAuthorized());
        // No restart took place: the same MainActivity is still current.
        assertEquals(main, host.current());
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsPosted() {
        View settings = startInSettings();
        // With both fields empty, each input layout shows an error and the login request count
        // stays at zero.
        enterLogin(settings, "", "");

        assertNotNull(((TextInputLayout) settings.findViewById(R.id.settings_username)).getError());
        assertNotNull(((TextInputLayout) settings.findViewById(R.id.settings_password)).getError());
        assertEquals(0, server.requestCount("xml/service/login.asp"));
    }

    @Test
    public void confirmedLogoutClearsLoginAndCookiesRenewsThePushRegistrationAndHidesTheLoginOnlyRow() {
        storedLogin();
        View settings = startInSettings();
        // Waits for the stored login to reach the push server, so that the later change to false
        // is a real change.
        host.runUntil(() -> "true".equals(pushToken().properties.get("logged_users")));
        assertTrue(Host.drawerRows(main).contains(MEMBERS));
        // With a login stored, the same button logs out after a confirmation dialog.
        settings.findViewById(R.id.settings_login_button).performClick();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity restarted = awaitRestart();
        host.runUntil(() -> "false".equals(pushToken().properties.get("logged_users")));

        assertFalse(Prefs.isAuthorized());
        // Logging out also removes the cookies of the config's domain.
        assertNull(CookieManager.getInstance().getCookie(config().getDomain()));
        assertFalse(Host.drawerRows(restarted).contains(MEMBERS));
    }

    @Test
    public void logoutAndLoginGoThroughWhenAModuleHasNoLoginrequiredValue() {
        storedLogin();
        View settings = startInSettings();
        host.runUntil(() -> "true".equals(pushToken().properties.get("logged_users")));
        // Sets loginrequired to null on the gallery module in the config the app holds, so the
        // logout runs with a module that lacks the value.
        config().getModuleById("gallery").loginrequired = null;
        settings.findViewById(R.id.settings_login_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRestart();
        assertFalse(Prefs.isAuthorized());

        // configTemplate is a private field of the server, so it is read and written by
        // reflection. The replace turns gallery's False loginrequired into an empty element, so
        // the config loaded at the next login lacks the value too.
        String template = ReflectionHelpers.getField(server, "configTemplate");
        ReflectionHelpers.setField(server, "configTemplate",
                template.replace("gallery.xml</feed><loginrequired>False</loginrequired>", "gallery.xml</feed><loginrequired/>"));
        enterLogin(showSettings(), "demo", "demo");
        awaitRestart();
        assertTrue(Prefs.isAuthorized());
        // The reloaded config keeps gallery's loginrequired as null.
        assertNull(config().getModuleById("gallery").loginrequired);
    }

    @Test
    public void storedLoginIsPostedAtStartAndARefusedRequestLogsInAgainAndIsSentOnceMore() {
        storedLogin();
        host = Host.launch();
        main = host.runUntilShown(MainActivity.class);
        // At start, the splash posts the stored login once.
        assertEquals(1, server.requestCount("xml/service/login.asp"));
        // The server no longer knows the session.
        Prefs.setAccessToken("hast-stale");
        Prefs.setAccessCookie("ASPSESSIONID=hast-stale");

        host.openModule(MEMBERS);
        // The members feed is requested twice: the first request, with the stale session, is
        // refused, and it is sent again after a new login.
        host.runUntil(() -> server.requestCount("xml/feeds/members") == 2);

        // One login at start, plus one after the refusal.
        assertEquals(2, server.requestCount("xml/service/login.asp"));
        // The new session has replaced the stale cookie.
        assertFalse(Prefs.getAccessCookie().contains("hast-stale"));
    }
}
