/*
 * Runs one tunnel session on a worker thread: TunnelManager.runTunnel does the work, then
 * stopServers runs in every case, and TUNNEL_STOPPED or TUNNEL_FAILED is broadcast through
 * TunnelManager.appContext.
 */
package app.tunnel;

import android.util.Log;

import app.vpn.tunnel.TunnelManager;

public class TunnelRunnable implements Runnable {

  public final TunnelManager tunnelManager;

  public TunnelRunnable(TunnelManager tunnelManager) {
    this.tunnelManager = tunnelManager;
  }

  @Override
  public void run() {

    boolean success = true;
    try {
      success = TunnelManager.runTunnel(tunnelManager);
    } catch (Exception e) {
      TunnelManager.logger.logException("20speed", "run tunnel failed", e);
      success = false;
      Thread.currentThread().interrupt();
    }
    finally {
      TunnelManager.logger.writeLog(Log.INFO, "20speed", "stop servers..");
      tunnelManager.stopServers();

      // The failed broadcast is sent when runTunnel returned false or threw.
      if(!success)
        TunnelBroadcaster.sendTunnelFailed(TunnelManager.appContext);
      else
        TunnelBroadcaster.sendTunnelStopped(TunnelManager.appContext);
      TunnelManager.logger.writeLog(Log.INFO, "20speed", "tunnel stopped");
    }
  }
}
