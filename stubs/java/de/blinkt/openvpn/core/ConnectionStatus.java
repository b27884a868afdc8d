// Stand-in for the OpenVPN engine's ConnectionStatus: the level that goes with each state report.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    /**
     * The engine's enum has more levels, such as LEVEL_AUTH_FAILED and LEVEL_NONETWORK.
     */
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET, LEVEL_CONNECTED, LEVEL_NOTCONNECTED
}
