package app.dalnelia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import app.dalnelia.tools.Chronometer;
import app.openconnect.core.OpenVpnService;
import stubs.StartApp;
import stubs.webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.waitFor;

@RunWith(RobolectricTestRunner.class)
public class CiscoModeTest {
    WebServiceStub service;
    ServerSocket peer;
    volatile String hello;
    volatile boolean peerClosed;

    @Before
    public void startService() throws Exception {
        service = WebServiceStub.start();
        peer = new ServerSocket();
        peer.bind(new InetSocketAddress(service.host, 0));
    }

    @After
    public void stopService() throws IOException {
        peer.close();
        service.stop();
    }

    /** The openconnect server on the peer's port: reads the engine's USER line, sends one
     *  100-byte packet, then waits until the engine closes the connection. */
    void startPeer() {
        Thread t = new Thread(() -> {
            try (Socket s = peer.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                StringBuilder line = new StringBuilder();
                for (int c; (c = in.read()) != '\n'; )
                    line.append((char) c);
                hello = line.toString();
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeShort(100);
                out.write(new byte[100]);
                out.flush();
                while (in.read() >= 0) ;
                peerClosed = true;
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Points the c server at the peer's port, logs in as demo in mode c on server de, checks the
     *  connecting screen and says yes to the VPN consent. */
    MainActivity connect() {
        int port = peer.getLocalPort();
        service.settings.put("servers", service.settings.get("servers")
                .replaceAll("(c:de:[0-9.]+):80:80", "$1:" + port + ":" + port));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a device the resumed activity's window turns visible (the chronometer ticks only
        // then); Robolectric's window stays GONE, so tell the views as the device would.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        assertTrue(waitFor(() -> activity.mainLayout.getVisibility() == View.VISIBLE
                && activity.loadingLayout.getVisibility() == View.GONE, 60000));
        ((Spinner) activity.findViewById(R.id.combo_mode)).setSelection(activity.modeKeys.indexOf("c"));
        waitFor(() -> false, 300);
        ((Spinner) activity.findViewById(R.id.combo_servers))
                .setSelection(Arrays.asList(activity.serverAdapter.values).indexOf("de"));
        activity.userEdit.setText("demo");
        activity.passEdit.setText("demo123");
        activity.connectButton.performClick();
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        assertTrue(waitFor(() -> {
            for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; )
                if (r.requestCode == 100)
                    consent[0] = r;
            return consent[0] != null;
        }, 60000));
        assertEquals(activity.getString(R.string.connecting), activity.connectButton.getText().toString());
        assertEquals(View.GONE, activity.loginLayout.getVisibility());
        shadowOf(activity).receiveResult(consent[0].intent, Activity.RESULT_OK, null);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean connected(MainActivity activity) {
        return waitFor(() -> activity.state == MainActivity.ConnectionState.Connected
                && activity.statsLayout.getVisibility() == View.VISIBLE
                && !service.received("Connect").isEmpty() && text(activity, R.id.rx).equals("102 B"), 60000);
    }

    @Test
    public void connectShowsTheConnectedScreenAndReportsTheConnection() {
        startPeer();
        MainActivity activity = connect();
        assertTrue(connected(activity));
        assertEquals("USER demo", hello);
        assertEquals(activity.getString(R.string.disconnect), activity.connectButton.getText().toString());
        assertEquals("de", text(activity, R.id.server));
        assertEquals(activity.getAppModeDesc(), text(activity, R.id.app_mode));
        assertEquals("10 B", text(activity, R.id.tx));
        assertEquals("112 B", text(activity, R.id.bandwidth));
        Chronometer chronometer = activity.findViewById(R.id.connection_time);
        assertTrue(waitFor(() -> chronometer.getText().toString().equals("00:02"), 60000));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(R.string.connected_to_server, "de"),
                shadowOf(notifications).getNotification(1).extras.getString("android.title"));
        Map<String, String> report = service.received("Connect").get(0);
        assertEquals("2", report.get("service"));
        assertEquals(service.host, report.get("server"));
        assertEquals("de", report.get("country"));
        assertEquals("demo", report.get("username"));
    }

    @Test
    public void disconnectStopsTheServiceAndShowsTheLoginScreen() {
        startPeer();
        MainActivity activity = connect();
        assertTrue(connected(activity));
        OpenVpnService vpn = activity.openVpnService;
        activity.connectButton.performClick();
        assertTrue(waitFor(() -> activity.state == MainActivity.ConnectionState.Disconnected
                && activity.loginLayout.getVisibility() == View.VISIBLE && peerClosed, 60000));
        assertEquals(View.GONE, activity.statsLayout.getVisibility());
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        assertNull(vpn.tunInterface);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(1));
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
