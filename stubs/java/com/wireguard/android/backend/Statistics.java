// Stand-in for the WireGuard tunnel library's Statistics: the bytes a running tunnel received
// and sent, as GoBackend counted them.
package com.wireguard.android.backend;

/**
 * Keeps only totals, not the library's per-peer figures.
 */
public class Statistics {
    private final long rx;
    private final long tx;

    public Statistics(long rx, long tx) {
        this.rx = rx;
        this.tx = tx;
    }

    public long totalRx() {
        return rx;
    }

    public long totalTx() {
        return tx;
    }
}
