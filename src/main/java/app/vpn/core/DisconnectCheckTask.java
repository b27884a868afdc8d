/*
 * Reads the backend state of the goTunnel held by the watcher's activity. It sends a
 * "disconnected" status through MainActivity.sendStatus only when the tunnel reports DOWN; any
 * other state sends nothing.
 */
package app.vpn.core;

import app.dalnelia.App;
import app.dalnelia.MainActivity;

import app.tunnel.DefaultTunnelConfig;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

public class DisconnectCheckTask implements Runnable {
    public final MainActivity.StateWatcher watcher;

    public DisconnectCheckTask(MainActivity.StateWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        Tunnel.State goStatus;
        Backend backend;
        DefaultTunnelConfig tunnel;
        try {
            backend = App.backend;
            tunnel = this.watcher.activity.goTunnel;
        } catch (Exception e) {
            backend = null;
            tunnel = null;
        }
        GoBackend goBackend = (GoBackend) backend;
        try {
            goStatus = goBackend.getState(tunnel);
        } catch (Exception e) {
            goStatus = null;
        }
        // A null state from a caught error does not equal DOWN, so a failed read sends no
        // disconnect, unlike ConnectStateCheckTask, which reports failure.
        if (goStatus == Tunnel.State.DOWN) {
            MainActivity.sendStatus(this.watcher.activity, "disconnected");
        }
    }
}
