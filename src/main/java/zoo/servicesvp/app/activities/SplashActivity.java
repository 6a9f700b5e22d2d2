/*
 * Runs the app's start-up sequence as a chain of asynchronous API calls. Each successful reply
 * starts the next step, and any failure stops the chain and shows a try-again button. The order
 * is: base URL, then version check, then options, then the free server list (renewing the token on
 * a 401), then notifications, then the "magic" servers. Those servers are connected one after
 * another until a CONNECTED broadcast arrives or the list runs out. Either outcome leads to ad
 * loading and a timed hand-off to MainActivity. The steps share state through static fields in
 * Constant and VpnManager and through a few instance flags that decide when navigation may happen.
 */
package zoo.servicesvp.app.activities;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fyber.fairbid.ads.Interstitial;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.OpenVPNThread;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zoo.servicesvp.app.MainActivity;
import zoo.servicesvp.app.R;
import zoo.servicesvp.app.enums.ProtocolEnums;
import zoo.servicesvp.app.models.requests.ApplicationVersionRequest;
import zoo.servicesvp.app.models.requests.LoginRequest;
import zoo.servicesvp.app.models.requests.NotificationRequest;
import zoo.servicesvp.app.models.requests.OptionRequest;
import zoo.servicesvp.app.models.requests.ServerRequest;
import zoo.servicesvp.app.models.response.ApplicationVersion;
import zoo.servicesvp.app.models.response.BaseApi;
import zoo.servicesvp.app.models.response.LoginResponse;
import zoo.servicesvp.app.models.response.MagicResponse;
import zoo.servicesvp.app.models.response.NotificationResponse;
import zoo.servicesvp.app.models.response.OptionResponse;
import zoo.servicesvp.app.models.response.ServerResponse;
import zoo.servicesvp.app.retrofit.APIInterface;
import zoo.servicesvp.app.retrofit.RetrofitInit;
import zoo.servicesvp.app.services.SSHManagerService;
import zoo.servicesvp.app.sslsocks.gui.OpenVPNIntegrationHandler;
import zoo.servicesvp.app.sslsocks.service.StunnelIntentService;
import zoo.servicesvp.app.sslsocks.service.StunnelProcessManager;
import zoo.servicesvp.app.utils.AES256Manager;
import zoo.servicesvp.app.utils.AdsManager;
import zoo.servicesvp.app.utils.Constant;
import zoo.servicesvp.app.utils.FairBidInterface;
import zoo.servicesvp.app.utils.FairBidManager;
import zoo.servicesvp.app.utils.PrefUtils;
import zoo.servicesvp.app.utils.TypewriterView;
import zoo.servicesvp.app.utils.VpnManager;
import zoo.servicesvp.app.utils.ssh.SSHManager;

