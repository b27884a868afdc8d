/*
 * Applies one connection state to MainActivity when run: it records the state on the activity,
 * then sets the connect button's label, text color and background to match. It also hides the
 * login layout when connecting and shows it again once disconnected. Because it changes views, it
 * has to run on the thread that owns them.
 */
package app.dalnelia;

import androidx.core.content.ContextCompat;

import app.speedtest.ui.AppUtils;

public class ConnectionStateUpdater implements Runnable {
    public final MainActivity.ConnectionState newState;
    public final MainActivity activity;

    public ConnectionStateUpdater(MainActivity activity, MainActivity.ConnectionState newState) {
        this.activity = activity;
        this.newState = newState;
    }

    @Override
    public void run() {
        // The connect label, normal text color and default background are the starting values;
        // Disconnected keeps them, so its case only sets the color again and shows the login
        // layout.
        String buttonText = activity.getResources().getString(R.string.connect);
        String disconnectText = activity.getResources().getString(R.string.disconnect);
        String connecting = activity.getResources().getString(R.string.connecting);
        String disconnecting = activity.getResources().getString(R.string.disconnecting);

        // Colors are resolved against MainActivity.instance rather than the passed activity, so
        // that static field must already be set when this runs.
        int buttonTextColor = ContextCompat.getColor(MainActivity.instance, R.color.normal_text);
        int backgroundRes = R.drawable.bg_button_default;

        // The state is stored before any view changes, so activity.state already holds the new
        // value while the button is being restyled.
        activity.state = newState;
        switch (newState) {
            case Connecting: {
                buttonText = connecting;
                buttonTextColor = ContextCompat.getColor(MainActivity.instance, android.R.color.white);
                backgroundRes = R.drawable.bg_button_orange;
                // The login fields hide only on Connecting and reappear only on Disconnected;
                // Connected and Disconnecting leave their visibility as it was.
                AppUtils.setVisible(activity.loginLayout, false);
                break;
            }
            case Connected: {
                buttonText = disconnectText;
                buttonTextColor = ContextCompat.getColor(MainActivity.instance, android.R.color.white);
                backgroundRes = R.drawable.bg_button_red;
                break;
            }
            case Disconnecting: {
                buttonText = disconnecting;
                buttonTextColor = ContextCompat.getColor(MainActivity.instance, android.R.color.white);
                backgroundRes = R.drawable.bg_button_orange;
                break;
            }
            case Disconnected: {
                buttonTextColor = ContextCompat.getColor(MainActivity.instance, R.color.normal_text);
                AppUtils.setVisible(activity.loginLayout, true);
                break;
            }
        }

        activity.connectButton.setBackgroundResource(backgroundRes);
        activity.connectButton.setText(buttonText);
        activity.connectButton.setTextColor(buttonTextColor);
    }
}
