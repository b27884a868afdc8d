/*
 * The start command, not part of the test run: starts the web-service stand-in, launches App and
 * MainActivity in Robolectric (the app's host here) with the native stand-ins loaded, lets the
 * screen settle and prints what it shows. Run: mvn -q test -Dtest=StartApp
 * waitFor and screen also serve the tests.
 */
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dalnelia.MainActivity;
import stubs.webservice.WebServiceStub;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebServiceStub service = WebServiceStub.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> activity.mainLayout.getVisibility() == View.VISIBLE, 15000);
            // A condition that never holds makes this a fixed two-second wait for posted work to
            // settle.
            waitFor(() -> false, 2000);
            System.out.println(screen(activity));
        } finally {
            service.stop();
        }
    }

    /** Runs the main looper, its clock kept with real time, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Advancing the looper 25 ms per 25 ms sleep keeps its clock near real time, so
            // delayed posts fire on schedule.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The visible texts and spinner entries of the activity, then those of each open dialog. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== screen\n");
        dump(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) {
                out.append("== dialog\n");
                dump(dialog.getWindow().getDecorView(), out);
            }
        return out.toString();
    }

    static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Spinner) {
            Adapter adapter = ((Spinner) view).getAdapter();
            out.append("[");
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                out.append(i == 0 ? "" : " | ").append(adapter.getItem(i));
            out.append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
