/*
 * Runs a periodic keep-alive on one-shot wake-up alarms. start creates a worker thread, a partial
 * wake lock and the first alarm. Each alarm broadcast that arrives while running acquires the wake
 * lock, marks the listener active and posts a KeepAliveTask to the worker thread, so start must
 * run before any alarm is received.
 */
package app.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

public class KeepAliveReceiver extends BroadcastReceiver {
	public String pingHost;
	public boolean keepAliveRunning;
	public int intervalMillis;
	public PendingIntent pendingIntent;
	public Handler uiHandler;
	public Handler workerHandler;
	public String target;
	public KeepAliveListener listener;
	public PowerManager.WakeLock wakeLock;

	public KeepAliveReceiver(int intervalSeconds, String target, KeepAliveListener listener) {
		pingHost = "www.google.com";
		// Seconds become milliseconds, so 30 gives 30000; 0 makes start do nothing.
		intervalMillis = intervalSeconds * 1000;
		this.target = target;
		this.listener = listener;
	}

	public static void scheduleAlarmFor(KeepAliveReceiver keepAlive, Context ctx, int delayMillis) {
		keepAlive.scheduleAlarm(ctx, delayMillis);
	}

	public final void scheduleAlarm(Context ctx, int delayMillis) {
		Intent intent = new Intent("app.openconnect.KEEPALIVE_ALARM");
		int flags;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		} else {
			flags = PendingIntent.FLAG_UPDATE_CURRENT;
		}

		// The same action and request code 0 give the same PendingIntent each time, so set
		// replaces any pending alarm rather than adding one; FLAG_IMMUTABLE exists only from API
		// 23.
		pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, flags);
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pendingIntent);
	}

	public void start(Context ctx) {
		if (intervalMillis == 0) {
			return;
		}

		HandlerThread handlerThread = new HandlerThread("KeepAlive");
		handlerThread.start();
		workerHandler = new Handler(handlerThread.getLooper());
		// new Handler() binds to the calling thread's looper, so start needs a thread that has
		// one.
		uiHandler = new Handler();
		PowerManager powerMgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KeepAlive");
		keepAliveRunning = true;
		scheduleAlarm(ctx, intervalMillis);
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent.getAction().equals("app.openconnect.KEEPALIVE_ALARM")) {
			// Alarms from set fire once, so the stored intent is spent.
			pendingIntent = null;
			if (keepAliveRunning) {
				wakeLock.acquire();
				listener.keepAliveActive = true;
				listener.update();
				workerHandler.post(new KeepAliveTask(this, ctx));
			}
		}
	}
}
