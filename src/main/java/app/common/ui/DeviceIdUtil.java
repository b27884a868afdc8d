/*
 * Reads the device's Settings.Secure ANDROID_ID for the web service, and swaps two views inside a
 * container. The swap collapses the container, lets a ToggleAnimationListener switch the views,
 * and grows the container back while reporting to the static toggleCallback.
 */
package app.common.ui;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;

import app.speedtest.ui.CollapseAnimation;
import app.speedtest.ui.ToggleAnimationListener;
import app.speedtest.ui.ToggleCallback;

/**
 * The device id sent to the web service, and the animated switch between two layouts.
 */
public class DeviceIdUtil {
    // Told before and after the container grows back (MainActivity sets itself here).
    public static ToggleCallback toggleCallback;

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Collapses container, then shows one view, hides the other and grows container again.
    public static void setVisibleLayout(View container, View show, View hide) {
        int height = container.getMeasuredHeight();
        Animation collapse = new CollapseAnimation(container, height);
        collapse.setAnimationListener(new ToggleAnimationListener(show, hide, container));
        // The duration is 2 ms per density-independent pixel. A 300 px container at density 2.0
        // collapses in 300 ms, and a zero height gives a zero duration.
        collapse.setDuration((int) (2 * height / container.getContext().getResources().getDisplayMetrics().density));
        container.startAnimation(collapse);
    }
}
