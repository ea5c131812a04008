/*
 * Builds the default client OkNet uses and resolves a response body's charset for the parsers.
 * createDefaultClient first makes a directory under the app cache dir, then opens a 10 MiB cache
 * there. It sets options that fall back to the cache on error. If the cache cannot be created, the
 * client is still returned, just without a cache.
 */
package ch.nth.oknet;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkExtensionsUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkHttpClientOptions;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.nio.charset.Charset;

public class OkUtils {

    public static final String TAG = "OkUtils";

    private static final String OKNET_CACHE = "oknet_cache";

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    public static final int DEFAULT_CACHE_SIZE = 10 * 1024 * 1024;

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    static File createDefaultCacheDir(Context context) {
        // Uses the application context so the directory does not depend on which component's
        // context was passed.
        File cache = new File(context.getApplicationContext().getCacheDir(), OKNET_CACHE);

        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }

        return cache;
    }

    static OkHttpClient createDefaultClient(Context context) {
        Cache cache = null;

        // A failure here is only logged; the client is built without a cache, and
        // OkNet.getCachedFile then returns null.
        try {
            cache = new Cache(createDefaultCacheDir(context), DEFAULT_CACHE_SIZE);
        } catch (Exception e) {
            Log.e(TAG, "error while creating default OkHttp cache", e);
        }

        OkHttpClient client = new OkHttpClient();
        OkExtensionsUtil.setClientOptions(client, new OkHttpClientOptions.Builder()
                .fallbackToCacheOnError(true)
                .build());

        if (cache != null) {
            client.setCache(cache);
        }

        return client;
    }

    @NonNull
    public static Charset getCharset(ResponseBody body) {
        MediaType contentType = body.contentType();

        if (contentType != null) {
            Charset charset = contentType.charset();
            return charset != null ? charset : UTF_8;
        } else {
            return UTF_8;
        }
    }

}
