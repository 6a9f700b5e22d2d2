// Stand-in for the OpenVPN engine's status hub: keeps the context that state broadcasts go through.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.io.File;

public class VpnStatus {

    static Context context;

    public static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    public static void initLogCache(File cacheDir) {
    }
}
