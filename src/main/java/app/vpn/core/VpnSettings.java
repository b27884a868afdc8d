package app.vpn.core;

import app.dalnelia.App;

/**
 * Process-wide connection settings reached through getInstance.
 */
public class VpnSettings {

    public enum Protocol {
        VPN, NAT, SSR, CISCO, WARP, SS, TJ, OPENVPN
    }

    /**
     * Read once at class load, so App.context must already be set. The trailing slash lets file
     * names be appended directly.
     */
    public static final String filesDir = App.context.getFilesDir().getPath() + "/";

    public static VpnSettings instance;

    public synchronized static VpnSettings getInstance() {
        if (instance == null) {
            instance = new VpnSettings();
        }
        return instance;
    }

    public int appVersionCode;
    public int remotePort;
    public String appVersionName;
    public int pdnsdPort;
    public int tunnelProxyPort;
    public int tunnelDnsPort;
    public boolean rootAccess;
    public String clientId = "";
    public String webServiceUrl = "";

    public synchronized boolean hasRootAccess() {
        return this.rootAccess;
    }
}
