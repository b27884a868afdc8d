/*
 * Makes none of a device's checks: addresses, prefixes and MTU go unvalidated, allowed and
 * disallowed apps may mix, and establish() needs no VPN consent.
 */
package shadow.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's VPN layer under Robolectric: replaces what VpnService.Builder asks of
 * the system, which a JVM cannot give. It records what the app asks for, and establish() hands
 * out a temporary file in place of the tun interface. Nothing of this machine's interfaces,
 * routes or DNS changes. The last established builder stays in lastEstablished for tests.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder builder;

    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public File tunFile;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            // Reads of this plain file end at once, where a tun blocks for packets.
            tunFile = File.createTempFile("tun", null);
            tunFile.deleteOnExit();
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE);
            lastEstablished = this;
            return tun;
        } catch (IOException e) {
            return null;
        }
    }
}
