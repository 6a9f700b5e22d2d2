/*
 * Keeps one SSH session in static state. init stores the target and parses both ports;
 * connectToSSH closes any earlier session, opens a new one and adds a local forward. init must run
 * before connectToSSH, which reads host. Connection errors are only logged, and session then holds
 * the session that failed to connect or forward.
 */
package zoo.servicesvp.app.utils.ssh;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * The SSH session of the SSD protocol: host comes as user:password@host; once connected, 127.0.0.1 at
 * remotePort is forwarded to remoteIP:remotePort through the session.
 */
public class SSHManager {

    private static final String TAG = "SSHManager";
    private static String host;
    private static int port;
    private static String remoteIP;
    private static int remotePort;
    private static Session session;

    public static void init(String host, String port, String remoteIP, String remotePort, Context context) {
        SSHManager.host = host;
        // Non-numeric or null port text throws NumberFormatException here. host is already updated
        // at that point, while the other fields keep their previous values.
        SSHManager.port = Integer.parseInt(port);
        SSHManager.remoteIP = remoteIP;
        SSHManager.remotePort = Integer.parseInt(remotePort);
    }

    public static synchronized void connectToSSH() {
        closeSSH();
        try {
            // Splits at the last @ and then at the first colon, so a:b@c@h gives user a, password
            // b@c and host h. A host with no @ or no colon throws StringIndexOutOfBoundsException,
            // which is not caught here.
            String user = host.substring(0, host.lastIndexOf('@'));
            Session next = new JSch().getSession(user.substring(0, user.indexOf(':')),
                    host.substring(host.lastIndexOf('@') + 1), port);
            next.setPassword(user.substring(user.indexOf(':') + 1));
            next.setConfig("StrictHostKeyChecking", "no");
            // Stored before connecting, so closeSSH can disconnect it even if connect or
            // forwarding fails.
            session = next;
            // Waits at most 15 seconds for the connection.
            next.connect(15000);
            // The local and remote port numbers are the same, so a local client reaches the remote
            // service at that port on 127.0.0.1.
            next.setPortForwardingL("127.0.0.1", remotePort, remoteIP, remotePort);
        } catch (JSchException e) {
            Log.e(TAG, "connectToSSH: ", e);
        }
    }

    public static Session getSession() {
        return session;
    }

    public static synchronized void closeSSH() {
        if (session != null) {
            // session is not reset to null, so getSession still returns the disconnected session
            // afterwards.
            session.disconnect();
        }
    }
}
