/*
 * Holds the settings for category requests, used by both the add and the delete request, and is
 * assembled by the nested Builder. From these settings it derives three things: the final URL,
 * with category and token as query parameters; the JSON body, from custom body parameters; and the
 * headers, JSON types plus an optional ApiKey authorization. newBuilder copies the values into a
 * Builder so a call can stamp in the token and build a new instance.
 */
package ch.nth.android.fcm;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CategoryParams implements FcmActionParams {

    public static final String KEY_CATEGORY = "category";
    public static final String KEY_TOKEN = "token";

    private final String mAppServerUrl;
    private final String mAppServerApiKey;
    private final String mRequestMethod;
    private final String mCategory;

    private final Map<String, Object> mCustomBodyParameters;
    /**
     * Shared by reference with the Builder that built this instance, so further addCustom calls on
     * that Builder also change these maps.
     */
    private final Map<String, String> mCustomHeaders;

    private String mToken;
    /**
     * Lazily filled cache of the JSON body; it is not copied by newBuilder, so each rebuilt
     * instance recomputes it.
     */
    private String mPostBody;

    CategoryParams(Builder builder) {
        mAppServerUrl = builder.mAppServerUrl;
        mAppServerApiKey = builder.mAppServerApiKey;
        mRequestMethod = builder.mRequestMethod;
        mCategory = builder.mCategory;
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

    public String getCategory() {
        return mCategory;
    }

    public Map<String, Object> getCustomBodyParameters() {
        return mCustomBodyParameters;
    }

    /**
     * Category is appended before token; for example, a base URL ending in /topics with category
     * news and token abc becomes /topics?category=news&token=abc.
     */
    public String getFinalUrl() {
        Uri.Builder builder = Uri.parse(mAppServerUrl).buildUpon();
        builder.appendQueryParameter(KEY_CATEGORY, mCategory);
        builder.appendQueryParameter(KEY_TOKEN, mToken);
        return builder.build().toString();
    }

    /**
     * After the first call the cached string is returned, even if the shared parameter map has
     * changed since then.
     */
    public String getPostBody() {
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

    /**
     * Defaults are put first and custom headers last, so a custom Accept or Content-Type header
     * replaces the default.
     */
    public Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>(4);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        // A key k yields the header value ApiKey k; without a key, no Authorization header is
        // added by default.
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
        return "CategoryParams{" +
                "mAppServerUrl='" + mAppServerUrl + '\'' +
                ", mAppServerApiKey='" + mAppServerApiKey + '\'' +
                ", mCategory='" + mCategory + '\'' +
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

        public Builder() {
        }

        /**
         * Copies the map references, not their contents, and leaves the cached body behind.
         */
        public Builder(CategoryParams params) {
            mAppServerUrl = params.mAppServerUrl;
            mAppServerApiKey = params.mAppServerApiKey;
            mRequestMethod = params.mRequestMethod;
            mCategory = params.mCategory;
            mCustomBodyParameters = params.mCustomBodyParameters;
            mCustomHeaders = params.mCustomHeaders;
            mToken = params.mToken;
        }

        /**
         * Maps are created only on the first add; with no additions they stay null and getPostBody
         * returns null.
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

        public CategoryParams build() {
            return new CategoryParams(this);
        }

        public Builder setAppServerApiKey(String appServerApiKey) {
            this.mAppServerApiKey = appServerApiKey;
            return this;
        }

        public Builder setAppServerUrl(String appServerUrl) {
            this.mAppServerUrl = appServerUrl;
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
