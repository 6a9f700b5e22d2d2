/*
 * Drives MainActivity through its main screen flows under Robolectric, starting from the global
 * state the splash leaves in Constant, AdsManager and the other statics. save() snapshots those
 * statics before each test, marks pings as already taken and swaps in a copy of the options.
 * start() then builds the activity and registers a local receiver that records every
 * "connectionState" broadcast. Helpers such as tap(), answer(), answerPermission() and
 * afterConnectAd() press views and idle the main looper so that posted work runs. restore() tears
 * down the activity and the VPN thread, then writes every saved static back, so each test sees the
 * same starting state whatever ran before it.
 */
package zoo.servicesvp.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import apistub.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import zoo.servicesvp.app.models.response.OptionResponse;
import zoo.servicesvp.app.models.response.ServerResponse.Data.Items;
import zoo.servicesvp.app.sslsocks.Constants;
import zoo.servicesvp.app.utils.AdsManager;
import zoo.servicesvp.app.utils.Constant;
import zoo.servicesvp.app.utils.FairBidInterface;
import zoo.servicesvp.app.utils.FairBidManager;
import zoo.servicesvp.app.utils.PrefUtils;
import zoo.servicesvp.app.utils.VpnManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen flows from the splash's state: server list, pings, connect, ad gates, disconnect, switch. */
public class MainFlowTest extends AppTestBase {

    /**
     * The exact toast text expected when a server lacks the field its protocol needs; it is
     * compared verbatim.
     */
    static final String INVALID = "Server configuration is invalid, Please try again with another server";

