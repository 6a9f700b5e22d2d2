/*
 * Request body carrying only the app title, defaulted from Constant.appTitleForApi and replaceable
 * through its setter.
 */
package zoo.servicesvp.app.models.requests;

import zoo.servicesvp.app.utils.Constant;

public class BaseUrlRequest {

    private String appTitle = Constant.appTitleForApi;

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }
}
