package app.speedtest.ui;

import android.view.animation.Animation;

import app.common.ui.state.AnimationState;

public class AnimationEndListener implements Animation.AnimationListener
{
    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if (AnimationState.afterAnimateListener != null)
            AnimationState.afterAnimateListener.onAfterAnimate();

    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
