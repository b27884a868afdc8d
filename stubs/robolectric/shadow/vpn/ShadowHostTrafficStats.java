/*
 * Sums received (column 0) or sent (column 8) bytes anew per call; any failure gives UNSUPPORTED.
 */
package shadow.vpn;

import android.net.TrafficStats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's traffic counters under Robolectric: the totals of every interface
 * of this machine, read from /proc/net/dev (read only), as a device counts all its interfaces.
 */
@Implements(TrafficStats.class)
public class ShadowHostTrafficStats {
    @Implementation
    protected static long getTotalRxBytes() {
        return total(0);
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return total(8);
    }

    private static long total(int column) {
        long sum = 0;
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
                int colon = line.indexOf(':');
                if (colon > 0) sum += Long.parseLong(line.substring(colon + 1).trim().split("\\s+")[column]);
            }
        } catch (IOException | RuntimeException e) {
            return TrafficStats.UNSUPPORTED;
        }
        return sum;
    }
}
