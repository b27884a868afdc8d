/*
 * Shows the time elapsed since a base instant as text, and uses each refresh to drive connection
 * upkeep. The display refreshes once a second, but only while the view is both started and visible
 * in its window. updateTicking turns those two flags into the ticking state: it starts or stops a
 * self-reposting handler message. Each tick updates the display first and then runs
 * runPeriodicChecks. That method reads the elapsed value cached by the display update and, through
 * the listener's activity, sends pings and re-checks the account.
 */
package app.dalnelia.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import app.dalnelia.MainActivity;
import app.dalnelia.MainActivity.ConnectionTicker;
import app.dalnelia.R;

import app.speedtest.ui.ApiRequestTask;
import app.vpn.core.UserAuthenticator;
import app.vpn.core.WebServiceConnector;

import java.text.DecimalFormat;

/**
 * Class that implements a very basic chronometer facility. The chronometer
 * has a start time (in {@link android.os.SystemClock#elapsedRealtime})
 * and automatically displays the elapsed time running since the base time by
 * extending {@link android.widget.TextView}.
 */
public class Chronometer extends TextView {
    /**
     * Reference instant in elapsedRealtime milliseconds. The constructor sets it to construction
     * time, so the count starts at zero until setBase is called.
     */
    public long base;
    /**
     * started is what the caller asked for, visible follows the window, and ticking is true only
     * while both are true and ticks are scheduled.
     */
    public boolean started;
    public boolean ticking;
    public boolean visible;
    /**
     * Milliseconds since base, written only by updateDisplay, so it is only as fresh as the last
     * display update.
     */
    public long elapsed;

    /**
     * runPeriodicChecks casts this to MainActivity.ConnectionTicker, so any listener set here must
     * be of that type.
     */
    public TickListener tickListener;

    public Chronometer(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        base = SystemClock.elapsedRealtime();
    }

    /**
     * Has no methods; it only types the listener field.
     */
    public interface TickListener {
    }


    /**
     * Created with the looper of the thread that builds the view. Each message of what 2 reposts
     * itself one second later while ticking holds; once ticking is false the next message does
     * nothing and the loop ends.
     */
    public Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (ticking) {
                updateDisplay(SystemClock.elapsedRealtime());
                runPeriodicChecks();
                sendMessageDelayed(Message.obtain(this, 2), 1000);
            }
        }
    };


    /**
     * Set the time that the chronometer is based on.
     *
     * @param base Time, in {@link android.os.SystemClock#elapsedRealtime}
     *             units
     */
    public void setBase(long base) {
        this.base = base;
        // Checks run before the display update here, so they see the elapsed value from the
        // previous update.
        runPeriodicChecks();
        updateDisplay(SystemClock.elapsedRealtime());
    }

    // Sends a periodic ping and re-checks the account once it has expired.
    public void runPeriodicChecks() {
        if (tickListener != null) {
            ConnectionTicker ticker = (ConnectionTicker) tickListener;
            long timeElapsed = getTimeElapsed();
            MainActivity activity = ticker.activity;
            WebServiceConnector apiHandler = activity.apiClient;
            if (apiHandler != null) {
                int pingInterval = activity.pingRate;
                // The counter is compared before it is incremented. With pingRate 3 the calls see
                // 0, 1, 2 and then 3, so a ping goes out every fourth call. A pingRate of zero or
                // less short-circuits and leaves the counter untouched.
                if (pingInterval > 0 && ticker.pingCounter++ >= pingInterval) {
                    ticker.pingCounter = 0;
                    // The counter is reset even when not connected, so a missed interval is not
                    // retried early.
                    if (apiHandler.connected) {
                        long rx = activity.rxTotal;
                        long tx = activity.txTotal;
                        ApiRequestTask request = new ApiRequestTask(apiHandler.context);
                        request.listener = apiHandler;
                        request.params.put("action", "Ping");
                        request.putJson("rx", rx);
                        request.putJson("tx", tx);
                        request.execute(new Void[0]);
                    }
                }
            }
            // checkCounter only advances while a checker exists and none is in progress. The
            // expiry check then runs on every sixth such call, unless the account is known expired.
            if (activity.authenticator != null && !UserAuthenticator.inProgress && ticker.checkCounter++ >= 5) {
                ticker.checkCounter = 0;
                if (!UserAuthenticator.expired && activity.state == MainActivity.ConnectionState.Connected) {
                    long expiry = activity.remainedSeconds;
                    // remainedSeconds is in seconds and is compared against elapsed milliseconds /
                    // 1000. An expiry of 3600 matches once 3,600,000 ms have elapsed, and a
                    // negative expiry never matches.
                    if (expiry >= 0L && expiry <= timeElapsed / 1000L) {
                        activity.logger.writeLog(4, "20speed", "user account has expired, check again..");
                        // Marks the account expired, replaces the authenticator and re-checks the
                        // stored credentials against the auth_url setting.
                        activity.accountExpired = true;
                        activity.authenticator = new UserAuthenticator(MainActivity.instance);
                        activity.authenticator.checkCredentials(activity.username, activity.password, activity.settings.getString("auth_url"));
                    }
                }
            }
        }
    }

    /**
     * Only records the request; ticking also needs the view to be visible.
     */
    public void start() {
        started = true;
        updateTicking();
    }

    public void stop() {
        started = false;
        updateTicking();
    }

    /**
     * Acts only on a change of state, so repeated start calls never queue a second message chain.
     * Starting refreshes at once and schedules the first tick one second out. Stopping removes any
     * pending tick.
     */
    public final void updateTicking() {
        boolean tick = visible && started;
        if (tick != ticking) {
            if (tick) {
                updateDisplay(SystemClock.elapsedRealtime());
                runPeriodicChecks();
                tickHandler.sendMessageDelayed(Message.obtain(tickHandler, 2), 1000);
            } else {
                tickHandler.removeMessages(2);
            }
            ticking = tick;
        }
    }

    /**
     * Example: an elapsed of 90,061,000 ms is 1 day, 1 h, 1 min and 1 s, giving the day string,
     * then ", 01:01:01". 65,000 ms gives "01:05", because zero hours are left out. A base later
     * than now makes the parts negative.
     */
    public final synchronized void updateDisplay(long now) {
        elapsed = now - base;

        String format = "";

        DecimalFormat formatter = new DecimalFormat("00");

        long remaining = elapsed;
        int days = (int) (remaining / (24 * 60 * 60 * 1000));
        remaining = remaining % (24 * 60 * 60 * 1000);
        int hours = (int) (remaining / (60 * 60 * 1000));
        remaining = remaining % (60 * 60 * 1000);
        int minutes = (int) (remaining / (60 * 1000));
        remaining = remaining % (60 * 1000);

        int seconds = (int) (remaining / 1000);

        if (days > 0)
            format += getResources().getString(days > 1 ? R.string.days : R.string.day, Integer.valueOf(days)) + ", ";

        if (hours > 0)
            format += formatter.format(hours) + ":";

        format += formatter.format(minutes) + ":";
        format += formatter.format(seconds);

        setText(format);
    }

    public long getTimeElapsed(){
// Returns the cached value; it does not read the clock.
return  elapsed;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching counts as invisible, which cancels pending ticks.
        visible = false;
        updateTicking();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        updateTicking();
    }

    public void setOnChronometerTickListener(TickListener listener) {
        tickListener = listener;
    }
}
