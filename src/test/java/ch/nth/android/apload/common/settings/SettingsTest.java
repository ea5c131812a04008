package ch.nth.android.apload.common.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import ch.nth.android.apload.R;
import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.common.data.BlogListener;
import ch.nth.android.apload.common.data.PostLoginDataListener;
import ch.nth.android.apload.common.data.blog.BlogRss;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigurationListener;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.main.App;
import ch.nth.android.apload.main.AploadProvider;
import ch.nth.android.apload.main.fcm.FcmService;
import ch.nth.android.fcm.FcmApi;
import ch.nth.stubs.server.PushServer;
import ch.nth.stubs.server.ServerStandIn;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings (jobs 25, 26, 8) through SettingsFragment and the server stand-in. The fragment sits in
 * a test host that plays MainActivity's part; a restart of the screen is checked on the intent.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ServerStandIn server;
    private App app;
    private AploadProvider provider;
    private Config config;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
        provider = app.getProvider();
        Prefs.setLanguage("de");
        config = loadConfig();
        // The device is registered on the push server, as the splash does.
        FcmApi.register();
        runStartedServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Config loadConfig() {
        AtomicReference<Config> loaded = new AtomicReference<>();
        provider.getConfig(false, new ConfigurationListener() {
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
        return loaded.get();
    }

    private void login(String user, String pass) {
        AtomicReference<Boolean> done = new AtomicReference<>();
        provider.postLoginData(config, user, pass, new PostLoginDataListener() {
            @Override
            public void onPostDataSubmitted() {
                done.set(true);
            }

            @Override
            public void onPostDataRequestFailure(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onPostDataAuthorizationError(int code) {
                throw new AssertionError(code);
            }
        });
        StandIn.await(() -> done.get() != null);
    }

    /** The host's part: runs each service the app started, one after the other, as Android would. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<FcmService> service = Robolectric.buildService(FcmService.class, intent);
            service.create().startCommand(0, 1);
            StandIn.await(() -> shadowOf(service.get()).isStoppedBySelf());
        }
    }

    private PushServer.Token pushToken() {
        return server.tokens().values().iterator().next();
    }

    private View showSettings() {
        Intent intent = new Intent(app, SettingsHostActivity.class).putExtra("extra_config", config);
        SettingsHostActivity activity = Robolectric.buildActivity(SettingsHostActivity.class, intent).setup().get();
        return activity.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private Intent awaitRestart() {
        AtomicReference<Intent> restarted = new AtomicReference<>();
        StandIn.await(() -> {
            restarted.set(shadowOf(app).getNextStartedActivity());
            return restarted.get() != null;
        });
        return restarted.get();
    }

    private void enterLogin(View settings, String user, String pass) {
        ((TextInputLayout) settings.findViewById(R.id.settings_username)).getEditText().setText(user);
        ((TextInputLayout) settings.findViewById(R.id.settings_password)).getEditText().setText(pass);
        settings.findViewById(R.id.settings_login_button).performClick();
    }

    private static List<String> tags(ViewGroup container) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            tags.add(String.valueOf(container.getChildAt(i).getTag()));
        }
        return tags;
    }

    @Test
    public void choosingEnglishLoadsItsTranslationsTellsThePushServerAndRestartsWithTheEnglishConfig() {
        View settings = showSettings();
        ViewGroup languages = settings.findViewById(R.id.settings_languages_container);
        assertEquals(List.of("de", "en"), tags(languages));

        languages.findViewWithTag("en").performClick();
        Intent restart = awaitRestart();
        runStartedServices();

        assertEquals("en", Prefs.getLanguage());
        assertEquals("Languages", provider.getTranslations().get("settings.headerTitle.languages"));
        assertEquals("News", ((Config) restart.getSerializableExtra("extra_config")).getModuleById("news").getTitle());
        assertEquals(SettingsHostActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("en", pushToken().lang);
    }

    @Test
    public void switchingOffTheGalleryDeletesItsCategoryOnThePushServerAndInPrefs() {
        assertTrue(pushToken().categories.contains("gallery"));
        View gallery = showSettings().findViewWithTag("gallery");

        gallery.performClick();
        runStartedServices();

        assertFalse(Prefs.getPushCategories().contains("gallery"));
        assertFalse(pushToken().categories.contains("gallery"));
    }

    @Test
    public void pushSwitchesAreForBlogGalleryAndCalendarModulesAndLoginOnlyOnesWhenLoggedIn() {
        assertEquals(List.of("news", "gallery", "calendar"),
                tags(showSettings().findViewById(R.id.settings_notifications_container)));
        login("demo", "demo");
        assertEquals(List.of("news", "gallery", "calendar", "members"),
                tags(showSettings().findViewById(R.id.settings_notifications_container)));
    }

    @Test
    public void loginStoresTheUserSubscribesLoginOnlyModulesAndRestartsTheScreen() {
        enterLogin(showSettings(), "demo", "demo");
        Intent restart = awaitRestart();
        runStartedServices();

        assertTrue(Prefs.isAuthorized());
        assertEquals("demo", Prefs.getUsername());
        assertTrue(Prefs.getAccessCookie().startsWith("ASPSESSIONID="));
        assertTrue(Prefs.getPushCategories().contains("members"));
        assertTrue(pushToken().categories.contains("members"));
        assertEquals("true", pushToken().properties.get("logged_users"));
        assertNotNull(restart.getSerializableExtra("extra_config"));
        assertFalse(restart.getBooleanExtra("extra_should_open_menu", true));
    }

    @Test
    public void wrongPasswordShowsTheErrorDialogAndStoresNothing() {
        enterLogin(showSettings(), "demo", "wrong");
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(provider.getTranslations().get("settings.loginFailed.authorizationFailed"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(Prefs.isAuthorized());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsPosted() {
        View settings = showSettings();
        enterLogin(settings, "", "");

        assertNotNull(((TextInputLayout) settings.findViewById(R.id.settings_username)).getError());
        assertNotNull(((TextInputLayout) settings.findViewById(R.id.settings_password)).getError());
        assertEquals(0, server.requestCount("xml/service/login.asp"));
    }

    @Test
    public void confirmedLogoutClearsLoginAndCookiesAndRenewsThePushRegistration() {
        login("demo", "demo");
        FcmApi.register();
        runStartedServices();
        assertEquals("true", pushToken().properties.get("logged_users"));
        View settings = showSettings();
        settings.findViewById(R.id.settings_login_button).performClick();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent restart = awaitRestart();
        runStartedServices();

        assertFalse(Prefs.isAuthorized());
        assertNull(CookieManager.getInstance().getCookie(config.getDomain()));
        assertEquals("false", pushToken().properties.get("logged_users"));
        assertNotNull(restart);
    }

    @Test
    public void refusedRequestLogsInAgainWithTheStoredLoginAndIsSentOnceMore() {
        // A stored login whose session the server no longer knows.
        Prefs.setUserName("demo");
        Prefs.setUserPassword("demo");
        Prefs.setAccessToken("hast-stale");
        Prefs.setAccessCookie("ASPSESSIONID=hast-stale");

        AtomicReference<BlogRss> members = new AtomicReference<>();
        provider.getBlog(false, new BlogListener() {
            @Override
            public void onBlogAvailable(BlogRss rss) {
                members.set(rss);
            }

            @Override
            public void onBlogFailure(Exception e) {
                throw new AssertionError(e);
            }
        }, config.getModuleById("members"));
        StandIn.await(() -> members.get() != null);

        assertEquals(1, server.requestCount("xml/service/login.asp"));
        assertEquals(2, server.requestCount("xml/feeds/members"));
        assertFalse(Prefs.getAccessCookie().contains("hast-stale"));
    }
}
