/*
 * Click handler that closes its dialog and then starts a free-account request on the supplied
 * FreeAccountRequester, whose callback receives the account or the failure reason.
 */
package app.vpn.core;

import android.view.View;

import app.speedtest.ui.MessageDialog;

public class FreeAccountListener implements View.OnClickListener {

    public final MessageDialog dialog;
    public final FreeAccountRequester accountRequester;

    public FreeAccountListener(FreeAccountRequester accountRequester, MessageDialog dialog) {
        this.accountRequester = accountRequester;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // request a free account
        this.dialog.dismiss();
        this.accountRequester.requestFreeAccount();
    }
}
