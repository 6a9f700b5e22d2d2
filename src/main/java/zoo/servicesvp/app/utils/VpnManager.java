/*
 * Drives a VPN connection for one chosen server. connect checks the server's fields for the
 * selected protocol and, for SSD, brings up an SSH session first. prepareVpn then gets the system
 * VPN consent, and startVpn downloads the tunnel config and hands it to the OpenVPN library.
 * Stunnel and TROJAN run a local stunnel service alongside the tunnel, while SSD runs an SSH
 * foreground service. stopVpn tears down the helper of the current protocol, stops the OpenVPN
 * thread and clears the shared connected flags. Protocol checks read Constant.options, except
 * connect's SSH branch, which reads the static protocol set by the last constructor.
 */
package zoo.servicesvp.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import zoo.servicesvp.app.enums.ProtocolEnums;
import zoo.servicesvp.app.models.response.ServerResponse;
import zoo.servicesvp.app.services.SSHManagerService;
import zoo.servicesvp.app.sslsocks.gui.OpenVPNIntegrationHandler;
import zoo.servicesvp.app.sslsocks.service.StunnelIntentService;
import zoo.servicesvp.app.utils.ssh.SSHManager;

/**
 * Holds the server and activity that every step uses for config URLs, service intents, toasts and
 * UI-thread callbacks.
 */
public class VpnManager {
    Activity activity;
    ServerResponse.Data.Items server;
    /**
     * Static, so each new VpnManager overwrites it for all instances; connect compares it to
     * decide whether SSH must come up first.
     */
    public static String protocol = "";
    /**
     * Shared toggle state: while true, connect does nothing and prepareVpn stops instead of
     * starting; stopVpn resets it to false.
     */
    public static boolean magicVpnStarted;
    /**
     * Polls for the SSH session during SSD connects; kept in a field so a repeat connect or
     * stopVpn can cancel it.
     */
    Timer checkSSHBeforeConnect;
    private OpenVPNIntegrationHandler openVPNIntegrationHandler = null;

    public VpnManager(String vpnProtocol, ServerResponse.Data.Items server, Activity activity) {
        protocol = vpnProtocol;
        this.server = server;
        this.activity = activity;
    }

