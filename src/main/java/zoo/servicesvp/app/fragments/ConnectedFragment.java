/*
 * Shows the connected-state screen. It displays the last connected server's flag, country and city
 * from a JSON string in preferences, and a running duration clock. It also shows either a native
 * ad template or an animated rocket, depending on Constant.APP_AD_TYPE. onCreateView binds the
 * views, shows a one-time tap hint, wires the listeners, starts the clock and dismisses the host
 * activity's progress dialog; onViewCreated then loads the ad and the server details. A rocket tap
 * opens a blurred overlay whose accept button tries a rewarded ad. The static
 * FairBidManager.rewardedAdShowed flag is shared across instances and keeps the rocket hidden once
 * an ad has been shown.
 */
package zoo.servicesvp.app.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.Gson;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.Timer;
import java.util.TimerTask;

import zoo.servicesvp.app.MainActivity;
import zoo.servicesvp.app.R;
import zoo.servicesvp.app.models.response.ServerResponse;
import zoo.servicesvp.app.utils.AdsManager;
import zoo.servicesvp.app.utils.Constant;
import zoo.servicesvp.app.utils.FairBidManager;
import zoo.servicesvp.app.utils.PrefUtils;

public class ConnectedFragment extends Fragment {


    private static final String TAG = "ConnectedFragment";

    public CardView btnConnect;

    /**
     * Inflated root. The rocket click handler passes it to showDisclosure to find the blur
     * overlay.
     */
    public View mainView;
    public ImageView imgShield;
    TextView txtConnected;
    public ImageView imgCountryFlag;
    public TextView tvCountryName;
    public TextView tvCityName;
    public TextView txtRateApp ,tvChangeLocation;
    public Chronometer chronDuration;
    public TextView tvByteIn;
    public TextView tvByteOut;
    public LinearLayout linearSpeedSection;
    public TemplateView template;
    public ImageView imgRocket;
    public ImageView imgShine;
    private InterstitialAd mInterstitialAd;
    private ConstraintLayout constraintLayout;
    private ConstraintSet constraintSet;
    private long elapsedTime = 0;
    MainActivity mainActivity;
    /**
     * Counts native-ad polling ticks in initAdmob. It starts at 0 for each fragment instance and
     * is never reset, so polling ends after the tenth tick.
     */
    int tryToLoadBanner;

    TextView txtCloseRewardAdDialog;
    BlurView blurView ;
    Button acceptToWatchAdButton;
    /**
     * Null while no hide timer is pending. The accept handler checks this so repeated failed ad
     * attempts never schedule more than one hide task at a time.
     */
    Timer timerToHideIncreaseSpeed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mainView = inflater.inflate(R.layout.fragment_connected, container, false);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mainActivity=(MainActivity) getActivity();
        // Must run before switchAdsUi, listener and startChronometer, which all dereference the
        // fields bound here.
        initViews(mainView);

