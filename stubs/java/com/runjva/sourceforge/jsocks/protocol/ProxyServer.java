// Stand-in for jsocks' SOCKS server (served by no registry here), as CONNECT_STUNNEL uses it:
// start(port, backlog, addr) serves SOCKS5 on port (on loopback when addr is null) until ss is
// closed, and reaches each target through the HTTP proxy at the static proxyHost:proxyPort. A
// first chunk that is a plain HTTP request is rewritten for the proxy
// (authHeader.rewriteForProxy); anything else goes through a CONNECT request
// (authHeader.buildConnectRequest).
package com.runjva.sourceforge.jsocks.protocol;

import android.util.Log;

import app.vpn.core.ProxyAuthHeader;

import com.runjva.sourceforge.jsocks.server.IdentAuthenticator;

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

public class ProxyServer {
    public static String proxyHost;
    public static int proxyPort;
    public static ProxyAuthHeader authHeader;
    public ServerSocket ss;
    final IdentAuthenticator auth;

    public ProxyServer(IdentAuthenticator auth) {
        this.auth = auth;
    }

    public void start(int port, int backlog, InetAddress addr) throws IOException {
        ss = new ServerSocket(port, backlog, addr != null ? addr : InetAddress.getLoopbackAddress());
        while (!ss.isClosed()) {
            Socket client = ss.accept();
            String from = client.getInetAddress().getHostAddress();
            if (auth.allowed != null && !auth.allowed.matches(from)) {
                client.close();
                continue;
            }
            new Thread(() -> serve(client)).start();
        }
    }

    void serve(Socket client) {
        try (Socket proxy = new Socket(proxyHost, proxyPort)) {
            // Only SOCKS5 CONNECT is served, since socksRequest throws on anything else, while
            // jsocks also serves SOCKS4, BIND and UDP ASSOCIATE.
            Object[] target = socksRequest(client);
            // Success is replied before the proxy answers, so a refused CONNECT reaches the client
            // only as a closed socket. jsocks instead replies with the outcome of its own
            // connection.
            socksReply(client, true);
            byte[] first = new byte[16384];
            int n = Math.max(client.getInputStream().read(first), 0);
            OutputStream out = proxy.getOutputStream();
            ProxyAuthHeader header = authHeader;
            if (header.rewriteForProxy(new String(first, 0, n, StandardCharsets.ISO_8859_1))) {
                out.write(header.rawRequest.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.write(header.buildConnectRequest((String) target[0], (Integer) target[1])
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
