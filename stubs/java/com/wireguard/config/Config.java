// Stand-in for the WireGuard library's Config (served by no registry here): reads wg-quick text,
// an [Interface] section with a PrivateKey and [Peer] sections with a PublicKey, and keeps the
// first peer's Endpoint (host:port), the one thing the GoBackend stand-in uses.
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Config {
    public InetSocketAddress endpoint;

    public static Config parse(BufferedReader reader) throws IOException, BadConfigException {
        Map<String, String> iface = null;
        List<Map<String, String>> peers = new ArrayList<>();
        Map<String, String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            line = (hash < 0 ? line : line.substring(0, hash)).trim();
            if (line.isEmpty())
                continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (iface != null)
                    throw new BadConfigException("more than one [Interface]");
                section = iface = new HashMap<>();
            } else if (line.equalsIgnoreCase("[Peer]")) {
                peers.add(section = new HashMap<>());
            } else {
                int eq = line.indexOf('=');
                if (section == null || eq <= 0)
                    throw new BadConfigException("unexpected line: " + line);
                // Any key is kept unchecked, whereas the library refuses attributes it does not
                // know.
                section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
            }
        }
        // Only the presence of a PrivateKey is checked; the library also requires a valid 32-byte
        // Base64 key.
        if (iface == null || iface.get("privatekey") == null)
            throw new BadConfigException("no [Interface] with a PrivateKey");
        Config config = new Config();
        for (Map<String, String> peer : peers) {
            if (peer.get("publickey") == null)
                throw new BadConfigException("[Peer] without a PublicKey");
            String ep = peer.get("endpoint");
            if (ep == null || config.endpoint != null)
                continue;
            int colon = ep.lastIndexOf(':');
            try {
                config.endpoint = InetSocketAddress.createUnresolved(
                        ep.substring(0, colon).replace("[", "").replace("]", ""),
                        Integer.parseInt(ep.substring(colon + 1)));
            } catch (RuntimeException e) {
                throw new BadConfigException("bad Endpoint: " + ep);
            }
        }
        return config;
    }
}
