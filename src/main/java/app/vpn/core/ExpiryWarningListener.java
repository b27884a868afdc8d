/*
 * On click, warns that the account is about to expire with an error-styled dialog whose renew
 * button opens the order page through the activity's website login. The flag and username are read
 * from the activity at click time, not when the listener is built.
 */
package app.vpn.core;

import android.util.Log;
import android.view.View;

import app.dalnelia.MainActivity;
import app.dalnelia.R;
import app.speedtest.ui.MessageDialog;

public class ExpiryWarningListener implements View.OnClickListener {

    public final MainActivity activity;

    public ExpiryWarningListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Nothing is shown unless the account is expiring and the current username is not a trial
        // account.
        if (this.activity.accountExpiringSoon &&
                !this.activity.isTrialAccount(this.activity.username)) {
            MessageDialog expiryDialog = new MessageDialog(MainActivity.instance);
            expiryDialog.setIconType(MessageDialog.IconType.DlgError);
            expiryDialog.titleView.setText(R.string.error);
            expiryDialog.messageView.setText(R.string.account_expiring);
            // Renew closes the dialog first, then logs and passes the order_url setting to
            // loginToWebsite; no other button is set on this dialog here.
            expiryDialog.setPositiveButton(R.string.renew, new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    expiryDialog.dismiss();
                    activity.logger.writeLog(Log.INFO, "TunnelApp", "user account is expiring, opening order page..");
                    activity.loginToWebsite(activity.settings.getString("order_url"));
                }
            });
            expiryDialog.show();
        }
    }
}
