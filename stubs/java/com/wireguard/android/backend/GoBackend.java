// Stand-in for the WireGuard tunnel library's GoBackend (userspace WireGuard in Go, served by no
// registry here). It keeps one running tunnel and its state and tells the tunnel of each change.
// It changes nothing on this machine's network: instead of a VPN interface, an UP tunnel sends a
// small datagram to its peer's Endpoint once a second and counts what it sends and receives.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class GoBackend implements Backend {
    /**
     * Public for the tests; the library keeps the running tunnel private.
     */
    public Tunnel currentTunnel;
    private DatagramSocket socket;
    private volatile long rx;
    private volatile long tx;

    /**
     * Loads nothing, whereas the library's constructor loads the native wireguard-go library.
     */
    public GoBackend(Context context) {
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return tunnel != null && tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        return tunnel != null && tunnel == currentTunnel ? new Statistics(rx, tx) : new Statistics(0, 0);
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config)
            throws Exception {
        if (state == Tunnel.State.UP) {
            if (currentTunnel != null)
                setState(currentTunnel, Tunnel.State.DOWN, null);
            rx = tx = 0;
            if (config.endpoint != null) {
                socket = new DatagramSocket();
                socket.connect(new InetSocketAddress(config.endpoint.getHostString(),
                        config.endpoint.getPort()));
                socket.setSoTimeout(1000);
                final DatagramSocket s = socket;
                Thread worker = new Thread(() -> count(s), "GoBackend");
                worker.setDaemon(true);
                worker.start();
            }
            currentTunnel = tunnel;
        } else if (tunnel == currentTunnel) {
            if (socket != null)
                socket.close();
            socket = null;
            currentTunnel = null;
        } else {
            return getState(tunnel);
        }
        tunnel.onStateChange(state);
        return state;
    }

    private void count(DatagramSocket s) {
        byte[] ping = new byte[32];
        DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
        while (!s.isClosed()) {
            try {
                s.send(new DatagramPacket(ping, ping.length));
                tx += ping.length;
                s.receive(in);
                rx += in.getLength();
            } catch (IOException e) {
                // no answer this second, or the tunnel went down
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
