/*
 * Starts the external zebedee process and relays the traffic counts it reports. startZebedee stops
 * any running instance, then picks three free ports in order: a status port served by
 * ReporterServerTask on a background thread, a proxy port and a DNS port, both stored in
 * VpnSettings. It then builds the command line, runs the process and blocks until it exits,
 * returning its exit code, or -1 when a port can't be found. The reporter thread reads signed ints
 * from zebedee, forwards them through the TunnelBroadcaster as transfer counts, and closes the
 * server socket when the client goes away.
 */
package app.tunnel;

import android.util.Log;

import app.vpn.core.ServerEntry;
import app.vpn.core.VpnSettings;
import app.speedtest.ui.AppUtils;
import app.speedtest.ui.Logger;
import lib.process.control.EngineProcess;
import app.vpn.tunnel.TunnelManager;
import common.text.StringBuilderFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;

public class ZebedeeReporter {
	/**
	 * Shared across instances: set when the reporter server starts and reset to null after its
	 * loop ends normally.
	 */
	public static Thread reporterThread;
	public static Logger log;
	public TunnelBroadcaster broadcaster;
	public ServerSocket serverSocket;

	static {
		log = Logger.getInstance();
	}

	public ZebedeeReporter() {
		// TunnelManager.appContext must be set before a reporter is built.
		broadcaster = new TunnelBroadcaster(TunnelManager.appContext);
	}

	public static boolean isZebedeeRunning() {
		return EngineProcess.isRunning("zebedee", VpnSettings.getInstance().hasRootAccess());
	}

	public static boolean stopZebedee() {
		return EngineProcess.stop("zebedee", VpnSettings.getInstance().hasRootAccess());
	}

	public int startZebedee(ServerEntry server) throws IOException, InterruptedException {
		int localPort;
		int statusPort;
		int tunnelPort;
		VpnSettings settings;

		// The result of stopZebedee isn't checked before new ports are chosen.
		if (EngineProcess.isRunning("zebedee", VpnSettings.getInstance().hasRootAccess())) {
			log.writeLog(Log.INFO, "relaybox", "zebedee is already running, trying to stop first..");
			stopZebedee();
		}

		// A result of 0 means no free port was found.
		statusPort = AppUtils.findFreePort(9000, 30);
		if (statusPort == 0) {
			log.writeLog(Log.ERROR, "relaybox", "zebedee reporter failed, no ports is available");
			return -1;
		}

		log.writeLog(Log.DEBUG, "relaybox", "startReporter %d", new Object[]{statusPort});

		try {
			serverSocket = new ServerSocket(statusPort);
			// A timeout of 0 makes accept wait with no limit for zebedee to connect.
			serverSocket.setSoTimeout(0);
			reporterThread = new Thread(new ReporterServerTask());
			reporterThread.start();
			log.writeLog(Log.DEBUG, "relaybox", "zebedee reporter server started");
		} catch (IOException e) {
			// Only logged: startup goes on without a reporter.
			log.logException("relaybox", "starting zebedee reporter server failed", e);
		}

		localPort = AppUtils.findFreePort(8080, 30);
		if (localPort == 0) {
			log.writeLog(Log.ERROR, "relaybox", "unable to find free local port for zebedee proxy");
			return -1;
		}

		settings = VpnSettings.getInstance();
		// Each port is written under the settings lock so other threads reading it see the stored
		// value.
		synchronized (settings) {
			settings.tunnelProxyPort = localPort;
		}

		tunnelPort = AppUtils.findFreePort(9053, 30);
		if (tunnelPort == 0) {
			log.writeLog(Log.ERROR, "relaybox", "unable to find free local port for zebedee DNS");
			return -1;
		}

		settings = VpnSettings.getInstance();
		synchronized (settings) {
			settings.tunnelDnsPort = tunnelPort;
		}

		String commandFormat = StringBuilderFactory.concat(VpnSettings.filesDir,
				"zebedee -U -v %s -i %s -o %s -w %s -T %s %s:%s:%s %s:%s:%s");
		String pidFile = StringBuilderFactory.concat(VpnSettings.filesDir, "zebedee.pid");
		String logFile = StringBuilderFactory.concat(VpnSettings.filesDir, "zebedee.log");
		String command = String.format(Locale.US, commandFormat,
				new Object[]{0, pidFile, logFile, statusPort,
						server.port, localPort, server.ip, server.alternateIp, tunnelPort, "8.8.8.8", 53});
		log.writeLog(Log.VERBOSE, "relaybox", command);

		// The output is merged with stderr, and waitFor blocks the caller until zebedee exits.
		return (new ProcessBuilder()).command(command.split(" ")).redirectErrorStream(true).start().waitFor();
	}

	public void closeServerSocket() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			log.logException("relaybox", "could not close zebedee reporter socket", e);
		}
	}

	/**
	 * An inner class, so it uses the outer serverSocket and broadcaster; it serves one client and
	 * then closes the server socket.
	 */
	public class ReporterServerTask implements Runnable {
		@Override
		public void run() {
			DataInputStream input = null;
			DataOutputStream output = null;
			Socket client = null;

			try {
				try {
					client = serverSocket.accept();
					log.writeLog(Log.DEBUG, "relaybox", "zebedee reporter client connected");
					input = new DataInputStream(client.getInputStream());
					output = new DataOutputStream(client.getOutputStream());

					while (true) {
						int byteCount;
						try {
							// Each report is a 4-byte big-endian int; any read failure, end of
							// stream included, is taken as a disconnect.
							byteCount = input.readInt();
						} catch (IOException e) {
							log.writeLog(Log.DEBUG, "relaybox", "zebedee reporter client disconnected");
							break;
						}

						// The sign gives the direction: 1500 sends (1500, 0), while -512 is
						// negated and sends (0, 512); 0 goes into the second slot.
						if (byteCount > 0) {
							broadcaster.sendDataTransfer(byteCount, 0L);
						} else {
							broadcaster.sendDataTransfer(0L, -byteCount);
						}

						// One byte goes back after each report.
						output.write(20);
					}
				} catch (SocketTimeoutException e) {
					log.logException("relaybox", "zebedee reporter socket timed out", e);
					closeServerSocket();
				} catch (IOException e) {
					log.logException("relaybox", "error reading from zebedee reporter socket", e);
				}
			} catch (Throwable t) {
				// unexpected failure: release everything, then let it propagate
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
					if (client != null) {
						client.close();
					}
					closeServerSocket();
				} catch (IOException e) {
					log.logException("relaybox", "could not close zebedee reporter socket", e);
				}
				throw t;
			}

			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
				if (client != null) {
					client.close();
				}
				// The server socket is closed too, so a new reporter needs another startZebedee
				// call.
				closeServerSocket();
			} catch (IOException e) {
				log.logException("relaybox", "could not close zebedee reporter socket", e);
			}

			reporterThread = null;
			log.writeLog(Log.DEBUG, "relaybox", "zebedee reporter server stopped");
		}
	}
}
