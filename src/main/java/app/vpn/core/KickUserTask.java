/*
 * Sends a kickUser API request built from a KickRequest's URL, credentials and remote IP, then
 * logs it. The KickRequest fields are read when run executes, so they must be set before the task
 * runs.
 */
package app.vpn.core;

import android.util.Log;

import app.speedtest.ui.ApiRequestTask;

public class KickUserTask implements Runnable {

    public final KickRequest request;

    public KickUserTask(KickRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // send kick user request, no reply is handled
        ApiRequestTask apiRequest = new ApiRequestTask(request.context, request.authUrl);
        apiRequest.params.put("apicode", "YOUR_API_CODE");
        apiRequest.params.put("action", "kickUser");
        apiRequest.params.put("username", request.username);
        apiRequest.params.put("password", request.password);
        apiRequest.params.put("rip", request.remoteIp);
        apiRequest.execute();
        request.logger.writeLog(Log.INFO, "TunnelApp", "kick user out");
    }
}
