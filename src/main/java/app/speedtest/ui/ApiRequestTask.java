/*
 * Sends one form-encoded POST to a web service from an AsyncTask and passes the outcome to a
 * ResponseListener. Callers set the action, listener and any JSON fields before execute.
 * onPreExecute adds the gadget parameter and the language, app version and client id.
 * doInBackground resolves the host to IPv4 within 10 seconds, rejects the filtered address, probes
 * port 80, then posts the parameters with the JSON packed into "data". onPostExecute sends
 * failures to onFailure, empty or error bodies to onError, and unwraps the action/data/format
 * envelope for onResponse. resolvedHost, one cookie store and a fallback URL queue are static, so
 * every task shares them.
 */
package app.speedtest.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import app.dalnelia.tools.Openvn;

import app.vpn.core.VpnSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestTask extends AsyncTask<Void, String, String> {
    /**
     * IPv4 address of the last host that passed the port 80 probe, shared by all tasks and empty
     * until one does; in this class it is read only by the fallback log line.
     */
    public static String resolvedHost = "";
    /**
     * One cookie store shared by every task; each constructor installs it as the process-wide
     * default, so cookies from one response go out with later HttpURLConnection requests.
     */
    public static final CookieManager cookieManager = new CookieManager();
    /**
     * URLs to switch to after a host failure; filled by the one-argument constructor and polled
     * one entry per failed task in onPostExecute.
     */
    public static final Deque<String> fallbackServers = new ArrayDeque<>();
    public Logger logger = Logger.getInstance();
    public Context context;
    public String url;
    public ResponseListener listener;
    public Map<String, Object> params;
    public JSONObject jsonData;
    /**
     * Set by doInBackground on each failure path; non-null in onPostExecute means the request
     * failed, and it is cleared once the listener has been told.
     */
    public ErrorType errorType;
    /**
     * True for failures that blame the host (unresolvable, filtered, unreachable, HTTP error),
     * which advance the fallback queue; a malformed URL or no network leaves it false.
     */
    public boolean hostFailed = false;

    public ApiRequestTask(Context context) {
        // Starts from the fallback URL stored in webServiceUrl, or from the first built-in URL when
        // none has been stored.
        this(context, VpnSettings.getInstance().webServiceUrl.isEmpty() ? Openvn.b(0) : VpnSettings.getInstance().webServiceUrl);
        // Refills only when empty, so once all five entries from Openvn.b(0) to Openvn.b(4) have
        // been polled, the next task built this way refills the queue and the cycle starts over.
        if (fallbackServers.isEmpty()) {
            for (int i = 0; i < 5; i++) {
                fallbackServers.add(Openvn.b(i));
            }
        }
    }

    /**
     * Uses the given URL as is and leaves the fallback queue untouched.
     */
    public ApiRequestTask(Context context, String url) {
        this.url = url;
        this.context = context;
        params = new HashMap<>();
        this.jsonData = new JSONObject();
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * A JSONException, for example from a NaN or infinite double, is logged and the field is
     * dropped.
     */
    public void putJson(String key, Object value) {
        try {
            jsonData.put(key, value);
        } catch (JSONException e) {
            logger.logException("vpnclient", "add json data failed", e);
        }
    }

    /**
     * Joins the lines with their line breaks removed, so a multi-line body arrives as one line; on
     * IOException it returns what was read so far. The stream stays open; doInBackground closes it
     * in its finally block.
     */
    public final String readStream(InputStream inputStream) {
        StringBuilder result = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null)
                result.append(line);
        } catch (IOException e) {
            logger.logException("vpnclient", "io exception", e);
        }
        return result.toString();
    }

    /**
     * onPostExecute also checks this value for "Settings" to decide whether to run the body
     * through Openvn.a.
     */
    public void setAction(String action) {
        this.params.put("action", action);
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Checks run in this order, and the first one that fails sets errorType and returns null: URL
     * parse, network availability, DNS lookup, filtered address, port 80 probe, then the POST
     * itself. Only the body of an HTTP 200 is returned.
     */
    @Override
    public String doInBackground(Void... voids) {
        InputStream inputStream = null;
        URL myUrl = null;
        try {
            myUrl = new URL(url);
        } catch (MalformedURLException e) {
            errorType = ErrorType.MalformedURL;
            logger.logException("vpnclient", "malformed url", e);
            return null;
        }

        if (!AppUtils.isNetworkAvailable(context)) {
            errorType = ErrorType.NetworkUnavailable;
            return null;
        }

        String hostname = myUrl.getHost();
        HostResolver hostResolverTask;
        InetAddress inetAddress;
        try {
            // The lookup runs on the pool's executor so lookup.get can give up after 10 seconds; a
            // timeout, an interrupt or a resolver exception all end in the catch below as
            // HostUnresolvable.
            AppUtils.ResolverPool pool = new AppUtils.ResolverPool(null);
            hostResolverTask = new HostResolver(pool, hostname);
            FutureTask<InetAddress> lookup = new FutureTask<>(hostResolverTask);
            pool.executor.execute(lookup);
            inetAddress = lookup.get(10, TimeUnit.SECONDS);
            logger.writeLog(Log.DEBUG, "vpnclient", "InetAddress: %s", inetAddress);
            // a filtered host resolves to this address
            if (inetAddress.getHostAddress().equals("10.10.34.34")) {
                errorType = ErrorType.HostIsFiltered;
                hostFailed = true;
                return null;
            }
        } catch (Exception e) {
            hostFailed = true;
            errorType = ErrorType.HostUnresolvable;
            return null;
        }

        // A TCP connect to port 80 with a 5 second limit, so a dead host fails fast instead of
        // waiting out the 30 second HTTP timeout. The probe always uses port 80, whatever scheme
        // or port the URL names.
        Socket sock = new Socket();
        InetSocketAddress sockAddr = new InetSocketAddress(inetAddress, 80);
        boolean reachable = true;
        try {
            sock.connect(sockAddr, 5000);
        } catch (IOException e) {
            reachable = false;
        } finally {
            if (sock.isConnected()) {
                try {
                    sock.close();
                } catch (Exception e) {
                    AppUtils.logger.logException("vpnclient", "socket close failed", e);
                }
            }
        }
        if (!reachable) {
            errorType = ErrorType.HostUnreachable;
            hostFailed = true;
            return null;
        }

        resolvedHost = inetAddress.getHostAddress();
        try {
            HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent", String.format(Locale.US,
                    "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Mobile Safari/537.36",
                    VpnSettings.getInstance().appVersionName));
            // Android Base64 with NO_PADDING but without NO_WRAP still inserts a newline every 76
            // output characters, and those newlines are encoded and reversed with the rest.
            // onPreExecute always tries to add lang and app_version, so data is normally present.
            if (jsonData.length() > 0) {
                // payload is base64-encoded twice, then reversed
                String base64 = Base64.encodeToString(Base64.encodeToString(jsonData.toString().getBytes(), Base64.NO_PADDING).getBytes(), Base64.NO_PADDING);
                base64 = new StringBuilder(base64).reverse().toString();
                params.put("data", base64);
            }
            // Pairs come out in HashMap order, each followed by "&", so the string ends with a
            // trailing "&"; for example action=Settings and gadget=BistSpeedAndroid give
            // "gadget=BistSpeedAndroid&action=Settings&" in either order.
            String postData = "";
            for (String key : params.keySet()) {
                postData += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key).toString(), "UTF-8") + "&";
            }

            logger.writeLog(Log.VERBOSE, "vpnclient", "request url: %s", url);
            logger.writeLog(Log.VERBOSE, "vpnclient", "request data: %s", params);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is written and closed before getResponseCode, which then waits for the
            // reply.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(postData);
            dos.flush();
            dos.close();

            int responseCode = conn.getResponseCode();
            logger.writeLog(Log.VERBOSE, "vpnclient", "response code: %d", responseCode);
            // Any status other than 200 counts as a host failure and moves the fallback queue on;
            // the error body is not read.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                String response = readStream(inputStream);
                logger.writeLog(Log.VERBOSE, "vpnclient", "response data: %s", response);
                return response;
            } else {
                errorType = ErrorType.HostError;
                hostFailed = true;
                return null;
            }
        } catch (Exception e) {
            logger.logException("vpnclient", "unknown exception", e);
            errorType = ErrorType.HostError;
            hostFailed = true;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.logException("vpnclient", "unknown exception", e);
                }
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread before doInBackground, so these fields are in place before the payload
     * is encoded. lang and app_version always overwrite earlier values, client_id is added only if
     * the caller has not set it, and app_version is "" when package info is missing.
     */
    @Override
    public void onPreExecute() {
        String versionCode = "";
        PackageInfo packageInfo = AppUtils.getPackageInfo(context);
        if (packageInfo == null) {
            logger.writeLog(Log.ERROR, "vpnclient", "could not fetch app version");
        } else {
            versionCode = Integer.toString(packageInfo.versionCode);
        }

        params.put("gadget", "BistSpeedAndroid");
        try {
            jsonData.put("lang", Locale.getDefault().getLanguage());
            jsonData.put("app_version", versionCode);
            if (!jsonData.has("client_id")) {
                jsonData.put("client_id", VpnSettings.getInstance().clientId);
            }
        } catch (JSONException e) {
            logger.logException("vpnclient", "json exception", e);
        }
    }

    /**
     * Exactly one failure path or at most one listener call runs per task: onFailure for a
     * doInBackground failure, onError for an empty body or an error field, and onResponse
     * otherwise.
     */
    @Override
    public void onPostExecute(String response) {
        String action = "";

        // This task never retries. It only points url and webServiceUrl at the next fallback, so the
        // next constructed task uses it.
        if (errorType != null) {
            // Example: with the queue [u1, u2], a failed task moves url and webServiceUrl to u1
            // and leaves [u2]; if the queue is already empty, the failure is reported as
            // NetworkUnavailable instead.
            if (hostFailed) {
                if (!fallbackServers.isEmpty()) {
                    String host = fallbackServers.poll();
                    logger.writeLog(Log.DEBUG, "vpnclient", "%s failed, try reserved server %s", resolvedHost, host);
                    url = host;
                    VpnSettings.getInstance().webServiceUrl = host;
                } else {
                    errorType = ErrorType.NetworkUnavailable;
                }
            }
            if (listener != null) {
                listener.onFailure(errorType);
            }
            errorType = null;
            return;
        }

        // An HTTP 200 with an empty body lands here and is reported with code 0.
        if (response == null || response.isEmpty()) {
            if (listener != null)
                listener.onError(0, "empty response");
            return;
        }

        logger.writeLog(Log.VERBOSE, "vpnclient", "response data: %s", response);
        JSONObject jsonObject = new JSONObject();
        try {
            // settings responses that are not plain json are encrypted
            if (("Settings".equals(params.get("action"))) && (response.length() >= 1) && (!response.substring(0, 1).equals("{"))) {
                try {
                    // If Openvn.a throws, the original text goes on to the JSON parse unchanged.
                    response = Openvn.a(response);
                } catch (Exception e) {
                    logger.writeLog(Log.DEBUG, "vpnclient", "settings data is malformed");
                }
            }
            jsonObject = new JSONObject(response);
            if (jsonObject.has("error") && (listener != null)) {
                // Both error and message must be readable; if either getter throws, the exception
                // is logged and no callback is made.
                try {
                    listener.onError(jsonObject.getInt("error"), jsonObject.getString("message"));
                } catch (JSONException e) {
                    logger.logException("vpnclient", "json exception", e);
                }
                return;
            }
            JSONObject jsonData = new JSONObject();
            // data is parsed according to format: "json" as is, "encoded" as Base64 and then JSON.
            // Any other format, a missing, empty or "null" data, or a parse failure leaves an
            // empty JSONObject, and onResponse still runs with the action.
            if (jsonObject.has("action")) {
                try {
                    action = jsonObject.getString("action");
                    String data = jsonObject.getString("data");
                    if ((data != null) && !data.isEmpty() && !data.equals("null")) {
                        String format = jsonObject.getString("format");
                        switch (format) {
                            case "json":
                                jsonData = new JSONObject(data);
                                break;
                            case "encoded":
                                String decodedData = new String(Base64.decode(data.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
                                jsonData = new JSONObject(decodedData);
                                break;
                        }
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    logger.logException("vpnclient", "json exception", e);
                }
                if (listener != null) {
                    try {
                        listener.onResponse(action, jsonData, response);
                    } catch (JSONException e) {
                        logger.logException("vpnclient", "unknown exception", e);
                    }
                }
            } else {
                // With no action field, the whole response object is passed with an empty action.
                if (listener != null) {
                    try {
                        listener.onResponse(action, jsonObject, response);
                    } catch (JSONException e) {
                        logger.logException("vpnclient", "json exception", e);
                    }
                }
            }
        } catch (JSONException e) {
            // Reached when the body is not valid JSON; onResponse still gets the empty object and
            // the raw text.
            logger.logException("vpnclient", "json exception", e);
            if (listener != null) {
                try {
                    listener.onResponse(action, jsonObject, response);
                } catch (JSONException e1) {
                    logger.logException("vpnclient", "json exception", e1);
                }
            }
            return;
        }
    }

    /**
     * doInBackground assigns these; onPostExecute also substitutes NetworkUnavailable once the
     * fallback queue is exhausted.
     */
    public enum ErrorType {
        MalformedURL,
        NetworkUnavailable,
        HostUnresolvable,
        HostUnreachable,
        HostIsFiltered,
        HostError
    }

    /**
     * Called on the UI thread from onPostExecute; a JSONException thrown by onResponse is caught
     * and logged there.
     */
    public interface ResponseListener {
        void onFailure(ErrorType errorType);

        void onResponse(String action, JSONObject response, String rawData) throws JSONException;

        void onError(int errorCode, String message);
    }
}
