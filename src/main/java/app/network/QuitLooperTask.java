/*
 * Ends the message loop of whichever thread runs it.
 */
package app.network;

import android.os.Looper;

public class QuitLooperTask implements Runnable {
	public QuitLooperTask(KeepAliveReceiver keepAlive) {
	}

	@Override
	public void run() {
		Looper.myLooper().quit();
	}
}
