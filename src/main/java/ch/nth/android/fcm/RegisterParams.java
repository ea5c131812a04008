package ch.nth.android.fcm;

import android.location.Location;
import android.text.TextUtils;

import ch.nth.android.fcm.util.FcmLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameters for registering the device token with the App Server.
 * <p>
 * <h3>Request Parameters</h3> 
 * <div><ul>
 * <li><strong>deviceId</strong> - device id, taken from 
 *  {@link FcmParams#getDefaultDeviceId()} unless overwritten.</li>
 * <li><strong>token</strong> - FCM registration token, set internally via the Builder.</li>
 * <li><strong>scope</strong> - an optional scope identifier, only sent if set.</li>
 * <li><strong>properties</strong> - an array of custom properties, sent as JSON-Objects, 
 *  each having a {@code name} and {@code value} field:
 *  <pre>[{"name":"username", "value":"myname"}, ... ]</pre></li>
 * <li><strong>lang</strong> - language code, taken from 
 *  {@link FcmParams#getDefaultLanguage()} unless overwritten.</li>
 * <li><strong>categories</strong> - a list of category names the client wants to receive messages for 
 *  in a JSONArray format, taken from {@link FcmParams#getDefaultCategories()} unless set:
 *  <pre>["category1", "category2"]</pre></li>
 * <li><strong>latitude</strong>, <strong>longitude</strong> - the coordinates of the device, 
 *  only sent if registering with location is enabled. Unless both are set manually, the last 
 *  known location is used.</li>
 * <li>custom body parameters are added unmodified to the request body.</li>
 * </ul></div>
 * 
 * @see #newBuilder()
 */
public class RegisterParams implements FcmActionParams {

    // - Body Field Key Constants
    public static final String KEY_DEVICE_ID = "deviceId";
    /**
     * Custom body parameters are merged after these standard fields, so a custom parameter that
     * uses one of these keys replaces the computed value.
     */
    public static final String KEY_TOKEN = "token";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_PROPERTIES = "properties";
    public static final String KEY_LANGUAGE = "lang";
    public static final String KEY_CATEGORIES = "categories";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    
    // Endpoint
    private final String mAppServerUrl;
    private final String mAppServerApiKey;
    private final String mRequestMethod;
    private final boolean mForceAppServerRefresh;
    
    // Body - Mandatory
    private final String mDeviceId;
    private String mToken;
    private final String mScope;
    private final String mLanguage;
    private final Set<String> mCategories;
     
    // Location
    private final boolean mRegisterWithLocation;
    private final Double mLatitude;
    private final Double mLongitude;
   
    // Body - Custom Optional
    private final Map<String, Object> mCustomBodyParameters;
    private final Map<String, String> mProperties;
    private String mPostBody;
    
    // Request - Custom
    private final Map<String, String> mCustomHeaders;
    
    // Behavior
    private final int mRetryCount;
    
    /** Construct from {@link Builder} */
    RegisterParams(Builder builder) {
        // Collections are kept by reference, not copied. This instance, its Builder and any
        // Builder made by newBuilder() share the same set and maps, so adding to one after build()
        // also shows up in the other.
        mAppServerUrl = builder.mAppServerUrl;
        mAppServerApiKey = builder.mAppServerApiKey;
        mRequestMethod = builder.mRequestMethod;
        mForceAppServerRefresh = builder.mForceAppServerRefresh;
        mDeviceId = builder.mDeviceId;
        mScope = builder.mScope;
        mLanguage = builder.mLanguage;
        mCategories = builder.mCategories;
        mRegisterWithLocation = builder.mRegisterWithLocation;
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mCustomBodyParameters = builder.mCustomBodyParameters;
        mProperties = builder.mProperties;
        mCustomHeaders = builder.mCustomHeaders;
        mRetryCount = builder.mRetryCount;
        mToken = builder.mToken;
    }

    public String getAppServerApiKey() {
        return mAppServerApiKey;
    }
    
    public String getAppServerUrl() {
        return mAppServerUrl;
    }
    
    public Set<String> getCategories() {
        return mCategories;
    }

    public Map<String, Object> getCustomBodyParameters() {
        return mCustomBodyParameters;
    }
    
    public String getDeviceId() {
        return mDeviceId;
    }

    public String getLanguage() {
        return mLanguage;
    }
    
    /**
     * Returns 0 when no latitude was set manually, so a real 0 cannot be told from unset. It never
     * reports the last known location that getPostBody() may send.
     */
    public double getLatitude() {
        return mLatitude == null ? 0 : mLatitude;
    }

    public double getLongitude() {
        return mLongitude == null ? 0 : mLongitude;
    }
    
    /**
     * Builds the JSON body of the register request. A missing device id or language falls back to
     * the FcmParams defaults, read at the moment the body is built.
     */
    public String getPostBody() {
        // Cached after the first call. Defaults and the location lookup are resolved only once,
        // and later changes to the shared collections do not reach the body.
        if (mPostBody != null) {
            return mPostBody;
        }

        // Mandatory Fields
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put(KEY_DEVICE_ID, 
                (mDeviceId != null) ? mDeviceId : FcmParams.getDefaultDeviceId());
        // Token and scope are left out entirely when null rather than sent as JSON null.
        if (mToken != null) {
            requestParams.put(KEY_TOKEN, mToken);
        }
        if (mScope != null) {
            requestParams.put(KEY_SCOPE, mScope);
        }
        requestParams.put(KEY_LANGUAGE, mLanguage != null ? mLanguage : FcmParams.getDefaultLanguage());
        // A set from the Builder replaces the defaults entirely. Since it is a HashSet, duplicates
        // collapse and array order is not fixed: adding "a", "b", "a" gives two entries.
        requestParams.put(KEY_CATEGORIES, mCategories != null ?
                new JSONArray(mCategories) : FcmParams.getDefaultCategories());
        
        // Location can be inserted either manually or via the LocationManager
        Double latitude = mLatitude;
        Double longitude = mLongitude;
        // A manual position only counts when both coordinates are set. With just one set, both are
        // replaced by the last known location.
        if (mRegisterWithLocation && (latitude == null || longitude == null)) {
            Location location = Utils.getLastKnownLocation();
            if (location != null) {
                // Update Coordinates
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                FcmLog.i("RegisterWithLocation was true, Location determined: LAT/LNG - %s/%s", 
                        latitude, longitude);
            } else {
                FcmLog.w("RegisterWithLocation was true but Location could not be determined. " +
                        "You can set the latitude/longitude manually in RegisterParams.");
            }
        }
        // Manual coordinates are dropped while registering with location is off. Nothing is sent
        // when a coordinate is still missing after a failed lookup.
        if (mRegisterWithLocation && (latitude != null && longitude != null)) {
            requestParams.put(KEY_LATITUDE, latitude);
            requestParams.put(KEY_LONGITUDE, longitude);
        }
        
        // Add custom fields
        if (mCustomBodyParameters != null) {
            requestParams.putAll(mCustomBodyParameters);
        }
        // Properties go in last and override a custom body parameter named "properties". An empty
        // map sends no properties field at all.
        if (mProperties != null && !mProperties.isEmpty()) {
            final List<JSONObject> properties = Utils.getProperties(mProperties);
            if (properties != null) {
                requestParams.put(KEY_PROPERTIES, properties);
            }
        }
        
        // Generate POST Body
        mPostBody = new JSONObject(requestParams).toString();
        return mPostBody;
    }

    public Map<String, String> getProperties() {
        return mProperties;
    }

    public Map<String, String> getRequestHeaders() {
        // Prepare access and content headers
        Map<String, String> headers = new HashMap<>(4);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        
        // Proxy API Key
        if (mAppServerApiKey != null) {
            // For the key "abc123" the header value is "ApiKey abc123".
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

    public int getRetryCount() {
        return mRetryCount;
    }

    public String getScope() {
        return mScope;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isForceAppServerRefresh() {
        return mForceAppServerRefresh;
    }

    public boolean isRegisterWithLocation() {
        return mRegisterWithLocation;
    }

    /**
     * Return a {@link Builder} based on this instance with the ability to make any modifications needed,
     * and generate a new RegisterParams object from it.
     */
    public Builder newBuilder() { return new Builder(this); }

    @Override
    public String toString() {
        return "RegisterParams{" +
                "mAppServerUrl='" + mAppServerUrl + '\'' +
                ", mAppServerApiKey='" + mAppServerApiKey + '\'' +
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
        private boolean mForceAppServerRefresh;
        
        // Body - Mandatory
        private String mDeviceId;
        private String mToken;
        private String mScope;
        private String mLanguage;
        private Set<String> mCategories;
         
        // Location
        private boolean mRegisterWithLocation;
        private Double mLatitude;
        private Double mLongitude;
       
        // Body - Custom Optional
        private Map<String, Object> mCustomBodyParameters;
        private Map<String, String> mProperties;
        
        // Request - Custom
        private Map<String, String> mCustomHeaders;

        // Behavior
        private int mRetryCount = 4;

        
        public Builder() {
        }

        /** Used by {@link RegisterParams#newBuilder()} */
        @SuppressWarnings("CopyConstructorMissesField")
        public Builder(RegisterParams existing) {
            // Endpoint
            mAppServerUrl = existing.mAppServerUrl;
            mAppServerApiKey = existing.mAppServerApiKey;
            mRequestMethod = existing.mRequestMethod;
            mForceAppServerRefresh = existing.mForceAppServerRefresh;
            
            // Body - Mandatory
            mDeviceId = existing.mDeviceId;
            mScope = existing.mScope;
            mLanguage = existing.mLanguage;
            mCategories = existing.mCategories;
             
            // Location
            mRegisterWithLocation = existing.mRegisterWithLocation;
            mLatitude = existing.mLatitude;
            mLongitude = existing.mLongitude;
           
            // Body - Custom Optional
            mCustomBodyParameters = existing.mCustomBodyParameters;
            mProperties = existing.mProperties;
            
            // Request - Custom
            mCustomHeaders = existing.mCustomHeaders;

            // Behavior
            mRetryCount = existing.mRetryCount;
            
            // The token is carried over as well, so a rebuilt instance keeps it unless setToken()
            // replaces it.
            mToken = existing.mToken;
        }

        // ---
        // Helpers
        // ---
        
        private void ensureCategories() {
            // Created only on the first valid add. A builder without categories leaves the field
            // null, and the body then uses the default categories.
            if (mCategories == null) mCategories = new HashSet<>(4);
        }

        private void ensureCustomBodyParameters() {
            if (mCustomBodyParameters == null) mCustomBodyParameters = new HashMap<>(4);
        }

        private void ensureCustomHeaders() {
            if (mCustomHeaders == null) mCustomHeaders = new HashMap<>(4);
        }

        private void ensureProperties() {
            if (mProperties == null) mProperties = new HashMap<>(4);
        }
        
        // ---
        // Public Methods
        // ---
        
        /**
         * Add a single category entry that the client wants to receive messages for. 
         * Calling this will override the default list with categories:
         * <ul>
         * <li>addCategory("foo")</li>
         * <li>addCategory("bar")<br /><em>&rarr; categories = "foo", "bar"</em></li>
         * </ul>
         * @param category A category name the client will register for messages.
         * @return this
         */
        public Builder addCategory(String category) {
            // Null and empty names are ignored and do not replace the defaults.
            if (!TextUtils.isEmpty(category)) {
                ensureCategories();
                mCategories.add(category);
            }
            return this;
        }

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
         * Add one or more Properties that will be sent with the request.
         */
        public Builder addProperties(Map<String, String> properties) {
            if (properties != null) {
                ensureProperties();
                // Entries are merged into the existing map, so later values replace earlier ones
                // with the same name.
                mProperties.putAll(properties);
            }
            return this;
        }

        /**
         * Add a Custom Property that will be sent with the request. 
         */
        public Builder addProperty(String name, String value) {
            // A null name is ignored, while a null value is kept as given.
            if (name != null) {
                ensureProperties();
                mProperties.put(name, value);
            }
            return this;
        }

        /**
         * Create an {@link RegisterParams} instance with all parameters and latest updates from the 
         * Builder.
         */
        public RegisterParams build() {
            return new RegisterParams(this);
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

        public Builder setDeviceId(String deviceId) {
            mDeviceId = deviceId;
            return this;
        }

        public Builder setForceAppServerRefresh(boolean forceAppServerRefresh) {
            mForceAppServerRefresh = forceAppServerRefresh;
            return this;
        }

        public Builder setLanguage(String language) {
            mLanguage = language;
            return this;
        }

        /**
         * Stored boxed, so an unset coordinate stays null inside getPostBody() and is not mistaken
         * for 0.
         */
        public Builder setLatitude(double latitude) {
            mLatitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            mLongitude = longitude;
            return this;
        }

        /**
         * Required for any latitude or longitude to reach the body, including manually set ones.
         */
        public Builder setRegisterWithLocation(boolean registerWithLocation) {
            mRegisterWithLocation = registerWithLocation;
            return this;
        }

        public Builder setRequestMethod(String requestMethod) {
            mRequestMethod = requestMethod;
            return this;
        }

        /**
         * Defaults to 4 when never called. The value is stored without any range check.
         */
        public Builder setRetryCount(int retryCount) {
            mRetryCount = retryCount;
            return this;
        }

        public Builder setScope(String scope) {
            mScope = scope;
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
