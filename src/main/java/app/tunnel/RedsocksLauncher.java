/*
 * Starts and stops redsocks through the redsocks.sh script in VpnSettings.filesDir. startRedsocks
 * stops a running copy, then runs the script with the tunnel proxy port and the user and password
 * taken from credentials, and returns the script's exit status.
 */
package app.tunnel;

import android.util.Log;

import app.speedtest.ui.Logger;
import app.vpn.core.VpnSettings;
import lib.process.control.EngineProcess;

import java.io.IOException;
import java.util.Locale;

public class RedsocksLauncher
{
  public static Logger logger = Logger.getInstance();

  // kills the redsocks process
  public static boolean stopRedsocks()
  {
    VpnSettings config = VpnSettings.getInstance();
    return EngineProcess.stop("redsocks", config.hasRootAccess());
  }

  public static int startRedsocks( String credentials ) throws IOException, InterruptedException
  {
    VpnSettings config = VpnSettings.getInstance();

    // STOP PROCESS
    if(EngineProcess.isRunning("redsocks", config.hasRootAccess()) ) {
      logger.writeLog(Log.INFO, "20speed", "redsocks is already running, trying to stop first..");
      stopRedsocks();
    }

    int localPort = config.tunnelProxyPort;

    // credentials must be user:password. Without a colon, userAndPassword[1] throws
    // ArrayIndexOutOfBoundsException, and anything after a second colon is dropped.
    String[] userAndPassword = credentials.split(":");
    String cmd = VpnSettings.filesDir +
        String.format(Locale.US, "redsocks.sh start http %s %d true %s %s",
            "127.0.0.1",
            localPort,
            userAndPassword[0],
            userAndPassword[1]
        );

    logger.writeLog(Log.DEBUG, "20speed", "start redsocks: %s", cmd );
    return new ProcessBuilder().command(cmd.split(" ")).redirectErrorStream(true).start().waitFor();
  }
}
