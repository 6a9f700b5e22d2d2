/*
 * Robolectric tests cover the app's tunnel transports: starting and stopping the stunnel service
 * through shortcut activities and the disconnect broadcast, the stunnel config file and the
 * missing-executable path, and SSH port forwarding against an embedded Apache SSHD server. Tests
 * that need loaded options and servers call the inherited splashState first. cleanUp undoes
 * process-wide state after each test: it sets the protocol back to openvpn, stops the OpenVPN
 * thread, resets its status, closes the SSH session and stops sshd.
 */
package zoo.servicesvp.app.sslsocks;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import zoo.servicesvp.app.AppTestBase;
import zoo.servicesvp.app.MainActivity;
import zoo.servicesvp.app.R;
import zoo.servicesvp.app.models.response.ServerResponse;
import zoo.servicesvp.app.receivers.DisconnectVPN;
import zoo.servicesvp.app.services.SSHManagerService;
import zoo.servicesvp.app.sslsocks.gui.ServiceShortcutActivity;
import zoo.servicesvp.app.sslsocks.gui.ServiceStopActivity;
import zoo.servicesvp.app.sslsocks.service.StunnelIntentService;
import zoo.servicesvp.app.sslsocks.service.StunnelProcessManager;
import zoo.servicesvp.app.utils.Constant;
import zoo.servicesvp.app.utils.PrefUtils;
import zoo.servicesvp.app.utils.ssh.SSHManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TunnelTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private SshServer sshd;

    @After
    public void cleanUp() throws Exception {
        if (Constant.options != null) Constant.options.setProtocol("openvpn");
        OpenVPNThread.stop();
        OpenVPNService.setDefaultStatus();
        SSHManager.closeSSH();
        if (sshd != null) sshd.stop(true);
    }

    private int startSshd() throws Exception {
        // Port 0 lets the OS choose a free port, read back after start; only vpn/vpnpass logs in,
        // the host key is generated, and every forward is allowed.
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "vpn".equals(user) && "vpnpass".equals(password));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        return sshd.getPort();
    }

    /** A service on 127.0.0.2 that greets, the target of the tunnel's forward. */
    private static ServerSocket greeter() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
        new Thread(() -> {
            try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                out.write("hello".getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    private static int forwards() {
        try {
            // Any failure, such as no session yet, counts as zero forwards so waitFor simply keeps
            // polling.
            return SSHManager.getSession().getPortForwardingL().length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Fakes the running-services list so code that checks whether the stunnel service runs finds
     * it.
     */
    private void stunnelRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, StunnelIntentService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void disconnectBroadcastStopsRunningStunnel() {
        stunnelRunning();
        // DisconnectVPN handles this action and stops the running stunnel service.
        app.sendBroadcast(new Intent("android.mybroadcast"));
        idle(100);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(StunnelIntentService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("android.mybroadcast")).stream()
                .anyMatch(r -> r instanceof DisconnectVPN));
    }

    @Test
    public void shortcutsStartAndStopStunnel() {
        Robolectric.buildActivity(ServiceShortcutActivity.class).setup();
        assertEquals(StunnelIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceStopActivity stop = Robolectric.buildActivity(ServiceStopActivity.class).setup().get();
        assertEquals(StunnelIntentService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(stop.isFinishing());
    }

    @Test
    public void pickedServerIsTheStunnelConfigAndConnectRunsStunnelOnIt() throws Exception {
        splashState();
        Constant.options.setProtocol("stunnel");
        File libs = Files.createTempDirectory("libs").toFile();
        File stunnel = new File(libs, Constants.EXECUTABLE);
        // The fake executable copies its first argument, the config path, to a ".seen" file and
        // then sleeps, so the test can read the config stunnel would have been given.
        Files.write(stunnel.toPath(), "#!/bin/sh\ncp \"$1\" \"$1.seen\"\nexec sleep 30\n".getBytes(StandardCharsets.UTF_8));
        stunnel.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.rvServerList);
        // Measuring and laying out makes the RecyclerView bind its holders; without this
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ServerResponse.Data.Items picked = Constant.freeServices.get(1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(picked, main.server);

        main.connectTOVpn(null);
        idle(300);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(StunnelIntentService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records startService, so the service is built and started by hand with
        // the recorded intent.
        ServiceController<StunnelIntentService> service = Robolectric.buildService(StunnelIntentService.class, start).create().startCommand(0, 1);
        File seen = new File(app.getFilesDir(), Constants.CONFIG + ".seen");
        waitFor(seen::exists, 10000);
        String config = new String(Files.readAllBytes(seen.toPath()), StandardCharsets.UTF_8);
        // The config must connect to the picked server's connect_address:connect_port.
        assertTrue(config, config.contains("connect = " + picked.getConnect_address() + ":" + picked.getConnect_port()));
        service.destroy();
    }

    @Test
    public void stunnelConfigTextAndMissingExecutable() throws Exception {
        ServerResponse.Data.Items server = new Gson().fromJson("{\"id\":9,\"connect_address\":\"10.1.2.3\","
                + "\"connect_port\":\"443\",\"accept_port\":\"8443\",\"sni\":\"edge.example\"}", ServerResponse.Data.Items.class);
        StunnelProcessManager.changeConfigContent(app, server);
        StunnelProcessManager.setupConfig(app);
        String pid = new File(app.getFilesDir(), Constants.PID).getAbsolutePath();
        assertEquals(Constants.DEF_CONFIG + pid + "\n\n[client]\naccept = 127.0.0.1:8443\nconnect = 10.1.2.3:443\nsni = edge.example\n",
                new String(Files.readAllBytes(new File(app.getFilesDir(), Constants.CONFIG).toPath()), StandardCharsets.UTF_8));

        // An empty library directory has no executable, so checkStunnel is false and the service
        // stops itself.
        app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("none").toString();
        assertFalse(StunnelProcessManager.checkStunnel(app));
        StunnelIntentService service = Robolectric.buildService(StunnelIntentService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sshServiceForwardsThenGivesUpAfterThreeReconnects() throws Exception {
        int sshPort = startSshd();
        ServerSocket target = greeter();
        int port = target.getLocalPort();
        Intent intent = new Intent(app, SSHManagerService.class)
                .putExtra("host", "vpn:vpnpass@127.0.0.1").putExtra("port", String.valueOf(sshPort))
                .putExtra("remoteIP", "127.0.0.2").putExtra("remotePort", String.valueOf(port));
        Robolectric.buildService(SSHManagerService.class, intent).create().startCommand(0, 1);
        waitFor(() -> SSHManager.getSession() != null && forwards() > 0, 15000);
        try (Socket s = new Socket("127.0.0.1", port); InputStream in = s.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        target.close();

        // With sshd gone, reconnect attempts fail; the test allows up to 90 s for status
        // DISCONNECTED and then expects the service to have stopped.
        sshd.stop(true);
        waitFor(() -> "DISCONNECTED".equals(OpenVPNService.getStatus()), 90000);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(SSHManagerService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void ssdConnectWaitsForTheSessionThenStartsTheVpn() throws Exception {
        splashState();
        int sshPort = startSshd();
        Constant.options.setProtocol("ssd");
        PrefUtils.saveToPrefs(app, "isFirstUse", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServerResponse.Data.Items fast = Constant.fastServer;
        // Copies fastServer by a Gson round trip, rewriting ssd_address and ssd_port by regex on
        // the serialized JSON so the server points at the local sshd.
        main.server = new Gson().fromJson(new Gson().toJson(fast)
                .replaceFirst("\"ssd_address\":\"[^\"]*\"", "\"ssd_address\":\"vpn:vpnpass@127.0.0.1\"")
                .replaceFirst("\"ssd_port\":\"[^\"]*\"", "\"ssd_port\":\"" + sshPort + "\""), ServerResponse.Data.Items.class);

        main.connectTOVpn(null);
        Intent ssh = shadowOf(app).getNextStartedService();
        assertEquals(SSHManagerService.class.getName(), ssh.getComponent().getClassName());
        // Before the SSH service runs, two seconds of idling must leave the VPN status at
        // NOPROCESS.
        idle(2000);
        assertEquals("the VPN waits for the SSH session", "NOPROCESS", OpenVPNService.getStatus());

        Robolectric.buildService(SSHManagerService.class, ssh).create().startCommand(0, 1);
        // If the next for-result intent does not have request code 1, getNext consumes it and
        // returns non-null, so the condition stays false; other intents are discarded until the
        // VPN consent request is next.
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(main).peekNextStartedActivityForResult();
            return next != null && (next.requestCode == 1 || shadowOf(main).getNextStartedActivityForResult() == null);
        }, 20000);
        // the user allows the VPN
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> "CONNECTED".equals(OpenVPNService.getStatus()), 20000);
        assertTrue(main.vpnStart);
    }
}
