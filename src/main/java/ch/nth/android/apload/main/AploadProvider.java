/*
 * Serves as the app's single access point to the backend. It first loads a remote Config, then
 * builds URLs from that config's domain and module entries for feeds, translations, uploads,
 * likes, login and push-token calls. The config is kept in mConfig. The blog, event and contact
 * loaders that find it null fetch it through getConfig and then call themselves again, so no feed
 * URL is built before a config exists. A login stores the server's session cookie in mCookie and
 * in Prefs, and later uploads send it as a Cookie header. Most calls run asynchronously through
 * OkNet, Hauler or OkHttp callbacks. getTranslations and the boolean postLoginData overload block
 * the caller, and downloadZip fetches and unpacks an archive on an AsyncTask.
 */
package ch.nth.android.apload.main;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import ch.nth.android.apload.R;
import ch.nth.android.apload.common.data.BlogListener;
import ch.nth.android.apload.common.data.CalendarListener;
import ch.nth.android.apload.common.data.ContactsListener;
import ch.nth.android.apload.common.data.PlistParser;
import ch.nth.android.apload.common.data.PostLoginDataListener;
import ch.nth.android.apload.common.data.RegisterTokenListener;
import ch.nth.android.apload.common.data.ZipDownloadListener;
import ch.nth.android.apload.common.data.article.Article;
import ch.nth.android.apload.common.data.blog.BlogRss;
import ch.nth.android.apload.common.data.calendar.EventRss;
import ch.nth.android.apload.common.data.config.Config;
import ch.nth.android.apload.common.data.config.ConfigItem;
import ch.nth.android.apload.common.data.config.ConfigurationListener;
import ch.nth.android.apload.common.data.config.Post;
import ch.nth.android.apload.common.data.contact.Contacts;
import ch.nth.android.apload.common.data.translations.Translation;
import ch.nth.android.apload.common.data.translations.parser.TranslationsParser;
import ch.nth.android.apload.common.utils.Prefs;
import ch.nth.networking.hauler.AssetsRequest;
import ch.nth.networking.hauler.CacheRequest;
import ch.nth.networking.hauler.Hauler;
import ch.nth.networking.hauler.HaulerLog;
import ch.nth.networking.hauler.HurlRequest;
import ch.nth.networking.hauler.Listener;
import ch.nth.networking.hauler.Result;
import ch.nth.networking.hauler.toolbox.StringBodyWriter;
import ch.nth.networking.hauler.toolbox.StringParser;
import ch.nth.oknet.OkNet;
import ch.nth.oknet.ResponseCallback;
import ch.nth.oknet.parser.DummyParser;
import ch.nth.oknet.parser.SimpleXmlResponseParser;
import ch.nth.oknet.parser.StringResponseParser;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Implements the shared provider interface; the constructor is private, so callers reach the one
 * instance through getInstance.
 */
public class AploadProvider implements ch.nth.android.apload.common.AploadProvider {
    private static final String TAG = AploadProvider.class.getSimpleName();

    /**
     * Charset used both to percent-encode form parameters and as the default body encoding in
     * create.
     */
    private static final String ISO_8859_1 = "ISO-8859-1";

    /**
     * Path relative to the config domain, joined by buildUrl so any path already in the domain is
     * kept in front of it.
     */
    private static final String REGISTRATION_TOKEN_PATH = "xml/service/token.asp";

    /**
     * Bundled translation source that getTranslations reads directly when there is no config or
     * the cache lookup does not succeed.
     */
    public static final String ASSETS_TRANSLATIONS_FILE = "translations.xml";

    /**
     * Created lazily in getInstance under the class lock and never reset here.
     */
    private static AploadProvider sInstance;

    /**
     * Holds the application context, so the long-lived singleton keeps no reference to an Activity
     * passed to getInstance.
     */
    private final Context mContext;

    /**
     * Last configuration set by getConfig or by a retry callback. It is null until the first
     * response, and most request builders read its domain and modules from it.
     */
    private Config mConfig;
    /**
     * Session cookie taken from the last login response's Set-Cookie header, or copied from Prefs
     * by getContacts. Upload and comment requests send it only when it is non-empty.
     */
    private String mCookie;

    /**
     * Listener for the pending zip download. Each downloadZip call overwrites it, and
     * onPostExecute clears it after notifying.
     */
    private ZipDownloadListener mZipDownloadListener;

    /**
     * Stores only the application context; nothing here loads data, so callers must request the
     * config before using the feed methods.
     */
    private AploadProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public Config getConfig() {
        // Null until a config has been received, and also after a response that parsed to null,
        // because getConfig stores the parse result unchecked.
        return mConfig;
    }

    /**
     * Locking on the class makes the null check and the creation atomic, so threads racing on the
     * first call still share one instance; contexts passed on later calls are ignored.
     */
    public static AploadProvider getInstance(Context context) {
        synchronized (AploadProvider.class) {
            if (sInstance == null) {
                sInstance = new AploadProvider(context);
            }
            return sInstance;
        }
    }

    /**
     * True only when OkNet reports a cache file for this exact URL string and that file exists.
     * Callers must therefore check with the same query parameters they will request with.
     */
    private boolean cacheExists(String url) {
        File cachedFile = OkNet.with(mContext).getCachedFile(url);
        return cachedFile != null && cachedFile.exists();
    }

