package app.speedtest.ui;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

/**
 * Resolves host to its first IPv4 address. It is a Callable so the caller can bound the lookup
 * with a timeout.
 */
public class HostResolver implements Callable<InetAddress> {
    public final String host;

    public HostResolver(AppUtils.ResolverPool pool, String host) {
        this.host = host;
    }

    @Override
    public InetAddress call() throws UnknownHostException {
        // Throws UnknownHostException when the name does not resolve or has no IPv4 address. The
        // caller reports that as HostUnresolvable.
        InetAddress[] addresses = InetAddress.getAllByName(host);
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i] instanceof Inet4Address) {
                return addresses[i];
            }
        }
        throw new UnknownHostException(host);
    }
}
