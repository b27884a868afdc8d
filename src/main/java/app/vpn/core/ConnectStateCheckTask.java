/*
 * Asks the WireGuard backend for the state of the activity's goTunnel and reports the result back
 * to the activity. When the state is UP it logs this and passes "connected" to onGoStatus; any
 * other result passes "failed". Errors while reading the backend, the tunnel or its state are
 * caught and count as not UP.
 */
package app.vpn.core;

import android.util.Log;

import app.dalnelia.App;
import app.dalnelia.MainActivity;

import app.tunnel.DefaultTunnelConfig;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

public class ConnectStateCheckTask implements Runnable {
    public final MainActivity activity;

    public ConnectStateCheckTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Tunnel.State goStatus;
        Backend backend;
        DefaultTunnelConfig tunnel;
        try {
            backend = App.backend;
            tunnel = this.activity.goTunnel;
        } catch (Exception e) {
            backend = null;
            tunnel = null;
        }
        GoBackend goBackend = (GoBackend) backend;
        // With a null backend the getState call throws here; the exception is caught, goStatus
        // stays null and the failed report is sent.
        try {
            goStatus = goBackend.getState(tunnel);
        } catch (Exception e) {
            goStatus = null;
        }
        if (goStatus == Tunnel.State.UP) {
            this.activity.logger.writeLog(Log.ERROR, "TunnelApp", "g is connected");
            this.activity.onGoStatus("connected");
        }
        else {
            this.activity.logger.writeLog(Log.ERROR, "TunnelApp", "g is Faild");
            this.activity.onGoStatus("failed");

        }
    }
}