    /**
     * Loads one module's blog feed. With a config it requests the domain plus the feed path with
     * lang, adding hast and the stored cookie for authorised users. Without a config it fetches
     * one and retries. A null configItem does nothing and never calls the listener.
     */
    @Override
    public void getBlog(final boolean allowCached, final BlogListener listener, final ConfigItem configItem) {
        Log.d(TAG, "getBlog() called with: " + "allowCached = [" + allowCached + "], listener = [" + listener + "], configItem = [" + configItem + "]");
        if (configItem != null && mConfig != null) {
            // buildUrl appends the feed as encoded path segments after the domain; lang is added
            // afterwards, so it always ends up as a query parameter.
            final Uri uri = Uri.parse(buildUrl(mConfig.domain, configItem.feed)).buildUpon()
                    .appendQueryParameter("lang", Prefs.getLanguage()).build();
            final Request.Builder requestBuilder = new Request.Builder();

            final Uri newUri;
            // The token is appended before the cache check, so authorised and anonymous responses
            // are looked up as different cached URLs.
            if (Prefs.isAuthorized()) {
                newUri = uri.buildUpon().appendQueryParameter("hast", Prefs.getAccessToken()).build();
                requestBuilder.addHeader("Cookie", Prefs.getAccessCookie());
            } else {
                newUri = uri;
            }

            requestBuilder.url(newUri.toString());

            // FORCE_CACHE is chosen only when the caller allows it and a cached file exists,
            // because OkHttp answers FORCE_CACHE with a 504 when nothing is cached. Every other
            // case forces the network.
            final boolean cacheExists = cacheExists(newUri.toString());
            requestBuilder.cacheControl(allowCached && cacheExists ? CacheControl.FORCE_CACHE : CacheControl.FORCE_NETWORK);

            final Request request = requestBuilder.build();
            final SimpleXmlResponseParser<BlogRss> parser = new SimpleXmlResponseParser<>(BlogRss.class);

            OkNet.with(mContext)
                    .enqueue(request, parser, new ResponseCallback<BlogRss>() {
                        @Override
                        public void onFailure(Request request, Exception e) {
                            if (listener != null) {
                                listener.onBlogFailure(e);
                            }
                        }

                        @Override
                        public void onResponse(Response response, BlogRss parsedData) {
                            // A null parse result is dropped, and neither listener method is
                            // called for it.
                            if (parsedData != null && listener != null) {
                                listener.onBlogAvailable(parsedData);
                            }
                        }
                    });
        } else if (configItem != null) {
            // Retry path: the fetched config is stored and getBlog runs again with allowCached
            // false, so the retried request always goes to the network.
            getConfig(false, new ConfigurationListener() {
                @Override
                public void onConfigurationAvailable(Config config) {
                    mConfig = config;
                    getBlog(false, listener, configItem);
                }

                @Override
                public void onConfigurationFailure(Exception e) {
                    if (listener != null) {
                        listener.onBlogFailure(e);
                    }
                }
            });
        }
    }

    /**
     * Fetches the configuration XML from the URL in the config_url string resource, adding lang
     * and, when authorised, hast. The parsed object replaces mConfig and is then handed to the
     * listener.
     */
    @Override
    public void getConfig(boolean allowCached, final ConfigurationListener listener) {
        final Uri.Builder uriBuilder = Uri.parse(mContext.getString(R.string.config_url))
                .buildUpon()
                .appendQueryParameter("lang", Prefs.getLanguage());
        if (Prefs.isAuthorized()) {
            uriBuilder.appendQueryParameter("hast", Prefs.getAccessToken());
        }
        final Uri uri = uriBuilder.build();
        final Request request = new Request.Builder()
                .url(uri.toString())
                .build();
        final SimpleXmlResponseParser<Config> parser = new SimpleXmlResponseParser<>(Config.class);

        OkNet.with(mContext)
                .enqueue(request, parser, new ResponseCallback<Config>() {
                    @Override
                    public void onFailure(Request request, Exception e) {
                        if (listener != null) {
                            listener.onConfigurationFailure(e);
                        }
                    }

                    @Override
                    public void onResponse(Response response, Config parsedData) {
                        // Stored before the listener runs, so code called from
                        // onConfigurationAvailable already sees the new config through
                        // getConfig().
                        mConfig = parsedData;
                        if (listener != null) {
                            listener.onConfigurationAvailable(parsedData);
                        }
                    }
                });
    }

    /**
     * Blocks the calling thread while Hauler reads. With a config, it tries the cached copy of the
     * language's feed URL together with the bundled asset. If that does not succeed, or there is
     * no config, it reads only the asset, and returns null if that also fails.
     */
    @Override
    public Translation getTranslations() {
        final AssetsRequest request;
        if (mConfig != null) {
            // The language entry is looked up by the current preference language; its feed is a
            // path that buildUrl joins onto the config domain.
            final String translationsUrl = mConfig.getLanguage(Prefs.getLanguage()).getFeed();
            final CacheRequest strongCache = CacheRequest.create(buildUrl(mConfig.domain, translationsUrl));
            final AssetsRequest assets = AssetsRequest.create(mContext, ASSETS_TRANSLATIONS_FILE);

            // Sources are passed to Hauler in this order: the cache entry for the remote URL
            // first, then the bundled file.
            final Result<Translation> result = Hauler.get(new TranslationsParser(), strongCache, assets);
            if (result.isSuccess()) {
                return result.getData();
            }
        }
        request = AssetsRequest.create(mContext, ASSETS_TRANSLATIONS_FILE);

        // Second attempt with the asset alone, so an asset that parses still yields translations
        // when the config or the cached copy is unusable.
        final Result<Translation> result = Hauler.get(new TranslationsParser(), request);

        if (result.isSuccess()) {
            return result.getData();
        }

        return null;
    }

