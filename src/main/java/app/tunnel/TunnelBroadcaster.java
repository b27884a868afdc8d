/*
 * Announces tunnel state changes and traffic counts to receivers inside the app through
 * LocalBroadcastManager. The four static senders take a Context on each call and emit the
 * TUNNEL_STARTED, TUNNEL_STOPPING, TUNNEL_STOPPED and TUNNEL_FAILED actions; only TUNNEL_STARTED
 * carries extras. sendDataTransfer is the only instance method, and it uses the manager stored by
 * the constructor.
 */
package app.tunnel;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dalnelia.MainActivity;

import app.speedtest.ui.Logger;

public class TunnelBroadcaster {

  public static Logger log = Logger.getInstance();
  public LocalBroadcastManager broadcastManager;

  public TunnelBroadcaster(Context context) {
    broadcastManager = LocalBroadcastManager.getInstance(context);
  }

  /**
   * The static senders look up the LocalBroadcastManager on each call, so they need no instance.
   */
  static public void sendTunnelStarted(Context context, String serverIp, String serverName, String appModeDesc) {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

    Intent intent = new Intent("app.dalnelia.AndroidActivity.TUNNEL_STARTED");
    intent.putExtra("serverIp", serverIp);
    intent.putExtra("serverName", serverName);
    intent.putExtra("appModeDesc", appModeDesc);

    broadcastManager.sendBroadcast(intent);
 }

  static public void sendTunnelStopping(Context context) {

    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

    // This intent also names MainActivity as its component, but LocalBroadcastManager matches
    // receivers by their IntentFilter, so the action string decides who receives it.
    Intent intent = new Intent("app.dalnelia.AndroidActivity.TUNNEL_STOPPING",null, context, MainActivity.class);

    broadcastManager.sendBroadcast(intent);
  }

  static public void sendTunnelStopped(Context context) {

    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

    Intent intent = new Intent("app.dalnelia.AndroidActivity.TUNNEL_STOPPED");

    broadcastManager.sendBroadcast(intent);
  }

  static public void sendTunnelFailed(Context context) {

    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

    Intent intent = new Intent("app.dalnelia.AndroidActivity.TUNNEL_FAILED");

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * tx and rx are stored as long extras, so receivers must read them with getLongExtra; in the
   * null branch the counts are only logged and dropped.
   */
  public void sendDataTransfer(long txDataCount, long rxDataCount) {

    if (broadcastManager != null) {
      Intent intent = new Intent("app.dalnelia.AndroidActivity.DATA_TRANSFER");
      intent.putExtra("tx", txDataCount);
      intent.putExtra("rx", rxDataCount);

      broadcastManager.sendBroadcast(intent);
    } else {
      log.writeLog(Log.WARN, "20speed", "mLocalBroadcastManager is null");
    }
  }

}
