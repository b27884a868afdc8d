package app.dalnelia;

import android.text.format.Formatter;
import android.view.View;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Base64;

import stubs.webservice.WebServiceStub;

import static app.dalnelia.MainScreen.*;
import static org.junit.Assert.*;
import static stubs.StartApp.screen;
import static stubs.StartApp.waitFor;

/** Mode g (WireGuard through GoBackend): connect, traffic, disconnect, a bad config, reopening. */
@RunWith(RobolectricTestRunner.class)
public class WireGuardModeTest {
    WebServiceStub service;
    DatagramSocket peer;
    ActivityController<MainActivity> controller;

    @Before
    public void startService() throws Exception {
        service = WebServiceStub.start();
        service.settings.put("free_account", "false");
        // the g server's peer: a socket on this machine that answers each datagram twice as long
        peer = new DatagramSocket(0, InetAddress.getByName(service.host));
        Thread echo = new Thread(() -> {
            // One 1500-byte buffer is reused, and the reply repeats getLength()*2 bytes of it, so
            // a 32-byte ping comes back as 64 bytes. A datagram over 750 bytes would ask for more
            // than the buffer holds, which makes the packet constructor throw and ends the loop.
            DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
            try {
                // The loop ends only through an exception: stopService closing peer makes the
                // blocked receive throw.
                while (true) {
                    peer.receive(p);
                    peer.send(new DatagramPacket(p.getData(), p.getLength() * 2, p.getSocketAddress()));
                }
            } catch (Exception e) { // closed
            }
        });
        // A daemon thread, so a loop still blocked in receive cannot keep the JVM from exiting.
        echo.setDaemon(true);
        echo.start();
        setConfig("[Interface]\nPrivateKey = a2V5\nAddress = 10.66.66.2/32\n[Peer]\nPublicKey = cGVlcg==\n"
                + "Endpoint = " + service.host + ":" + peer.getLocalPort() + "\n");
    }

    @After
    public void stopService() throws Exception {
        GoBackend backend = (GoBackend) App.backend;
        if (backend.currentTunnel != null)
            backend.setState(backend.currentTunnel, Tunnel.State.DOWN, null);
        peer.close();
        service.stop();
    }

    /** Puts the Base64 of this WireGuard config into the alternate field of the g server. */
    void setConfig(String config) {
        // The pattern needs a | on both sides of the g:de entry and keeps its host field, e.g.
        // |g:de:h:80:old| becomes |g:de:h:80:<Base64>|. Standard Base64 holds no $ or backslash,
        // so the encoded text needs no quoting in the replacement. A list with no such entry is
        // left as it was.
        service.settings.put("servers", service.settings.get("servers").replaceAll("\\|g:de:([^:]*):80:[^|]*\\|",
                "|g:de:$1:80:" + Base64.getEncoder().encodeToString(config.getBytes()) + "|"));
    }

    /** Picks mode g and server de, logs in as demo and says yes to the VPN consent. */
    MainActivity connect() {
        // Kept in the field so a test can later pause, stop and destroy this activity.
        controller = open();
        MainActivity activity = controller.get();
        connectAsDemo(activity, "g");
        consent(activity);
        return activity;
    }

    @Test
    public void connectShowsConnectedScreenAndTrafficFromTheStatisticsTimer() {
        MainActivity activity = connect();
        assertConnected(activity, service, "4", "de");
        // the peer answers twice what it gets: both totals reach the screen
        assertTrue(screen(activity), waitFor(() -> activity.txTotal > 0 && activity.rxTotal == 2 * activity.txTotal
                && text(activity, R.id.rx).equals(Formatter.formatFileSize(activity, activity.rxTotal)), WAIT));
    }

    @Test
    public void disconnectBringsTheTunnelDownAndReturnsToLogin() {
        MainActivity activity = connect();
        // Waits for the stats layout so the disconnect is pressed on a connected screen.
        assertTrue(waitFor(() -> activity.statsLayout.getVisibility() == View.VISIBLE, WAIT));
        pressDisconnect(activity, () -> true);
        assertNull(((GoBackend) App.backend).currentTunnel);
        assertTrue(waitFor(() -> !service.received("kickUser").isEmpty(), WAIT));
    }

    @Test
    public void aConfigThatDoesNotParseShowsTheFailureDialog() {
        setConfig("[Interface]\nAddress = 10.66.66.2/32\n");
        MainActivity activity = connect();
        assertFailed(activity);
        assertNull(((GoBackend) App.backend).currentTunnel);
        assertTrue(service.received("Connect").isEmpty());
    }

    @Test
    public void reopeningTheAppWhileTheTunnelRunsShowsItConnected() {
        MainActivity first = connect();
        assertTrue(waitFor(() -> first.statsLayout.getVisibility() == View.VISIBLE, WAIT));
        // Held so the check below can confirm that the reopened activity picks up this same
        // running tunnel.
        Object tunnel = ((GoBackend) App.backend).currentTunnel;
        // App.backend is static and outlives the activity, so the tunnel stays UP while the first
        // activity is destroyed.
        controller.pause().stop().destroy();
        MainActivity activity = open().get();
        assertTrue(screen(activity), waitFor(() -> activity.statsLayout.getVisibility() == View.VISIBLE
                && activity.loginLayout.getVisibility() == View.GONE
                && activity.state == MainActivity.ConnectionState.Connected, WAIT));
        assertSame(tunnel, activity.goTunnel);
        assertEquals("de", text(activity, R.id.server));
        assertEquals(activity.getAppModeDesc(), text(activity, R.id.app_mode));
        assertTrue(waitFor(() -> activity.txTotal > 0
                && text(activity, R.id.tx).equals(Formatter.formatFileSize(activity, activity.txTotal)), WAIT));
    }
}
