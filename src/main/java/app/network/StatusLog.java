/*
 * Holds StatusLogEntry items in a public ArrayList that callers change directly.
 */
package app.network;

import java.util.ArrayList;

// The service's status log, oldest entry first; StatusLogTask adds to it.
public class StatusLog {
	public final ArrayList<StatusLogEntry> entries = new ArrayList<>();
}
