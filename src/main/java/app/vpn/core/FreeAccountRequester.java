/*
 * Requests a free account from the API for this device. It hands the username and password, or a
 * failure reason, to the activity through FreeAccountCallback. The constructor stores the context
 * both as the static MainActivity and as the callback, so the context must be a MainActivity that
 * implements FreeAccountCallback. requestFreeAccount shows a loading indicator and sends the
 * action and the device ID. Each listener path that reports a result dismisses the indicator
 * first.
 */
package app.vpn.core;

import android.content.Context;
import android.util.Log;

import app.dalnelia.MainActivity;
import app.dalnelia.R;

import app.speedtest.ui.ApiRequestTask;
import app.speedtest.ui.Logger;

import app.common.ui.DeviceIdUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeAccountRequester {

    /**
     * Static, so each new requester overwrites it, and the listeners of every instance use the
     * activity of the latest one.
     */
    public static MainActivity mainActivity;
    public Logger logger = Logger.getInstance();
    public Context context;
    public FreeAccountCallback callback;

    public FreeAccountRequester(Context activityContext) {
        this.context = activityContext;
        mainActivity = (MainActivity)activityContext;
        this.callback = (FreeAccountCallback) activityContext;
    }

    public void requestFreeAccount() {
        this.logger.writeLog(Log.INFO, "TunnelApp", "try to get a free account..");
        mainActivity.showLoading(R.string.loading, true);
        ApiRequestTask req = new ApiRequestTask(this.context);
        req.listener = new ApiRequestTask.ResponseListener() {
            @Override
            public void onResponse(String response, JSONObject rawServersList, String errorMessage) {
                // A reply tagged with another action returns here without dismissing the loading
                // indicator or calling back.
                if (!response.equalsIgnoreCase("FreeAccount")) {
                    return;
                }
                mainActivity.dismissLoading();
                // A reply without a username key dismisses loading but calls neither callback
                // method.
                if (rawServersList.has("username")) {
                    try {
                        callback.onAccountReceived(rawServersList.getString("username"), rawServersList.getString("password"));
                    } catch (JSONException e) {
                        logger.logException("TunnelApp", "unexpected error! getting free account failed.", e);
                        callback.onFailure(FreeAccountResult.NETWORK_ERROR);
                    }
                }
            }
            @Override
            public void onFailure(ApiRequestTask.ErrorType clientError) {
                mainActivity.dismissLoading();
                callback.onFailure(FreeAccountResult.NETWORK_ERROR);
            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                logger.writeLog(Log.ERROR, "TunnelApp", "HTTP error: [%s] [%s]", errorCode, errorMessage);
                mainActivity.dismissLoading();
                // Error code 1 maps to FAILED; any other code, such as 2, maps to EXPIRED.
                callback.onFailure(errorCode == 1 ? FreeAccountResult.FAILED : FreeAccountResult.EXPIRED);
            }
        };
        req.params.put("action", "FreeAccount");
        req.putJson("device_id", DeviceIdUtil.getDeviceId(this.context.getApplicationContext()));
        req.execute();
    }

    public interface FreeAccountCallback {
        void onAccountReceived(String user, String pass);
        void onFailure(FreeAccountResult reason);
    }

    public enum FreeAccountResult {
        NETWORK_ERROR, FAILED, EXPIRED
    }

}
