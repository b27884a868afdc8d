package app.tunnel;

import app.vpn.core.ServerEntry;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.ArrayList;

/**
 * Class to set connection tunnel
 */
public class TunnelConfig implements Tunnel {
  /**
   * All fields are public and unvalidated; port and timeout stay 0 until set.
   */
  public String name;
  public String tag;

  public String address;
  public int port;

  public ArrayList<String> dnsServers;

  public long timeout;

  public Config server;

  public String password;

  public ServerEntry proxy;

  @Override
  public void onStateChange(Tunnel.State newState) {
  }
}
