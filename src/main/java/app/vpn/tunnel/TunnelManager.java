/*
 * start copies the intent's extras into fields and starts a TunnelRunnable thread. runTunnel picks
 * a server, starts zebedee on its own thread, waits for its pid file, sets up NAT or VPN
 * forwarding, then blocks until zebedee exits. stopTunnel and onTunnelError both end zebedee, and
 * the static stopRequested flag tells those two endings apart. stopServers tears down the
 * interface, the iptables rules and the helper processes.
 */
package app.vpn.tunnel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.dalnelia.R;
import app.dalnelia.tunnel.Tun2Socks;
import app.dalnelia.tunnel.TunnelVpnService;

import app.speedtest.ui.Logger;

import app.tunnel.IptablesManager;
import app.tunnel.PdnsdLauncher;
import app.tunnel.RedsocksLauncher;
import app.tunnel.Tun2SocksErrorRunner;
import app.tunnel.TunnelBroadcaster;
import app.tunnel.TunnelRunnable;
import app.tunnel.ZebedeeReporter;

import app.vpn.core.ServerEntry;
import app.vpn.core.ServerManager;
import app.vpn.core.VpnSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tunnel manager of TunnelNatService and TunnelVpnService. zebedee carries the traffic to the
 * server and the tunnel lives as long as it runs; NAT mode leads traffic into it through pdnsd,
 * redsocks and iptables, VPN mode through a VPN interface and tun2socks.
 */
public class TunnelManager {

    public static Context appContext;
    public static Context currentService;
    public static Logger logger = Logger.getInstance();
    // set by stopTunnel, so the end of zebedee reads as a stop and not as a failure
    private static volatile boolean stopRequested;

    private static final int MTU = 1500;
    private static final String VPN_GATEWAY = "26.26.26.1";
    private static final String VPN_ADDRESS = "26.26.26.2";
    private static final String VPN_NETMASK = "255.255.255.0";

    public ZebedeeReporter reporter;
    public Service service;
    public VpnSettings.Protocol mode;
    public String country;
    public String auth;
    public String appModeDesc;
    public int appModeIndex;
    public ArrayList<String> apps;
    public ParcelFileDescriptor tunInterface;

    public TunnelManager(Service service, Context context) {
        this.service = service;
        // These static fields always point at the newest manager's service and context.
        currentService = service;
        appContext = context;
    }

    public void start(Intent intent) {
        country = intent.getStringExtra("country");
        // A missing extra gives null, which runTunnel handles as VPN mode because only NAT is
        // tested.
        mode = (VpnSettings.Protocol) intent.getSerializableExtra("mode");
        auth = intent.getStringExtra("auth");
        appModeDesc = intent.getStringExtra("app_mode_desc");
        appModeIndex = intent.getIntExtra("app_mode_index", 0);
        apps = intent.getStringArrayListExtra("apps");
        new Thread(new TunnelRunnable(this)).start();
    }

    /**
     * Returns when the tunnel ends: true after stopTunnel, false when it could not start or an
     * engine failed.
     */
    public static boolean runTunnel(TunnelManager config) throws IOException, InterruptedException {
        // Cleared at each run, so a stop left over from an earlier session does not end this one.
        stopRequested = false;
        // smart mode takes the servers in the order of the load list, a country a random server
        ServerManager.filterByGroup(config.country);
        // "sm" uses nextServer only while ServerManager.ready is set; otherwise it takes a random
        // pick, as a country does.
        ServerEntry server = "sm".equals(config.country) && ServerManager.ready
                ? ServerManager.nextServer() : ServerManager.getRandomServer(true);
        if (server == null) {
            logger.writeLog(Log.ERROR, "20speed", "no server is available");
            return false;
        }
        logger.writeLog(Log.INFO, "20speed", "selected server: %s", server);

        // Runs on its own thread because startZebedee blocks until the process exits and returns
        // its exit code.
        Thread zebedee = new Thread(() -> {
            try {
                logger.writeLog(Log.INFO, "20speed", "zebedee exited (%d)", config.reporter.startZebedee(server));
            } catch (IOException | InterruptedException e) {
                logger.logException("20speed", "zebedee failed", e);
            }
        });
        zebedee.start();
        // zebedee writes its pid file once it reaches the server
        while (zebedee.isAlive() && !stopRequested && !ZebedeeReporter.isZebedeeRunning()) {
            Thread.sleep(100);
        }
        // A zebedee that exits before writing its pid file gives false; a stop during the wait
        // gives true.
        if (!zebedee.isAlive() || stopRequested) {
            return stopRequested;
        }

        try {
            if (config.mode == VpnSettings.Protocol.NAT) {
                // redsocks.sh takes the proxy's user and password as its last two words
                if (PdnsdLauncher.startPdnsd(appContext) != 0 || RedsocksLauncher.startRedsocks(config.auth) != 0) {
                    logger.writeLog(Log.ERROR, "20speed", "pdnsd or redsocks failed to start");
                    return false;
                }
                IptablesManager.getInstance(appContext).redirectTraffic(server.ip);
            } else if (!config.startVpn()) {
                return false;
            }
        } catch (IptablesManager.IptablesException e) {
            logger.logException("20speed", "iptables redirect failed", e);
            return false;
        }

        // The started broadcast goes out only after forwarding is in place; join then holds this
        // thread for the whole session.
        TunnelBroadcaster.sendTunnelStarted(appContext, server.ip, server.getName(), config.appModeDesc);
        zebedee.join();
        // Any end of zebedee without stopTunnel, such as after onTunnelError, returns false.
        return stopRequested;
    }

