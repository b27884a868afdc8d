package app.tunnel;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.dalnelia.MainActivity;

import app.speedtest.ui.Logger;

public class TunnelBroadcaster {

  public static Logger log = Logger.getInstance();
  public e.p.a.a broadcastManager;

  public TunnelBroadcaster(Context context) {
    broadcastManager = e.p.a.a.a(context);
  }

  /**
   * The static senders look up e.p.a.a on each call, so they need no instance.
   */
  static public void sendTunnelStarted(Context context, String serverIp, String serverName, String appModeDesc) {
    e.p.a.a broadcastManager = e.p.a.a.a(context);

    // Action strings must match the receivers' filters exactly.
    Intent intent = new Intent("app.dalnelia.AndroidActivity.TUNNEL_STARTED");
    intent.putExtra("serverIp", serverIp);
    intent.putExtra("serverName", serverName);
    intent.putExtra("appModeDesc", appModeDesc);

    broadcastManager.c(intent);
 }

  static public void sendTunnelStopping(Context context) {

    e.p.a.a broadcastManager = e.p.a.a.a(context);

    // Unlike the other broadcasts, this intent names the MainActivity component explicitly.
    Intent intent = new Intent("app.dalnelia.AndroidActivity.TUNNEL_STOPPING",null, context, MainActivity.class);

    broadcastManager.c(intent);
  }

  static public void sendTunnelStopped(Context context) {

    e.p.a.a broadcastManager = e.p.a.a.a(context);

    Intent intent = new Intent("app.dalnelia.AndroidActivity.TUNNEL_STOPPED");

    broadcastManager.c(intent);
  }

  static public void sendTunnelFailed(Context context) {

    e.p.a.a broadcastManager = e.p.a.a.a(context);

    Intent intent = new Intent("app.dalnelia.AndroidActivity.TUNNEL_FAILED");

    broadcastManager.c(intent);
  }

  public void sendDataTransfer(long txDataCount, long rxDataCount) {

    // Only instances hold a broadcastManager. When it is null, the update is dropped with a
    // warning.
    if (broadcastManager != null) {
      Intent intent = new Intent("app.dalnelia.AndroidActivity.DATA_TRANSFER");
      intent.putExtra("tx", txDataCount);
      intent.putExtra("rx", rxDataCount);

      broadcastManager.c(intent);
    } else {
      log.writeLog(Log.WARN, "20speed", "mLocalBroadcastManager is null");
    }
  }

}
