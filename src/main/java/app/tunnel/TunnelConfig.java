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
   * All fields are public and unvalidated; appModeIndex and connectTime stay 0 until set.
   */
  public String name;
  public String appModeDesc;

  public String serverName;
  public int appModeIndex;

  public ArrayList<String> apps;

  public long connectTime;

  public Config config;

  public String expireDate;

  public ServerEntry server;

  @Override
  public void onStateChange(Tunnel.State newState) {
  }
}
