/*
 * Robolectric tests drive SplashActivity's startup chain against the local ApiServer: token login,
 * the version check and update dialog, loading of options, servers and notifications, the
 * encrypted magic list and the magic VPN attempt. The activity writes shared static state
 * (VpnManager, AdsManager, Constant, RetrofitInit). So keep snapshots the fields a test may
 * change, and restore puts them back and reloads the server data, so that one test cannot leak
 * into the next. Background network work is awaited by polling with the inherited waitFor and idle
 * helpers.
 */
package zoo.servicesvp.app.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import apistub.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import zoo.servicesvp.app.AppTestBase;
import zoo.servicesvp.app.MainActivity;
import zoo.servicesvp.app.R;
import zoo.servicesvp.app.models.requests.LoginRequest;
import zoo.servicesvp.app.models.requests.ServerRequest;
import zoo.servicesvp.app.models.response.ServerResponse;
import zoo.servicesvp.app.retrofit.APIInterface;
import zoo.servicesvp.app.retrofit.RetrofitInit;
import zoo.servicesvp.app.utils.AES256Manager;
import zoo.servicesvp.app.utils.AdsManager;
import zoo.servicesvp.app.utils.Constant;
import zoo.servicesvp.app.utils.PrefUtils;
import zoo.servicesvp.app.utils.VpnManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    /**
     * Values captured in keep before each test, written back in restore.
     */
    private String protocol;
    private VpnManager manager;
    private InterstitialAd ad;
    private boolean adShown;

    @Before
    public void keep() {
        protocol = VpnManager.protocol;
        manager = SplashActivity.vpnManager;
        ad = AdsManager.startupAppInterstitialAd;
        adShown = AdsManager.startupAdsShowedInSplash;
    }

    @After
    public void restore() throws Exception {
        // Reset to false rather than restored, since a magic test may set it.
        VpnManager.magicVpnStarted = false;
        VpnManager.protocol = protocol;
        SplashActivity.vpnManager = manager;
        AdsManager.startupAppInterstitialAd = ad;
        AdsManager.startupAdsShowedInSplash = adShown;
        OpenVPNService.setDefaultStatus();
        // Reloads the server's JSON, undoing setVersion, setMagic, edits to the base address and
        // cleared tokens.
        ApiServer.load();
    }

    /**
     * setup() runs create, start and resume, which is what starts the splash request chain.
     */
    private static ActivityController<SplashActivity> splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /**
     * The base URL the server advertises in the "base" object of its data; tests use it to reach
     * the server directly.
     */
    private static String base() {
        return ApiServer.data.getAsJsonObject("base").get("server").getAsString();
    }

    /**
     * Keeps list order, so an equality check on the result also checks the order the servers came
     * in.
     */
    private static List<String> cities(List<ServerResponse.Data.Items> items) {
        List<String> out = new ArrayList<>();
        items.forEach(i -> out.add(i.getCity()));
        return out;
    }

    @Test
    public void chainOpensMainWithLoadedState() throws Exception {
        // Cleared first so every asserted value must have been loaded during this run.
        Constant.options = null;
        Constant.freeServices = new ArrayList<>();
        Constant.fastServer = null;
        Constant.notificationList = new ArrayList<>();

        Intent main = runSplash();

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("admob", Constant.options.getAds());
        assertEquals(Arrays.asList("Frankfurt", "Berlin", "Amsterdam"), cities(Constant.freeServices));
        assertEquals("127.0.1.3", Constant.fastServer.getIp());
        assertEquals("Welcome", Constant.notificationList.get(0).getTitle());
        assertEquals(2, Constant.notificationList.size());
    }

    @Test
    public void unknownTokenLogsInAndAsksAgain() throws Exception {
        // With no known tokens, the stored token is rejected; the assertions show the activity
        // logged in again, saved the new token under "TOKEN" and still loaded all three free
        // servers.
        ApiServer.tokens.clear();
        Constant.freeServices = new ArrayList<>();
        ActivityController<SplashActivity> c = splash();

        waitFor(() -> c.get().isNetworkRequestCompleted, 20000);

        String token = (String) PrefUtils.getFromPrefs(c.get(), "TOKEN", "");
        assertEquals(Collections.singleton(token), ApiServer.tokens);
        assertEquals(3, Constant.freeServices.size());
        c.pause().stop().destroy();
    }

    @Test
    public void updateDialogForcedStaysClosableContinues() throws Exception {
        try {
            // Forced update: the dialog hides its close icon and cannot be cancelled, and after
            // about a second of idling options are still null, so the chain stays stopped.
            ApiServer.setVersion("2.8", true);
            Constant.options = null;
            ActivityController<SplashActivity> forced = splash();
            waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);
            Dialog blocking = ShadowDialog.getLatestDialog();
            assertTrue(blocking.isShowing());
            assertEquals(View.GONE, blocking.findViewById(R.id.imgClose).getVisibility());
            assertFalse(shadowOf(blocking).isCancelable());
            // Alternates main-looper idling with short sleeps for one second, giving background
            // callbacks the chance to continue the chain if it were not blocked.
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                idle(100);
                Thread.sleep(50);
            }
            assertNull(Constant.options);
            forced.pause().stop().destroy();

            // Non-forced update: a new dialog appears whose direct link opens the server's dl_url,
            // whose store link opens the market URL for this package, and whose close button
            // dismisses it and lets loading finish.
            ApiServer.setVersion("2.8", false);
            ActivityController<SplashActivity> c = splash();
            waitFor(() -> ShadowDialog.getLatestDialog() != blocking, 20000);
            Dialog update = ShadowDialog.getLatestDialog();
            Application app = RuntimeEnvironment.getApplication();
            update.findViewById(R.id.txtDirectLink).performClick();
            assertEquals(ApiServer.data.getAsJsonObject("version").get("dl_url").getAsString(),
                    shadowOf(app).getNextStartedActivity().getDataString());
            update.findViewById(R.id.txtGooglePlay).performClick();
            assertEquals("market://details?id=" + app.getPackageName(),
                    shadowOf(app).getNextStartedActivity().getDataString());
            update.findViewById(R.id.imgClose).performClick();
            assertFalse(update.isShowing());
            waitFor(() -> c.get().isNetworkRequestCompleted, 20000);
            assertEquals("admob", Constant.options.getAds());
            c.pause().stop().destroy();
        } finally {
            ApiServer.load();
        }
    }

    @Test
    public void errorShowsTryAgainWhichRestartsChain() throws Exception {
        SplashActivity s;
        // With the server down, the first request fails: the tag reads "Error!", the progress bar
        // hides and try-again shows.
        ApiServer.stop();
        try {
            s = splash().get();
            waitFor(() -> s.btnTryAgain.getVisibility() == View.VISIBLE, 20000);
            assertEquals("Error!", s.tvTag.getText().toString());
            assertEquals(View.INVISIBLE, s.progressBar.getVisibility());
        } finally {
            // Restarted before the click so the repeated chain can succeed, hide the button and
            // reach MainActivity.
            ApiServer.start(80);
        }

        s.btnTryAgain.performClick();

        assertEquals(View.GONE, s.btnTryAgain.getVisibility());
        waitFor(() -> started(MainActivity.class) != null, 60000);
        assertTrue(s.isFinishing());
    }

    @Test
    public void magicListThatFailsShowsTryAgain() throws Exception {
        // an answer without a body (the token is no longer known), then no answer at all
        for (boolean serverDown : new boolean[]{false, true}) {
            ActivityController<SplashActivity> c = splash();
            SplashActivity s = c.get();
            waitFor(() -> s.isNetworkRequestCompleted, 20000);
            // The first chain completes before the change, so only the later magic-list request
            // meets the failure; either way try-again must appear and the animation must not end.
            if (serverDown) {
                ApiServer.stop();
            } else {
                // Takes the same monitor as any static synchronized ApiServer method while
                // clearing the tokens.
                synchronized (ApiServer.class) {
                    ApiServer.tokens.clear();
                }
            }
            try {
                waitFor(() -> s.btnTryAgain.getVisibility() == View.VISIBLE, 20000);
            } finally {
                if (serverDown) ApiServer.start(80);
            }
            assertFalse(s.isAnimationEnd);
            c.pause().stop().destroy();
        }
    }

    @Test
    public void leavingTheSplashStopsTryingMagicServers() throws Exception {
        // With the magic list enabled, the splash asks for VPN consent; destroying it right after
        // must leave index at 1 and cancel the retry timer.
        ApiServer.setMagic(true);
        ActivityController<SplashActivity> c = splash();
        SplashActivity s = c.get();
        waitFor(() -> shadowOf(s).peekNextStartedActivityForResult() != null, 20000);
        c.pause().stop().destroy();

        assertEquals(1, s.index);
        // the retry timer is cancelled: it takes no further attempt
        assertThrows(IllegalStateException.class, () -> s.magicRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }

    @Test
    public void magicTunnelConnectedMovesOn() throws Exception {
        ApiServer.setMagic(true);
        ActivityController<SplashActivity> c = splash();
        SplashActivity s = c.get();
        try {
            waitFor(() -> shadowOf(s).peekNextStartedActivityForResult() != null, 20000);
            ShadowActivity.IntentForResult consent = shadowOf(s).getNextStartedActivityForResult();
            // Request code 1 identifies the VPN permission request.
            assertEquals(1, consent.requestCode);
            assertFalse(s.isAnimationEnd);
            // the user grants the VPN permission; the next item would be tried only after 30 s
            shadowOf(s).receiveResult(consent.intent, Activity.RESULT_OK, null);
            // After consent the first magic item connects over openvpn, the status becomes
            // CONNECTED and a redirect to home is prepared, with index still 1.
            waitFor(() -> s.isAnimationEnd, 20000);

            assertEquals(1, s.index);
            assertNotNull(SplashActivity.vpnManager);
            assertEquals("openvpn", VpnManager.protocol);
            assertEquals("CONNECTED", OpenVPNService.getStatus());
            assertTrue(VpnManager.magicVpnStarted);
            assertNotNull(s.redirectToHome);
        } finally {
            // Stops a pending retry from firing after the test.
            if (s.magicRetryTimer != null) s.magicRetryTimer.cancel();
            c.pause().stop().destroy();
        }
    }

    @Test
    public void apiClientsKeepCertificateAndHostChecks() {
        // Nulling the singleton makes initialize build a fresh client; both builders must keep
        // OkHttp's default hostname verifier.
        Retrofit before = RetrofitInit.retrofit;
        try {
            RetrofitInit.retrofit = null;
            for (Retrofit retrofit : Arrays.asList(RetrofitInit.initialize(base()), RetrofitInit.reInitialize(base()))) {
                assertSame(OkHostnameVerifier.INSTANCE, ((OkHttpClient) retrofit.callFactory()).hostnameVerifier());
            }
        } finally {
            RetrofitInit.retrofit = before;
        }
    }

    @Test
    public void fallbackDocumentGivesBaseUrl() throws Exception {
        String before = Constant.BASE_URL;
        Retrofit retrofit = RetrofitInit.retrofit;
        try {
            // the primary address is never served here; the fallback names a base where nothing listens
            ApiServer.data.getAsJsonObject("base").addProperty("server", "http://edge-host.example:81/");
            SplashActivity s = splash().get();

            waitFor(() -> s.btnTryAgain.getVisibility() == View.VISIBLE, 20000);

            assertEquals("http://edge-host.example:81/", Constant.BASE_URL);
            assertEquals("http://edge-host.example:81/", RetrofitInit.retrofit.baseUrl().toString());
        } finally {
            Constant.BASE_URL = before;
            RetrofitInit.retrofit = retrofit;
            ApiServer.load();
        }
    }

    @Test
    public void aesPayloadOfStandInDecrypts() throws Exception {
        // Uses a separate Retrofit client: log in for a token, fetch the encrypted magic payload,
        // and check that decryption yields the server's "magic" JSON; a malformed input must throw
        // IllegalStateException.
        APIInterface api = new Retrofit.Builder().baseUrl(base())
                .addConverterFactory(GsonConverterFactory.create()).build().create(APIInterface.class);
        String token = api.GET_APPLICATION_TOKEN(new LoginRequest(Constant.APPLICATION_USERNAME,
                Constant.APPLICATION_PASSWORD)).execute().body().getData().getToken();
        String encrypted = api.GET_MAGIC(new ServerRequest(token, 0, Constant.appTitleForApi))
                .execute().body().getDataEncrypted();
        Application app = RuntimeEnvironment.getApplication();

        assertEquals(ApiServer.data.get("magic"), JsonParser.parseString(AES256Manager.decryption(encrypted, app)));
        assertThrows(IllegalStateException.class, () -> AES256Manager.decryption("AAAA", app));
    }
}
