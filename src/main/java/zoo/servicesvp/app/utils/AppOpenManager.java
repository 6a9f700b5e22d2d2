/*
 * Tracks the current activity through activity callbacks and the app's foreground start through
 * ProcessLifecycleOwner. On each start it shows the cached ad if one is loaded and an activity is
 * known; otherwise it requests one. At most one ad is held: it is cleared before showing, and the
 * next load begins when the shown ad is dismissed. No load happens while AD_UNIT_ID is null or
 * empty.
 */
package zoo.servicesvp.app.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an AdMob app-open ad each time the app comes to the foreground, loading the next one when
 * none is ready; subscribers and the non-AdMob path get nothing.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppOpenManager";
    /**
     * Set by AdsManager.initializeAdmob from the options.
     */
    public static String AD_UNIT_ID = "";

    private final Application application;
    /**
     * Holds at most one loaded ad. The load callback sets it, and it is cleared just before
     * showing.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * The most recently started or resumed activity. It is cleared when that activity is
     * destroyed, so a destroyed activity never hosts an ad.
     */
    private Activity currentActivity;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        // ProcessLifecycleOwner reports ON_START when the app as a whole comes to the foreground,
        // not per activity, so moving between screens shows no ad.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Checked on every start, so a change of subscription or ad type takes effect at the next
        // foreground.
        if (Constant.USER_IS_SUBSCRIBE || Constant.APP_AD_TYPE != Constant.AdEnum.Admob) return;
        if (appOpenAd != null && currentActivity != null) {
            AppOpenAd ad = appOpenAd;
            // Cleared before showing, so the same ad is never shown twice and fetchAd in the
            // dismiss callback can load a new one.
            appOpenAd = null;
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    fetchAd();
                }
            });
            ad.show(currentActivity);
        } else {
            // With no ad or no activity, a load starts so an ad is ready next time. The first
            // foreground after launch therefore shows nothing.
            fetchAd();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        Log.d(TAG, "onAppBackgrounded");
    }

    private void fetchAd() {
        // No load while an ad is already held. A failed load leaves appOpenAd null, so the next
        // foreground tries again.
        if (appOpenAd != null || AD_UNIT_ID == null || AD_UNIT_ID.isEmpty()) return;
        AppOpenAd.load(application, AD_UNIT_ID, new AdRequest.Builder().build(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, "onAdFailedToLoad");
                    }
                });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Recorded on both start and resume, so the latest visible activity hosts the ad.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the recorded one. Destroying a background
        // activity keeps the current one.
        if (currentActivity == activity) currentActivity = null;
    }
}
