/*
 * Loads and shows AdMob banner, native and interstitial ads, and keeps most loaded ads in static
 * fields that the show methods read later. Every method first returns when its unit id in
 * Constant.options is null or empty, or when the user is subscribed. Some methods also require
 * APP_AD_TYPE to be Admob, while the native loaders require AADS_IS_ENABLED instead. A show call
 * needs the matching load to have stored an ad first. The after-connect and after-disconnect loads
 * hand their ad to an AdsInterface rather than storing it.
 */
package zoo.servicesvp.app.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import zoo.servicesvp.app.MainActivity;

public class AdsManager {

    public static AdView homeAdBanner;

    public static NativeAd connectedNativeAd;
    public static NativeAd disconnectNativeAd;

    public static InterstitialAd afterConnectInterstitialAd;
    public static InterstitialAd afterDisconnectInterstitialAd;
    /**
     * One request object, built when the class loads and reused by every banner, native and
     * interstitial load below.
     */
    static AdRequest adRequest = new AdRequest.Builder().build();
    public static InterstitialAd startupAppInterstitialAd;
    public static InterstitialAd beforeConnectInterstitialAd;
    public static boolean startupAdsShowedInSplash = false;

    /**
     * Copies the AdMob app id from the server options into the metadata bundle the package manager
     * returns, then sets AppOpenManager's unit id from the app-open option. The subscription and
     * ad-type checks sit inside the id check, so an empty id skips everything. Any exception, such
     * as a missing package or a null metadata bundle, is swallowed and leaves AD_UNIT_ID as it
     * was.
     */
    public static void initializeAdmob(Activity activity) {
        if (Constant.options.getAd_mob_id() != null && !Constant.options.getAd_mob_id().equals("")) {
            if (Constant.USER_IS_SUBSCRIBE) return;
            if (Constant.APP_AD_TYPE != Constant.AdEnum.Admob) return;
            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                bundle.putString("com.google.android.gms.ads.APPLICATION_ID", Constant.options.getAd_mob_id());
                AppOpenManager.AD_UNIT_ID = Constant.options.getApp_open();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Each call creates a new standard-size banner that replaces the one in homeAdBanner. The
     * banner gets a generated view id so a layout can hold it, and it is loaded here but not
     * attached to any view.
     */
    public static void loadHomeBanner(Activity activity) {
        if (Constant.options.getBanner() == null || Constant.options.getBanner().equals("")) return;
        if (Constant.USER_IS_SUBSCRIBE) return;
        if (Constant.APP_AD_TYPE != Constant.AdEnum.Admob) return;
        homeAdBanner = new AdView(activity);
        homeAdBanner.setAdSize(AdSize.BANNER);
        homeAdBanner.setAdUnitId(Constant.options.getBanner());
        homeAdBanner.setId(View.generateViewId());
        homeAdBanner.loadAd(adRequest);
    }

    /**
     * If the connected fragment's template view already exists, the ad is bound to it at once.
     * Otherwise the ad is kept in connectedNativeAd for whatever builds the template later.
     * activity.connectedFragment must be non-null when the ad arrives.
     */
    public static void loadConnectedNativeBanner(MainActivity activity) {
        if (Constant.options.getNative_id() == null || Constant.options.getNative_id().equals("")) return;
        if (Constant.USER_IS_SUBSCRIBE) return;
        if (!Constant.AADS_IS_ENABLED) return;
        AdLoader adLoader = new AdLoader.Builder(activity, Constant.options.getNative_id())
                .forNativeAd(nativeAd -> {
                    if (activity.connectedFragment.template != null) {
                        activity.connectedFragment.template.setNativeAd(nativeAd);
                    } else {
                        connectedNativeAd = nativeAd;
                    }
                }).build();
        adLoader.loadAd(adRequest);
    }

    public static void loadDisconnectNativeBanner(Activity activity) {
        if (Constant.options.getNative_id() == null || Constant.options.getNative_id().equals("")) return;
        if (Constant.USER_IS_SUBSCRIBE) return;
        if (!Constant.AADS_IS_ENABLED) return;
        AdLoader adLoader = new AdLoader.Builder(activity, Constant.options.getNative_id())
                .forNativeAd(nativeAd -> disconnectNativeAd = nativeAd).build();
        adLoader.loadAd(adRequest);
    }

    /**
     * A loaded splash interstitial goes into startupAppInterstitialAd. A failed load or a thrown
     * exception leaves that field as it was, which may be null.
     */
    public static void loadStartupAdFromSplash(Activity activity) {
        if (Constant.options.getFull_splash() == null || Constant.options.getFull_splash().equals("")) return;
        if (Constant.USER_IS_SUBSCRIBE) return;
        if (Constant.APP_AD_TYPE != Constant.AdEnum.Admob) return;
        try {
            InterstitialAd.load(activity, Constant.options.getFull_splash(), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            AdsManager.startupAppInterstitialAd = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike showStartupAdFromSplash, this also needs ads_status other than "0" and
     * VpnManager.magicVpnStarted set. ads_status must be non-null because equals is called on it,
     * and loadStartupAdFromSplash must have stored the ad.
     */
    public static void showStartupAd(Activity activity) {
        if (Constant.options.getFull_splash() == null || Constant.options.getFull_splash().equals("")) return;
        if (Constant.options.getAds_status().equals("0")) return;
        if (Constant.USER_IS_SUBSCRIBE) return;
        if (Constant.APP_AD_TYPE != Constant.AdEnum.Admob) return;
        if (!VpnManager.magicVpnStarted) return;
        startupAppInterstitialAd.show(activity);
    }

    public static void showStartupAdFromSplash(Activity activity) {
        if (Constant.options.getFull_splash() == null || Constant.options.getFull_splash().equals("")) return;
        if (Constant.USER_IS_SUBSCRIBE) return;
        if (Constant.APP_AD_TYPE != Constant.AdEnum.Admob) return;
        startupAppInterstitialAd.show(activity);
    }

    /**
     * Does not check APP_AD_TYPE. A failed load clears the field, so an ad from an earlier load is
     * not kept once a later load fails.
     */
    public static void loadBeforeConnectAd(Activity activity) {
        if (Constant.options.getFull_before_connect() == null || Constant.options.getFull_before_connect().equals(""))
            return;
        if (Constant.USER_IS_SUBSCRIBE) return;
        InterstitialAd.load(activity, Constant.options.getFull_before_connect(), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        AdsManager.beforeConnectInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        beforeConnectInterstitialAd = null;
                    }
                });
    }

    public static void showBeforeConnectAd(Activity activity) {
        if (Constant.options.getFull_before_connect() == null || Constant.options.getFull_before_connect().equals(""))
            return;
        if (Constant.USER_IS_SUBSCRIBE) return;

        beforeConnectInterstitialAd.show(activity);
    }

    /**
     * The loaded ad is passed to adsInterface instead of being stored. An empty unit id is
     * reported through onAdFailed straight away, so the caller continues as it would after a
     * failed load.
     */
    public static void loadAfterConnectAds(Activity activity, AdsInterface adsInterface) {
        if (Constant.options.getFull_after_connect() == null || Constant.options.getFull_after_connect().equals("")) {
            adsInterface.onAdFailed();
            return;
        }
        if (Constant.USER_IS_SUBSCRIBE) return;
        InterstitialAd.load(activity, Constant.options.getFull_after_connect(), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        adsInterface.onAdLoaded(interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        adsInterface.onAdFailed();
                    }
                });
    }

    /**
     * Shows whatever afterConnectInterstitialAd holds. Nothing in this class assigns that field,
     * so a caller must set it, for example from AdsInterface.onAdLoaded.
     */
    public static void showAfterConnectAds(Activity activity) {
        if (Constant.options.getFull_after_connect() == null || Constant.options.getFull_after_connect().equals(""))
            return;
        if (Constant.USER_IS_SUBSCRIBE) return;
        afterConnectInterstitialAd.show(activity);
    }

    /**
     * Same flow as loadAfterConnectAds but for the after-disconnect unit.
     * afterDisconnectInterstitialAd is likewise not filled by this class.
     */
    public static void loadAfterDisconnectAd(MainActivity activity, AdsInterface adsInterface) {
        if (Constant.options.getFull_after_disconnect() == null || Constant.options.getFull_after_disconnect().equals("")) {
            adsInterface.onAdFailed();
            return;
        }
        if (Constant.USER_IS_SUBSCRIBE) return;
        InterstitialAd.load(activity, Constant.options.getFull_after_disconnect(), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        adsInterface.onAdLoaded(interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        adsInterface.onAdFailed();
                    }
                });
    }


}
