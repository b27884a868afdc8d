// Stand-in for the WireGuard tunnel library's Tunnel interface: what the backend brings up or
// down, told of each change of its state.
package com.wireguard.android.backend;

/**
 * Lacks the library's getName and its TOGGLE state.
 */
public interface Tunnel {
    enum State { DOWN, UP }

    void onStateChange(State newState);
}
