/*
 * Shrinks a view's layout height linearly from startHeight toward zero over the animation, then
 * hides it with GONE on the final frame.
 */
package app.speedtest.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CollapseAnimation extends Animation {
    public final int startHeight;
    public final View view;

    public CollapseAnimation(View view, int startHeight) {
        this.view = view;
        this.startHeight = startHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // The last frame sets GONE instead of height 0, so the layout height keeps the last
        // in-between value.
        if (interpolatedTime == 1)
            view.setVisibility(View.GONE);
        else {
            ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
            // Example: startHeight 200 at interpolatedTime 0.25 gives 200 - 50 = 150.
            layoutParams.height = startHeight - (int) (startHeight * interpolatedTime);
            view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
