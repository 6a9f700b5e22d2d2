/*
 * Receives the outcome of AdsManager's after-connect and after-disconnect interstitial loads.
 */
package zoo.servicesvp.app.utils;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public interface AdsInterface {
    public void onAdLoaded(InterstitialAd ad);

    public void onAdFailed();

    public void swipeAds();
}
