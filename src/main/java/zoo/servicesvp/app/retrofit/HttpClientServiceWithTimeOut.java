/*
 * Builds a new OkHttp client on every call, with 30-second connect, read and write time-outs in
 * place of OkHttp's defaults.
 */
package zoo.servicesvp.app.retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The client of HttpClientService, with time-outs.
 */
public class HttpClientServiceWithTimeOut {

    public static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }
}
