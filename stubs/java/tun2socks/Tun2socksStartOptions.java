// Stand-in for the Go tun2socks binding's start options (tun2socks.Tun2socksStartOptions, served by
// no registry here): the settings ProxyVpnService passes to Tun2socks.start.
package tun2socks;

/**
 * Unlike the binding, no getters exist; outside the package only toString shows values.
 */
public class Tun2socksStartOptions {
    long tunFd, mtu;
    String socks5Server, fakeIPRange;
    boolean enableIPv6;

    public void setTunFd(long fd) { tunFd = fd; }
    public void setSocks5Server(String server) { socks5Server = server; }
    public void setEnableIPv6(boolean enable) { enableIPv6 = enable; }
    public void setMTU(long mtu) { this.mtu = mtu; }
    public void setFakeIPRange(String range) { fakeIPRange = range; }

    @Override
    public String toString() {
        return "Tun2socksStartOptions{TunFd:" + tunFd + ", Socks5Server:" + socks5Server + ", EnableIPv6:"
                + enableIPv6 + ", MTU:" + mtu + ", FakeIPRange:" + fakeIPRange + "}";
    }
}
