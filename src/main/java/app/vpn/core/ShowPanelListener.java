/*
 * On click, hides the retry button, shows the loading image and text, then fetches settings again
 * with true, the same call ServiceStartTask makes.
 */
package app.vpn.core;

import android.view.View;

import app.dalnelia.MainActivity;

public class ShowPanelListener implements View.OnClickListener {

    public final MainActivity activity;

    public ShowPanelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.retryButton.setVisibility(View.GONE);
        this.activity.loadingImage.setVisibility(View.VISIBLE);
        this.activity.loadingText.setVisibility(View.VISIBLE);
        this.activity.settings.fetchSettings(true);
    }
}
