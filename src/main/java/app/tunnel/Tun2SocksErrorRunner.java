/*
 * Runs native tun2socks on the calling thread with the settings held in the static Tun2Socks
 * fields, ignoring the service argument. Once startTun2Socks returns, a tunnelHandler that is
 * still set counts as an unexpected failure and is reported to TunnelManager.
 */
package app.tunnel;

import android.util.Log;

import app.vpn.tunnel.TunnelManager;

import app.dalnelia.tunnel.Tun2Socks;

public class Tun2SocksErrorRunner implements Runnable
{
  public Tun2SocksErrorRunner(Tun2Socks service)
  {
  }

  @Override
  public void run()
  {
    Tun2Socks.startTun2Socks(Tun2Socks.tunFd,
        Tun2Socks.tunMtu,
        Tun2Socks.tunAddress,
        Tun2Socks.tunNetmask,
        Tun2Socks.socksAddress,
        Tun2Socks.dnsServer,
        3);

    // unexpected error
    if( Tun2Socks.tunnelHandler != null ) {
      Tun2Socks.logger.writeLog(Log.ERROR, "20speed", "tun2socks unexpected native error");
      TunnelManager.onTunnelError();
    }
  }
}
