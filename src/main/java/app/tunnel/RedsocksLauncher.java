package app.tunnel;

import android.util.Log;

import app.speedtest.ui.Logger;
import app.vpn.core.VpnSettings;
import lib.process.control.Zebedee;

import java.io.IOException;
import java.util.Locale;

public class RedsocksLauncher
{
  public static Logger logger = Logger.getInstance();

  // kills the redsocks process
  public static boolean isRedsocksRunning()
  {
    VpnSettings config = VpnSettings.getInstance();
    return Zebedee.stopZebedee("redsocks", config.hasRootAccess());
  }

  public static int startRedsocks( String serverAddress ) throws IOException, InterruptedException
  {
    VpnSettings config = VpnSettings.getInstance();

    // STOP PROCESS
    if(Zebedee.isZebedeeRunning("redsocks", config.hasRootAccess()) ) {
      logger.writeLog(Log.INFO, "20speed", "redsocks is already running, trying to stop first..");
      isRedsocksRunning();
    }

    int localPort = config.tunnelProxyPort;

    // serverAddress must be host:port. Without a colon, remoteAddr[1] throws
    // ArrayIndexOutOfBoundsException, and anything after a second colon is dropped.
    String[] remoteAddr = serverAddress.split(":");
    String cmd = VpnSettings.filesDir +
        String.format(Locale.US, "redsocks.sh start http %s %d true %s %s",
            "127.0.0.1",
            localPort,
            remoteAddr[0],
            remoteAddr[1]
        );

    logger.writeLog(Log.DEBUG, "20speed", "start redsocks: %s", cmd );
    // This waits for redsocks.sh and returns its exit code.
    return new ProcessBuilder().command(cmd.split(" ")).redirectErrorStream(true).start().waitFor();
  }
}
