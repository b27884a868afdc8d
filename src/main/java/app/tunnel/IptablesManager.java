/*
 * Locates an iptables binary and uses it through a root shell to send outgoing traffic in the nat
 * OUTPUT chain to local ports 8053, 8123 and 8124. The constructor resolves the binary once into
 * iptablesPath, which both buildRules and flushRules read. redirectTraffic drives a run: it
 * flushes the chain, builds REDIRECT rules and passes them to runCommands, and falls back to DNAT
 * rules if that throws. getInstance hands out one shared instance.
 */
package app.tunnel;

import android.content.Context;
import android.util.Log;

import app.dalnelia.R;

import app.speedtest.ui.AppUtils;
import app.speedtest.ui.Logger;
import app.vpn.tunnel.TunnelManager;

import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipInputStream;

/**
 * Class to start redirection iptables
 */
public class IptablesManager
{
  public static Logger logger = Logger.getInstance();

  public String iptablesPath;
  public Context mContext;

  public static IptablesManager instance;

  /**
   * The context from the first successful call is kept, and later arguments are ignored; if the
   * constructor throws, instance stays null and the next call repeats the lookup.
   */
  public static synchronized IptablesManager getInstance(final Context context) throws IptablesException {
    if (instance == null) {
      instance = new IptablesManager(context);
    }

    return instance;
  }

  /**
   * Tries /system/bin, then /system/xbin, then a bundled binary for the CPU ABI; each path either
   * sets iptablesPath or throws, so a constructed instance always has one.
   */
  public IptablesManager(final Context context) {
    mContext = context;

    // SET THE IPTABLES BINARY
    File iptables = new File("/system/bin/", "iptables");
    if(iptables.exists()) {
      iptablesPath = iptables.getAbsolutePath();
    }
    else {
      iptables = new File("/system/xbin/", "iptables");
      if(iptables.exists()){
        iptablesPath = iptables.getAbsolutePath();
      }
      else
      {
        // USE THE BUNDLED IPTABLES VERSION
        int binaryResId = 0;
        // Both ARM ABIs use the arm7 resource; any other ABI leaves the id at 0 and reaches the
        // exception below.
        switch(AppUtils.getCpuAbi()){
          case "armeabi-v7a":
            binaryResId = R.raw.iptables_arm7;
            break;
          case "armeabi":
            binaryResId = R.raw.iptables_arm7;
            break;
          case "x86":
            binaryResId = R.raw.iptables_x86;
            break;
          default:
             binaryResId = 0;
        }

        if(binaryResId != 0) {
          // cached file
          final File file = new File( mContext.getDir("bundled-binaries", Context.MODE_PRIVATE), "iptables");
          // A file left by an earlier run is reused as it is, without extracting it or running
          // chmod again.
          if(file.exists()){
            iptablesPath = file.getAbsolutePath();
            return;
          }

          boolean success = false;
          try (InputStream raw = mContext.getResources().openRawResource( binaryResId );
               ZipInputStream zipInput = new ZipInputStream(raw);
               FileOutputStream outStream = new FileOutputStream( file )) {
            zipInput.getNextEntry();

            final byte[] buffer = new byte[8192];
            int count;
            while ((count = zipInput.read(buffer)) != -1) {
              outStream.write(buffer, 0, count);
            }
            outStream.close();
            zipInput.close();

            // change permission
            final String permission = "700";
            final String chmod = "chmod "+permission+" " + file.getAbsolutePath();
            // success becomes true only when chmod exits with 0, and the streams were closed
            // above, so the file is complete by then; an IOException or interrupt leaves it false.
            success = Runtime.getRuntime().exec(chmod).waitFor() == 0;

          } catch (IOException e) {
            logger.writeLog(Log.ERROR, "20speed", "iptables extraction failed");
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }

          if( success ){
            iptablesPath = file.getAbsolutePath();
            return;
          }
          // a partial or non-executable file would be reused by every later start
          file.delete();
        }

        // sneakyThrow lets this checked exception leave a constructor that declares none;
        // getInstance declares it, so callers that go through it still catch IptablesException.
        throw sneakyThrow(new IptablesException("cannot find iptables implementation"));
      }
    }
  }

  /**
   * The Command gets id 0 and a 2000 ms timeout; buildRules returns one newline-separated string,
   * so all rules run as one script. This method throws only for the exceptions caught below,
   * raised while getting the root shell or adding the command; how the commands end is reported
   * through the callbacks.
   */
  public final void runCommands( final String... commands ) throws IptablesException
  {
    final Command cmd = new Command(0, 2000, commands){

      @Override
      public void commandCompleted(int id, int exitCode ){
        logger.writeLog(Log.INFO, "20speed", "iptables started (%s)", exitCode);
      }

      @Override
      public void commandOutput(int id, String line) {
        logger.writeLog(Log.DEBUG, "20speed", "iptables exec output: " + line);
        super.commandOutput(id, line);
      }

      // Error lines are logged and signal TunnelManager.onTunnelError without throwing from
      // runCommands.
      @Override
      public void commandTerminated(int id, String line) {
        logger.writeLog(Log.ERROR, "20speed", "iptables exec failed (%s)", line);
        TunnelManager.onTunnelError();
      }
    };

    try {
      RootShell.getShell(true, 0, Shell.ShellContext.NORMAL, 3).add(cmd);
    } catch (IOException | TimeoutException | RootDeniedException e) {
      logger.logException("20speed", "iptables exec failed", e);
      throw new IptablesException(e.getMessage());
    }
  }

