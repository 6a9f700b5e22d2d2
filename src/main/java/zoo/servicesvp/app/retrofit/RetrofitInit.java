/*
 * Keeps one shared Retrofit instance with Gson conversion in a static field. initialize builds it
 * only when the field is null and otherwise returns the cached instance. reInitialize always
 * replaces it with a new base URL and a different OkHttp client.
 */
package zoo.servicesvp.app.retrofit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitInit
{
    public static Retrofit retrofit;

    /**
     * Only url[0] is read, and only on the first call. Later calls ignore their arguments, and
     * calling with no arguments while the field is null throws ArrayIndexOutOfBoundsException.
     */
    public static Retrofit initialize(String ...url)
    {
        if (retrofit == null)
        {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url[0])
                    .client(HttpClientServiceWithTimeOut.getOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return retrofit;
    }

    /**
     * Overwrites the shared field, so later initialize calls return this instance rather than the
     * timeout client one.
     */
    public static Retrofit reInitialize(String url) {
        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(HttpClientService.getOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit;
    }

    /**
     * Connections to the listed host fail unless a certificate in its chain matches the pinned
     * SHA-256 key hash.
     */
    public static OkHttpClient createCertificatePinningClient() {

        return new OkHttpClient.Builder()
                .certificatePinner(new CertificatePinner.Builder()
                        .add("edge-host.example", "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=")
                        .build())
                .build();
    }
}
