/*
 * Runs one VPN session per start command. onStartCommand stores the intent's extras and starts an
 * "openconnect" thread, which picks a server, connects the engine, establishes the interface and
 * blocks in runTunnel. State levels go through setState to the main thread, where connectionState
 * changes and the bound helper is told. While connected, a one-second tick pushes stats and a
 * keep-alive receiver pings the engine's DNS server. stopVPN sets stopping and disconnects the
 * engine, which ends the thread and triggers its teardown.
 */
package app.openconnect.core;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import app.network.KeepAliveListener;
import app.network.KeepAliveReceiver;
import app.network.QuitLooperTask;
import app.network.StatusLog;
import app.network.StatusLogTask;
import app.network.openconnect.OpenVpnHelper;
import app.speedtest.ui.Logger;
import app.vpn.core.ServerEntry;
import app.vpn.core.ServerManager;
import app.vpn.tunnel.TunnelManager;

import java.io.IOException;
import java.util.ArrayList;

import openconnect.OpenConnectEngine;

// The Cisco (openconnect) mode: connects to a server of the requested country through the
// openconnect engine, builds the VPN interface and reports its state to the bound OpenVpnHelper.
public class OpenVpnService extends VpnService {
    // MainActivity reads 5 as connected and 6 as disconnected; 7 is a connect that failed, which it
    // handles like 6 but never skips as a repeat. Any other level is still connecting.
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;
    public static final int STATE_FAILED = 7;

    public Logger logger = Logger.getInstance();
    public final IBinder binder = new LocalBinder();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final StatusLog statusLog = new StatusLog();

    /**
     * Changes only inside setState's main-thread runnable, so it lags the connection thread by one
     * post.
     */
    public int connectionState = STATE_DISCONNECTED;
    public long startTime;
    public String serverName;
    public String appModeDesc;
    public ServerEntry server;
    /**
     * The context of the helper that bound most recently; OpenVpnHelper.update acts only while its
     * own context matches this one.
     */
    public Context activityContext;
    public int activityCount;
    public OpenVpnHelper helper;

