// Stand-in for the WireGuard tunnel library's Backend interface (com.wireguard.android:tunnel,
// served by no registry here). The app keeps its backend under this type and calls it as GoBackend.
package com.wireguard.android.backend;

/**
 * Declares nothing, unlike the library's Backend, which declares getState, setState and
 * getStatistics.
 */
public interface Backend {
}
