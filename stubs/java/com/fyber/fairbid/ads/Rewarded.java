// Stand-in for FairBid rewarded ads: like Interstitial, and show also reports the completion
// (rewarded) before hidden.
package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Rewarded {

    private static RewardedListener listener;
    private static final Set<String> available = ConcurrentHashMap.newKeySet();

    public static void setRewardedListener(RewardedListener rewardedListener) {
        listener = rewardedListener;
    }

    public static void disableAutoRequesting(String placementId) {
    }

    public static boolean isAvailable(String placementId) {
        return available.contains(placementId);
    }

    /**
     * As in Interstitial, every request fills here and onUnavailable never comes, unlike FairBid;
     * onCompletion always reports the user as rewarded.
     */
    public static void request(String placementId) {
        Interstitial.post(() -> {
            if (listener != null) listener.onRequestStart(placementId, UUID.randomUUID().toString());
        });
        Interstitial.post(() -> {
            available.add(placementId);
            if (listener != null) listener.onAvailable(placementId);
        });
    }

    public static void show(String placementId, Activity activity) {
        boolean ready = available.remove(placementId);
        Interstitial.post(() -> {
            if (listener == null) return;
            if (!ready) {
                listener.onShowFailure(placementId, new ImpressionData());
                return;
            }
            listener.onShow(placementId, new ImpressionData());
            listener.onCompletion(placementId, true);
            listener.onHide(placementId);
        });
    }
}
