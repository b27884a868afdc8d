/*
 * End-to-end tests of connection modes t (VPN) and n (NAT): the app logs in as demo with server
 * "de", connects, and HTTP requests sent to zebedee's local port are relayed to the
 * WebServiceStub, raising the traffic totals the screen shows. Each test links the files directory
 * and starts the stub first; stop then kills any engine left running, stops the stub and destroys
 * the activity and its broadcast receivers. Further tests cover a server port that refuses
 * connections, an activity that was closed, and the system revoking the VPN.
 */
package app.dalnelia;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.dalnelia.tools.Chronometer;
import app.dalnelia.tunnel.TunnelVpnService;
import app.tunnel.IptablesManager;
import app.tunnel.PdnsdLauncher;
import app.tunnel.RedsocksLauncher;
import app.tunnel.ZebedeeReporter;
import app.vpn.core.VpnSettings;
import lib.process.control.EngineProcess;
import stubs.webservice.WebServiceStub;

import static app.dalnelia.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.screen;
import static stubs.StartApp.waitFor;

/** Modes t (VPN) and n (NAT): zebedee (stand-in) carries the traffic to the web-service stand-in's port 80. */
@RunWith(RobolectricTestRunner.class)
public class TunnelModesTest {
    WebServiceStub service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        linkFilesDir();
        service = WebServiceStub.start();
    }

    @After
    public void stop() {
        // what a failed test left running; then the activity stops hearing the next test's broadcasts
        ZebedeeReporter.stopZebedee();
        PdnsdLauncher.stopPdnsd();
        RedsocksLauncher.stopRedsocks();
        service.stop();
        if (activity != null) {
            controller.pause().stop().destroy();
            // The six receivers are unregistered from the LocalBroadcastManager so broadcasts from
            // the next test cannot reach this destroyed activity.
            for (BroadcastReceiver r : new BroadcastReceiver[]{activity.tunnelStartedReceiver, activity.connectionFailedReceiver,
                    activity.disconnectingReceiver, activity.tunnelDownReceiver, activity.serverChangedReceiver, activity.trafficReceiver})
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(r);
        }
    }

    /** Starts the app, logs in as demo in the given mode with server "de", presses connect and consents. */
    void connect(String mode) {
        controller = open(true);
        activity = controller.get();
        connectAsDemo(activity, mode);
        // Only VPN mode asks for consent; NAT mode is waited on until the service reports running.
        if (mode.equals("t"))
            consent(activity);
        else
            assertTrue(waitFor(() -> activity.serviceRunning, 60000));
    }

    boolean connected() {
        // Waits up to 60 s for the Connected state, the visible stats layout and a Connect request
        // recorded by the stub.
        return waitFor(() -> activity.state == MainActivity.ConnectionState.Connected
                && activity.statsLayout.getVisibility() == View.VISIBLE && !service.received("Connect").isEmpty(), 60000);
    }

    /** Stopped: kickUser was sent and no engine process is left. */
    boolean stopped() {
        // A check that does not wait; pressDisconnect and disconnected receive it as the condition
        // to wait for.
        return !activity.serviceRunning && !service.received("kickUser").isEmpty() && !ZebedeeReporter.isZebedeeRunning()
                && !EngineProcess.isRunning("pdnsd", true) && !EngineProcess.isRunning("redsocks", true);
    }

    /** One HTTP request through zebedee's local port, which it relays to the server. */
    static void trafficThroughTunnel() throws Exception {
        // HTTP/1.0 makes the server close after replying, and reading to end of stream pulls the
        // whole reply back through the tunnel, so both directions carry traffic.
        try (Socket socket = new Socket("127.0.0.1", VpnSettings.getInstance().tunnelProxyPort)) {
            OutputStream out = socket.getOutputStream();
            out.write("GET /through-the-tunnel HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            while (in.read() >= 0) ;
        }
    }

    /** Connects, checks the connected screen, the Connect report and the traffic counts; returns the tunnel service. */
    Service connectAndCountTraffic(String mode, int event) throws Exception {
        connect(mode);
        assertTrue(screen(activity), connected());
        assertEquals("de", text(activity, R.id.server));
        assertEquals(activity.getString(R.string.desc_app_mode_all), text(activity, R.id.app_mode));
        assertEquals(activity.getString(R.string.disconnect), activity.connectButton.getText().toString());
        // event is 0 for mode t and 1 for mode n, as the tests pass it.
        assertConnectReport(service, String.valueOf(event));
        assertEquals(activity.getString(R.string.connected_to_server, "de"),
                notification(activity, 1).extras.getString("android.title"));

        trafficThroughTunnel();
        assertTrue(waitFor(() -> activity.txTotal > 0 && activity.rxTotal > 0, 60000));
        // The snapshot after the first request lets the second prove the totals keep rising rather
        // than being set once.
        long rx = activity.rxTotal, tx = activity.txTotal;
        trafficThroughTunnel();
        assertTrue(waitFor(() -> activity.rxTotal > rx && activity.txTotal > tx, 60000));
        assertEquals(Formatter.formatFileSize(activity, activity.rxTotal), activity.rxText.getText().toString());
        assertEquals(Formatter.formatFileSize(activity, activity.txTotal), activity.txText.getText().toString());
        Chronometer chronometer = activity.findViewById(R.id.connection_time);
        // The chronometer shows mm:ss and must have moved past 00:00, so at least one second has
        // elapsed.
        assertTrue(waitFor(() -> chronometer.getText().toString().matches("\\d\\d:\\d\\d") && !chronometer.getText().toString().equals("00:00"), 60000));
        // Returns the service the activity holds for the chosen mode, so disconnect can check that
        // it stopped itself.
        return mode.equals("t") ? activity.vpnService : activity.natService;
    }

    /** Presses disconnect: kickUser is sent and the login screen comes back with nothing left running. */
    void disconnect(Service tunnel) {
        // Waits until stopped() holds, then checks the kickUser request named demo, that the
        // chronometer stopped and that the service stopped itself.
        pressDisconnect(activity, this::stopped);
        assertEquals("demo", service.received("kickUser").get(0).get("username"));
        assertFalse(((Chronometer) activity.findViewById(R.id.connection_time)).started);
        assertTrue(shadowOf(tunnel).isStoppedBySelf());
    }

    @Test
    public void vpnModeConnectsCountsTrafficAndDisconnects() throws Exception {
        TunnelVpnService vpn = (TunnelVpnService) connectAndCountTraffic("t", 0);
        // The tun interface exists while connected and is cleared on disconnect.
        assertNotNull(vpn.tunnelManager.tunInterface);
        disconnect(vpn);
        assertNull(vpn.tunnelManager.tunInterface);
    }

    // Mode n needs a rooted device: su is on this machine's PATH (util-linux) and the root-shell
    // stand-in runs `id` with this process's rights, which are root here and on CI.
    @Test
    public void natModeOnTheRootedDeviceConnectsCountsTrafficAndDisconnects() throws Exception {
        Service nat = connectAndCountTraffic("n", 1);
        assertTrue(EngineProcess.isRunning("pdnsd", true) && EngineProcess.isRunning("redsocks", true));
        // The rules file next to the iptables path holds the applied rules: while connected it
        // contains the redirect of TCP (protocol 6) port 80 to port 8123, and after disconnect it
        // is empty.
        Path rules = Paths.get(new File(IptablesManager.instance.iptablesPath).getParent(), "iptables.rules");
        assertTrue(Files.readAllLines(rules).contains("nat OUTPUT -p 6 --dport 80 -j REDIRECT --to-ports 8123"));
        disconnect(nat);
        assertEquals(0, Files.size(rules));
    }

    @Test
    public void serverThatDoesNotAnswerShowsTheFailureAndSendsTheLog() throws Exception {
        int closedPort;
        // An ephemeral port is bound on the stub's host and closed at once, giving a port where
        // nothing listens when zebedee connects.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(service.host))) {
            closedPort = free.getLocalPort();
        }
        String de = service.settings.get("servers").split("\n")[0];
        // The "de" line gets the closed port in both places, and it becomes the only server
        // served.
        service.settings.put("servers", de.replace(":80:80|", ":" + closedPort + ":" + closedPort + "|"));
        connect("t");
        String failed = activity.getString(R.string.start_service_failed);
        // The failure text must appear and the state return to Disconnected; no Connect request is
        // recorded and zebedee is not left running.
        assertTrue(screen(activity), waitFor(() -> screen(activity).contains(failed)
                && activity.state == MainActivity.ConnectionState.Disconnected, 60000));
        assertTrue(activity.loginLayout.getVisibility() == View.VISIBLE && !activity.serviceRunning);
        assertFalse(ZebedeeReporter.isZebedeeRunning());
        assertTrue(service.received("Connect").isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        Intent feedback;
        // Started services are drained until the FeedbackService intent, skipping any started
        // before it.
        while ((feedback = shadowOf(app).getNextStartedService()) != null
                && !feedback.getComponent().getClassName().equals(FeedbackService.class.getName())) ;
        assertNotNull(feedback);
        assertEquals("demo", feedback.getStringExtra("username"));
        String log = new String(Base64.decode(feedback.getStringExtra("log"), Base64.DEFAULT), StandardCharsets.UTF_8);
        // The log carries zebedee's exit status 1.
        assertTrue(log, log.contains("zebedee exited (1)"));
    }

    @Test
    public void aClosedScreenNoLongerHearsTheTunnelBroadcasts() {
        controller = open();
        MainActivity closed = controller.get();
        // The first activity is destroyed before a second one opens, so only the second should
        // react to the broadcast.
        controller.pause().stop().destroy();
        controller = open();
        activity = controller.get();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("app.dalnelia.AndroidActivity.DATA_TRANSFER").putExtra("tx", 100L).putExtra("rx", 200L));
        assertTrue(waitFor(() -> activity.txTotal == 100 && activity.rxTotal == 200, 60000));
        // The destroyed activity's totals stay at zero because it no longer hears the broadcast.
        assertEquals(0, closed.txTotal + closed.rxTotal);
    }

    @Test
    public void vpnRevokedBySystemStopsTheTunnel() throws Exception {
        connect("t");
        assertTrue(screen(activity), connected());
        TunnelVpnService vpn = activity.vpnService;
        // Called directly, as the system does when the VPN permission is withdrawn; the service
        // then starts an activity intent carrying STOP_TUNNEL in EXTRA_TEXT, and the loop below
        // drains other started activities until that one.
        vpn.onRevoke();
        Intent open;
        while ((open = shadowOf(vpn).getNextStartedActivity()) != null && !"STOP_TUNNEL".equals(open.getStringExtra(Intent.EXTRA_TEXT))) ;
        assertNotNull(open);
        controller.newIntent(open); // singleTask: the running MainActivity gets it
        // Waits until the screen shows the disconnected state and stopped() holds.
        assertTrue(screen(activity), disconnected(activity, this::stopped));
        assertTrue(shadowOf(vpn).isStoppedBySelf());
    }
}
