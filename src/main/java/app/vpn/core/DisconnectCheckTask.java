package app.vpn.core;

import app.dalnelia.App;
import app.dalnelia.MainActivity;

import app.tunnel.DefaultTunnelConfig;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

/**
 * Sends "disconnected" only when goStatus is DOWN.
 */
public class DisconnectCheckTask implements Runnable {
    public final MainActivity.StateWatcher listener;

    public DisconnectCheckTask(MainActivity.StateWatcher listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Tunnel.State goStatus;
        Backend backend;
        DefaultTunnelConfig tunnel;
        try {
            backend = App.backend;
            tunnel = this.listener.activity.goTunnel;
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
        // A failed lookup yields null and sends nothing, as does any status other than DOWN.
        if (goStatus == Tunnel.State.DOWN) {
            MainActivity.sendStatus(this.listener.activity, "disconnected");
        }
    }
}