    /**
     * The per-app rules of the app modes, as ProxyVpnService sets them: 1 Telegram only, 2 only the
     * listed apps, 3 all but the listed apps; this app stays out in every mode but 1 and 2.
     */
    public static void addAppRules(VpnService.Builder builder, int appModeIndex, List<String> apps,
                                   String ownPackage) throws PackageManager.NameNotFoundException {
        // Case 3 falls through to default, so both its list and this app are excluded. Allowed and
        // disallowed rules cannot be mixed on one builder, so cases 1 and 2 leave this app out of
        // their rules.
        switch (appModeIndex) {
            case 1:
                // addAllowedApplication throws NameNotFoundException for a package that is not
                // installed, which ends the rules at that point.
                builder.addAllowedApplication("org.telegram.messenger");
                builder.addAllowedApplication("org.telegram.messenger.web");
                builder.addAllowedApplication("org.thunderdog.challegram");
                break;
            case 2:
                for (String app : apps)
                    builder.addAllowedApplication(app);
                break;
            case 3:
                for (String app : apps)
                    builder.addDisallowedApplication(app);
                // and this app, as in every other mode
            default:
                builder.addDisallowedApplication(ownPackage);
        }
    }

    /**
     * Builds a /24 interface that routes all IPv4 traffic and applies the app rules. It then gives
     * Tun2Socks the interface fd and the local SOCKS and DNS ports from VpnSettings, and starts
     * its thread. Returns false only when establish gives null.
     */
    private boolean startVpn() {
        // Reached only in the non-NAT path, where service is expected to be a TunnelVpnService.
        VpnService.Builder builder = ((TunnelVpnService) service).createBuilder();
        builder.setSession(service.getString(R.string.app_name)).setMtu(MTU)
                .addAddress(VPN_GATEWAY, 24).addRoute("0.0.0.0", 0).addDnsServer("8.8.8.8");
        try {
            addAppRules(builder, appModeIndex, apps, service.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            logger.logException("20speed", "app rule failed", e);
        }
        tunInterface = builder.establish();
        if (tunInterface == null) {
            logger.writeLog(Log.ERROR, "20speed", "vpn interface could not be established");
            return false;
        }

        VpnSettings settings = VpnSettings.getInstance();
        // getFd leaves ownership of the descriptor with tunInterface, which stopServers closes.
        Tun2Socks.tunFd = tunInterface.getFd();
        Tun2Socks.tunMtu = MTU;
        Tun2Socks.tunAddress = VPN_ADDRESS;
        Tun2Socks.tunNetmask = VPN_NETMASK;
        Tun2Socks.socksAddress = "127.0.0.1:" + settings.tunnelProxyPort;
        Tun2Socks.dnsServer = "127.0.0.1:" + settings.tunnelDnsPort;
        Tun2Socks.tunnelHandler = this;
        Tun2Socks.tunThread = new Thread(new Tun2SocksErrorRunner(Tun2Socks.getInstance()));
        Tun2Socks.tunThread.start();
        return true;
    }

    // An engine failed: ending zebedee ends the tunnel, which then reports a failure.
    public static void onTunnelError() {
        logger.writeLog(Log.ERROR, "20speed", "tunnel error, stopping zebedee");
        ZebedeeReporter.stopZebedee();
    }

    public void stopTunnel() {
        // The flag is set before zebedee stops, so runTunnel reads the end as a stop once its wait
        // or join returns.
        stopRequested = true;
        ZebedeeReporter.stopZebedee();
    }

    /**
     * Tears down roughly in reverse of setup: tun2socks and the interface, then the NAT rules,
     * then pdnsd, redsocks and zebedee, and last the reporter's server socket. Every step runs
     * whatever the mode.
     */
    public void stopServers() {
        if (tunInterface != null) {
            Tun2Socks.getInstance().stopTunnel();
            try {
                tunInterface.close();
            } catch (IOException e) {
                logger.logException("20speed", "closing vpn interface failed", e);
            }
            tunInterface = null;
        }
        // Only NAT mode flushes, and only when an IptablesManager instance exists.
        if (mode == VpnSettings.Protocol.NAT && IptablesManager.instance != null) {
            IptablesManager.instance.flushRules();
        }
        // both launchers' check methods kill their process
        PdnsdLauncher.stopPdnsd();
        RedsocksLauncher.stopRedsocks();
        ZebedeeReporter.stopZebedee();
        if (reporter.serverSocket != null) {
            reporter.closeServerSocket();
        }
    }
}
