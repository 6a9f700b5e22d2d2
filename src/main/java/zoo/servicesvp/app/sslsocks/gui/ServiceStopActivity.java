/*
 * Stops the stunnel service and, when a profile is saved, disconnects it through an
 * OpenVPNIntegrationHandler. The service is started first so the stop request reaches a running
 * instance. The permission flow matches the shortcut activity, except that a successful code 101
 * result calls disconnect instead of connectProfile. Without a profile, the activity finishes
 * right after the stop request.
 */
package zoo.servicesvp.app.sslsocks.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import zoo.servicesvp.app.sslsocks.service.StunnelIntentService;

public class ServiceStopActivity extends Activity {
    OpenVPNIntegrationHandler openVPNIntegrationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // since we are stoping, activate the service if it isn't alive right now
        // so that it will be stopped correctly
        StunnelIntentService.start(this);

        String profile = PreferenceManager.getDefaultSharedPreferences(this).getString("open_vpn_profile", "");
        if(profile.trim().length()<=0){
            // no profile to disconnect from. So just quit.
        } else {
            // The last argument is true here, where the shortcut activity passes false; finishing
            // is again left to the handler's callback.
            openVPNIntegrationHandler = new OpenVPNIntegrationHandler(this, this::finish, profile, true);
            openVPNIntegrationHandler.bind();
        }

        // The stop request is sent whether or not a profile exists, right after the start request
        // above.
        Intent intent = new Intent(this, StunnelIntentService.class);
        stopService(intent);

        if(openVPNIntegrationHandler == null){
            // no profile to disconnect from, quit
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK advances the flow: code 100 continues to the VPN permission request and
        // code 101 disconnects.
        if(requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (openVPNIntegrationHandler != null) {
                    openVPNIntegrationHandler.doVpnPermissionRequest();
                }
            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                if(openVPNIntegrationHandler != null){
                    openVPNIntegrationHandler.disconnect();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the handler's binding when the activity goes away, whether or not the
        // disconnect finished.
        if(openVPNIntegrationHandler != null) {
            openVPNIntegrationHandler.unbind();
        }
    }
}
