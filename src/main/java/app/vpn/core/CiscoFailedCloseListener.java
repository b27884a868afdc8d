/*
 * Dismisses the MessageDialog given to its constructor on every click and does nothing else; only
 * the dialog is stored.
 */
package app.vpn.core;

import android.view.View;

import app.dalnelia.MainActivity;
import app.speedtest.ui.MessageDialog;

public class CiscoFailedCloseListener implements View.OnClickListener {
    public final MessageDialog dialog;

    // Constructor
    public CiscoFailedCloseListener(MainActivity context, MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
