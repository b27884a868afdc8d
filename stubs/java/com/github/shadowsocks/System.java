// Stand-in for com.github.shadowsocks.System, the JNI launcher of the native daemons the app ships
// (ss-local, ss-tunnel, ssr, pdnsd, tun2socksr, stunnel; served by no registry here). exec(cmd)
// runs each daemon as a thread of this JVM acting for it, with a made-up pid written to its pid
// file: ss-local and ssr serve SOCKS5 on the config's local_port and reach each target directly
// (no cipher: the stand-in servers speak none); stunnel forwards its accept port to its connect
// address in plain TCP (no TLS); tun2socksr listens on --sock-path (a unix socket) for the tun
// descriptor; ss-tunnel, ssr -L and pdnsd stay alive until killed. kill, pkill and rm act only on
// these daemons and on the named file: no host process is started or killed, no network set up.
package com.github.shadowsocks;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class System {
    static final Map<Integer, Daemon> daemons = new ConcurrentHashMap<>();
    static final AtomicInteger lastPid = new AtomicInteger(20000);
    /** Descriptors sent over a unix socket, by its path (Java cannot pass SCM_RIGHTS). */
    public static final Map<String, FileDescriptor[]> ancillary = new ConcurrentHashMap<>();

    public static void exec(String cmd) {
        String[] args = cmd.trim().split("\\s+");
        String name = new File(args[0]).getName();
        if (name.equals("kill")) {
            // Only the last argument is read as a pid, and any signal option is ignored, whereas
            // kill signals every pid it is given.
            Daemon d = daemons.get(Integer.valueOf(args[args.length - 1]));
            if (d != null) d.kill();
        } else if (name.equals("pkill")) {
            Pattern p = Pattern.compile(args[args.length - 1]);
            // Only the thread name, such as libss-local.so, is tested. A pattern written for pkill
            // -f against a full command line therefore matches only if it finds that name.
            for (Daemon d : daemons.values()) if (p.matcher(d.getName()).find()) d.kill();
        } else if (name.equals("rm")) {
            File f = new File(args[args.length - 1]);
            // A directory is left in place even with -r or -rf, which rm would remove along with
            // its contents.
            if (!f.isDirectory()) f.delete();
        } else if (name.matches("lib.+\\.so")) {
            new Daemon(name, args).start();
        }
    }

    static final class Daemon extends Thread {
        final int pid = lastPid.incrementAndGet();
        final String[] args;
        final List<Closeable> open = new CopyOnWriteArrayList<>();
        FileDescriptor[] tunFds;

        Daemon(String name, String[] args) {
            super(name);
            this.args = args;
            setDaemon(true);
            daemons.put(pid, this);
        }

        String opt(String flag) {
            for (int i = 1; i < args.length - 1; i++) if (args[i].equals(flag)) return args[i + 1];
            return null;
        }

        static String find(String text, String regex) {
            Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
            return m.find() ? m.group(1).trim() : null;
        }

        void kill() {
            daemons.remove(pid);
            interrupt();
            for (Closeable c : open) try { c.close(); } catch (IOException e) { }
        }

        @Override
        public void run() {
            String name = getName();
            try {
                String confPath = name.equals("libstunnel.so") ? args[1] : opt("-c");
                String conf = confPath == null ? "" : new String(Files.readAllBytes(Paths.get(confPath)));
                String pidFile = opt("-f") != null ? opt("-f") : opt("--pid") != null ? opt("--pid")
                        : find(conf, "^\\s*pid(?:_file)?\\s*=\\s*\"?([^\";\n]+)");
                if (pidFile != null) Files.write(Paths.get(pidFile), (pid + "\n").getBytes());
                if ((name.equals("libss-local.so") || name.equals("libssr.so")) && opt("-L") == null) {
                    ServerSocket server = new ServerSocket(new JSONObject(conf).getInt("local_port"), 50,
                            InetAddress.getLoopbackAddress());
                    open.add(server);
                    serveSocks(server);
                } else if (name.equals("libstunnel.so")) {
                    String[] accept = find(conf, "^accept\\s*=\\s*(.+)").split(":");
                    String[] connect = find(conf, "^connect\\s*=\\s*(.+)").split(":");
                    ServerSocket server = new ServerSocket(Integer.parseInt(accept[1]), 50, InetAddress.getByName(accept[0]));
                    open.add(server);
                    while (true) {
                        Socket c = server.accept();
                        new Thread(() -> {
                            try (Socket s = new Socket(connect[0], Integer.parseInt(connect[1]))) {
                                relay(c, s);
                            } catch (IOException e) {
                                close(c);
                            }
                        }).start();
                    }
                } else {
                    if (name.equals("libtun2socksr.so")) {
                        String path = opt("--sock-path");
                        ServerSocketChannel ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
                        open.add(ch);
                        UnixDomainSocketAddress address = unixAddress(path);
                        if (!address.getPath().toString().equals(path)) Files.deleteIfExists(address.getPath());
                        ch.bind(address);
                        try (SocketChannel s = ch.accept()) {
                            s.read(ByteBuffer.allocate(1));
                            tunFds = ancillary.remove(path);
                        }
                    }
                    while (true) Thread.sleep(60000);
                }
            } catch (Exception e) {
                if (daemons.containsKey(pid)) java.lang.System.err.println(name + ": " + e);
            } finally {
                kill();
            }
        }
    }

    /** The unix socket for path; a path too long for a socket address (Robolectric's data dirs
     *  can be) is served at a short name in the temp dir instead. */
    public static UnixDomainSocketAddress unixAddress(String path) {
        return UnixDomainSocketAddress.of(path.length() < 100 ? path
                : java.lang.System.getProperty("java.io.tmpdir") + "/sock-" + Integer.toHexString(path.hashCode()));
    }

    /** Accepts SOCKS5 clients on server and connects each one to its target directly. */
    public static void serveSocks(ServerSocket server) throws IOException {
        while (true) {
            Socket c = server.accept();
            new Thread(() -> {
                try {
                    Object[] target = socksRequest(c);
                    try (Socket s = new Socket((String) target[0], (Integer) target[1])) {
                        socksReply(c, true);
                        relay(c, s);
                    }
                } catch (IOException e) {
                    socksReply(c, false);
                    close(c);
                }
            }).start();
        }
    }

    /** Reads a SOCKS5 greeting (no authentication) and CONNECT request: {host, port}. */
    public static Object[] socksRequest(Socket c) throws IOException {
        DataInputStream in = new DataInputStream(c.getInputStream());
        if (in.read() != 5) throw new IOException("not SOCKS5");
        in.readFully(new byte[in.read()]);
        c.getOutputStream().write(new byte[]{5, 0});
        byte[] head = new byte[4];
        in.readFully(head);
        if (head[1] != 1) throw new IOException("only CONNECT is served");
        byte[] addr = new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.read()];
        in.readFully(addr);
        String host = head[3] == 3 ? new String(addr, StandardCharsets.US_ASCII)
                : InetAddress.getByAddress(addr).getHostAddress();
        return new Object[]{host, in.readUnsignedShort()};
    }

    public static void socksReply(Socket c, boolean ok) {
        try {
            c.getOutputStream().write(new byte[]{5, (byte) (ok ? 0 : 1), 0, 1, 0, 0, 0, 0, 0, 0});
        } catch (IOException e) {
            close(c);
        }
    }

    /** Copies both ways until both ends are done, then closes both sockets. */
    public static void relay(Socket a, Socket b) {
        Thread back = new Thread(() -> pipe(b, a));
        back.start();
        pipe(a, b);
        try { back.join(); } catch (InterruptedException e) { }
        close(a);
        close(b);
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    static void close(Closeable c) {
        try { c.close(); } catch (IOException e) { }
    }
}
