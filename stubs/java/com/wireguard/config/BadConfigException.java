// Stand-in for the WireGuard library's BadConfigException: a WireGuard config that cannot be read.
package com.wireguard.config;

public class BadConfigException extends Exception {
    /**
     * Takes only a message; the library's constructor takes a section, location and reason.
     */
    public BadConfigException(String message) {
        super(message);
    }
}
