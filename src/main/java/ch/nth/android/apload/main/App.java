/*
 * Sets up process-wide services once at startup: it tracks foreground state through a lifecycle
 * handler, builds the shared OkHttp client with a disk cache and two interceptors, then prepares
 * the HTTP cache helper, preferences, the push messaging API and the file downloader. Each request
 * passes the logging interceptor first and then the retry interceptor. On a failed response, the
 * retry interceptor may log in again and then re-sends the request once with the cookie stored in
 * Prefs. isAppInForeground is a static flag that the lifecycle callbacks flip and other classes
 * read.
 */
package ch.nth.android.apload.main;

import android.content.Context;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import ch.nth.android.apload.R;
import ch.nth.android.apload.common.AploadApp;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.android.apload.main.fcm.FcmService;
import ch.nth.android.fcm.FcmApi;
import ch.nth.networking.hauler.HurlCache;
import ch.nth.oknet.OkNet;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.liulishuo.filedownloader.FileDownloader;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkExtensionsUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkHttpClientOptions;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.Arrays;

/**
 * Acts as the AploadApp that other classes use to get the analytics tracker and the data provider,
 * and receives foreground and background events from AppLifecycleHandler.
 */
public class App extends MultiDexApplication implements AploadApp,
        AppLifecycleHandler.LifeCycleDelegate {

    private static final String TAG = "App";
    public static final String SHARED_PREFERENCES = "apload_shared_preferences";
    /**
     * Written only by the two lifecycle callbacks below; MainActivity reads it to decide whether
     * to ask for badge info.
     */
    public static boolean isAppInForeground = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files and needs the base context that the super call has just
        // attached.
        MultiDex.install(this);
    }

    @Override
    public FirebaseAnalytics getAnalyticsTracker() {
        // Created on the first call and reused after that; collection is switched off when the
        // ga_disabled resource flag is true.
        if(mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(!(getResources().getBoolean(R.bool.ga_disabled)));
        }
        return mFirebaseAnalytics;
    }

    @Override
    public AploadProvider getProvider() {
        // Not kept in a field; each call asks AploadProvider.getInstance, so the interceptors look
        // the provider up on every failed request.
        return AploadProvider.getInstance(this);
    }

    @Override
    public void onAppBackgrounded() {
        isAppInForeground = false;
    }

    @Override
    public void onAppForegrounded() {
        isAppInForeground = true;
    }

    private void registerLifecycleHandler(AppLifecycleHandler appLifecycleHandler) {
        registerActivityLifecycleCallbacks(appLifecycleHandler);
        registerComponentCallbacks(appLifecycleHandler);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the rest of the setup so that foreground tracking covers every
        // activity started after this.
        registerLifecycleHandler(new AppLifecycleHandler(this));

        //initialize the cache directory to a path in the cache directory
        final long cacheSize = 42 * 1024 * 1024;
        // The HTTP cache lives in a subfolder of the app cache dir; 42 * 1024 * 1024 gives a size
        // limit of 44,040,192 bytes.
        File cacheDir= new File(getCacheDir(), "apload_cache");
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }

        // The only option set is fallbackToCacheOnError; it is attached to the client below
        // through OkExtensionsUtil.
        OkHttpClientOptions options = new OkHttpClientOptions.Builder()
                .fallbackToCacheOnError(true)
                .build();

        final OkHttpClient client = new OkHttpClient();
        // Limits the client to HTTP/1.1, so HTTP/2 is never negotiated.
        client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        OkExtensionsUtil.setClientOptions(client, options);
        client.setCache(new Cache(cacheDir, cacheSize));
        // Application interceptors run in the order they are added, so the logging interceptor
        // wraps the retry one: its timing includes any re-send, and it logs only the final
        // response.
        client.interceptors().add(new LoggingInterceptor());
        client.interceptors().add(new RetryInterceptor());

        OkNet.setClient(client);

        HurlCache.setup(this);

        // The retry interceptor reads the login state and the cookie from Prefs, so Prefs must be
        // set up before requests go through the client.
        Prefs.setup(this, SHARED_PREFERENCES);

        FcmApi.setFcmServiceClass(FcmService.class);
        FcmApi.setAppServerInfo(getString(R.string.gcm_app_server_base_url),
                getString(R.string.gcm_app_server_api_key));

        FileDownloader.init(this);
    }

    /**
     * On a non-2xx response, closes the body, logs in again if the user is authorized, and
     * re-sends the request once with the stored access cookie; the second response is returned
     * whatever its status.
     */
    class RetryInterceptor implements Interceptor {

        int tryCount = 0;

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            if(!response.isSuccessful()) {
                // the first response's connection goes back to the pool before the login and the resend
                response.body().close();
                Log.d(TAG, "Request is not successful - " + tryCount);
                if(Prefs.isAuthorized()) {
                    Log.d(TAG, "executing login!");
                    // The cookie is read only after this call, so if the login stores a new cookie
                    // before it returns, the re-send carries that cookie.
                    getProvider().postLoginData(getProvider().getConfig(), Prefs.getUsername(), Prefs.getUserPassword());
                }

                String cookie = Prefs.getAccessCookie();
                // append new cookies
                Request newRequest = request.newBuilder()
                        .removeHeader("Cookie")
                        .addHeader("Cookie", cookie)
                        .build();
                // removeHeader runs before addHeader, so the re-sent request carries exactly one
                // Cookie header.
                response = chain.proceed(newRequest);
            }
            Log.d(TAG, "intercept : successful response for : " + request.url());
            return response;
        }

    }

    /**
     * For a 401 or 403, remembers the failed request and logs in again if the user is authorized,
     * then returns a copy of the remembered request for OkHttp to send again.
     */
    class AploadAuthenticator implements Authenticator {

        private Request mRequest;

        @Override
        public Request authenticate(Proxy proxy, Response response) throws IOException {
            if(response.code() == 401 || response.code() == 403) {
                Log.d(TAG, "Session expired! is UI Thread : " + (Looper.myLooper() == Looper.getMainLooper()));
                // Kept in a field, so a later call with any other code rebuilds the request saved
                // by the last 401 or 403.
                mRequest = response.request();

                // login
                if (Prefs.isAuthorized()) {
                    getProvider().postLoginData(getProvider().getConfig(), Prefs.getUsername(), Prefs.getUserPassword());
                }
            }
            return mRequest.newBuilder().build();
        }

        @Override
        public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
            // Returning null tells OkHttp not to answer proxy authentication challenges.
            return null;
        }
    }

    class LoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            // The body is printed through its toString and not read, so the body stream stays
            // intact for sending.
            Log.d(TAG, String.format("Sending request %s on %s%n%s  body : \n %s",
                    request.url(), chain.connection(), request.headers(), request.body()));

            Response response = chain.proceed(request);

            // Dividing (t2 - t1) by 1e6 turns nanoseconds into milliseconds; for example,
            // 12,500,000 ns is logged as 12.5ms.
            long t2 = System.nanoTime();
            Log.d(TAG, String.format("Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));
            Log.d(TAG, "response code is : " + response.code());

            return response;
        }
    }
}
