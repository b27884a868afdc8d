/*
 * Sends one DNS query for the receiver's pingHost to its target. Whatever the outcome, it then
 * hands back to the receiver's UI handler, which clears the active flag, notifies the listener,
 * reschedules the alarm while keepAliveRunning is set and releases the wake lock. buildQuery makes
 * the packet.
 */
package app.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class KeepAliveTask implements Runnable {
	public final KeepAliveReceiver receiver;
	public final Context ctx;

	public KeepAliveTask(KeepAliveReceiver receiver, Context ctx) {
		this.receiver = receiver;
		this.ctx = ctx;
	}

	@Override
	public void run() {
		// Runs on the worker thread: looks up pingHost at the target DNS server and waits up to 5 s
		// for the answer. An unanswered keep-alive is not an error.
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] query = buildQuery(receiver.pingHost);
			socket.setSoTimeout(5000);
			socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(receiver.target), 53));
			// The reply's content is never read. A timeout throws SocketTimeoutException, which is
			// an IOException, so it falls into the empty catch like any send failure.
			socket.receive(new DatagramPacket(new byte[512], 512));
		} catch (IOException e) {
		}
		receiver.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				receiver.listener.keepAliveActive = false;
				receiver.listener.update();
				if (receiver.keepAliveRunning) {
					KeepAliveReceiver.scheduleAlarmFor(receiver, ctx, receiver.intervalMillis);
				}
				// The wake lock stays held until the next alarm has been scheduled.
				receiver.wakeLock.release();
			}
		});
	}

	// A DNS query with one question, the A record of host.
	public static byte[] buildQuery(String host) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0x4b, 0x41, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
		// Each dot-separated label is written as its length byte followed by its ASCII characters,
		// so "a.bc" becomes 1, 'a', 2, 'b', 'c' before the closing bytes.
		for (String label : host.split("\\.")) {
			out.write(label.length());
			out.write(label.getBytes(StandardCharsets.US_ASCII), 0, label.length());
		}
		out.write(new byte[]{0, 0, 1, 0, 1}, 0, 5);
		return out.toByteArray();
	}
}
