// Stand-in for Firebase (can't be had here): called members only.
package com.google.firebase;

/** Which Firebase project an app talks to. */
public final class FirebaseOptions {
    final String applicationId;
    final String apiKey;
    final String projectId;

    FirebaseOptions(String applicationId, String apiKey, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }

    public static final class Builder {
        private String applicationId, apiKey, projectId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            // No application id is needed here, while the library refuses to build without one.
            return new FirebaseOptions(applicationId, apiKey, projectId);
        }
    }
}