    /**
     * Asynchronous counterpart of getTranslations. The network request, the cached copy and the
     * bundled asset are passed to Hauler in that order, and the network request asks for caching
     * on success under the same URL the CacheRequest uses. Without a config nothing happens and
     * the listener is never called.
     */
    @Override
    public void requestTranslations(Listener<Translation> listener) {
        if (mConfig != null) {
            final String translationsUrl = mConfig.getLanguage(Prefs.getLanguage()).getFeed();

            HaulerLog.setLogLevel(Log.INFO);
            HurlRequest request = new HurlRequest.Builder()
                    .setUrl(buildUrl(mConfig.domain, translationsUrl))
                    .setCacheOnSuccess(true)
                    .build();

            CacheRequest strongCache = CacheRequest.create(buildUrl(mConfig.domain, translationsUrl));
            AssetsRequest assets = AssetsRequest.create(mContext, ASSETS_TRANSLATIONS_FILE);

            // Wraps the caller's listener so that a null listener is tolerated; results are
            // otherwise passed through unchanged.
            Hauler.request(new Listener<Translation>() {
                @Override
                public void onResult(Result<Translation> translationResult) {
                    if (listener != null) {
                        listener.onResult(translationResult);
                    }
                }
            }, new TranslationsParser(), request, strongCache, assets);
        }
    }

    /**
     * Same flow as getBlog, but for the calendar feed: parsed as EventRss and reported through
     * CalendarListener, with the same cache choice and the same config retry.
     */
    @Override
    public void getEvents(boolean allowCached, final CalendarListener listener, final ConfigItem configItem) {
        if (configItem != null && mConfig != null) {
            final Uri uri = Uri.parse(buildUrl(mConfig.domain, configItem.feed)).buildUpon()
                    .appendQueryParameter("lang", Prefs.getLanguage()).build();
            final Request.Builder requestBuilder = new Request.Builder();

            final Uri newUri;
            if (Prefs.isAuthorized()) {
                newUri = uri.buildUpon().appendQueryParameter("hast", Prefs.getAccessToken()).build();
                requestBuilder.addHeader("Cookie", Prefs.getAccessCookie());
            } else {
                newUri = uri;
            }

            requestBuilder.url(newUri.toString());

            final boolean cacheExists = cacheExists(newUri.toString());
            requestBuilder.cacheControl(allowCached && cacheExists ? CacheControl.FORCE_CACHE : CacheControl.FORCE_NETWORK);

            final Request request = requestBuilder.build();
            final SimpleXmlResponseParser<EventRss> parser = new SimpleXmlResponseParser<>(EventRss.class);

            OkNet.with(mContext)
                    .enqueue(request, parser, new ResponseCallback<EventRss>() {
                        @Override
                        public void onFailure(Request request, Exception e) {
                            if (listener != null) {
                                listener.onCalendarFailure(e);
                            }
                        }

                        @Override
                        public void onResponse(Response response, EventRss parsedData) {
                            // As in getBlog, a null parse result reaches neither the success nor
                            // the failure method.
                            if (parsedData != null) {
                                if (listener != null) {
                                    listener.onCalendarAvailable(parsedData);
                                }
                            }
                        }
                    });
        } else if (configItem != null) {
            // Retry after fetching the config, forcing allowCached to false so the second attempt
            // goes to the network.
            getConfig(false, new ConfigurationListener() {
                @Override
                public void onConfigurationAvailable(Config config) {
                    mConfig = config;
                    getEvents(false, listener, configItem);
                }

                @Override
                public void onConfigurationFailure(Exception e) {
                    if (listener != null) {
                        listener.onCalendarFailure(e);
                    }
                }
            });
        }
    }

    /**
     * Loads the contacts feed. Unlike the other feeds, it always sends hast and the stored cookie,
     * whether or not Prefs reports an authorised user, and sets no cache-control directive. A
     * missing config is fetched first, as in getBlog.
     */
    @Override
    public void getContacts(boolean allowCached, final ContactsListener listener, final ConfigItem configItem) {
        if (configItem != null && mConfig != null) {
            final Uri uri = Uri.parse(buildUrl(mConfig.domain, configItem.feed)).buildUpon()
                    .appendQueryParameter("hast", Prefs.getAccessToken())
                    .appendQueryParameter("lang", Prefs.getLanguage())
                    .build();
            final Request.Builder requestBuilder = new Request.Builder();

            requestBuilder.url(uri.toString());
            // Copies the stored cookie into mCookie, so later uploads in this process send it even
            // if no login happened in this process.
            mCookie = Prefs.getAccessCookie();
            requestBuilder.addHeader("Cookie", mCookie);

            final Request request = requestBuilder.build();
            final SimpleXmlResponseParser<Contacts> parser = new SimpleXmlResponseParser<>(Contacts.class);

            OkNet.with(mContext).enqueue(request, parser, new ResponseCallback<Contacts>() {
                @Override
                public void onFailure(Request request, Exception e) {
                    Log.e(TAG, "Exception: " + e);
                    listener.onContactsFailure(e);
                }

                @Override
                public void onResponse(Response response, Contacts parsedData) {
                    // The parse result is passed on as is, including null.
                    listener.onContactsAvailable(parsedData);
                }
            });

        } else if (configItem != null) {
            // Retry after fetching the config; the listener hears about a config failure as a
            // contacts failure.
            getConfig(false, new ConfigurationListener() {
                @Override
                public void onConfigurationAvailable(Config config) {
                    mConfig = config;
                    getContacts(false, listener, configItem);
                }

                @Override
                public void onConfigurationFailure(Exception e) {
                    if (listener != null) {
                        listener.onContactsFailure(e);
                    }
                }
            });
        }
    }

