/*
 * Adds one message with its priority to the VPN service's status log when run, and caps the log
 * size.
 */
package app.network;

import app.openconnect.core.OpenVpnService;

public class StatusLogTask implements Runnable {
	public final int priority;
	public final String message;
	public final OpenVpnService vpnService;

	public StatusLogTask(OpenVpnService service, int priority, String message) {
		this.vpnService = service;
		this.priority = priority;
		this.message = message;
	}

	@Override
	public void run() {
		StatusLog statusLog = vpnService.statusLog;
		StatusLogEntry entry = new StatusLogEntry(priority, message);
		statusLog.entries.add(entry);
		// keep only the newest 512 entries
		while (statusLog.entries.size() > 512) {
			// Entries are appended at the end, so index 0 is always the oldest one dropped.
			statusLog.entries.remove(0);
		}
	}
}
