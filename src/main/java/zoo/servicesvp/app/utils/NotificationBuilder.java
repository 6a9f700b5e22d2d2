package zoo.servicesvp.app.utils;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import zoo.servicesvp.app.MainActivity;
import zoo.servicesvp.app.R;

public class NotificationBuilder {

    private static final int NOTIFICATION_ID = 1094;
    private static final String CHANNEL_ID = "Foreground Service Channel";
    /**
     * Built once and then reused, so the context and text from the first call are kept.
     */
    private static NotificationCompat.Builder notification = null;

    public static NotificationCompat.Builder getNotification(Context context) {
        if (notification == null) {
            // Posts to the channel that MainActivity creates, not to CHANNEL_ID; that channel must
            // exist on Android 8 and later or the notification is not shown.
            notification = new NotificationCompat.Builder(context, MainActivity.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_service_running)
                    .setContentTitle("zoovpn")
                    .setContentText("Tunnel Running")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(true);
        }
        return notification;
    }

    /**
     * The same id each time, so each post replaces the previous one rather than stacking.
     */
    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }
}
