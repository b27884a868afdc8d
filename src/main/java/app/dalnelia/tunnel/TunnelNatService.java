/*
 * A service that records when it was started and hands each start intent to a TunnelManager. Local
 * clients bind to reach this instance through LocalBinder and read its public counters and status
 * fields directly. It is started not sticky, so it is not restarted after being killed.
 */
package app.dalnelia.tunnel;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import app.vpn.tunnel.TunnelManager;
import app.tunnel.ZebedeeReporter;

public class TunnelNatService extends Service {

    public final IBinder binder = new LocalBinder();
    /**
     * The service is passed twice, presumably once as context and once as owner.
     */
    public TunnelManager tunnelManager = new TunnelManager(this, this);

    public long txBytes;
    public long rxBytes;
    public long startedAt;
    public boolean running;
    public String expireDate;
    public String serverName;
    public String remainedTime;

    public class LocalBinder extends Binder {
        public TunnelNatService getService() {
            return TunnelNatService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        running = false;
        // The reporter is set in onCreate, which runs before any onStartCommand.
        tunnelManager.reporter = new ZebedeeReporter();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        running = true;
        // Each start command resets the start time to the current elapsedRealtime.
        startedAt = SystemClock.elapsedRealtime();
        tunnelManager.start(intent);

        return Service.START_NOT_STICKY;
    }

}
