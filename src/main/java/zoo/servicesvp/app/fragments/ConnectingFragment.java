/*
 * Shows the connecting screen: the chosen server's flag, country and city from
 * MainActivity.server, a continuously rotating image and a progress bar that loops until stopped.
 * initViews binds the views, sets the button to ask the activity to confirm a disconnect, and
 * starts a self-reposting Handler loop. stopAnimation ends both animations and leaves the bar
 * full. onDestroy stops the loop.
 */
package zoo.servicesvp.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import zoo.servicesvp.app.MainActivity;
import zoo.servicesvp.app.R;

public class ConnectingFragment extends Fragment {


    private static final String TAG = "ConnectingFragment";

    public CardView btnConnect;
    public ImageView imgConnecting;
    public ImageView imgShine;
    public TextView txtState;
    public ImageView imgCountryFlag;
    public TextView tvCountryName;
    public TextView tvCityName;

    MainActivity mainActivity;
    private ProgressBar progressBar;

    Handler handler;
    /**
     * Cycles through 1..99 and then wraps to 0, in steps of one per 50 ms tick.
     */
    int progressValue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_connecting, container, false);
        initViews(view);
        // Depends on initViews having bound imgConnecting.
        animateConnecting();


        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Reads mainActivity.server, which must already be set when this fragment's view is
        // created.
        tvCountryName.setText(mainActivity.server.getCountry().getName());
        tvCityName.setText(mainActivity.server.getCity());


        Glide.with(mainActivity).load(mainActivity.server.getFlag()).into(imgCountryFlag);
    }


    private void animateConnecting() {
        // Rotates from 0 to 180 degrees around the image's own centre. Each pass takes 800 ms and
        // repeats until cleared.
        RotateAnimation rotate = new RotateAnimation(
                0, 180,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(800);
        rotate.setRepeatCount(Animation.INFINITE);
        imgConnecting.startAnimation(rotate);


    }

    private void initViews(View view) {

        Log.d("DevLog", "initViews() called with: view = [" + view + "]");

        imgShine = view.findViewById(R.id.img_shine);

        imgConnecting = view.findViewById(R.id.imgConnecting);
        txtState = view.findViewById(R.id.txtState);
        imgCountryFlag = view.findViewById(R.id.imgCountryFlag);
        tvCountryName = view.findViewById(R.id.tvCountryName);
        tvCityName = view.findViewById(R.id.tvCityName);
        btnConnect = view.findViewById(R.id.btn_connect);
        progressBar = view.findViewById(R.id.progressBar);


        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.confirmDisconnect();
            }
        });

        // A view made again without onDestroy in between leaves the old loop running; stop it.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressValue++;
                // A full sweep is 100 ticks × 50 ms, about 5 s: the value reaches 99, then becomes
                // 0 and climbs again.
                if (progressValue >= 100) {
                    progressValue = 0;
                }
                progressBar.setProgress(progressValue);
                // Reposting itself keeps the loop running until the handler's callbacks are
                // removed.
                handler.postDelayed(this, 50); // Update the progress bar every 50 milliseconds
            }
        }, 50);
    }

    public void stopAnimation() {
        Log.d(TAG, "stopAnimation() called");

        imgConnecting.clearAnimation();
        imgConnecting.setVisibility(View.GONE);
        // Callbacks are removed right after this, so the loop cannot overwrite the full bar.
        progressBar.setProgress(100);
        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Reset so that, if this instance builds a view again, the bar starts from 0.
        progressValue = 0;
    }
}
