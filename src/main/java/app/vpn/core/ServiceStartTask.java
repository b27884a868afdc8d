/*
 * Either refreshes the server list, when the activity reports the service running, or prepares the
 * helper tools from scratch. From scratch, it clears iptables rules on rooted devices and stops
 * the pdnsd, zebedee and redsocks helpers. It then copies the common and platform-specific asset
 * folders, marks the helpers executable and fetches settings. A copy failure shows an error dialog
 * and returns before settings are fetched.
 */
package app.vpn.core;

import android.os.Build;
import android.util.Log;
import android.widget.CheckBox;

import app.dalnelia.MainActivity;
import app.dalnelia.R;

import app.speedtest.ui.AppUtils;

import app.tunnel.IptablesManager;
import app.tunnel.PdnsdLauncher;
import app.tunnel.RedsocksLauncher;
import app.tunnel.ZebedeeReporter;

import java.io.IOException;

public class ServiceStartTask implements Runnable {

    public final MainActivity activity;

    public ServiceStartTask (MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.logger.writeLog(Log.INFO, "TunnelApp", "is service running? %s", this.activity.serviceRunning);
        if (this.activity.serviceRunning) {
            this.activity.showMainLayout();
            // service already running; only reload the server list
            ServerManager serverManager = new ServerManager(MainActivity.instance);
            String serverList = this.activity.settings.getString("servers");
            // Same parse as in ServiceSelectListener, using the activity's current mode.
            serverManager.parseServers(serverList, this.activity.mode, false, ((CheckBox) this.activity.findViewById(R.id.chk_just_binance)).isChecked(), this.activity.settings.getString("binance_forbidden_country"));
        }
        else {
            if (this.activity.deviceRooted) {
                // clear previous iptables rules
                try {
                    // A flush failure is only logged; setup continues with the copy below.
                    IptablesManager.getInstance(MainActivity.instance).flushRules();
                } catch (IptablesManager.IptablesException e) {
                    this.activity.logger.logException("TunnelApp", "error clear routing", e);
                }
            }
            int copiedFiles = 0;
            try {
                // The three helpers are stopped before their files are copied again below.
                PdnsdLauncher.stopPdnsd();
                ZebedeeReporter.stopZebedee();
                RedsocksLauncher.stopRedsocks();
                String platform;
                // KITKAT_WATCH is API 20, so API 20 and up read exec/android-16/<abi>, while for
                // example API 19 reads exec/android-9/<abi>.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    platform = "android-16";
                }
                else {
                    platform = "android-9";
                }
                this.activity.logger.writeLog(Log.DEBUG, "TunnelApp", "app platform: %s", platform);
                copiedFiles += AppUtils.copyAssetFolder(MainActivity.instance, "files");
                copiedFiles += AppUtils.copyAssetFolder(MainActivity.instance, "exec/" + platform + "/" + AppUtils.getAbi());
                // chmod 700 gives the owner read, write and execute and removes all access for
                // others, so the copied helpers and script can be run.
                AppUtils.runCommand("chmod 700 " + VpnSettings.filesDir + "zebedee", 2000, this.activity.deviceRooted);
                AppUtils.runCommand("chmod 700 " + VpnSettings.filesDir + "pdnsd", 2000, this.activity.deviceRooted);
                AppUtils.runCommand("chmod 700 " + VpnSettings.filesDir + "redsocks", 2000, this.activity.deviceRooted);
                AppUtils.runCommand("chmod 700 " + VpnSettings.filesDir + "redsocks.sh", 2000, this.activity.deviceRooted);
            } catch (IOException | AppUtils.AssetSetupException e) {
                this.activity.logger.logException("TunnelApp", "copy assets failed", e);
                // fatal error occurred, do not continue
                this.activity.showErrorDialog(R.string.general_app_failure);
                return;
            }
            // copiedFiles is the sum of both copyAssetFolder counts.
            this.activity.logger.writeLog(Log.INFO, "TunnelApp", "%s files transferred from assets", copiedFiles);
            this.activity.logger.writeLog(Log.INFO, "TunnelApp", "fetch settings..");
            this.activity.settings.fetchSettings(true);
        }
    }
}
