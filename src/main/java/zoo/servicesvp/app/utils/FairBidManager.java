/*
 * Starts FairBid and requests and shows its interstitial and rewarded ads by placement id.
 * loadInterstitial requests one interstitial, forwards each listener event to a FairBidInterface,
 * and can run a Timer that reports the ad unavailable if no answer comes in time. Either
 * availability answer cancels that timer. Rewarded ads are requested by loadRewarded and shown by
 * showRewarded, which polls availability instead of using listener events.
 */
package zoo.servicesvp.app.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.Timer;
import java.util.TimerTask;

import zoo.servicesvp.app.MainActivity;

public class FairBidManager {

    static String appId = "YOUR_FAIRBID_APP_ID";

    public static String beforeConnectPlacementId = "1697308";
    public static String afterConnectPlacementId = "1697309";
    public static String afterDisConnectPlacementId = "1697310";
    public static String rewardedPlacementId = "1806112";
    public static String startupPlacementId = "1800014";

    /**
     * Seconds counted by the interstitial time-out. It is static, so all loads share it, and each
     * loadInterstitial call resets it to zero.
     */
    public static int interstitialCheckTime = 0;

    public static boolean rewardedAdShowed = false;

    /**
     * Must run before loadInterstitial, which only prints a message when FairBid has not started.
     */
    public static void init(Activity activity) {
        FairBid.start(appId, activity);
    }

    /**
     * Auto-requesting is turned off, so only this explicit request fetches an ad. With a null
     * interface the request still goes out but no listener or time-out is set. The timer must be
     * fresh, because a Java Timer that was already cancelled throws when scheduled again.
     */
    public static void loadInterstitial(String placementId, FairBidInterface fairBidInterface, Timer timer) {
        interstitialCheckTime = 0;
        if (FairBid.assertStarted()) {
            Interstitial.disableAutoRequesting(placementId);
            Interstitial.request(placementId);
            if (fairBidInterface == null) return;

            // Each callback ignores the placement id it receives, so events for any placement
            // reach this interface.
            Interstitial.setInterstitialListener(new InterstitialListener() {
                @Override
                public void onShow(String s, ImpressionData impressionData) {
                    fairBidInterface.onShow();
                }

                @Override
                public void onClick(String s) {
                    // Clears MainActivity's flag before forwarding the click.
                    MainActivity.appClosedTooSoon = false;
                    fairBidInterface.onClick();
                }

                @Override
                public void onHide(String s) {
                    fairBidInterface.onHide();
                }

                @Override
                public void onShowFailure(String s, ImpressionData impressionData) {
                    fairBidInterface.onShowFailure();
                }

                @Override
                public void onAvailable(String s) {
                    // an answer came, so the time-out below has nothing left to report
                    if (timer != null) timer.cancel();
                    fairBidInterface.onAvailable();
                }

                @Override
                public void onUnavailable(String s) {
                    System.out.println("ON AVAILABLE FROM MAIN");
                    if (timer != null) timer.cancel();
                    fairBidInterface.onUnavailable();
                }

                @Override
                public void onRequestStart(String s, String s1) {
                    fairBidInterface.onRequestStart();
                }
            });
            if (timer == null) return;
            // Counts a check every second and gives up on the interstitial once the counter
            // reaches its limit, reporting it unavailable on the main thread like FairBid does
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    interstitialCheckTime++;
                    if (interstitialCheckTime >= 65) {
                        new Handler(Looper.getMainLooper()).post(fairBidInterface::onUnavailable);
                        interstitialCheckTime = 0;
                        timer.cancel();
                    }
                }
            }, 1000, 1000);
        } else
            System.out.println("CANNOT START");
    }

    /**
     * Requests one rewarded ad with auto-requesting off. Its listener ignores every event, so
     * readiness is only learned when showRewarded polls isAvailable.
     */
    public static void loadRewarded(String placementId, Activity activity) {
        Rewarded.disableAutoRequesting(placementId);
        Rewarded.request(placementId);
        Rewarded.setRewardedListener(new RewardedListener() {
            @Override
            public void onShow(String s, ImpressionData impressionData) {

            }

            @Override
            public void onClick(String s) {

            }

            @Override
            public void onHide(String s) {
            }

            @Override
            public void onShowFailure(String s, ImpressionData impressionData) {
            }

            @Override
            public void onCompletion(String s, boolean b) {

            }

            @Override
            public void onAvailable(String s) {

            }

            @Override
            public void onUnavailable(String s) {

            }

            @Override
            public void onRequestStart(String s, String s1) {

            }
        });
    }

    /**
     * Returns true when the ad was shown. Otherwise it shows a short toast and returns false
     * without requesting a new ad.
     */
    public static boolean showRewarded(String placementId, Activity activity) {
        if (Rewarded.isAvailable(placementId)) {
            Rewarded.show(placementId, activity);
            return true;
        } else {
            Toast.makeText(activity, "Ad is not Ready Yet, Please Try Again Later", Toast.LENGTH_SHORT).show();
            return false;
        }
    }


}
