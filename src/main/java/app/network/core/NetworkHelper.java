/*
 * Stores a context in a static field, which stays null until init runs.
 */
package app.network.core;

import android.content.Context;

// Keeps the application context for the network classes; App.onCreate calls init once.
public class NetworkHelper {
	public static Context context;

	public static void init(Context ctx) {
		context = ctx;
	}
}
