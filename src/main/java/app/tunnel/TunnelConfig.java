package app.tunnel;

import app.vpn.core.ServerEntry;

import java.util.ArrayList;

/**
 * Class to set connection tunnel
 */
public class TunnelConfig implements g.e.a.a.e_2 {
  /**
   * All fields are public and unvalidated; port and timeout stay 0 until set.
   */
  public String name;
  public String tag;

  public String address;
  public int port;

  public ArrayList<String> dnsServers;

  public long timeout;

  public g.e.b.c server;

  public String password;

  public ServerEntry proxy;
}
