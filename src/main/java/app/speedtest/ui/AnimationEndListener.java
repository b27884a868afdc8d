/*
 * Forwards the end of any animation it is attached to onward to the static toggle callback on
 * DeviceIdUtil, doing nothing when none is set; start and repeat events are ignored.
 */
package app.speedtest.ui;

import android.view.animation.Animation;

import app.common.ui.DeviceIdUtil;

public class AnimationEndListener implements Animation.AnimationListener
{
    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if (DeviceIdUtil.toggleCallback != null)
            DeviceIdUtil.toggleCallback.onAfterAnimate();

    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
