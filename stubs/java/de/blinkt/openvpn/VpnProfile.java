// Stand-in for the OpenVPN engine's VpnProfile (de.blinkt.openvpn, served by no registry here):
// one connection profile, as ConfigParser builds it and MainActivity fills it in.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String mName;
    public String mServerName;
    public int mServerPort;
    public String mUsername;
    public String mPassword;
    public String mCountry;
    public String mWebserviceUrl;
    public String mAppModeDesc;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }

    public String getName() {
        return mName;
    }
}
