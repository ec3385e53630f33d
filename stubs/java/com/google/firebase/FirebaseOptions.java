// Stand-in for Firebase's FirebaseOptions: the ids a Firebase app is set up with.
package com.google.firebase;

public final class FirebaseOptions {

    private final String mApiKey;
    private final String mApplicationId;
    private final String mProjectId;
    private final String mGcmSenderId;

    private FirebaseOptions(String apiKey, String applicationId, String projectId, String gcmSenderId) {
        mApiKey = apiKey;
        mApplicationId = applicationId;
        mProjectId = projectId;
        mGcmSenderId = gcmSenderId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public static final class Builder {
        private String mApiKey;
        private String mApplicationId;
        private String mProjectId;
        private String mGcmSenderId;

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            mProjectId = projectId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * Firebase's build throws when the application id is unset or empty; this stub builds with
         * any values, nulls included.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(mApiKey, mApplicationId, mProjectId, mGcmSenderId);
        }
    }
}
