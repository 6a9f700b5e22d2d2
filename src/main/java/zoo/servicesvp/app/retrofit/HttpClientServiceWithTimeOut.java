package zoo.servicesvp.app.retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The trust-all client of HttpClientService, with time-outs.
 */
public class HttpClientServiceWithTimeOut {

    public static OkHttpClient getUnsafeOkHttpClient() {
        return HttpClientService.unsafeBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }
}