    public String username, password, country, webService;
    public int appModeIndex;
    public ArrayList<String> apps;
    public OpenConnectEngine engine;
    public ParcelFileDescriptor tunInterface;
    public KeepAliveReceiver keepAlive;
    /**
     * Set by stopVPN and read by the connection thread, hence volatile.
     */
    public volatile boolean stopping;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // System binds carry VpnService.SERVICE_INTERFACE; any other bind gets the local binder.
        if (VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no extras to connect with, so nothing starts.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        username = intent.getStringExtra("app.openconnect.USERNAME");
        password = intent.getStringExtra("app.openconnect.PASSWORD");
        country = intent.getStringExtra("country");
        webService = intent.getStringExtra("webservice");
        appModeDesc = intent.getStringExtra("app_mode_desc");
        appModeIndex = intent.getIntExtra("app_mode_index", 0);
        apps = intent.getStringArrayListExtra("apps");
        stopping = false;
        engine = new OpenConnectEngine();
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(engine);
            }
        }, "openconnect").start();
        return START_NOT_STICKY;
    }

    /**
     * Runs on the connection thread from start to teardown, and every exception is only logged.
     * The final level is DISCONNECTED after a connect that succeeded or a requested stop, and
     * FAILED otherwise. For example, no server gives 7, and stopVPN during engine.connect gives 6.
     */
    public void connect(OpenConnectEngine engine) {
        boolean connected = false;
        setState(STATE_CONNECTING);
        try {
            // filterByGroup narrows ServerManager to the country before the pick. A null pick
            // becomes an IOException and so ends in FAILED.
            ServerManager.filterByGroup(country);
            server = ServerManager.getRandomServer(true);
            if (server == null) {
                throw new IOException("no server is available");
            }
            serverName = server.getName();
            log(Log.INFO, "connecting to " + serverName);
            engine.connect(server.ip, Integer.parseInt(server.port), username, password);
            // Catches a stop that arrived while engine.connect was blocking, before the interface
            // is built.
            if (stopping) {
                throw new IOException("stopped");
            }
            tunInterface = establishInterface(engine);
            if (tunInterface == null) {
                throw new IOException("the VPN interface could not be established");
            }
            startTime = SystemClock.elapsedRealtime();
            connected = true;
            setState(STATE_CONNECTED);
            // Posted after setState's runnable on the same looper, so startKeepAlive already sees
            // connectionState as CONNECTED.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startKeepAlive();
                }
            });
            engine.runTunnel(tunInterface.getFileDescriptor());
            log(Log.INFO, "disconnected from " + serverName);
        } catch (Exception e) {
            log(Log.ERROR, "connection failed: " + e);
        }
        // Reached on every path out of the try, whether the session ended normally or failed.
        engine.disconnect();
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (IOException e) {
            }
            tunInterface = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopKeepAlive();
            }
        });
        setState(connected || stopping ? STATE_DISCONNECTED : STATE_FAILED);
    }

    public ParcelFileDescriptor establishInterface(OpenConnectEngine engine) {
        Builder builder = new Builder();
        builder.setSession(serverName)
                .setMtu(engine.mtu)
                .addAddress(engine.address, engine.prefixLength)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(engine.dns);
        try {
            // The same app modes as the other VPN services; this app stays out so the engine's own
            // connection does not loop into the tunnel.
            TunnelManager.addAppRules(builder, appModeIndex, apps, getPackageName());
        } catch (Exception e) {
            // A failed app rule is only logged; the interface is still established with the rules
            // added before the failure.
            log(Log.WARN, "app rules failed: " + e);
        }
        return builder.establish();
    }

    // The state changes on the main thread together with its update, so the helper sees every
    // level in order.
    public void setState(final int state) {
        log(Log.DEBUG, "state " + state);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (OpenVpnService.this) {
                    connectionState = state;
                }
                updateHelper();
                if (state == STATE_CONNECTED) {
                    // statsTick ends itself at its first run after the level leaves CONNECTED.
                    mainHandler.postDelayed(statsTick, 1000);
                }
            }
        });
    }

    // Traffic reaches the helper with the updates, once a second while connected.
    public final Runnable statsTick = new Runnable() {
        @Override
        public void run() {
            if (connectionState == STATE_CONNECTED) {
                updateHelper();
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    public void updateHelper() {
        // Copied to a local, so the null check and the call use the same helper.
        OpenVpnHelper currentHelper = helper;
        if (currentHelper != null) {
            currentHelper.update();
        }
    }

    public OpenConnectEngine.Stats getStats() {
        OpenConnectEngine currentEngine = engine;
        return currentEngine == null ? null : currentEngine.getStats();
    }

    public void log(int priority, String message) {
        // Each message goes to the shared Logger at once, and to statusLog through a StatusLogTask
        // posted to the main thread.
        logger.writeLog(priority, "openconnect", "%s", message);
        mainHandler.post(new StatusLogTask(this, priority, message));
    }

    public void startKeepAlive() {
        // If the level changed before this post ran, no receiver is set up.
        if (connectionState != STATE_CONNECTED) {
            return;
        }
        // The interval is stored as text and defaults to 60 when unset. A non-numeric value throws
        // here, on the main thread.
        int interval = Integer.parseInt(getSharedPreferences("20speed", Context.MODE_PRIVATE)
                .getString("ping_rate", "60"));
        keepAlive = new KeepAliveReceiver(interval, engine.dns, new KeepAliveListener() {
            @Override
            public void update() {
                updateHelper();
            }
        });
        IntentFilter filter = new IntentFilter("app.openconnect.KEEPALIVE_ALARM");
        // From TIRAMISU on, a runtime receiver must declare whether it is exported; this one takes
        // only the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(keepAlive, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(keepAlive, filter);
        }
        keepAlive.start(this);
    }

    public void stopKeepAlive() {
        // The field is cleared before teardown, so a second call, such as from onDestroy after
        // connect's own post, returns at once.
        KeepAliveReceiver receiver = keepAlive;
        if (receiver == null) {
            return;
        }
        keepAlive = null;
        // Clearing keepAliveRunning stops a KeepAliveTask already in flight from rescheduling.
        // cancel removes an alarm that is already set, and QuitLooperTask goes to the receiver's
        // worker handler.
        receiver.keepAliveRunning = false;
        if (receiver.pendingIntent != null) {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(receiver.pendingIntent);
        }
        if (receiver.workerHandler != null) {
            receiver.workerHandler.post(new QuitLooperTask(receiver));
        }
        unregisterReceiver(receiver);
    }

    // Ends the connection; the connection thread then reports STATE_DISCONNECTED.
    public void stopVPN() {
        // Set before the disconnect, so the connection thread reports DISCONNECTED rather than
        // FAILED once the engine returns.
        stopping = true;
        OpenConnectEngine currentEngine = engine;
        if (currentEngine != null) {
            currentEngine.disconnect();
        }
    }

    @Override
    public void onRevoke() {
        stopVPN();
    }

    @Override
    public void onDestroy() {
        stopVPN();
        stopKeepAlive();
        super.onDestroy();
    }
}
