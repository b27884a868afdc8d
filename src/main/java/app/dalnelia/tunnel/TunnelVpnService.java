/*
 * The VpnService counterpart of the NAT service. It keeps the same start flow, binder access and
 * status fields. onBind returns the platform's VPN binder when called with the VPN service
 * interface action, and the local binder otherwise. When the system revokes the VPN, it broadcasts
 * that the tunnel is stopping and opens MainActivity with a STOP_TUNNEL request. onDestroy stops
 * the tunnel only while the reporter says zebedee is running.
 */
package app.dalnelia.tunnel;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import app.dalnelia.MainActivity;

import app.vpn.tunnel.TunnelManager;
import app.tunnel.TunnelBroadcaster;
import app.tunnel.ZebedeeReporter;
import app.speedtest.ui.Logger;

public class TunnelVpnService extends VpnService {

    public final IBinder binder = new VpnBinder();
    public TunnelManager tunnelManager = new TunnelManager(this, this);

    public Logger logger = Logger.getInstance();

    public String appModeDesc;

    public long txBytes;
    public long rxBytes;
    public long startedAt;
    public boolean running;
    public String expireDate;
    public String serverName;
    public String remainedTime;

    public class VpnBinder extends Binder {
        public TunnelVpnService getService() {
            return TunnelVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // The action is null-checked because a local bind may send an intent without one.
        if (action != null && action.equals(VpnService.SERVICE_INTERFACE)) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public void onCreate() {
        running = false;

        tunnelManager.reporter = new ZebedeeReporter();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        startedAt = SystemClock.elapsedRealtime();

        tunnelManager.start(intent);
        return Service.START_NOT_STICKY;
    }

    public VpnService.Builder createBuilder() {
        // Returns a builder tied to this service; callers configure and establish the interface
        // from it.
        return new VpnService.Builder();
    }

    @Override
    public void onRevoke() {
        logger.writeLog(Log.DEBUG, "20speed", "vpn connection is revoked", this);
        // The broadcast names the service held statically by TunnelManager, not necessarily this
        // instance.
        TunnelBroadcaster.sendTunnelStopping(TunnelManager.currentService);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Required when starting an activity from a service context, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The activity receives the stop request as plain-text shared content in EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, "STOP_TUNNEL");
        intent.setType("text/plain");
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // The tunnel is stopped only while its zebedee process still runs.
        if (ZebedeeReporter.isZebedeeRunning()) {
            tunnelManager.stopTunnel();
        }
    }

}