  /**
   * -A appends, so order matters: the three RETURN rules come first and let loopback traffic, TCP
   * to the DNS server and all traffic of this app's own uid leave the chain before the redirects,
   * so the app's own connections are not sent back to the local ports.
   */
  public final String buildRules(boolean redirect, String dns)
  {
    StringBuilder sb = new StringBuilder();

    // SKIP LOCAL AND DNS SERVER TRAFFIC
    sb.append("iptables -t nat -A OUTPUT -p 6 -d 0.0.0.0 -j RETURN\n".replace("0.0.0.0", "127.0.0.1"));
    // Only TCP to the DNS server is exempted, so its UDP port 53 traffic still hits the port 8053
    // rule below; a null dns throws in shellQuote.
    sb.append("iptables -t nat -A OUTPUT -p 6 -d 0.0.0.0 -j RETURN\n".replace("0.0.0.0", shellQuote(dns)));

    // UID APP
    int myUID = android.os.Process.myUid();
    // Replacing the protocol and address gives, for uid 10123, iptables -t nat -A OUTPUT -m owner
    // --uid-owner 10123 -j RETURN, which matches every protocol.
    sb.append("iptables -t nat -A OUTPUT -p 6 -d 0.0.0.0 -j RETURN\n".replace("-p 6 -d 0.0.0.0", "-m owner --uid-owner "+myUID));

    if(redirect)
    { // UDP
      sb.append("iptables -t nat -A OUTPUT -p 17 --dport 53 -j REDIRECT --to-ports 8053\n");

      // TCP - HTTP
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 80 -j REDIRECT --to-ports 8123\n");
      // TCP - HTTPS
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 443 -j REDIRECT --to-ports 8124\n");
      // TCP - other ports
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 9339 -j REDIRECT --to-ports 8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 4244 -j REDIRECT --to-ports 8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 5222 -j REDIRECT --to-ports 8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 5223 -j REDIRECT --to-ports 8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 5228 -j REDIRECT --to-ports 8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 5242 -j REDIRECT --to-ports 8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 50318 -j REDIRECT --to-ports 8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 59234 -j REDIRECT --to-ports 8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 5226 -j REDIRECT --to-ports 8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 2020 -j REDIRECT --to-ports 8124\n");
    }
    else
    { // UDP DNAT
      sb.append("iptables -t nat -A OUTPUT -p 17 --dport 53 -j DNAT --to-destination 127.0.0.1:8053\n");

      // TCP - HTTP
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 80 -j DNAT --to-destination 127.0.0.1:8123\n");
      // TCP - HTTPS
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 443 -j DNAT --to-destination 127.0.0.1:8124\n");
      // TCP - other ports
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 9339 -j DNAT --to-destination 127.0.0.1:8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 4244 -j DNAT --to-destination 127.0.0.1:8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 5222 -j DNAT --to-destination 127.0.0.1:8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 5223 -j DNAT --to-destination 127.0.0.1:8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 5228 -j DNAT --to-destination 127.0.0.1:8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 5242 -j DNAT --to-destination 127.0.0.1:8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 50318 -j DNAT --to-destination 127.0.0.1:8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 59234 -j DNAT --to-destination 127.0.0.1:8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 5226 -j DNAT --to-destination 127.0.0.1:8124\n");
      sb.append("iptables -t nat -A OUTPUT -p 6 --dport 2020 -j DNAT --to-destination 127.0.0.1:8124\n");
    }

    logger.writeLog(Log.VERBOSE, "20speed", "%s", sb);

    // Each occurrence of iptables becomes the resolved path, e.g. /system/bin/iptables; the log
    // line above still shows the bare name.
    return sb.toString().replace("iptables", iptablesPath);
  }

  /**
   * Flushing first keeps appended rules from piling up across calls. The DNAT retry runs only when
   * runCommands throws, that is, when getting the root shell or adding the command fails, not when
   * a rule fails; a second IptablesException goes to the caller.
   */
  public void redirectTraffic(String dns) throws IptablesException
  {
    flushRules();

    try {
      logger.writeLog(Log.INFO, "20speed", "run iptables (REDIRECT)");
      runCommands(this.buildRules(true, dns));
    } catch (IptablesException e) {
      logger.writeLog(Log.WARN, "20speed", "iptables REDIRECT failed, trying DNAT..");
      flushRules();

      // Fallback method
      runCommands(this.buildRules(false, dns));
    }
  }

  public void flushRules()
  {
    try {
      // Empties the whole nat OUTPUT chain, rules added elsewhere included; a failure is only
      // logged, so redirectTraffic still adds its rules.
      AppUtils.execCommand(iptablesPath + " -t nat -F OUTPUT", 2000, true);
    } catch (AppUtils.AssetSetupException e) {
      logger.writeLog(Log.ERROR, "20speed", "stop routing failed", e);
    }
  }

  // quotes a value as a single shell word
  private static String shellQuote(String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call, so no throws clause is needed; the cast is
    // erased at run time, so the checked exception passes unchanged.
    throw (T) thrown;
  }

  // iptables exception
  public static class IptablesException extends Exception {
    public IptablesException( String msg )
    {
      super( msg );
    }
  }
}
