// Stand-in for the OpenVPN engine's OpenVPNService (de.blinkt.openvpn, served by no registry
// here). Started by LaunchVPN with a profile's UUID, it reports CONNECTING, then CONNECTED once the
// profile's remote answers on TCP; while connected it sends a few bytes a second, counts what goes
// out and comes in and reports the totals to VpnStatus. A remote that does not answer or drops the
// connection gives DISCONNECTED; stopVPN gives NOPROCESS. It sets up no VPN on this machine.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class OpenVPNService extends Service {
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    public long connectTime;
    public String serverName;
    public String appModeDesc;
    public String remainedTime;
    public String expireDate;
    public VpnProfile server;
    private Socket socket;
    private volatile boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        // A start while a connection is up is ignored, even for another profile, whereas the
        // engine's service stops the old connection and starts the new one.
        if (profile != null && socket == null) {
            server = profile;
            appModeDesc = profile.mAppModeDesc;
            stopped = false;
            socket = new Socket();
            final Socket s = socket;
            new Thread(() -> run(s, profile), "OpenVPNService").start();
        }
        return START_NOT_STICKY;
    }

    private void run(Socket s, VpnProfile profile) {
        // Only CONNECTING, CONNECTED, DISCONNECTED and NOPROCESS are ever reported; the engine
        // also passes on OpenVPN's intermediate states, such as WAIT, AUTH, GET_CONFIG and
        // ASSIGN_IP.
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        long tx = 0, rx = 0;
        try {
            s.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort), 10000);
            s.setSoTimeout(100);
            connectTime = SystemClock.elapsedRealtime();
            ProfileManager.connectedProfile = profile;
            VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            while (true) {
                out.write(buf, 0, 16);
                out.flush();
                tx += 16;
                try {
                    int n = in.read(buf);
                    if (n < 0)
                        throw new IOException("connection closed by the remote");
                    rx += n;
                } catch (SocketTimeoutException e) {
                    // nothing came in
                }
                VpnStatus.updateByteCount(tx, rx);
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            closeSocket(s);
            if (stopped) {
                VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            } else {
                VpnStatus.logException(e);
                VpnStatus.updateStateString("DISCONNECTED", e.getMessage(), 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
            stopSelf();
        }
    }

    private synchronized void closeSocket(Socket s) {
        try {
            if (s != null)
                s.close();
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
        if (socket == s)
            socket = null;
    }

    public void stopVPN(boolean replaceConnection) throws RemoteException {
        stopped = true;
        closeSocket(socket);
        stopSelf();
    }
}
