/*
 * Grows a view's height from zero toward targetHeight in step with the animation's interpolated
 * time.
 */
package app.speedtest.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation
{
    public final int targetHeight;
    public final View view;

    public HeightAnimation(View view, int targetHeight)
    {
        this.view = view;
        this.targetHeight = targetHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Height scales linearly with time: a target of 200 at time 0.5 gives 100. On the last
        // frame it becomes WRAP_CONTENT, so the view can still resize to later content.
        int newHeight = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                (int) (targetHeight * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds()
    {
        // Returning true tells the framework the view's bounds change while this runs.
        return true;
    }
}
