package app.dalnelia.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dalnelia.FeedbackService;
import app.dalnelia.MainActivity;
import app.dalnelia.ConnectionStateUpdater;
import app.dalnelia.R;
import app.dalnelia.tools.Chronometer;

import app.common.ui.DeviceIdUtil;

import app.vpn.core.CloseDialogListener;
import app.vpn.core.DismissDialogListener;
import app.vpn.core.ProxyAuthHeader;
import app.vpn.core.ServerEntry;
import app.vpn.core.ServerManager;
import app.vpn.core.VpnSettings;

import app.speedtest.ui.ApiRequestTask;
import app.speedtest.ui.AppUtils;
import app.speedtest.ui.Logger;
import app.speedtest.ui.MessageDialog;

import app.tunnel.Tun2SocksRunner;

import com.runjva.sourceforge.jsocks.protocol.InetRange;
import com.runjva.sourceforge.jsocks.protocol.ProxyServer;
import com.runjva.sourceforge.jsocks.server.IdentAuthenticator;

import io.github.trojan_gfw.igniter.JNIHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.util.SubnetUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tun2socks.Tun2socks;
import tun2socks.Tun2socksStartOptions;

public class ProxyVpnService extends VpnService {
    /**
     * Shared logger; pickServer writes its server-selection trail here.
     */
    public static Logger LOG = Logger.getInstance();

    /**
     * When false, startTrafficMonitor starts no thread, so no EVENT_STAT broadcasts are sent and
     * txBytes and rxBytes keep their last values.
     */
    public boolean statsEnabled = true;
    /**
     * Set true by establishTunnel only once the tun2socks stage is running, and false by stopAll,
     * onRevoke and a failed hand-off. eventReceiver uses it to choose between connectTime and the
     * current time for the chronometer.
     */
    public boolean connected = false;
    /**
     * Must be a MainActivity, because eventReceiver casts it to one and does nothing while it is
     * null. The connect thread in onStartCommand waits up to about five seconds for it to be set.
     */
    public ServiceListener callback;
    /**
     * Returned by onBind to in-process callers so they can reach this instance through
     * VpnBinder.getService.
     */
    public final IBinder binder = new VpnBinder();
    /**
     * Last intent with extras given to onStartCommand; the connect thread reads its extras only
     * after waiting for callback.
     */
    public Intent startIntent;

    /**
     * Rebuilt by each establishTunnel call. Session name, address, DNS servers, app filter and
     * routes accumulate on it until establish is called.
     */
    public VpnService.Builder builder;
    /**
     * Kept across connects: onStartCommand reuses it unless it is null or the requested country
     * differs from ServerManager.currentGroup.
     */
    public ServerEntry server;
    /**
     * Null until establish succeeds. In the CONNECT_TJ and pre-Lollipop paths its descriptor is
     * detached and handed to tun2socks, so closing this object later does not close that
     * descriptor.
     */
    public ParcelFileDescriptor tunInterface = null;
    /**
     * Set per mode from the server entry or its decoded JSON, and read by the config writers and
     * startStunnel.
     */
    public int serverPort = 0;
    /**
     * Bytes sent and received by the whole device since startTrafficMonitor took its baseline,
     * refreshed once a second by the monitor thread; eventReceiver formats them for display.
     */
    public long txBytes = 0L, rxBytes = 0L;
    public Thread monitorThread;

    public String country, serverName, connectMode, remainedTime, appModeDesc, expireDate;
    /**
     * elapsedRealtime taken when a start intent with extras arrives. While connected, the rejoin
     * branch of eventReceiver restarts the chronometer from it.
     */
    public long connectTime;
    public VpnSettings.Protocol mode;
    public ArrayList<String> appList;
    /**
     * Selects the per-app filter in establishTunnel: 0 and unknown values exclude only this app, 1
     * allows three fixed packages, 2 allows only appList, and 3 excludes this app plus appList.
     */
    public int appModeIndex;

