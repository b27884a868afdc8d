/*
 * A started service that sends a single "Feedback" request built from intent extras: a client id,
 * username, email, comment and log, plus an optional web service URL. The request's listener
 * decides how it ends. Any response stops the service and exits the process, while an error or a
 * failure only stops the service. The service cannot be bound.
 */
package app.dalnelia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.speedtest.ui.ApiRequestTask;

import org.json.JSONObject;

public class FeedbackService extends Service {
    /**
     * Unlike FeedbackActivity, the log is sent exactly as received, with no encoding here, and a
     * client_id field is added.
     */
    public final void sendFeedback(String clientId, String username, String email, String log, String comment, String requestUrl) {
        // The failure-log senders pass no "webservice_url": those requests go to the default URL.
        ApiRequestTask request = requestUrl == null ? new ApiRequestTask(this) : new ApiRequestTask(this, requestUrl);

        request.setListener(new ApiRequestTask.ResponseListener() {
            @Override
            public void onResponse(String action, JSONObject response, String error) {
                // Any response stops the service and ends the whole process. Errors and failures
                // stop the service only.
                stopSelf();
                System.exit(0);
            }

            @Override
            public void onError(int code, String message) {
                stopSelf();
            }

            @Override
            public void onFailure(ApiRequestTask.ErrorType type) {
                stopSelf();
            }
        });

        request.setAction("Feedback");
        request.putJson("client_id", clientId);
        request.putJson("username", username);
        request.putJson("email", email);
        request.putJson("comment", comment);
        request.putJson("log", log);

        request.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras arrive as null and are passed on unchanged; START_NOT_STICKY means the
        // system will not restart this service with a null intent after killing it.
        String clientId = intent.getStringExtra("client_id");
        String username = intent.getStringExtra("username");
        String email = intent.getStringExtra("email");
        String log = intent.getStringExtra("log");
        String comment = intent.getStringExtra("comment");
        String requestUrl = intent.getStringExtra("webservice_url");

        sendFeedback(clientId, username, email, log, comment, requestUrl);
        return Service.START_NOT_STICKY;
    }
}
