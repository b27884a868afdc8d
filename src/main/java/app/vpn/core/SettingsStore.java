/*
 * Holds the app settings in a static map backed by SharedPreferences. loadDefaults fills the map
 * from stored values or built-in defaults, fetchSettings asks the web service for new values and
 * overwrites the matching keys, and saveSettings writes the whole map back. Results of a fetch
 * reach the SettingsListener, and the "apps" key is redirected to one of two per-mode lists in
 * both getSet and setValue. The constructor replaces the map, so loadDefaults must run before any
 * read.
 */
package app.vpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import app.dalnelia.R;
import app.dalnelia.tools.Openvn;
import app.speedtest.ui.ApiRequestTask;
import app.speedtest.ui.AppUtils;
import app.speedtest.ui.Logger;

import app.common.ui.DeviceIdUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {
    public interface SettingsListener {
        void onSettingsLoaded();

        void onSettingsFailed();
    }

    /**
     * Shared by every instance. Values are Strings, except the three app lists, which are Sets of
     * Strings.
     */
    public static Map<String, Object> settings;

    public static SharedPreferences prefs;

    public SettingsListener listener;  // caller's listener

    public Logger logger;
    public Context context;

    // Constructor
    public SettingsStore(Context context){
        this.logger = Logger.getInstance();
        this.context = context;
        settings = new HashMap<>();
        prefs = this.context.getSharedPreferences("20speed", Context.MODE_PRIVATE);
    }

    // Send api request to get settings and store it in persistent storage
    public void fetchSettings(boolean resetFallbacks) {
        // The configured web service URL from VpnSettings is used when it is non-empty, and
        // Openvn.b(0) otherwise.
        String host = VpnSettings.getInstance().webServiceUrl.isEmpty() ? Openvn.b(0) : VpnSettings.getInstance().webServiceUrl;

        ApiRequestTask requestTask = new ApiRequestTask(context, host);

        // When asked to reset, the fallback list is refilled with Openvn.b(0) through Openvn.b(4)
        // in that order.
        if (resetFallbacks) {
            ApiRequestTask.fallbackServers.clear();
            for (int i = 0; i < 5; i++) {
                ApiRequestTask.fallbackServers.add(Openvn.b(i));
            }
        }

        requestTask.listener = new ApiRequestTask.ResponseListener() {
            @Override
            public void onError(int statusCode, String errorMessage) {
                logger.writeLog(Log.ERROR, "vpnapp", "error, fetch settings failed (%s)", errorMessage);

                if (listener != null) {
                    listener.onSettingsFailed();
                }
            }

            @Override
            public void onFailure(ApiRequestTask.ErrorType errorType) {
                logger.writeLog(Log.ERROR, "vpnapp", "client error, fetch settings failed (%s)", errorType);

                // Host-level failures start a new fetch without refilling the fallback list; any
                // other failure goes straight to onSettingsFailed.
                if (errorType == ApiRequestTask.ErrorType.HostError
                        || errorType == ApiRequestTask.ErrorType.HostIsFiltered
                        || errorType == ApiRequestTask.ErrorType.HostUnresolvable) {
                    logger.writeLog(Log.INFO, "vpnapp", "fetch settings failed, try another host..");

                    fetchSettings(false);
                } else {
                    if (listener != null) {
                        listener.onSettingsFailed();
                    }
                }
            }

            @Override
            public void onResponse(String action, JSONObject data, String htmlResponse) {
                if (!action.equalsIgnoreCase("Settings")) {
                    // A reply for any other action counts as a failed fetch.
                    listener.onSettingsFailed();

                } else {
                    if (data.length() > 0) {
                        Iterator<String> keys = data.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();

                            try {
                                // store every value as a string
                                settings.put(key, data.getString(key));
                            } catch (JSONException exp) {
                                logger.logException("vpnapp", "fetch settings failed", exp);

                                if (listener != null) {
                                    listener.onSettingsFailed();
                                }
                            }
                        }

                        // The whole map is written back, including keys the reply did not contain.
                        saveSettings();

                        if (listener != null) {
                            listener.onSettingsLoaded();
                        }
                    } else if (listener != null) {
                        // an answer without settings: the stored ones stay in use
                        listener.onSettingsFailed();
                    }
                }
            }
        };

        // add action param
        requestTask.params.put("action", "Settings");

        // send information about the device
        try {
            // The device details and device id are sent as Base64 of the JSON text. If building
            // them fails, the request is still sent, only without client_info.
            JSONObject jsonParams = AppUtils.getDeviceInfo();
            jsonParams.put("device_id", DeviceIdUtil.getDeviceId(context));

            // encode data
            String encodedParams = Base64.encodeToString(jsonParams.toString().getBytes(), Base64.DEFAULT);

            requestTask.putJson("client_info", encodedParams);
        } catch (JSONException exp) {
            logger.logException("vpnapp", "get device info failed", exp);
        }

        requestTask.execute();
    }

    public String getString(String key) {
        // Keys holding a Set, such as "apps_allowed", throw ClassCastException here; use getSet
        // for those.
        return (String) SettingsStore.settings.get(key);
    }

    public int getModeIndex() {
        // Returns the position of the stored app_mode within R.array.app_mode, or -1 when the
        // stored value is not in the array.
        return Arrays.asList(context.getResources().getStringArray(R.array.app_mode)).indexOf(getString("app_mode"));
    }

    public String getMode(int index) {
        // An index outside the array throws IndexOutOfBoundsException.
        return Arrays.asList(context.getResources().getStringArray(R.array.app_mode)).get(index);
    }

    @SuppressWarnings("unchecked")
    public Set<String> getSet(String key) {
        // Mode index 3 reads the apps_not_allowed list, and every other mode reads apps_allowed,
        // so each kind of mode keeps its own list.
        if (key == "apps") {
            if (getModeIndex() == 3) {
                key = "apps_not_allowed";
            } else {
                key = "apps_allowed";
            }
        }

        return (Set<String>) SettingsStore.settings.get(key);
    }

    // Load defaults values from persistent storage
    public void loadDefaults() {
        // Each key takes its stored value when one exists and the default shown otherwise. A fetch
        // or setValue later overwrites these in the map.
        settings.put("service_enabled", prefs.getString("service_enabled", "true"));
        settings.put("message", prefs.getString("message", ""));
        settings.put("webservice_url", prefs.getString("webservice_url", ""));
        settings.put("website_url", prefs.getString("website_url", "http://vpnapp.example/"));
        settings.put("order_url", prefs.getString("order_url", "http://vpnapp.example/order"));
        settings.put("recovery_url", prefs.getString("recovery_url", "http://vpnapp.example/forgot"));
        settings.put("download_url", prefs.getString("download_url", "http://vpnapp.example/download"));
        settings.put("auth_url", prefs.getString("auth_url", "http://user.vpnapp.example/ibs/"));
        settings.put("telegram_url", prefs.getString("telegram_url", ""));
        settings.put("telegram_tg_url", prefs.getString("telegram_tg_url", ""));
        settings.put("app_version", prefs.getString("app_version", "40"));
        settings.put("force_update", prefs.getString("force_update", "false"));
        settings.put("free_account", prefs.getString("free_account", "true"));
        settings.put("free_username", prefs.getString("free_username", ""));
        settings.put("show_gift", prefs.getString("show_gift", "true"));
        settings.put("country", prefs.getString("country", ""));
        settings.put("username", prefs.getString("username", ""));
        settings.put("password", prefs.getString("password", ""));
        settings.put("email", prefs.getString("email", ""));
        settings.put("remember", prefs.getString("remember", "true"));
        settings.put("just_telegram", prefs.getString("just_telegram", "false"));
        settings.put("just_binance", prefs.getString("just_binance", "false"));
        settings.put("mode", prefs.getString("mode", "nat"));
        settings.put("log_number", prefs.getString("log_number", "1"));
        settings.put("ping_rate", prefs.getString("ping_rate", "60"));
        settings.put("servers", prefs.getString("servers", ""));
        settings.put("services", prefs.getString("services", ""));
        settings.put("client_id", prefs.getString("client_id", ""));
        settings.put("download_size", prefs.getString("download_size", ""));
        settings.put("download_path", prefs.getString("download_path", ""));
        settings.put("download_version", prefs.getString("download_version", ""));
        settings.put("rating", prefs.getString("rating", "false"));
        settings.put("binance_forbidden_country", prefs.getString("binance_forbidden_country", ""));
        settings.put("openvpn_config", prefs.getString("openvpn_config", ""));

        settings.put("apps", prefs.getStringSet("apps", new HashSet<String>()));
        settings.put("apps_allowed", prefs.getStringSet("apps_allowed", new HashSet<String>()));
        settings.put("apps_not_allowed", prefs.getStringSet("apps_not_allowed", new HashSet<String>()));

        // Both mode keys default to the first entry of R.array.app_mode.
        settings.put("app_mode", prefs.getString("app_mode", context.getResources().getStringArray(R.array.app_mode)[0]));
        settings.put("pre_app_mode", prefs.getString("pre_app_mode", context.getResources().getStringArray(R.array.app_mode)[0]));
        settings.put("expire_date", prefs.getString("expire_date", ""));
    }

    // Save all settings to persistent storage
    @SuppressWarnings("unchecked")
    public final void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();

        // Values of any other type, and null values, are skipped without notice. apply writes to
        // storage in the background.
        for (String key : settings.keySet()) {
            if (settings.get(key) instanceof String) {
                editor.putString(key, (String) settings.get(key));
            } else if (settings.get(key) instanceof Set) {
                editor.putStringSet(key, (Set<String>) settings.get(key));
            } else if (settings.get(key) instanceof Boolean) {
                editor.putBoolean(key, (Boolean) settings.get(key));
            } else if (settings.get(key) instanceof Integer) {
                editor.putInt(key, (Integer) settings.get(key));
            } else if (settings.get(key) instanceof Long) {
                editor.putLong(key, (Long) settings.get(key));
            } else if (settings.get(key) instanceof Float) {
                editor.putFloat(key, (Float) settings.get(key));
            }
        }

        editor.apply();
    }

    public void setValue(String key, Object value) {
        // Uses the same per-mode redirect of "apps" as getSet. Every call writes the whole map
        // back to storage.
        if (key == "apps") {
            if (getModeIndex() == 3) {
                key = "apps_not_allowed";
            } else {
                key = "apps_allowed";
            }
        }

        settings.put(key, value);

        saveSettings();
    }

    @Override
    public String toString() {
        // Builds one "key:value" line per setting, in the map's iteration order.
        StringBuilder output = new StringBuilder();

        for (String key : settings.keySet()) {
            output.append(String.format(Locale.US, "%s:%s\n", key, settings.get(key)));
        }

        return output.toString();
    }
}
