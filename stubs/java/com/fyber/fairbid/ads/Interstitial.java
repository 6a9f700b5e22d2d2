// Stand-in for FairBid interstitials: a request reports start, then makes the placement available;
// show uses it up and reports shown, then hidden. One global listener; events posted on the main looper.
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Interstitial {

    private static InterstitialListener listener;
    private static final Set<String> available = ConcurrentHashMap.newKeySet();

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static void disableAutoRequesting(String placementId) {
    }

    public static boolean isAvailable(String placementId) {
        return available.contains(placementId);
    }

    /**
     * Every request fills in this stub, so onUnavailable is never called, unlike FairBid, which
     * reports it when no ad is found.
     */
    public static void request(String placementId) {
        post(() -> {
            if (listener != null) listener.onRequestStart(placementId, UUID.randomUUID().toString());
        });
        post(() -> {
            available.add(placementId);
            if (listener != null) listener.onAvailable(placementId);
        });
    }

    public static void show(String placementId, Activity activity) {
        boolean ready = available.remove(placementId);
        post(() -> {
            if (listener == null) return;
            if (!ready) {
                listener.onShowFailure(placementId, new ImpressionData());
                return;
            }
            listener.onShow(placementId, new ImpressionData());
            listener.onHide(placementId);
        });
    }
}
