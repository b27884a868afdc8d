// Stand-in for the trojan client's JNI entry (io.github.trojan_gfw.igniter.JNIHelper, served by no
// registry here). trojan(config) reads the JSON config and serves SOCKS5 on local_addr:local_port
// in a thread of this JVM, reaching each target directly (no TLS: the stand-in server speaks none);
// stop() closes it.
package io.github.trojan_gfw.igniter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class JNIHelper {
    static ServerSocket server;

    public static void trojan(String config) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(config))));
            ServerSocket s = new ServerSocket(json.getInt("local_port"), 50, InetAddress.getByName(json.getString("local_addr")));
            server = s;
            new Thread(() -> {
                try {
                    com.github.shadowsocks.System.serveSocks(s);
                } catch (Exception e) {
                    // closed by stop()
                }
            }, "trojan").start();
        } catch (Exception e) {
            System.err.println("trojan: " + e);
        }
    }

    public static void stop() {
        try {
            if (server != null) server.close();
        } catch (Exception e) {
        }
        server = null;
    }
}
