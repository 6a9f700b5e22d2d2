/*
 * Declares the Retrofit endpoints the app calls. Seven of them POST a request model as the JSON
 * body and get a typed response, resolved against the base URL of whichever Retrofit instance
 * creates the proxy. Two GET calls fetch the same BaseApi shape from absolute URLs. Each method
 * returns an unexecuted Call, so the caller decides whether to execute it synchronously or enqueue
 * it.
 */
package zoo.servicesvp.app.retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import zoo.servicesvp.app.models.requests.ApplicationVersionRequest;
import zoo.servicesvp.app.models.requests.LoginRequest;
import zoo.servicesvp.app.models.requests.NotificationRequest;
import zoo.servicesvp.app.models.requests.OptionRequest;
import zoo.servicesvp.app.models.requests.ServerRequest;
import zoo.servicesvp.app.models.response.ApplicationVersion;
import zoo.servicesvp.app.models.response.BaseApi;
import zoo.servicesvp.app.models.response.LoginResponse;
import zoo.servicesvp.app.models.response.NotificationReadResponse;
import zoo.servicesvp.app.models.response.NotificationResponse;
import zoo.servicesvp.app.models.response.OptionResponse;
import zoo.servicesvp.app.models.response.ServerResponse;

public interface APIInterface {

    // /api/users/login.json
    @POST("/api/users/login.json")
    Call<LoginResponse> GET_APPLICATION_TOKEN(@Body LoginRequest request);

    // /api/options/index.json
    @POST("/api/options/index.json")
    Call<OptionResponse> GET_OPTION(@Body OptionRequest request);

    // /api/servers/index.json
    @POST("/api/servers/index.json")
    Call<ServerResponse> GET_SERVERS(@Body ServerRequest request);

    // /api/servers/magic.json
    @POST("/api/servers/magic.json")
    Call<ServerResponse> GET_MAGIC(@Body ServerRequest request);

    // /api/notifications/index.json
    @POST("/api/notifications/index.json")
    Call<NotificationResponse> GET_NOTIFICATIONS(@Body NotificationRequest request);

    // /api/AppVersions/index.json
    @POST("/api/AppVersions/index.json")
    Call<ApplicationVersion> CHECK_APPLICATION_VERSION(@Body ApplicationVersionRequest request);

    // /api/notifications/markAsRead.json
    @POST("/api/notifications/markAsRead.json")
    Call<NotificationReadResponse> READ_NOTIFICATION(@Body NotificationRequest request);

    /**
     * A full URL overrides the Retrofit base URL, so these two calls work no matter which base the
     * instance was built with.
     */
    @GET("https://s3.amazonaws.com/config-bucket/api.json")
    Call<BaseApi> GET_BASE_URL();

    @GET("http://api-fallback.example/api.json")
    Call<BaseApi> GET_BASE_URL_FALL_BACK();

}
