/*
 * Main screen of a VPN client that connects and disconnects through OpenVPN configs, a
 * stunnel/TROJAN helper or an SSH (SSD) tunnel, and switches between home, connecting and
 * connected fragments. A connect starts in connectTOVpn, which checks the selected server's fields
 * for the protocol in Constant.options, then goes to prepareVpn for the VpnService permission and
 * to startVpn, which downloads the config on a worker thread and hands it to OpenVpnApi. Tunnel
 * state comes back through the local "connectionState" broadcast, which is registered only between
 * onResume and onPause, and setStatus turns it into fragment changes, interstitials and stopVpn
 * calls. The flags vpnStart, forceCloseVpn, isConnectToNewServer and callForFullScreenAdmob are
 * shared by these callbacks. The selected server is also kept as JSON under Constant.LAST_SERVER
 * so it can be restored.
 */
package zoo.servicesvp.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fyber.fairbid.ads.Interstitial;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import zoo.servicesvp.app.activities.NotificationActivity;
import zoo.servicesvp.app.activities.ProfileActivity;
import zoo.servicesvp.app.adapters.ServersAdapter;
import zoo.servicesvp.app.enums.ProtocolEnums;
import zoo.servicesvp.app.fragments.ConnectedFragment;
import zoo.servicesvp.app.fragments.ConnectingFragment;
import zoo.servicesvp.app.fragments.HomeFragment;
import zoo.servicesvp.app.models.response.ServerResponse;
import zoo.servicesvp.app.receivers.DisconnectVPN;
import zoo.servicesvp.app.services.SSHManagerService;
import zoo.servicesvp.app.sslsocks.gui.OpenVPNIntegrationHandler;
import zoo.servicesvp.app.sslsocks.service.StunnelIntentService;
import zoo.servicesvp.app.sslsocks.service.StunnelProcessManager;
import zoo.servicesvp.app.utils.AdsInterface;
import zoo.servicesvp.app.utils.AdsManager;
import zoo.servicesvp.app.utils.Constant;
import zoo.servicesvp.app.utils.DialogManager;
import zoo.servicesvp.app.utils.FairBidInterface;
import zoo.servicesvp.app.utils.FairBidManager;
import zoo.servicesvp.app.utils.PrefUtils;
import zoo.servicesvp.app.utils.VpnManager;
import zoo.servicesvp.app.utils.ssh.SSHManager;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "VpnMain";
    public static final String CHANNEL_ID = "NOTIFY_CHANNEL_1";
    /**
     * The activity itself, typed as Activity, used wherever a Context is needed, including from
     * anonymous callbacks.
     */
    Activity mContext = this;
    FragmentTransaction fragmentTransaction;
    public HomeFragment homeFragment;
    ConnectingFragment connectingFragment;
    public ConnectedFragment connectedFragment;
    /**
     * Fragment most recently passed to changeFragment. Other code compares it by identity with the
     * three fragment fields to avoid replacing a screen with itself.
     */
    Fragment lastFragment = null;
    BottomSheetBehavior<NestedScrollView> bottomSheetBehavior;
    /**
     * Static, so it is shared by all instances. It is forced false when Constant ads_force is "0",
     * and otherwise set true on returning home and false once an after-connect ad is shown, fails
     * or is clicked.
     */
    public static boolean appClosedTooSoon = true;

    private ImageView imgMenu, imgNotification, imgForClickBottomSheet;
    private RecyclerView rvServers, rvServerList;
    public LinearLayout checkboxSelected;
    private LinearLayout toolbar;
    public ImageView imgUncheck;
    private FrameLayout frameLayout;
    private NestedScrollView bottomSheet;
    public ProgressDialog progressDialog;
    public ProgressDialog progressDialogForConnect;
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;

    private final OpenVPNThread vpnThread = new OpenVPNThread();
    public OpenVPNService vpnService = new OpenVPNService();

    /**
     * True once a tunnel was started from this screen while VpnManager.magicVpnStarted is false.
     * Most ad callbacks check it again because the user may have disconnected while an ad was
     * loading.
     */
    public boolean vpnStart = false;
    /**
     * Set by newServer just before reconnecting, so the DISCONNECTED status from the old tunnel
     * does not send the user home. startVpn and the disconnect dialog clear it.
     */
    boolean isConnectToNewServer = false;
    /**
     * Guard so the after-connect ad flow starts only once per connection. It is cleared on ad
     * dismissal or failure and by stopVpn. In the FairBid branch only stopVpn clears it.
     */
    public boolean callForFullScreenAdmob = false;

    public ServersAdapter serverAdapter;
    public ServerResponse.Data.Items server;
    boolean closeApp = false;
    int duration = 0;
    public AdRequest adRequest = new AdRequest.Builder().build();
    public boolean isAppOpen = true;

    /**
     * Set when the user confirms a disconnect. If a CONNECTED status still arrives afterwards,
     * setStatus tears the tunnel down instead of showing it as connected.
     */
    boolean forceCloseVpn = false;

    public ServerResponse.Data.Items fastest = null;

    public boolean beforeConnectAdsShowed = false;

    /**
     * Stays null unless startStunnelService finds a non-blank "open_vpn_profile" preference, so
     * every use is null-checked.
     */
    private OpenVPNIntegrationHandler openVPNIntegrationHandler = null;
    /**
     * Receiver registered in onCreate for the "android.mybroadcast" action and unregistered in
     * onDestroy. The two calls must stay paired.
     */
    private final DisconnectVPN disconnectVPN = new DisconnectVPN();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Done before initializeVPN, which reads the service status and sets up the VpnStatus log
        // cache.
        VpnStatus.setContext(this);

        // Views and both progress dialogs must exist before SettingUpRecycler and before any
        // changeFragment call, which dismisses the dialogs.
        initViews();
        initAds();
        initStunnel();
        IntentFilter filter = new IntentFilter("android.mybroadcast");
        // Uses the activity context, so the receiver lives only as long as this activity.
        registerReceiver(disconnectVPN, filter);


        // Each fragment is created once and reused. changeFragment, onBackPressed and the ad
        // callbacks compare against these exact instances, so replacing them would break those
        // identity checks.
        homeFragment = new HomeFragment();
        connectingFragment = new ConnectingFragment();
        connectedFragment = new ConnectedFragment();


        SettingUpRecycler();
        // Commits homeFragment as the first page. The commit is asynchronous, so the newServer
        // call below may reach homeFragment before its views exist, and that is why newServer
        // wraps those calls in try.
        setupFirstPageAndBottomSheet();

        Log.d("SplashActivity", "Before InitializeVPN");
        initializeVPN();
        Log.d("SplashActivity", "After InitializeVPN");

        // check server ping all server
        AsyncTask.execute(this::getPings);

        // Selects Constant.fastServer without connecting, replacing the server restored by
        // initializeVPN. If fastServer is null, LAST_SERVER keeps its old value and onResume
        // restores the server from it.
        newServer(Constant.fastServer, false);

        // Defaults to true when the preference was never saved.
        OpenVPNService.autoConnect= (Boolean) PrefUtils.getFromPrefs(mContext, Constant.AUTO_CONNECT, true);

        // An ads_force value of "0" turns off the flag at startup, the same rule changeFragment
        // applies on returning home.
        if (Constant.options.getAds_force().equals("0"))
            appClosedTooSoon = false;
    }
    /**
     * Prepares the stunnel binary and config, then creates the notification channel CHANNEL_ID on
     * API 26 and later. Creating a channel with an existing id only updates its name and
     * description, so repeating this on every onCreate is harmless.
     */
    private void initStunnel() {
        StunnelProcessManager.checkStunnel(this);
        StunnelProcessManager.setupConfig(this);
        // Create the Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String settingsName = getString(R.string.notification_channel);
            String settingsDesc = getString(R.string.notification_desc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID, settingsName, importance);
            channel.setDescription(settingsDesc);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

    }

    /**
     * Starts the stunnel service. If a profile name is stored under "open_vpn_profile", it also
     * binds an OpenVPNIntegrationHandler for that profile. A missing key gives "", which is blank,
     * so no handler is made.
     */
    private void startStunnelService() {
        StunnelIntentService.start(this);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String profileName = prefs.getString("open_vpn_profile", "");


        if (profileName.trim().length() > 0) {
            openVPNIntegrationHandler = new OpenVPNIntegrationHandler(this, () -> {
            }, profileName, false);
            openVPNIntegrationHandler.bind();
        }

    }

    /**
     * Used by stopVpn for the TROJAN and Stunnel protocols.
     */
    private void stopStunnelService() {
        stopService(new Intent(this, StunnelIntentService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is released before the activity goes away. It exists only if
        // startStunnelService found a profile.
        if (openVPNIntegrationHandler != null)
            openVPNIntegrationHandler.unbind();
        unregisterReceiver(disconnectVPN);
        // Cancels a pending SSH poll so its task cannot call prepareVpn on a destroyed activity.
        if (checkSSHBeforeConnect != null) checkSSHBeforeConnect.cancel();
    }

    private void initAds() {
        // The AppoDeal enum value selects the FairBid path. Every other ad type uses the AdMob
        // startup interstitial.
        if (Constant.APP_AD_TYPE == Constant.AdEnum.AppoDeal) showStartupFairBid();
        else showStartupAdmob();
    }

    /**
     * Polls every second for AdsManager.startupAppInterstitialAd. The first check runs after 1 s,
     * and a retry is queued while trying is below 10, so there are at most 11 checks over about 11
     * s. trying is never reset, so the retries are spent once per activity.
     */
    private void showStartupAdmob() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AdsManager.startupAppInterstitialAd != null) {
                    // The callback is attached before showing. When the startup ad closes while
                    // the VPN is already up, it chains straight into the after-connect
                    // interstitial.
                    AdsManager.startupAppInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();

                            if (vpnStart) {
                                AdsManager.loadAfterConnectAds(mContext, new AdsInterface() {
                                    @Override
                                    public void onAdLoaded(InterstitialAd interstitialAd) {
                                        // Checked again because loading is asynchronous and the
                                        // tunnel may have stopped meanwhile. In that case only the
                                        // guard flag is released.
                                        if (vpnStart) {
                                            AdsManager.afterConnectInterstitialAd = interstitialAd;
                                            AdsManager.afterConnectInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                @Override
                                                public void onAdDismissedFullScreenContent() {
                                                    super.onAdDismissedFullScreenContent();
                                                    callForFullScreenAdmob = false;
                                                }
                                            });

                                            AdsManager.showAfterConnectAds(MainActivity.this);
                                        } else {
                                            callForFullScreenAdmob = false;
                                        }
                                    }

                                    @Override
                                    public void onAdFailed() {
                                        if (vpnStart) {
                                            // With no ad available, the connected screen is shown
                                            // directly, unless it is already the current one.
                                            if (lastFragment != connectedFragment) {
                                                changeFragment(connectedFragment);
                                            }
                                        }
                                        callForFullScreenAdmob = false;
                                    }

                                    @Override
                                    public void swipeAds() {

                                    }
                                });
                            }
                        }
                    });
                    // The ad is shown here only if the splash screen did not already show it and
                    // VpnManager.magicVpnStarted is set. Otherwise the ad is kept but not shown.
                    if (!AdsManager.startupAdsShowedInSplash) {
                        if (VpnManager.magicVpnStarted) {
                            AdsManager.showStartupAd(mContext);
                        }
                    }
                } else {
                    if (trying < 10) {
                        trying++;
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        }, 1000);
    }

    /**
     * Returns at once if the VPN is running, the splash already showed the ad, or ads_status is
     * "0". Otherwise, when magicVpnStarted is set, it polls once a second from time 0 until the
     * placement is available and shows it once.
     */
    private void showStartupFairBid() {
        if (vpnStart) return;
        if (AdsManager.startupAdsShowedInSplash) return;
        if (Constant.options.getAds_status().equals("0")) return;
        if (VpnManager.magicVpnStarted) {
            showingAds.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The counter is tested before it is incremented. The run that sees 61 cancels
                    // the timer, which gives about 62 polls. That run still finishes its own body.
                    if (retryStartupAds > 60) showingAds.cancel();

                    retryStartupAds++;

                    // startupAdType changes from 0 to 2 on the first show, which blocks a second
                    // show. showingAds is a single Timer, and a cancelled Timer cannot schedule
                    // again, so this path works once per activity instance.
                    if (Interstitial.isAvailable(FairBidManager.startupPlacementId) && startupAdType == 0) {
                        showingAds.cancel();
                        startupAdType = 2;
                        Interstitial.show(FairBidManager.startupPlacementId, MainActivity.this);
                    }
                }
            }, 0, 1000);
        }
    }

    private void getPings() {
        try {
            if (Constant.PING_FETCHED) return;
            // The flag is set before any work, so a failure part way through is not retried and a
            // second call returns at once.
            Constant.PING_FETCHED = true;
            Log.d(TAG, "getPings() called");
            // The last entry is left out of the ping run and put back at the top after sorting.
            ServerResponse.Data.Items lastServer = Constant.freeServices.get(Constant.freeServices.size() - 1);
            Constant.freeServices.remove(Constant.freeServices.size() - 1);
            for (ServerResponse.Data.Items item : Constant.freeServices) {
                // A null result, meaning ping failed or the output could not be split, ranks the
                // server last with a ping of 1000.
                String str = getPingResult(item.getIp());
                if (str != null) {
                    // Reads the average round-trip time. For the summary "... statistics
                    // \n...\nmin/avg/max/mdev = 10.100/12.300/14.500/2.200 ms", the fifth "/"
                    // piece is "12.300", and the part before the dot gives a ping of 12. Any parse
                    // error jumps to the outer catch, so the remaining servers keep their old
                    // ping.
                    item.setPing(Integer.parseInt(str.split("/")[4].split("\\.")[0]));
                } else {
                    item.setPing(1000);
                }
            }
            // Sorts in ascending order of ping. Collections.sort is stable, so servers with equal
            // pings keep their relative order.
            Collections.sort(Constant.freeServices, new Comparator<ServerResponse.Data.Items>() {
                @Override
                public int compare(ServerResponse.Data.Items item1, ServerResponse.Data.Items item2) {
                    return Double.compare(item1.getPing(), item2.getPing());
                }
            });
            Constant.freeServices.remove(lastServer);
            // Rebuilds the list with the held-back entry first, followed by the sorted servers.
            ArrayList<ServerResponse.Data.Items> serverList = new ArrayList<>();
            serverList.add(lastServer);
            serverList.addAll(Constant.freeServices);
            // This replaces the list object. The adapter still holds the old list, so it is
            // repointed on the UI thread below.
            Constant.freeServices = serverList;
            // Whatever ends up at index 0 is saved under Constant.LAST_SERVER; initializeVPN and
            // onResume restore the selected server from this key.
            PrefUtils.saveToPrefs(mContext, Constant.LAST_SERVER, new Gson().toJson(Constant.freeServices.get(0)));
            if (serverAdapter != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        serverAdapter.servers = Constant.freeServices;
                        serverAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    public static String getPingResult(String ipAddress) {
        Runtime runtime = Runtime.getRuntime();
        BufferedReader bufferedReader = null;
        int length;
        char[] buffer = new char[1024];
        StringBuffer output = new StringBuffer();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 2 " + ipAddress);
            bufferedReader = new BufferedReader(new InputStreamReader(mIpAddrProcess.getInputStream()));
            // Reads until end of stream, which also means until the ping process has closed its
            // output.
            while ((length = bufferedReader.read(buffer)) > 0)
                output.append(buffer, 0, length);
            String[] temp = output.toString().split("---");
            // If the output has fewer than three "---" pieces, temp[2] throws here. The general
            // catch below then returns null, so the two length checks that follow cover only the
            // cases where "rtt" is missing.
            String[] tempAvg = temp[2].split("rtt");
            if (temp.length == 0 || tempAvg.length == 0) return null;
            if (temp.length == 1 || tempAvg.length == 1) return null;
            return (temp[1].substring(1, temp[1].length()) + tempAvg[0] + tempAvg[1].substring(1, tempAvg[1].length()));
        } catch (IOException e) {
            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "getPingResult: ", e);
            }
        }
    }

    private void setupFirstPageAndBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        // showServerList opens the sheet to this half-expanded state, which covers 80% of the
        // height.
        bottomSheetBehavior.setHalfExpandedRatio(0.80f);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The tap-to-close image is shown in every state except collapsed, including
                // dragging and settling, and is hidden again on collapse.
                if (newState != BottomSheetBehavior.STATE_COLLAPSED) {
                    if (imgForClickBottomSheet.getVisibility() == View.GONE) {
                        imgForClickBottomSheet.setVisibility(View.VISIBLE);
                    }
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (imgForClickBottomSheet.getVisibility() == View.VISIBLE) {
                        imgForClickBottomSheet.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, homeFragment);
        fragmentTransaction.commit();

    }

    private void initViews() {
        rvServers = findViewById(R.id.rvServerList);
        checkboxSelected = findViewById(R.id.checkboxSelected);
        imgUncheck = findViewById(R.id.imgUncheck);
        imgMenu = findViewById(R.id.imgMenu);
        imgNotification = findViewById(R.id.imgNotification);
        toolbar = findViewById(R.id.toolbar);
        frameLayout = findViewById(R.id.frame_layout);
        bottomSheet = findViewById(R.id.bottom_sheet);
        // There are two separate dialogs. progressDialog covers disconnects and startVpn failures.
        // progressDialogForConnect is shown once by status("connected") and dismissed when the
        // connected or home screen appears.
        progressDialog = new DialogManager().init(mContext, "Please wait...", "");
        progressDialogForConnect = new DialogManager().init(mContext, "Please wait...", "");
        imgForClickBottomSheet = findViewById(R.id.imgForClickBottomSheet);
    }

    private void SettingUpRecycler() {

        rvServers.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        rvServers.setNestedScrollingEnabled(false);
        // The adapter takes the current Constant.freeServices list. getPings later swaps in its
        // re-sorted list.
        serverAdapter = new ServersAdapter(Constant.freeServices, mContext);

        rvServers.setAdapter(serverAdapter);
    }

    @SuppressLint("NonConstantResourceId")
    public void showServerList(View view) {
        // Opens the server list. imgForClickBottomSheetClick collapses it again.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }

    public void imgForClickBottomSheetClick(View view) {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @SuppressLint("NonConstantResourceId")
    public void connectTOVpn(View view) {
        if (vpnStart) {
            confirmDisconnect();
        } else {
            VpnManager.magicVpnStarted = false;
            if (VpnManager.protocol.equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                stopService(new Intent(this, StunnelIntentService.class));
            } else {
                stopService(new Intent(this, SSHManagerService.class));
                SSHManager.closeSSH();
            }
            PrefUtils.removeFromPrefs(mContext, "dateStart");
            forceCloseVpn = false;
            // && binds tighter than ||. A non-Stunnel protocol always passes, while Stunnel needs
            // a non-empty connect address, connect port, accept port and SNI. The SSD check below
            // has the same shape for the SSD address, port and file.
            if (!Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.Stunnel.name().toLowerCase())
                    || !server.getConnect_address().isEmpty() && !server.getConnect_port().isEmpty()
                    && !server.getAccept_port().isEmpty() && !server.getSni().isEmpty()) {

                if (!Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.SSD.name().toLowerCase())
                        || !server.getSsd_address().isEmpty() && !server.getSsd_port().isEmpty()
                        && !server.getSsd_file().isEmpty()) {

                    if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.SSD.name().toLowerCase())) {
                        changeFragment(connectingFragment);
                        // SSD first starts the SSH foreground service. The tunnel is prepared only
                        // after the poll below sees a connected session.
                        connectToSSH(server.getSsd_address(), server.getSsd_port(), server.getSsd_remote(), server.getSsd_remote_port());
                        // Any earlier poll is cancelled before the field is replaced, so at most
                        // one poll runs and stopVpn and onDestroy can always reach it.
                        if (checkSSHBeforeConnect != null) checkSSHBeforeConnect.cancel();
                        checkSSHBeforeConnect = new Timer();
                        // Polls every second, starting after one second, until the SSH session
                        // reports connected. It stops if checking the session throws, when the
                        // VPN is stopped or when the activity is destroyed.
                        checkSSHBeforeConnect.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    if (SSHManager.getSession() != null && SSHManager.getSession().isConnected()) {
                                        checkSSHBeforeConnect.cancel();
                                        // The timer runs on its own thread, so the fragment change
                                        // in prepareVpn is posted to the UI thread.
                                        runOnUiThread(() -> prepareVpn());
                                    }
                                } catch (Exception e) {
                                    checkSSHBeforeConnect.cancel();
                                }
                            }
                        }, 1000, 1000);
                    } else {
                        // Protocols other than SSD go straight to the permission and connect step.
                        prepareVpn();
                    }


                } else {
                    Toast.makeText(mContext, "Server configuration is invalid, Please try again with another server", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, "Server configuration is invalid, Please try again with another server", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shared by connectTOVpn, stopVpn and onDestroy. Each of them cancels it before a new poll
     * starts or the screen goes away.
     */
    Timer checkSSHBeforeConnect;

    /**
     * Replaces the content fragment and applies the side effects of each screen. It uses
     * commitAllowingStateLoss because broadcast and ad callbacks may call it after
     * onSaveInstanceState, where a plain commit would throw.
     */
    public void changeFragment(Fragment fragment) {
        Log.d(TAG, "changeFragment() called with: fragment = [" + fragment.toString() + "]");

        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, fragment);
        fragmentTransaction.commitAllowingStateLoss();

        // Menu and notification icons are hidden only while connecting.
        imgMenu.setVisibility(fragment == connectingFragment ? View.GONE : View.VISIBLE);
        imgNotification.setVisibility(fragment == connectingFragment ? View.GONE : View.VISIBLE);


        lastFragment = fragment;
        // Returning home resets the per-connection state. It dismisses both dialogs, allows the
        // connect dialog to show again, lets the screen turn off, and sets appClosedTooSoon from
        // ads_force.
        if (fragment == homeFragment) {
            FairBidManager.rewardedAdShowed = false;
            progressDialog.dismiss();
            progressDialogForConnect.dismiss();
            isDialogForConnectShowed = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Constant.options.getAds_force().equals("0")) {
                appClosedTooSoon = false;
            } else {
                appClosedTooSoon = true;
            }
        }
        if (fragment == connectingFragment) {
            // Keeps the screen on while connecting or connected.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        if (fragment == connectedFragment) {
            progressDialogForConnect.dismiss();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            beforeConnectAdsShowed = false;
            AdsManager.loadConnectedNativeBanner(this);
            // Counts the calls that show the connected screen. On the third call the rating dialog
            // opens and the counter goes back to 0, so with counts 1, 2 and 3 the dialog appears
            // every third time.
            int rateCounter = (int) PrefUtils.getFromPrefs(this, "RATE_COUNTER", 0);
            rateCounter++;
            PrefUtils.saveToPrefs(this, "RATE_COUNTER", rateCounter);
            if (rateCounter == 3) {
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_rate, null, false);
                AlertDialog rateAlertDialog = new AlertDialog.Builder(this).create();
                rateAlertDialog.setView(view);
                rateAlertDialog.show();
                // Any touch on the rating bar opens the store page and closes the dialog.
                // Returning false lets the bar handle the touch as well.
                view.findViewById(R.id.ratingBar).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=zoo.servicesvp.app")));
                        rateAlertDialog.dismiss();
                        return false;
                    }
                });
                view.findViewById(R.id.txtRateLater).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rateAlertDialog.dismiss();
                    }
                });
                PrefUtils.saveToPrefs(this, "RATE_COUNTER", 0);
            }
        }
    }

    /**
     * Restores the selected server from LAST_SERVER, applies the current service status through
     * setStatus, and sets up the VPN log cache. Everything is in one try, so malformed JSON skips
     * the status and cache steps silently and leaves server unchanged.
     */
    private void initializeVPN() {

        try {

            String lastServer = (String) PrefUtils.getFromPrefs(mContext, Constant.LAST_SERVER, "");
            if (!lastServer.equals("")) {
                server = new Gson().fromJson(lastServer, ServerResponse.Data.Items.class);
            }
            isServiceRunning();
            VpnStatus.initLogCache(mContext.getCacheDir());

        } catch (Exception e) {
        }
    }

    public void confirmDisconnect() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_disconnect, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);
        // The native banner is shown only for a non-subscriber, with the AdMob ad type and a
        // loaded disconnectNativeAd. Every other case hides it.
        if (!Constant.USER_IS_SUBSCRIBE) {
            TemplateView nativeBanner = view.findViewById(R.id.native_banner);
            if (Constant.APP_AD_TYPE == Constant.AdEnum.Admob) {
                nativeBanner.setVisibility(View.VISIBLE);
            } else {
                nativeBanner.setVisibility(View.GONE);
            }
            if (AdsManager.disconnectNativeAd != null)
                nativeBanner.setNativeAd(AdsManager.disconnectNativeAd);
            else
                view.findViewById(R.id.native_banner).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.native_banner).setVisibility(View.GONE);
        }
        view.findViewById(R.id.yes).setOnClickListener(v -> {
            isConnectToNewServer = false;
            // Makes a CONNECTED status that arrives late stop the tunnel. While still connecting,
            // the tunnel stops at once without an ad. Otherwise the progress dialog covers the
            // optional disconnect ad.
            forceCloseVpn = true;
            if (lastFragment == connectingFragment) {
                stopVpn();
            } else {
                progressDialog.show();
                if (!Constant.AADS_IS_ENABLED)
                    stopVpn();
                else
                    showFullScreenAdmobForDisconnect();
            }
            dialog.dismiss();
        });
        view.findViewById(R.id.no).setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * If nothing is running, this checks connectivity, shows the connecting screen and, 200 ms
     * later on the main thread, starts the stunnel helper for TROJAN or Stunnel and requests VPN
     * permission. If the VPN is already started, it stops it instead.
     */
    private void prepareVpn() {
        if (!vpnStart) {
            if (new Constant().netCheck(mContext)) {
                changeFragment(connectingFragment);

                new Handler().postDelayed(() -> {
                    if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.TROJAN.name().toLowerCase())
                            || Constant.options.getProtocol().equals(ProtocolEnums.Stunnel.name().toLowerCase()))
                        startStunnelService();

                    Intent intent = VpnService.prepare(mContext);
                    // A non-null intent means the user must grant VPN permission, and the answer
                    // arrives in onActivityResult with request code 1, which calls startVpn. A
                    // null intent means permission is already held.
                    if (intent != null) {
                        startActivityForResult(intent, 1);
                    } else startVpn();
                    // Runs right after the permission screen is launched, before the user answers.
                    status("connecting");

                }, 200);
            } else {
                showToast("you have no internet connection !!");
            }
        } else if (stopVpn()) {
            showToast("Disconnect Successfully");
        }
    }

    public boolean stopVpn() {
        // The one-argument form goes back to the home screen afterwards. newServer passes false to
        // stay on the connecting screen while it reconnects.
        return stopVpn(true);
    }

    public boolean stopVpn(boolean goHome) {
        try {
            // The teardown runs in this order: cancel the SSH poll, stop the protocol helper, stop
            // the OpenVPN thread, then reset the flags. If any step throws, the later steps are
            // skipped, for example vpnStart stays true, and the method returns false.
            if (checkSSHBeforeConnect != null) checkSSHBeforeConnect.cancel();
            if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.TROJAN.name().toLowerCase())
                    || Constant.options.getProtocol().equals(ProtocolEnums.Stunnel.name().toLowerCase()))
                stopStunnelService();
            else if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.SSD.name().toLowerCase()))
                disConnectSSH();
            OpenVPNThread.stop();
            status("connect");
            vpnStart = false;
            Constant.VPN_CONNECTED = false;
            callForFullScreenAdmob = false;
            Log.d(TAG, "stopVpn() called with: goToHome = [" + goHome + "] called isConnectToNewServer = [" + isConnectToNewServer + "]");
            if (goHome) changeFragment(homeFragment);
            progressDialog.dismiss();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the VPN permission request from prepareVpn, and a denial returns to
        // the home screen. Codes 100 and 101 are passed on to the integration handler when one
        // exists.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                startVpn();
            } else {
                showToast("Permission Deny !! ");
                changeFragment(homeFragment);
            }
        }
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (openVPNIntegrationHandler != null)
                    openVPNIntegrationHandler.doVpnPermissionRequest();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (openVPNIntegrationHandler != null)
                    openVPNIntegrationHandler.connectProfile();
            }
        }
    }

    /**
     * Returns nothing. It pushes the service's current status through setStatus, which may change
     * the fragment.
     */
    public void isServiceRunning() {
        setStatus(OpenVPNService.getStatus());
        Log.d("SplashActivity", "Main Activity isServiceRunning WITH STATUS " + OpenVPNService.getStatus());
    }

    public String checkServiceStatus() {
        return OpenVPNService.getStatus();
    }

    public void startVpn() {
        // The config download runs on a new thread. The URL depends on the protocol: file_stunnel
        // for Stunnel or TROJAN, ssd_file for SSD, and the server's file otherwise. The result is
        // then used on the UI thread.
        new Thread(() -> {
            String config;
            if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.Stunnel.name().toLowerCase()) ||
                    Constant.options.getProtocol().equals(ProtocolEnums.TROJAN.name().toLowerCase()))
                config = getTextFromWeb(server.getFile_stunnel());
            else if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.SSD.name().toLowerCase()))
                config = getTextFromWeb(server.getSsd_file());
            else
                config = getTextFromWeb(server.getFile());
            runOnUiThread(() -> {
                try {
                    // getTextFromWeb returns "" on failure. In that case the connect attempt is
                    // abandoned and the user goes home.
                    if (config == null || config.equals("")) {
                        Toast.makeText(mContext, "Server config is invalid. Please try again some other time", Toast.LENGTH_SHORT).show();
                        stopVpn();
                        changeFragment(homeFragment);
                        progressDialog.dismiss();
                        return;
                    }

                    // The downloaded config is passed with the server's country name and two empty
                    // strings.
                    OpenVpnApi.startVpn(mContext, config, server.getCountry().getName(), "", "");

                    // vpnStart is set as soon as the start call returns, before any CONNECTED
                    // status arrives, unless magicVpnStarted is set.
                    if (!VpnManager.magicVpnStarted) vpnStart = true;
                    Log.d(TAG, "startVpn() called isConnectToNewServer = [" + isConnectToNewServer + "]");
                    isConnectToNewServer = false;
                } catch (RemoteException e) {
                    progressDialog.dismiss();
                    Log.e(TAG, "startVpn: ", e);
                }

            });
        }).start();
    }

    /**
     * Returns the body with every line followed by "\n". If the download fails it returns "", even
     * when part of the body was read.
     */
    public String getTextFromWeb(String url) {
        String text = "";
        try {
            URL urlWeb = new URL(url);
            // try-with-resources closes the stream. The reader is UTF-8 and appends each line with
            // "\n".
            try (InputStream instream = urlWeb.openConnection().getInputStream()) {
                BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
                String line;
                while ((line = buffreader.readLine()) != null) {
                    text += line + "\n";
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getTextFromWeb: ", e);
            text = "";
        }
        return text;
    }

    /**
     * Maps the OpenVPN state string to UI changes. A null or unrecognised state does nothing. The
     * WAIT to NONETWORK cases write straight to connectingFragment.txtState without the null check
     * that status() makes.
     */
    public void setStatus(String connectionState) {
        if (connectionState != null)
            switch (connectionState) {
                case "DISCONNECTED":
                    status("connect");
                    vpnStart = false;
                    OpenVPNService.setDefaultStatus();
                    Log.d(TAG, "setStatus() called with: connectionState = [" + connectionState + "]" + " And isConnectToNewServer = [" + isConnectToNewServer + "]");
                    // During a server switch, the DISCONNECTED status from the old tunnel must not
                    // replace the connecting screen.
                    if (!isConnectToNewServer)
                        changeFragment(homeFragment);
                    break;
                case "CONNECTED":
                    // The user confirmed a disconnect while connecting, so the tunnel that has
                    // just come up is stopped.
                    if (forceCloseVpn) {
                        changeFragment(homeFragment);
                        stopVpn();
                        progressDialog.dismiss();
                    } else {
                        if (!VpnManager.magicVpnStarted) vpnStart = true;
                        status("connected");
                        // The after-connect ad flow runs only when vpnStart is true. In the flows
                        // shown it is also the path that moves to the connected screen when there
                        // is no ad or the ad is hidden.
                        if (vpnStart) showFullScreenAdmobForConnectVpn();
                        // The start time is saved only once per connection, because connectTOVpn
                        // removes the key. elapsedRealtime counts from boot, so wall-clock changes
                        // do not affect it.
                        if (!PrefUtils.hasKey(mContext, "dateStart"))
                            PrefUtils.saveToPrefs(mContext, "dateStart", SystemClock.elapsedRealtime());
                    }
                    break;
                case "WAIT":
                    connectingFragment.txtState.setText("waiting for server connection!!");
                    break;
                case "AUTH":
                    connectingFragment.txtState.setText("server authenticating!!");
                    break;
                case "RECONNECTING":
                    status("connecting");
                    connectingFragment.txtState.setText("Reconnecting...");
                    break;
                case "NONETWORK":
                    connectingFragment.txtState.setText("No network connection");
                    break;
            }
    }

    /**
     * Returns at once if the flow already ran for this connection. Subscribers and builds with ads
     * disabled go straight to the connected screen. Otherwise, while vpnStart is true, a FairBid
     * or AdMob interstitial is loaded according to Constant.APP_AD_TYPE.
     */
    private void showFullScreenAdmobForConnectVpn() {
        Log.d(TAG, "showFullScreenAdmobForConnectVpn() called " + callForFullScreenAdmob);
        if (callForFullScreenAdmob) return;
        callForFullScreenAdmob = true;
        Constant.VPN_CONNECTED = true;
        if (!Constant.USER_IS_SUBSCRIBE && Constant.AADS_IS_ENABLED) {
            if (vpnStart) {
                Log.d(TAG, "TRY TO LOAD showFullScreenAdmobForConnectVpn() called ");
                if (Constant.APP_AD_TYPE == Constant.AdEnum.AppoDeal) {
                    final Timer appoDealRetryTimer = new Timer();
                    FairBidManager.loadInterstitial(FairBidManager.afterConnectPlacementId, new FairBidInterface() {
                        @Override
                        public void onRequestStart() {

                        }

                        @Override
                        public void onAvailable() {
                            // When the interstitial is ready, a rewarded ad is queued before the
                            // interstitial is shown.
                            FairBidManager.loadRewarded(FairBidManager.rewardedPlacementId, MainActivity.this);
                            Interstitial.show(FairBidManager.afterConnectPlacementId, MainActivity.this);
                        }

                        @Override
                        public void onUnavailable() {
                            if (vpnStart) {
                                appClosedTooSoon = false;
                                // If the VPN is still up when no ad is available, or when the ad
                                // is hidden, the connected screen is shown.
                                changeFragment(connectedFragment);
                            }
                        }

                        @Override
                        public void onClick() {
                            appClosedTooSoon = false;
                        }

                        @Override
                        public void onShow() {

                        }

                        @Override
                        public void onShowFailure() {

                        }

                        @Override
                        public void onHide() {
                            if (vpnStart) {
                                appClosedTooSoon = false;
                                changeFragment(connectedFragment);
                            }
                        }
                    }, appoDealRetryTimer);
                } else {
                    AdsManager.loadAfterConnectAds(mContext, new AdsInterface() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {

                            if (vpnStart) {
                                AdsManager.afterConnectInterstitialAd = interstitialAd;
                                AdsManager.afterConnectInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent();
                                        callForFullScreenAdmob = false;
                                    }
                                });
                                // The ad is shown only if the tunnel is still up after loading.
                                // Otherwise the guard flag is released.
                                appClosedTooSoon = false;
                                AdsManager.showAfterConnectAds(MainActivity.this);
                            } else {
                                callForFullScreenAdmob = false;
                            }

                        }

                        @Override
                        public void onAdFailed() {
                            appClosedTooSoon = false;
                            if (vpnStart) {
                                changeFragment(connectedFragment);

                            }
                            callForFullScreenAdmob = false;
                        }

                        @Override
                        public void swipeAds() {

                        }
                    });
                }
            } else {
                // With magicVpnStarted set, vpnStart stays false, so the flag is released and
                // nothing else happens.
                callForFullScreenAdmob = false;
            }
        } else {
            appClosedTooSoon = false;
            changeFragment(connectedFragment);
        }
    }

    /**
     * Counts startup FairBid polls for showStartupFairBid.
     */
    int retryStartupAds = 0;
    /**
     * Created once per activity. showStartupFairBid cancels it, and it cannot be reused after
     * that.
     */
    Timer showingAds = new Timer();
    /**
     * 0 until the startup FairBid ad has been shown, then 2.
     */
    int startupAdType = 0;
    /**
     * Number of AdMob startup-ad retries already spent by showStartupAdmob.
     */
    int trying = 0;

    /**
     * Disconnect path with an optional interstitial. In the FairBid branch, the VPN is stopped in
     * the callbacks after the ad is gone or unavailable, and the method returns early; without ads
     * (a subscriber) it is stopped at once.
     */
    private void showFullScreenAdmobForDisconnect() {
        Log.d(TAG, "showFullScreenAdmobForDisconnect() called");
        if (!Constant.USER_IS_SUBSCRIBE && Constant.AADS_IS_ENABLED) {
            if (Constant.APP_AD_TYPE == Constant.AdEnum.AppoDeal) {
                Timer appoDealRetryTimer = new Timer();
                FairBidManager.loadInterstitial(FairBidManager.afterDisConnectPlacementId, new FairBidInterface() {
                    @Override
                    public void onRequestStart() {

                    }

                    @Override
                    public void onAvailable() {
                        Interstitial.show(FairBidManager.afterDisConnectPlacementId, MainActivity.this);
                        // The retry timer is cancelled once the ad is on screen, and again when
                        // the ad is hidden.
                        appoDealRetryTimer.cancel();
                    }

                    @Override
                    public void onUnavailable() {
                        stopVpn();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onClick() {

                    }

                    @Override
                    public void onShow() {

                    }

                    @Override
                    public void onShowFailure() {
                        stopVpn();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onHide() {
                        appoDealRetryTimer.cancel();
                        stopVpn();
                        progressDialog.dismiss();
                    }
                }, appoDealRetryTimer);
                return;
            }
        } else {
            stopVpn();
            return;
        }
        // Reached only by a non-subscriber with ads enabled and a non-FairBid ad type.
        AdsManager.loadAfterDisconnectAd(this, new AdsInterface() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                AdsManager.afterDisconnectInterstitialAd = interstitialAd;
                AdsManager.afterDisconnectInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // The VPN stops on dismissal only while the activity is between onResume
                        // and onStop. If the ad closes while the app is in the background, the
                        // tunnel keeps running.
                        if (isAppOpen)
                            stopVpn();
                    }
                });
                AdsManager.afterDisconnectInterstitialAd.show(mContext);
            }

            @Override
            public void onAdFailed() {
                // The failed ad is cleared and the VPN is stopped.
                AdsManager.afterDisconnectInterstitialAd = null;
                stopVpn();
            }

            @Override
            public void swipeAds() {

            }
        });

    }

    /**
     * Makes the connect progress dialog appear at most once per connection cycle. Only
     * changeFragment(homeFragment) clears it.
     */
    boolean isDialogForConnectShowed = false;

    /**
     * Sets the connecting screen's label from a keyword, and does this only once that label view
     * exists. "connect" and "connecting" show the same text, and "connected" also opens the
     * connect progress dialog once. An unknown keyword leaves the label unchanged, and errors are
     * only logged.
     */
    public void status(String status) {
        try {
            if (connectingFragment.txtState != null) {
                if (status.equals("connect")) {
                    connectingFragment.txtState.setText(mContext.getString(R.string.connecting));
                } else if (status.equals("connecting")) {
                    connectingFragment.txtState.setText(mContext.getString(R.string.connecting));
                } else if (status.equals("connected")) {
                    if (!isDialogForConnectShowed) {
                        progressDialogForConnect.show();
                        isDialogForConnectShowed = true;

                    }
                    connectingFragment.txtState.setText("Please Wait...");
                } else if (status.equals("tryDifferentServer")) {
                    connectingFragment.txtState.setText("Try Different\nServer");
                } else if (status.equals("loading")) {
                    connectingFragment.txtState.setText("Loading Server..");
                } else if (status.equals("invalidDevice")) {
                    connectingFragment.txtState.setText("Invalid Device");
                } else if (status.equals("authenticationCheck")) {
                    connectingFragment.txtState.setText("Authentication \n Checking...");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "status: ", e);
        }
    }


    /**
     * Writes the byte counters to the connected screen once both of its views exist. Errors are
     * logged with the values that were passed in.
     */
    public void updateConnectionStatus(String duration, String lastPacketReceive, String byteIn, String byteOut) {
        try {
            if (connectedFragment.tvByteIn != null && connectedFragment.tvByteOut != null) {
                connectedFragment.tvByteIn.setText(byteIn);
                connectedFragment.tvByteOut.setText(byteOut);
            }
        } catch (Exception ed) {
            Log.d("VpnDebug", "updateConnectionStatus Error: " + ed);
            Log.d("VpnDebug", "updateConnectionStatus Error: " + byteIn);
            Log.d("VpnDebug", "updateConnectionStatus Error: " + byteOut);
        }
    }

    public void showToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }


    public void newServer(ServerResponse.Data.Items server) {
        newServer(server, true);
    }

    /**
     * Makes the given server current and saves it. LAST_SERVER is written only for a non-null
     * server, while LAST_CONNECTED_SERVER is always written, as the JSON "null" for null. Map and
     * fragment updates may fail before the fragment is ready, or on unparsable coordinates, and
     * those failures are only logged.
     */
    public void newServer(ServerResponse.Data.Items server, boolean needToConnect) {
        if (server != null)
            PrefUtils.saveToPrefs(mContext, Constant.LAST_SERVER, new Gson().toJson(server));
        this.server = server;
        PrefUtils.saveToPrefs(mContext, "LAST_CONNECTED_SERVER", new Gson().toJson(server));
        try {
            if (!Constant.isFastServerSelected)
                homeFragment.updateDataOfServer();
            LatLng newPosition = new LatLng(Double.parseDouble(server.getCountry().getLat()), Double.parseDouble(server.getCountry().getLng()));
            homeFragment.changeMarker(newPosition);
        } catch (Exception e) {
            Log.i("TAG", "onClick: Home Fragment is not up " + e.getMessage());
        }
        // serverAdapter must already exist. In onCreate, SettingUpRecycler runs before the first
        // call.
        serverAdapter.notifyDataSetChanged();
        if (!needToConnect) return;
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (vpnStart) {
            // Stops the old tunnel without going home and sets vpnStart to false. That makes the
            // connectTOVpn call below take the connect branch instead of asking to disconnect.
            stopVpn(false);
        }
        Log.d(TAG, "newServer() called with: called isConnectToNewServer = [" + isConnectToNewServer + "]");
        // Tells setStatus to ignore the DISCONNECTED status from the old tunnel.
        isConnectToNewServer = true;
        connectTOVpn(null);
    }

    @Override
    public void onResume() {
        // Dialogs left over from an attempt that never started are dismissed.
        if (!vpnStart) {
            progressDialog.dismiss();
            progressDialogForConnect.dismiss();
        }
        isAppOpen = true;
        // Status broadcasts are received only while the activity is resumed. Updates missed while
        // paused are caught up below by reading the service status directly.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));
        String status = checkServiceStatus();
        if (status.equals("DISCONNECTED")) {
            changeFragment(homeFragment);
            vpnStart = false;
        }

        // This requires vpnStart to be true already. A tunnel started from elsewhere does not
        // switch this screen to connected here.
        if (status.equals("CONNECTED") && vpnStart) {

            if (lastFragment != connectedFragment) {
                changeFragment(connectedFragment);
            }
            if (!VpnManager.magicVpnStarted) vpnStart = true;
        }

        // If there is no selection, the last saved server is restored.
        if (server == null) {
            String lastServer = (String) PrefUtils.getFromPrefs(mContext, Constant.LAST_SERVER, "");
            if (!lastServer.equals("")) {
                server = new Gson().fromJson(lastServer, ServerResponse.Data.Items.class);
            }
        }
        StunnelIntentService.checkStatus(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregisters the receiver that onResume registered, keeping the two calls paired.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    /**
     * Handles status and traffic in two separate try blocks, so a failure applying the state does
     * not stop the byte counters from updating. Missing extras get defaults before they are passed
     * on.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                setStatus(intent.getStringExtra("state"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String duration = intent.getStringExtra("duration");
                String lastPacketReceive = intent.getStringExtra("lastPacketReceive");
                String byteIn = intent.getStringExtra("byteIn");
                String byteOut = intent.getStringExtra("byteOut");

                if (duration == null) duration = "00:00:00";
                if (lastPacketReceive == null) lastPacketReceive = "0";
                if (byteIn == null) byteIn = " ";
                if (byteOut == null) byteOut = " ";
                updateConnectionStatus(duration, lastPacketReceive, byteIn, byteOut);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onStop() {
        // The current selection is saved so the next onCreate or onResume can restore it.
        if (server != null)
            PrefUtils.saveToPrefs(mContext, Constant.LAST_SERVER, new Gson().toJson(server));
        // Read by the AdMob disconnect-ad dismissal, which stops the VPN only while this is true.
        isAppOpen = false;
        super.onStop();
    }

    @SuppressLint("NonConstantResourceId")
    public void menuClick(View view) {
        // A click handler shared by the menu and notification icons, which chooses the activity to
        // open by view id.
        switch (view.getId()) {
            case R.id.imgMenu:
                startActivity(new Intent(mContext, ProfileActivity.class));
                break;
            case R.id.imgNotification:
                startActivity(new Intent(mContext, NotificationActivity.class));
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Home asks for a double back press to exit. A settled DISCONNECTED or CONNECTED state
        // uses default back handling, which finishes the activity because changeFragment never
        // adds to the back stack. Any in-between state asks to disconnect instead.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        if (fragment == homeFragment) {
            closeApp();
        } else if (checkServiceStatus().equals("DISCONNECTED") || checkServiceStatus().equals("CONNECTED")) {
            super.onBackPressed();
        } else {
            confirmDisconnect();
        }
    }

    /**
     * The first press arms closeApp and shows a toast. A second press within 3000 ms finishes the
     * activity, and otherwise the delayed runnable disarms it.
     */
    void closeApp() {
        if (closeApp) finish();
        else {
            closeApp = true;
            Toast.makeText(mContext, "Press back again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeApp = false;
                }
            }, 3000);
        }
    }

    /**
     * Starts the SSH foreground service with the host, port and remote forward target as string
     * extras. connectTOVpn then polls SSHManager until the session is connected.
     */
    public void connectToSSH(String host, String port, String remoteIP, String remotePort) {
        Intent serviceIntent = new Intent(this, SSHManagerService.class);
        serviceIntent.putExtra("inputExtra", "Foreground Service Example in Android");
        serviceIntent.putExtra("host", host);
        serviceIntent.putExtra("port", port);
        serviceIntent.putExtra("remoteIP", remoteIP);
        serviceIntent.putExtra("remotePort", remotePort);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Stops the SSH service. stopVpn calls this for the SSD protocol.
     */
    public void disConnectSSH() {
        Intent serviceIntent = new Intent(this, SSHManagerService.class);
        stopService(serviceIntent);
    }

}
