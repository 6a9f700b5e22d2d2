package zoo.servicesvp.app.retrofit;

import okhttp3.OkHttpClient;

/**
 * OkHttp client with the platform's certificate and host name checks.
 */
public class HttpClientService {

    public static OkHttpClient getOkHttpClient() {
        return new OkHttpClient();
    }
}
