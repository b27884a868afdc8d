/*
 * Reports a back swipe: a mostly horizontal fling to the left that starts in the rightmost tenth
 * of the container and travels more than a fifth of its width.
 */
package app.speedtest.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class SwipeListener extends GestureDetector.SimpleOnGestureListener
{
    public ViewGroup container;
    public SwipeCallback listener;

    public interface SwipeCallback
    {
        void onSwipeBack();
    }

    public SwipeListener(SwipeCallback listener, ViewGroup container)
    {
        this.container = container;
        this.listener = listener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        float deltaY = e1.getY() - e2.getY();
        float deltaX = e1.getX() - e2.getX();

        // With a container 1000 wide, a fling from x 950 to x 700 starts past 900 and covers 250,
        // more than 200, so it counts when the vertical travel is smaller.
        if (e1.getX() > (float) (container.getWidth() * 0.9) && Math.abs(deltaX) > Math.abs(deltaY) &&
                Math.abs(deltaX) > (float) (container.getWidth() * 0.2))
        {
            // A positive deltaX means the finger moved left.
            if (deltaX > 0)
            {
                if (listener != null)
                {
                    listener.onSwipeBack();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
        // Returning true claims the down event; otherwise GestureDetector would not report the
        // fling that follows.
        return true;
    }
}
