package ch.nth.android.fcm;

public class UnregisterParams implements FcmActionParams {
    
    private String mSenderId;
    private boolean mDeleteInstanceId;
    
    /** Construct from {@link Builder} */
    private UnregisterParams(Builder builder) {
        // The constructor is private, so instances only come from Builder.build().
        mSenderId = builder.mSenderId;
        mDeleteInstanceId = builder.mDeleteInstanceId;
    }
    
    public String getSenderId() {
        return mSenderId;
    }

    public boolean isDeleteInstanceId() {
        return mDeleteInstanceId;
    }

    /**
     * Return a {@link Builder} based on this instance with the ability to make any modifications needed,
     * and generate a new UnregisterParams object from it.
     */
    public Builder newBuilder() { return new Builder(this); }


    @Override
    public String toString() {
        return "UnregisterParams{}";
    }

    public static class Builder {
        private String mSenderId;
        private boolean mDeleteInstanceId;

        public Builder() {
        }

        /** Used by {UnregisterParams#newBuilder()} */
        @SuppressWarnings("CopyConstructorMissesField")
        public Builder(UnregisterParams existing) {
            // A null source yields an empty builder, with no sender id and deleteInstanceId false.
            if (existing != null) {
                mSenderId = existing.mSenderId;
                mDeleteInstanceId = existing.mDeleteInstanceId;
            }
        }

        /** Create an {@link UnregisterParams} instance with all parameters and latest updates from the Builder. */
        public UnregisterParams build() {
            return new UnregisterParams(this);
        }

        /**
         * Optional, as the default is {@literal false}.
         */
        public Builder setDeleteInstanceId(boolean deleteInstanceId) {
            mDeleteInstanceId = deleteInstanceId;
            return this;
        }
        
        /**
         * Required by UnregisterCall unless deleteInstanceId is set. An empty value then fails the
         * call.
         */
        public Builder setSenderId(String senderId) {
            mSenderId = senderId;
            return this;
        }
    }
}
