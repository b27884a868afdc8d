/*
 * Closes its dialog and opens the order_url setting. The mode string given at construction chooses
 * between a plain URL open and the activity's website login.
 */
package app.vpn.core;

import android.util.Log;
import android.view.View;

import app.dalnelia.MainActivity;
import app.speedtest.ui.MessageDialog;

public class OpenOrderPageListener implements View.OnClickListener {

    public final MainActivity activity;
    public final MessageDialog dialog;
    public final String openMode;

    public OpenOrderPageListener(MainActivity activity, MessageDialog dialog, String mode) {
        this.activity = activity;
        this.dialog = dialog;
        this.openMode = mode;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        String orderUrl = this.activity.settings.getString("order_url");
        this.activity.logger.writeLog(Log.INFO, "TunnelApp", "opening order page (%s)", orderUrl);
        // Only the exact, case-sensitive mode "open" uses openUrl; any other value, such as
        // "Open", goes through loginToWebsite.
        if (this.openMode.equals("open")) {
            this.activity.openUrl(orderUrl);
        } else {
            this.activity.loginToWebsite(orderUrl);
        }
    }
}
