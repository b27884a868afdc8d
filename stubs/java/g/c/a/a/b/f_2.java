// Stand-in for the SOCKS server library's server (obfuscated g.c.a.a.b.f_2, served by no registry
// here), as CONNECT_STUNNEL uses it: g(port, backlog, addr) serves SOCKS5 on port (on loopback
// when addr is null) until h is closed, and reaches each target through the HTTP proxy at the
// static v:w. A first chunk that is a plain HTTP request is rewritten for the proxy
// (u.rewriteForProxy); anything else goes through a CONNECT request (u.buildConnectRequest).
package g.c.a.a.b;

import android.util.Log;

import app.vpn.core.ProxyAuthHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static com.github.shadowsocks.System.relay;
import static com.github.shadowsocks.System.socksReply;
import static com.github.shadowsocks.System.socksRequest;

public class f_2 {
    public static String v;
    public static int w;
    public static ProxyAuthHeader u;
    public ServerSocket h;
    final g.c.a.a.c.b config;

    public f_2(g.c.a.a.c.b config) {
        this.config = config;
    }

    public void g(int port, int backlog, InetAddress addr) throws IOException {
        h = new ServerSocket(port, backlog, addr != null ? addr : InetAddress.getLoopbackAddress());
        while (!h.isClosed()) {
            Socket client = h.accept();
            String from = client.getInetAddress().getHostAddress();
            if ((config.allowed != null && !config.allowed.matches(from))
                    || (config.denied != null && config.denied.matches(from))) {
                client.close();
                continue;
            }
            new Thread(() -> serve(client)).start();
        }
    }

    void serve(Socket client) {
        try (Socket proxy = new Socket(v, w)) {
            Object[] target = socksRequest(client);
            socksReply(client, true);
            byte[] first = new byte[16384];
            int n = Math.max(client.getInputStream().read(first), 0);
            OutputStream out = proxy.getOutputStream();
            ProxyAuthHeader auth = u;
            if (auth.rewriteForProxy(new String(first, 0, n, StandardCharsets.ISO_8859_1))) {
                out.write(auth.rawRequest.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.write(auth.buildConnectRequest((String) target[0], (Integer) target[1])
                        .getBytes(StandardCharsets.ISO_8859_1));
                String status = readHead(proxy.getInputStream());
                if (!status.matches("HTTP/1\\.[01] 2\\d\\d.*")) throw new IOException("proxy: " + status);
                out.write(first, 0, n);
            }
            relay(client, proxy);
        } catch (IOException e) {
            Log.w("socks", "request failed: " + e);
            try { client.close(); } catch (IOException ignored) { }
        }
    }

    /** Reads the proxy's reply head up to the blank line; returns its status line. */
    static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0) head.append((char) b);
        return head.toString().split("\r\n", 2)[0];
    }
}