    /**
     * Set only by start(); it stays null in tests that never build the activity, which is why
     * restore() checks it before tearing down.
     */
    ActivityController<MainActivity> ctl;
    MainActivity main;
    /**
     * Connection states in the order their broadcasts arrived; tests check membership, the last
     * entry or the whole sequence.
     */
    final List<String> states = new ArrayList<>();
    /**
     * Keeps only broadcasts that carry a "state" extra; it is registered in start() and
     * unregistered in restore().
     */
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) states.add(intent.getStringExtra("state"));
        }
    };

    /**
     * Snapshot fields: save() copies each static here and restore() writes it back, so any test
     * may change Constant, AdsManager or OpenVPNService freely.
     */
    OptionResponse.Data.SystemSettings options;
    Constant.AdEnum adType;
    boolean aads, fastSelected, pingFetched, closedTooSoon, autoConnect;
    Items fastServer, lastSelected;
    /**
     * freeList keeps the original list object and freeItems a copy of its contents, because tests
     * add to that list, replace it with a sorted one or change pings in place.
     */
    ArrayList<Items> freeList;
    List<Items> freeItems;
    int[] pings;
    InterstitialAd beforeConnectAd;

    @Before
    public void save() throws Exception {
        // Runs the splash only when its options or free servers are not loaded yet, so the splash
        // runs once per process, not once per test.
        splashState();
        options = Constant.options;
        adType = Constant.APP_AD_TYPE;
        aads = Constant.AADS_IS_ENABLED;
        fastSelected = Constant.isFastServerSelected;
        pingFetched = Constant.PING_FETCHED;
        closedTooSoon = MainActivity.appClosedTooSoon;
        autoConnect = OpenVPNService.autoConnect;
        fastServer = Constant.fastServer;
        lastSelected = Constant.lastSelectedServer;
        freeList = Constant.freeServices;
        freeItems = new ArrayList<>(freeList);
        // Pings are stored by index of freeItems so restore() can set them back on the same
        // objects; for example, a test that sets item 1 from 0 to 42 finds 0 again in the next
        // test.
        pings = freeItems.stream().mapToInt(Items::getPing).toArray();
        beforeConnectAd = AdsManager.beforeConnectInterstitialAd;
        // Pings already taken in this process (they run once); the ping test starts them itself.
        Constant.PING_FETCHED = true;
        // A Gson round-trip copy takes the test's edits (protocol, ad network, ad unit), while the
        // saved options object stays unchanged for restore().
        Constant.options = copy(options, null, null);
        // The VPN permission was granted on an earlier run.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void restore() throws Exception {
        // Unregistering comes first, so states broadcast during teardown are not recorded; this
        // also runs for tests that never called start().
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        if (ctl != null) ctl.pause().stop().destroy();
        // The OpenVPN thread is stopped and the looper idled before the service status is reset,
        // so work the stop posts runs before the next test.
        OpenVPNThread.stop();
        idle(10);
        OpenVPNService.setDefaultStatus();
        OpenVPNService.autoConnect = autoConnect;
        Constant.options = options;
        Constant.APP_AD_TYPE = adType;
        Constant.AADS_IS_ENABLED = aads;
        Constant.isFastServerSelected = fastSelected;
        Constant.PING_FETCHED = pingFetched;
        // VPN_CONNECTED has no saved copy; every test here ends with it false.
        Constant.VPN_CONNECTED = false;
        Constant.fastServer = fastServer;
        Constant.lastSelectedServer = lastSelected;
        // The original list object is refilled in place and put back in Constant, because the ping
        // test replaces Constant.freeServices with a new sorted list and other tests append items
        // to it.
        freeList.clear();
        freeList.addAll(freeItems);
        Constant.freeServices = freeList;
        for (int i = 0; i < pings.length; i++) freeItems.get(i).setPing(pings[i]);
        MainActivity.appClosedTooSoon = closedTooSoon;
        VpnManager.magicVpnStarted = false;
        AdsManager.beforeConnectInterstitialAd = beforeConnectAd;
        // These ads have no saved copies and are reset to null, so a later test waiting for one of
        // them waits for its own ad.
        AdsManager.afterConnectInterstitialAd = null;
        AdsManager.afterDisconnectInterstitialAd = null;
        AdsManager.connectedNativeAd = null;
        AdsManager.disconnectNativeAd = null;
        FairBidManager.rewardedAdShowed = false;
        Interstitial.setInterstitialListener(null);
        Rewarded.setRewardedListener(null);
        // Undoes edits a test made to ApiServer.data, such as a removed config file, before the
        // next test starts.
        ApiServer.load();
        ShadowVpnService.reset();
    }

    @Test
    public void homeShowsFastAndSelectedServerAndTheListPicksARow() throws Exception {
        // The server at index 3 of the server JSON is appended as an extra list item; it is the
        // only row expected to show the pro label.
        Items pro = new Gson().fromJson(ApiServer.data.getAsJsonArray("servers").get(3), Items.class);
        Constant.freeServices.add(pro);
        // A nonzero ping shows as its number in the row; a ping of 0 shows "Loading...", as the
        // loop below checks.
        Constant.freeServices.get(1).setPing(42);
        start();
        assertEquals(Constant.fastServer.getCountry().getName(), text(screen(), R.id.tvFastLocation));
        assertEquals(Constant.freeServices.get(0).getCountry().getName(), text(screen(), R.id.tv_country_name));

        main.findViewById(R.id.cardSelectedLocation).performClick();
        // The bottom sheet settles over looper time, so its state is polled rather than read once.
        waitFor(() -> main.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED, 5000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgForClickBottomSheet).getVisibility());
        for (int i = 0; i < Constant.freeServices.size(); i++) {
            Items s = Constant.freeServices.get(i);
            View row = row(i);
            assertEquals(s.getCountry().getName(), text(row, R.id.tvCountryName));
            assertEquals(s.getCity(), text(row, R.id.tvCityName));
            assertEquals(s.getPing() == 0 ? "Loading..." : "" + s.getPing(), text(row, R.id.tvPing));
            assertEquals(s == pro ? View.VISIBLE : View.GONE, row.findViewById(R.id.tvProLabel).getVisibility());
        }
        assertEquals("42", text(row(1), R.id.tvPing));

        Items picked = Constant.freeServices.get(1);
        row(1).performClick();
        idle(200);
        // The row's own Items object must become main.server, not an equal copy.
        assertSame(picked, main.server);
        assertEquals(picked.getCountry().getName(), text(screen(), R.id.tv_country_name));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.checkboxSelected).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.checkboxSelected).getVisibility());
        assertSame(main.homeFragment, shown());
        // Picking a server while disconnected sends no connection state.
        assertTrue(states.isEmpty());

        main.findViewById(R.id.imgForClickBottomSheet).performClick();
        waitFor(() -> main.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED, 5000);
    }

    @Test
    public void pingsTheFreeServersAndSortsTheList() throws Exception {
        // With PING_FETCHED false the activity pings the free servers when it starts.
        Constant.PING_FETCHED = false;
        Items last = freeItems.get(freeItems.size() - 1);
        start();
        // Done once Constant.freeServices is a different list object from the saved one and the
        // adapter holds that new list.
        waitFor(() -> Constant.freeServices != freeList && main.serverAdapter.servers == Constant.freeServices, 20000);
        List<Items> list = Constant.freeServices;
        assertEquals(freeItems.size(), list.size());
        assertTrue(list.containsAll(freeItems));
        // After sorting, the last item of the saved list comes first.
        assertSame(last, list.get(0));
        for (int i = 1; i < list.size(); i++) {
            // No ping binary answers here: every host pinged gets 1000, in ascending order.
            assertEquals(1000, list.get(i).getPing());
            assertTrue(list.get(i - 1).getPing() <= list.get(i).getPing());
        }
        main.findViewById(R.id.cardSelectedLocation).performClick();
        idle(500);
        // The opened list shows the sorted order: the former last server in row 0, a ping of 1000
        // in row 1.
        assertEquals(last.getCity(), text(row(0), R.id.tvCityName));
        assertEquals("1000", text(row(1), R.id.tvPing));
    }

    @Test
    public void admobGateConnectsWithOpenVpnAndDisconnectsThroughTheAd() throws Exception {
        // Resetting the prepare result makes the app ask for the VPN permission, which the test
        // answers itself further down.
        ShadowVpnService.reset();
        start();
        boolean[] adShown = {false};
        // Records whether the first tap really showed the before-connect interstitial.
        AdsManager.beforeConnectInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                adShown[0] = true;
            }
        });
        // The first tap only shows the ad and leaves home in place; the second tap opens the
        // connecting screen.
        tap();
        assertTrue(adShown[0]);
        assertSame(main.homeFragment, shown());
        tap();
        assertSame(main.connectingFragment, shown());
        assertEquals(main.server.getCountry().getName(), text(screen(), R.id.tvCountryName));
        assertEquals(main.server.getCity(), text(screen(), R.id.tvCityName));
        idle(300);
        // No state is broadcast while the permission prompt is still open.
        assertTrue(states.isEmpty());
        answerPermission(Activity.RESULT_OK);
        afterConnectAd();
        assertTrue(states.contains("CONNECTED"));
        assertEquals(main.server.getCity(), text(screen(), R.id.tvCityName));
        idle(1200);
        // No traffic has passed yet, so both counters read zero bytes.
        assertEquals("0 B", text(screen(), R.id.tvByteIn));
        assertEquals("0 B", text(screen(), R.id.tvByteOut));
        Chronometer duration = screen().findViewById(R.id.chronDuration);
        // The chronometer counts from the start time stored in the "dateStart" preference.
        assertEquals(PrefUtils.getFromPrefs(main, "dateStart", 0L), duration.getBase());
        // Robolectric marks the window gone; on a phone it is visible and the chronometer ticks.
        duration.dispatchWindowVisibilityChanged(View.VISIBLE);
        // The text must have the form hh:mm:ss, for example 00:00:01.
        assertTrue(duration.getText().toString(), duration.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

        // Answering no keeps the connection and the connected screen.
        answer(R.id.no);
        assertTrue(main.vpnStart);
        assertSame(main.connectedFragment, shown());
        // Answering yes disconnects through the after-disconnect ad and ends with a DISCONNECTED
        // broadcast.
        answer(R.id.yes);
        waitFor(() -> shown() == main.homeFragment, 5000);
        assertNotNull(AdsManager.afterDisconnectInterstitialAd);
        assertEquals("DISCONNECTED", states.get(states.size() - 1));
        assertFalse(main.vpnStart);
    }

    @Test
    public void pickingAnotherServerWhileConnectedSwitchesWithoutHome() throws Exception {
        start();
        tap();
        tap();
        afterConnectAd();
        List<Fragment> seen = new ArrayList<>();
        // Records each fragment whose view is created from now on, to show that the switch never
        // passes through home.
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, android.os.Bundle b) {
                seen.add(f);
            }
        }, false);
        main.findViewById(R.id.tvChangeLocation).performClick();
        waitFor(() -> main.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED, 5000);
        // Picks a server other than the current one: index 1 if the first item equals main.server,
        // otherwise index 0.
        int other = Constant.freeServices.get(0).equals(main.server) ? 1 : 0;
        Items picked = Constant.freeServices.get(other);
        // States and the after-connect ad are cleared, so the checks below see only the new
        // connection and afterConnectAd() waits for that connection's own ad.
        states.clear();
        AdsManager.afterConnectInterstitialAd = null;
        row(other).performClick();
        afterConnectAd();
        // A switch is a full disconnect and reconnect, with the states in exactly this order.
        assertEquals(List.of("DISCONNECTED", "WAIT", "AUTH", "CONNECTED"), states);
        assertFalse(seen.contains(main.homeFragment));
        assertTrue(seen.contains(main.connectingFragment));
        assertSame(picked, main.server);
        assertEquals(picked.getCity(), text(screen(), R.id.tvCityName));
    }

    @Test
    public void fairBidGateConnectsAndTheRocketShowsTheRewardedAd() throws Exception {
        // Options name fairbid as the ad network and the app ad type is AppoDeal, so the FairBid
        // path runs instead of AdMob.
        Constant.options.setAds("fairbid");
        Constant.APP_AD_TYPE = Constant.AdEnum.AppoDeal;
        Interstitial.setInterstitialListener(null);
        // What the splash's loadAds asks for on this path.
        FairBidManager.loadInterstitial(FairBidManager.beforeConnectPlacementId, null, null);
        start();
        // the user picked a server in Germany, then chose the fastest location card
        main.server = Constant.freeServices.get(0);
        Constant.isFastServerSelected = true;
        // The interstitial loaded above is ready before the tap and consumed by it.
        assertTrue(Interstitial.isAvailable(FairBidManager.beforeConnectPlacementId));
        tap();
        assertFalse(Interstitial.isAvailable(FairBidManager.beforeConnectPlacementId));
        assertSame(main.homeFragment, shown());
        tap();
        waitFor(() -> shown() == main.connectedFragment && main.connectedFragment.getView() != null, 10000);
        assertTrue(states.contains("CONNECTED"));
        // With the fast location selected, connecting moves main.server to Constant.fastServer,
        // replacing the picked server.
        assertSame(Constant.fastServer, main.server);
        assertFalse(Interstitial.isAvailable(FairBidManager.afterConnectPlacementId));

        View rocket = main.findViewById(R.id.imgRocket);
        assertEquals(View.VISIBLE, rocket.getVisibility());
        // The rocket opens the blurred offer; accepting it consumes the rewarded ad, sets
        // rewardedAdShowed and hides both views.
        rocket.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.connectedBlurView).getVisibility());
        assertTrue(Rewarded.isAvailable(FairBidManager.rewardedPlacementId));
        main.findViewById(R.id.btnAccept).performClick();
        idle(100);
        assertFalse(Rewarded.isAvailable(FairBidManager.rewardedPlacementId));
        assertTrue(FairBidManager.rewardedAdShowed);
        assertEquals(View.GONE, rocket.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.connectedBlurView).getVisibility());
    }

    @Test
    public void fairBidInterstitialThatNeverComesIsGivenUpOnTheMainThread() throws Exception {
        Thread[] reported = {null};
        // The listener only records the thread onUnavailable runs on; the other callbacks do
        // nothing.
        FairBidManager.loadInterstitial("no-answer", new FairBidInterface() {
            @Override
            public void onAvailable() {
            }

            @Override
            public void onUnavailable() {
                reported[0] = Thread.currentThread();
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
            }
        }, new Timer());
        // FairBid gives no answer to the request, and the checks are near their limit
        Interstitial.setInterstitialListener(null);
        FairBidManager.interstitialCheckTime = 62;
        waitFor(() -> reported[0] != null, 10000);
        // The give-up callback must arrive on the main looper's thread, not on the Timer's thread.
        assertSame(Looper.getMainLooper().getThread(), reported[0]);
    }

    @Test
    public void stunnelConnectWritesTheConfigOfTheServerItConnectsTo() throws Exception {
        // Direct server choice and no before-connect ad, so the first tap starts connecting with
        // stunnel.
        Constant.options.setProtocol("stunnel");
        Constant.isFastServerSelected = false;
        AdsManager.beforeConnectInterstitialAd = null;
        // two servers in Frankfurt; the one listed second answers faster
        Items slow = Constant.freeServices.get(0);
        // An equal copy of the first server with only its connect address changed, so both servers
        // share one location.
        Items quick = copy(slow, "connect_address", "127.0.1.9");
        slow.setPing(300);
        quick.setPing(20);
        Constant.freeServices.add(quick);
        start();
        // Of two servers in one place, the tap connects to the one with the lower ping, 20 against
        // 300, though the slower one was selected.
        main.server = slow;
        tap();
        assertSame(quick, main.server);
        // The stunnel config is written under Constants.CONFIG in the app's files directory and
        // must name the quicker server's address.
        String config = new String(Files.readAllBytes(new File(main.getFilesDir(), Constants.CONFIG).toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("connect = 127.0.1.9:443"));
    }

    @Test
    public void withAdsOffTheFirstTapConnectsAndYesStopsAtOnce() throws Exception {
        // Options without ad units and ads off: the splash leaves no before-connect ad.
        Constant.options.setFull_before_connect("");
        AdsManager.beforeConnectInterstitialAd = null;
        Constant.AADS_IS_ENABLED = false;
        start();
        main.findViewById(R.id.btn_connect).performClick();
        // The connecting screen is chosen at once by the click, before any looper idling.
        assertSame(main.connectingFragment, main.lastFragment);
        waitFor(() -> shown() == main.connectedFragment, 10000);
        assertNull(AdsManager.afterConnectInterstitialAd);
        // With ads off, yes shows home right away instead of waiting for an ad.
        answer(R.id.yes);
        assertSame(main.homeFragment, shown());
        assertNull(AdsManager.afterDisconnectInterstitialAd);
        assertEquals("DISCONNECTED", states.get(states.size() - 1));
    }

    @Test
    public void serverWithEmptyStunnelOrSsdFieldIsRefused() throws Exception {
        start();
        // The first tap is the ad step, as in the other tests, so each tap in the loop goes
        // straight to checking the server.
        tap();
        // Each pair is a protocol and the server field it needs.
        String[][] cases = {{"stunnel", "sni"}, {"ssd", "ssd_file"}};
        for (String[] c : cases) {
            Constant.options.setProtocol(c[0]);
            // The fast server is replaced by a copy whose required field is empty.
            Constant.fastServer = copy(fastServer, c[1], "");
            ShadowToast.reset();
            tap();
            assertEquals(INVALID, ShadowToast.getTextOfLatestToast());
            assertSame(main.homeFragment, shown());
        }
        idle(500);
        assertTrue(states.isEmpty());
        // A refused server neither broadcasts a state nor starts any service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void configMissingAtTheServersUrlReturnsHome() throws Exception {
        String file = fastServer.getFile();
        // The file entry is removed under the part of the path after the last '/', so for "a/b/c"
        // the key is "c".
        ApiServer.data.getAsJsonObject("files").remove(file.substring(file.lastIndexOf('/') + 1));
        start();
        tap();
        tap();
        // The config fails to load in the background, so the toast is polled for.
        waitFor(() -> "Server config is invalid. Please try again some other time".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertSame(main.homeFragment, shown());
        assertFalse(states.contains("CONNECTED"));
        assertFalse(main.vpnStart);
    }

    @Test
    public void yesWhileConnectingStopsWithoutAdAndALateConnectedIsTornDown() throws Exception {
        ShadowVpnService.reset();
        start();
        tap();
        tap();
        assertSame(main.connectingFragment, shown());
        // Yes on the connecting screen goes home at once, without an ad.
        answer(R.id.yes);
        assertSame(main.homeFragment, shown());
        // The permission prompt is answered after the user gave up: the session that starts is torn down.
        answerPermission(Activity.RESULT_OK);
        // A session that starts after the user gave up reaches CONNECTED and then ends with
        // DISCONNECTED as the last state.
        waitFor(() -> states.contains("CONNECTED") && "DISCONNECTED".equals(states.get(states.size() - 1)), 10000);
        assertSame(main.homeFragment, shown());
        assertFalse(main.vpnStart);
        assertNull(AdsManager.afterConnectInterstitialAd);
        assertNull(AdsManager.afterDisconnectInterstitialAd);
    }

    @Test
    public void deniedVpnPermissionReturnsHome() throws Exception {
        ShadowVpnService.reset();
        start();
        tap();
        tap();
        idle(300);
        // A cancelled permission prompt shows a toast and returns home without broadcasting any
        // state.
        answerPermission(Activity.RESULT_CANCELED);
        assertEquals("Permission Deny !! ", ShadowToast.getTextOfLatestToast());
        assertSame(main.homeFragment, shown());
        idle(500);
        assertTrue(states.isEmpty());
    }

    /**
     * Takes the permission prompt the activity started for a result, delivers the given result
     * code and idles so the activity can act on it.
     */
    void answerPermission(int result) {
        Intent prompt = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(prompt, result, null);
        idle(100);
    }

    /**
     * The recorder is registered after setup, so only states sent from then on are recorded;
     * idling 300 ms lets the startup work the activity posts finish.
     */
    void start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(recorder, new IntentFilter("connectionState"));
        idle(300);
    }

    void tap() {
        main.findViewById(R.id.btn_connect).performClick();
        idle(50);
    }

    /** The after-connect AdMob ad is shown and dismissed; its activity pauses and resumes the host. */
    void afterConnectAd() throws InterruptedException {
        // Waits until the after-connect ad has loaded and the activity no longer marks a
        // full-screen AdMob ad as pending.
        waitFor(() -> AdsManager.afterConnectInterstitialAd != null && !main.callForFullScreenAdmob, 10000);
        ctl.pause().resume();
        waitFor(() -> shown() == main.connectedFragment && main.connectedFragment.getView() != null, 5000);
    }

    /** Taps the screen's connect button, then the disconnect dialog's yes or no. */
    void answer(int id) {
        // The connect button on a connecting or connected screen opens the disconnect dialog;
        // clicking yes or no must close it.
        main.findViewById(R.id.btn_connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        assertFalse(dialog.isShowing());
        idle(100);
    }

    /**
     * Idles first so pending fragment transactions commit before the container's fragment is read.
     */
    Fragment shown() {
        idle(50);
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /**
     * Idling lets the list lay out; a row that has not been laid out has no view holder, and the
     * lookup would fail.
     */
    View row(int i) {
        idle(100);
        RecyclerView list = main.findViewById(R.id.rvServerList);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    View screen() {
        return main.findViewById(R.id.frame_layout);
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T from, String key, String value) {
        // Copies any Gson-mapped object through a JSON tree; a null key gives a plain copy, and a
        // null value stores a JSON null under that key.
        JsonObject json = new Gson().toJsonTree(from).getAsJsonObject();
        if (key != null) json.addProperty(key, value);
        return (T) new Gson().fromJson(json, from.getClass());
    }
}
