/*
 * Robolectric tests of ProxyVpnService in modes r, s and j, plus its CONNECT_STUNNEL start without
 * the activity. Each mode test points the stub's server line at a chosen address, connects as demo
 * and sends an HTTP request through the engine's SOCKS port 5080. It then checks the traffic
 * counters on screen, the engine's JSON config file and the tunnel the shadow VPN builder
 * established, and disconnects. Disconnecting must end every engine thread and free the port. The
 * stunnel test runs a small HTTP proxy and checks that the request arrives there with the given
 * credentials. stop() tears down whichever service a test used, then the socket and the stub.
 */
package app.dalnelia;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.format.Formatter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.net.util.SubnetUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.dalnelia.tunnel.ProxyVpnService;
import app.vpn.core.SettingsStore;
import shadow.vpn.ShadowVpnServiceBuilder;
import stubs.webservice.WebServiceStub;

import static app.dalnelia.MainScreen.*;
import static org.junit.Assert.*;
import static stubs.StartApp.screen;
import static stubs.StartApp.waitFor;

/** Modes r (SSR), s (SS) and j (Trojan) of ProxyVpnService, and its CONNECT_STUNNEL start. */
@RunWith(RobolectricTestRunner.class)
public class ProxyModesTest {
    WebServiceStub service;
    MainActivity activity;
    ServerSocket server; // a listening socket standing for the chosen server (or the HTTP proxy)
    ProxyVpnService started; // the service a test started without the activity

    @Before
    public void start() throws Exception {
        service = WebServiceStub.start();
        service.settings.put("free_account", "false");
    }

    @After
    public void stop() throws Exception {
        // The service started directly takes precedence; otherwise the activity's service is used,
        // if the test opened one.
        ProxyVpnService vpn = started != null ? started : activity != null ? activity.proxyService : null;
        if (vpn != null) {
            // stopAll runs only on a connected service; onDestroy runs either way.
            if (vpn.connected)
                vpn.stopAll();
            vpn.onDestroy(); // as a device destroys the stopped service: its receiver must not outlive the test
        }
        if (server != null)
            server.close();
        service.stop();
    }

    /** Points the server line of this mode at ip:port. */
    void setServer(String mode, String ip, int port) {
        // Replaces the address and port of this mode's "de" line while keeping the rest. For
        // example, "|r:de:<x>:80:" becomes "|r:de:" followed by encodeIp(ip), then ":" and the
        // port, then ":".
        service.settings.put("servers", service.settings.get("servers").replaceAll("\\|" + mode + ":de:[^:]*:80:",
                "|" + mode + ":de:" + encodeIp(ip) + ":" + port + ":"));
    }

