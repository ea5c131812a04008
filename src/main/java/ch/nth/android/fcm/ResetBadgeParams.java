package ch.nth.android.fcm;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parameters for specifying badge reset actions.
 * <p>
 * <h3>Request Parameters</h3>
 * <div><ul>
 * <li><strong>token</strong> - FCM registration token, set by the reset badge call.</li>
 * <li><strong>category</strong> : the category type by which to filter which badges to reset
 *  (optional).</li>
 * <li><strong>badgeValue</strong> : the new badge value for the assigned badge category type.</li>
 * <li>custom body parameters are added unmodified to the request body, 
 *  usually as key/value pairs.</li>
 * </ul></div>
 * 
 * @see #newBuilder()
 */
public class ResetBadgeParams implements FcmActionParams {
    
    // -
    // Request URL Parameters
    // -
    
    public static final String KEY_TOKEN = "token";
    // Mandatory
    public static final String KEY_BADGE_VALUE = "badgeValue";
    // Optional
    public static final String KEY_CATEGORY = "category";
    
    // Endpoint
    private final String mAppServerUrl;
    private final String mAppServerApiKey;
    private final String mRequestMethod;
    
    // Body - Mandatory
    private String mToken;
    private final String mCategory;
    private final int mBadgeValue;
    
    // Body - Custom Optional
    private final Map<String, Object> mCustomBodyParameters;
    /**
     * Cached once built. It stays null while there are no custom parameters, so that check repeats
     * on every call.
     */
    private String mPostBody;
    
    // Request - Custom
    private final Map<String, String> mCustomHeaders;
    
    /** Construct from {@link Builder}
     */
    ResetBadgeParams(Builder builder) {
        // Endpoint
        mAppServerUrl = builder.mAppServerUrl;
        // Maps are kept by reference and shared with the builder and any builder made by
        // newBuilder().
        mAppServerApiKey = builder.mAppServerApiKey;
        mRequestMethod = builder.mRequestMethod;
        
        // Body - Mandatory
        mCategory = builder.mCategory;
        // Defaults to 0 when the builder never set it, and 0 is still sent.
        mBadgeValue = builder.mBadgeValue;
        
        // Body - Custom Optional
        mCustomBodyParameters = builder.mCustomBodyParameters;
        
        // Request - Custom
        mCustomHeaders = builder.mCustomHeaders;
        
        // Only set through the package-private Builder.setToken().
        mToken = builder.mToken;
    }

    public String getAppServerApiKey() {
        return mAppServerApiKey;
    }
    
    public String getAppServerUrl() {
        return mAppServerUrl;
    }
    
    public int getBadgeValue() {
        return mBadgeValue;
    }

    public String getCategory() {
        return mCategory;
    }

    public Map<String, Object> getCustomBodyParameters() {
        return mCustomBodyParameters;
    }
    
    /**
     * Combine the base url and the params to a full final Uri String.
     */
    public String getFinalUrl() {
        // Token and badge value are always appended, the category only when non-empty, and
        // Uri.Builder encodes each value. For base "/badge", token "t1", value 3 and category
        // "news", the result is "/badge?token=t1&badgeValue=3&category=news".
        final Uri.Builder uri = Uri.parse(mAppServerUrl).buildUpon();
        uri.appendQueryParameter(KEY_TOKEN, mToken);
        uri.appendQueryParameter(KEY_BADGE_VALUE, String.valueOf(mBadgeValue));
        if (!TextUtils.isEmpty(mCategory)) {
            uri.appendQueryParameter(KEY_CATEGORY, mCategory);
        }
        
        return uri.build().toString();
    }

    public String getPostBody() {
        if (mPostBody != null) {
            return mPostBody;
        }

        // The body consists only of custom fields
        if (mCustomBodyParameters == null) {
            // Returns null rather than "{}" when no custom parameter was added.
            return null;
        }

        // Generate POST Body
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.putAll(mCustomBodyParameters);
        mPostBody = new JSONObject(requestParams).toString();
        
        return mPostBody;
    }

