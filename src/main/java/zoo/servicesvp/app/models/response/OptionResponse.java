/*
 * Holder for a settings response nested three levels deep: an outer state flag and message, a Data
 * wrapper, and a SystemSettings object of plain strings. Reading any setting means walking
 * getData().getSystem_settings() and then the field getter, and each level can be null if it was
 * never set. Every setting, including the ones that look like switches, is a String, so callers
 * parse or compare the text themselves.
 */
package zoo.servicesvp.app.models.response;

public class OptionResponse {


    /**
     * Boxed Boolean so an absent value stays null; unboxing it in an if test throws
     * NullPointerException.
     */
    private Boolean state;
    private String message;
    /**
     * Only child holder; when it is null every nested setting is unreachable, so check it before
     * calling getSystem_settings.
     */
    private Data data;

    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Static, so instances exist without an enclosing OptionResponse and the pieces can be built
     * and set independently.
     */
    public static class Data {
        private SystemSettings system_settings;

        public SystemSettings getSystem_settings() {
            return system_settings;
        }

        public void setSystem_settings(SystemSettings system_settings) {
            this.system_settings = system_settings;
        }

        /**
         * Field names use snake_case with no rename annotations, so a name-based JSON mapper fills
         * each one only from a key spelled exactly the same; renaming a field silently leaves it
         * null.
         */
        public static class SystemSettings {
            /**
             * protocol and ads are free text; nothing here restricts them to a fixed set of
             * values.
             */
            private String protocol;
            private String ads;
            private String admin_message;
            /**
             * Link and contact fields are kept as raw strings and are not checked as URLs or
             * addresses.
             */
            private String site_url;
            private String telegram_url;
            private String instagram_url;
            private String support_email;
            /**
             * The identifiers from ad_mob_id through native_advanced are stored as given, with no
             * validation or trimming, so an empty or null value reaches callers unchanged.
             */
            private String ad_mob_id;
            private String native_id;
            private String full_splash;
            private String full_before_connect;
            private String full_after_connect;
            private String full_after_disconnect;
            private String app_open;
            private String banner;
            private String native_advanced;
            /**
             * ads_status and ads_force are strings rather than booleans, so whatever text the
             * response carries must be interpreted by the caller, and null is possible.
             */
            private String ads_status;
            private String ads_force;

            public String getProtocol() {
                return protocol;
            }

            public void setProtocol(String protocol) {
                this.protocol = protocol;
            }

            public String getAds() {
                return ads;
            }

            public void setAds(String ads) {
                this.ads = ads;
            }

            public String getAdmin_message() {
                return admin_message;
            }

            public void setAdmin_message(String admin_message) {
                this.admin_message = admin_message;
            }

            public String getSite_url() {
                return site_url;
            }

            public void setSite_url(String site_url) {
                this.site_url = site_url;
            }

            public String getTelegram_url() {
                return telegram_url;
            }

            public void setTelegram_url(String telegram_url) {
                this.telegram_url = telegram_url;
            }

            public String getInstagram_url() {
                return instagram_url;
            }

            public void setInstagram_url(String instagram_url) {
                this.instagram_url = instagram_url;
            }

            public String getSupport_email() {
                return support_email;
            }

            public void setSupport_email(String support_email) {
                this.support_email = support_email;
            }

            public String getAd_mob_id() {
                return ad_mob_id;
            }

            public void setAd_mob_id(String ad_mob_id) {
                this.ad_mob_id = ad_mob_id;
            }

            public String getNative_id() {
                return native_id;
            }

            public void setNative_id(String native_id) {
                this.native_id = native_id;
            }

            public String getFull_splash() {
                return full_splash;
            }

            public void setFull_splash(String full_splash) {
                this.full_splash = full_splash;
            }

            public String getFull_before_connect() {
                return full_before_connect;
            }

            public void setFull_before_connect(String full_before_connect) {
                this.full_before_connect = full_before_connect;
            }

            public String getFull_after_connect() {
                return full_after_connect;
            }

            public void setFull_after_connect(String full_after_connect) {
                this.full_after_connect = full_after_connect;
            }

            public String getFull_after_disconnect() {
                return full_after_disconnect;
            }

            public void setFull_after_disconnect(String full_after_disconnect) {
                this.full_after_disconnect = full_after_disconnect;
            }

            public String getApp_open() {
                return app_open;
            }

            public void setApp_open(String app_open) {
                this.app_open = app_open;
            }

            public String getBanner() {
                return banner;
            }

            public void setBanner(String banner) {
                this.banner = banner;
            }

            public String getNative_advanced() {
                return native_advanced;
            }

            public void setNative_advanced(String native_advanced) {
                this.native_advanced = native_advanced;
            }

            public String getAds_status() {
                return ads_status;
            }

            public void setAds_status(String ads_status) {
                this.ads_status = ads_status;
            }

            public String getAds_force() {
                return ads_force;
            }

            public void setAds_force(String ads_force) {
                this.ads_force = ads_force;
            }
        }
    }
}
