// Stand-in for the OpenVPN engine's worker thread: stop() ends the session and reports DISCONNECTED.
package de.blinkt.openvpn.core;

public class OpenVPNThread {

    public static void stop() {
        OpenVPNService.stop();
    }
}
