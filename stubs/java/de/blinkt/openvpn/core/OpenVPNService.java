// Stand-in for the OpenVPN engine's service: holds the connection state and reports each change as
// the local broadcast "connectionState" (extra "state"), posted on the main looper.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OpenVPNService {

    public static boolean autoConnect;
    private static volatile String status = "NOPROCESS";
    // Reports of an earlier session are dropped once a newer start or stop happened.
    private static volatile int session;

    public static String getStatus() {
        return status;
    }

    public static void setDefaultStatus() {
        status = "NOPROCESS";
    }

    public static synchronized void start() {
        int current = ++session;
        report(current, 0, new Intent("connectionState").putExtra("state", "WAIT"));
        report(current, 0, new Intent("connectionState").putExtra("state", "AUTH"));
        report(current, 0, new Intent("connectionState").putExtra("state", "CONNECTED"));
        report(current, 1000, new Intent("connectionState")
                .putExtra("duration", "00:00:01")
                .putExtra("lastPacketReceive", "0")
                .putExtra("byteIn", "0 B")
                .putExtra("byteOut", "0 B"));
    }

    static synchronized void stop() {
        status = "DISCONNECTED";
        report(++session, 0, new Intent("connectionState").putExtra("state", "DISCONNECTED"));
    }

    private static void report(int forSession, long delayMillis, Intent intent) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (forSession != session) return;
            if (intent.hasExtra("state")) status = intent.getStringExtra("state");
            if (VpnStatus.context != null)
                LocalBroadcastManager.getInstance(VpnStatus.context).sendBroadcastSync(intent);
        }, delayMillis);
    }
}
