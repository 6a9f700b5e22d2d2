/*
 * Request body pairing an authorization string and a numeric server type with the app title.
 */
package zoo.servicesvp.app.models.requests;

import com.google.gson.annotations.SerializedName;

import zoo.servicesvp.app.utils.Constant;

public class ServerRequest {

    String Authorization;
    String appTitle ;
    /**
     * Gson writes and reads this field under the key product_category_id instead of serverType.
     */
    @SerializedName("product_category_id")
    int serverType;

    public ServerRequest(String authorization, int serverType) {
        this.appTitle = Constant.appTitleForApi;
        this.Authorization = authorization;
        this.serverType = serverType;
    }
    /**
     * Assigns the constant first and then overwrites it with the appTitle argument, so the
     * argument always wins, including when it is null.
     */
    public ServerRequest(String authorization, int serverType, String appTitle) {
        this.appTitle = Constant.appTitleForApi;
        this.Authorization = authorization;
        this.serverType = serverType;
        this.appTitle = appTitle;
    }

    public String getAuthorization() {
        return Authorization;
    }

    public void setAuthorization(String authorization) {
        Authorization = authorization;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }
}
