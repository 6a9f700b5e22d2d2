// Stand-in for the remote API of the external OpenVPN client app (a host program that is not here): the
// interface that sslsocks/gui/OpenVPNIntegrationHandler drives once it has bound to that app's service.
package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public interface IOpenVPNAPIService {

    String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNAPIService";

    /** Intent asking the user to allow this app to use the API, or null when allowed. */
    Intent prepare(String packageName) throws RemoteException;

    /** Intent asking for the VPN permission, or null when granted. */
    Intent prepareVPNService() throws RemoteException;

    List<APIVpnProfile> getProfiles() throws RemoteException;

    void startProfile(String profileUUID) throws RemoteException;

    void disconnect() throws RemoteException;

    class Stub {
        public static IOpenVPNAPIService asInterface(IBinder binder) {
            return binder == null ? null : (IOpenVPNAPIService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
