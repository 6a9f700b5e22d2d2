/*
 * Checks the secondary screens (notifications, plan menu, home disclosure, connected timer, back
 * handling) and two utilities, PrefUtils and TypewriterView, from the state the splash leaves.
 * Activities are built through build(), which records every controller, so restore() can destroy
 * them after each test and put back the ad and VPN statics saved in keep(). Rows are read with
 * row(), which measures and lays out the whole window so the RecyclerView creates view holders.
 * The notification test works with ApiServer's readBy map under a lock on ApiServer.class and
 * reloads the server data when it ends.
 */
package zoo.servicesvp.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import apistub.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;
import zoo.servicesvp.app.activities.NotificationActivity;
import zoo.servicesvp.app.activities.ProfileActivity;
import zoo.servicesvp.app.activities.SplashActivity;
import zoo.servicesvp.app.models.response.NotificationResponse;
import zoo.servicesvp.app.utils.AdsManager;
import zoo.servicesvp.app.utils.Constant;
import zoo.servicesvp.app.utils.PrefUtils;
import zoo.servicesvp.app.utils.TypewriterView;
import zoo.servicesvp.app.utils.VpnManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, menu, home disclosure, connected screen, back; PrefUtils and TypewriterView. */
public class ScreensTest extends AppTestBase {

    /**
     * Every controller a test created, the splash included, in build order; restore() tears down
     * each one.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();
    /**
     * Saved statics that keep() reads and restore() writes back.
     */
    private NativeAd connectedAd, disconnectAd;
    private InterstitialAd afterConnectAd, beforeConnectAd;
    private boolean vpnConnected, tooSoon, magic;

    @Before
    public void keep() throws Exception {
        splashState();
        connectedAd = AdsManager.connectedNativeAd;
        disconnectAd = AdsManager.disconnectNativeAd;
        afterConnectAd = AdsManager.afterConnectInterstitialAd;
        beforeConnectAd = AdsManager.beforeConnectInterstitialAd;
        vpnConnected = Constant.VPN_CONNECTED;
        tooSoon = MainActivity.appClosedTooSoon;
        magic = VpnManager.magicVpnStarted;
    }

