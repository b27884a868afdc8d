/*
 * Holds the target URL, remote IP, credentials and context that KickUserTask reads when it sends
 * its request.
 */
package app.vpn.core;

import android.content.Context;

import app.speedtest.ui.Logger;

public class KickRequest {
    public String authUrl;
    public String remoteIp;
    public String username;
    public String password;
    public Context context;
    public Logger logger = Logger.getInstance();

    public KickRequest(Context context) {
        this.context = context;
    }

}
