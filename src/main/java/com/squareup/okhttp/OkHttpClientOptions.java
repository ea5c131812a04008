/*
 * Immutable holder of three per-client settings: whether to fall back to the cache on error, a
 * callback policy, and whether to auto-consume a response that is not redelivered. Instances are
 * made only through Builder, either from the defaults or by copying an existing instance with
 * newBuilder and changing some fields. equals and hashCode cover all three fields, so two
 * separately built instances with the same settings compare equal.
 */
package com.squareup.okhttp;

public class OkHttpClientOptions {

    /**
     * One shared instance built from an empty Builder: fallback off, CALLBACK_NORMAL, auto-consume
     * on; its fields are final, so sharing it cannot alter it.
     */
    private static final OkHttpClientOptions defaultOptions = new Builder().build();

    /**
     * These three values form the range 0 to 2 that Builder.callbackPolicy accepts.
     */
    public static final int CALLBACK_NORMAL = 0;
    public static final int CALLBACK_CACHE_FIRST_DO_NOT_REDELIVER = 1;
    public static final int CALLBACK_CACHE_FIRST_REDELIVER_NETWORK = 2;

    private final boolean mFallbackToCacheOnError;
    private final int mCallbackPolicy;
    private final boolean mAutoConsumeResponseIfNoRedelivery;


    OkHttpClientOptions(final Builder builder) {
        this.mFallbackToCacheOnError = builder.mFallbackToCacheOnError;
        this.mCallbackPolicy = builder.mCallbackPolicy;
        this.mAutoConsumeResponseIfNoRedelivery = builder.mAutoConsumeResponseIfNoRedelivery;
    }

    public static OkHttpClientOptions defaultOptions() {
        return defaultOptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain instance, even
        // with the same settings.
        if (o == null || getClass() != o.getClass()) return false;

        final OkHttpClientOptions options = (OkHttpClientOptions) o;

        if (mAutoConsumeResponseIfNoRedelivery != options.mAutoConsumeResponseIfNoRedelivery)
            return false;
        if (mCallbackPolicy != options.mCallbackPolicy)
            return false;
        if (mFallbackToCacheOnError != options.mFallbackToCacheOnError)
            return false;
        return true;
    }

    public int getCallbackPolicy() {
        return mCallbackPolicy;
    }

    @Override
    public int hashCode() {
        // With the defaults: fallback gives 0, then 31*0+0=0, then 31*0+1=1.
        int result = (mFallbackToCacheOnError ? 1 : 0);
        result = 31 * result + mCallbackPolicy;
        result = 31 * result + (mAutoConsumeResponseIfNoRedelivery ? 1 : 0);
        return result;
    }

    public boolean isAutoConsumeResponseIfNoRedelivery() {
        return mAutoConsumeResponseIfNoRedelivery;
    }

    public boolean isFallbackToCacheOnError() {
        return mFallbackToCacheOnError;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private boolean mFallbackToCacheOnError;
        private int mCallbackPolicy = CALLBACK_NORMAL;
        private boolean mAutoConsumeResponseIfNoRedelivery = true;

        public Builder() {
        }

        /**
         * Copies every field, so a builder from newBuilder changes only what is set afterwards.
         */
        public Builder(OkHttpClientOptions options) {
            mFallbackToCacheOnError = options.mFallbackToCacheOnError;
            mCallbackPolicy = options.mCallbackPolicy;
            mAutoConsumeResponseIfNoRedelivery = options.mAutoConsumeResponseIfNoRedelivery;
        }

        public Builder autoConsumeResponseIfNoRedelivery(boolean autoConsumeResponseIfNoRedelivery) {
            mAutoConsumeResponseIfNoRedelivery = autoConsumeResponseIfNoRedelivery;
            return this;
        }

        public OkHttpClientOptions build() {
            return new OkHttpClientOptions(this);
        }

        // Out-of-range values are ignored
        public Builder callbackPolicy(int callbackPolicy) {
            // For example, callbackPolicy(3) or callbackPolicy(-1) keeps the earlier value,
            // CALLBACK_NORMAL for a new builder.
            if (callbackPolicy >= CALLBACK_NORMAL && callbackPolicy <= CALLBACK_CACHE_FIRST_REDELIVER_NETWORK) {
                mCallbackPolicy = callbackPolicy;
            }
            return this;
        }

        public Builder fallbackToCacheOnError(boolean fallbackToCacheOnError) {
            mFallbackToCacheOnError = fallbackToCacheOnError;
            return this;
        }
    }
}
