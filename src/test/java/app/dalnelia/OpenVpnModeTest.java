/*
 * Robolectric tests of mode o, where the app connects through the OpenVPN engine. Before each test
 * a local TCP echo server is started, and the stub's openvpn_config is pointed at it as the
 * remote. connect() opens the activity, logs in, grants consent and then builds the LaunchVPN
 * activities by hand. The tests then check the connected screen, the allowed apps, disconnect, a
 * config that fails to parse and a remote that refuses connections. stopService detaches the
 * activity from VpnStatus and stops any running VPN before closing the echo server and the stub.
 */
package app.dalnelia;

import android.content.Intent;
import android.view.View;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import stubs.webservice.WebServiceStub;

import static app.dalnelia.MainScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.screen;
import static stubs.StartApp.waitFor;

/** Mode o (the OpenVPN engine through LaunchVPN and OpenVPNService). */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnModeTest {
    WebServiceStub service;
    /**
     * The remote the config points at; closing it is how a test makes connections fail.
     */
    ServerSocket remote;

    @Before
    public void startService() throws Exception {
        service = WebServiceStub.start();
        service.settings.put("free_account", "false");
        // the config's remote: a TCP server on this machine that sends back what it gets
        remote = new ServerSocket(0, 5, InetAddress.getByName(service.host));
        daemon(() -> {
            while (true) {
                Socket s = remote.accept();
                // Each accepted socket gets its own thread that copies its input back to its
                // output until the stream ends.
                daemon(() -> s.getInputStream().transferTo(s.getOutputStream()));
            }
        });
        setRemote(remote.getLocalPort());
    }

    interface Job {
        void run() throws Exception;
    }

    /**
     * Runs the job on a daemon thread so it cannot keep the JVM alive. Any exception ends the
     * thread quietly, as happens when the socket it uses is closed.
     */
    static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) { // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stopService() throws Exception {
        MainActivity activity = MainActivity.instance;
        // The activity is registered with the static VpnStatus; removing it stops later tests'
        // events from reaching this finished activity.
        VpnStatus.removeStateListener(activity);
        VpnStatus.removeByteCountListener(activity);
        if (activity.openVPNService != null)
            activity.openVPNService.stopVPN(false);
        remote.close();
        service.stop();
    }

    void setRemote(int port) {
        // A minimal client config with a TCP remote and auth-user-pass, Base64-encoded as the stub
        // serves it.
        String config = "client\ndev tun\nproto tcp\nremote " + service.host + " " + port + "\nauth-user-pass\n";
        service.settings.put("openvpn_config", Base64.getEncoder().encodeToString(config.getBytes()));
    }

    /** Picks mode o, logs in as demo, says yes to the VPN consent and lets LaunchVPN run. */
    MainActivity connect(boolean justTelegram) {
        MainActivity activity = open().get();
        if (justTelegram)
            activity.findViewById(R.id.chk_just_telegram).performClick();
        connectAsDemo(activity, "o");
        consent(activity);
        Intent i; // under Robolectric a started activity does not run by itself: run LaunchVPN
        while ((i = shadowOf(activity).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(LaunchVPN.class.getName()))
                Robolectric.buildActivity(LaunchVPN.class, i).create();
        return activity;
    }

    @Test
    public void connectShowsConnectedScreenAndTrafficFromUpdateByteCount() {
        MainActivity activity = connect(false);
        assertConnected(activity, service, "6", activity.getString(R.string.app_name));
        assertEquals(activity.getString(R.string.app_name), activity.openVPNService.server.getName());
        assertTrue(screen(activity), waitFor(() -> text(activity, R.id.tx).matches("[1-9].*")
                && text(activity, R.id.rx).matches("[1-9].*") && text(activity, R.id.bandwidth).matches("[1-9].*"), WAIT));
    }

    @Test
    public void justTelegramReachesTheProfilesAllowedApps() {
        MainActivity activity = connect(true);
        assertTrue(waitFor(() -> activity.openVPNService != null, WAIT));
        assertFalse(activity.openVPNService.server.mAllowedAppsVpnAreDisallowed);
        // Just Telegram puts the three Telegram clients into the profile's allowed apps, as an
        // allow list rather than a deny list.
        assertEquals(new HashSet<>(Arrays.asList("org.telegram.messenger", "org.telegram.messenger.web",
                "org.thunderdog.challegram")), activity.openVPNService.server.mAllowedAppsVpn);
    }

    @Test
    public void disconnectStopsTheServiceAndReturnsToLogin() {
        MainActivity activity = connect(false);
        assertTrue(waitFor(() -> activity.statsLayout.getVisibility() == View.VISIBLE, WAIT));
        de.blinkt.openvpn.core.OpenVPNService vpn = activity.openVPNService;
        // The always-true condition means the disconnect needs no further wait; stopping is then
        // checked on the service captured before it.
        pressDisconnect(activity, () -> true);
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        assertFalse(activity.serviceRunning);
    }

    @Test
    public void aConfigThatDoesNotParseReturnsToLogin() {
        // Without a remote line the config does not parse, so no VPN service starts and the screen
        // goes back to login.
        service.settings.put("openvpn_config", Base64.getEncoder().encodeToString("client\ndev tun\n".getBytes()));
        MainActivity activity = connect(false);
        assertTrue(screen(activity), waitFor(() -> activity.loginLayout.getVisibility() == View.VISIBLE
                && activity.state == MainActivity.ConnectionState.Disconnected, WAIT));
        assertNull(activity.openVPNService); // no service was started
        assertFalse(activity.serviceRunning);
    }

    @Test
    public void aConnectionThatDropsWhileConnectingShowsTheFailureDialog() throws Exception {
        // The closed port is kept in the config, so the engine connects to a port with no
        // listener.
        int closed = remote.getLocalPort();
        remote.close();
        setRemote(closed);
        MainActivity activity = connect(false);
        assertFailed(activity);
        assertTrue(activity.loginLayout.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(activity.openVPNService).isStoppedBySelf());
        // A failed connection is never reported to the web service as a Connect.
        assertTrue(service.received("Connect").isEmpty());
    }
}
