package app.tunnel;

import android.util.Log;

import app.vpn.tunnel.AppConfig;

public class TunnelRunnable implements Runnable {

  public final AppConfig appConfig;

  public TunnelRunnable(AppConfig appConfig) {
    this.appConfig = appConfig;
  }

  @Override
  public void run() {

    boolean success = true;
    try {
      success = AppConfig.runTunnel(appConfig);
    } catch (Exception e) {
      AppConfig.logger.logException("20speed", "run tunnel failed", e);
      success = false;
      Thread.currentThread().interrupt();
    }
    finally {
      AppConfig.logger.writeLog(Log.INFO, "20speed", "stop servers..");
      // This runs whether runTunnel returns or throws, so servers are stopped before the status
      // broadcast.
      appConfig.stopServers();

      // The failed broadcast is sent when runTunnel returned false or threw.
      if(!success)
        TunnelBroadcaster.sendTunnelFailed(AppConfig.appContext);
      else
        TunnelBroadcaster.sendTunnelStopped(AppConfig.appContext);
      AppConfig.logger.writeLog(Log.INFO, "20speed", "tunnel stopped");
    }
  }
}
