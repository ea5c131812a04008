package ch.nth.android.apload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.nth.android.apload.common.data.BlogListener;
import ch.nth.android.apload.common.data.PostLoginDataListener;
import ch.nth.android.apload.common.data.blog.BlogRss;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.main.App;
import ch.nth.android.apload.main.AploadProvider;
import ch.nth.android.apload.main.fcm.FcmService;
import ch.nth.android.fcm.FcmApi;
import ch.nth.networking.hauler.Result;
import ch.nth.oknet.OkNet;
import ch.nth.stubs.server.ServerStandIn;

import com.squareup.okhttp.OkExtensionsUtil;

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
        server.stop();
    }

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
        StandIn.await(() -> blog.get() != null || failure.get() != null);
        return blog.get();
    }

    @Test
    public void appBootsWithItsClientAndPrefs() {
        assertTrue(OkExtensionsUtil.getClientOptions(OkNet.with(app).getClientClone()).isFallbackToCacheOnError());
        assertNotNull(Prefs.getLanguage());
    }

    @Test
    public void providerLoadsConfigAndTranslations() {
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
        AtomicInteger refused = new AtomicInteger();
        AtomicInteger submitted = new AtomicInteger();
        PostLoginDataListener listener = new PostLoginDataListener() {
            @Override
            public void onPostDataSubmitted() {
                submitted.incrementAndGet();
            }

            @Override
            public void onPostDataRequestFailure(Exception exception) {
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

        provider.postLoginData(config, "demo", "demo", listener);
        StandIn.await(() -> submitted.get() == 1);
        assertTrue(Prefs.isAuthorized());
        assertTrue(Prefs.getAccessCookie().length() > 0);
        assertTrue(Prefs.getAccessToken().length() > 0);
    }

    @Test
    public void feedLoadedBeforeIsAnsweredFromTheCacheWhenTheServerIsDown() {
        Config config = StandIn.config(provider);
        assertNotNull(loadBlog(config, new AtomicReference<>()));
        server.stop();
        AtomicReference<Exception> failure = new AtomicReference<>();
        BlogRss cached = loadBlog(config, failure);
        assertNotNull(String.valueOf(failure.get()), cached);
        assertEquals(4, cached.getChannel().getItems().size());
    }

    @Test
    public void fcmRegisterPutsTheDeviceTokenOnThePushServer() {
        FcmApi.register();
        // The host's part: Android would run the service that FcmApi started.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FcmService.class, intent).create().startCommand(0, 1);
        StandIn.await(() -> !server.tokens().isEmpty());
        assertEquals(1, server.tokens().size());
    }
}
