/*
 * Request body bundling an authorization string, a device string, an optional notification id and
 * the app title. The two-argument constructor leaves notification_id at 0, which cannot be told
 * apart from a real id of 0. appTitle starts from Constant.appTitleForApi and can be overridden.
 */
package zoo.servicesvp.app.models.requests;

import zoo.servicesvp.app.utils.Constant;

public class NotificationRequest {
    String Authorization;
    String device;
    long notification_id;
    /**
     * Initialized before either constructor body runs, so both constructors share this default.
     */
    private String appTitle = Constant.appTitleForApi;

    public NotificationRequest(String authorization, String device) {
        Authorization = authorization;
        this.device = device;
    }

    public NotificationRequest(String authorization, String device, long notification_id) {
        Authorization = authorization;
        this.device = device;
        this.notification_id = notification_id;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public long getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(long notification_id) {
        this.notification_id = notification_id;
    }

    public String getAuthorization() {
        return Authorization;
    }

    public void setAuthorization(String authorization) {
        Authorization = authorization;
    }

    public String getDevice() {
        return device;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }
}
