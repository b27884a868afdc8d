/*
 * Robolectric tests of connection mode c, with a local socket acting as the server the engine
 * connects to. Before MainActivity opens, connect rewrites the server list so that the c entry for
 * de points at that socket. It then logs in and accepts the VPN consent. The peer thread records
 * the credentials the engine sends and sends back one packet, so the traffic counters have known
 * values. The disconnect test waits until the engine closes the socket.
 */
package app.dalnelia;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.dalnelia.tools.Chronometer;
import app.openconnect.core.OpenVpnService;
import stubs.StartApp;
import stubs.webservice.WebServiceStub;

import static app.dalnelia.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.waitFor;

@RunWith(RobolectricTestRunner.class)
public class CiscoModeTest {
    WebServiceStub service;
    ServerSocket peer;
    /**
     * hello and peerClosed are volatile: the peer thread writes them and the test thread reads
     * them inside waitFor.
     */
    volatile String hello;
    volatile boolean peerClosed;

    @Before
    public void startService() throws Exception {
        service = WebServiceStub.start();
        peer = new ServerSocket();
        // Port 0 takes any free port on the service's host. connect puts that port into the server
        // list.
        peer.bind(new InetSocketAddress(service.host, 0));
    }

    @After
    public void stopService() throws IOException {
        // Closing the socket also ends a peer thread that is still blocked in accept.
        peer.close();
        service.stop();
    }

    /** The openconnect server on the peer's port: reads the engine's USER and PASS lines, sends one
     *  100-byte packet, then waits until the engine closes the connection. */
    void startPeer() {
        Thread t = new Thread(() -> {
            try (Socket s = peer.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                StringBuilder lines = new StringBuilder();
                // Bytes are read until two newlines have arrived or the stream ends. That gives
                // the USER line and the PASS line.
                for (int c, n = 0; n < 2 && (c = in.read()) >= 0; n += c == '\n' ? 1 : 0)
                    lines.append((char) c);
                hello = lines.toString();
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // writeShort sends 100 as two big-endian bytes, followed by 100 zero bytes. That
                // is 102 bytes in all, the rx value that connected waits for.
                out.writeShort(100);
                out.write(new byte[100]);
                out.flush();
                while (in.read() >= 0) ;
                // The peer reaches this line only when read returns -1, that is, after the engine
                // has closed its end.
                peerClosed = true;
            } catch (IOException e) {
            }
        });
        // A daemon thread keeps a peer still blocked in accept from holding the JVM open after the
        // tests.
        t.setDaemon(true);
        t.start();
    }

    /** Points the c server at the peer's port, logs in as demo in mode c on server de, checks the
     *  connecting screen and says yes to the VPN consent. */
    MainActivity connect() {
        int port = peer.getLocalPort();
        service.settings.put("servers", service.settings.get("servers")
                .replaceAll("(c:de:[0-9.]+):80:80", "$1:" + port + ":" + port));
        // The window is reported as shown so that the connection-time Chronometer ticks.
        MainActivity activity = open(true).get();
        connectAsDemo(activity, "c");
        ShadowActivity.IntentForResult consent = consentAsked(activity);
        // Until consent is given the screen shows the connecting state with the login layout
        // hidden.
        assertEquals(activity.getString(R.string.connecting), activity.connectButton.getText().toString());
        assertEquals(View.GONE, activity.loginLayout.getVisibility());
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        return activity;
    }

    boolean connected(MainActivity activity) {
        // All four conditions must hold together, including the 102 bytes received from the peer.
        return waitFor(() -> activity.state == MainActivity.ConnectionState.Connected
                && activity.statsLayout.getVisibility() == View.VISIBLE
                && !service.received("Connect").isEmpty() && text(activity, R.id.rx).equals("102 B"), 60000);
    }

    @Test
    public void connectShowsTheConnectedScreenAndReportsTheConnection() {
        startPeer();
        MainActivity activity = connect();
        assertTrue(connected(activity));
        // tx is 23 B because "USER demo\n" is 10 bytes and "PASS demo123\n" is 13.
        assertEquals("USER demo\nPASS demo123\n", hello);
        assertEquals(activity.getString(R.string.disconnect), activity.connectButton.getText().toString());
        assertEquals("de", text(activity, R.id.server));
        assertEquals(activity.getAppModeDesc(), text(activity, R.id.app_mode));
        assertEquals("23 B", text(activity, R.id.tx));
        // Bandwidth is the sum of both directions: 102 + 23 = 125 bytes.
        assertEquals("125 B", text(activity, R.id.bandwidth));
        Chronometer chronometer = activity.findViewById(R.id.connection_time);
        assertTrue(waitFor(() -> chronometer.getText().toString().equals("00:02"), 60000));
        assertEquals(activity.getString(R.string.connected_to_server, "de"),
                notification(activity, 1).extras.getString("android.title"));
        // Mode c reports the connection with service code "2".
        assertConnectReport(service, "2");
    }

    @Test
    public void disconnectStopsTheServiceAndShowsTheLoginScreen() {
        startPeer();
        MainActivity activity = connect();
        assertTrue(connected(activity));
        OpenVpnService vpn = activity.openVpnService;
        activity.connectButton.performClick();
        // peerClosed proves the engine's socket was really closed, not just the screen switched
        // back.
        assertTrue(waitFor(() -> activity.state == MainActivity.ConnectionState.Disconnected
                && activity.loginLayout.getVisibility() == View.VISIBLE && peerClosed, 60000));
        assertEquals(View.GONE, activity.statsLayout.getVisibility());
        // The VPN service stopped itself, released its tun interface and removed notification 1.
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        assertNull(vpn.tunInterface);
        assertNull(notification(activity, 1));
        assertEquals(activity.getString(R.string.connect), activity.connectButton.getText().toString());
    }

    @Test
    public void aConnectionThatFailsShowsTheFailureDialog() throws IOException {
        peer.close(); // nothing listens on the c server's port
        MainActivity activity = connect();
        assertTrue(waitFor(() -> activity.state == MainActivity.ConnectionState.Disconnected, 60000));
        assertTrue(StartApp.screen(activity).contains(activity.getString(R.string.start_service_failed)));
        assertEquals(View.VISIBLE, activity.loginLayout.getVisibility());
        assertTrue(service.received("Connect").isEmpty());
    }
}
