/*
 * Holds the settings for the badge lookup request and is assembled by the nested Builder. From
 * these settings it derives three things: the final URL, with the token appended as a query
 * parameter; the JSON body, from any custom body parameters; and the headers, a JSON content type
 * plus an optional ApiKey authorization. newBuilder copies the values back into a Builder, which
 * lets a call set the token and build a new instance.
 */
package ch.nth.android.fcm;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BadgesInfoParams implements FcmActionParams {

    public static final String KEY_TOKEN = "token";

    private final String mAppServerUrl;
    private final String mAppServerApiKey;
    private final String mRequestMethod;

    /**
     * Shared by reference with the Builder that built this instance, so further addCustom calls on
     * that Builder also change these maps.
     */
    private final Map<String, Object> mCustomBodyParameters;
    private final Map<String, String> mCustomHeaders;

    private String mToken;
    /**
     * Lazily filled cache of the JSON body; it is set on the first getPostBody call and is not
     * carried over by newBuilder.
     */
    private String mPostBody;

    BadgesInfoParams(Builder builder) {
        mAppServerUrl = builder.mAppServerUrl;
        mAppServerApiKey = builder.mAppServerApiKey;
        mRequestMethod = builder.mRequestMethod;
        mCustomBodyParameters = builder.mCustomBodyParameters;
        mCustomHeaders = builder.mCustomHeaders;
        mToken = builder.mToken;
    }

    public String getAppServerApiKey() {
        return mAppServerApiKey;
    }

    public String getAppServerUrl() {
        return mAppServerUrl;
    }

    public Map<String, Object> getCustomBodyParameters() {
        return mCustomBodyParameters;
    }

    /**
     * For example, a base URL ending in /badges with token abc becomes /badges?token=abc; any
     * query already in the base URL is kept, and the token is appended after it.
     */
    public String getFinalUrl() {
        Uri.Builder builder = Uri.parse(mAppServerUrl).buildUpon();
        builder.appendQueryParameter(KEY_TOKEN, mToken);
        return builder.build().toString();
    }

    public String getPostBody() {
        // Once computed, the body comes from the cache, so entries added to the shared map
        // afterwards are not reflected.
        if (mPostBody != null) {
            return mPostBody;
        } else if (mCustomBodyParameters == null) {
            return null;
        }

        Map<String, Object> body = new HashMap<>();

        body.putAll(mCustomBodyParameters);

        JSONObject object = new JSONObject(body);

        mPostBody = object.toString();

        return mPostBody;
    }

    public Map<String, String> getRequestHeaders() {
        // Defaults go in first and custom headers last, so a custom header with the same name,
        // such as Content-Type, replaces the default.
        Map<String, String> headers = new HashMap<>(4);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        // A key k yields the header value ApiKey k; with no key set, no Authorization header is
        // sent unless one is added as a custom header.
        if (mAppServerApiKey != null) {
            headers.put(
                    "Authorization",
                    String.format("ApiKey %s", mAppServerApiKey)
            );
        }

        if (mCustomHeaders != null) {
            headers.putAll(mCustomHeaders);
        }

        return headers;
    }

    public String getRequestMethod() {
        return mRequestMethod;
    }

    public String getToken() {
        return mToken;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "BadgesInfoParams{" +
                "mAppServerUrl='" + mAppServerUrl + '\'' +
                ", mAppServerApiKey='" + mAppServerApiKey + '\'' +
                ", mToken='" + mToken + '\'' +
                '}';
    }

    public static class Builder {

        private String mAppServerUrl;
        private String mAppServerApiKey;
        private String mRequestMethod;
        private String mCategory;

        private Map<String, Object> mCustomBodyParameters;
        private Map<String, String> mCustomHeaders;

        private String mToken;
        private int mBadgeValue;

        public Builder() {
        }

        /**
         * Copies the map references, not their contents, and leaves the cached body behind so the
         * new instance recomputes it.
         */
        public Builder(BadgesInfoParams params) {
            mAppServerUrl = params.mAppServerUrl;
            mAppServerApiKey = params.mAppServerApiKey;
            mRequestMethod = params.mRequestMethod;
            mCustomBodyParameters = params.mCustomBodyParameters;
            mCustomHeaders = params.mCustomHeaders;
            mToken = params.mToken;
        }

        /**
         * Maps are created only on the first add, so params built without additions keep null maps
         * and getPostBody returns null.
         */
        private void ensureCustomBodyParameters() {
            if (mCustomBodyParameters == null) {
                mCustomBodyParameters = new HashMap<>(4);
            }
        }

        private void ensureCustomHeaders() {
            if (mCustomHeaders == null) {
                mCustomHeaders = new HashMap<>(4);
            }
        }

        /**
         * A null key is ignored without error; a repeated key overwrites the earlier value.
         */
        public Builder addCustomBodyParameter(String key, Object value) {
            if (key != null) {
                ensureCustomBodyParameters();
                mCustomBodyParameters.put(key, value);
            }
            return this;
        }

        public Builder addCustomHeader(String key, String value) {
            if (key != null) {
                ensureCustomHeaders();
                mCustomHeaders.put(key, value);
            }
            return this;
        }

        public BadgesInfoParams build() {
            return new BadgesInfoParams(this);
        }

        public Builder setAppServerApiKey(String appServerApiKey) {
            this.mAppServerApiKey = appServerApiKey;
            return this;
        }

        public Builder setAppServerUrl(String appServerUrl) {
            this.mAppServerUrl = appServerUrl;
            return this;
        }

        public Builder setBadgeValue(int badgeValue) {
            this.mBadgeValue = badgeValue;
            return this;
        }

        public Builder setCategory(String category) {
            this.mCategory = category;
            return this;
        }

        public Builder setRequestMethod(String method) {
            this.mRequestMethod = method;
            return this;
        }

        /**
         * Package-private, so only code in this package sets the token; the call classes set it
         * from the live Firebase token.
         */
        Builder setToken(String token) {
            this.mToken = token;
            return this;
        }
    }
}
