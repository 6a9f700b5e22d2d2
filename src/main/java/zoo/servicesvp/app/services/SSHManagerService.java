/*
 * Foreground service that holds an SSH session alongside OpenVPN. onStartCommand copies the
 * endpoints from intent extras and posts the notification. It then passes the endpoints to
 * SSHManager, starts a background connect and schedules a watchdog timer. The timer thread shares
 * the retry counter and session checks with the service. When the session is null, or stays down
 * after three reconnect attempts, it stops OpenVPNThread and the service, and onDestroy then
 * cancels the timer and closes SSH.
 */
package zoo.servicesvp.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.blinkt.openvpn.core.OpenVPNThread;

import java.util.Timer;
import java.util.TimerTask;

import zoo.servicesvp.app.MainActivity;
import zoo.servicesvp.app.utils.ssh.SSHManager;

public class SSHManagerService extends Service {

    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * Counts consecutive watchdog checks that found the session disconnected; it is read and
     * written on the timer thread.
     */
    int retryToConnect = 0;
    String host, port, remoteIP, remotePort;
    Timer retryToConnectTimer;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SSH", "SERVICE DESTROYED");
        closeSSH();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String input = intent.getStringExtra("inputExtra");
        host = intent.getStringExtra("host");
        port = intent.getStringExtra("port");
        remoteIP = intent.getStringExtra("remoteIP");
        remotePort = intent.getStringExtra("remotePort");
        createNotificationChannel(input);

        Log.d("SSH", "ON START COMMAND SERVICE");
        // SSHManager must be initialised here before the connect thread and the timer below call
        // connectToSSH and getSession.
        SSHManager.init(host, port, remoteIP, remotePort, getApplicationContext());

        executeSSHCommand();

        // test if there is connection
        startTryingToReconnect();

        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each call starts its own thread, so a retry from the timer does not wait for an earlier
     * attempt to finish.
     */
    public void executeSSHCommand() {
        Log.d("SSH", "executeSSHCommand Runned");
        // Connects to the SSH server on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                SSHManager.connectToSSH();
            }
        }).start();
    }

    private void startTryingToReconnect() {
        Log.d("SSH", "startTryingToReconnect");
        // a second start command replaces the checks of the first
        if (retryToConnectTimer != null) {
            retryToConnectTimer.cancel();
        }
        retryToConnectTimer = new Timer();
        // First check after 5000 ms, then every 20000 ms. With the session down throughout, checks
        // at 5, 25 and 45 s raise the counter to 1, 2 and 3 and each reconnect; the check at 65 s
        // sees 3 > 2 and gives up.
        retryToConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // With no session at all there is nothing to reconnect, so the watchdog ends
                // immediately without using the retry count.
                if (SSHManager.getSession() == null) {
                    retryToConnectTimer.cancel();
                    OpenVPNThread.stop();
                    stopSelf();
                    return;
                }

                if (!SSHManager.getSession().isConnected()) {
                    if (retryToConnect > 2 ) {
                        retryToConnectTimer.cancel();
                        OpenVPNThread.stop();
                        Intent serviceIntent = new Intent(SSHManagerService.this, SSHManagerService.class);
                        stopService(serviceIntent);
                        return;
                    }

                    retryToConnect++;
                    executeSSHCommand();

                } else {
                    // A connected check resets the counter, so only consecutive failures lead to
                    // giving up.
                    retryToConnect = 0;
                }
            }
        }, 5000, 20000);
    }

    /**
     * On API 26 and above, a notification must name an existing channel, so the channel is created
     * first. On API 31 and above, a PendingIntent must declare its mutability, hence
     * FLAG_IMMUTABLE. Tapping the notification opens MainActivity.
     */
    private void createNotificationChannel(String input) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, 0);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("zoovpn")
                .setContentText(input)
                .setContentIntent(pendingIntent)
                .build();

        // The notification id must be nonzero for startForeground.
        startForeground(1, notification);
    }

    private void closeSSH() {
        // The timer is cancelled before SSH closes, so a pending check cannot start a reconnect on
        // a closed manager.
        if (retryToConnectTimer != null) {
            retryToConnectTimer.cancel();
        }
        SSHManager.closeSSH();
    }
}
