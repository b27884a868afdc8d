/*
 * Starts and stops the pdnsd DNS process. startPdnsd stops any running copy, picks a free local
 * port, records it in the shared VpnSettings, writes pdnsd.conf from the pdnsd-tpl.conf asset and
 * runs the binary from VpnSettings.filesDir. It returns -1 when no port is found or the config
 * cannot be written; otherwise it returns the exit status of the started command.
 */
package app.tunnel;

import android.content.Context;
import android.util.Log;

import app.speedtest.ui.Logger;
import app.speedtest.ui.AppUtils;
import app.vpn.core.VpnSettings;
import lib.process.control.EngineProcess;

import java.io.IOException;
import java.util.Locale;

public class PdnsdLauncher
{
  public static Logger logger = Logger.getInstance();

  // kills the pdnsd process
  public static boolean stopPdnsd()
  {
    VpnSettings config = VpnSettings.getInstance();
    return EngineProcess.stop("pdnsd", config.hasRootAccess());
  }

  public static int startPdnsd( Context context ) throws IOException, InterruptedException
  {
    VpnSettings config = VpnSettings.getInstance();

    // STOP PROCESS
    if(EngineProcess.isRunning("pdnsd", config.hasRootAccess()) ) {
      logger.writeLog(Log.INFO, "20speed", "pdnsd is already running, trying to stop first..");
      stopPdnsd();
    }

    // SET THE FREE PORT TO USE
    int localPort = AppUtils.findFreePort( 8053, 30 );
    // The search starts at 8053, the port the iptables rules send DNS to; 0 from findFreePort
    // means no port was found.
    if( localPort==0 ) {
      logger.writeLog(Log.ERROR, "20speed", "pdnsd failed, no port is available");
      return -1;
    }
    synchronized (config) {
      // The chosen port is stored in config.pdnsdPort under the config lock.
      config.pdnsdPort = localPort;
    }

    // SET THE DNS SERVER PORT
    int remotePort = config.tunnelDnsPort;

    // GENERATE THE PDNSD CONFIG FILE
    String app_dir = VpnSettings.filesDir;
    try {
      // EXTRACT FROM THE TEMPLATE
      String content = AppUtils.readAsset(context, "pdnsd-tpl.conf");
      content = content.replace("$local_port", Integer.toString(localPort) );
      content = content.replace("$remote_port", Integer.toString(remotePort) );
      content = content.replace("$cache_dir", app_dir );
      // filesDir is joined without a separator, so it must already end with one for the pid and
      // config paths to land inside it.
      content = content.replace("$pid_file", app_dir +"pdnsd.pid" );
      AppUtils.writeFile(context, "pdnsd.conf", content);
    } catch (IOException e) {
      logger.writeLog(Log.ERROR, "20speed", "generate config file failed (%s)", e.getMessage());
      return -1;
    }

    String cmd = new StringBuilder( app_dir )
        .append(String.format(Locale.US, "pdnsd -d --nodebug -c %s", app_dir + "pdnsd.conf"))
        .toString();

    // The command is split on spaces, so filesDir must contain none; waitFor blocks the caller
    // until the process exits and returns its status.
    return new ProcessBuilder().command(cmd.split(" ")).redirectErrorStream(true).start().waitFor();
  }
}
