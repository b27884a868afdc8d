/*
 * Dismisses the held MessageDialog on click and starts nothing else, unlike FreeAccountListener,
 * which also requests an account.
 */
package app.vpn.core;

import android.view.View;

import app.speedtest.ui.MessageDialog;

public class DismissListener implements View.OnClickListener {

    public final MessageDialog dialog;

    public DismissListener(FreeAccountRequester accountRequester, MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