        //the first time the user connects, point out the speed boost button
        if ((boolean) PrefUtils.getFromPrefs(requireContext(), "firstTimeConnected", true)
                && Constant.APP_AD_TYPE== Constant.AdEnum.AppoDeal) {

            // The hint is non-cancelable, so it stays until the target is tapped. It only appears
            // when the preference is still true and AppoDeal is the ad type.
            TapTargetView.showFor(getActivity(),
                    TapTarget.forView(
                              /* view */ mainView.findViewById(R.id.imgRocket),
                            /* title */ "Boost VPN Speed \uD83D\uDD25",
                            /* description */ "Boost Your VPN Speed By Watching Ad")
                            .outerCircleColor(R.color.green)      // Specify a color for the outer circle
                            .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white)   // Specify a color for the target circle
                            .titleTextSize(20)                  // Specify the size (in sp) of the title text
                            .titleTextColor(R.color.white)      // Specify the color of the title text
                            .descriptionTextSize(10)            // Specify the size (in sp) of the description text
                            .descriptionTextColor(R.color.white)  // Specify the color of the description text
                            .textColor(R.color.white)            // Specify a color for both the title and description text
                            .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                            .dimColor(R.color.black)            // Dim behind the view with the given color
                            .drawShadow(true)                   // Whether to draw a drop shadow or not
                            .cancelable(false)                  // Whether tapping outside the outer circle dismisses the view
                            .tintTarget(true)                   // Whether to tint the target view's color
                            .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                            .targetRadius(30),                  // Specify the target radius (in dp)
                    new TapTargetView.Listener() {          // The listener can listen for regular clicks, long clicks or cancels
                        // Only defers to the library's default click handling; nothing
                        // app-specific happens on tap.
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                        }
                    });

            // Cleared as soon as the hint is shown, not when it is dismissed, so leaving the
            // screen early still prevents it from appearing again.
            PrefUtils.saveToPrefs(requireContext(),
                    "firstTimeConnected",
                    false);

        }

        // Runs before onViewCreated, which may then override the template's visibility to
        // INVISIBLE when ads are off.
        switchAdsUi();

        listener();

        startChronometer();


        // Assumes the activity created and showed progressDialog before this fragment was added; a
        // null dialog would throw here.
        mainActivity.progressDialog.dismiss();
        return mainView;
    }

    private void listener() {


        txtRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // ACTION_VIEW lets whichever installed app handles this URL open the listing. If
                // none can, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id="
                                + "zoo.servicesvp.app"));
                startActivity(intent);
            }
        });


        acceptToWatchAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A false result from showRewarded means no ad was shown. A load is then
                // requested, and the rocket is hidden 30 s later whether or not the user tries
                // again.
                if (!FairBidManager.showRewarded(FairBidManager.rewardedPlacementId, getActivity())) {

                    FairBidManager.loadRewarded(FairBidManager.rewardedPlacementId, getActivity());

                    //set timer to hide speedUp button
                    if (timerToHideIncreaseSpeed == null) {
                        timerToHideIncreaseSpeed = new Timer();
                        // TimerTask runs on the Timer's own background thread, so view changes
                        // must be posted to the UI thread. getActivity is null once the fragment
                        // is detached, in which case the view update is skipped.
                        timerToHideIncreaseSpeed.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgRocket.clearAnimation();

                                            imgRocket.setVisibility(View.GONE);
                                        }
                                    });
                                }


                                // the timer has done its one task; cancelling it ends its thread
                                timerToHideIncreaseSpeed.cancel();
                                // Clearing the field lets a later failed attempt schedule a fresh
                                // hide timer.
                                timerToHideIncreaseSpeed = null;
                            }
                        }, 30000);

                    }
                } else {
                    // Set on the static flag so that later ConnectedFragment instances read it in
                    // initViews and start with the rocket hidden.
                    FairBidManager.rewardedAdShowed = true;
                    imgRocket.clearAnimation();
                    imgRocket.setVisibility(View.GONE);
                }


                // The overlay closes in both branches, whether the ad was shown or only requested.
                blurView.setVisibility(View.GONE);

            }
        });

        txtCloseRewardAdDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only hides the overlay; the rocket and the ad state are left as they were.
                blurView.setVisibility(View.GONE);

            }
        });

        imgRocket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap looks up and configures the blur view again through showDisclosure.
                showDisclosure(mainView);
            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Ads load only for non-subscribers with ads enabled. Otherwise the template is set
        // INVISIBLE rather than GONE, so it still keeps its space in the layout.
        if (!Constant.USER_IS_SUBSCRIBE && Constant.AADS_IS_ENABLED) {
            initAdmob(view);
        } else {
            view.findViewById(R.id.native_banner).setVisibility(View.INVISIBLE);
        }


        // Expects this key to hold a server previously serialized as JSON by Gson; the default
        // applies only when the key is absent.
        String str = PrefUtils.getFromPrefs(requireContext(),
                "LAST_CONNECTED_SERVER",
                "").toString();

        // Gson maps the JSON fields onto ServerResponse.Data.Items. Fields missing from the JSON
        // stay at their Java defaults.
        ServerResponse.Data.Items lastConnectedServer = new Gson().fromJson(str, ServerResponse.Data.Items.class);

        // Glide ties the image request to mainActivity's lifecycle, not to this fragment's.
        Glide.with(mainActivity).load(lastConnectedServer.getFlag()).into(imgCountryFlag);

        tvCountryName.setText(lastConnectedServer.getCountry().getName());
        tvCityName.setText(lastConnectedServer.getCity());
    }

    //region Init Admob
    public void initAdmob(View view) {

        //poll once a second, up to 10 times, for the native ad to become available
        final Handler handler = new Handler();
        // First run is at 1 s. Each run sets the ad if it is present and then increments the
        // counter. When the counter reaches 10 the reposting stops, giving ten checks between 1 s
        // and 10 s. If the ad appears early, the same ad is set again on each later tick.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                if (AdsManager.connectedNativeAd != null)
                    template.setNativeAd(AdsManager.connectedNativeAd);

                tryToLoadBanner++;
                if (tryToLoadBanner < 10)
                    handler.postDelayed(this, 1000);

            }
        }, 1000);

        // Starts immediately rather than after polling ends. It requests the native banner for
        // another screen, not the one shown here.
        AdsManager.loadDisconnectNativeBanner(requireActivity());

    }
    //endregion

    private void initViews(View view) {
        chronDuration = view.findViewById(R.id.chronDuration);
        tvByteIn = view.findViewById(R.id.tvByteIn);
        tvByteOut = view.findViewById(R.id.tvByteOut);

        constraintLayout = view.findViewById(R.id.constraintLayout);
        constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);

        txtRateApp = view.findViewById(R.id.txtRateApp);
        imgShine = view.findViewById(R.id.img_shine);
        imgRocket = view.findViewById(R.id.imgRocket);
        imgShield = view.findViewById(R.id.imgShield);
        txtConnected = view.findViewById(R.id.txtConnected);
        imgCountryFlag = view.findViewById(R.id.imgCountryFlag);
        tvCountryName = view.findViewById(R.id.tvCountryName);
        tvCityName = view.findViewById(R.id.tvCityName);
        tvChangeLocation=view.findViewById(R.id.tvChangeLocation);
        linearSpeedSection=view.findViewById(R.id.linearSpeedSection);
        btnConnect = view.findViewById(R.id.btn_connect);
        txtCloseRewardAdDialog = view.findViewById(R.id.txtCloseRewardAdDialog);
        template = view.findViewById(R.id.native_banner);
        acceptToWatchAdButton =  view.findViewById(R.id.btnAccept);

        //with AppoDeal ads, show the animated rocket that opens the ad dialog
        if (Constant.APP_AD_TYPE == Constant.AdEnum.AppoDeal) {

            imgShield.setVisibility(View.GONE);

            imgRocket.setVisibility(View.VISIBLE);

            imgRocket.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.shake));

            // Once any instance has recorded a shown rewarded ad, the rocket stays hidden for the
            // rest of the process.
            if (FairBidManager.rewardedAdShowed)
                //user already showed ad
                imgRocket.setVisibility(View.GONE);
            else//user not showed ad yet
                imgRocket.setVisibility(View.VISIBLE);

        } else {
            // Every other ad type shows the plain shield and no rocket.
            imgRocket.setVisibility(View.GONE);

            imgShield.setVisibility(View.VISIBLE);

        }


    }

    private void showDisclosure(View mainView) {

        // Looked up on each call, and setupWith is applied again each time the rocket is tapped.
        blurView = mainView.findViewById(R.id.connectedBlurView);

        blurView.setVisibility(View.VISIBLE);


        final float radius = 20f;

        // getActivity is not null-checked here; this relies on the fragment being attached when
        // the rocket is clicked.
        View decorView = getActivity().getWindow().getDecorView();

        //Activity's root View
        ViewGroup rootView = decorView.findViewById(android.R.id.content);

        // Drawable drawn at the beginning of each blurred frame
        Drawable windowBackground = decorView.getBackground();

        // Blurs the activity's content view behind the overlay with a radius of 20. The window
        // background is drawn first on each frame, so transparent regions don't show stale pixels.
        blurView.setupWith(rootView, new RenderScriptBlur(requireContext()))
                .setFrameClearDrawable(windowBackground)
                .setBlurRadius(radius);


    }

    void startChronometer() {

        // The start time comes from the preference dateStart and must be stored as a long on the
        // elapsedRealtime clock. If the key is absent, the default is now, so the display starts
        // at 00:00:00.
        chronDuration.setBase((long) PrefUtils.getFromPrefs(requireContext(), "dateStart", SystemClock.elapsedRealtime()));
        chronDuration.setOnChronometerTickListener(cArg -> {
            // Example: 3,725,000 ms elapsed gives h = 1, m = (3,725,000 − 3,600,000) / 60,000 = 2,
            // s = (125,000 − 120,000) / 1,000 = 5, shown as 01:02:05.
            long time = SystemClock.elapsedRealtime() - cArg.getBase();
            int h = (int) (time / 3600000);
            int m = (int) (time - h * 3600000) / 60000;
            int s = (int) (time - h * 3600000 - m * 60000) / 1000;
            // Each part is zero-padded to two digits only when it is below 10; 100 or more hours
            // prints all of its digits.
            String hh = h < 10 ? "0" + h : h + "";
            String mm = m < 10 ? "0" + m : m + "";
            String ss = s < 10 ? "0" + s : s + "";
            cArg.setText(hh + ":" + mm + ":" + ss);
        });
        // Ticks fire about once per second and replace the chronometer's default text with the
        // formatted string.
        chronDuration.start();
    }

    void switchAdsUi() {
        // Ad types other than Admob and AppoDeal leave the template's visibility as the layout
        // defines it.
        if (Constant.APP_AD_TYPE == Constant.AdEnum.Admob) {

            template.setVisibility(View.VISIBLE);

        } else if (Constant.APP_AD_TYPE == Constant.AdEnum.AppoDeal) {

            template.setVisibility(View.GONE);

        }
    }

}
