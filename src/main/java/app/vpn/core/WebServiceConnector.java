/*
 * Reports a session to the web service. connect builds a Connect request with the app version, OS
 * level, service, country, server and username, and registers this object as that request's
 * listener. onResponse then sets connected from the returned connection_id. Errors and failures
 * are only logged and leave connected unchanged.
 */
package app.vpn.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.speedtest.ui.ApiRequestTask;
import app.speedtest.ui.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceConnector implements ApiRequestTask.ResponseListener {
    public Logger logger;
    public Context context;  // caller's context
    public boolean connected = false;

    // Constructor
    public WebServiceConnector(Context context) {
        this.logger = Logger.getInstance();
        this.context = context;
        connected = false;
    }

    @Override
    public void onError(int statusCode, String errorMessage) {
        logger.writeLog(Log.ERROR, "vpnapp", "web service connection error, %s", errorMessage);
    }

    @Override
    public void onFailure(ApiRequestTask.ErrorType errorType) {
        logger.writeLog(Log.ERROR, "vpnapp", "web service connection error, %s", errorType);
    }

    @Override
    public void onResponse(String action, JSONObject data, String htmlResponse) {
        if (action.equalsIgnoreCase("Connect")) {
            try {
                // A positive id sets connected, and zero or a negative id clears it. A missing or
                // non-integer id is logged and leaves connected as it was.
                int connectionId = data.getInt("connection_id");

                if (connectionId > 0) {
                    connected = true;

                    logger.writeLog(Log.DEBUG, "vpnapp", "connected to web service, connection id: %d", connectionId);
                } else {
                    connected = false;

                    logger.writeLog(Log.ERROR, "vpnapp", "connecting to web service failed, invalid connection id");
                }
            } catch (JSONException exp) {
                logger.logException("vpnapp", "web service response exception", exp);
            }
        }
    }

    // Connect method
    public void connect(
            int service,
            String country,
            String server,
            String username
    ) {
        // Each call sends a new request and does not clear connected while waiting, so connected
        // keeps the previous session's result until this reply arrives.
        ApiRequestTask requestTask = new ApiRequestTask(context);

        requestTask.listener = this;

        requestTask.params.put("action", "Connect");
        requestTask.putJson("app_version", VpnSettings.getInstance().appVersionCode);
        requestTask.putJson("os_version", Build.VERSION.SDK_INT);
        requestTask.putJson("service", service);
        requestTask.putJson("country", country);
        requestTask.putJson("server", server);
        requestTask.putJson("username", username);

        requestTask.execute();
    }
}
