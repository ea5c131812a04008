/*
 * Holds the settings for one change-language request to the app server and turns them into what an
 * HTTP call needs. getFinalUrl puts the language and token into the query string,
 * getRequestHeaders assembles the headers, and getPostBody serialises any custom body parameters
 * to JSON. Instances come from the nested Builder, and newBuilder loads an existing instance back
 * into a Builder so a caller can derive a changed copy, for example one with the token filled in.
 */
package ch.nth.android.fcm;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangeLanguageParams implements FcmActionParams {
    private final String mAppServerUrl;
    private final String mAppServerApiKey;
    private final String mRequestMethod;
    private final String mLanguage;

    /**
     * Taken by reference from the Builder, so the built object and any Builder made from it
     * through newBuilder hold the same map objects; null when no custom entry was ever added.
     */
    private final Map<String, Object> mCustomBodyParameters;
    private final Map<String, String> mCustomHeaders;

    /**
     * Filled lazily by getPostBody and then returned as is on later calls.
     */
    private String mPostBody;

    private String mToken;

    public static final String KEY_TOKEN = "token";
    public static final String KEY_LANGUAGE = "lang";

    ChangeLanguageParams(Builder builder) {
        mAppServerUrl = builder.mAppServerUrl;
        mAppServerApiKey = builder.mAppServerApiKey;
        mRequestMethod = builder.mRequestMethod;
        mLanguage = builder.mLanguage;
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

    public String getFinalUrl() {
        Uri.Builder builder = Uri.parse(mAppServerUrl).buildUpon();
        builder.appendQueryParameter(KEY_LANGUAGE, mLanguage);
        builder.appendQueryParameter(KEY_TOKEN, mToken);
        return builder.build().toString();
    }

    public String getLanguage() {
        return mLanguage;
    }

    /**
     * The body holds only the custom parameters, since language and token travel in the URL. It is
     * null when no custom parameter was added, and otherwise the map is copied into a fresh
     * HashMap, wrapped in a JSONObject and cached.
     */
    public String getPostBody() {
        if (mPostBody != null) {
            return mPostBody;
        }

        if (mCustomBodyParameters == null) {
            return null;
        }

        final Map<String, Object> postParams = new HashMap<>();
        postParams.putAll(mCustomBodyParameters);
        mPostBody = new JSONObject(postParams).toString();
        return mPostBody;
    }

    public Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>(4);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        // Authorization is only sent when a key is set, as "ApiKey " followed by the key.
        if (mAppServerApiKey != null) {
            headers.put("Authorization", String.format("ApiKey %s", mAppServerApiKey));
        }

        // Custom headers go in last, so a custom entry with the same name, such as Accept,
        // replaces the default value or the ApiKey authorization.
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
        // Leaves out the custom maps and the post body.
        return "ChangeLanguageParams{" +
                "mAppServerUrl='" + mAppServerUrl + '\'' +
                ", mAppServerApiKey='" + mAppServerApiKey + '\'' +
                ", mToken='" + mToken + '\'' +
                ", mRequestMethod='" + mRequestMethod + '\'' +
                ", mLanguage='" + mLanguage + '\'' +
                '}';
    }

    public static class Builder {
        private String mAppServerUrl;
        private String mAppServerApiKey;
        private String mRequestMethod;
        private String mLanguage;

        private Map<String, Object> mCustomBodyParameters;
        private Map<String, String> mCustomHeaders;

        private String mToken;

        public Builder() {

        }

        /**
         * Copies every field, including the map references, so values set on the source carry
         * over.
         */
        public Builder(ChangeLanguageParams params) {
            mAppServerUrl = params.mAppServerUrl;
            mAppServerApiKey = params.mAppServerApiKey;
            mRequestMethod = params.mRequestMethod;
            mLanguage = params.mLanguage;
            mCustomBodyParameters = params.mCustomBodyParameters;
            mCustomHeaders = params.mCustomHeaders;
            mToken = params.mToken;
        }

        /**
         * Maps are created only on the first add, so they stay null otherwise, which lets
         * getPostBody return null and getRequestHeaders skip them.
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
         * A null key is ignored without error; a null value is stored, and a repeated key replaces
         * the earlier value.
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

        public ChangeLanguageParams build() {
            return new ChangeLanguageParams(this);
        }

        public Builder setAppServerApiKey(String apiKey) {
            mAppServerApiKey = apiKey;
            return this;
        }

        public Builder setAppServerUrl(String appServerUrl) {
            mAppServerUrl = appServerUrl;
            return this;
        }

        public Builder setLanguage(String language) {
            mLanguage = language;
            return this;
        }

        public Builder setRequestMethod(String requestMethod) {
            mRequestMethod = requestMethod;
            return this;
        }

        /**
         * Package-private, so only classes in this package can set the token that getFinalUrl
         * later appends.
         */
        Builder setToken(String token) {
            mToken = token;
            return this;
        }
    }
}