    public Map<String, String> getRequestHeaders() {
        // Prepare access and content headers
        Map<String, String> headers = new HashMap<>(4);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        
        // Proxy API Key
        if (mAppServerApiKey != null) {
            headers.put("Authorization", String.format("ApiKey %s", mAppServerApiKey));
        }
        
        // Custom headers are added last and may override the defaults above.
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

    /**
     * Return a {@link Builder} based on this instance with the ability to make any modifications needed,
     * and generate a new ResetBadgeParams object from it.
     */
    public Builder newBuilder() { return new Builder(this); }

    @Override
    public String toString() {
        return "ResetBadgeParams{" +
                "mAppServerUrl='" + mAppServerUrl + '\'' +
                ", mAppServerApiKey='" + mAppServerApiKey + '\'' +
                ", mCategory='" + mCategory + '\'' +
                ", mBadgeValue=" + mBadgeValue +
                ", mToken='" + mToken + '\'' +
                '}';
    }


    // -
    // Helper Class
    // -
    
    public static class Builder {
        
        // Endpoint
        private String mAppServerUrl;
        private String mAppServerApiKey;
        private String mRequestMethod;

        // Body - Mandatory
        private String mToken;
        private String mCategory;
        private int mBadgeValue;
        
        // Body - Custom Optional
        private Map<String, Object> mCustomBodyParameters;
        
        // Request - Custom
        private Map<String, String> mCustomHeaders;
        
        public Builder() {
        }
        
        // Used by {ResetBadgeParams#newBuilder()} 
        public Builder(ResetBadgeParams existing) {
            // Endpoint
            mAppServerUrl = existing.mAppServerUrl;
            mAppServerApiKey = existing.mAppServerApiKey;
            mRequestMethod = existing.mRequestMethod;

            // Body - Mandatory
            mCategory = existing.mCategory;
            // Collections handed over below are the same instances, so additions on this builder
            // also reach the params it came from.
            mBadgeValue = existing.mBadgeValue;
             
            // Body - Custom Optional
            mCustomBodyParameters = existing.mCustomBodyParameters;
            
            // Request - Custom
            mCustomHeaders = existing.mCustomHeaders;
            
            // The token is copied too, so a rebuilt instance keeps it until setToken() replaces
            // it.
            mToken = existing.mToken;
        }

        // ---
        // Helpers
        // ---
        
        private void ensureCustomBodyParameters() {
            // Created only on first use. Without custom parameters the field stays null and
            // getPostBody() returns null.
            if (mCustomBodyParameters == null) mCustomBodyParameters = new HashMap<>(4);
        }

        private void ensureCustomHeaders() {
            if (mCustomHeaders == null) mCustomHeaders = new HashMap<>(4);
        }

        // ---
        // Public Methods
        // ---
        
        /**
         * Add a custom parameter to the POST Body. Existing entries with the same {@code key} 
         * will be overwritten, so calling this:
         * <ul>
         * <li>addCustomBodyParameter("foo", 1)</li>
         * <li>addCustomBodyParameter("foo", "bar")<br /><em>&rarr; foo = "bar"</em></li>
         * </ul>
         * @param key Key for mapping the value in the POST Body.
         * @param value The value for the request body, <em>not converted to text yet</em>.
         * @return this
         * @see #addCustomHeader(String, String)
         */
        public Builder addCustomBodyParameter(String key, Object value) {
            // A null key is ignored. A repeated key keeps only the last value.
            if (key != null) {
                ensureCustomBodyParameters();
                mCustomBodyParameters.put(key, value);
            }
            return this;
        }

        /**
         * Add a custom Header to the request. Existing entries with the same {@code key} will 
         * be overwritten, so e.g. calling this:
         * <ul>
         * <li>addCustomHeader("foo", "1")</li>
         * <li>addCustomHeader("foo", "bar")<br /><em>&rarr; foo = "bar"</em></li>
         * </ul>
         * @param key Key for mapping the value in the Request Header.
         * @param value The value for the request header.
         * @return this
         * @see #addCustomBodyParameter(String, Object)
         */
        public Builder addCustomHeader(String key, String value) {
            if (key != null) {
                ensureCustomHeaders();
                mCustomHeaders.put(key, value);
            }
            return this;
        }

        /**
         * Create an {@link ResetBadgeParams} instance with all parameters and latest updates from the 
         * Builder.
         */
        public ResetBadgeParams build() {
            return new ResetBadgeParams(this);
        }


        // --
        // Generated Getters / Setters
        // --
            
        public Builder setAppServerApiKey(String appServerApiKey) {
            mAppServerApiKey = appServerApiKey;
            return this;
        }

        public Builder setAppServerUrl(String appServerUrl) {
            mAppServerUrl = appServerUrl;
            return this;
        }
        
        /**
         * The new badge value, sent as the {@code badgeValue} query parameter.
         */
        public Builder setBadgeValue(int badgeValue) {
            mBadgeValue = badgeValue;
            return this;
        }
        
        /**
         * The optional badge category, sent as the {@code category} query parameter if not empty.
         */
        public Builder setCategory(String category) {
            mCategory = category;
            return this;
        }
        
        public Builder setRequestMethod(String requestMethod) {
            mRequestMethod = requestMethod;
            return this;
        }

        /**
         * Set the FCM registration token to be sent with the request.
         */
        /*package*/ Builder setToken(String token) {
            // Package-private, so code outside this package cannot set the token.
            mToken = token;
            return this;
        }
    }
}