/**
 * Activity whose callbacks, timers and broadcast receiver all run on the same instance fields, so
 * the order in which those fields are set matters more than the order of the methods below.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Latest magic-server connection created by getMagic; onActivityResult uses it to start the
     * VPN once the user grants permission with request code 1.
     */
    public static VpnManager vpnManager = null;
    ImageView imgLogo;
    Button btnTryAgain;
    TextView txtVersion;
    /**
     * Created only when magic servers are cycled; the receiver and onDestroy cancel it.
     */
    Timer magicRetryTimer;
    SplashActivity mContext = this;
    /**
     * Eight-second redirect timer, replaced on each checkAndRedirect call; ad callbacks cancel it
     * while an ad is on screen.
     */
    Timer redirectToHome;
    TypewriterView tvTag;
    ProgressBar progressBar;
    TextView txtSplash;
    /**
     * Set only by afterLoadOptions; every path to MainActivity requires it to be true.
     */
    boolean isAnimationEnd = false;
    /**
     * Set only after notifications load; together with isAnimationEnd it gates every navigation to
     * MainActivity.
     */
    boolean isNetworkRequestCompleted = false;
    /**
     * Starts on the compile-time base URL and is rebuilt whenever Constant.BASE_URL changes, so
     * later calls go to the server that was fetched.
     */
    APIInterface apiInterface = RetrofitInit.initialize(Constant.BASE_URL).create(APIInterface.class);
    private long elapsedTime = 0;
    private OpenVPNIntegrationHandler openVPNIntegrationHandler = null;
    /**
     * Listens on the local "connectionState" action that onResume registers, and reads the
     * connection state from the "state" extra.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // A missing "state" extra throws here, and the catch below only prints the trace.
                if (intent.getStringExtra("state").equals("DISCONNECTED")) {
                    if (VpnManager.magicVpnStarted)
                        VpnManager.magicVpnStarted = false;

                }

                // First successful magic connection: the retry cycle ends and start-up continues
                // through afterLoadOptions.
                if (intent.getStringExtra("state").equals("CONNECTED")) {
                    VpnManager.magicVpnStarted = true;
                    // Cancelling stops the 30-second cycle, so no further magic server is tried
                    // after one connects.
                    magicRetryTimer.cancel();


                    Timer t = new Timer();

                    // tear down the magic connection after two minutes
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Rechecked on the timer thread because a DISCONNECTED broadcast in
                            // the meantime already cleared the flag, and then nothing is torn
                            // down.
                            if (VpnManager.magicVpnStarted) {
                                OpenVPNThread.stop();
                                VpnManager.magicVpnStarted = false;
                                // VpnManager.protocol picks which tunnel helper is running: the
                                // stunnel service, or else the SSH service plus its session.
                                if (VpnManager.protocol.equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                                    Intent stopIntent =
                                            new Intent(SplashActivity.this,
                                                    StunnelIntentService.class);
                                    stopService(stopIntent);
                                } else {
                                    final Intent intent = new Intent(SplashActivity.this, SSHManagerService.class);
                                    stopService(intent);
                                    SSHManager.closeSSH();
                                }

                            }
                        }
                    }, 120000);
                    // Runs right away, while the two-minute teardown waits in the background.
                    afterLoadOptions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Position in the magic server list; it grows by one per 30-second tick and is not reset here.
     */
    int index = 0;
    /**
     * Startup-ad state: 0 means no startup ad shown yet, and showStartupAds sets 2 once a FairBid
     * interstitial is shown; checkAndRedirect resets it to 0.
     */
    int adType = 0;
    /**
     * True means the redirect timer may go straight to MainActivity; showing a startup ad clears
     * it so the ad's close or failure callback navigates instead.
     */
    boolean skipAds = true;
    /**
     * Becomes true exactly when navigation to MainActivity starts, so the timer and ad callbacks
     * cannot each open it.
     */
    boolean screenIsOver = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Cleared on every launch so loadAds only preloads the splash startup ad when a magic VPN
        // is running.
        Constant.PING_FETCHED = false;

        initStunnel();
        initViews();
        getBaseUrl();
        listener();
        setProgressLevel("Start to load app", 5);

        FairBidManager.init(this);
    }

    /**
     * Checks and configures the stunnel helper, then creates the notification channel on API 26
     * and above, where channels are required. Creating a channel whose id already exists does not
     * add a second one, so running this on every launch is harmless.
     */
    private void initStunnel() {
        StunnelProcessManager.checkStunnel(this);
        StunnelProcessManager.setupConfig(this);
        // create NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_channel);
            String channelDesc = getString(R.string.notification_desc);
            int notificationImportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("NOTIFY_CHANNEL_2", channelName, notificationImportance);
            channel.setDescription(channelDesc);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * The try-again button restarts the whole chain from getBaseUrl, not from the step that
     * failed.
     */
    private void listener() {
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTryAgain.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Any step that fails calls showTryAgain, which brings this button back.
                getBaseUrl();
            }
        });

    }


    /**
     * Shared end point of the magic step: reached on connection, on exhausting the list, or when
     * there is nothing to try.
     */
    void afterLoadOptions() {
        setProgressLevel("Processing", 65);

        loadAds();
        // Set before checkAndRedirect so its eight-second timer sees the flag.
        isAnimationEnd = true;
        checkAndRedirect();


    }

    private void initViews() {
        imgLogo = findViewById(R.id.img_logo);
        tvTag = findViewById(R.id.tagline_typewriter);
        btnTryAgain = findViewById(R.id.btnTryAgain);
        txtVersion = findViewById(R.id.txtVersion);
        progressBar = findViewById(R.id.splash_progressBar);


    }



    /**
     * First network step. A successful reply replaces Constant.BASE_URL and the Retrofit client
     * and moves on to the version check; a non-2xx reply, an exception or a transport failure all
     * fall back to the second endpoint.
     */
    private void getBaseUrl() {
        Log.d(TAG, "getBaseUrl() called");
        setProgressLevel("Get Basic Configuration", 15);
        apiInterface.GET_BASE_URL().enqueue(new Callback<BaseApi>() {
            @Override
            public void onResponse(Call<BaseApi> call, Response<BaseApi> response) {
                try {
                    if (response.isSuccessful()) {
                        // A null body or server field throws here and is routed to the fallback by
                        // the catch.
                        Constant.BASE_URL = response.body().getServer();
                        apiInterface = RetrofitInit.reInitialize(Constant.BASE_URL).create(APIInterface.class);

                        //call main init
                        checkApplicationVersion();
                        return;
                    }
                    // Reached for non-2xx codes.
                    getBaseUrlFallBack();

                } catch (Exception e) {
                    Log.e(TAG, "onResponse: GET_BASE_URL", e);
                    getBaseUrlFallBack();
                }
            }

            @Override
            public void onFailure(Call<BaseApi> call, Throwable t) {
                Log.e(TAG, "onFailure: GET_BASE_URL", t);
                getBaseUrlFallBack();

            }
        });
    }

    /**
     * Second and last attempt to find the base URL; unlike the first, its failures end in the
     * try-again button with a toast that says which case occurred.
     */
    private void getBaseUrlFallBack() {
        Log.d(TAG, "getBaseUrlFallBack() called");

        // Rebuilds the client on whatever Constant.BASE_URL currently holds before calling the
        // fallback endpoint.
        apiInterface = RetrofitInit.reInitialize(Constant.BASE_URL).create(APIInterface.class);

        apiInterface.GET_BASE_URL_FALL_BACK().enqueue(new Callback<BaseApi>() {
            @Override
            public void onResponse(Call<BaseApi> call, Response<BaseApi> response) {
                try {
                    if (response.isSuccessful()) {
                        Constant.BASE_URL = response.body().getServer();
                        apiInterface = RetrofitInit.reInitialize(Constant.BASE_URL).create(APIInterface.class);

                        //call main init
                        checkApplicationVersion();
                        return;
                    }
                    // Non-2xx reply, with the HTTP code shown to the user.
                    showTryAgain();
                    Toast.makeText(SplashActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();


                    return;
                } catch (Exception e) {
                    showTryAgain();
                    Log.e(TAG, "onResponse Catch: ", e);
                    Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseApi> call, Throwable t) {
                showTryAgain();
                Log.e(TAG, "onFailure: ", t);
                Toast.makeText(SplashActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Reached only from getServerList on a 401. It logs in with the fixed application credentials
     * from Constant, stores the token under "TOKEN" and reruns the server-list step.
     */
    private void getApplicationToken() {
        Log.d(TAG, "getApplicationToken() called");
        apiInterface.GET_APPLICATION_TOKEN(new LoginRequest(Constant.APPLICATION_USERNAME, Constant.APPLICATION_PASSWORD)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                try {
                    if (response.isSuccessful()) {

                        // Later requests read this key, with "YOUR_DEFAULT_TOKEN" as the default
                        // before a login has happened.
                        PrefUtils.saveToPrefs(getApplicationContext(), "TOKEN", response.body().getData().getToken());

                        // Retries the server list; if that returns 401 again, this method runs
                        // again.
                        checkUserSubscription();
                        return;
                    }
                    showTryAgain();
                    Toast.makeText(SplashActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();


                    return;
                } catch (Exception e) {
                    showTryAgain();
                    Log.e(TAG, "onResponse Catch: ", e);
                    Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                showTryAgain();
                Log.e(TAG, "onFailure: ", t);
                Toast.makeText(SplashActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Loads system settings into Constant.options, chooses the ad network from them, saves them as
     * JSON under "OPTIONS" and continues to the server list.
     */
    private void getOption() {
        setProgressLevel("Getting Extra Options", 35);

        Log.d(TAG, "getOption() called");
        boolean isFirstUse = (boolean) PrefUtils.getFromPrefs(mContext, "isFirstUse", true);
        Log.d(TAG, "BASE URL IS " + Constant.BASE_URL);

        apiInterface.GET_OPTION(new OptionRequest()).enqueue(new Callback<OptionResponse>() {
            @Override
            public void onResponse(Call<OptionResponse> call, Response<OptionResponse> response) {
                try {
                    if (response.isSuccessful()) {

                        Constant.options = response.body().getData().getSystem_settings();
                        // Only the exact value "admob" selects AdMob; any other string selects the
                        // AppoDeal/FairBid path. A null value throws and ends in try-again.
                        if (Constant.options.getAds().equals("admob")) {

                            Constant.APP_AD_TYPE = Constant.AdEnum.Admob;
                        } else {
                            Constant.APP_AD_TYPE = Constant.AdEnum.AppoDeal;
                        }
                        // Saved as JSON so other screens can read the options back without this
                        // request.
                        PrefUtils.saveToPrefs(getApplicationContext(), "OPTIONS", new Gson().toJson(Constant.options));


                        // Moves on to the free server list.
                        checkUserSubscription();
                        return;
                    }
                    showTryAgain();
                    Toast.makeText(SplashActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();


                    return;
                } catch (Exception e) {
                    showTryAgain();
                    Log.e(TAG, "onResponse Catch: ", e);
                    Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<OptionResponse> call, Throwable t) {
                showTryAgain();
                Log.e(TAG, "onFailure: " + t.getMessage());
                Toast.makeText(SplashActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Only sets the progress text and loads the FREE server list; isEnd is false and getServerList
     * only logs it.
     */
    private void checkUserSubscription() {


        setProgressLevel("Checking Subscription", 45);
        getServerList(Constant.SERVER_TYPE.FREE.getValue(), false);

    }

    /**
     * Fetches the encrypted magic-server list and decides whether to try connecting to those
     * servers before leaving the splash screen. It is reached only through the two-second delay
     * after notifications load.
     */
    private void getMagic() {
        try {
            // Until a login has stored a token, the placeholder default is sent.
            String token = (String) PrefUtils.getFromPrefs(getApplicationContext(), "TOKEN", "YOUR_DEFAULT_TOKEN");

            setProgressLevel("Loading Magics", 45);
            // Sends type 0 together with Constant.appTitleForApi, unlike getServerList, which
            // sends only the token and type.
            apiInterface.GET_MAGIC(new ServerRequest(token, 0, Constant.appTitleForApi))
                    .enqueue(new Callback<ServerResponse>() {
                        @Override
                        public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {



                            // An unsuccessful answer (no body) or a payload that does not decrypt
                            // ends in the try-again button, as in the other steps.
                            MagicResponse magicResponse;
                            try {
                                magicResponse = new Gson().fromJson(AES256Manager.decryption(response.body().getDataEncrypted(), mContext), MagicResponse.class);
                            } catch (Exception e) {
                                showTryAgain();
                                Log.e(TAG, "onResponse Catch: ", e);
                                Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                                return;
                            }


                            // Stored before the size check so the flag is set even when the list
                            // is empty.
                            Constant.AADS_IS_ENABLED = magicResponse.get_aads();
                            if (magicResponse.getItems().size() > 0) { // magic servers are there
                                Constant.AADS_IS_ENABLED = magicResponse.get_aads();
                                // With servers present, connection attempts happen only when
                                // getMagic_api_iran() is true; otherwise start-up continues at
                                // once.
                                if (magicResponse.getMagic_api_iran()) {

                                    // try each magic server in turn, every 30 seconds
                                    magicRetryTimer = new Timer();
                                    magicRetryTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs one tick after the last server was tried. For
                                                    // example, with three servers the ticks at 0, 30 and
                                                    // 60 seconds connect items 0, 1 and 2, and the tick
                                                    // at 90 seconds finds index 3, stops the timer and
                                                    // continues.
                                                    if (index == magicResponse.getItems().size()) {
                                                        magicRetryTimer.cancel();
                                                        afterLoadOptions();
                                                        return;
                                                    }
                                                    // Stops whatever tunnel the previous attempt started
                                                    // before the next server is tried, choosing by
                                                    // VpnManager.protocol.
                                                    if (VpnManager.protocol.equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                                                        Intent stopIntent =
                                                                new Intent(SplashActivity.this,
                                                                        StunnelIntentService.class);
                                                        stopService(stopIntent);
                                                    } else {
                                                        final Intent intent = new Intent(SplashActivity.this, SSHManagerService.class);
                                                        stopService(intent);
                                                        SSHManager.closeSSH();
                                                    }
                                                    // The stunnel config is rewritten for the current
                                                    // item only when the magic protocol is stunnel.
                                                    if (magicResponse.getMagic_api_protocol().equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                                                        StunnelProcessManager.changeConfigContent(getApplicationContext(), magicResponse.getItems().get(index));
                                                    }
                                                    // Stored in the static field so onActivityResult can
                                                    // call startVpn if the system asks for VPN
                                                    // permission.
                                                    vpnManager = new VpnManager(magicResponse.getMagic_api_protocol(), magicResponse.getItems().get(index), SplashActivity.this);
                                                    vpnManager.connect();
                                                    index++;
                                                }
                                            });
                                        }
                                    }, 0, 30000);
                                } else {
                                    afterLoadOptions();
                                }
                            } else { // no magic servers are set
                                afterLoadOptions();
                            }


                        }

                        @Override
                        public void onFailure(Call<ServerResponse> call, Throwable t) {
                            // On failure the try-again button restarts the chain.
                            showTryAgain();
                            Toast.makeText(mContext, "Failed to load data", Toast.LENGTH_SHORT).show();

                        }
                    });
        } catch (Exception ignore) {
            System.out.println("EXCEPTION OCCURRED");
        }
    }

    /**
     * Fetches a server list of the given type and decrypts it into the response body. For the FREE
     * type it fills Constant.freeServices and Constant.fastServer, then starts the notifications
     * step. A 401 goes to getApplicationToken; other failures show try-again.
     */
    private void getServerList(int type, boolean isEnd) {
        setProgressLevel("Loading Servers", 45);
        Log.d(TAG, "getServerList() called with: type = [" + type + "], isEnd = [" + isEnd + "] , address = [" + RetrofitInit.retrofit.baseUrl().toString() + "] base = [" + Constant.BASE_URL + "] ");
        String token = (String) PrefUtils.getFromPrefs(getApplicationContext(), "TOKEN", "YOUR_DEFAULT_TOKEN");

        apiInterface.GET_SERVERS(new ServerRequest(token, type))
                .enqueue(new Callback<ServerResponse>() {
                    @Override
                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                        try {
                            if (response.isSuccessful()) {
                                System.out.println("SERVER DATA IS ");
                                System.out.println("BEFORE: ");
                                System.out.println(response.body().getData());
                                System.out.println("AFTER:");
                                // Decrypts getDataEncrypted with AES256Manager only to print it;
                                // the next line decrypts it again for real use.
                                System.out.println(new Gson().fromJson(AES256Manager.decryption(response.body().getDataEncrypted(), mContext), ServerResponse.Data.class).getItems());

                                // The plain data field is replaced by the decrypted payload, so
                                // getData() below returns the decrypted list.
                                response.body().setData(new Gson().fromJson(AES256Manager.decryption(response.body().getDataEncrypted(), mContext), ServerResponse.Data.class));

                                // Only the FREE type updates the static lists; other types still
                                // continue to notifications.
                                if (type == Constant.SERVER_TYPE.FREE.getValue()) {
                                    Constant.freeServices = response.body().getData().getItems();
                                    // If several servers are marked fast, the last one in the list
                                    // wins; if none are, Constant.fastServer keeps its previous
                                    // value.
                                    for (int i = 0; i < Constant.freeServices.size(); i++) {
                                        if (Constant.freeServices.get(i).isFast()) {
                                            Constant.fastServer = Constant.freeServices.get(i);
                                        }
                                    }
                                }

                                // The next step is started before the pings task.
                                getNotifications();
                                // Runs off the main thread; getPings only stores the last free
                                // server under Constant.LAST_SERVER and skips this when the list
                                // is empty.
                                AsyncTask.execute(() -> getPings());
                                return;
                            }
                            // Checked only after the success branch, so a 401 triggers a login and
                            // a retry instead of the error button.
                            if (response.code() == 401) {
                                getApplicationToken();
                                return;
                            }

                            showTryAgain();
                            Toast.makeText(SplashActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();


                            return;
                        } catch (Exception e) {
                            showTryAgain();
                            Log.e(TAG, "onResponse Catch: ", e);
                            Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerResponse> call, Throwable t) {
                        showTryAgain();
                        Log.e(TAG, "onFailure: ", t);
                        Toast.makeText(SplashActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * Posts to the UI thread so it can be called from any callback. It swaps the progress bar for
     * the try-again button and replaces the tagline with "Error!".
     */
    private void showTryAgain() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnTryAgain.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                tvTag.setText("Error!");
            }
        });

    }


    /**
     * Despite its name, it only logs the list size and saves a server.
     */
    private void getPings() {


        System.out.println("GET SIZE IS " + Constant.freeServices.size());

        // Saves the last entry: with three servers, index 2 is stored.
        if (!Constant.freeServices.isEmpty()) {
            PrefUtils.saveToPrefs(mContext, Constant.LAST_SERVER, new Gson().toJson(Constant.freeServices.get(Constant.freeServices.size()-1)));
        }
    }

    /**
     * Sends the token and a per-install UUID, stores the notification list and then schedules the
     * magic-server step.
     */
    private void getNotifications() {
        String token = (String) PrefUtils.getFromPrefs(getApplicationContext(), "TOKEN", "YOUR_DEFAULT_TOKEN");
        String uuid = (String) PrefUtils.getFromPrefs(mContext, "UUID", "");
        // The empty default marks a first run; the new UUID is saved so later launches reuse it.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            PrefUtils.saveToPrefs(getApplicationContext(), "UUID", uuid);

        }

        apiInterface.GET_NOTIFICATIONS(new NotificationRequest(token, uuid))
                .enqueue(new Callback<NotificationResponse>() {
                    @Override
                    public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                        try {
                            if (response.isSuccessful()) {

                                Constant.notificationList = response.body().getData().getItems();
                                // Marks the network part as finished, one of the two conditions
                                // for navigation, before the magic step starts two seconds later.
                                isNetworkRequestCompleted = true;

                                //now its time to get the magic servers
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getMagic();
                                    }
                                }, 2000);

                                return;
                            }
                            showTryAgain();
                            Toast.makeText(SplashActivity.this, "Response is Invalid. Code:" + response.code(), Toast.LENGTH_SHORT).show();


                            return;
                        } catch (Exception e) {
                            showTryAgain();
                            Log.e(TAG, "onResponse Catch: ", e);
                            Toast.makeText(SplashActivity.this, "Error in Parse Data", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<NotificationResponse> call, Throwable t) {
                        showTryAgain();
                        Log.e(TAG, "onFailure: ", t);
                        Toast.makeText(SplashActivity.this, "Server is unreachable", Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * Moves to the final progress stages and arms an eight-second timer that opens MainActivity
     * once both gating flags are true. It also tries to show a startup ad, which can take over
     * navigation. For example, with no ad shown, progress reads 90 at once, 99 three seconds
     * later, and the screen changes at eight seconds.
     */
    void checkAndRedirect() {
        adType = 0;
        setProgressLevel("Finalizing", 90);
        // The 99 stage is typed out by the typewriter view, unlike the earlier stages.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setProgressLevel("Fast, Unlimited, Safe", 99);
            }
        }, 3000);


        // Assumes no ad is showing; showStartupAds clears it if an ad appears.
        skipAds = true;
        redirectToHome = new Timer();
        redirectToHome.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // One-shot timer: cancelled as soon as it fires.
                        redirectToHome.cancel();
                        if (isAnimationEnd && isNetworkRequestCompleted) {
                            if (!screenIsOver) {
                                if (skipAds) {
                                    screenIsOver = true;
                                    skipAds = false;
                                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                                    finish();
                                } else {
                                    // Reached when an ad cleared skipAds without navigating. This
                                    // restarts the wait: adType and skipAds are reset and a new
                                    // timer and ad attempt begin.
                                    checkAndRedirect();
                                }
                            }
                        }
                    }
                });
            }
        }, 8000);

        // Called after the timer is armed so the ad callbacks can cancel redirectToHome.
        showStartupAds();

    }

    /**
     * Preloads ads for the chosen network unless the user is subscribed.
     */
    void loadAds() {
        setProgressLevel("Loading Final Data", 75);

        // Subscribers skip every ad load, including the startup ad.
        if (Constant.USER_IS_SUBSCRIBE)
            return;

        // Preloads the before-connect interstitial; every callback is empty, so the load itself is
        // the only effect.
        if (Constant.APP_AD_TYPE == Constant.AdEnum.AppoDeal) {
            FairBidManager.loadInterstitial(FairBidManager.beforeConnectPlacementId, new FairBidInterface() {
                @Override
                public void onAvailable() {

                }

                @Override
                public void onUnavailable() {

                }

                @Override
                public void onShow() {

                }

                @Override
                public void onHide() {

                }

                @Override
                public void onShowFailure() {

                }

                @Override
                public void onClick() {

                }

                @Override
                public void onRequestStart() {
                    System.out.println("FAIRBID: ON REQ SENT FROM LINE 259");
                }
            }, null);
        }

        // For AdMob, the SDK is initialised and the home banner and before-connect ad are loaded
        // from here.
        if (Constant.APP_AD_TYPE == Constant.AdEnum.Admob) {
            AdsManager.initializeAdmob(mContext);
            AdsManager.loadHomeBanner(mContext);
            AdsManager.loadBeforeConnectAd(mContext);
        }

        // PING_FETCHED is reset in onCreate, so this startup-ad preload runs only when a magic VPN
        // is up.
        if (!Constant.PING_FETCHED) {
            if (!VpnManager.magicVpnStarted) return;
            AdsManager.loadStartupAdFromSplash(mContext);
        }

    }


    /**
     * Shows a startup interstitial on the chosen network and lets its callbacks open MainActivity
     * when the ad closes or fails. If the ad shows, the redirect timer is cancelled.
     */
    private void showStartupAds() {
        // No startup ad is shown unless a magic VPN connection is up.
        if (!VpnManager.magicVpnStarted) return;

        if (Constant.APP_AD_TYPE == Constant.AdEnum.AppoDeal) {
            FairBidManager.loadInterstitial(FairBidManager.startupPlacementId, new FairBidInterface() {
                @Override
                public void onAvailable() {
                    // adType == 0 lets only the first availability callback show an ad, and
                    // screenIsOver stops one appearing after navigation has begun.
                    if (adType == 0 && Interstitial.isAvailable(FairBidManager.startupPlacementId) && !screenIsOver) {
                        adType = 2;
                        skipAds = false;
                        AdsManager.startupAdsShowedInSplash = true;
                        Interstitial.show(FairBidManager.startupPlacementId, SplashActivity.this);
                    }


                }

                @Override
                public void onUnavailable() {

                }

                @Override
                public void onShow() {
                    // The ad owns navigation from here; onHide or onShowFailure opens
                    // MainActivity.
                    redirectToHome.cancel();
                }

                @Override
                public void onHide() {

                    // The same three conditions as the timer, so whichever path comes first
                    // navigates and the others do nothing.
                    if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                        skipAds = false;
                        screenIsOver = true;
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    }

                }

                @Override
                public void onShowFailure() {
                    if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                        skipAds = false;
                        screenIsOver = true;
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    }
                }

                @Override
                public void onClick() {

                }

                @Override
                public void onRequestStart() {

                }
            }, null);
        }

        // Only a preloaded AdMob ad is shown; if loadAds had nothing to preload, this branch is
        // skipped and the timer handles navigation.
        if (Constant.APP_AD_TYPE == Constant.AdEnum.Admob && AdsManager.startupAppInterstitialAd != null && !screenIsOver) {


            // The callback is attached before showStartupAdFromSplash so the show and dismiss
            // events reach this activity.
            AdsManager.startupAppInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {


                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    redirectToHome.cancel();

                    super.onAdShowedFullScreenContent();
                    // Marks the ad as used in the splash, and skipAds false keeps the timer path
                    // from navigating on top of the ad.
                    AdsManager.startupAdsShowedInSplash = true;
                    skipAds = false;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    super.onAdFailedToShowFullScreenContent(adError);
                    // On a failed show, navigation happens right away instead of waiting for the
                    // timer.
                    if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                        skipAds = false;
                        screenIsOver = true;
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    }

                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    super.onAdDismissedFullScreenContent();
                    if (isAnimationEnd && isNetworkRequestCompleted && !screenIsOver) {
                        skipAds = false;
                        screenIsOver = true;
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    }
                }
            });


            AdsManager.showStartupAdFromSplash(mContext);
        }


    }


    /**
     * Compares the server's latest version with 2.7. A newer one opens the update dialog, which
     * continues to getOption when dismissed; otherwise getOption runs directly. A null body or
     * parse error ends in try-again.
     */
    private void checkApplicationVersion() {


        setProgressLevel("Checking Application Version", 25);
        apiInterface.CHECK_APPLICATION_VERSION(new ApplicationVersionRequest("android"))
                .enqueue(new Callback<ApplicationVersion>() {
                    @Override
                    public void onResponse(Call<ApplicationVersion> call, Response<ApplicationVersion> response) {
                        try {
                            // The server's last_version is compared with 2.7 part by part: "2.8"
                            // and "2.10" prompt an update; a non-numeric value ends in showTryAgain.
                            String[] lastVersion = response.body().getApplicationVersionData().getLast_version().split("\\.");
                            // A version without a dot counts as minor 0, so "2" does not prompt;
                            // "2.7.1" gives minor 7 and does not prompt either.
                            int minor = lastVersion.length > 1 ? Integer.parseInt(lastVersion[1]) : 0;
                            // && binds tighter than ||, so this reads: major above 2, or major 2
                            // with minor above 7. For example, "3.0" prompts through the first
                            // test.
                            if (Integer.parseInt(lastVersion[0]) > 2 || Integer.parseInt(lastVersion[0]) == 2 && minor > 7) {
                                // The chain pauses here; it resumes only from the dialog's dismiss
                                // listener.
                                showDialog(response.body().getApplicationVersionData().isIs_force_update(), response.body().getApplicationVersionData().getDl_url());
                                return;
                            }
                            getOption();
                        } catch (Exception ignore) {
                            // Also catches a NumberFormatException from a non-numeric version
                            // part.
                            showTryAgain();

                        }
                    }

                    @Override
                    public void onFailure(Call<ApplicationVersion> call, Throwable t) {
                        showTryAgain();
                    }
                });
    }


    /**
     * Full-screen update dialog with a store link and a direct download link. Closing it continues
     * start-up with getOption; a forced update hides the close icon and cannot be cancelled, so
     * the chain stays stopped.
     */
    public void showDialog(boolean isForceUpdate, String directLinkDownload) {


        final Dialog dialog = new Dialog(this, R.style.Theme_D1NoTitleDim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_application);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Clears the blur flag so the window behind is not blurred.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        ImageView imgClose = dialog.findViewById(R.id.imgClose);
        TextView txtGooglePlay = dialog.findViewById(R.id.txtGooglePlay);
        TextView txtDirectLink = dialog.findViewById(R.id.txtDirectLink);
        // Forced updates leave the user no way to dismiss, so the dismiss listener below never
        // fires.
        if (isForceUpdate) {
            imgClose.setVisibility(View.GONE);
            dialog.setCancelable(false);
        } else {

            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        }


        // Fires for the close icon and, when cancelable, for back presses, and resumes the chain
        // at getOption.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getOption();
            }
        });
        txtDirectLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the server-provided URL; the dialog stays open.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(directLinkDownload));
                startActivity(intent);
            }
        });
        txtGooglePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String appPackageName = getPackageName();
                try {
                    // Tries the store app's market: scheme first and falls back to the web page
                    // when no app can handle it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });
        dialog.show();
    }

    /**
     * Updates the tagline and progress bar; called from the UI thread by onCreate and the Retrofit
     * callbacks.
     */
    public void setProgressLevel(String message, int progress) {

        // Only the last stage is animated: the text is cleared, then typed after a 300 ms pause;
        // every other value replaces the text at once.
        if (progress == 99) {
            tvTag.setText("");
            tvTag.pause(300)
                    .type(message)
                    .pause()
                    .run(() -> {

                    });


        } else {
            tvTag.setText(message);

        }


        // Progress values in this class run from 5 to 99.
        progressBar.setProgress(progress);

    }

    /**
     * Request code 1 starts the pending magic VPN after the permission screen returns OK; codes
     * 100 and 101 go to the OpenVPN integration handler only when it is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Assumes getMagic has already assigned vpnManager.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            vpnManager.startVpn();
        }
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (openVPNIntegrationHandler != null) {
                    openVPNIntegrationHandler.doVpnPermissionRequest();
                }
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (openVPNIntegrationHandler != null) {
                    openVPNIntegrationHandler.connectProfile();
                }
            }
        }
    }

    /**
     * Refreshes stunnel status and re-registers the connection-state receiver each time the screen
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("HOOKVPN", "RECEIVER HAS BEEN REGISTERED");
        StunnelIntentService.checkStatus(this);
        //registering the broadcast receiver to update state, once however often the screen resumes
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));

    }

    /**
     * Releases the handler, the receiver and both timers so no timer task runs against a finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (openVPNIntegrationHandler != null) {
            openVPNIntegrationHandler.unbind();
        }
        //unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Null until checkAndRedirect has run.
        if (redirectToHome != null) {
            redirectToHome.cancel();
        }
        // Stops trying magic servers once the user has left.
        if (magicRetryTimer != null) {
            magicRetryTimer.cancel();
        }
    }

}
