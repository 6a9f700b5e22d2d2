/*
 * Maps the version-check answer. The payload sits under the JSON key data, and its three fields
 * keep the server's snake_case names, so Gson binds them without annotations.
 */
package zoo.servicesvp.app.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * The newest application version, whether the update is forced, and its direct download link.
 */
public class ApplicationVersion {
    /**
     * Binds the JSON object data to this field. Without it, Gson would look for a key named
     * applicationVersionData.
     */
    @SerializedName("data")
    private ApplicationVersionData applicationVersionData;

    public ApplicationVersionData getApplicationVersionData() {
        return applicationVersionData;
    }

    public static class ApplicationVersionData {
        private String last_version;
        private boolean is_force_update;
        private String dl_url;

        public String getLast_version() {
            return last_version;
        }

        public boolean isIs_force_update() {
            return is_force_update;
        }

        public String getDl_url() {
            return dl_url;
        }
    }
}
