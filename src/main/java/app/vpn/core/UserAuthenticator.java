/*
 * Checks a username and password through the API's getUserInfo action, stores the outcome in
 * static fields and then calls AuthCallback.onAuthDone. These fields and the cached credentials
 * are shared by every instance. checkCredentials either answers from the cached last reply, or
 * clears the result fields, sets inProgress and sends the request. Each listener path clears
 * inProgress and sets its flags before calling back.
 */
package app.vpn.core;

import android.content.Context;
import android.util.Log;

import app.speedtest.ui.ApiRequestTask;
import app.speedtest.ui.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthenticator {

    /**
     * Unix time string from the last reply that got as far as exp_date; it stays empty after any
     * other outcome, which turns off the expiry half of the cache test.
     */
    public static String expiryUnix = "";
    public static String expiryJalali = "";
    /**
     * Remaining time parts from the reply's to_exp object, reset to 0 before each request.
     */
    public static long remainDays, remainHours, remainMinutes, remainSeconds;
    public static int maxLogins;
    public static int onlineCount;
    /**
     * hasError marks transport or HTTP errors, and invalidReply a missing or null isValid;
     * notValid, expired and overLimit reflect the reply's contents. All are cleared before each
     * request.
     */
    public static boolean hasError;
    public static boolean invalidReply;
    public static boolean notValid;
    public static boolean expired;
    public static boolean overLimit;
    // True while a request is out; the connection chronometer starts no second check meanwhile.
    public static boolean inProgress;

    /**
     * Credentials of the last reply that carried isValid; they are stored before that reply is
     * parsed, so they are kept even if parsing then fails.
     */
    public static String cachedUser;
    public static String cachedPassword;
    public Logger logger = Logger.getInstance();
    public Context context;
    public AuthCallback callback;

    public UserAuthenticator(Context context) {
        this.context = context;
        // The context must implement AuthCallback, or this cast throws ClassCastException.
        this.callback = (AuthCallback)context;
    }

    /**
     * check user credentials
     * @param user username
     * @param pass password
     * @param apiUrl passed on to the api request
     */
    public void checkCredentials(String user, String pass, String apiUrl) {
        long currentTime = System.currentTimeMillis() / 1000;
        long unixTime;
        try {
            // An empty or non-numeric expiryUnix parses as 0, so the expiry test below fails and
            // only notValid can satisfy the cache.
            unixTime = Long.parseLong(expiryUnix);
        }
        catch (Exception e){
            unixTime = 0;
        }
        // reuse the last reply for the same user while it is still valid for more than two days
        if ((cachedUser != null) &&
                (cachedPassword != null) &&
                (cachedUser.equalsIgnoreCase(user)) &&
                (cachedPassword.equals(pass)) &&
                ((notValid) || (unixTime > (currentTime + 172800)))) {
            // On a cache hit no request is made and inProgress is untouched. Example: now
            // 1,000,000 and expiryUnix "1200000" gives 1,200,000 > 1,172,800, so the cached result
            // stands.
            callback.onAuthDone();
            return;
        }
        ApiRequestTask request = new ApiRequestTask(this.context, apiUrl);
        request.listener = new ApiRequestTask.ResponseListener() {
            @Override
            public void onResponse(String response, JSONObject rawServersList, String errorMessage) {
                inProgress = false;
                logger.writeLog(Log.VERBOSE, "TunnelApp", "user auth reply: %s", rawServersList);
                // Without a usable isValid the cache is left unchanged and only invalidReply is
                // set.
                if (!rawServersList.has("isValid") || rawServersList.isNull("isValid")) {
                    invalidReply = true;
                }
                else {
                    cachedUser = user;
                    cachedPassword = pass;
                    try {
                        if (!rawServersList.getBoolean("isValid")) {
                            notValid = true;
                        }
                        else {
                            // info, exp_date and to_exp arrive as JSON text inside strings and are
                            // parsed again into objects.
                            JSONObject json = new JSONObject(rawServersList.getString("info"));
                            logger.writeLog(Log.VERBOSE, "TunnelApp", "user credit response: %s", json);
                            // expired is compared as a string, so "true" in any letter case sets
                            // the flag and skips the login counts.
                            if (json.getString("expired").equalsIgnoreCase("true")) {
                                expired = true;
                            }
                            else  {
                                maxLogins = json.getInt("multi_login");
                                onlineCount = json.getInt("onlines");
                                // Example: multi_login 2 with onlines 2 sets overLimit, so the
                                // expiry and remaining-time fields keep their cleared values.
                                if (onlineCount >= maxLogins) {
                                    overLimit = true;
                                }
                                else {
                                    JSONObject expiry = new JSONObject(json.getString("exp_date"));
                                    JSONObject remaining = new JSONObject(json.getString("to_exp"));
                                    expiryUnix = expiry.getString("unixtime");
                                    expiry.getString("gregorian");
                                    expiryJalali = expiry.getString("jalali");
                                    remaining.getLong("time");
                                    remainDays = remaining.getLong("day");
                                    remainHours = remaining.getLong("hour");
                                    remainMinutes = remaining.getLong("min");
                                    remainSeconds = remaining.getLong("sec");
                                }
                            }
                        }
                    }
                    catch (JSONException e) {
                        // Flags set before the failing key stay set, and the callback below still
                        // runs.
                        logger.logException("TunnelApp", e.getMessage(), e);
                    }
                }
                callback.onAuthDone();
            }
            @Override
            public void onFailure(ApiRequestTask.ErrorType clientError) {
                inProgress = false;
                logger.writeLog(Log.DEBUG, "TunnelApp", "UserCredit:ClientError: %s", clientError);
                hasError = true;
                callback.onAuthDone();
            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                inProgress = false;
                logger.writeLog(Log.DEBUG, "TunnelApp", "UserCredit:Error: %s:%s", errorCode, errorMessage);
                hasError = true;
                callback.onAuthDone();
            }
        };
        // The previous outcome is cleared so the callback sees only this request's results.
        hasError = false;
        invalidReply = false;
        notValid = false;
        expired = false;
        overLimit = false;
        expiryUnix = "";
        expiryJalali = "";
        remainDays = 0;
        remainHours = 0;
        remainMinutes = 0;
        remainSeconds = 0;
        maxLogins = 0;
        onlineCount = 0;
        request.params.put("apicode", "YOUR_API_CODE");
        request.params.put("action", "getUserInfo");
        request.params.put("username", user);
        request.params.put("password", pass);
        inProgress = true;
        request.execute();
    }

    public interface AuthCallback {
        void onAuthDone();
    }
}
