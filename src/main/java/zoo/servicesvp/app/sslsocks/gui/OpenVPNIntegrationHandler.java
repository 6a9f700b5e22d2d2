/*
 * Drives one connect or disconnect through a bound service. bind starts the binding,
 * onServiceConnected asks for API permission, doVpnPermissionRequest asks for VPN permission, and
 * the chosen action runs once both are granted. Each step that cannot go on calls done, and so do
 * connectProfile and disconnect when they end. unbind is left to the caller and acts only after a
 * successful bind. service stays null until the connection arrives, so the permission-result entry
 * points must be called only after bind has connected.
 */
package zoo.servicesvp.app.sslsocks.gui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import de.blinkt.openvpn.api.APIVpnProfile;
import de.blinkt.openvpn.api.IOpenVPNAPIService;

/**
 * Connects or disconnects a profile of the external OpenVPN client app through its remote API. The
 * activity answers request code 100 (API permission) with doVpnPermissionRequest and 101 (VPN
 * permission) with connectProfile; done runs when the work is over or cannot be done.
 */
public class OpenVPNIntegrationHandler {

    private static final String TAG = "OpenVPNIntegration";
    private final Activity activity;
    private final Runnable done;
    private final String profile;
    private final boolean disconnect;
    /**
     * Null before the connection arrives and after the remote side drops. The public steps below
     * assume it is set.
     */
    private IOpenVPNAPIService service;
    /**
     * Records whether bindService succeeded, so unbind never unbinds a connection that was never
     * bound, which would throw.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IOpenVPNAPIService.Stub.asInterface(binder);
            // asInterface gives null for a null binder; done then ends the flow without any
            // prompt.
            if (service == null) {
                done.run();
                return;
            }
            try {
                // A non-null intent means the user must still allow this package to use the API.
                // The answer comes back to the activity as request code 100.
                Intent permission = service.prepare(activity.getPackageName());
                if (permission != null) {
                    activity.startActivityForResult(permission, 100);
                } else {
                    doVpnPermissionRequest();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "prepare: ", e);
                done.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public OpenVPNIntegrationHandler(Activity activity, Runnable done, String profile, boolean disconnect) {
        this.activity = activity;
        this.done = done;
        this.profile = profile;
        this.disconnect = disconnect;
    }

    public void bind() {
        // Names the client app's package explicitly, because Android requires explicit intents for
        // binding services.
        Intent intent = new Intent(IOpenVPNAPIService.class.getName()).setPackage("de.blinkt.openvpn");
        bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // When binding fails no connection callback will come, so done runs here to end the flow.
        if (!bound) {
            done.run();
        }
    }

    public void unbind() {
        if (bound) {
            activity.unbindService(connection);
            bound = false;
        }
    }

    public void doVpnPermissionRequest() {
        try {
            // Null means VPN permission is already granted, so the chosen action runs at once.
            // Otherwise the activity receives request code 101.
            Intent permission = service.prepareVPNService();
            if (permission != null) {
                activity.startActivityForResult(permission, 101);
            } else if (disconnect) {
                disconnect();
            } else {
                connectProfile();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "prepareVPNService: ", e);
            done.run();
        }
    }

    public void connectProfile() {
        try {
            // Starts every profile whose name equals the requested one. With no match nothing
            // starts, but done still runs.
            for (APIVpnProfile vpnProfile : service.getProfiles()) {
                if (vpnProfile.mName.equals(profile)) {
                    service.startProfile(vpnProfile.mUUID);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "connectProfile: ", e);
        }
        // Runs after success and after a remote error alike, so the caller is always released.
        done.run();
    }

    public void disconnect() {
        try {
            service.disconnect();
        } catch (RemoteException e) {
            Log.e(TAG, "disconnect: ", e);
        }
        done.run();
    }
}
