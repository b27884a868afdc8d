// Stand-in for the Go tun2socks binding (tun2socks.Tun2socks, served by no registry here). start()
// takes the tun descriptor and the SOCKS5 server from its options and holds them until stop(); it
// moves no packets (the device's tun is itself a stand-in) and touches no network setting.
package tun2socks;

public class Tun2socks {
    static String logLevel = "info";
    static Tun2socksStartOptions running;

    /**
     * Only stores the level, which nothing here reads.
     */
    public static void setLoglevel(String level) { logLevel = level; }

    public static synchronized void start(Tun2socksStartOptions options) { running = options; }

    public static synchronized void stop() { running = null; }
}
