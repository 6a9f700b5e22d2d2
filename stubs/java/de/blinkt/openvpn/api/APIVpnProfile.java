// Stand-in for a profile of the external OpenVPN client app, as its remote API lists them.
package de.blinkt.openvpn.api;

public class APIVpnProfile {
    public final String mUUID;
    public final String mName;

    public APIVpnProfile(String uuid, String name) {
        mUUID = uuid;
        mName = name;
    }
}
