/*
 * Stand-in for the openconnect protocol engine (the native libopenconnect that App loads, driven by
 * app.openconnect.core.OpenVpnService). It speaks no AnyConnect: connect() opens a TCP connection to
 * the server's address and port (a server that does not answer fails the connect) and sends two
 * lines, "USER <name>" and "PASS <password>"; runTunnel() then carries the interface's packets over
 * that connection, each as a 2-byte length and the packet, until either side closes. The interface
 * settings a real server pushes are fixed here: a private address, and the server itself as DNS
 * server.
 */
package openconnect;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class OpenConnectEngine {
    public static class Stats {
        public long txBytes;
        public long rxBytes;
    }

    public String address = "192.168.255.2";
    public int prefixLength = 24;
    public int mtu = 1400;
    public String dns;
    public volatile Socket socket;
    public DataOutputStream out;
    public volatile long txBytes, rxBytes;

    public void connect(String host, int port, String user, String password) throws IOException {
        Socket s = new Socket();
        socket = s;
        s.connect(new InetSocketAddress(host, port), 10000);
        dns = s.getInetAddress().getHostAddress();
        out = new DataOutputStream(s.getOutputStream());
        byte[] hello = ("USER " + user + "\nPASS " + password + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            out.write(hello);
            txBytes += hello.length;
        }
    }

    // Blocks until the connection ends.
    public void runTunnel(final FileDescriptor tun) {
        Thread up = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] packet = new byte[mtu];
                // The streams on tun are not closed: the descriptor belongs to the caller.
                FileInputStream in = new FileInputStream(tun);
                try {
                    int n;
                    while ((n = in.read(packet)) >= 0) {
                        synchronized (OpenConnectEngine.this) {
                            out.writeShort(n);
                            out.write(packet, 0, n);
                            txBytes += 2 + n;
                        }
                    }
                } catch (IOException e) {
                }
            }
        }, "openconnect-up");
        up.setDaemon(true);
        up.start();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            FileOutputStream tunOut = new FileOutputStream(tun);
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                rxBytes += 2 + packet.length;
                tunOut.write(packet);
            }
        } catch (IOException e) {
        }
        disconnect();
    }

    public void disconnect() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public Stats getStats() {
        Stats stats = new Stats();
        stats.txBytes = txBytes;
        stats.rxBytes = rxBytes;
        return stats;
    }
}
