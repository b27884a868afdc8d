/*
 * Calls Tun2Socks.startTun2Socks with the static Tun2Socks settings and a final argument of 3; the
 * service argument is ignored.
 */
package app.tunnel;

import app.dalnelia.tunnel.Tun2Socks;

public class Tun2SocksRunner implements Runnable
{
  public Tun2SocksRunner(Tun2Socks service)
  {
  }

  @Override
  public void run()
  {
    Tun2Socks.startTun2Socks( Tun2Socks.tunFd,
        Tun2Socks.tunMtu,
        Tun2Socks.tunAddress,
        Tun2Socks.tunNetmask,
        Tun2Socks.socksAddress,
        Tun2Socks.dnsServer,
        3 );
  }
}
