// Stand-in for the OpenVPN engine's ConfigParser: reads an OpenVPN config's text (directives one a
// line, inline <tag>...</tag> blocks skipped) and makes a VpnProfile of its first remote host and
// port ("remote host [port]", else "port", else 1194). A config without a usable remote throws.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private String host;
    private String remotePort;
    private String port = "1194";

    public void parseConfig(BufferedReader reader) throws IOException, ConfigParseError {
        String line, block = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (block != null) {
                if (line.equals("</" + block + ">"))
                    block = null;
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                block = line.substring(1, line.length() - 1);
                continue;
            }
            // Arguments are split on whitespace only, and only the first remote and the port are
            // kept, whereas the engine's parser honours quoting and turns directives such as
            // proto, ca and auth-user-pass into profile settings.
            String[] args = line.split("\\s+");
            if (args[0].equals("remote") && host == null) {
                if (args.length < 2)
                    throw new ConfigParseError("remote without a host");
                host = args[1];
                remotePort = args.length > 2 ? args[2] : null;
            } else if (args[0].equals("port") && args.length > 1) {
                port = args[1];
            }
        }
        if (block != null)
            throw new ConfigParseError("unclosed <" + block + ">");
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (host == null)
            throw new ConfigParseError("no remote in the config");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = host;
        try {
            profile.mServerPort = Integer.parseInt(remotePort != null ? remotePort : port);
        } catch (NumberFormatException e) {
            throw new ConfigParseError("bad port");
        }
        if (profile.mServerPort < 1 || profile.mServerPort > 65535)
            throw new ConfigParseError("bad port");
        return profile;
    }
}
