/*
 * Runs OkHttp requests asynchronously on a shared client, turns each response into a typed result
 * with a ResponseParser, and posts the outcome to an optional ResponseCallback on the main looper.
 * with() lazily creates the single instance. Its constructor builds a default client through
 * OkUtils unless setClient has already stored one. The enqueue overloads pick either the shared
 * client or a clone with different options, then wrap the callback in a per-call CallbackProxy.
 * That proxy parses the response and posts one success or failure. Cache lookups and every clone
 * read the same static client, so setClient affects all of them.
 */
package ch.nth.oknet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ch.nth.oknet.parser.ResponseParser;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkExtensionsUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkHttpClientOptions;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

public final class OkNet {

    private static OkNet sInstance;
    /**
     * Volatile so a client swapped in by setClient on one thread is seen by enqueue, cache lookups
     * and clone methods running on others.
     */
    private static volatile OkHttpClient sClient;
    /**
     * Bound to the main looper, so every ResponseCallback method runs on the UI thread whatever
     * thread OkHttp called back on.
     */
    private final Handler mHandler;

    private OkNet(Context context) {
        mHandler = new Handler(Looper.getMainLooper());

        // A client stored by setClient before the first with() is kept, and the default client
        // with its disk cache is never built.
        if (sClient == null) {
            sClient = OkUtils.createDefaultClient(context);
        }
    }

    /**
     * Later calls on an existing instance pick up the new client; calls already enqueued stay on
     * the client that created them.
     */
    public static void setClient(OkHttpClient client) {
        synchronized (OkNet.class) {
            if (client == null) {
                throw new IllegalArgumentException("client == null");
            }
            sClient = client;
        }
    }

    /**
     * Only the context of the first call is used, to locate the default cache directory; contexts
     * passed later are ignored.
     */
    public static OkNet with(Context context) {
        if (sInstance == null) {
            synchronized (OkNet.class) {
                if (sInstance == null) {
                    sInstance = new OkNet(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Uses the given client as is, skipping the shared client and the options comparison of the
     * other overloads.
     */
    public <T> Call enqueue(@NonNull OkHttpClient client, @NonNull Request request,
                            @NonNull ResponseParser<T> parser, @Nullable ResponseCallback<T> callback) {
        Call call = client.newCall(request);
        call.enqueue(new CallbackProxy<>(parser, callback));

        return call;
    }

    /**
     * Without a callback the response is still parsed, but the result and any failure are dropped.
     */
    public <T> Call enqueue(@NonNull Request request, @NonNull ResponseParser<T> parser) {
        return enqueue(request, parser, null);
    }

    public <T> Call enqueue(@NonNull Request request, @NonNull ResponseParser<T> parser,
                            @Nullable ResponseCallback<T> callback) {
        return enqueue(request, parser, callback, null);
    }

    public <T> Call enqueue(@NonNull Request request, @NonNull ResponseParser<T> parser,
                            @Nullable ResponseCallback<T> callback, @Nullable OkHttpClientOptions clientOptions) {
        // A clone is made only when options are given and differ from the shared client's. Passing
        // the shared client's current options, or null, reuses the shared client.
        OkHttpClient client = clientOptions != null
                && !clientOptions.equals(OkExtensionsUtil.getClientOptions(sClient))
                ? getClientClone(clientOptions) : sClient;
        Call call = client.newCall(request);
        call.enqueue(new CallbackProxy<>(parser, callback));

        return call;
    }

    public File getCachedFile(Request request) {
        if (request != null) {
            return getCachedFile(request.urlString());
        }

        return null;
    }

    /**
     * Returns null when the shared client has no cache, for example when OkUtils failed to create
     * the default cache.
     */
    public File getCachedFile(String urlString) {
        File file;
        Cache cache = sClient.getCache();

        if (cache != null) {
            file = OkExtensionsUtil.getCachedFile(cache, urlString);
        } else {
            file = null;
        }

        return file;
    }

    public OkHttpClient getClientClone() {
        return OkExtensionsUtil.clone(sClient);
    }

    public OkHttpClient getClientClone(@Nullable OkHttpClientOptions options) {
        OkHttpClient client = OkExtensionsUtil.clone(sClient);
        // With null options this is a plain clone of the shared client.
        if (options != null) {
            OkExtensionsUtil.setClientOptions(client, options);
        }

        return client;
    }

    public OkHttpClient getDownloadClient() {
        // Starts from the shared client's options and overrides only the callback policy, so
        // settings such as cache fallback carry over.
        return getClientClone(OkExtensionsUtil.getClientOptions(sClient).newBuilder()
                .callbackPolicy(OkHttpClientOptions.CALLBACK_NORMAL)
                .build());
    }

    public OkHttpClient getImagesClient() {
        return getClientClone(OkExtensionsUtil.getClientOptions(sClient).newBuilder()
                .callbackPolicy(OkHttpClientOptions.CALLBACK_NORMAL)
                .build());
    }

    /**
     * Inner rather than static so the posted runnables can use the outer mHandler. A new proxy is
     * created for every call, so its flags never span requests.
     */
    class CallbackProxy<T> implements Callback {
        private final ResponseParser<T> mResponseParser;
        private final ResponseCallback mCallback;

        /**
         * Set on OkHttp's callback thread before anything is posted. The posted runnables read
         * only the final fields and the captured values.
         */
        private boolean mFailureNotified;
        private boolean mSuccessNotified;

        public CallbackProxy(ResponseParser<T> responseParser, ResponseCallback callback) {
            mResponseParser = responseParser;
            mCallback = callback;
        }

        /**
         * The first notification wins: a failure arriving after a success or after an earlier
         * failure is dropped. The flag is set even when there is no callback.
         */
        private void notifyFailure(final Request request, final Exception e) {
            if (mFailureNotified || mSuccessNotified) {
                return;
            }
            mFailureNotified = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onFailure(request, e);
                    }
                }
            });
        }

        @Override
        public void onFailure(Request request, IOException e) {
            notifyFailure(request, e);
        }

        @Override
        public void onResponse(final Response response) {
            // Parsing happens here, before anything is posted, so a slow parser holds OkHttp's
            // callback thread rather than the main thread.
            try {
                final T data = mResponseParser.parseNetworkResponse(response);

                if (data != null) {
                    // Setting the flag before posting keeps the catch below from also queuing a
                    // failure for this response.
                    mSuccessNotified = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) {
                                mCallback.onResponse(response, data);
                            }
                        }
                    });
                } else {
                    // A parser returning null, as both parsers do for a missing body, is reported
                    // as an IOException.
                    notifyFailure(response.request(), new IOException("unable to parse input"));
                }
            } catch (Exception e) {
                // Any exception from the parser, runtime ones included, is reported against the
                // response's request rather than thrown back into OkHttp.
                notifyFailure(response.request(), e);
            }
        }
    }

}
