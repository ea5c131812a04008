package com.squareup.okhttp;

import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class OkExtensionsUtil {

    private static final Map<OkHttpClient, OkHttpClientOptions> sClientOptions =
            Collections.synchronizedMap(new WeakHashMap<OkHttpClient, OkHttpClientOptions>());

    private OkExtensionsUtil() {
    }

    /**
     * The fork's OkHttpClient.setClientOptions: the options of this client. With
     * fallbackToCacheOnError a request that fails on the network is answered from the cache.
     */
    public static void setClientOptions(OkHttpClient client, OkHttpClientOptions options) {
        sClientOptions.put(client, options);
        List<Interceptor> interceptors = client.interceptors();
        for (Iterator<Interceptor> it = interceptors.iterator(); it.hasNext(); ) {
            if (it.next() instanceof CacheFallbackInterceptor) {
                it.remove();
            }
        }
        interceptors.add(0, new CacheFallbackInterceptor(client));
    }

    /**
     * The fork's OkHttpClient.getClientOptions: never null, the default options when none were
     * set.
     */
    public static OkHttpClientOptions getClientOptions(OkHttpClient client) {
        OkHttpClientOptions options = sClientOptions.get(client);
        return options != null ? options : OkHttpClientOptions.defaultOptions();
    }

    /**
     * The fork's OkHttpClient.clone: a copy that keeps the client's options.
     */
    public static OkHttpClient clone(OkHttpClient client) {
        OkHttpClient clone = client.clone();
        setClientOptions(clone, getClientOptions(client));
        return clone;
    }

    /**
     * The fork's Cache.getCachedFile: the file that holds the cached body of the url (it exists
     * only when the url is cached).
     */
    public static File getCachedFile(Cache cache, String url) {
        return new File(cache.getDirectory(), Util.md5Hex(url) + ".1");
    }

    /**
     * Answers a request that fails on the network from the cache, when the client's options ask
     * for it; the response then carries CACHE_FALLBACK_HEADER.
     */
    static final class CacheFallbackInterceptor implements Interceptor {
        private final OkHttpClient mClient;

        CacheFallbackInterceptor(OkHttpClient client) {
            mClient = client;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                if (!getClientOptions(mClient).isFallbackToCacheOnError() || mClient.getCache() == null) {
                    throw e;
                }
                Response cached = chain.proceed(request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build());
                if (!cached.isSuccessful()) {
                    closeBody(cached);
                    throw e;
                }
                return cached.newBuilder()
                        .header(CACHE_FALLBACK_HEADER, CACHE_FALLBACK_HEADER_VALUE)
                        .build();
            }
        }
    }

    static void closeBody(Response response) {
        if (response == null) return;

        try {
            response.body().close();
        } catch (IOException ignored) {
        }
    }

    public static final String CACHE_FALLBACK_HEADER = "X-Nth-Cache-Fallback";
    public static final String CACHE_FALLBACK_HEADER_VALUE = "true";

    /**
     * Drains the body to its end before closing it. Read or close failures are swallowed, so this
     * never throws.
     */
    static void consumeBody(Response response) {
        if (response == null) return;

        InputStream inputStream = null;
        try {
            inputStream = response.body().byteStream();
            // Read and discard the whole body
            final byte[] tmpBuffer = new byte[4096];
            while (inputStream.read(tmpBuffer) != -1) {
            }
        } catch (Exception ignored) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Null on either side counts as a difference. Otherwise the responses match if they share the
     * same fallback header value, a non-empty equal ETag, or a non-empty equal Last-Modified,
     * checked in that order.
     */
    static boolean responsesDiffer(Response r1, Response r2) {
        if (r1 == null || r2 == null) return true;
        if (r1 == r2) return false;

        // Let's do some heuristics
        {
            String c1 = r1.headers().get(CACHE_FALLBACK_HEADER);
            String c2 = r2.headers().get(CACHE_FALLBACK_HEADER);
            if (c1 != null && c1.equals(c2)) {
                return false;
            }
        }
        {
            String c1 = r1.headers().get("ETag");
            String c2 = r2.headers().get("ETag");
            if (c1 != null && c1.length() > 0 && c1.equals(c2)) {
                return false;
            }
        }
        {
            String c1 = r1.headers().get("Last-Modified");
            String c2 = r2.headers().get("Last-Modified");
            if (c1 != null && c1.length() > 0 && c1.equals(c2)) {
                return false;
            }
        }

        return true;
    }
}
