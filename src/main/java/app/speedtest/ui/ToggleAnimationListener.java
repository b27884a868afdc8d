/*
 * Once the first animation ends, shows one view, hides another and expands a third from height
 * zero to its measured full height. Before measuring, it calls onBeforeAnimate on the static
 * ToggleCallback held by DeviceIdUtil, if one is set. The expand animation gets an
 * AnimationEndListener.
 */
package app.speedtest.ui;

import android.view.View;
import android.view.animation.Animation;

import app.common.ui.DeviceIdUtil;

public class ToggleAnimationListener implements Animation.AnimationListener {
    public final View hideView;
    public final View showView;
    public final View expandView;

    public ToggleAnimationListener(View showView, View hideView, View expandView) {
        this.showView = showView;
        this.hideView = hideView;
        this.expandView = expandView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        showView.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
        ToggleCallback toggleCallback = DeviceIdUtil.toggleCallback;
        if (toggleCallback != null)
            toggleCallback.onBeforeAnimate();
        // Measures at the parent's exact width with unlimited height to get the full content
        // height, then sets the height to 0 so the animation grows it from nothing.
        expandView.measure(View.MeasureSpec.makeMeasureSpec(((View) expandView.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        expandView.getLayoutParams().height = 0;
        int height = expandView.getMeasuredHeight();
        expandView.setVisibility(View.VISIBLE);

        Animation expand = new HeightAnimation(expandView, height);
        expand.setAnimationListener(new AnimationEndListener());
        // The duration is 2 ms per dp of height: 300 px at density 1.5 is 200 dp, which gives 400
        // ms.
        expand.setDuration((int) (2 * height / expandView.getContext().getResources().getDisplayMetrics().density));
        expandView.startAnimation(expand);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
