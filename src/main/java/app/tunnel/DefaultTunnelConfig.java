package app.tunnel;

/**
 * Default configuration
 */
public class DefaultTunnelConfig extends TunnelConfig {
}