    /**
     * Posts the given fields as an ISO-8859-1 form body to the module's upload URL through Hauler,
     * adding mCookie when one is known. When configItem or mConfig is null nothing is sent and the
     * listener is not called. On success the listener gets the response text with a null Response;
     * on failure it gets a generic exception.
     */
    @Override
    public void postEventSubscribe(ConfigItem configItem, HashMap<String, String> postParams, final ResponseCallback<String> listener) {
        if (configItem != null && mConfig != null) {
            StringBuilder paramsStringBuilder = new StringBuilder();
            // Builds key=value pairs joined by ampersands, in HashMap iteration order. For example
            // {name: "a b"} gives name=a+b, because URLEncoder turns spaces into plus signs.
            for (final Map.Entry<String, String> entry : postParams.entrySet()) {
                try {
                    if (paramsStringBuilder.length() > 0) {
                        paramsStringBuilder.append("&");
                    }
                    paramsStringBuilder.append(URLEncoder.encode(entry.getKey(), ISO_8859_1));
                    paramsStringBuilder.append("=");
                    paramsStringBuilder.append(URLEncoder.encode(entry.getValue(), ISO_8859_1));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "postEventSubscribe: ", e);
                }
            }
            String params = paramsStringBuilder.toString();

            // The upload path comes from the item's own upload entry, joined onto the global
            // config domain.
            String url = buildUrl(mConfig.domain, configItem.getUpload().getUrl());

            HurlRequest.Builder requestBuilder = new HurlRequest.Builder();
            requestBuilder.setUrl(url);
            // The writer encodes the body in ISO-8859-1, the same charset used to percent-encode
            // the pairs.
            requestBuilder.setBodyWriter(new StringBodyWriter(params, ISO_8859_1));
            requestBuilder.setBody(params);

            Log.d(TAG, "postEventSubscribe: " + params);

            if (!TextUtils.isEmpty(mCookie)) {
                requestBuilder.addHeader("Cookie", mCookie);
            }
            HurlRequest request = requestBuilder.build();

            Hauler.request(new Listener<String>() {
                @Override
                public void onResult(Result<String> stringResult) {
                    if (stringResult.isSuccess()) {
                        if (listener != null) {
                            listener.onResponse(null, stringResult.getData());
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(null, new Exception("Subscription failed"));
                        }
                    }
                }
            }, new StringParser(), request);
        }
    }

    /**
     * Posts user, pass and lang as a form to the login module's feed, using a clone of OkNet's
     * client. A successful HTTP response is parsed as a plist. Only when both accessToken and
     * userFullName are non-empty are the cookie, credentials, name and token saved to Prefs. An
     * HTTP error and an empty token or name are both reported as an authorization error with the
     * status code.
     */
    @Override
    public void postLoginData(Config config, final String user, final String pass, final PostLoginDataListener listener) {
        if (config != null) {
            // The config must list a module of type login; its feed is the login path under the
            // config domain.
            final String feed = config.getModuleByType("login").getFeed();
            String loginUrl = buildUrl(config.getDomain(), feed);
            final OkHttpClient client = OkNet.with(mContext).getClientClone();
            RequestBody body = new FormEncodingBuilder()
                    .add("user", user)
                    .add("pass", pass)
                    .add("lang", Prefs.getLanguage())
                    .build();
            final Request request = new Request.Builder()
                    .url(loginUrl)
                    .post(body)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    if (listener != null) {
                        listener.onPostDataRequestFailure(e);
                    }
                }

                @Override
                public void onResponse(Response response) {
                    if (response.isSuccessful()) {
                        final ResponseBody body = response.body();
                        // mCookie is overwritten from Set-Cookie before the plist is checked, so
                        // it changes even when the login is refused; only the Prefs copy waits for
                        // a valid token.
                        AploadProvider.this.mCookie = response.header("Set-Cookie");
                        InputStream in = null;
                        try {
                            in = body.byteStream();
                            PlistParser plistParser = new PlistParser(in);
                            plistParser.parse(in);
                            String accessToken = plistParser.getConfigurationWithDefault("accessToken", "");
                            String userName = plistParser.getConfigurationWithDefault("userFullName", "");
                            // Both values default to an empty string, so a plist missing either
                            // key counts as a refused login rather than an error.
                            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userName)) {
                                Prefs.setAccessCookie(mCookie);
                                Prefs.setUserName(user);
                                Prefs.setUserPassword(pass);
                                Prefs.setUserFullName(userName);
                                Prefs.setAccessToken(accessToken);
                                // Handing the cookie to the WebView CookieManager for the config
                                // domain lets web content there use the same session.
                                CookieManager.getInstance().setCookie(config.getDomain(), mCookie);
                                if (listener != null) {
                                    listener.onPostDataSubmitted();
                                }
                            } else if (listener != null) {
                                // A 2xx response without usable credentials is reported through
                                // the same callback as an HTTP error, with its success code.
                                listener.onPostDataAuthorizationError(response.code());
                            }
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (in != null) {
                                IOUtils.closeQuietly(in);
                            }
                            if (listener != null) {
                                listener.onPostDataRequestFailure(e);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onPostDataAuthorizationError(response.code());
                        }
                    }
                }
            });
        }
    }

    /**
     * Blocking version of the login above. It runs on the calling thread with a new OkHttpClient,
     * so Android forbids calling it on the main thread. It returns true only when the plist has a
     * non-empty accessToken and userFullName and the session has been stored as in the
     * asynchronous version. A null config, a network error, a non-2xx status or a read error all
     * give false.
     */
    public boolean postLoginData(Config config, String user, String pass) {
        if (config != null) {
            final String feed = config.getModuleByType("login").getFeed();
            String loginUrl = buildUrl(config.getDomain(), feed);
            final OkHttpClient client = new OkHttpClient();
            RequestBody body = new FormEncodingBuilder()
                    .add("user", user)
                    .add("pass", pass)
                    .add("lang", Prefs.getLanguage())
                    .build();
            final Request request = new Request.Builder()
                    .url(loginUrl)
                    .post(body)
                    .build();
            Call call = client.newCall(request);
            Response response = null;
            // An IOException leaves response null, which skips the success branch and ends in the
            // final return false.
            try {
                response = call.execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response != null && response.isSuccessful()) {
                boolean loggedIn = false;
                Log.d(TAG, "postLoginData: success !");
                final ResponseBody body2 = response.body();
                // As in the asynchronous login, mCookie takes the new Set-Cookie value before the
                // credentials are validated.
                mCookie = response.header("Set-Cookie");
                Log.d(TAG, "postLoginData: new cookie received");
                InputStream in = null;
                try {
                    in = body2.byteStream();
                    PlistParser plistParser = new PlistParser(in);
                    plistParser.parse(in);
                    String accessToken = plistParser.getConfigurationWithDefault("accessToken", "");
                    String userName = plistParser.getConfigurationWithDefault("userFullName", "");
                    if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userName)) {
                        Prefs.setAccessCookie(mCookie);
                        Prefs.setUserName(user);
                        Prefs.setUserPassword(pass);
                        Prefs.setUserFullName(userName);
                        Prefs.setAccessToken(accessToken);
                        CookieManager.getInstance().setCookie(config.getDomain(), mCookie);
                        loggedIn = true;
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (in != null) {
                        IOUtils.closeQuietly(in);
                    }
                }
                return loggedIn;
            }
        }
        return false;
    }

    /**
     * Uploads one file as multipart form data, with the item id, to the gallery module's upload
     * URL, adding mCookie when set. The listener receives true for a 2xx status and false
     * otherwise. With a null config, itemId or file nothing is sent and the listener is not
     * called.
     */
    @Override
    public void addImage(Config config, String itemId, File newImage, final ResponseCallback<Boolean> listener) {
        if (config != null && itemId != null && newImage != null) {
            // The config must contain a gallery module with an upload entry; its URL is joined
            // onto the config domain.
            final String url = buildUrl(config.getDomain(), config.getModuleByType("gallery").getUpload().getUrl());
            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("id", itemId)
                    .addFormDataPart("file", newImage.getName(), RequestBody.create(MediaType.parse("image"), newImage))
                    .build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url).post(requestBody);
            if (!TextUtils.isEmpty(mCookie)) {
                requestBuilder.addHeader("Cookie", mCookie);
            }
            Request request = requestBuilder.build();

            // DummyParser is used because only the status matters; the boolean passed on is
            // response.isSuccessful().
            OkNet.with(mContext).enqueue(request, new DummyParser(), new ResponseCallback() {
                @Override
                public void onFailure(Request request, Exception e) {
                    listener.onFailure(request, e);
                }

                @Override
                public void onResponse(Response response, Object parsedData) {
                    listener.onResponse(response, response.isSuccessful());
                }
            });
        }
    }

    /**
     * Starts a ZipDownload for the URL. The listener is kept in the shared field and is called on
     * the main thread after the download and unzip finish, whether or not they succeeded.
     */
    @Override
    public void downloadZip(String zipUrl, ZipDownloadListener listener) {
        mZipDownloadListener = listener;
        new ZipDownload().execute(zipUrl);
    }

    /**
     * Posts a comment the same way postEventSubscribe posts a subscription: ISO-8859-1 form body,
     * item upload URL, optional mCookie. Failures are reported as a comment failure. configItem is
     * still checked despite its annotation, and a null config turns the call into a no-op.
     */
    @Override
    public void postNewComment(@NonNull ConfigItem configItem,
                               @NonNull HashMap<String, String> postParams,
                               @Nullable final ResponseCallback<String> listener) {
        if (configItem != null && mConfig != null) {
            StringBuilder paramsStringBuilder = new StringBuilder();
            for (final Map.Entry<String, String> entry : postParams.entrySet()) {
                try {
                    if (paramsStringBuilder.length() > 0) {
                        paramsStringBuilder.append("&");
                    }
                    paramsStringBuilder.append(URLEncoder.encode(entry.getKey(), ISO_8859_1));
                    paramsStringBuilder.append("=");
                    paramsStringBuilder.append(URLEncoder.encode(entry.getValue(), ISO_8859_1));
                } catch (final UnsupportedEncodingException unsupported) {
                    Log.e(TAG, "postNewComment: ", unsupported);
                }
            }
            final String params = paramsStringBuilder.toString();

            // The upload path belongs to the comment module item and is joined onto the config
            // domain.
            final String url = buildUrl(mConfig.domain, configItem.getUpload().getUrl());

            final HurlRequest.Builder requestBuilder = new HurlRequest.Builder();
            requestBuilder.setUrl(url);
            requestBuilder.setBodyWriter(new StringBodyWriter(params, ISO_8859_1));
            requestBuilder.setBody(params);

            Log.d(TAG, "postNewComment: " + params);

            if (!TextUtils.isEmpty(mCookie)) {
                requestBuilder.addHeader("Cookie", mCookie);
            }

            final HurlRequest request = requestBuilder.build();

            Hauler.request(new Listener<String>() {
                @Override
                public void onResult(Result<String> stringResult) {
                    if (stringResult.isSuccess()) {
                        if (listener != null) {
                            listener.onResponse(null, stringResult.getData());
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(null, new Exception("Posting Comment failed"));
                        }
                    }
                }
            }, new StringParser(), request);
        }
    }

    /**
     * Sends a GET to the config's like path with module=gallery, item and img query parameters,
     * without cookie or token. Only status 200 counts as a like; 400, 403, 404 and every other
     * code report false and differ only in the log line. Without a config nothing is sent.
     */
    @Override
    public void postGalleryImageLike(String itemSlug, String slug, final ResponseCallback<Boolean> listener) {
        if (getConfig() != null) {
            final String likeUrl = getConfig().getLikeUrl();

            // appendEncodedPath keeps slashes in likeUrl as path separators, while
            // appendQueryParameter percent-encodes the two slugs.
            String finalUrl = Uri.parse(getConfig().getDomain())
                    .buildUpon()
                    .appendEncodedPath(likeUrl)
                    .appendQueryParameter("module", "gallery")
                    .appendQueryParameter("item", itemSlug)
                    .appendQueryParameter("img", slug)
                    .build()
                    .toString();

            Request request = new Request.Builder()
                    .url(finalUrl)
                    .build();

            OkNet.with(mContext).enqueue(request, new DummyParser(), new ResponseCallback() {
                @Override
                public void onFailure(Request request, Exception e) {
                    Log.d(TAG, "Response on Failure");
                    listener.onFailure(request, e);
                }

                @Override
                public void onResponse(Response response, Object parsedData) {

                    if (response.code() == 200) {
                        listener.onResponse(response, true);
                        Log.d(TAG, "Post like Successful");
                    } else if (response.code() == 400) {
                        Log.d(TAG, "Post like Bad Request");
                        listener.onResponse(response, false);

                    } else if (response.code() == 403) {
                        Log.d(TAG, "Post like Forbidden");
                        listener.onResponse(response, false);

                    } else if (response.code() == 404) {
                        Log.d(TAG, "Post like Not Found");
                        listener.onResponse(response, false);
                    } else {
                        Log.d(TAG, "Code: " + response.code());
                        listener.onResponse(response, false);
                    }


                }
            });
        }
    }

    /**
     * Sends a GET to the given location with the article's module and item ids. The result is only
     * logged, so no caller learns whether the like was counted. A null location or article sends
     * nothing.
     */
    @Override
    public void postArticleLiked(String location, Article article) {
        if (location != null && article != null) {
            String finalUrl = Uri.parse(location)
                    .buildUpon()
                    .appendQueryParameter("module", article.getModuleId())
                    .appendQueryParameter("item", article.getItemGuid())
                    .build()
                    .toString();

            Request request = new Request.Builder()
                    .url(finalUrl)
                    .build();

            OkNet.with(mContext).enqueue(request, new DummyParser(), new ResponseCallback() {
                @Override
                public void onFailure(Request request, Exception e) {
                    Log.d(TAG, "Article like failed", e);
                }

                @Override
                public void onResponse(Response response, Object parsedData) {
                    Log.d(TAG, "Article like code: " + response.code());
                }
            });
        }
    }

    /**
     * Registers a push token and device id for the Android platform under the fixed token path,
     * adding hast and the cookie when authorised. On status 200 the listener gets the response
     * body; on any other status it gets the text Request error. With no config it is told at once
     * that there is no URL.
     */
    @Override
    public void registerToken(Config config, String token, String deviceId, final RegisterTokenListener listener) {
        if (config != null) {
            final Uri uri = Uri.parse(buildUrl(config.getDomain(), REGISTRATION_TOKEN_PATH)).buildUpon()
                    .appendQueryParameter("TOKEN", token)
                    .appendQueryParameter("DEVICE_ID", deviceId)
                    .appendQueryParameter("PLATFORM", "android").build();
            final Request.Builder requestBuilder = new Request.Builder();

            final Uri newUri;
            if (Prefs.isAuthorized()) {
                newUri = uri.buildUpon().appendQueryParameter("hast", Prefs.getAccessToken()).build();
                requestBuilder.addHeader("Cookie", Prefs.getAccessCookie());
            } else {
                newUri = uri;
            }

            requestBuilder.url(newUri.toString());
            final Request request = requestBuilder.build();

            // StringResponseParser yields the body text, which becomes the result for a 200
            // response.
            OkNet.with(mContext).enqueue(request, new StringResponseParser(), new ResponseCallback<String>() {
                @Override
                public void onFailure(Request request, Exception e) {
                    // A failure is passed on only when it carries an exception; otherwise the
                    // listener hears nothing.
                    if (e != null) {
                        listener.onRegisterTokenFailure(e);
                    }
                }

                @Override
                public void onResponse(Response response, String parsedData) {

                    listener.onRegisterTokenResult(response.code() == 200 ? parsedData : "Request error");
                }
            });
        } else {
            listener.onRegisterTokenResult("No registration token url");
        }
    }

    /**
     * Builds a multipart form from typed fields and posts it to the create URL of the module whose
     * id is among the fields. string and select values become text parts. An image value may be a
     * path, a File, or an ArrayList of either, and each becomes a JPEG file part. Without a config
     * it returns at once and never calls the listener.
     */
    @Override
    public void postBlogItem(Set<Post.ExtendedField<Object>> postParams, final ResponseCallback<Boolean> listener) {
        if (mConfig == null) {
            return;
        }

        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        String id = null;
        // Postparams is a Set, so the order of parts follows its iteration order; each field is
        // examined against every type check in turn.
        for (final Post.ExtendedField<Object> postParam : postParams) {
            final Object value = postParam.getValue();

            if (postParam.getType().equalsIgnoreCase("string")) {
                // create is this class's helper, so text parts are ISO-8859-1 bytes; with a null
                // content type the part declares no type.
                multipartBuilder.addFormDataPart(postParam.getKey(), null, create(null, String.valueOf(value)));
            }

            if (postParam.getType().equalsIgnoreCase("select")) {
                multipartBuilder.addFormDataPart(postParam.getKey(), null, create(null, String.valueOf(value)));
            }

            if (postParam.getType().equalsIgnoreCase("image")) {
                File image;

                if (value instanceof ArrayList) {
                    ArrayList<?> array = (ArrayList<?>) value;

                    // Items that are neither a String nor a File are skipped; the rest each become
                    // a separate part under the same field name.
                    for (final Object item : array) {
                        image = null;

                        if (item instanceof String) {
                            image = new File(String.valueOf(item));
                        } else if (item instanceof File) {
                            image = (File) item;
                        }

                        if (image != null) {
                            multipartBuilder.addFormDataPart(postParam.getKey(), image.getName(), RequestBody
                                    .create(MediaType.parse("image/jpeg"), image));
                        }
                    }
                } else {
                    image = null;

                    if (value instanceof String) {
                        image = new File(String.valueOf(value));
                    } else if (value instanceof File) {
                        image = (File) value;
                    }

                    if (image != null) {
                        multipartBuilder.addFormDataPart(postParam.getKey(), image.getName(), RequestBody
                                .create(MediaType.parse("image/jpeg"), image));
                    } else {
                        // A single value that is not a String or File skips the rest of this
                        // field, including the id check below.
                        continue;
                    }
                }
            }

            // Checked by key regardless of type, so a field keyed id is added here in addition to
            // any type branch it matched, and its value selects the module.
            if (postParam.getKey().equalsIgnoreCase("id")) {
                multipartBuilder.addFormDataPart(postParam.getKey(), null, create(null, String.valueOf(value)));
                id = String.valueOf(value);
            }
        }

        // String.valueOf on a null value gives the text null, which is not empty, so only a
        // missing id field or an empty value fails here.
        if (TextUtils.isEmpty(id)) {
            listener.onFailure(null, new Exception("No module ID"));
            return;
        }

        String url = null;
        try {
            // An exception while finding the module or its create entry is ignored and leaves url
            // null, which the check below turns into a listener failure.
            final ConfigItem module = mConfig.getModuleById(id);

            final Uri.Builder builder = Uri.parse(mConfig.getDomain()).buildUpon()
                    .appendEncodedPath(module.getCreate().getUrl());

            if (Prefs.isAuthorized()) {
                builder.appendQueryParameter("hast", Prefs.getAccessToken());
            }

            // hast is added only for authorised users, as in the feed requests.
            final Uri uri = builder.build();
            url = uri.toString();
        } catch (Exception ignored) {

        }
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "Url is empty");
            listener.onFailure(null, new Exception("No create url for module " + id));
            return;
        }

        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url).post(multipartBuilder.build());
        // Unlike addImage and the form posts, the cookie is sent here only when Prefs also reports
        // an authorised user.
        if (!TextUtils.isEmpty(mCookie) && Prefs.isAuthorized()) {
            requestBuilder.addHeader("Cookie", mCookie);
        }
        final Request request = requestBuilder.build();

        OkNet.with(mContext).enqueue(request, new DummyParser(), new ResponseCallback() {
            @Override
            public void onFailure(Request request, Exception e) {
                listener.onFailure(request, e);
            }

            @Override
            public void onResponse(Response response, Object parsedData) {
                // Only the status is reported: true for any 2xx code, false for everything else.
                listener.onResponse(response, response.isSuccessful());
            }
        });
    }

    /**
     * Joins domain and path with appendEncodedPath, so the path is used as already encoded and
     * gets a slash separator; for example, domain path /app plus feed rss/blog gives
     * /app/rss/blog. A null domain makes Uri.parse throw NullPointerException, which is logged and
     * turned into an empty string.
     */
    private String buildUrl(String domain, String feed) {
        Log.d(TAG, "buildUrl() called with: " + "domainUrl = [" + domain + "], path = [" + feed + "]");
        try {
            return Uri.parse(domain).buildUpon().appendEncodedPath(feed).build().toString();
        } catch (final NullPointerException e) {
            Log.e(TAG, "buildUrl: No domain provided!", e);
            return "";
        }
    }

    /**
     * Downloads the archive to zip.zip in the app's files directory, unpacks it into the unzipped
     * folder there, and then notifies mZipDownloadListener on the main thread. The streams are
     * fields so the error handler can close whichever one was opened.
     */
    private class ZipDownload extends AsyncTask<String, Void, Void> {

        /**
         * The leading slash lets the name be appended straight to the files directory path;
         * doInBackground strips it when building the File.
         */
        public static final String ZIP_FILENAME = "/zip.zip";
        /**
         * The slashes on both sides let the name be concatenated to the files directory and still
         * end in a separator before entry names.
         */
        public static final String UNZIPPED_FOLDER_NAME = "/unzipped/";
        private BufferedInputStream in;
        private OutputStream out;

        /**
         * Extracts every entry of the archive under location, creating folders as needed and
         * overwriting existing files. Any exception stops extraction, keeps the entries already
         * written, and is only logged.
         */
        private void unzip(String zipFile, String location) {
            ZipInputStream zipInputStream = null;
            BufferedOutputStream bufferedOutputStream = null;

            try {
                FileInputStream fileInputStream = new FileInputStream(zipFile);
                zipInputStream = new ZipInputStream(fileInputStream);
                ZipEntry zipEntry = null;
                createDirs(location);
                // The canonical path gets a trailing separator, so a sibling folder whose name
                // only begins with the same text does not pass the prefix test.
                final String locationPath = new File(location).getCanonicalPath() + File.separator;
                // getNextEntry returns null after the last entry, which ends the loop; an empty
                // archive just leaves the created folder.
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    Log.d(TAG, "Unzipping " + zipEntry.getName() + " at " + location);
                    // skip entries that would end up outside the target folder
                    if (!new File(location, zipEntry.getName()).getCanonicalPath().startsWith(locationPath)) {
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        createDirs(location + zipEntry.getName());
                    } else {
                        // Creates the parent folders for files whose directory entry is missing
                        // from the archive or comes after them.
                        new File(location, zipEntry.getName()).getParentFile().mkdirs();
                        FileOutputStream fileOutputStream = new FileOutputStream(location + "/" + zipEntry.getName());
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        IOUtils.copy(zipInputStream, bufferedOutputStream);
                        // closeEntry moves past the current entry, but the zip stream stays open
                        // for the next getNextEntry call.
                        zipInputStream.closeEntry();
                        bufferedOutputStream.close();
                        fileOutputStream.close();
                    }
                }
                zipInputStream.close();
                Log.d(TAG, "unzip: complete " + location);
            } catch (Exception e) {
                Log.e(TAG, "unzip: exception", e);

                if (zipInputStream != null) {
                    IOUtils.closeQuietly(zipInputStream);
                }
                if (bufferedOutputStream != null) {
                    IOUtils.closeQuietly(bufferedOutputStream);
                }
            }

        }

        /**
         * mkdirs also creates missing parents. An existing directory is left unchanged, and a
         * failed mkdirs is not reported.
         */
        public void createDirs(String dir) {
            File f = new File(dir);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }

        /**
         * Uses only params[0]. Connect and read each time out after 5 seconds (5 * 1000 ms). Any
         * failure, including a timeout, is logged, the open streams are closed, and null is
         * returned, so onPostExecute still runs.
         */
        @Override
        protected Void doInBackground(String... params) {
            Log.d(TAG, "doInBackground() called with: " + "params = [" + params + "]");
            try {
                final URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(5 * 1000);
                connection.setReadTimeout(5 * 1000);
                connection.setDoInput(true);
                connection.connect();

                in = new BufferedInputStream(connection.getInputStream());
                // Always writes to the same file, so each download replaces the previous archive.
                final File zipFile = new File(mContext.getFilesDir(), ZIP_FILENAME.substring(1));
                out = new BufferedOutputStream(new FileOutputStream(zipFile));
                IOUtils.copy(in, out);
                out.flush();
                out.close();
                in.close();
                // Unzipping starts only after the archive has been flushed and closed, so the zip
                // reader sees the complete file.
                unzip(mContext.getFilesDir() + ZIP_FILENAME, mContext.getFilesDir() + UNZIPPED_FOLDER_NAME);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: Exception", e);

                if (in != null) {
                    IOUtils.closeQuietly(in);
                }
                if (out != null) {
                    IOUtils.closeQuietly(out);
                }
            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground. The listener is called without any success
         * flag and then cleared, so each stored listener is notified at most once.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (mZipDownloadListener != null) {
                mZipDownloadListener.onDownloadedZipAvailable();
                mZipDownloadListener = null;
            }
        }

    }

    /**
     * Encodes text into a request body with ISO-8859-1 as the default instead of OkHttp's UTF-8. A
     * content type without a charset gets charset=iso-8859-1 appended, and a null type produces an
     * untyped body. For example, text/plain becomes text/plain; charset=iso-8859-1, and an é is
     * written as one byte rather than two.
     */
    public static RequestBody create(final MediaType contentType, final String content) {
        Charset charset = Charset.forName(ISO_8859_1);
        MediaType newMediaType = contentType;
        if (newMediaType != null) {
            charset = newMediaType.charset();
            if (charset == null) {
                charset = Charset.forName(ISO_8859_1);
                newMediaType = MediaType.parse(newMediaType + "; charset=iso-8859-1");
            }
        }
        byte[] bytes = content.getBytes(charset);
        return RequestBody.create(newMediaType, bytes);
    }
}
