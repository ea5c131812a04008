/*
 * Robolectric tests for WebActivity and its WebFragment: the URL the WebView loads, and how the
 * fragment's WebViewClient routes the links a page hands it. openPage launches WebActivity with a
 * web bundle built from a Config. click feeds the client a WebResourceRequest, so each routing
 * case can be checked through its return value and through the intent or navigation it causes. The
 * login tests call StandIn.login before opening the page and count login requests on the server.
 * This shows the screen logs in once more and appends the access token only when that login
 * succeeds.
 */
package ch.nth.android.apload.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.nth.android.apload.StandIn;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.pdf.AploadPdfActivity;
import ch.nth.android.apload.common.pdf.AploadPdfExtras;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.common.utils.Utils;
import ch.nth.android.apload.common.web.WebActivity;
import ch.nth.android.apload.common.web.WebAploadClient;
import ch.nth.android.apload.common.web.WebFragment;
import ch.nth.android.apload.main.App;
import ch.nth.stubs.server.ServerStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    private ServerStandIn server;
    private App app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        StandIn.awaitBackgroundWork();
        server.stop();
    }

    /**
     * Builds the intent from the app's default web bundle with only the page URL and the title
     * Info set. setup() takes the activity through create, start and resume, so the first page
     * load has been issued by the time this returns.
     */
    private WebActivity openPage(Config config, String url) {
        Intent intent = WebActivity.getLaunchIntent(app, config,
                Utils.getDefaultWebBundleBuilder(config).setUri(url).setTitle("Info").build());
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /** What a page's link hands the client on Android 7 and later. */
    private static boolean click(WebViewClient client, WebView view, String url, boolean redirect) {
        return client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return !redirect; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void pageLoadsWithLanguageAndItsLinksAreRouted() {
        String base = server.baseUrl();
        WebActivity activity = openPage(StandIn.config(app.getProvider()), base + "pages/info.html");
        WebView webView = activity.findViewById(R.id.web_view);
        // The loaded URL carries the current language as lang, for example pages/info.html?lang=de
        // when Prefs holds de.
        assertEquals(base + "pages/info.html?lang=" + Prefs.getLanguage(), shadowOf(webView).getLastLoadedUrl());

        List<String> navigated = new ArrayList<>();
        WebFragment fragment = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Each in-app navigation is recorded as module/guid, so the link inapp/news/n1 below
        // becomes news/n1.
        fragment.setNavigationController((module, guid) -> navigated.add(module + "/" + guid));
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(click(client, webView, base + "inapp/news/n1", false));
        assertEquals(List.of("news/n1"), navigated);

        // A PDF link is handled by starting AploadPdfActivity with the full URL as its extra,
        // instead of loading it in the WebView.
        assertTrue(click(client, webView, base + "media/guide.pdf", false));
        Intent pdf = shadowOf(app).getNextStartedActivity();
        assertEquals(AploadPdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(base + "media/guide.pdf", pdf.getStringExtra(AploadPdfExtras.EXTRA_URL));

        // Another page on the server's own domain opens in a new WebActivity.
        assertTrue(click(client, webView, base + "pages/other.html", false));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // A redirect, here to another host, returns false, so the WebView follows it in place.
        assertFalse(click(client, webView, "http://intern.example.org/next.html", true));

        // Web, mail and phone links each leave the app through ACTION_VIEW, with the link
        // unchanged as the intent's data.
        for (String external : new String[] {"https://www.example.com/", "mailto:info@example.org", "tel:+41311234567"}) {
            assertTrue(click(client, webView, external, false));
            Intent out = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(external, out.getDataString());
        }

        // A client made without a bundle knows no domain of the app: an in-app link goes to the browser.
        WebAploadClient bare = new WebAploadClient(activity);
        // Both forms of shouldOverrideUrlLoading are tried, the request form and the older String
        // form. Each starts its own activity, which is why two intents are read below.
        assertTrue(click(bare, webView, base + "inapp/news/n1", false));
        assertTrue(bare.shouldOverrideUrlLoading(webView, base + "inapp/news/n1"));
        assertEquals(base + "inapp/news/n1", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(base + "inapp/news/n1", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void loggedInUserIsLoggedInAgainAndThePageGetsTheToken() {
        Config config = StandIn.config(app.getProvider());
        // This leaves a stored login in Prefs. The count taken right after it is the baseline, so
        // the assertion below counts only the login the web screen makes.
        StandIn.login(app.getProvider(), config, "demo", "demo");
        int logins = server.requestCount("xml/service/login.asp");

        WebView webView = openPage(config, server.baseUrl() + "pages/info.html").findViewById(R.id.web_view);
        // The page load waits for that login to return, so the test polls for a loaded URL instead
        // of reading it at once.
        StandIn.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(logins + 1, server.requestCount("xml/service/login.asp"));
        // The token follows the language as hast, with the value Prefs holds after the new login.
        assertEquals(server.baseUrl() + "pages/info.html?lang=" + Prefs.getLanguage() + "&hast=" + Prefs.getAccessToken(),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageLoadsWithoutTheTokenWhenTheLoginAgainIsRejected() {
        Config config = StandIn.config(app.getProvider());
        StandIn.login(app.getProvider(), config, "demo", "demo");
        // Changing the stored password makes the repeated login fail against the demo account.
        Prefs.setUserPassword("changed");

        WebView webView = openPage(config, server.baseUrl() + "pages/info.html").findViewById(R.id.web_view);
        StandIn.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The page still loads, only without the hast parameter.
        assertEquals(server.baseUrl() + "pages/info.html?lang=" + Prefs.getLanguage(), shadowOf(webView).getLastLoadedUrl());
    }
}
