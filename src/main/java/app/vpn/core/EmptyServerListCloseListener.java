/*
 * Stores the given MessageDialog in a final field and calls its dismiss from onClick; the
 * MainActivity argument is not kept.
 */
package app.vpn.core;

import android.view.View;

import app.dalnelia.MainActivity;
import app.speedtest.ui.MessageDialog;

/**
 * Button handler whose only effect is closing the dialog it was built with.
 */
public class EmptyServerListCloseListener implements View.OnClickListener {

    public final MessageDialog dialog;

    public EmptyServerListCloseListener(MainActivity activity, MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
