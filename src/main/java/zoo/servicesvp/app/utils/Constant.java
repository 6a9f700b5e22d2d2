/*
 * Holds the app's global mutable state as static fields, including API settings, server and
 * notification lists, the selected servers, subscription and ad flags, and the options fetched
 * from the server. It also offers helpers for network, resource-URI, map-icon and Play Services
 * checks. Other classes read and write these fields directly with no locking. Constant.options
 * must be loaded before any AdsManager method runs, because each of those methods dereferences it.
 */
package zoo.servicesvp.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import zoo.servicesvp.app.R;
import zoo.servicesvp.app.models.response.NotificationResponse;
import zoo.servicesvp.app.models.response.OptionResponse;
import zoo.servicesvp.app.models.response.ServerResponse;

public class Constant {

    public static String BASE_URL = "https://api.vpnservice.example/api/";
    public static String APPLICATION_USERNAME = "YOUR_API_USERNAME";
    public static String APPLICATION_PASSWORD = "YOUR_API_PASSWORD";

    public static String APPLICATION_TOKEN = "";

    public static String BATCH_ANALYTICS_TOKEN = "YOUR_BATCH_API_KEY";
    public static String FLURRY_ANALYTICS_TOKEN = "YOUR_FLURRY_API_KEY";



    public static String appTitleForApi = "zooapp";

    public static boolean isFastServerSelected = true;
    public static ArrayList<ServerResponse.Data.Items> freeServices = new ArrayList<>();
    public static ArrayList<NotificationResponse.Data.Item> notificationList = new ArrayList<>();

    public static final String LAST_SERVER = "lastserver";
    public static final String KEY_DARK = "dark";
    public static OptionResponse.Data.SystemSettings options = null;
    public static final String AUTO_CONNECT = "autoconnect";

    public static ServerResponse.Data.Items fastServer;
    public static ServerResponse.Data.Items lastSelectedServer;
    public static boolean USER_IS_SUBSCRIBE = false;
    /**
     * Defaults to AppoDeal, so the AdMob-gated paths in AdsManager return early until this is set
     * to Admob.
     */
    public static Constant.AdEnum APP_AD_TYPE = Constant.AdEnum.AppoDeal;
    public static boolean AADS_IS_ENABLED = true;
    public static String USER_SUBSCRIBE_ID = "";
    public static Date USER_SUBSCRIBE_REMAIN_DATE;
    public static int USER_SUBSCRIBE_PERIOD_DAYS;
    public static boolean PING_FETCHED = false;
    public static boolean VPN_CONNECTED = false;

    /**
     * Each constant carries a fixed numeric id (FREE 1, PREMIUM 2, Gaming 3), read through
     * getValue.
     */
    public enum SERVER_TYPE {
        FREE(1),
        PREMIUM(2),
        Gaming(3);
        private final int id;

        SERVER_TYPE(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    public enum AdEnum {
        Admob,
        Unity,
        AppoDeal
    }

    /**
     * This is an instance method, so callers need a Constant object. It returns false when there
     * is no active network.
     */
    public boolean netCheck(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Joins the resource scheme, the package of the R class (zoo.servicesvp.app), a slash and the
     * raw resource id, so id 42 gives a URI ending in /42.
     */
    public static String getImgURL(int img) {
        Uri imgUri = Uri.parse("android.resource://" + R.class.getPackage().getName() + "/" + img);
        return imgUri.toString();
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap and wraps it as a Maps
     * BitmapDescriptor, so a 24 by 24 vector gives a 24 by 24 bitmap. A missing resource throws
     * NullPointerException, and a drawable with no intrinsic size (-1) makes createBitmap throw.
     */
    public BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        Objects.requireNonNull(vectorDrawable);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Returns true only when Play Services reports SUCCESS. On a user-resolvable error it also
     * shows the library's error dialog but still returns false, and a null dialog throws
     * NullPointerException.
     */
    public Boolean CheckPlayServices(Activity ac) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(ac);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog errorDialog = googleAPI.getErrorDialog(ac, result, 9000);
                Objects.requireNonNull(errorDialog);
                errorDialog.show();
            }
            return false;
        }
        return true;
    }
}
