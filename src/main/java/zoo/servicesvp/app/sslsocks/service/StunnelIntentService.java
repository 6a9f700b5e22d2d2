/*
 * Keeps one stunnel child process running behind a foreground notification. start launches the
 * service. Each start command reuses a live process, or else makes sure a config exists and spawns
 * the executable with it, logging to stunnel.log in the cache dir. process is static, so
 * checkStatus can tell from outside whether stunnel still runs and stop the service when it does
 * not. onDestroy kills the process.
 */
package zoo.servicesvp.app.sslsocks.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import zoo.servicesvp.app.utils.NotificationBuilder;

/**
 * Runs the stunnel executable on the app's config, in the foreground, until it is stopped.
 */
public class StunnelIntentService extends Service {

    private static final String TAG = "StunnelIntentService";
    /**
     * Shared by service instances and by checkStatus. Null when nothing has been started or after
     * onDestroy.
     */
    static Process process;

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, StunnelIntentService.class));
    }

    /** Stops a running service whose stunnel process has ended. */
    public static void checkStatus(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this service by class name among the running ones. If stunnel has died or never
        // started, the service is stopped so its notification goes away.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (StunnelIntentService.class.getName().equals(service.service.getClassName())
                    && (process == null || !process.isAlive())) {
                context.stopService(new Intent(context, StunnelIntentService.class));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must come soon after startForegroundService, even if stunnel then fails to start, or the
        // system raises an error for the app.
        startForeground(NotificationBuilder.getNotificationId(), NotificationBuilder.getNotification(this).build());
        // A start while the process is alive does nothing, so repeated starts never spawn a second
        // stunnel.
        if (process == null || !process.isAlive()) {
            StunnelProcessManager.setupConfig(this);
            try {
                // stderr is merged into stdout and both go to the log file, which is truncated on
                // each spawn.
                process = new ProcessBuilder(StunnelProcessManager.executable(this).getAbsolutePath(),
                        StunnelProcessManager.config(this).getAbsolutePath())
                        .redirectErrorStream(true).redirectOutput(new File(getCacheDir(), "stunnel.log")).start();
            } catch (IOException e) {
                Log.e(TAG, "stunnel did not start: ", e);
                // Without a process there is nothing to keep in the foreground.
                stopSelf();
            }
        }
        // The system does not restart the service after killing it; a new start call is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (process != null) {
            // Ends stunnel together with the service, so the child process does not outlive it.
            process.destroy();
            process = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
