package app.vpn.core;

import android.util.Log;

import app.speedtest.ui.ApiRequestTask;

/**
 * Sends a kickUser call built from a KickRequest.
 */
public class KickUserTask implements Runnable {

    public final KickRequest request;

    public KickUserTask(KickRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // send kick user request, no reply is handled
        ApiRequestTask request = new ApiRequestTask(this.request.context, this.request.serverKey);
        request.params.put("apicode", "YOUR_API_CODE");
        request.params.put("action", "kickUser");
        request.params.put("username", this.request.username);
        request.params.put("password", this.request.password);
        request.params.put("rip", this.request.remoteIp);
        request.execute();
        this.request.logger.writeLog(Log.INFO, "TunnelApp", "kick user out");
    }
}