    /** Connects in this mode: connected screen, notification, Connect report with this code, then traffic
     *  through the engine's SOCKS port rises on the screen. Returns the engine's config file. */
    JSONObject connectAndSendTraffic(String mode, String code, String configFile) throws Exception {
        connectAsDemo(activity, mode);
        consent(activity);
        assertConnected(activity, service, code, "de");
        // The page must come back through the engine's local SOCKS port, proving it forwards
        // traffic to the stub.
        HttpURLConnection c = (HttpURLConnection) new URL(service.baseUrl + "page").openConnection(
                new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 5080)));
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Web-service stand-in"));
        ProxyVpnService proxy = activity.proxyService;
        // The rx text must equal the formatted byte count, so the screen shows the service's own
        // counter.
        assertTrue(screen(activity), waitFor(() -> proxy.txBytes > 0 && proxy.rxBytes > 0
                && text(activity, R.id.rx).equals(Formatter.formatFileSize(activity, proxy.rxBytes)), WAIT));
        return new JSONObject(new String(Files.readAllBytes(Paths.get(activity.getFilesDir().getPath(), configFile))));
    }

    /** Disconnects: every daemon stops, the SOCKS port is free, the login screen is back. */
    void disconnect() {
        // Disconnect counts as done only once no thread named like lib…so remains.
        pressDisconnect(activity, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("lib.*\\.so")));
        // Binding port 5080 on loopback throws while the engine still holds it; on success the try
        // block closes the socket again.
        try (ServerSocket free = new ServerSocket(5080, 1, InetAddress.getLoopbackAddress())) { // throws while taken
        } catch (Exception e) {
            fail("SOCKS port still taken: " + e);
        }
    }

    /** An IPv4 address of this machine that is not loopback, else the stand-in's own. */
    String hostAddress() throws Exception {
        // Returns the first IPv4 address that is not loopback on an interface that is up.
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(n.getInetAddresses()))
                if (a instanceof Inet4Address && !a.isLoopbackAddress() && n.isUp())
                    return a.getHostAddress();
        return service.host;
    }

    /**
     * Tells whether the address lies in any CIDR route of the list. Inclusive host count makes the
     * network and broadcast addresses count as in range, which matters for the edges tested below.
     */
    static boolean routed(List<String> routes, long ip) {
        String address = app.speedtest.ui.AppUtils.longToIp(ip);
        return routes.stream().anyMatch(r -> {
            SubnetUtils net = new SubnetUtils(r);
            net.setInclusiveHostCount(true);
            return net.getInfo().isInRange(address);
        });
    }

    @Test
    public void ssrConnectRoutesAroundTheServerCarriesTrafficAndDisconnects() throws Exception {
        String ip = hostAddress();
        server = new ServerSocket(0, 5, InetAddress.getByName(ip));
        setServer("r", ip, server.getLocalPort());
        activity = open().get();
        // An allow list with one app: the tunnel must allow just that app and disallow none.
        SettingsStore.settings.put("app_mode", "allowed");
        SettingsStore.settings.put("apps_allowed", new HashSet<>(List.of("org.example.browser")));
        JSONObject conf = connectAndSendTraffic("r", "3", "ssr-vpn.conf");
        assertEquals(ip, conf.getString("server"));
        assertEquals(server.getLocalPort(), conf.getInt("server_port"));
        assertEquals(5080, conf.getInt("local_port"));
        assertEquals("ssrpass", conf.getString("password"));
        assertEquals("aes-256-cfb", conf.getString("method"));
        assertEquals("origin", conf.getString("protocol"));
        assertEquals("plain", conf.getString("obfs"));
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;
        assertEquals(List.of("26.26.26.1/24"), tun.addresses);
        assertEquals(List.of("org.example.browser"), tun.allowedApplications);
        assertTrue(tun.disallowedApplications.isEmpty());
        // the server's /24 and the tunnel's own /24 stay out; their neighbours stay routed as before
        List<String> all = Arrays.asList(activity.getResources().getStringArray(R.array.private_route));
        for (String net : new String[]{ip, "26.26.26.1"}) {
            long low = app.speedtest.ui.AppUtils.ipToLong(net) & ~0xffL;
            for (long a : new long[]{low - 1, low, app.speedtest.ui.AppUtils.ipToLong(net), low + 255, low + 256})
                assertEquals(net + " " + a, routed(all, a) && (a < low || a > low + 255), routed(tun.routes, a));
        }
        disconnect();
    }

    @Test
    public void ssConnectTakesItsServerFromTheJsonCarriesTrafficAndDisconnects() throws Exception {
        activity = open().get();
        JSONObject conf = connectAndSendTraffic("s", "4", "ss-local-vpn.conf");
        // Mode s takes its server from the JSON config, not from the server line.
        assertEquals("127.0.0.1", conf.getString("server"));
        assertEquals(8388, conf.getInt("server_port"));
        assertEquals("sspass", conf.getString("password"));
        assertEquals("aes-256-gcm", conf.getString("method"));
        // Without app settings only the app itself stays out of the tunnel.
        assertEquals(List.of(activity.getPackageName()), ShadowVpnServiceBuilder.lastEstablished.disallowedApplications);
        disconnect();
    }

    @Test
    public void disconnectStopsTheTrafficMonitorAndTheNextConnectStartsItAgain() throws Exception {
        activity = open().get();
        connectAndSendTraffic("s", "4", "ss-local-vpn.conf");
        disconnect();
        int[] stats = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("EVENT_STAT".equals(intent.getStringExtra("str2")))
                    stats[0]++;
            }
        };
        // Registered after the disconnect, so any EVENT_STAT counted in the next three seconds
        // would come from a monitor still running.
        LocalBroadcastManager.getInstance(activity).registerReceiver(counter, new IntentFilter("EVENT_NOTIFY"));
        waitFor(() -> false, 3000);
        assertEquals(0, stats[0]);
        connectAndSendTraffic("s", "4", "ss-local-vpn.conf");
        // The new connect must start the monitor again, so stat events arrive.
        assertTrue(waitFor(() -> stats[0] > 0, WAIT));
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(counter);
        disconnect();
    }

    @Test
    public void trojanConnectCopiesTheCertCarriesTrafficAndDisconnects() throws Exception {
        activity = open().get();
        // A deny list: the tunnel disallows the app itself first, then the listed app.
        SettingsStore.settings.put("app_mode", "not_allowed");
        SettingsStore.settings.put("apps_not_allowed", new HashSet<>(List.of("org.example.bank")));
        JSONObject conf = connectAndSendTraffic("j", "5", "jtunnel-vpn.conf");
        assertEquals(service.host, conf.getString("remote_addr"));
        assertEquals(80, conf.getInt("remote_port"));
        assertEquals("trojanpass", conf.getJSONArray("password").getString(0));
        String cert = conf.getJSONObject("ssl").getString("cert");
        try (InputStream raw = activity.getResources().openRawResource(R.raw.cacert)) {
            // The config's cert path must point to a file with the same bytes as the raw cacert
            // resource.
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(Paths.get(cert)));
        }
        assertEquals(List.of(activity.getPackageName(), "org.example.bank"),
                ShadowVpnServiceBuilder.lastEstablished.disallowedApplications);
        disconnect();
    }

    @Test
    public void noReachableServerEndsNotConnected() throws Exception {
        // Binding and closing at once yields a port number that no longer has a listener.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName(service.host))) {
            setServer("r", service.host, closed.getLocalPort()); // a port nothing listens on once closed
        }
        activity = open().get();
        connectAsDemo(activity, "r");
        consent(activity);
        assertFailed(activity);
        assertEquals(View.VISIBLE, activity.loginLayout.getVisibility());
        assertTrue(service.received("Connect").isEmpty());
    }

    @Test
    public void stunnelSocksPortCarriesARequestThroughTheHttpProxyWithItsCredentials() throws Exception {
        // a tiny HTTP proxy on this machine: keeps each request head and answers "proxied"
        server = new ServerSocket(0, 5, InetAddress.getByName(service.host));
        List<String> heads = Collections.synchronizedList(new ArrayList<>());
        Thread proxy = new Thread(() -> {
            try {
                // Reads the request head one byte at a time until the blank line. It then answers
                // with a 7-byte body, "proxied", and the socket closes when the try block ends.
                while (true) try (Socket s = server.accept()) {
                    StringBuilder head = new StringBuilder();
                    int b;
                    while (head.indexOf("\r\n\r\n") < 0 && (b = s.getInputStream().read()) >= 0)
                        head.append((char) b);
                    if (head.length() > 0) {
                        heads.add(head.toString());
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 7\r\n\r\nproxied".getBytes());
                    }
                }
            } catch (Exception e) { // closed
            }
        });
        proxy.setDaemon(true);
        proxy.start();
        // A single server line pointing at this proxy for country de.
        service.settings.put("servers", "1|de:" + encodeIp(service.host) + ":" + server.getLocalPort() + ":80|de");
        ActivityController<MainActivity> controller = open();
        activity = controller.get();
        // The activity is paused and stopped first, so the service must run on its own.
        controller.pause().stop(); // the app in the background: the service goes on without it
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ProxyVpnService.class).putExtra("EVENT_KEY", "CONNECT")
                .putExtra("MODE_KEY", "CONNECT_STUNNEL").putExtra("country", "de")
                .putExtra("LOCAL_USERNAME", "alice").putExtra("LOCAL_PASSWORD", "s3cret");
        app.startService(intent);
        // Binding with flags 0 does not create the service; the startService call above does, and
        // the binder hands back the running instance.
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                started = ((ProxyVpnService.VpnBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        assertTrue(waitFor(() -> started != null && started.connected, WAIT));
        // The target address is reached only through the proxy, so the answer "proxied" shows the
        // SOCKS request went through it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://10.9.8.7/page").openConnection(
                new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 5080)));
        assertEquals("proxied", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        String head = heads.get(heads.size() - 1);
        // The head uses the absolute URL form of a proxied GET, and carries Basic credentials
        // built from "alice:s3cret".
        assertTrue(head, head.startsWith("GET http://10.9.8.7/page "));
        assertTrue(head, head.contains("\r\nProxy-Authorization: Basic "
                + Base64.getEncoder().encodeToString("alice:s3cret".getBytes()) + "\r\n"));
        started.stopAll();
        // Stopping must end every engine thread named like lib…so.
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("lib.*\\.so")), WAIT));
    }
}
