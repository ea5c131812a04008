/*
 * Tests the app's provider, networking and push registration under Robolectric, against a test
 * server that setUp starts and tearDown stops for each test. Each test starts an asynchronous
 * provider call, collects the listener callbacks in atomic holders, counters or lists, and waits
 * on a condition over them before asserting. newProvider clears the provider singleton through
 * reflection, so a test can see a provider with no config. Tests that stop the server partway
 * check the cache and failure paths.
 */
package ch.nth.android.apload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.nth.android.apload.common.data.BlogListener;
import ch.nth.android.apload.common.data.CalendarListener;
import ch.nth.android.apload.common.data.ContactsListener;
import ch.nth.android.apload.common.data.PostLoginDataListener;
import ch.nth.android.apload.common.data.RegisterTokenListener;
import ch.nth.android.apload.common.data.blog.BlogRss;
import ch.nth.android.apload.common.data.calendar.EventRss;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.Post;
import ch.nth.android.apload.common.data.contact.Contacts;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.main.App;
import ch.nth.android.apload.main.AploadProvider;
import ch.nth.android.apload.main.fcm.FcmRegistrationResult;
import ch.nth.android.apload.main.fcm.FcmService;
import ch.nth.android.fcm.FcmApi;
import ch.nth.networking.hauler.Result;
import ch.nth.oknet.OkNet;
import ch.nth.oknet.ResponseCallback;
import ch.nth.stubs.server.ServerStandIn;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkExtensionsUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /**
     * Reassigned when a test restarts the server, so tearDown always stops the latest instance.
     */
    private ServerStandIn server;
    private App app;
    private AploadProvider provider;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
        provider = app.getProvider();
    }

    @After
    public void tearDown() {
        // Background work is awaited before the server stops, so a call still in flight is not cut
        // off and does not report into the next test.
        StandIn.awaitBackgroundWork();
        server.stop();
    }

    /**
     * Asks for the "news" module's blog without forcing a reload and returns the feed, or null
     * when the listener reported a failure instead; the exception goes into the caller's holder.
     */
    private BlogRss loadBlog(Config config, AtomicReference<Exception> failure) {
        AtomicReference<BlogRss> blog = new AtomicReference<>();
        provider.getBlog(false, new BlogListener() {
            @Override
            public void onBlogAvailable(BlogRss rss) {
                blog.set(rss);
            }

            @Override
            public void onBlogFailure(Exception e) {
                failure.set(e);
            }
        }, config.getModuleById("news"));
        // Returns once either callback has fired; waiting on the feed alone would never end after
        // a failure.
        StandIn.await(() -> blog.get() != null || failure.get() != null);
        return blog.get();
    }

    /** The provider of a new process: no config loaded yet. */
    private AploadProvider newProvider() throws Exception {
        // Clearing the static instance lets the next getProvider call build a new provider; the
        // field is also reassigned so loadBlog and the later steps use that provider.
        Field instance = AploadProvider.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return provider = app.getProvider();
    }

    @Test
    public void appBootsWithItsClientAndPrefs() {
        // The cache fallback asserted here is what
        // feedLoadedBeforeIsAnsweredFromTheCacheWhenTheServerIsDown depends on.
        assertTrue(OkExtensionsUtil.getClientOptions(OkNet.with(app).getClientClone()).isFallbackToCacheOnError());
        assertNotNull(Prefs.getLanguage());
    }

    @Test
    public void providerLoadsConfigAndTranslations() {
        // The config's domain is the server's base URL, so every feed the config names is fetched
        // from this server.
        Config config = StandIn.config(provider);
        assertEquals(server.baseUrl(), config.getDomain());
        assertNotNull(config.getModuleByType("calendar"));

        AtomicReference<Result<Translation>> result = new AtomicReference<>();
        provider.requestTranslations(result::set);
        StandIn.await(() -> result.get() != null);
        assertTrue(result.get().isSuccess());
        assertEquals("Sprachen", result.get().getData().get("settings.headerTitle.languages"));
    }

    @Test
    public void blogFeedLoads() {
        BlogRss blog = loadBlog(StandIn.config(provider), new AtomicReference<>());
        assertEquals(4, blog.getChannel().getItems().size());
    }

    @Test
    public void loginStoresTokenAndCookieAndWrongPasswordIsRefused() {
        Config config = StandIn.config(provider);
        // refused keeps the last refusal code, with 0 meaning none yet, so the waits can tell the
        // first refusal (any code) from the second (200).
        AtomicInteger refused = new AtomicInteger();
        AtomicInteger submitted = new AtomicInteger();
        PostLoginDataListener listener = new PostLoginDataListener() {
            @Override
            public void onPostDataSubmitted() {
                submitted.incrementAndGet();
            }

            @Override
            public void onPostDataRequestFailure(Exception exception) {
                // None of the three logins should end in a request failure; a refusal goes to the
                // authorization callback instead.
                throw new AssertionError(exception);
            }

            @Override
            public void onPostDataAuthorizationError(int responseCode) {
                refused.set(responseCode);
            }
        };
        provider.postLoginData(config, "demo", "wrong", listener);
        StandIn.await(() -> refused.get() != 0);
        assertTrue(!Prefs.isAuthorized());

        // a 2xx answer without an access token (here the config's) is refused as well
        ConfigItem login = config.getModuleByType("login");
        String feed = login.getFeed();
        login.setFeed("config.xml");
        // The blocking overload also reports the tokenless 2xx answer as a failed login, returning
        // false.
        assertFalse(provider.postLoginData(config, "demo", "demo"));
        provider.postLoginData(config, "demo", "demo", listener);
        StandIn.await(() -> refused.get() == 200);
        assertTrue(!Prefs.isAuthorized());
        // Restoring the feed makes the third login hit the real login endpoint.
        login.setFeed(feed);

        provider.postLoginData(config, "demo", "demo", listener);
        // Exactly one success is expected; the two earlier attempts never call
        // onPostDataSubmitted.
        StandIn.await(() -> submitted.get() == 1);
        assertTrue(Prefs.isAuthorized());
        assertTrue(Prefs.getAccessCookie().length() > 0);
        assertTrue(Prefs.getAccessToken().length() > 0);
    }

    @Test
    public void feedLoadedBeforeIsAnsweredFromTheCacheWhenTheServerIsDown() {
        Config config = StandIn.config(provider);
        assertNotNull(loadBlog(config, new AtomicReference<>()));
        // With the server down, the second load can only be answered from the response cached by
        // the first.
        server.stop();
        AtomicReference<Exception> failure = new AtomicReference<>();
        BlogRss cached = loadBlog(config, failure);
        // The failure, if any, is the assertion message, so a null feed shows why it failed.
        assertNotNull(String.valueOf(failure.get()), cached);
        assertEquals(4, cached.getChannel().getItems().size());
    }

    @Test
    public void feedListenersHearWhenTheConfigOrTheFeedFails() throws Exception {
        // The fresh provider has no config, and with the server down it cannot load one, so each
        // of the three feed requests fails at the config step.
        newProvider();
        server.stop();
        List<Exception> failures = new ArrayList<>();
        ConfigItem contact = new ConfigItem("contact", "contact", "Kontakte", "contact.png");
        ContactsListener contacts = new ContactsListener() {
            @Override
            public void onContactsAvailable(Contacts c) {
            }

            @Override
            public void onContactsFailure(Exception e) {
                failures.add(e);
            }
        };
        provider.getContacts(false, contacts, contact);
        provider.getBlog(false, new BlogListener() {
            @Override
            public void onBlogAvailable(BlogRss blog) {
            }

            @Override
            public void onBlogFailure(Exception e) {
                failures.add(e);
            }
        }, contact);
        provider.getEvents(false, new CalendarListener() {
            @Override
            public void onCalendarAvailable(EventRss events) {
            }

            @Override
            public void onCalendarFailure(Exception e) {
                failures.add(e);
            }
        }, contact);
        // One failure per listener: contacts, blog and events.
        StandIn.await(() -> failures.size() == 3);

        // config loaded, the contacts feed fails
        server = StandIn.start();
        Config config = StandIn.config(provider);
        server.stop();
        // The config is now loaded, so only the contacts feed request fails, raising the count
        // from 3 to 4.
        provider.getContacts(false, contacts, config.getModuleById("contact"));
        StandIn.await(() -> failures.size() == 4);
    }

    @Test
    public void postsGoWhereTheConfigSays() throws Exception {
        Config config = StandIn.config(provider);
        // a new entry for a module the config does not have fails
        AtomicReference<Exception> failure = new AtomicReference<>();
        Post.Field id = new Post.Field();
        id.setKey("id");
        id.setType("hidden");
        // An entry whose id names a module missing from the config fails before postBlogItem
        // returns, which is why the assertion below needs no wait.
        provider.postBlogItem(Collections.singleton(new Post.ExtendedField<Object>(id, "unknown")), new ResponseCallback<Boolean>() {
            @Override
            public void onFailure(Request request, Exception e) {
                failure.set(e);
            }

            @Override
            public void onResponse(Response response, Boolean success) {
            }
        });
        assertNotNull(failure.get());

        // a like URL of several segments keeps its slashes
        config.likeUrl = "xml/service/like.asp";
        AtomicReference<Response> like = new AtomicReference<>();
        provider.postGalleryImageLike("gal-1", "img-1", new ResponseCallback<Boolean>() {
            @Override
            public void onFailure(Request request, Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(Response response, Boolean liked) {
                like.set(response);
            }
        });
        StandIn.await(() -> like.get() != null);
        assertEquals(server.baseUrl() + "xml/service/like.asp?module=gallery&item=gal-1&img=img-1",
                like.get().request().urlString());

        // the token goes to the given config's domain before the provider has a config
        AtomicReference<String> registered = new AtomicReference<>();
        // Called on a provider with no config, the registration must take its domain from the
        // config passed in; the server then maps "token-1" to "device-1".
        newProvider().registerToken(config, "token-1", "device-1", new RegisterTokenListener() {
            @Override
            public void onRegisterTokenResult(String response) {
                registered.set(response);
            }

            @Override
            public void onRegisterTokenFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        StandIn.await(() -> registered.get() != null);
        assertEquals("device-1", server.cmsTokens().get("token-1"));
    }

    @Test
    public void aRetriedRequestGivesItsFirstConnectionBack() throws Exception {
        OkHttpClient client = OkNet.with(app).getClientClone();
        // A pool of its own (at most 5 idle connections, kept for 60000 ms) makes the count below
        // reflect only this call.
        client.setConnectionPool(new ConnectionPool(5, 60000));
        // logged out, the members feed answers 401 and the app's interceptor sends it again
        Response response = client.newCall(new Request.Builder().url(server.baseUrl() + "xml/feeds/members.xml").build()).execute();
        response.body().close();
        assertEquals(401, response.code());
        // A count of 1 after the 401 and its retry shows the retry left no second connection
        // behind in the pool.
        assertEquals(1, client.getConnectionPool().getConnectionCount());
    }

    @Test
    public void fcmRegisterPutsTheDeviceTokenOnThePushServer() {
        RegistrationResults results = new RegistrationResults();
        // The subscriber is registered before the registration starts, so the result event cannot
        // be posted before anyone listens.
        EventBus.getDefault().register(results);
        FcmApi.register();
        // The host's part: Android would run the service that FcmApi started.
        Intent intent = shadowOf(app).getNextStartedService();
        // Creating the service and calling startCommand with flags 0 and start id 1 runs its work
        // as the system would.
        Robolectric.buildService(FcmService.class, intent).create().startCommand(0, 1);
        StandIn.await(() -> !server.tokens().isEmpty());
        // Exactly one token is expected from one registration.
        assertEquals(1, server.tokens().size());
        // The service ends by handing its result on. Stopping the server before that would cut
        // the answer, and the service's retry would hand its result to the next test's screens.
        StandIn.await(() -> results.result != null);
        // Unregistered before the assertion, so the subscriber does not outlive the test even when
        // it fails.
        EventBus.getDefault().unregister(results);
        assertTrue(results.result.isSuccessful());
    }

    /** Hears the push registration's result, as the app's screens do. */
    public static class RegistrationResults {
        /**
         * Volatile, so a result written by the thread that posts the event is seen by the test
         * thread that waits on it.
         */
        volatile FcmRegistrationResult result;

        /**
         * EventBus calls subscriber methods named onEvent whose parameter type matches the posted
         * event.
         */
        public void onEvent(FcmRegistrationResult result) {
            this.result = result;
        }
    }
}
