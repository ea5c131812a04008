// Stand-in for the maker's networking library ch.nth.networking.hauler (not to be had); only the
// members this app calls.
package ch.nth.networking.hauler;

import android.text.TextUtils;
import android.util.Log;

import ch.nth.networking.hauler.toolbox.StringBodyWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request over HttpURLConnection. Only a 2xx answer counts as success; its body goes to
 * the parser.
 */
public class HurlRequest extends Request {

    private static final int CONNECT_TIMEOUT_MILLIS = 15 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 30 * 1000;

    private final String mUrl;
    private final String mRequestMethod;
    private final Map<String, String> mHeaders;
    private final String mBody;
    private final StringBodyWriter mBodyWriter;
    private final boolean mCacheOnSuccess;
    private final boolean mCacheFallback;

    private HurlRequest(Builder builder) {
        mUrl = builder.mUrl;
        mHeaders = Collections.unmodifiableMap(new LinkedHashMap<>(builder.mHeaders));
        mBody = builder.mBody;
        mBodyWriter = builder.mBodyWriter;
        mCacheOnSuccess = builder.mCacheOnSuccess;
        mCacheFallback = builder.mCacheFallback;
        // Without a method a request with a body is a POST, one without a GET.
        if (!TextUtils.isEmpty(builder.mRequestMethod)) {
            mRequestMethod = builder.mRequestMethod.toUpperCase();
        } else {
            mRequestMethod = (mBody != null || mBodyWriter != null) ? "POST" : "GET";
        }
    }

    @Override
    <T> T perform(Parser<T> parser, RequestInfo info) throws Exception {
        try {
            byte[] body = load((HurlRequestInfo) info);
            T data = parser.parse(new ByteArrayInputStream(body));
            if (mCacheOnSuccess) {
                HurlCache.put(mUrl, body);
            }
            return data;
        } catch (Exception e) {
            if (mCacheFallback) {
                byte[] cached = HurlCache.get(mUrl);
                if (cached != null) {
                    HaulerLog.log(Log.INFO, this + " failed (" + e + "), using the cached body", null);
                    return parser.parse(new ByteArrayInputStream(cached));
                }
            }
            throw e;
        }
    }

    private byte[] load(HurlRequestInfo info) throws IOException {
        HaulerLog.log(Log.DEBUG, "-> " + this, null);
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // The library keeps its own cache (HurlCache).
            connection.setUseCaches(false);
            connection.setRequestMethod(mRequestMethod);
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            byte[] output = getBodyBytes();
            if (output != null) {
                if ("GET".equals(mRequestMethod) || "HEAD".equals(mRequestMethod)) {
                    // HttpURLConnection would turn a GET with a body into a POST.
                    HaulerLog.log(Log.DEBUG, "body of " + this + " not sent", null);
                } else {
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(output.length);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(output);
                    } finally {
                        out.close();
                    }
                }
            }

            int code = connection.getResponseCode();
            info.mResponseCode = code;
            HaulerLog.log(Log.DEBUG, "<- " + code + " " + this, null);
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + mRequestMethod + " " + mUrl);
            }

            InputStream in = connection.getInputStream();
            try {
                return HurlCache.readFully(in);
            } finally {
                HurlCache.closeQuietly(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body writer wins over a plain body, which is sent as UTF-8.
     */
    private byte[] getBodyBytes() throws IOException {
        if (mBodyWriter != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mBodyWriter.write(out);
            return out.toByteArray();
        }
        if (mBody != null) {
            return mBody.getBytes(Charset.forName("UTF-8"));
        }
        return null;
    }

    @Override
    RequestInfo newInfo() {
        return new HurlRequestInfo(this);
    }

    @Override
    public String toString() {
        return "HurlRequest{" + mRequestMethod + ' ' + mUrl + '}';
    }

    public static class Builder {

        private String mUrl;
        private String mRequestMethod;
        private final Map<String, String> mHeaders = new LinkedHashMap<>();
        private String mBody;
        private StringBodyWriter mBodyWriter;
        private boolean mCacheOnSuccess;
        private boolean mCacheFallback;

        public Builder() {
        }

        /**
         * Null keys and values are ignored.
         */
        public Builder addHeader(String name, String value) {
            if (name != null && value != null) {
                mHeaders.put(name, value);
            }
            return this;
        }

        public Builder addHeaders(Map<String, String> headers) {
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    addHeader(header.getKey(), header.getValue());
                }
            }
            return this;
        }

        public HurlRequest build() {
            if (TextUtils.isEmpty(mUrl)) {
                throw new IllegalArgumentException("HurlRequest needs a url");
            }
            return new HurlRequest(this);
        }

        /**
         * The request body, sent as UTF-8 unless a body writer is set. Null sends no body.
         */
        public Builder setBody(String body) {
            mBody = body;
            return this;
        }

        public Builder setBodyWriter(StringBodyWriter bodyWriter) {
            mBodyWriter = bodyWriter;
            return this;
        }

        /**
         * When the network fails, use the body that HurlCache holds for the URL.
         */
        public Builder setCacheFallback(boolean cacheFallback) {
            mCacheFallback = cacheFallback;
            return this;
        }

        /**
         * Store the body of a successful answer in HurlCache.
         */
        public Builder setCacheOnSuccess(boolean cacheOnSuccess) {
            mCacheOnSuccess = cacheOnSuccess;
            return this;
        }

        /**
         * Defaults to POST when a body is set, else GET.
         */
        public Builder setRequestMethod(String requestMethod) {
            mRequestMethod = requestMethod;
            return this;
        }

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }
    }
}
