package app.vpn.core;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.dalnelia.MainActivity;

public class ShowPanelListener implements View.OnClickListener {

    public final MainActivity activity;

    public ShowPanelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Progress is shown before fetchSettings(true) so the user sees activity while settings
        // are refetched.
        this.activity.retryButton.setVisibility(Button.GONE);
        this.activity.loadingImage.setVisibility(ImageView.VISIBLE);
        this.activity.loadingText.setVisibility(TextView.VISIBLE);
        this.activity.settings.fetchSettings(true);
    }
}