    /**
     * Registered in onCreate for the "EVENT_NOTIFY" action and removed in onDestroy.
     * LocalBroadcastManager delivers to it on the main thread, which is why it can touch views
     * directly. Events other than the four handled below, such as EVENT_LOG, fall through and are
     * ignored.
     */
    public BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringExtra("str");
            // Never null for intents from broadcastEvent, which always sets "str2". A broadcast
            // without it would throw on the equals calls below.
            String event = intent.getStringExtra("str2");
            ServiceListener listener = callback;
            if (listener != null) {
                // Unchecked cast: the listener must be a MainActivity or this throws
                // ClassCastException.
                MainActivity activity = (MainActivity) listener;
                MessageDialog.IconType errorType = MessageDialog.IconType.DlgError;
                MainActivity.ConnectionState stateDisconnected = MainActivity.ConnectionState.Disconnected;
                MainActivity.ConnectionState stateConnected = MainActivity.ConnectionState.Connected;
                MainActivity.ConnectionState stateConnecting = MainActivity.ConnectionState.Connecting;
                // event is the "str2" extra; "str" carries only a message and is not used.
                if (event.equals("EVENT_SUCCESS")) {
                    // First success of a new connect: reset the counters, start the chronometer
                    // from now and pass the protocol code, country, host and username to
                    // activity.apiClient.connect. Otherwise (the activity is not marked running,
                    // or already shows Connected), the else branch rebuilds the connected screen
                    // from the service's stored fields, as when the activity returns to a session
                    // already running.
                    if (activity.serviceRunning && activity.state != stateConnected) {
                        activity.logger.writeLog(Log.INFO, "20speed", "service is up");
                        activity.txTotal = 0L;
                        activity.rxTotal = 0L;
                        activity.txText.setText("-");
                        activity.rxText.setText("-");
                        activity.bandwidthText.setText("-");
                        DeviceIdUtil.setVisibleLayout(activity.animeLayout, activity.statsLayout, activity.loginLayout);
                        activity.startChronometer(SystemClock.elapsedRealtime());
                        String name = "";
                        String host;
                        ProxyVpnService service = activity.proxyService;
                        // host stays "" when there is no service or no server, and that blank
                        // value is what is stored in serverIp and sent to apiClient.connect.
                        if (service != null && service.server != null) {
                            name = service.server.getName();
                            host = activity.proxyService.server.ip;
                        } else {
                            host = "";
                        }
                        String title = String.format(activity.getResources().getString(R.string.connected_to_server), name);
                        String text = activity.getResources().getString(R.string.touch_for_more_info);
                        ((TextView) activity.findViewById(R.id.server)).setText(name);
                        ((TextView) activity.findViewById(R.id.app_mode)).setText(activity.proxyService.appModeDesc);
                        ProxyVpnService vpnService = activity.proxyService;
                        if (vpnService != null) {
                            vpnService.serverName = name;
                            // Notification id 1 is the same id that the two failure branches below
                            // cancel.
                            AppUtils.showNotification(vpnService, "ACTION_CONNECT", 1, title, text, null);
                        }
                        activity.logger.writeLog(Log.DEBUG, "20speed", "connecting to web service..");
                        // Protocol code sent to the web API: SS gives 4, TJ gives 5 and any other
                        // protocol gives 3. For example, Protocol.TJ fails the first test (it is
                        // not SS), passes the inner test and yields 5.
                        int protocolCode = !activity.protocol.equals(VpnSettings.Protocol.SS)
                                ? activity.protocol.equals(VpnSettings.Protocol.TJ) ? 5 : 3
                                : 4;
                        activity.serverIp = host;
                        activity.apiClient.connect(protocolCode, activity.country, host, activity.username);
                    } else {
                        // Rejoin path: marks the activity running and sets its protocol to SSR
                        // before showing the stored counters, server name and app mode.
                        activity.serviceRunning = true;
                        activity.protocol = VpnSettings.Protocol.SSR;
                        activity.loginLayout.setVisibility(View.GONE);
                        activity.statsLayout.setVisibility(View.VISIBLE);
                        activity.runOnUiThread(new ConnectionStateUpdater(activity, stateConnected));
                        ProxyVpnService service = activity.proxyService;
                        // While the service reports connected, the chronometer base is
                        // connectTime, so elapsed time counts from the start command rather than
                        // from this broadcast.
                        activity.startChronometer(service.connected ? service.connectTime : SystemClock.elapsedRealtime());
                        activity.txText.setText(Formatter.formatFileSize(MainActivity.instance, activity.proxyService.txBytes));
                        activity.rxText.setText(Formatter.formatFileSize(MainActivity.instance, activity.proxyService.rxBytes));
                        activity.bandwidthText.setText(Formatter.formatFileSize(MainActivity.instance,
                                activity.proxyService.txBytes + activity.proxyService.rxBytes));
                        ((TextView) activity.findViewById(R.id.server)).setText(activity.proxyService.serverName);
                        ((TextView) activity.findViewById(R.id.app_mode)).setText(activity.proxyService.appModeDesc);
                        activity.updateExpireTime();
                        activity.showMainLayout();
                    }
                } else if (event.equals("EVENT_NOTCONNECTED")) {
                    // Not connected: unbind, stop the service, clear the notification and stop the
                    // timer. Only an attempt still in Connecting shows the start-failed dialog;
                    // otherwise the three layouts are rearranged through
                    // DeviceIdUtil.setVisibleLayout.
                    activity.unbindAll();
                    activity.stopRunningService(null);
                    activity.serviceRunning = false;
                    AppUtils.cancelNotification(MainActivity.instance, 1);
                    ((Chronometer) activity.findViewById(R.id.connection_time)).stop();
                    if (activity.state == stateConnecting) {
                        activity.runOnUiThread(new ConnectionStateUpdater(activity, stateDisconnected));
                        // The isFinishing check keeps the dialog from being shown on an activity
                        // that is closing.
                        if (!activity.isFinishing()) {
                            MessageDialog dialog = new MessageDialog(MainActivity.instance);
                            dialog.setIconType(errorType);
                            dialog.titleView.setText(R.string.error);
                            dialog.messageView.setText(R.string.start_service_failed);
                            dialog.setNegativeButton(R.string.close, new CloseDialogListener(activity, dialog));
                            dialog.showDialog(true);
                        }
                    } else {
                        DeviceIdUtil.setVisibleLayout(activity.animeLayout, activity.loginLayout, activity.statsLayout);
                    }
                    activity.logger.writeLog(Log.INFO, "20speed", "service is down");
                } else if (event.equals("EVENT_ERROR")) {
                    // Same teardown as EVENT_NOTCONNECTED, plus a FeedbackService request with the
                    // username, email and whole log file. Unlike the branch above, the error
                    // dialog is shown whatever the connection state was, and it closes through
                    // DismissDialogListener.
                    activity.logger.writeLog(Log.INFO, "20speed", "connection failed");
                    activity.unbindAll();
                    activity.stopRunningService(null);
                    activity.serviceRunning = false;
                    AppUtils.cancelNotification(MainActivity.instance, 1);
                    ((Chronometer) activity.findViewById(R.id.connection_time)).stop();
                    activity.logger.writeLog(Log.INFO, "20speed", "send failure log..");
                    Intent feedback = new Intent(MainActivity.instance, FeedbackService.class);
                    feedback.putExtra("username", activity.settings.getString("username"));
                    feedback.putExtra("email", activity.settings.getString("email"));
                    // getBytes uses the platform default charset, UTF-8 on Android. Base64.DEFAULT
                    // then inserts line breaks into the encoded log.
                    feedback.putExtra("log", Base64.encodeToString(Logger.readLogFile(MainActivity.instance).getBytes(), Base64.DEFAULT));
                    feedback.putExtra("comment", "");
                    MainActivity.instance.startService(feedback);
                    if (activity.state == stateConnecting) {
                        activity.runOnUiThread(new ConnectionStateUpdater(activity, stateDisconnected));
                    } else {
                        DeviceIdUtil.setVisibleLayout(activity.animeLayout, activity.loginLayout, activity.statsLayout);
                    }
                    if (!activity.isFinishing()) {
                        MessageDialog dialog = new MessageDialog(MainActivity.instance);
                        dialog.setIconType(errorType);
                        dialog.titleView.setText(R.string.error);
                        dialog.messageView.setText(R.string.start_service_failed);
                        dialog.setNegativeButton(R.string.close, new DismissDialogListener(activity, dialog));
                        dialog.showDialog(true);
                    }
                } else if (event.equals("EVENT_STAT")) {
                    // Stat tick from the monitor thread: the live counters are read from the
                    // service rather than parsed from the message text.
                    ProxyVpnService service = activity.proxyService;
                    if (service != null) {
                        activity.txText.setText(Formatter.formatFileSize(MainActivity.instance, service.txBytes));
                        activity.rxText.setText(Formatter.formatFileSize(MainActivity.instance, activity.proxyService.rxBytes));
                        activity.bandwidthText.setText(Formatter.formatFileSize(MainActivity.instance,
                                activity.proxyService.txBytes + activity.proxyService.rxBytes));
                    }
                }
            }
        }
    };

    /**
     * Local binder that gives callers this service instance directly; it works only within the
     * same process.
     */
    public class VpnBinder extends Binder {
        public ProxyVpnService getService() {
            return ProxyVpnService.this;
        }
    }

    /**
     * Marker type with no methods; eventReceiver still needs the object stored in callback to be a
     * MainActivity.
     */
    public interface ServiceListener {
    }

    @Override
    public void onRevoke() {
        // Called when the user or the system takes the VPN away. stopAll tears everything down and
        // itself broadcasts EVENT_NOTCONNECTED.
        super.onRevoke();

        // stop VPN
        stopAll();
        connected = false;
    }


    /**
     * Only the CONNECT_STUNNEL mode creates these, through startSocks5Proxy. stopAll closes the
     * server socket, interrupts the thread and clears both fields.
     */
    public Thread socksThread;
    public SocksRunnable socksTask;

    public class SocksRunnable implements Runnable {
        public ProxyServer socksServer;
        public int localPort, remotePort;
        public String username, password;

        public SocksRunnable(int localPort, int remotePort, String username, String password) {

            this.localPort = localPort;
            this.remotePort = remotePort;
            this.username = username;
            this.password = password;
        }

        @Override
        public void run() {
            try {
                IdentAuthenticator authenticator = new IdentAuthenticator();
                InetRange filter = new InetRange();
                filter.add(".");
                authenticator.add(filter, null);

                socksServer = new ProxyServer(authenticator);
                // Joined as "user:pass"; with username "a" and password "b" it is "a:b".
                String authHeader = String.format("%s:%s", username, password);
                // These are static fields, so they apply class-wide; a later run overwrites them
                // for every instance. They are set before start() is called.
                ProxyServer.proxyHost = "127.0.0.1";
                ProxyServer.proxyPort = remotePort;
                ProxyServer.authHeader = new ProxyAuthHeader(authHeader);

                // start is called on this socks thread with port localPort and a backlog of 5.
                // startSocks5Proxy and stopAll stop it by closing socksServer.ss. Any exception is
                // only printed, with no event broadcast.
                socksServer.start(localPort, 5, null);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getExtras() != null) {
            connectTime = SystemClock.elapsedRealtime();
            startIntent = intent;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Polls every 50 ms, at most 100 times, so it waits up to about five seconds
                    // for callback. An interrupt ends the wait early, and the connect goes on
                    // either way; if callback is still null, the events that follow are dropped by
                    // eventReceiver.
                    Integer waitTime = 0;
                    try {
                        while (callback == null && waitTime < 100) {
                            Thread.sleep(50);
                            waitTime++;
                        }
                    }
                    catch (InterruptedException e) {
                    }

                    Bundle extras = startIntent.getExtras();
                    // A missing EVENT_KEY counts as DISCONNECT; any value other than CONNECT or
                    // DISCONNECT does nothing.
                    String eventKey = extras.getString("EVENT_KEY", "DISCONNECT");
                    if(eventKey.equals("CONNECT")) {
                        mode = (VpnSettings.Protocol) extras.getSerializable("mode");
                        // MODE_KEY selects one of the four start paths below and defaults to
                        // CONNECT_SSR. An unknown value starts nothing and builds no tunnel.
                        connectMode = extras.getString("MODE_KEY", "CONNECT_SSR");
                        country = startIntent.getStringExtra("country");
                        startIntent.getStringExtra("webservice");
                        appModeDesc = intent.getStringExtra("app_mode_desc");
                        appModeIndex = startIntent.getIntExtra("app_mode_index", 0);
                        appList = startIntent.getStringArrayListExtra("apps");

                        // A new server is picked when none is kept or when the requested country
                        // differs from ServerManager.currentGroup; otherwise the previous server
                        // is reused as is. country must be non-null here, or compareTo throws.
                        if(server == null) {
                            ServerManager.filterByGroup(country);
                            server = pickServer();
                            if(server == null) {
                                // An empty result ends the connect with EVENT_NOTCONNECTED before
                                // any process is started or any tunnel is built.
                                broadcastEvent("server list is empty", "EVENT_NOTCONNECTED");
                                return;
                            }
                        }
                        else if(country.compareTo(ServerManager.currentGroup) != 0) {
                            ServerManager.filterByGroup(country);
                            server = pickServer();
                            if(server == null) {
                                broadcastEvent("server list is empty", "EVENT_NOTCONNECTED");
                                return;
                            }
                        }

                        if (connectMode.equals("CONNECT_TJ")) {

                            serverAddr = server.ip;
                            serverPort = Integer.parseInt(server.port);
                            password = server.alternateIp;
                            startTrafficMonitor();

                            // Copy the cert file from raw into files dir
                            File myFile = new File(getFilesDir() + "/cacert.pem");
                            // The copy runs on every connect and overwrites the file. A failure is
                            // only printed, and the config below still names that path.
                            try (InputStream iStream = getResources().openRawResource(R.raw.cacert);
                                 FileOutputStream oStream = new FileOutputStream(myFile)) {
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = iStream.read(buffer)) > 0) {
                                    oStream.write(buffer, 0, length);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Placeholders are filled in order: local port 5080, server address,
                            // server port, password, verify true, the copied CA file path and
                            // enable_ipv6 false.
                            String config = String.format(Locale.ENGLISH, "{" +
                                            "\"local_addr\":\"127.0.0.1\"," +
                                            "\"local_port\":%d," +
                                            "\"remote_server_remark\":\"US\"," +
                                            "\"remote_addr\":\"%s\"," +
                                            "\"remote_port\":%d," +
                                            "\"password\":[\"%s\"]," +
                                            "\"log_level\":2," +
                                            "\"ssl\":{" +
                                            "\"verify\":%s," +
                                            "\"cert\":\"%s\"," +
                                            "\"cipher\":\"ECDHE-ECDSA-AES128-GCM-SHA256:ECDHE-RSA-AES128-GCM-SHA256:ECDHE-ECDSA-CHACHA20-POLY1305:ECDHE-RSA-CHACHA20-POLY1305:ECDHE-ECDSA-AES256-GCM-SHA384:ECDHE-RSA-AES256-GCM-SHA384:ECDHE-ECDSA-AES256-SHA:ECDHE-ECDSA-AES128-SHA:ECDHE-RSA-AES128-SHA:ECDHE-RSA-AES256-SHA:DHE-RSA-AES128-SHA:DHE-RSA-AES256-SHA:AES128-SHA:AES256-SHA:DES-CBC3-SHA\"," +
                                            "\"cipher_tls13\":\"TLS_AES_128_GCM_SHA256:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_256_GCM_SHA384\"," +
                                            "\"sni\":\"\"," +
                                            "\"alpn\":[\"h2\",\"http/1.1\"]" +
                                            "}," +
                                            "\"enable_ipv6\":%s" +
                                            "}",
                                    Socks5ProxyPort,
                                    serverAddr,
                                    serverPort,
                                    password,
                                    "true",
                                    getFilesDir() + "/cacert.pem",
                                    "false");
                            String jfile = getFilesDir() + "/jtunnel-vpn.conf";
                            writeConfig(new File(jfile), config);
                            // the config holds the server password, so only its path is logged
                            Log.d("VPNSERVICE", jfile);

                            // Only the config path is passed. The call runs on this connect thread
                            // before establishTunnel creates the tun.
                            JNIHelper.trojan(jfile);
                            Log.v("VPNSERVICE", "[+] j Has been Started.");

                            establishTunnel(ProxyVpnService.this);
                        }

                        else if (connectMode.equals("CONNECT_SS")) {
                            // CONNECT_SS: alternateIp holds Base64 text of a JSON object with
                            // server, server_port, method and password. For example, decoded text
                            // {"server":"h","server_port":8388,"method":"m","password":"p"} sets
                            // serverAddr to h and serverPort to 8388. Bad encoding or bad JSON
                            // ends the connect with EVENT_NOTCONNECTED.
                            JSONObject json = new JSONObject();
                            try {
                                String decoded = new String(Base64.decode(server.alternateIp.getBytes("UTF-8"), Base64.DEFAULT));
                                json = new JSONObject(decoded);

                                serverAddr = json.getString("server");
                                serverPort = json.getInt("server_port");
                                method = json.getString("method");
                                password = json.getString("password");
                            } catch (UnsupportedEncodingException | JSONException e) {
                                broadcastEvent("server list is empty", "EVENT_NOTCONNECTED");
                                return;
                            }

                            // The monitor starts only after the parse succeeds, so a failed parse
                            // leaves no monitor thread running.
                            startTrafficMonitor();
                            // ss-local config with local port 5080. The same address, port,
                            // password and method also feed the DNS tunnel written by
                            // startShadowSocksTunnel.
                            String config = String.format(Locale.ENGLISH, "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\":\"%s\", \"timeout\": 600}",
                                    serverAddr,
                                    serverPort,
                                    Socks5ProxyPort,
                                    password,
                                    method);
                            String vpnfile = getFilesDir() + "/ss-local-vpn.conf";
                            writeConfig(new File(vpnfile), config);

                            String[] vpncom = {getApplicationInfo().nativeLibraryDir + "/libss-local.so",
                                    "-u", "-b",
                                    "127.0.0.1", "-t",
                                    "600", "-c",
                                    vpnfile, "-f ",
                                    getFilesDir() + "/ss-local-vpn.pid"};

                            Log.d("VPNSERVICE", joinCommand(vpncom));
                            com.github.shadowsocks.System.exec(joinCommand(vpncom));
                            Log.v("VPNSERVICE", "[+] ShadowSocks Has been Started.");

                            // Start order: SOCKS5 backend, then the DNS tunnel on 7053, then pdnsd
                            // on 8053 forwarding to it, then the tun, whose DNS gateway is
                            // ProxyIp:8053.
                            startShadowSocksTunnel();
                            startPdnsd(ProxyVpnService.this);
                            establishTunnel(ProxyVpnService.this);
                        }

                        else if (connectMode.equals("CONNECT_SSR")) {
                            // CONNECT_SSR: every parameter comes straight from the server entry,
                            // and extra supplies both obfs_param and protocol_param.
                            serverAddr = server.ip;
                            serverPort = Integer.parseInt(server.port);
                            method = server.cipher;
                            password = server.password;
                            obfs = server.obfs;
                            obfsParam = server.extra;
                            protocol = server.ssrProtocol;
                            protocolParam = server.extra;
                            startTrafficMonitor();

                            // SSR client config with local port 5080. startShadowSocksRTunnel
                            // writes the same values with local port 7053 for DNS.
                            String config = String.format(Locale.ENGLISH, "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\":\"%s\", \"timeout\": 600, \"protocol\": \"%s\", \"obfs\": \"%s\", \"obfs_param\": \"%s\", \"protocol_param\": \"%s\"}",
                                    serverAddr,
                                    serverPort,
                                    Socks5ProxyPort,
                                    password,
                                    method,
                                    protocol,
                                    obfs,
                                    obfsParam,
                                    protocolParam);

                            String vpnfile = getFilesDir() + "/ssr-vpn.conf";
                            writeConfig(new File(vpnfile), config);

                            // libssr.so runs with this config and the pid file ssr-vpn.pid, which
                            // stopAll reads for the name ssr.
                            String[] vpncom = {getApplicationInfo().nativeLibraryDir + "/libssr.so",
                                    "-u",
                                    "-c",
                                    vpnfile,
                                    "-f",
                                    getFilesDir() + "/ssr-vpn.pid"};

                            Log.d("VPNSERVICE", joinCommand(vpncom));
                            com.github.shadowsocks.System.exec(joinCommand(vpncom));
                            Log.v("VPNSERVICE", "[+] SSR Has been Started.");

                            startShadowSocksRTunnel();
                            startPdnsd(ProxyVpnService.this);
                            establishTunnel(ProxyVpnService.this);

                        }

                        else if (connectMode.equals("CONNECT_STUNNEL")) {
                            // stunnel connects to the chosen server, as the other modes do.
                            serverAddr = server.ip;
                            serverPort = Integer.parseInt(server.port);
                            localUsername = extras.getString("LOCAL_USERNAME");
                            localPassword = extras.getString("LOCAL_PASSWORD");
                            startStunnel();
                            startPdnsdOverTcp();
                            startSocks5Proxy();
                            establishTunnel(ProxyVpnService.this);
                        }
                    }

                    else if (eventKey.equals("DISCONNECT")) {
                        // Stops the helpers and the tunnel but leaves the service running. server
                        // stays set, so the next connect to the same country reuses it.
                        stopAll();
                    }
                }
            }).start();
        }
        return START_STICKY;
    }

    private void startShadowSocksTunnel() {
        String config = String.format(Locale.ENGLISH, "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\":\"%s\", \"timeout\": 600}",
                serverAddr,
                serverPort,
                DNSTunnelPort,
                password,
                method);
        // A separate config file leaves ss-local's file unchanged. The pid goes to
        // ss-tunnel-vpn.pid, which stopAll reads for the name ss-tunnel.
        String vpnfile = getFilesDir() + "/ss-tunnel-vpn.conf";
        writeConfig(new File(vpnfile), config);

        String[] vpncom = {getApplicationInfo().nativeLibraryDir + "/libss-tunnel.so",
                "-u",
                "-t",
                "600",
                "-b",
                "127.0.0.1",
                "-l",
                String.valueOf(DNSTunnelPort),
                "-L",
                "8.8.8.8:53",
                "-c",
                vpnfile,
                "-f ",
                getFilesDir() + "/ss-tunnel-vpn.pid"};

        Log.d("VPNSERVICE", joinCommand(vpncom));
        com.github.shadowsocks.System.exec(joinCommand(vpncom));
        Log.v("VPNSERVICE", "[+] DNS Tunnel Has been Started.");
    }

    private void startShadowSocksRTunnel() {

        String config = String.format(Locale.ENGLISH, "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", \"method\":\"%s\", \"timeout\": 600, \"protocol\": \"%s\", \"obfs\": \"%s\", \"obfs_param\": \"%s\", \"protocol_param\": \"%s\"}",
                serverAddr,
                serverPort,
                DNSTunnelPort,
                password,
                method,
                protocol,
                obfs,
                obfsParam,
                protocolParam);
        String vpnfile = getFilesDir() + "/ssr-tunnel.conf";
        writeConfig(new File(vpnfile), config);

        String[] vpncom = {getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-c",
                vpnfile,
                "-f",
                getFilesDir() + "/ssr-tunnel-vpn.pid",
                "-L 208.67.222.222:53"};

        Log.d("VPNSERVICE", joinCommand(vpncom));
        com.github.shadowsocks.System.exec(joinCommand(vpncom));
        Log.v("VPNSERVICE", "[+] SSR Tunnel Has been Started.");
    }

    /**
     * Replaces any running SOCKS5 server. It closes the old server socket, interrupts the old
     * thread, then starts a fresh SocksRunnable on 5080 with upstream port 8093 and the local
     * credentials. Failures while stopping the old server are ignored.
     */
    private void startSocks5Proxy() {

        try {
            // kill it first if it's running
            if (socksThread != null && socksTask != null) {
                // shutdown and unbind the socks5 server
                ProxyServer socksServer = socksTask.socksServer;
                try {
                    if (socksServer.ss != null) socksServer.ss.close();
                } catch (IOException e) {
                    //ignore
                }
                socksThread.interrupt();
                socksThread = null;
            }
        } catch (Exception e) {
            // ignore
        }

        socksTask = new SocksRunnable(Socks5ProxyPort, HttpProxyPort, localUsername, localPassword);
        socksThread = new Thread(socksTask, "JSocks Thread");
        socksThread.start();
    }

    private void startStunnel() {
        String config = String.format(Locale.ENGLISH, "pid = %s\n" +
                "[proxy]\n" +
                "accept = 127.0.0.1:%d\n" +
                "connect = %s:%d\n" +
                "client = yes\n",
                getCacheDir() + "/stunnel-vpn.pid",
                HttpProxyPort,
                serverAddr,
                serverPort);

        String vpnfile = getFilesDir() + "/stunnel-vpn.conf";
        writeConfig(new File(vpnfile), config);

        // The command is one space-joined string: the binary followed by the config path.
        String vpncom = getApplicationInfo().nativeLibraryDir + "/libstunnel.so"
                + " " + getFilesDir() + "/stunnel-vpn.conf";
        com.github.shadowsocks.System.exec(vpncom);
        Log.v("VPNSERVICE", "[+] Stunnel Daemon has been Started.");
        Log.v("VPNSERVICE", vpncom);
    }

    // pdnsd for the stunnel mode: queries go over TCP to public resolvers
    private void startPdnsdOverTcp() {
        // Uses the same config and pid file names as startPdnsd, so stopAll finds either one under
        // the name pdnsd. The three upstreams are queried over TCP only, and answers are cached
        // for 15 minutes to 1 day.
        File file = new File(getFilesDir() + "/pdnsd-vpn.conf");
        writeConfig(file, String.format(Locale.ENGLISH, "global {\n" +
                " perm_cache = 2048;\n" +
                " cache_dir = \"%s\";\n" +
                " server_ip = 0.0.0.0;\n" +
                " server_port = %d;\n" +
                " query_method = tcp_only;\n" +
                " run_ipv4 = on;\n" +
                " min_ttl = 15m;\n" +
                " max_ttl = 1d;\n" +
                " timeout = 5;\n" +
                " daemon = on;\n" +
                " pid_file = \"%s\";\n" +
                "}\n" +
                "server {\n" +
                " label =\"opendns\";\n" +
                " ip = 208.67.222.222;\n" +
                " port = 5353;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "server {\n" +
                " label =\"adguard\";\n" +
                " ip = 176.103.130.130;\n" +
                " port = 5353;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "server {\n" +
                " label =\"special\";\n" +
                " ip = 208.67.220.220;\n" +
                " port = 443;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "rr {\n" +
                " name=localhost;\n" +
                " reverse=on;\n" +
                " a=127.0.0.1;\n" +
                " owner=localhost;\n" +
                " soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
                "}\n",
                getFilesDir(),
                DNSPort,
                getFilesDir() + "/pdnsd-vpn.pid"));

        String vpncom = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c "
                + getFilesDir() + "/pdnsd-vpn.conf";
        com.github.shadowsocks.System.exec(vpncom);
        Log.v("VPNSERVICE", vpncom);
        Log.v("VPNSERVICE", "[+] DNS Daemon Has been Started.");
    }

    public static void startPdnsd(ProxyVpnService service) {
        String dnsconfig = String.format(Locale.ENGLISH, "global {\n" +
                " perm_cache = 2048;\n" +
                " cache_dir = \"%s\";\n" +
                " server_ip = 0.0.0.0;\n" +
                " server_port = %d;\n" +
                " query_method = udp_tcp;\n" +
                " run_ipv4 = on;\n" +
                " min_ttl = 15m;\n" +
                " max_ttl = 1w;\n" +
                " timeout = 10;\n" +
                " daemon = on;\n" +
                " pid_file = \"%s\";\n" +
                "}\n" +
                "server {\n" +
                " label = \"local-server\";\n" +
                " ip = 127.0.0.1;\n" +
                " port = %d;\n" +
                " timeout = 3;\n" +
                "}\n" +
                "rr {\n" +
                " name=localhost;\n" +
                " reverse=on;\n" +
                " a=127.0.0.1;\n" +
                " owner=localhost;\n" +
                " soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
                "}\n",
                service.getFilesDir(),
                DNSPort,
                service.getFilesDir() + "/pdnsd-vpn.pid",
                DNSTunnelPort);

        String vpnfile = service.getFilesDir() + "/pdnsd-vpn.conf";
        service.writeConfig(new File(vpnfile), dnsconfig);

        String[] vpncom = {service.getApplicationInfo().nativeLibraryDir + "/libpdnsd.so",
                "-c",
                vpnfile};

        Log.d("VPNSERVICE", service.joinCommand(vpncom));
        com.github.shadowsocks.System.exec(service.joinCommand(vpncom));
        Log.v("VPNSERVICE", "[+] DNS Daemon has been Started.");
    }

    /**
     * Builds and starts the tun for the current mode. service.server and connectMode must already
     * be set, as onStartCommand does before calling it. App-filter errors and route errors are
     * caught separately, so one does not stop the other. It ends by broadcasting EVENT_SUCCESS, or
     * by reporting EVENT_ERROR and stopping everything.
     */
    public static void establishTunnel(ProxyVpnService service) {
        service.builder = service.new Builder();
        service.builder.setSession(service.getString(R.string.app_name))
                .setMtu(TUN2SOCKS_DEFAULT_MTU)
                .addAddress(ProxyIp, 24)
                .addDnsServer(DNS1)
                .addDnsServer(DNS2)
                .addDnsServer(DNS3);

        try {
            // Per-app rules need API 21 or later; older devices route every app. Allowed and
            // disallowed lists cannot be mixed on one builder, so mode 3 uses only disallowed
            // entries. An exception here, such as an unknown package name, is sent as EVENT_LOG,
            // which eventReceiver ignores, and the tunnel is built anyway.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                switch (service.appModeIndex) {
                    case 0:
                        // Excluding this app keeps its own traffic, including that of the helper
                        // processes it starts, off the tunnel.
                        service.builder.addDisallowedApplication(service.getPackageName());
                        break;
                    case 1:
                        service.builder.addAllowedApplication("org.telegram.messenger");
                        service.builder.addAllowedApplication("org.telegram.messenger.web");
                        service.builder.addAllowedApplication("org.thunderdog.challegram");
                        break;
                    // Only the listed apps are routed, so this app stays outside the tunnel
                    // without an explicit rule. A null appList throws here and lands in the catch
                    // below.
                    case 2:
                        for (String packageName : service.appList)
                            service.builder.addAllowedApplication(packageName);
                        break;
                    case 3:
                        service.builder.addDisallowedApplication(service.getPackageName());
                        for (String packageName : service.appList)
                            service.builder.addDisallowedApplication(packageName);
                        break;
                    default:
                        service.builder.addDisallowedApplication(service.getPackageName());
                        break;
                }
            }
        }
        catch (Exception e) {
            service.broadcastEvent(e.getMessage(), "EVENT_LOG");
        }

        // Each private_route entry becomes routes. The server's address (filterValue, or ip when
        // filterValue is empty) and the API host are carved out of them so that traffic to those
        // hosts goes outside the tunnel.
        String[] route = service.getResources().getStringArray(R.array.private_route);
        String blackListSrv;
        if(service.server.filterValue.isEmpty())
            blackListSrv = service.server.ip;
        else
            blackListSrv = service.server.filterValue;
        String blackListApi = ApiRequestTask.resolvedHost;
        try {
            for (String privateRoute : route) {
                SubnetUtils.SubnetInfo lanRangeInfo = new SubnetUtils(privateRoute).getInfo();

                String bestPrefix;
                // For each route only the first match is carved out, checked in the order server,
                // API host, then ProxyIp. Text containing ':' (IPv6) is skipped because
                // SubnetUtils handles only IPv4. With no match, the route is added whole.
                if (blackListSrv != null && !blackListSrv.isEmpty() && !blackListSrv.contains(":") && lanRangeInfo.isInRange(blackListSrv)) {
                    bestPrefix = blackListSrv + "/24";
                }
                else if (blackListApi != null && !blackListApi.isEmpty() && !blackListApi.contains(":") && lanRangeInfo.isInRange(blackListApi)) {
                    bestPrefix = blackListApi + "/24";
                }
                else if (lanRangeInfo.isInRange(ProxyIp)) {
                    bestPrefix = ProxyIp + "/24";
                }
                else
                {
                    String[] parts = privateRoute.split("/");
                    service.builder.addRoute(parts[0], Integer.valueOf(parts[1]));
                    continue;
                }

                if (bestPrefix != null && !bestPrefix.isEmpty()) {
                    // Exclude the /24 around the server or proxy address from the route range
                    SubnetUtils.SubnetInfo prefixInfo = new SubnetUtils(bestPrefix).getInfo();

                    // firstSet ends one address below prefixInfo.getNetworkAddress() and secondSet
                    // starts one address above prefixInfo.getBroadcastAddress(), so neither end of the
                    // /24 is included in the routes.
                    List<String> firstSet = AppUtils.rangeToCidrs(lanRangeInfo.getNetworkAddress(),
                            AppUtils.longToIp(AppUtils.ipToLong(prefixInfo.getNetworkAddress()) - 1L));

                    List<String> secondSet = AppUtils.rangeToCidrs(
                            AppUtils.longToIp(AppUtils.ipToLong(prefixInfo.getBroadcastAddress()) + 1L), lanRangeInfo.getBroadcastAddress());
                    // The two CIDR lists are merged and each block is added as its own route; the
                    // carved /24 gets no route.
                    firstSet.addAll(secondSet);
                    for(String cidr : firstSet)
                    {
                        String[] parts = cidr.split("/");
                        service.builder.addRoute(parts[0], Integer.valueOf(parts[1]));
                    }
                }
            }
        } catch (Exception e) {
            // Fall back to routing all subnets
            for(int firstOctet = 1; firstOctet <= 223; firstOctet++)
            {
                if(firstOctet == 26 || firstOctet == 127)
                    continue;
                String lanRangeA = String.format(Locale.US, "%d.0.0.0", firstOctet);
                String lanRange = lanRangeA + "/8";
                SubnetUtils.SubnetInfo lanRangeInfo = new SubnetUtils(lanRange).getInfo();
                if ((blackListSrv != null && !blackListSrv.isEmpty() && !blackListSrv.contains(":") && lanRangeInfo.isInRange(blackListSrv))
                        || (blackListApi != null && !blackListApi.isEmpty() && !blackListApi.contains(":") && lanRangeInfo.isInRange(blackListApi))
                        || lanRangeInfo.isInRange(LAN_IP_ADDRESS))
                {
                    for(int secondOctet = 0; secondOctet <= 255; secondOctet++)
                    {
                        String lanRangeB = String.format(Locale.US, "%d.%d.0.0", firstOctet, secondOctet);
                        lanRange = lanRangeB + "/16";
                        SubnetUtils.SubnetInfo subRangeInfo = new SubnetUtils(lanRange).getInfo();
                        // A /16 is added when it holds none of the addresses; an empty or IPv6
                        // blackListSrv or blackListApi is not tested, as in the test above.
                        if ((blackListSrv == null || blackListSrv.isEmpty() || blackListSrv.contains(":") || !subRangeInfo.isInRange(blackListSrv))
                                && (blackListApi == null || blackListApi.isEmpty() || blackListApi.contains(":") || !subRangeInfo.isInRange(blackListApi))
                                && !subRangeInfo.isInRange(LAN_IP_ADDRESS))
                        {
                            service.builder.addRoute(lanRangeB, 16);
                        }
                    }
                }
                else
                {
                    service.builder.addRoute(lanRangeA, 8);
                }
            }
        }

        // Create a new interface using the builder and save the parameters.
        try {
            // establish returns null when the app is not prepared for VPN use or has lost that
            // right, and the three caught exceptions become EVENT_ERROR. Either way, a null
            // tunInterface leads to stopAll and stopSelf below.
            service.tunInterface = service.builder.establish();
        } catch (IllegalArgumentException e) {
            service.broadcastEvent(e.getMessage(), "EVENT_ERROR");
            service.tunInterface = null;
        } catch (IllegalStateException e) {
            service.broadcastEvent(e.getMessage(), "EVENT_ERROR");
            service.tunInterface = null;
        } catch (SecurityException e) {
            service.broadcastEvent(e.getMessage(), "EVENT_ERROR");
            service.tunInterface = null;
        }

        if (service.tunInterface != null) {
            int mtu = TUN2SOCKS_DEFAULT_MTU;
            // fd is still owned by tunInterface here; only the CONNECT_TJ and pre-Lollipop paths
            // detach it.
            int fd = service.tunInterface.getFd();
            boolean ready = false;

            String sockPath = new File(service.getFilesDir().getPath(), "sock_file").getAbsolutePath();

            // There are three hand-off paths. CONNECT_TJ gives the detached descriptor to the
            // in-process Tun2socks library with no DNS gateway. API 21 and later start
            // libtun2socksr.so and pass the descriptor over a Unix socket. Older devices run the
            // in-process Tun2Socks on its own thread.
            if(service.connectMode.equals("CONNECT_TJ")) {
                Tun2socksStartOptions options = new Tun2socksStartOptions();
                options.setTunFd(service.tunInterface.detachFd());
                options.setSocks5Server("127.0.0.1:" + Socks5ProxyPort);
                options.setEnableIPv6(false);
                options.setMTU(1500L);
                Tun2socks.setLoglevel("error");
                options.setFakeIPRange("");
                Tun2socks.start(options);
                Log.d("Tun2socks", options.toString());
                ready = true;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                File sockFile = new File(sockPath);
                // A leftover socket file at this path would block the native process from binding
                // there, so it is removed first, with rm -rf when delete fails.
                if (sockFile.exists() && !sockFile.delete()) {
                    String rmCommand = "rm -rf " + sockFile.getAbsolutePath();
                    com.github.shadowsocks.System.exec(rmCommand);
                }

                String[] cmd = {service.getApplicationInfo().nativeLibraryDir + "/libtun2socksr.so"
                        , "--netif-ipaddr " + VpnIp
                        , "--netif-netmask " + VpnNetmask
                        , String.format(Locale.ROOT, "--socks-server-addr 127.0.0.1:%d", Socks5ProxyPort)
                        , String.format(Locale.ROOT, "--tunfd %d", fd)
                        , "--tunmtu " + mtu
                        , "--loglevel " + "5"
                        , String.format("--pid %s/tun2socksr-vpn.pid", service.getFilesDir().getPath())
                        , "--logger stdout"
                        , "--enable-udprelay"
                        , String.format("--sock-path %s", sockPath)
                        , String.format(Locale.ENGLISH, "--dnsgw %s:%d", ProxyIp, DNSPort)
                };

                Log.d("Tun2socks", service.joinCommand(cmd));
                com.github.shadowsocks.System.exec(service.joinCommand(cmd));

                FileDescriptor[] tunFds = Collections.singletonList(service.tunInterface.getFileDescriptor())
                        .toArray(new FileDescriptor[0]);
                // Address of the socket opened by the tun2socks process
                LocalSocketAddress localSocketAddress = new LocalSocketAddress(sockPath,
                        LocalSocketAddress.Namespace.FILESYSTEM);
                LocalSocket clientLocalSocket = new LocalSocket();
                boolean sent = false;
                // At most five tries, each after a 500 ms pause, so the native process gets about
                // 2.5 s to open its socket. A try succeeds only if connect, setting the descriptor
                // list and writing the single byte 42 all complete.
                for (int attempt = 0; attempt < 5; attempt++) {
                    try {
                        Thread.sleep(500);
                        // Connect to the tun2socks native process
                        clientLocalSocket.connect(localSocketAddress);
                        // Set the FileDescriptor[] to share
                        clientLocalSocket.setFileDescriptorsForSend(tunFds);
                        // Write something to trigger the ancillary data share
                        clientLocalSocket.getOutputStream().write(42);

                        sent = true;
                        break;
                    } catch (Exception e) {
                        // retry until the native process has opened the socket
                    }
                }
                try {
                    clientLocalSocket.close();
                } catch (IOException e) {
                    // the descriptor is sent or every try failed: the socket is done either way
                }

                // sent stays false only when every try failed; that case reports EVENT_ERROR and
                // stops everything.
                if(sent)
                    ready = true;

            }
            else {
                // Pre-Lollipop path: the static fields of Tun2Socks, including the detached
                // descriptor, are set before the runner thread starts.
                Tun2Socks tun2Socks = Tun2Socks.getInstance();
                Tun2Socks.tunFd = service.tunInterface.detachFd();
                Tun2Socks.tunMtu = TUN2SOCKS_DEFAULT_MTU;
                Tun2Socks.tunAddress = VpnIp;
                Tun2Socks.tunNetmask = VpnNetmask;
                Tun2Socks.socksAddress = "127.0.0.1:" + Socks5ProxyPort;
                Tun2Socks.dnsServer = ProxyIp + ":" + DNSPort;
                Tun2Socks.tunThread = new Thread(new Tun2SocksRunner(tun2Socks));
                Tun2Socks.tunThread.start();
                ready = true;
            }
            Log.v("VPNSERVICE", "[+] tun2socks Daemon has been Started.");

            // ready is false only in the API 21+ path when the descriptor could not be sent.
            // Success marks the service connected and lets eventReceiver show the connected
            // screen.
            if(ready) {
                service.connected = true;
                service.broadcastEvent("TUN2SOCKS ESTABLISHED", "EVENT_SUCCESS");
            }
            else {
                service.connected = false;
                service.broadcastEvent("Unable to send FD", "EVENT_ERROR");
                service.stopAll();
                service.stopSelf();
            }
        } else {
            service.stopAll();
            service.stopSelf();
        }
    }

    /**
     * Can be called with nothing running: each step catches its own failure or checks for null.
     * For each of the seven names it reads <name>-vpn.pid from the files directory, kills that pid
     * with Process.killProcess and kill -9, then deletes the file, using rm -rf if delete fails.
     */
    public void stopAll() {
        String proc[] = {"ss-local", "ss-tunnel", "pdnsd", "tun2socksr", "stunnel", "ssr", "ssr-tunnel"};
        for (String pname : proc) {
            try {
                File pidFile = new File(getFilesDir().getPath() + "/" + pname + "-vpn.pid");
                BufferedReader reader = new BufferedReader(new FileReader(pidFile));
                Integer pid;
                try {
                    pid = Integer.valueOf(reader.readLine());
                } finally {
                    reader.close();
                }
                android.os.Process.killProcess(pid);
                com.github.shadowsocks.System.exec("kill -9 " + pid.toString());
                if (!pidFile.delete()) {
                    String rmCommand = "rm -rf " + pidFile.getAbsolutePath();
                    com.github.shadowsocks.System.exec(rmCommand);
                }
            } catch (Exception e) {
                // no readable pid file, the process is killed by name below
            } finally {
                // Runs even when the pid file was missing or unreadable, so each helper is also
                // stopped by name.
                com.github.shadowsocks.System.exec("pkill -9 " + pname);
            }
        }

        try{
            // Called in every mode, not only after CONNECT_TJ.
            JNIHelper.stop();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Tun2socks.stop runs only for CONNECT_TJ, the only mode that starts it. A null
        // connectMode (stopAll before any connect) skips it.
        if (connectMode != null && connectMode.equals("CONNECT_TJ")) {
            try{
                Tun2socks.stop();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Matches the pre-Lollipop hand-off path in establishTunnel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                Tun2Socks.getInstance().stopTunnel();
            } catch (Exception e) {
            }
        }

        try {
            if (socksThread != null && socksTask != null) {
                // shutdown and unbind the socks5 server
                ProxyServer socksServer = socksTask.socksServer;
                try {
                    if (socksServer.ss != null) socksServer.ss.close();
                } catch (IOException e) {
                    //ignore
                }
                socksThread.interrupt();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            socksThread = null;
            socksTask = null;
        }

        // the next connect starts a new traffic monitor
        if (monitorThread != null)
            monitorThread.interrupt();
        monitorThread = null;

        // Closing tunInterface releases this process's handle to the tun; a descriptor detached in
        // establishTunnel is not closed by this.
        try {
            if (tunInterface != null)
                tunInterface.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        tunInterface = null;

        connected = false;
        // Every stopAll ends with this broadcast, including the calls from DISCONNECT, onRevoke
        // and a failed establishTunnel.
        broadcastEvent("", "EVENT_NOTCONNECTED");

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action; other callers get the local binder.
        String action = (intent != null ? intent.getAction() : null);
        if(SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any start command is handled, so connect events reach the receiver
        // from the first one.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("EVENT_NOTIFY"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        super.onDestroy();
    }

    /**
     * Appends each part followed by a space, leaving a trailing space: {"a","-c","f"} gives "a -c
     * f ". Parts that already contain spaces, such as "--tunmtu 1500", pass through unchanged.
     */
    public final String joinCommand(String[] command) {
        StringBuilder result = new StringBuilder();
        for (String com : command) {
            result.append(com).append(" ");
        }
        return result.toString();
    }

    /**
     * Measures device-wide traffic, not only the tunnel's: TrafficStats totals are read once as a
     * baseline, then every second the differences go to txBytes and rxBytes along with an
     * EVENT_STAT broadcast. Example: a baseline of 1000 sent bytes and a later total of 1500 gives
     * txBytes 500. The loop ends only on interrupt, which stopAll sends.
     */
    public final void startTrafficMonitor() {

        if (statsEnabled) {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean running = true;
                    Long tx = TrafficStats.getTotalTxBytes();
                    Long rx = TrafficStats.getTotalRxBytes();
                    while (running) {
                        try {
                            Thread.sleep(1000);
                            txBytes = TrafficStats.getTotalTxBytes() - tx;
                            rxBytes = TrafficStats.getTotalRxBytes() - rx;
                            broadcastEvent(String.format("stat: %s-%s", txBytes, rxBytes), "EVENT_STAT");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            running = false;
                        }
                    }
                }
            });
            monitorThread.start();
        }
    }

    /**
     * The message goes in "str" and the event name in "str2". Delivery stays inside this app and
     * reaches eventReceiver only while it is registered.
     */
    public final void broadcastEvent(String message, String event) {
        Intent intent = new Intent("EVENT_NOTIFY");
        intent.putExtra("str", message);
        intent.putExtra("str2", event);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Both branches make the same getRandomServer(true) call; country only changes the log text. A
     * server is returned only when AppUtils.isReachable accepts its port and ip. Otherwise the
     * method calls itself for another server, and it returns null once getRandomServer yields
     * none. It runs on the connect thread because it resolves host names.
     */
    public final ServerEntry pickServer() {
        ServerEntry result;
        if (country.equals("sm")) {
            LOG.writeLog(Log.INFO, "SSR", "pick a server randomly");
            result = ServerManager.getRandomServer(true);
        } else {
            LOG.writeLog(Log.INFO, "SSR", "pick a server randomly from '%s' group", country);
            result = ServerManager.getRandomServer(true);
        }
        if (result != null) {
            LOG.writeLog(Log.VERBOSE, "SSR", "serverStr: %s", result.rawLine);
            LOG.writeLog(Log.VERBOSE, "SSR", "ServerInfo: %s", result.toString());
        } else {
            LOG.writeLog(Log.ERROR, "SSR", "no more active server is available");
            return null;
        }
        if (AppUtils.isReachable(Integer.parseInt(result.port), result.ip)) {
            // Cleared first, so a failed lookup leaves it blank and establishTunnel falls back to
            // ip. A successful lookup stores the numeric address that establishTunnel keeps out of
            // the tunnel routes.
            result.filterValue = "";
            try {
                result.filterValue = InetAddress.getByName(result.ip).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            LOG.writeLog(Log.INFO, "SSR", "selected server: %s", result.getName());
            return result;
        } else {
            LOG.writeLog(Log.INFO, "SSR", "%s is offline, trying another server..", result);
            return pickServer();
        }
    }

    /**
     * Overwrites the file with content plus a line break. If the file cannot be opened, the error
     * is only printed, and callers still start their process with whatever file is there.
     */
    public final void writeConfig(File file, String content) {
        try {
            PrintWriter out = new PrintWriter(file);
            out.println(content);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * PRIVATE VPN SETTINGS
     */

    private static final String VpnIp = "26.26.26.2";
    private static final String VpnNetmask = "255.255.255.0";
    private static final String ProxyIp = "26.26.26.1";
    /**
     * Only the fallback route builder keeps the /16 around this address off the tunnel.
     */
    private static final String LAN_IP_ADDRESS = "192.168.1.1";
    /**
     * Local port plan: pdnsd listens on 8053, the DNS tunnels on 7053, each mode's SOCKS5 backend
     * on 5080, and stunnel's local end on 8093.
     */
    private static final int DNSPort = 8053;
    private static final int DNSTunnelPort = 7053;
    private static final int Socks5ProxyPort = 5080;
    private static final int HttpProxyPort = 8093;
    /**
     * Per-connect server parameters, set by onStartCommand for the chosen mode and read by the
     * config writers. They keep their values after a stop.
     */
    public String serverAddr = "";
    public String method = "";
    public String localUsername = "";
    public String localPassword = "";
    public String password = "";
    public String protocol = "";
    public String protocolParam = "";
    public String obfs = "";
    public String obfsParam = "";
    private static final String DNS1 = "8.8.8.8";
    private static final String DNS2 = "8.8.4.4";
    private static final String DNS3 = "1.1.1.1";
    /**
     * MTU for the builder, the native tun2socks process and the pre-Lollipop runner; the
     * CONNECT_TJ path sets 1500 directly.
     */
    private static final int TUN2SOCKS_DEFAULT_MTU = 1500;
}
