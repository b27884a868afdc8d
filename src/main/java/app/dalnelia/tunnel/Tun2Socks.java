/*
 * Bridges to the native tun2socks library, which is loaded when the class initialises. Static
 * fields hold the tun interface parameters, the manager and the thread running the native loop,
 * shared across all callers. Native code calls logMessage back, and @Keep stops shrinking tools
 * from removing it. stopTunnel asks the native side to terminate and then waits for the thread.
 * getInstance creates the single instance lazily without synchronisation.
 */
package app.dalnelia.tunnel;

import androidx.annotation.Keep;

import app.vpn.tunnel.TunnelManager;
import app.speedtest.ui.Logger;

@SuppressWarnings("JniMissingFunction")
public class Tun2Socks {
    public static Tun2Socks instance;
    public static TunnelManager tunnelHandler;
    /**
     * Null means nothing is running; stopTunnel returns early in that case.
     */
    public static Thread tunThread;

    public static int tunFd;
    public static String tunNetmask;
    public static String tunAddress;
    public static String dnsServer;
    public static String socksAddress;
    public static int tunMtu;

    static {
        System.loadLibrary("tun2socks");
    }

    public static Logger logger = Logger.getInstance();


    public static Tun2Socks getInstance() {
        if (instance == null)
            instance = new Tun2Socks();

        return instance;
    }

    public static native int startTun2Socks(int vpnInterfaceFileDescriptor,
                                     int vpnInterfaceMTU,
                                     String vpnIpAddress,
                                     String vpnNetMask,
                                     String socksServerAddress,
                                     String udpgwServerAddress,
                                     int udpgwTransparentDNS);
    public static native void terminateTun2Socks();


    @Keep
    public static void logMessage(int priority, @SuppressWarnings("unused") String msg) {
        // The native priority is inverted into the logger's level, so priority 3 becomes level 4.
        logger.writeLog(7 - priority, "tun2socks", msg);
    }

    public synchronized void stopTunnel() {
        if (tunThread == null) {
            return;
        }
        // The manager reference is cleared before native termination is requested.
        tunnelHandler = null;
        terminateTun2Socks();
        try {
            // Blocks until the native loop's thread ends. The method is synchronized, so a second
            // concurrent stop waits and then finds the thread null.
            tunThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The thread reference is still cleared below even if the
            // join was interrupted.
            Thread.currentThread().interrupt();
            logger.logException("20speed", "thread exception", e);
        }

        tunThread = null;
    }
}
