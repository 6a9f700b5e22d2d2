// Stand-in for the OpenVPN engine's start call: a non-empty config starts a session that reports
// WAIT, AUTH, CONNECTED and then the byte counters; an empty one is refused.
package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

public class OpenVpnApi {

    public static void startVpn(Context context, String config, String name, String username, String password) throws RemoteException {
        if (config == null || config.isEmpty()) throw new RemoteException("empty config");
        VpnStatus.setContext(context);
        OpenVPNService.start();
    }
}