    public void connect() {
        if (!VpnManager.magicVpnStarted) {
            PrefUtils.removeFromPrefs(activity, "dateStart");

            if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.Stunnel.name().toLowerCase())) {
                // Any blank required field aborts here, before any helper service is started.
                if (server.getConnect_address().isEmpty() || server.getConnect_port().isEmpty() || server.getAccept_port().isEmpty() || server.getSni().isEmpty()) {
                    Toast.makeText(activity, "Server configuration is invalid, Please try again with another server", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.SSD.name().toLowerCase())) {
                if (server.getSsd_address().isEmpty() || server.getSsd_port().isEmpty() || server.getSsd_file().isEmpty()) {
                    Toast.makeText(activity, "Server configuration is invalid, Please try again with another server", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (protocol.equalsIgnoreCase(ProtocolEnums.SSD.name().toLowerCase())) {
                connectToSSH(server.getSsd_address(), server.getSsd_port(), server.getSsd_remote(), server.getSsd_remote_port());
                // wait for the SSH session before preparing the VPN
                if (checkSSHBeforeConnect != null) {
                    // Cancelling an earlier poll keeps two timers from both calling prepareVpn.
                    checkSSHBeforeConnect.cancel();
                }
                checkSSHBeforeConnect = new Timer();
                // The first check runs after one second, then every second. A null session means
                // SSH is not up yet, so the poll waits. Once connected, the timer is cancelled and
                // prepareVpn runs on the UI thread, because it needs the activity and a Handler.
                // Any exception ends polling without connecting.
                checkSSHBeforeConnect.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (SSHManager.getSession() == null) {
                                return;
                            }
                            final boolean isConnected = SSHManager.getSession().isConnected();
                            if (isConnected) {
                                checkSSHBeforeConnect.cancel();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        prepareVpn();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            checkSSHBeforeConnect.cancel();
                        }
                    }
                }, 1000, 1000);
            } else {
                // Other protocols need no SSH session before the consent step.
                prepareVpn();
            }
        }
    }

    public void connectToSSH(String host, String port, String remoteIP, String remotePort) {
        // Host, port and remote endpoint reach the service as string extras; on newer Android a
        // foreground start requires the service itself to call startForeground promptly.
        Intent sshIntent = new Intent(activity, SSHManagerService.class);
        sshIntent.putExtra("inputExtra", "Foreground Service Example in Android");
        sshIntent.putExtra("host", host);
        sshIntent.putExtra("port", port);
        sshIntent.putExtra("remoteIP", remoteIP);
        sshIntent.putExtra("remotePort", remotePort);


        ContextCompat.startForegroundService(activity, sshIntent);
    }

    private void prepareVpn() {
        if (!VpnManager.magicVpnStarted) {
            // With no network the call quietly does nothing.
            if (new Constant().netCheck(activity)) {
                // Checking permission for network monitor and start vpn
                new Handler().postDelayed(() -> {
                    // The stunnel helper starts before the consent check, so it is already up by
                    // the time startVpn runs.
                    if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.TROJAN.name().toLowerCase())
                            || Constant.options.getProtocol().equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                        startStunnelService();
                    }
                    // prepare returns an Intent only when the user has not yet granted VPN
                    // permission, and request code 1 tags that result for the activity; a null
                    // Intent means permission exists, so the tunnel starts at once.
                    Intent intent = VpnService.prepare(activity);
                    if (intent != null) {
                        activity.startActivityForResult(intent, 1);
                    } else {
                        startVpn();
                    }
                }, 200);
            }
        } else {
            stopVpn();
        }
    }

    public void startVpn() {
        // The download runs on a worker thread because network access on the main thread is not
        // allowed; the result is handed back through runOnUiThread.
        new Thread(() -> {
            String config;
            // Stunnel and TROJAN share file_stunnel, SSD uses its own file, and every other
            // protocol uses the plain file URL.
            if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.Stunnel.name().toLowerCase())
                    || Constant.options.getProtocol().equals(ProtocolEnums.TROJAN.name().toLowerCase())
            ) {
                config = getTextFromWeb(server.getFile_stunnel());
            } else if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.SSD.name().toLowerCase())) {
                config = getTextFromWeb(server.getSsd_file());
            } else {
                config = getTextFromWeb(server.getFile());
            }
            activity.runOnUiThread(() -> {
                try {
                    // getTextFromWeb yields an empty string on any failure, so this branch also
                    // covers bad URLs and network errors; stopVpn then tears down helpers already
                    // started.
                    if (config == null || config.equals("")) {
                        Toast.makeText(activity, "Server config is invalid. Please try again some other time", Toast.LENGTH_SHORT).show();
                        stopVpn();
                    } else {
                        String server_name = "Default Server";
                        // Falls back to the default label when the server, its country or the
                        // country name is missing.
                        if (server != null && server.getCountry() != null && server.getCountry().getName() != null) {
                            server_name = server.getCountry().getName();
                        }
                        OpenVpnApi.startVpn(activity, config, server_name, "", "");
                    }
                } catch (RemoteException e) {
                    stopVpn();
                }
            });
        }).start();
    }


    public boolean stopVpn() {
        return stopVpn(true);
    }

    /**
     * Returns true only when every teardown step ran without throwing.
     */
    public boolean stopVpn(boolean removenotifi) {
        try {
            // stops waiting for an SSH session that has not come up
            if (checkSSHBeforeConnect != null) {
                checkSSHBeforeConnect.cancel();
            }
            // Which helper is stopped follows Constant.options at the time of the call, not the
            // protocol that was used to connect.
            if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.TROJAN.name().toLowerCase())
                    || Constant.options.getProtocol().equals(ProtocolEnums.Stunnel.name().toLowerCase())) {
                // is stunnel
                stopStunnelService();
            } else if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.SSD.name().toLowerCase())) {
                // is ssd
                disConnectSSH();
            }

            // The flags are cleared only after the tunnel stop call; if anything above throws,
            // they keep their old values and false is returned.
            OpenVPNThread.stop();
            magicVpnStarted = false;
            Constant.VPN_CONNECTED = false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void stopStunnelService() {
        Intent stunnelService = new Intent(activity, StunnelIntentService.class);
        activity.stopService(stunnelService);
    }

    public void disConnectSSH() {
        Intent sshIntent = new Intent(activity, SSHManagerService.class);
        activity.stopService(sshIntent);
    }

    /**
     * Reads the whole response line by line and appends a newline after each, so a body of "a\nb"
     * comes back as "a\nb\n". Any failure, including a null or malformed URL, yields "" rather
     * than null.
     */
    public String getTextFromWeb(String url) {
        String data = "";
        try {
            URLConnection con = new URL(url).openConnection();
            try (InputStream is = con.getInputStream()) {
                // Bytes are decoded as UTF-8 whatever charset the server declares.
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                    data += inputLine + "\n";
            }
        } catch (Exception e) {
            // a download cut short is no config
            data = "";
        }
        return data;
    }

    private void startStunnelService() {
        // When a non-blank "open_vpn_profile" preference is saved, this also binds an OpenVPN
        // integration handler whose callback does nothing, keeping it in the field.
        StunnelIntentService.start(activity);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String openVPNProfile = prefs.getString("open_vpn_profile", "");
        if (openVPNProfile.trim().length() > 0) {
            openVPNIntegrationHandler = new OpenVPNIntegrationHandler(activity, () -> {
            }, openVPNProfile, false);
            openVPNIntegrationHandler.bind();
        }
    }
}
