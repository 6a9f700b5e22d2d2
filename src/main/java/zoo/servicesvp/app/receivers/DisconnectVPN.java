/*
 * Broadcast receiver that, on any intent it receives, stops StunnelIntentService when
 * ActivityManager reports it running and otherwise prints a message to standard output.
 */
package zoo.servicesvp.app.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zoo.servicesvp.app.sslsocks.service.StunnelIntentService;

public class DisconnectVPN extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isMyServiceRunning(StunnelIntentService.class,context)) {
            Intent stopIntent = new Intent(context, StunnelIntentService.class);
            context.stopService(stopIntent);
        } else {
            System.out.println("NO SERVICE IS RUNNING");
        }
    }


    private boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on how many running services are listed; on newer
        // Android versions the list covers only this app's own services, which still includes the
        // one checked.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name, so another service with the same simple
            // name does not count.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