    /** Destroys what the test built (a finished splash too, so its receiver goes, as on a phone). */
    @After
    public void restore() {
        for (ActivityController<?> c : built) {
            try {
                // A controller whose activity already finished, or was already destroyed, may
                // throw here; that is ignored so the rest are still torn down.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        OpenVPNService.setDefaultStatus();
        AdsManager.connectedNativeAd = connectedAd;
        AdsManager.disconnectNativeAd = disconnectAd;
        AdsManager.afterConnectInterstitialAd = afterConnectAd;
        AdsManager.beforeConnectInterstitialAd = beforeConnectAd;
        Constant.VPN_CONNECTED = vpnConnected;
        MainActivity.appClosedTooSoon = tooSoon;
        VpnManager.magicVpnStarted = magic;
    }

    @Test
    public void notificationTapMarksReadOnServerAndOpensUrl() throws Exception {
        // The token and device id the screen sends are the ones this splash run stores.
        built.add(Robolectric.buildActivity(SplashActivity.class).setup());
        // Only once the splash has started MainActivity does next() take that intent to build the
        // main screen.
        waitFor(() -> started(MainActivity.class) != null, 60000);
        MainActivity main = build(MainActivity.class, next(MainActivity.class));
        main.findViewById(R.id.imgNotification).performClick();
        NotificationActivity screen = build(NotificationActivity.class, next(NotificationActivity.class));
        RecyclerView list = screen.findViewById(R.id.rvNotifications);
        // The device id the splash stored, with an empty default; the server's read records are
        // keyed by it.
        String device = (String) PrefUtils.getFromPrefs(screen, "UUID", "");
        try {
            // The list starts with two items, the first one unread.
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals("Welcome", text(row(list, 0), R.id.txtName));
            assertEquals("New servers", text(row(list, 1), R.id.txtName));
            assertEquals(View.GONE, row(list, 0).findViewById(R.id.txtSeen).getVisibility());

            row(list, 0).performClick();
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://app-legal.example/welcome", view.getDataString());
            // Waits until the server has recorded item 1 as read for this device.
            waitFor(() -> readBy(device).contains(1L), 10000);
            assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.txtSeen).getVisibility());

            // A read item opens its URL again but is not reported; the next unread one is.
            synchronized (ApiServer.class) {
                ApiServer.readBy.clear();
            }
            row(list, 0).performClick();
            assertEquals("http://app-legal.example/welcome",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
            row(list, 1).performClick();
            waitFor(() -> readBy(device).contains(2L), 10000);
            // Idling, sleeping and idling again gives a wrong late report for item 1 time to
            // arrive before checking that only item 2 was reported.
            idle(500);
            Thread.sleep(500);
            idle(500);
            assertEquals(Set.of(2L), readBy(device));

            // One without a URL is marked read and opens nothing.
            NotificationResponse.Data.Item noUrl = MainFlowTest.copy(Constant.notificationList.get(0), "url", null);
            noUrl.setRead(false);
            Constant.notificationList.add(noUrl);
            list.getAdapter().notifyDataSetChanged();
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            row(list, 2).performClick();
            assertTrue(noUrl.getRead());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // Removes the item added without a URL, reloads the server data and marks every item
            // unread, so later tests see the list as loaded.
            Constant.notificationList.removeIf(item -> item.getURL() == null);
            ApiServer.load();
            for (NotificationResponse.Data.Item item : Constant.notificationList) item.setRead(false);
        }
    }

    @Test
    public void menuShowsPlansAndTapMovesTheSingleSelection() {
        MainActivity main = build(MainActivity.class, null);
        main.findViewById(R.id.imgMenu).performClick();
        ProfileActivity screen = build(ProfileActivity.class, next(ProfileActivity.class));
        RecyclerView list = screen.findViewById(R.id.rvPlans);
        // Three plans, with the second one selected at first; a tap on the first one moves the
        // single selection to it.
        assertEquals(3, list.getAdapter().getItemCount());
        assertArrayEquals(new boolean[]{false, true, false}, checked(list));
        row(list, 0).performClick();
        assertArrayEquals(new boolean[]{true, false, false}, checked(list));
    }

    @Test
    public void homeDisclosureShowsUntilAccepted() {
        MainActivity main = build(MainActivity.class, null);
        View home = main.homeFragment.getView();
        // The disclosure covers home until accepted; a second activity built afterwards no longer
        // shows it, so the acceptance persists.
        assertEquals(View.VISIBLE, home.findViewById(R.id.blurView).getVisibility());
        home.findViewById(R.id.btnAccept).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.blurView).getVisibility());
        MainActivity again = build(MainActivity.class, null);
        assertEquals(View.GONE, again.homeFragment.getView().findViewById(R.id.blurView).getVisibility());
    }

    @Test
    public void connectedScreenCountsFromStoredStartAndRatesEveryThirdConnect() throws Exception {
        MainActivity main = build(MainActivity.class, null);
        connecting(main);
        // The user grants the VPN permission the app asks for.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The "dateStart" preference appears once the connection is up.
        waitFor(() -> PrefUtils.hasKey(main, "dateStart"), 20000);
        idle(500);
        // The after-connect ad is over: the host pauses and resumes the activity around it.
        built.get(0).pause().resume();
        idle(100);
        assertSame(main.connectedFragment, main.lastFragment);
        Chronometer chron = main.connectedFragment.chronDuration;
        assertEquals((long) PrefUtils.getFromPrefs(main, "dateStart", 0L), chron.getBase());
        // The host reports the window shown (Robolectric keeps windows marked invisible).
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // 65 seconds of looper time move the chronometer past one minute, for example "00:01:05".
        idle(65000);
        assertTrue(chron.getText().toString(), chron.getText().toString().startsWith("00:01:0"));

        // The counter is 1 after the first connect; the next show of the connected screen makes it
        // 2 with no dialog, and the one after shows the rating dialog and resets it to 0.
        assertEquals(1, PrefUtils.getFromPrefs(main, "RATE_COUNTER", 0));
        main.changeFragment(main.connectedFragment);
        assertNull(rateDialog());
        main.changeFragment(main.connectedFragment);
        assertNotNull(rateDialog());
        assertEquals(0, PrefUtils.getFromPrefs(main, "RATE_COUNTER", 0));
    }

    @Test
    public void backTwiceLeavesHome() {
        MainActivity main = build(MainActivity.class, null);
        // The first back only shows a warning toast; a second back right after it finishes the
        // activity.
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWhileConnectingAsksToDisconnect() {
        MainActivity main = build(MainActivity.class, null);
        connecting(main);
        // While connecting, back opens the disconnect dialog instead of leaving.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.yes));
        assertFalse(main.isFinishing());
        assertSame(main.connectingFragment, main.lastFragment);
    }

    @Test
    public void secondBackAfterThreeSecondsOnlyWarnsAgain() {
        MainActivity main = build(MainActivity.class, null);
        main.onBackPressed();
        // After a 3-second gap the second back counts as a new first press: it warns again and
        // does not finish.
        idle(3000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void prefsComeBackInTheDefaultsType() {
        Context context = RuntimeEnvironment.getApplication();
        // 5_000_000_000 is beyond int range, so it must come back as a long; the default's type
        // decides how each key is read, and a missing key returns the default.
        PrefUtils.saveToPrefs(context, "long", 5_000_000_000L);
        PrefUtils.saveToPrefs(context, "int", 3);
        PrefUtils.saveToPrefs(context, "bool", true);
        PrefUtils.saveToPrefs(context, "text", "x");
        assertEquals(5_000_000_000L, PrefUtils.getFromPrefs(context, "long", 0L));
        assertEquals(3, PrefUtils.getFromPrefs(context, "int", 0));
        assertEquals(true, PrefUtils.getFromPrefs(context, "bool", false));
        assertEquals("x", PrefUtils.getFromPrefs(context, "text", ""));
        assertEquals(7L, PrefUtils.getFromPrefs(context, "missing", 7L));
        PrefUtils.removeFromPrefs(context, "long");
        assertFalse(PrefUtils.hasKey(context, "long"));
    }

    @Test
    public void typewriterPausesTypesOneCharacterAtATimeThenRuns() {
        TypewriterView view = new TypewriterView(RuntimeEnvironment.getApplication());
        boolean[] ran = {false};
        // Waits 100 ms, then types one character every 50 ms, then runs the action 50 ms after the
        // last character.
        view.pause(100).type("ab").run(() -> ran[0] = true);
        assertEquals("", view.getText().toString());
        idle(100);
        assertEquals("a", view.getText().toString());
        idle(50);
        assertEquals("ab", view.getText().toString());
        assertFalse(ran[0]);
        idle(50);
        assertTrue(ran[0]);
    }

    /**
     * Starts the activity with the intent given, or with a plain explicit intent when it is null,
     * and records the controller for teardown.
     */
    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type,
                intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), type)).setup();
        built.add(controller);
        return controller.get();
    }

    private static Intent next(Class<? extends Activity> type) {
        // Checks that the next started activity is of the given type, then removes that intent
        // from the queue and returns it.
        Intent intent = started(type);
        assertNotNull(intent);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps home's connect button (the first tap may show the before-connect ad) until connecting. */
    private static void connecting(MainActivity main) {
        // At most two taps: the first may only show the before-connect ad, and the loop stops as
        // soon as connecting is shown.
        for (int i = 0; i < 2 && main.lastFragment != main.connectingFragment; i++) {
            main.homeFragment.btnConnect.performClick();
            shadowOf(getMainLooper()).idle();
        }
        assertSame(main.connectingFragment, main.lastFragment);
    }

    private static View row(RecyclerView list, int position) {
        View root = list.getRootView();
        // Measures and lays out the whole window at 1080 by 1920 so the RecyclerView binds its
        // rows; without this the view-holder lookup could find nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean[] checked(RecyclerView list) {
        // One flag per plan row, true where that row's radio button is checked.
        boolean[] checked = new boolean[list.getAdapter().getItemCount()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = ((RadioButton) row(list, i).findViewById(R.id.rbSelect)).isChecked();
        }
        return checked;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Dialog rateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only if it is still showing and holds a rating bar.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.ratingBar) != null ? dialog : null;
    }

    private static Set<Long> readBy(String device) {
        // Copies this device's set of read item ids under the lock on ApiServer.class, so the set
        // does not change while it is copied; an unknown device gives an empty set.
        synchronized (ApiServer.class) {
            return new HashSet<>(ApiServer.readBy.getOrDefault(device, new HashSet<>()));
        }
    }
}
