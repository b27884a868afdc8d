/*
 * Closes its dialog, then builds a fresh FreeAccountRequester on MainActivity.instance and
 * requests a free account. Results reach that activity through its FreeAccountCallback methods.
 */
package app.vpn.core;

import android.view.View;

import app.dalnelia.MainActivity;
import app.speedtest.ui.MessageDialog;

public class GetFreeAccountListener implements View.OnClickListener {

    public final MessageDialog dialog;

    public GetFreeAccountListener(MainActivity activity, MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // request a new free account for the user
        this.dialog.dismiss();
        FreeAccountRequester accountRequester = new app.vpn.core.FreeAccountRequester(MainActivity.instance);
        accountRequester.requestFreeAccount();
    }
}
