/*
 * One log line: a priority and its message, both fixed at construction.
 */
package app.network;

public class StatusLogEntry {
	public final int priority;
	public final String message;

	public StatusLogEntry(int priority, String message) {
		this.priority = priority;
		this.message = message;
	}
}
