/*
 * Drives the single screen of a multi-protocol VPN client: login, choice of service mode and
 * server, connect and disconnect, and live connection stats. A connect click authenticates through
 * UserAuthenticator, whose onAuthDone calls startConnection. startConnection asks for VPN consent,
 * and then startTunnelService launches the protocol chosen by the one-letter mode key. Running
 * tunnels report back through ServiceConnection callbacks, local broadcast receivers, VpnStatus
 * listeners, the OpenVpnHelper update hook and onGoStatus, and all of them update the shared flags
 * serviceRunning, the bound fields and state. Teardown goes through stopTunnel, then unbindAll and
 * stopRunningService.
 */
package app.dalnelia;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.format.Formatter;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dalnelia.tools.Chronometer;
import app.dalnelia.tools.PersianEditText;
import app.dalnelia.tunnel.ProxyVpnService;
import app.dalnelia.tunnel.TunnelNatService;
import app.dalnelia.tunnel.TunnelVpnService;
import app.common.ui.DeviceIdUtil;
import app.network.openconnect.OpenVpnHelper;
import app.openconnect.core.OpenVpnService;
import app.rating.dialog.AppRater;
import app.vpn.core.ConnectStateCheckTask;
import app.vpn.core.DisconnectCheckTask;
import app.vpn.core.EmptyServerListCloseListener;
import app.vpn.core.CiscoFailedCloseListener;
import app.vpn.core.OpenVpnFailedCloseListener;
import app.vpn.core.DismissListener;
import app.vpn.core.ExpiryWarningListener;
import app.vpn.core.FreeAccountListener;
import app.vpn.core.FreeAccountRequester;
import app.vpn.core.GetFreeAccountListener;
import app.vpn.core.HideDialogListener;
import app.vpn.core.KickRequest;
import app.vpn.core.KickUserTask;
import app.vpn.core.OpenOrderPageListener;
import app.vpn.core.SanitizingFilter;
import app.vpn.core.ServerEntry;
import app.vpn.core.ServerManager;
import app.vpn.core.ServiceSelectListener;
import app.vpn.core.ServiceStartTask;
import app.vpn.core.SettingsStore;
import app.vpn.core.ShowPanelListener;
import app.vpn.core.UserAuthenticator;
import app.vpn.core.VpnSettings;
import app.vpn.core.WebServiceConnector;
import app.tunnel.DefaultTunnelConfig;
import app.tunnel.TunnelConfig;
import app.speedtest.ui.ApiRequestTask;
import app.speedtest.ui.ApkDownloadTask;
import app.speedtest.ui.AppUtils;
import app.speedtest.ui.CrashReporter;
import app.speedtest.ui.FontSpinnerAdapter;
import app.speedtest.ui.LoadingDialog;
import app.speedtest.ui.Logger;
import app.speedtest.ui.MessageDialog;
import app.speedtest.ui.SwipeListener;
import app.speedtest.ui.ToggleCallback;
import app.speedtest.ui.TypefaceSpan;

import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import java9.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks of its collaborators, so settings, server list, authentication,
 * free-account, proxy-service, OpenVPN status, swipe and animation events all arrive in this one
 * class. Most of them apply their UI work on the main thread, either directly or through
 * runOnUiThread and postState.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        SettingsStore.SettingsListener, ServerManager.ServerListener,
        UserAuthenticator.AuthCallback,
        FreeAccountRequester.FreeAccountCallback,
        ProxyVpnService.ServiceListener, VpnStatus.StateListener, VpnStatus.ByteCountListener,
        ToggleCallback, SwipeListener.SwipeCallback {
    /**
     * Most recently created activity, set in onCreate. Inner callbacks, receivers, dialogs and
     * Formatter calls use it wherever they need a Context or this activity from outside an
     * instance method.
     */
    public static MainActivity instance;
    /**
     * Local path of a downloaded update APK, set by the ApkCallback in checkAppVersion.
     * installUpdate builds a File from it, so it must be set before an install is attempted.
     */
    public String apkPath;
    // web services
    public SettingsStore settings;
    public UserAuthenticator authenticator;
    public KickRequest kickRequest;
    /**
     * Address of the server the tunnel uses. stopTunnel only sends a KickRequest while it is
     * non-null. The OpenVPN and go paths set it to an empty string, the NAT, VPN and Cisco paths
     * to a real address.
     */
    public String serverIp;
    /**
     * One-letter key of the selected service mode, taken from modeKeys. startConnection and
     * startTunnelService branch on it case-insensitively. It stays null until loadModes finds at
     * least one mode.
     */
    public String mode;
    public WebServiceConnector apiClient;
    /**
     * Display name that sits at the same index as mode in modeNames; loadModes shows it in the
     * service label.
     */
    public String modeDesc;
    /**
     * Current UI connection state. ConnectionStateUpdater applies new values on the UI thread, and
     * onClick ignores clicks while the state is Connecting or Disconnecting.
     */
    public ConnectionState state;
    /**
     * Protocol of the chosen or reattached service. loadModes derives it from mode, and the
     * connection callbacks overwrite it when they find a service that is already running.
     */
    public VpnSettings.Protocol protocol;
    /**
     * Server value picked in serverSpinner at connect time. "sm" is the first entry, which
     * onServersLoaded relabels with the smart_mode string and which onAuthDone treats as smart
     * selection.
     */
    public String country;
    /**
     * Credentials read from the edit fields by onClick, where both are trimmed and lower-cased.
     * updateExpireTime fills username from userEdit if it is still null.
     */
    public String username;
    public String password;
    /**
     * Custom font created only for the "fa" locale in onCreate. Elsewhere it stays null and every
     * setTypeface call receives null.
     */
    public Typeface typeface;
    public FontSpinnerAdapter serverAdapter;
    public FontSpinnerAdapter modeAdapter;
    public LinearLayout mainLayout;
    public LinearLayout loadingLayout;
    public LinearLayout animeLayout;
    public LinearLayout loginLayout;
    public LinearLayout statsLayout;
    public PersianEditText userEdit;
    public PersianEditText passEdit;
    public Spinner serverSpinner;
    public Spinner modeSpinner;
    public GestureDetectorCompat touchHandler;
    public Button connectButton;
    /**
     * Service references are set in the matching ServiceConnection callbacks and cleared in
     * onServiceDisconnected. stopTunnel, stopRunningService and the receivers check them for null
     * before use.
     */
    public TunnelNatService natService;
    public Button retryButton;
    public TunnelVpnService vpnService;
    public TextView txText;
    /**
     * openVpnService belongs to the Cisco (OpenConnect) mode and is filled by the OpenVpnHelper
     * hook in onStart. openVPNService belongs to the OpenVPN library and is bound through
     * openVpnConnection. The two names differ only in case.
     */
    public OpenVpnService openVpnService;
    public TextView rxText;
    public OpenVpnHelper openVpnHelper;
    public TextView bandwidthText;
    public ProxyVpnService proxyService;
    public TextView expireText;
    public OpenVPNService openVPNService;
    public TextView remainedText;
    /**
     * Config of the go-backend tunnel. It is built in startTunnelService for mode "g", or
     * recovered from the backend's currentTunnel in onGoStatus("onstart") and stopGoBackend.
     */
    public DefaultTunnelConfig goTunnel;
    public TextView loadingText;
    public ImageView loadingImage;
    /**
     * Last connection level seen by the OpenVpnHelper hook. Each update compares its level with
     * this value to tell a stats refresh from a real state change.
     */
    public int lastStatus = OpenVpnService.STATE_DISCONNECTED;
    /**
     * Last OpenVPN status string recorded by updateState. "NOPROCESS" marks that no process is
     * running, and a CONNECTED that follows it directly is only recorded, not acted on.
     */
    public String lastStatusText = "NOPROCESS";
    /**
     * The bound flags tell stopTunnel, the receivers and onNewIntent which service is live.
     * unbindAll clears each one only after its unbindService call succeeds.
     */
    public boolean natBound = false;
    public boolean vpnBound = false;
    public boolean openVpnBound = false;
    public boolean proxyBound = false;
    /**
     * Set when the go tunnel reports connected or is found running in onStart. unbindAll clears it
     * when it cancels statsTimer, because the go tunnel has no binder to release.
     */
    public boolean goBound = false;
    /**
     * True while the OpenVPN service is bound or reports CONNECTED. stopTunnel uses it to stop
     * that VPN, and unbindAll uses it to remove the VpnStatus listeners.
     */
    public boolean openVpnConnected = false;
    /**
     * One-second timer created when the go tunnel comes up. It polls statistics through
     * onGoStatus("stats"), and unbindAll cancels it.
     */
    public Timer statsTimer = null;
    /**
     * True until the first onStart has done its one-time work: root check, mode list, delayed
     * ServiceStartTask and creation of apiClient.
     */
    public boolean firstStart = true;
    /**
     * Time of the last settings fetch. onStart fetches again once more than settingsInterval
     * seconds have passed, so 3600 means 3,600,000 ms.
     */
    public long lastSettingsFetch = System.currentTimeMillis();
    public int settingsInterval = 3600;
    /**
     * Read from the "ping_rate" setting in onCreate and onSettingsLoaded. Integer.parseInt throws
     * if that value is not numeric.
     */
    public int pingRate = 60;
    /**
     * Last positive byte counters. A reading of zero never overwrites them, so the bandwidth label
     * keeps showing the previous sum.
     */
    public long rxTotal = 0;
    public long txTotal = 0;
    /**
     * Seconds left on the account, recomputed by updateExpireTime from the expiry time and by
     * onAuthDone from the reply's day, hour, minute and second parts.
     */
    public long remainedSeconds = 0;
    public boolean accountExpired = false;
    /**
     * Set by updateExpireTime and onAuthDone. A successful authentication clears it first and then
     * sets it again only for a non-trial account that is close to expiry.
     */
    public boolean accountExpiringSoon = false;
    /**
     * True from startTunnelService, or from a callback that finds a live service, until a teardown
     * path clears it. onClick uses it to choose between connecting and stopping, and onAuthDone
     * uses it to skip a second start.
     */
    public boolean serviceRunning = false;
    /**
     * True only after a root shell reports uid=0 in onStart. loadModes offers the "n" mode only
     * while it is true.
     */
    public boolean deviceRooted = false;
    /**
     * Set when a STOP_TUNNEL request arrives before the VPN service is bound. The next vpn, proxy
     * or OpenVPN connection callback clears it and stops the tunnel.
     */
    public boolean stopRequested = false;
    public Logger logger = Logger.getInstance();
    /**
     * Receivers are registered in onCreate and unregistered in onDestroy. The first six listen on
     * the LocalBroadcastManager; settingsReceiver is registered with the system, because the older
     * package sends that broadcast.
     */
    public TunnelStartedReceiver tunnelStartedReceiver = new TunnelStartedReceiver();
    public ConnectionFailedReceiver connectionFailedReceiver = new ConnectionFailedReceiver();
    public DisconnectingReceiver disconnectingReceiver = new DisconnectingReceiver();
    public TunnelDownReceiver tunnelDownReceiver = new TunnelDownReceiver();
    public ServerChangedReceiver serverChangedReceiver = new ServerChangedReceiver();
    public TrafficReceiver trafficReceiver = new TrafficReceiver();
    public SettingsReceiver settingsReceiver = new SettingsReceiver();

    /**
     * Bound with flags 0, both in startTunnelService and in onStart, so it connects only while
     * TunnelNatService is already running. A recreated activity reattaches to a live tunnel this
     * way.
     */
    public ServiceConnection natConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            TunnelNatService.LocalBinder localBinder = (TunnelNatService.LocalBinder) service;
            logger.writeLog(Log.DEBUG, "20speed",
                    "bound to NAT service");
            natService = localBinder.getService();
            natBound = true;

            // Not running means this activity did not start the service itself, so the connected
            // view is rebuilt from the fields the service kept.
            if (!serviceRunning) {
                serviceRunning = true;
                protocol = VpnSettings.Protocol.NAT;
                loginLayout.setVisibility(View.GONE);
                statsLayout.setVisibility(View.VISIBLE);
                postState(MainActivity.this, ConnectionState.Connected);

                // Using the service's start time makes the clock show the whole session. If the
                // tunnel is not up yet, counting starts now. Both values are on the
                // elapsedRealtime timebase that startChronometer expects.
                long startTime = natService.running ? natService.startedAt
                        : SystemClock.elapsedRealtime();
                startChronometer(startTime);

                txText.setText(Formatter.formatFileSize(instance,
                        natService.txBytes));
                rxText.setText(Formatter.formatFileSize(instance,
                        natService.rxBytes));
                bandwidthText
                        .setText(Formatter.formatFileSize(instance,
                                natService.txBytes + natService.rxBytes));
                ((TextView) findViewById(R.id.server))
                        .setText(natService.serverName);
                ((TextView) findViewById(R.id.app_mode))
                        .setText(R.string.desc_app_mode_all);

                updateExpireTime();
                showMainLayout();
            } else {
                // This activity started the service. If the UI already shows a connection, the
                // stats layout is kept, and the current expiry labels are copied into the
                // service's fields.
                if (state.equals(ConnectionState.Connected)
                        || state.equals(ConnectionState.Disconnecting)) {
                    loginLayout.setVisibility(View.GONE);
                    statsLayout.setVisibility(View.VISIBLE);
                    postState(MainActivity.this, ConnectionState.Connected);
                }
                natService.remainedTime = remainedText.getText().toString();
                natService.expireDate = expireText.getText().toString();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost, not after unbindService. The
            // reference is dropped so no later call reaches a dead service.
            natBound = false;
            natService = null;
        }
    };

    /**
     * Same reattach logic as natConnection, but for TunnelVpnService, which also shows the
     * service's own app-mode text. In addition, a pending stop request runs as soon as the binder
     * is available.
     */
    public ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            logger.writeLog(Log.DEBUG, "20speed",
                    "bound to VPN service");
            TunnelVpnService.VpnBinder localBinder = (TunnelVpnService.VpnBinder) service;
            vpnService = localBinder.getService();
            vpnBound = true;

            if (!serviceRunning) {
                serviceRunning = true;
                protocol = VpnSettings.Protocol.VPN;
                loginLayout.setVisibility(View.GONE);
                statsLayout.setVisibility(View.VISIBLE);
                postState(MainActivity.this, ConnectionState.Connected);

                long startTime = vpnService.running ? vpnService.startedAt
                        : SystemClock.elapsedRealtime();
                startChronometer(startTime);

                txText.setText(Formatter.formatFileSize(instance,
                        vpnService.txBytes));
                rxText.setText(Formatter.formatFileSize(instance,
                        vpnService.rxBytes));
                bandwidthText.setText(Formatter.formatFileSize(instance,
                        vpnService.txBytes + vpnService.rxBytes));
                ((TextView) findViewById(R.id.server))
                        .setText(vpnService.serverName);
                ((TextView) findViewById(R.id.app_mode))
                        .setText(vpnService.appModeDesc);

                updateExpireTime();
                showMainLayout();
            } else {
                if (state.equals(ConnectionState.Connected)
                        || state.equals(ConnectionState.Disconnecting)) {
                    loginLayout.setVisibility(View.GONE);
                    statsLayout.setVisibility(View.VISIBLE);
                    postState(MainActivity.this, ConnectionState.Connected);
                }
                vpnService.remainedTime = remainedText.getText().toString();
                vpnService.expireDate = expireText.getText().toString();
            }

            // stopRequested was set by onNewIntent or onStart while the VPN was not yet bound. It
            // is cleared before stopping, so a later connection callback does not stop again.
            if (stopRequested) {
                stopRequested = false;
                runOnUiThread(new ConnectionStateUpdater(MainActivity.this,
                        ConnectionState.Disconnecting));
                stopTunnel();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnBound = false;
            vpnService = null;
        }
    };

    /**
     * Used for the r, s and j modes, which all run ProxyVpnService. The service reports back
     * through its callback field, which is set to this activity here and cleared on disconnect.
     */
    public ServiceConnection proxyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            logger.writeLog(Log.DEBUG, "20speed",
                    "bound to service");
            proxyService = ((ProxyVpnService.VpnBinder) service).getService();
            proxyService.callback = MainActivity.this;
            proxyBound = true;

            if (serviceRunning) {
                remainedText.getText().toString();
                proxyService.expireDate = expireText.getText().toString();
            }

            if (!serviceRunning) {
                serviceRunning = true;
                // The protocol is taken from the service, so it matches whichever proxy variant
                // the service was started with.
                protocol = proxyService.mode;
                loginLayout.setVisibility(View.GONE);
                statsLayout.setVisibility(View.VISIBLE);
                postState(MainActivity.this, ConnectionState.Connected);

                long startTime = proxyService.connected ? proxyService.connectTime
                        : SystemClock.elapsedRealtime();
                startChronometer(startTime);

                txText.setText(Formatter.formatFileSize(instance,
                        proxyService.txBytes));
                rxText.setText(Formatter.formatFileSize(instance,
                        proxyService.rxBytes));
                bandwidthText.setText(Formatter.formatFileSize(instance,
                        proxyService.txBytes + proxyService.rxBytes));
                ((TextView) findViewById(R.id.server))
                        .setText(proxyService.serverName);
                ((TextView) findViewById(R.id.app_mode))
                        .setText(proxyService.appModeDesc);

                updateExpireTime();
                showMainLayout();
            } else {
                if (state.equals(ConnectionState.Connected)
                        || state.equals(ConnectionState.Disconnecting)) {
                    loginLayout.setVisibility(View.GONE);
                    statsLayout.setVisibility(View.VISIBLE);
                    postState(MainActivity.this, ConnectionState.Connected);
                }
                proxyService.remainedTime = remainedText.getText().toString();
                proxyService.expireDate = expireText.getText().toString();
            }

            if (stopRequested) {
                stopRequested = false;
                runOnUiThread(new ConnectionStateUpdater(MainActivity.this,
                        ConnectionState.Disconnecting));
                stopTunnel();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The callback is cleared before the reference is dropped, so the service stops
            // calling into this activity.
            proxyService.callback = null;
            proxyBound = false;
            proxyService = null;
        }
    };

    /**
     * Binds the OpenVPN library service that LaunchVPN started. Status and traffic then arrive
     * through updateState and updateByteCount.
     */
    public ServiceConnection openVpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d("20speed", "bound to service");
            openVPNService = ((OpenVPNService.LocalBinder) service).getService();
            openVpnConnected = true;

            if (!serviceRunning) {
                serviceRunning = true;
                protocol = VpnSettings.Protocol.OPENVPN;
                loginLayout.setVisibility(View.GONE);
                statsLayout.setVisibility(View.VISIBLE);
                postState(MainActivity.this, ConnectionState.Connected);

                // connectTime is written by updateState when CONNECTED first arrives, so a
                // reattach resumes the same elapsed time.
                startChronometer(openVPNService.connectTime);
                ((TextView) findViewById(R.id.server)).setText(openVPNService.serverName);
                ((TextView) findViewById(R.id.app_mode)).setText(openVPNService.appModeDesc);

                updateExpireTime();
                showMainLayout();
            } else {
                if (state.equals(ConnectionState.Connected)
                        || state.equals(ConnectionState.Disconnecting)) {
                    loginLayout.setVisibility(View.GONE);
                    statsLayout.setVisibility(View.VISIBLE);
                    postState(MainActivity.this, ConnectionState.Connected);
                }
                openVPNService.remainedTime = remainedText.getText().toString();
                openVPNService.expireDate = expireText.getText().toString();
            }

            if (stopRequested) {
                stopRequested = false;
                runOnUiThread(new ConnectionStateUpdater(MainActivity.this,
                        ConnectionState.Disconnecting));
                stopTunnel();
            }

            // Registering here starts the flow of updateState and updateByteCount calls once the
            // service is reachable. onServiceDisconnected and unbindAll remove both listeners
            // again.
            VpnStatus.addStateListener(instance);
            VpnStatus.addByteCountListener(instance);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            openVpnConnected = false;
            openVPNService = null;
            VpnStatus.removeStateListener(instance);
            VpnStatus.removeByteCountListener(instance);
        }
    };
    /**
     * Parallel lists filled by loadModes. modeKeys holds the one-letter service keys, and
     * modeNames holds the label at the same index shown in modeSpinner.
     */
    public ArrayList<String> modeKeys = new ArrayList<>();
    public ArrayList<String> modeNames = new ArrayList<>();

    /**
     * Static entry point used from the go stats timer to route a status string into onGoStatus on
     * the given activity.
     */
    public static void sendStatus(MainActivity activity, String status) {
        activity.onGoStatus(status);
    }

    public static void unbindServices(MainActivity activity) {
        activity.unbindAll();
    }

    /**
     * Posts a ConnectionStateUpdater, so the state change is applied on the UI thread even when
     * the caller runs on a worker or timer thread.
     */
    public static void postState(MainActivity activity,
                                 ConnectionState newState) {
        activity.runOnUiThread(new ConnectionStateUpdater(activity, newState));
    }

    /**
     * Builds the label for the per-app routing setting from settings.getModeIndex(). Index 1 uses
     * desc_app_mode_telegram, indexes 2 and 3 format the size of the "apps" set into an allowed or
     * not-allowed string, and anything else means all apps. For example, index 2 with three apps
     * formats desc_app_mode_alloweds with 3, and index 2 with no apps falls back to the all-apps
     * text.
     */
    public final String getAppModeDesc() {
        int index = settings.getModeIndex();
        String desc;

        switch (index) {
            case 2:
                int count = settings.getSet("apps").size();
                if (count == 0)
                    desc = getResources().getString(
                            R.string.desc_app_mode_all);
                else if (count == 1)
                    desc = String.format(getResources().getString(
                            R.string.desc_app_mode_allowed), count);
                else
                    desc = String.format(getResources().getString(
                            R.string.desc_app_mode_alloweds), count);
                break;
            case 3:
                count = settings.getSet("apps").size();
                // Index 3 uses the singular string for 0 or 1 apps, so a count of 0 still formats
                // desc_app_mode_notallowed with 0.
                if (count <= 1)
                    desc = String.format(getResources().getString(
                            R.string.desc_app_mode_notallowed), count);
                else
                    desc = String.format(getResources().getString(
                            R.string.desc_app_mode_notalloweds), count);
                break;
            case 1:
                desc = getResources().getString(
                        R.string.desc_app_mode_telegram);
                break;
            default:
                desc = getResources().getString(
                        R.string.desc_app_mode_all);
                break;
        }
        return desc;
    }

    /**
     * Hands the downloaded APK at apkPath to the system installer and finishes the activity. The
     * MIME type comes from the text after the last dot of the file name, so a name ending in
     * ".apk" looks up "apk" in MimeTypeMap.
     */
    public void installUpdate() {
        settings.getString("download_url");
        File file = new File(apkPath);
        String ext = file.getName().substring(
                file.getName().lastIndexOf(".") + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(this,
                    "app.dalnelia", file);

            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(apkUri, type);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            Uri apkUri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Shows an error dialog while no network is available. Retry dismisses it and calls
     * checkNetwork again, so the check repeats on every tap until a network appears.
     */
    public final void checkNetwork() {
        if (!AppUtils.isNetworkAvailable(this)) {
            logger.writeLog(Log.ERROR, "20speed",
                    "no network is available");
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setIconType(MessageDialog.IconType.DlgError);
            dialog.titleView.setText(R.string.no_internet);
            dialog.messageView.setText(R.string.no_internet_is_available);
            dialog.setPositiveButton(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    logger.writeLog(Log.ERROR, "20speed",
                            "retry..");
                    checkNetwork();
                }
            });
            dialog.showDialog(true);
        }
    }

    /**
     * Compares the remote "app_version" with appVersionCode, which onCreate sets, and does nothing
     * unless the remote number is higher. Integer.parseInt throws if the setting is not numeric.
     * When a store app is available, the update dialog is shown at once; otherwise the APK is
     * downloaded first and the dialog follows from onDownloadFinished.
     */
    public final void checkAppVersion() {
        int remoteVersion = Integer.parseInt(settings.getString("app_version"));
        boolean urgent = settings.getString("force_update").equalsIgnoreCase(
                "true");
        VpnSettings vpnSettings = VpnSettings.getInstance();
        if (vpnSettings.appVersionCode < remoteVersion) {
            logger.writeLog(Log.INFO, "20speed",
                    "new app version(%s) is available, is urgent: %s",
                    remoteVersion, urgent);

            logger.writeLog(Log.INFO, "20speed",
                    "downloading new app is started", remoteVersion);

            if (AppUtils.isPlayStoreAvailable(instance))
                showUpdateDialog();
            else {
                String apkUrl = settings.getString("download_url");
                // The previously stored download size, path and version are passed along with the
                // URL. After a download with a positive size they are replaced, so the next check
                // sees the latest file.
                ApkDownloadTask updateDownloader = new ApkDownloadTask(this,
                        settings.getString("app_version"),
                        settings.getString("download_size"),
                        settings.getString("download_path"),
                        settings.getString("download_version"), apkUrl);
                updateDownloader.callback = new ApkCallback() {

                    @Override
                    public void onDownloadFailed(String message) {
                        logger.writeLog(Log.INFO, "20speed",
                                "downloading new app error: %s", message);
                    }

                    @Override
                    public void onDownloadFinished(String path, Integer size, String version) {
                        // A null or zero size leaves the stored download info unchanged, but
                        // apkPath is still set and the dialog is still shown.
                        if (size != null && size > 0) {
                            settings.setValue("download_size", size.toString());
                            settings.setValue("download_path", path);
                            settings.setValue("download_version", version);
                        }
                        logger.writeLog(Log.INFO, "20speed",
                                "downloading new app is finished");
                        apkPath = path;
                        showUpdateDialog();
                    }
                };
                updateDownloader.execute();
            }
        }
    }

    /**
     * Runs after settings are loaded or have failed to load. An empty server message with the
     * service enabled goes straight to the version check. Any message, or a disabled service,
     * shows a dialog first. Closing it continues to the version check when enabled, or finishes
     * the activity when "service_enabled" is not "true".
     */
    public final void checkServerMessage() {
        String message = settings.getString("message");
        final boolean active = settings.getString("service_enabled")
                .equalsIgnoreCase("true");
        if (message.isEmpty() && active) {
            logger.writeLog(Log.INFO, "20speed", "check app new version..");
            checkAppVersion();
        } else {
            logger.writeLog(Log.INFO, "20speed", "message from web service: %s",
                    message);
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setIconType(MessageDialog.IconType.DlgInfo);
            dialog.titleView.setText(R.string.global_message);
            // The message is rendered as HTML, so tags sent by the server show up as formatting.
            dialog.messageView.setText(Html.
                    fromHtml(message));
            dialog.setPositiveButton(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (active) {
                        dialog.dismiss();
                        logger.writeLog(Log.INFO, "20speed",
                                "check app new version..");
                        checkAppVersion();
                    } else {
                        logger.writeLog(Log.INFO, "20speed",
                                "service is disabled, quit..");
                        finish();
                    }
                }
            });
            dialog.showDialog(false);
        }
    }

    /**
     * Acts at most once while "show_gift" is "true". It first flips the flag to "false" and
     * rebuilds the menu so onCreateOptionsMenu hides the gift item, then sends a DisableAccount
     * request tagged with the device id. Later calls find the flag false and return.
     */
    public final void disableFreeAccount() {
        String allowFreeAccount = settings.getString("show_gift");
        if (allowFreeAccount.equalsIgnoreCase("true")) {
            settings.setValue("show_gift", "false");
            supportInvalidateOptionsMenu();

            logger.writeLog(Log.VERBOSE, "20speed",
                    "sending request to disable free account");
            FreeAccountRequester task = new FreeAccountRequester(
                    this);
            // Only the requester's context is borrowed; the request itself is a plain
            // ApiRequestTask with no listener attached.
            ApiRequestTask request = new ApiRequestTask(task.context);
            request.params.put("action", "DisableAccount");
            request.putJson("device_id",
                    DeviceIdUtil.getDeviceId(task.context.getApplicationContext()));
            request.execute();
        }
    }

    /**
     * Checks the version numbers again, so a call with no newer version does nothing. An urgent
     * update offers only close, which finishes the activity, or download. A normal update can be
     * cancelled, which posts a reminder notification with id 2 and the ACTION_UPDATE action.
     */
    public final void showUpdateDialog() {
        MessageDialog.IconType dlgInfo = MessageDialog.IconType.DlgInfo;
        int remoteVersion = Integer.parseInt(settings.getString("app_version"));
        boolean urgent = settings.getString("force_update").equalsIgnoreCase(
                "true");
        VpnSettings vpnSettings = VpnSettings.getInstance();
        if (vpnSettings.appVersionCode < remoteVersion) {
            if (urgent) {
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setIconType(dlgInfo);
                dialog.titleView.setText(R.string.new_urgent_version);
                dialog.messageView.setText(R.string.get_new_urgent_version);
                dialog.setPositiveButton(R.string.close, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logger.writeLog(Log.INFO, "20speed",
                                "user refused to update, terminating..");
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.setNegativeButton(R.string.download_upgrade, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Download sends an ACTION_UPDATE intent to this activity, and onNewIntent
                        // turns it into a store link or a sideload install.
                        Intent intent = new Intent(instance,
                                MainActivity.class);
                        intent.setAction("ACTION_UPDATE");
                        startActivity(intent);
                    }
                });
                dialog.showDialog(true);
            } else {
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setIconType(dlgInfo);
                dialog.titleView.setText(R.string.new_version);
                dialog.messageView.setText(R.string.new_version_description);
                dialog.setPositiveButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logger.writeLog(Log.INFO, "20speed",
                                "user refused to update");
                        dialog.dismiss();

                        Resources res = getResources();
                        AppUtils.showNotification(instance, "ACTION_UPDATE",
                                2,
                                res.getString(R.string.new_version_available),
                                res.getString(R.string.get_new_version),
                                res.getString(R.string.new_version_available));
                    }
                });
                dialog.setNegativeButton(R.string.download_upgrade, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(instance,
                                MainActivity.class);
                        intent.setAction("ACTION_UPDATE");
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                dialog.showDialog(false);
            }
        }
    }

    /**
     * Error dialog for conditions the screen cannot continue from: its only button dismisses it
     * and finishes the activity.
     */
    public final void showErrorDialog(int messageId) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setIconType(MessageDialog.IconType.DlgError);
        dialog.titleView.setText(R.string.error);
        dialog.messageView.setText(messageId);
        dialog.setNegativeButton(R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.showDialog(true);
    }

    /**
     * Treats usernames that start with test, free, android or windows as trial accounts, after
     * trimming, lower-casing and removing spaces. For example, " Free User" becomes "freeuser" and
     * counts as trial, while "mytest" does not, because the prefix must come first.
     */
    public boolean isTrialAccount(String username) {
        String uname = username.trim().toLowerCase().replace(" ", "");
        if (uname.startsWith("test") || uname.startsWith("free")
                || uname.startsWith("android")
                || uname.startsWith("windows"))
            return true;
        return false;
    }

    /**
     * Brings the go-backend tunnel up with the parsed config in goTunnel, on a CompletableFuture
     * worker started by startTunnelService. Exceptions are caught here, so the future completes
     * normally and ConnectStateCheckTask is posted whether or not setState succeeded.
     */
    public void startGoTunnel() {
        try {
            ((GoBackend) App.backend).setState(goTunnel, Tunnel.State.UP,
                    goTunnel.config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the account site already logged in. The credentials are posted with usertype getcode,
     * and ulogin.php is then opened with the returned status code. Any error or failure simply
     * opens baseUrl in the browser.
     */
    public void loginToWebsite(final String baseUrl) {
        URL url;
        try {
            url = new URL(baseUrl);
        } catch (MalformedURLException e) {
            logger.logException("20speed", "login to website failed", e);
            return;
        }
        // Only the scheme and host of baseUrl are kept, so any port or path in it is dropped from
        // both login URLs.
        final String a = url.getProtocol() + "://" + url.getHost();
        String loginUrl = a + "/ulogin.php";
        ApiRequestTask loginToWebsite = new ApiRequestTask(this, loginUrl);
        loginToWebsite.listener = new ApiRequestTask.ResponseListener() {
            @Override
            public void onResponse(String rawString, JSONObject response, String statusCode) {
                String loginUrl = a + "/ulogin.php?usertype=client&code=" + statusCode;
                openUrl(loginUrl);
            }

            @Override
            public void onError(int state, String description) {
                logger.writeLog(Log.INFO, "20speed",
                        "loginToWebsite error %d:%s", state, description);
                openUrl(baseUrl);
            }

            @Override
            public void onFailure(ApiRequestTask.ErrorType errorType) {
                logger.writeLog(Log.INFO, "20speed",
                        "loginToWebsite error %s", errorType);
                openUrl(baseUrl);
            }
        };
        loginToWebsite.params.put("action", "Login");
        loginToWebsite.params.put("usertype", "getcode");
        loginToWebsite.params.put("redirect", "extend");
        loginToWebsite.params.put("username", username);
        loginToWebsite.params.put("password", password);
        loginToWebsite.execute();
    }

    /**
     * Starts ACTION_VIEW for the URL. If no app can handle it, startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Second half of connecting, reached from onAuthDone after authentication. The n mode needs no
     * VPN consent and starts at once. The other known modes first call VpnService.prepare; a
     * non-null intent means consent is needed, and the tunnel then starts from onActivityResult
     * with request code 100. An unknown mode, or a missing consent activity, leaves modeOK false.
     */
    public void startConnection() {
        dismissLoading();
        // modeNames is looked up at the position of mode in modeKeys, so mode must be one of the
        // keys loadModes produced.
        logger.writeLog(Log.INFO, "20speed",
                "connection mode is %s", modeNames.get(modeKeys.indexOf(mode)));
        postState(MainActivity.this, ConnectionState.Connecting);
        boolean modeOK = false;

        if (mode.equalsIgnoreCase("n")) {
            modeOK = true;
            startTunnelService();
        } else if (mode.equalsIgnoreCase("t") || mode.equalsIgnoreCase("r")
                || mode.equalsIgnoreCase("s") || mode.equalsIgnoreCase("j")
                || mode.equalsIgnoreCase("c") || mode.equalsIgnoreCase("o")
                || mode.equalsIgnoreCase("g")) {
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                logger.writeLog(Log.WARN, "20speed",
                        "VpnService not prepared, try to prepare..");
                try {
                    startActivityForResult(intent, 100);
                    modeOK = true;
                } catch (ActivityNotFoundException ex) {
                    logger.writeLog(Log.ERROR, "20speed",
                            "VPN prepare failed (%s)", ex.getMessage());
                }
            } else {
                logger.writeLog(Log.DEBUG, "20speed",
                        "VpnService is prepared");
                startTunnelService();
                modeOK = true;
            }
        }

        // On failure the state returns to Disconnected, the log file is sent Base64-encoded to
        // FeedbackService with the stored username and email, and an error dialog is shown.
        if (!modeOK) {
            logger.writeLog(Log.ERROR, "20speed",
                    "prepare service failed");
            postState(MainActivity.this, ConnectionState.Disconnected);

            // send failure log to web service
            logger.writeLog(Log.INFO, "20speed",
                    "send failure log..");
            Intent feedbackService = new Intent(this, FeedbackService.class);
            feedbackService.putExtra("username",
                    settings.getString("username"));
            feedbackService.putExtra("email", settings.getString("email"));
            String log = Logger.readLogFile(this);
            String encoded = Base64.encodeToString(log.getBytes(),
                    Base64.DEFAULT);
            feedbackService.putExtra("log", encoded);
            feedbackService.putExtra("comment", "");
            startService(feedbackService);

            final MessageDialog dialog = new MessageDialog(this);
            dialog
                    .setIconType(MessageDialog.IconType.DlgError);
            dialog.titleView.setText(R.string.error);
            dialog.messageView
                    .setText(R.string.start_service_failed);
            dialog.setNegativeButton(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.showDialog(true);
        }
        // The chosen mode is saved even when starting failed, so loadModes preselects it next
        // time.
        settings.setValue("mode", mode);
    }

    /**
     * Starts the connection clock only once: while chronometer.started is true, later calls keep
     * the existing base. startTime must be on the SystemClock.elapsedRealtime() timebase, as every
     * caller supplies, so a service started 90 s ago gives a base 90,000 ms before now.
     */
    public final void startChronometer(long startTime) {
        Chronometer chronometer = ((Chronometer) findViewById(R.id.connection_time));
        if (!chronometer.started) {
            chronometer.setOnChronometerTickListener(new ConnectionTicker());
            chronometer.setTypeface(typeface);
            chronometer.setBase(startTime);
            chronometer.started = true;
            chronometer.start();
        }
    }

    /**
     * Reuses one shared LoadingDialog. The cancelable flags are applied only when the dialog is
     * created, so a later call with a different notCancelable keeps the first setting until onStop
     * clears the instance. Exceptions from show() are swallowed.
     */
    public void showLoading(int messageId, boolean notCancelable) {
        if (LoadingDialog.instance == null) {
            LoadingDialog.instance = new LoadingDialog(this);
            boolean cancelable = !notCancelable;
            LoadingDialog.instance.setCanceledOnTouchOutside(cancelable);
            LoadingDialog.instance.setCancelable(cancelable);
        }
        LoadingDialog.instance.messageText.setText(messageId);
        try {
            LoadingDialog.instance.show();
        } catch (Exception e) {
        }
    }

    /**
     * Launches the service for the current mode. serviceRunning is set first, so callbacks that
     * arrive during start-up treat the service as started by this activity. The n, t, r, s and j
     * modes use startWakefulService plus a bind with flags 0. The c mode is only started and
     * reports through openVpnHelper. The g and o modes drive the go backend and the OpenVPN
     * library directly.
     */
    public final void startTunnelService() {
        serviceRunning = true;
        if (mode.equalsIgnoreCase("n")) {
            logger.writeLog(Log.INFO, "20speed",
                    "start NAT service..");
            Intent serviceIntent = new Intent(this, TunnelNatService.class);
            serviceIntent.putExtra("country", settings.getString("country"));
            serviceIntent.putExtra("mode", protocol);
            serviceIntent.putExtra("auth", username + ":" + password);
            serviceIntent.putExtra("webservice",
                    AppUtils.normalizeUrl(settings.getString("webservice_url")));
            serviceIntent.putExtra("app_mode_desc", getAppModeDesc());

            // startWakefulService keeps a wake lock held for the start. completeWakefulIntent
            // releases it, and stopRunningService calls it for intents passed in by the down and
            // failure receivers.
            WakefulBroadcastReceiver.startWakefulService(this, serviceIntent);
            // With flags 0 the bind does not create the service; it waits for the start above, and
            // the connection callback then updates the UI.
            bindService(serviceIntent, natConnection, 0);
        } else if (mode.equalsIgnoreCase("t")) {
            logger.writeLog(Log.INFO, "20speed",
                    "start VPN service..");
            Intent serviceIntent = new Intent(this, TunnelVpnService.class);
            serviceIntent.putExtra("country", settings.getString("country"));
            serviceIntent.putExtra("mode", protocol);
            serviceIntent.putExtra("auth", username + ":" + password);
            serviceIntent.putExtra("webservice",
                    AppUtils.normalizeUrl(settings.getString("webservice_url")));
            serviceIntent.putExtra("app_mode_desc", getAppModeDesc());
            serviceIntent.putExtra("app_mode_index", settings.getModeIndex());
            // The per-app list is copied into an ArrayList, the type putStringArrayListExtra
            // requires.
            serviceIntent.putStringArrayListExtra("apps",
                    new ArrayList<>(settings.getSet("apps")));

            WakefulBroadcastReceiver.startWakefulService(this, serviceIntent);
            bindService(serviceIntent, vpnConnection, 0);
        } else if (mode.equalsIgnoreCase("r")) {
            logger.writeLog(Log.INFO, "20speed",
                    "start SSR service..");
            Intent serviceIntent = new Intent(instance,
                    ProxyVpnService.class);
            serviceIntent.putExtra("country", settings.getString("country"));
            serviceIntent.putExtra("mode", protocol);
            serviceIntent.putExtra("auth", username + ":" + password);
            serviceIntent.putExtra("webservice",
                    AppUtils.normalizeUrl(settings.getString("webservice_url")));
            serviceIntent.putExtra("app_mode_desc", getAppModeDesc());
            serviceIntent.putExtra("app_mode_index", settings.getModeIndex());
            serviceIntent.putExtra("apps", new ArrayList<String>(
                    settings.getSet("apps")));
            // ProxyVpnService receives the event and variant keys here. The r, s and j branches
            // build the same extras and differ only in the MODE_KEY value.
            serviceIntent.putExtra("EVENT_KEY", "CONNECT");
            serviceIntent.putExtra("MODE_KEY", "CONNECT_SSR");

            WakefulBroadcastReceiver.startWakefulService(this, serviceIntent);
            bindService(serviceIntent, proxyConnection, 0);
        }
        else if (mode.equalsIgnoreCase("c")) {
            logger.writeLog(Log.INFO, "20speed",
                    "start Cisco service..");
            // Cisco mode passes the credentials under the service's own extra names and does not
            // bind. Its progress arrives through openVpnHelper's onUpdate, which reacts only while
            // mode is c.
            Intent serviceIntent = new Intent(instance,
                    OpenVpnService.class);
            serviceIntent.putExtra("app.openconnect.USERNAME", username);
            serviceIntent.putExtra("app.openconnect.PASSWORD", password);
            serviceIntent.putExtra("country", settings.getString("country"));
            serviceIntent.putExtra("webservice",
                    AppUtils.normalizeUrl(settings.getString("webservice_url")));
            serviceIntent.putExtra("app_mode_desc", getAppModeDesc());
            serviceIntent.putExtra("app_mode_index", settings.getModeIndex());
            serviceIntent.putExtra("apps", new ArrayList<String>(
                    settings.getSet("apps")));

            startService(serviceIntent);
        }
        else if (mode.equalsIgnoreCase("g")) {
            goTunnel = new DefaultTunnelConfig();
            goTunnel.name = "tunnel";
            // The server list is filtered to the chosen country group before a random server is
            // taken. The alternateIp of that entry is Base64-decoded into the text that
            // Config.parse reads as the tunnel config.
            ServerManager.filterByGroup(country);
            ServerEntry proxy = ServerManager.getRandomServer(true);
            ServerManager.filterByGroup(country);

            try {
                String res = new String(Base64.decode(proxy.alternateIp.getBytes("UTF-8"), Base64.DEFAULT));
                BufferedReader br = new BufferedReader(new StringReader(
                        res));

                goTunnel.config = Config.parse(br);
                goTunnel.server = proxy;
                goTunnel.appModeDesc = getAppModeDesc();
                goTunnel.appModeIndex = settings.getModeIndex();
                goTunnel.apps = new ArrayList<String>(settings.getSet("apps"));
            } catch (IOException e) {
                logger.writeLog(Log.ERROR, "20speed",
                        "g is Faild");
                onGoStatus("failed");
                return;
            } catch (BadConfigException e) {
                logger.writeLog(Log.ERROR, "20speed",
                        "g is Faild");
                onGoStatus("failed");
                return;
            }
            // The tunnel is raised off the UI thread. On normal completion, ConnectStateCheckTask
            // is posted back to the UI thread.
            CompletableFuture.runAsync(this::startGoTunnel)
                    .whenComplete((result, exception) -> {
                        if (exception == null) {
                            runOnUiThread(new ConnectStateCheckTask(this));
                        }
                    });
        } else if (mode.equalsIgnoreCase("s")) {
            logger.writeLog(Log.INFO, "20speed",
                    "start SS service..");
            Intent serviceIntent = new Intent(instance,
                    ProxyVpnService.class);
            serviceIntent.putExtra("country", settings.getString("country"));
            serviceIntent.putExtra("mode", protocol);
            serviceIntent.putExtra("auth", username + ":" + password);
            serviceIntent.putExtra("webservice",
                    AppUtils.normalizeUrl(settings.getString("webservice_url")));
            serviceIntent.putExtra("app_mode_desc", getAppModeDesc());
            serviceIntent.putExtra("app_mode_index", settings.getModeIndex());
            serviceIntent.putStringArrayListExtra("apps", new ArrayList<>(
                    settings.getSet("apps")));
            serviceIntent.putExtra("EVENT_KEY", "CONNECT");
            serviceIntent.putExtra("MODE_KEY", "CONNECT_SS");

            WakefulBroadcastReceiver.startWakefulService(this, serviceIntent);
            bindService(serviceIntent, proxyConnection, 0);
        } else if (mode.equalsIgnoreCase("j")) {
            logger.writeLog(Log.INFO, "20speed",
                    "start J service..");
            Intent serviceIntent = new Intent(instance,
                    ProxyVpnService.class);
            serviceIntent.putExtra("country", settings.getString("country"));
            serviceIntent.putExtra("mode", protocol);
            serviceIntent.putExtra("auth", username + ":" + password);
            serviceIntent.putExtra("webservice",
                    AppUtils.normalizeUrl(settings.getString("webservice_url")));
            serviceIntent.putExtra("app_mode_desc", getAppModeDesc());
            serviceIntent.putExtra("app_mode_index", settings.getModeIndex());
            serviceIntent.putStringArrayListExtra("apps", new ArrayList<>(
                    settings.getSet("apps")));
            serviceIntent.putExtra("EVENT_KEY", "CONNECT");
            serviceIntent.putExtra("MODE_KEY", "CONNECT_TJ");

            WakefulBroadcastReceiver.startWakefulService(this, serviceIntent);
            bindService(serviceIntent, proxyConnection, 0);
        } else if (mode.equalsIgnoreCase("o")) {
            logger.writeLog(Log.INFO, "20speed",
                    "start O service..");
            // OpenVPN mode: the Base64 "openvpn_config" setting is parsed into a VpnProfile, which
            // also carries the credentials, country, web-service URL and app-mode text.
            ConfigParser cp = new ConfigParser();

            try {
                String res = new String(Base64.decode(settings.getString("openvpn_config").getBytes("UTF-8"), Base64.DEFAULT));
                cp.parseConfig(new BufferedReader(new StringReader(
                        res)));
                final VpnProfile profile = cp.convertProfile();
                profile.mUsername = username;
                profile.mPassword = password;
                profile.mCountry = settings.getString("country");
                profile.mWebserviceUrl =
                        AppUtils.normalizeUrl(settings.getString("webservice_url"));
                profile.mAppModeDesc = getAppModeDesc();

                int modeIndex = settings.getModeIndex();
                // Routing rules by mode index: 1 allows only three fixed messenger packages, 2
                // allows only the chosen apps, and 3 excludes the chosen apps and this app. Any
                // other value excludes just this app, so all other traffic goes through the
                // tunnel.
                switch (modeIndex) {
                    case 1:
                        profile.mAllowedAppsVpnAreDisallowed = false;
                        profile.mAllowedAppsVpn.add("org.telegram.messenger");
                        profile.mAllowedAppsVpn.add("org.telegram.messenger.web");
                        profile.mAllowedAppsVpn.add("org.thunderdog.challegram");
                        break;
                    case 2:
                        profile.mAllowedAppsVpnAreDisallowed = false;
                        for (String str : settings.getSet("apps")) {
                            profile.mAllowedAppsVpn.add(str);
                        }
                        break;
                    case 3:
                        profile.mAllowedAppsVpnAreDisallowed = true;
                        profile.mAllowedAppsVpn.add(getPackageName());
                        for (String str : settings.getSet("apps")) {
                            profile.mAllowedAppsVpn.add(str);
                        }
                        break;
                    default:
                        profile.mAllowedAppsVpnAreDisallowed = true;
                        profile.mAllowedAppsVpn.add(getPackageName());
                        break;
                }
                // Every earlier profile is removed, so only the new one is stored. A failure while
                // removing is printed and the save continues.
                try {
                    Object[] arrayOfOld = ProfileManager.getInstance(instance).profiles.values().toArray();
                    for (Object old : arrayOfOld) {
                        VpnProfile oldProfile = (VpnProfile) old;
                        ProfileManager.getInstance(instance).removeProfile(instance, oldProfile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                profile.mName = getString(R.string.app_name);
                ProfileManager.getInstance(instance).profiles.put(profile.getUUID().toString(), profile);
                ProfileManager.getInstance(instance).saveProfile(instance, profile, true, false);
                ProfileManager.getInstance(instance).saveProfileList(instance);
                // LaunchVPN starts the profile by its UUID. The bind that follows uses flags 0, so
                // openVpnConnection fires once the service is running.
                VpnStatus.addStateListener(instance);
                Intent launchIntent = new Intent(instance, LaunchVPN.class);
                launchIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
                launchIntent.setAction(Intent.ACTION_MAIN);
                startActivity(launchIntent);

                Intent bindIntent = new Intent(this, OpenVPNService.class);
                bindIntent.setAction("de.blinkt.openvpn.START_SERVICE");
                bindService(bindIntent, openVpnConnection, 0);
            } catch (Exception e) {
                logger.writeLog(Log.DEBUG, "20speed",
                        "o is Faild, unable to parse profile");
                updateState("DISCONNECTED", "", 0, null, null);
            }
        }
    }

    /**
     * VpnStatus byte-counter callback. It may arrive off the UI thread, so the labels are updated
     * through runOnUiThread. tx and rx are totals, and the bandwidth label shows their sum, so 3
     * MB sent and 7 MB received show 10 MB.
     */
    @Override
    public void updateByteCount(long tx, long rx, long diffTx, long diffRx) {
        runOnUiThread(() -> {
            txText.setText(Formatter.formatFileSize(instance, tx));
            rxText.setText(Formatter.formatFileSize(instance, rx));
            bandwidthText.setText(Formatter.formatFileSize(instance, tx + rx));
        });
    }

    /**
     * Dismisses the shared loading dialog if one exists. The instance itself is kept for reuse by
     * showLoading.
     */
    public void dismissLoading() {
        Dialog loading = LoadingDialog.instance;
        if (loading != null)
            loading.dismiss();
    }

    @Override
    public void onSwipeBack() {
        finish();
    }

    /**
     * Swaps the loading screen for the main panel and lets mainLayout size itself to its content
     * again.
     */
    public void showMainLayout() {
        mainLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mainLayout.requestLayout();
        loadingLayout.setVisibility(View.GONE);
        animeLayout.setVisibility(View.VISIBLE);
        dismissLoading();
    }

    /**
     * Every touch is fed to the swipe gesture detector before normal dispatch, so a swipe can call
     * onSwipeBack while taps still reach their views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchHandler.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Stops whatever tunnel is active. With credentials and server known, a KickUserTask thread
     * first sends a KickRequest with auth_url and serverIp. The proxy and OpenVPN services are
     * stopped directly, and a background task then stops the first bound NAT, VPN, Cisco or go
     * tunnel, in that order. State and layout are not changed here; callers set Disconnecting, and
     * the down callbacks and receivers complete it.
     */
    public final void stopTunnel() {
        if (username != null && password != null && serverIp != null && settings != null) {
            kickRequest = new KickRequest(this);
            kickRequest.username = username;
            kickRequest.password = password;
            kickRequest.authUrl = settings.getString("auth_url");
            kickRequest.remoteIp = serverIp;
            Thread kickThread = new Thread(new KickUserTask(kickRequest));
            kickThread.start();
        }

        if (proxyBound && proxyService != null)
            proxyService.stopAll();

        if (openVpnConnected) {
            // The stored connected profile is marked disconnected before stopVPN(false) stops the
            // service; a RemoteException is only logged.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            if (openVPNService != null)
                try {
                    openVPNService.stopVPN(false);
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                }
        }

        // The tunnel managers are stopped in an AsyncTask background step, off the UI thread, and
        // only the first matching branch runs.
        new StateWatcher() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    if (natBound && natService != null) {
                        natService.tunnelManager.stopTunnel();
                    } else if (vpnBound && vpnService != null) {
                        vpnService.tunnelManager.stopTunnel();
                    } else if (openVpnBound && openVpnService != null) {
                        openVpnService.stopVPN();
                    } else if (goBound) {
                        // The go backend is taken down on a further worker. When that completes
                        // normally, DisconnectCheckTask is posted to the UI thread.
                        CompletableFuture.runAsync(this::stopGoBackend)
                                .whenComplete((result, exception) -> {
                                    if (exception == null) {
                                        runOnUiThread(new DisconnectCheckTask(this));
                                    }
                                });
                    } else {
                        logger.writeLog(Log.WARN, "20speed",
                                "no active service found!");
                    }
                } catch (Exception ex) {
                    logger.writeLog(Log.WARN, "20speed",
                            "Error in stoptunnel!");
                }
                return null;
            }

            // Falls back to the backend's currentTunnel when goTunnel is null, which is the case
            // after the activity was recreated while the tunnel kept running.
            public void stopGoBackend() {
                try {
                    if (goTunnel == null)
                        goTunnel = (DefaultTunnelConfig) ((GoBackend) App.backend).currentTunnel;
                    ((GoBackend) App.backend).setState(goTunnel, Tunnel.State.DOWN, goTunnel.config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute(null, null);
    }

    @Override
    // called when servers list are loaded and ready to show on server list
    // combo
    public void onServersLoaded(String[] servers, String[] countries) {
        // The first country entry is replaced by the localized smart_mode label, so countries must
        // have at least one element.
        countries[0] = getResources().getString(R.string.smart_mode);
        // The Persian locale uses the right-to-left spinner layouts.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("fa")) {
            serverAdapter = new FontSpinnerAdapter(this,
                    R.layout.spinner_rtl, servers, countries);
            serverAdapter.setDropDownViewResource(R.layout.spinner_item_rtl);
        } else {
            serverAdapter = new FontSpinnerAdapter(this,
                    R.layout.spinner, servers, countries);
            serverAdapter.setDropDownViewResource(R.layout.spinner_item);
        }

        serverAdapter.setNotifyOnChange(true);
        serverAdapter.typeface = typeface;
        serverSpinner.setAdapter(serverAdapter);

        // Restores the last country. An empty stored value picks a position from
        // AppUtils.randomInRange(0, servers.length); otherwise the position of the stored value in
        // serverAdapter.values is selected.
        String lastCountry = settings.getString("country");
        int selection = lastCountry.isEmpty() ? AppUtils.randomInRange(0,
                servers.length) : Arrays.asList(serverAdapter.values)
                .indexOf(lastCountry);
        serverSpinner.setSelection(selection);

        dismissLoading();

        // A free account is offered only when "free_account" is not "false" and neither a stored
        // username nor a stored free username exists.
        String getFreeAccount = settings.getString("free_account");
        if (!getFreeAccount.equalsIgnoreCase("false")
                && settings.getString("username").isEmpty()
                && settings.getString("free_username").isEmpty()) {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setIconType(MessageDialog.IconType.DlgError);
            dialog.titleView.setText(R.string.free_account);
            dialog.messageView.setText(R.string.free_account_offer);
            dialog.setPositiveButton(
                    R.string.free_account_get,
                    new GetFreeAccountListener(this,
                            dialog));
            dialog.show();
        }
    }

    /**
     * Stops the first service that is non-null, in the order VPN, NAT, proxy, Cisco. For go it
     * only drops goTunnel, and for OpenVPN it resets lastStatusText. A non-null intent is passed
     * to completeWakefulIntent to release its wake lock.
     */
    public final void stopRunningService(Intent intent) {
        if (vpnService != null) {
            vpnService.stopForeground(true);
            vpnService.stopSelf();
        } else if (natService != null) {
            natService.stopForeground(true);
            natService.stopSelf();
        } else if (proxyService != null) {
            proxyService.stopForeground(true);
            proxyService.stopSelf();
        } else if (openVpnService != null) {
            openVpnService.stopForeground(true);
            openVpnService.stopSelf();
        } else if (goTunnel != null) {
            goTunnel = null;
        } else if (openVPNService != null) {
            lastStatusText = "NOPROCESS";
        }
        if (intent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Fills the login fields with the received account and stores its username in "free_username".
     * onAuthDone compares against it to turn the free account off once it has expired.
     */
    @Override
    // called on receive username and password on free account request
    public void onAccountReceived(String username, String password) {
        userEdit.setText(username);
        passEdit.setText(password);
        settings.setValue("free_username", username);
    }

    /**
     * Detaches from every service. Each unbind has its own try block, because unbindService throws
     * for a connection that is not bound and one failure must not skip the rest. The services
     * themselves keep running, since they were started separately.
     */
    public final void unbindAll() {
        try {
            if (vpnConnection != null) {
                this.unbindService(vpnConnection);
                vpnBound = false;
            }
        } catch (Exception ex) {
            logger.logException("20speed", "unbind service failed", ex);
        }

        try {
            if (natConnection != null) {
                this.unbindService(natConnection);
                natBound = false;
            }
        } catch (Exception ex) {
            logger.logException("20speed", "unbind service failed", ex);
        }

        try {
            // For the Cisco helper, the service's activityContext is cleared if it still points at
            // the helper's context, and activityCount drops by one if the helper was bound. Only
            // then is the helper's own connection unbound.
            if (openVpnHelper != null) {
                OpenVpnHelper helper = openVpnHelper;
                helper.refreshService();
                OpenVpnService service = helper.service;
                if (service != null) {
                    Context context = helper.context;
                    synchronized (service) {
                        if (service.activityContext == context) {
                            service.activityContext = null;
                        }
                    }
                }
                helper.refreshService();
                service = helper.service;
                if (service != null) {
                    service.activityCount += helper.bound ? -1 : 0;
                }
                helper.context.unbindService(helper.connection);
            }
        } catch (Exception ex) {
            logger.logException("20speed", "unbind service failed", ex);
        }

        try {
            if (proxyConnection != null) {
                this.unbindService(proxyConnection);
                proxyBound = false;
            }
        } catch (Exception ex) {
            logger.logException("20speed", "unbind service failed", ex);
        }

        // The go tunnel has no binder, so cancelling its stats timer is what detaches it, and
        // goBound is cleared at the same time.
        try {
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
                goBound = false;
            }
        } catch (Exception ex) {
            logger.logException("20speed", "unbind service failed", ex);
        }
        try {
            // Stopping the vpn from GUI
            if (openVpnConnected) {
                VpnStatus.removeStateListener(this);
                VpnStatus.removeByteCountListener(this);
                openVpnConnected = false;
            }
            if (openVpnConnection != null)
                unbindService(openVpnConnection);
        } catch (Exception ex) {
            logger.logException("20speed", "unbind service failed", ex);
        }
    }

    /**
     * Copies the client id and web-service URL into VpnSettings, reads ping_rate again, and
     * reparses the server list for the current mode and the just_binance checkbox. It then runs
     * the message and version checks and shows the main panel.
     */
    @Override
    // called when app settings are loaded and ready to use
    public void onSettingsLoaded() {
        logger.writeLog(Log.VERBOSE, "20speed",
                "app settings:\n%s", settings);
        supportInvalidateOptionsMenu();

        VpnSettings.getInstance().clientId = settings.getString("client_id");
        VpnSettings.getInstance().webServiceUrl = settings.getString("webservice_url");
        pingRate = Integer.parseInt(settings.getString("ping_rate"));
        ServerManager loader = new ServerManager(this);
        CheckBox binance = findViewById(R.id.chk_just_binance);
        loader.parseServers(settings.getString("servers"), mode, true, binance.isChecked(),
                settings.getString("binance_forbidden_country"));
        checkServerMessage();
        showMainLayout();
    }

    /**
     * Offers to remove the older package. OK opens the system uninstall screen only if that
     * package is still installed.
     */
    public void showUninstallDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setIconType(MessageDialog.IconType.DlgWarning);
        dialog.titleView.setText(R.string.uninstall_title);
        dialog.messageView.setText(R.string.uninstall_message);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isPackageInstalled("app.android_20speed",
                        instance.getPackageManager())) {
                    logger.writeLog(Log.INFO, "20speed", "uninstall old app..");
                    Uri uri = Uri
                            .parse("package:app.android_20speed");
                    Intent intent = new Intent(Intent.ACTION_DELETE,
                            uri);
                    startActivity(intent);
                }
            }
        });
        dialog.showDialog(false);
    }

    /**
     * Shows the expiry date and the time left. The Unix time in UserAuthenticator.expiryUnix takes
     * precedence over the stored "expire_date", and a value of 0 or below shows "-" in both
     * labels. Time left is shown in the largest whole unit: 200,000 s is 2 days, 5,000 s is 1
     * hour, and 90 s is 1 minute.
     */
    public void updateExpireTime() {
        // Long.parseLong throws if the stored expire_date is missing or not numeric.
        Long tsLong = Long.parseLong((String) SettingsStore.settings.get("expire_date"));
        String ts = UserAuthenticator.expiryUnix;
        if (ts != null)
            tsLong = Long.parseLong(ts);

        String expiryText = UserAuthenticator.expiryJalali;
        if (expiryText == null)
            expiryText = "";
        if (tsLong <= 0) {
            expireText.setText("-");
            remainedText.setText("-");
            return;
        }
        remainedSeconds = tsLong - System.currentTimeMillis() / 1000;
        // username can still be null when a service callback runs this before any connect click,
        // so it is read from the field.
        if (username == null) {
            username = userEdit.getText().toString().trim()
                    .toLowerCase();
        }
        // The divisions truncate, so "under five days" means remainedSeconds below 432,000.
        // 431,999 s gives 4 and turns the date red and underlined, while 432,000 s gives 5 and
        // stays green. Trial accounts are never marked this way.
        if (!isTrialAccount(username) && remainedSeconds / 3600 / 24 < 5) {
            accountExpiringSoon = true;
            expireText
                    .setTextColor(ContextCompat.getColor(this, R.color.red_text));
            expireText.setText(Html.fromHtml("<u>" + expiryText
                    + "</u>"));
        } else {
            expireText.setTextColor(ContextCompat.getColor(this,
                    R.color.green_text));
            expireText.setText(expiryText);
        }

        // set remained time
        int days = (int) (remainedSeconds / 86400);
        int hours, minutes;
        long remained;
        int messageId;
        // An expiry already in the past makes every unit negative. The code then falls through to
        // minutes and formats a negative count with the singular string.
        if (days > 0) {
            remained = days;
            messageId = remained > 1 ? R.string.days : R.string.day;
        } else {
            hours = (int) (remainedSeconds / 3600);
            if (hours > 0) {
                remained = hours;
                messageId = remained > 1 ? R.string.hours : R.string.hour;
            } else {
                minutes = (int) (remainedSeconds / 60);
                remained = minutes;
                messageId = remained > 1 ? R.string.minutes : R.string.minute;
            }
        }

        remainedText.setText(String.format(getResources().getString(
                messageId), remained));
    }

    // load service types in combo box
    public final void loadModes(String[] types) {
        // Mode keys come from one of two sources. With no "services" setting, every known key in
        // types gets a built-in label, in the order of types. Otherwise each line
        // "flag:key:name:faName" is used when it has at least 4 parts, its flag is not "0" and its
        // key is in types. For example, "1:t:Tunnel:TunnelFa" adds t, while "0:t:..." and
        // "1:x:..." are skipped. In both cases n is kept only on rooted devices.
        String lang = Locale.getDefault().getLanguage();
        short index = 0;

        modeKeys.clear();
        modeNames.clear();

        List<String> list = Arrays.asList(types);

        String propModes = settings.getString("services");
        if (propModes == null)
            propModes = "";
        String[] items = propModes.split("\n");
        if (propModes.isEmpty()) {
            for (String item : types) {
                if (deviceRooted && item.equalsIgnoreCase("n")) {
                    modeKeys.add("n");
                    modeNames.add(getResources().getString(
                            R.string.nat_mode));
                }

                if (item.equalsIgnoreCase("t")) {
                    modeKeys.add("t");
                    modeNames.add(getResources().getString(
                            R.string.vpn_mode));
                }

                if (item.equalsIgnoreCase("c")) {
                    modeKeys.add("c");
                    modeNames.add(getResources().getString(
                            R.string.cisco_mode));
                }

                if (item.equalsIgnoreCase("r")) {
                    modeKeys.add("r");
                    modeNames.add(getResources().getString(
                            R.string.ssr_mode));
                }

                if (item.equalsIgnoreCase("g")) {
                    modeKeys.add("g");
                    modeNames.add(getResources().getString(
                            R.string.warp_mode));
                }
                // In this branch s shares the ssr_mode label with r.
                if (item.equalsIgnoreCase("s")) {
                    modeKeys.add("s");
                    modeNames.add(getResources().getString(
                            R.string.ssr_mode));
                }
                if (item.equalsIgnoreCase("j")) {
                    modeKeys.add("j");
                    modeNames.add(getResources().getString(
                            R.string.tj_mode));
                }
                if (item.equalsIgnoreCase("o")) {
                    modeKeys.add("o");
                    modeNames.add(getResources().getString(
                            R.string.openvpn_mode));
                }

            }
        } else {
            for (String item : items) {
                String parts[] = item.split(":");
                if (parts.length < 4
                        || parts[0].equalsIgnoreCase("0")
                        || !list.contains(parts[1]))
                    continue;

                if (!deviceRooted
                        && parts[1].equalsIgnoreCase("n"))
                    continue;

                modeKeys.add(parts[1]);
                if (lang.equalsIgnoreCase("fa")) {
                    modeNames.add(parts[3]);
                } else {
                    modeNames.add(parts[2]);
                }
            }
        }

        if (lang.equalsIgnoreCase("fa")) {
            modeAdapter = new FontSpinnerAdapter(this,
                    R.layout.spinner_rtl, modeKeys.toArray(new String[0]),
                    modeNames.toArray(new String[0]));
            modeAdapter.setDropDownViewResource(R.layout.spinner_item_rtl);
        } else {
            modeAdapter = new FontSpinnerAdapter(this,
                    R.layout.spinner, modeKeys.toArray(new String[0]),
                    modeNames.toArray(new String[0]));
            modeAdapter.setDropDownViewResource(R.layout.spinner_item);
        }

        modeAdapter.setNotifyOnChange(true);
        modeAdapter.typeface = typeface;
        modeSpinner.setAdapter(modeAdapter);

        // The saved mode is preselected, and a saved key that is no longer offered falls back to
        // position 0. With no modes at all the method returns before touching mode, so mode keeps
        // its earlier value.
        String lastMode = settings.getString("mode");
        index = (short) modeKeys.indexOf(lastMode);
        if (index == -1)
            index = 0;

        if (modeKeys.isEmpty())
            return;
        modeSpinner.setSelection(index);
        mode = modeKeys.get(index);
        modeDesc = modeNames.get(index);
        ((TextView) findViewById(R.id.service)).setText(modeDesc);

        // protocol follows mode; a key outside these eight leaves protocol unchanged.
        if (mode.equalsIgnoreCase("n"))
            protocol = VpnSettings.Protocol.NAT;
        else if (mode.equalsIgnoreCase("t"))
            protocol = VpnSettings.Protocol.VPN;
        else if (mode.equalsIgnoreCase("r"))
            protocol = VpnSettings.Protocol.SSR;
        else if (mode.equalsIgnoreCase("c"))
            protocol = VpnSettings.Protocol.CISCO;
        else if (mode.equalsIgnoreCase("g"))
            protocol = VpnSettings.Protocol.WARP;
        else if (mode.equalsIgnoreCase("s"))
            protocol = VpnSettings.Protocol.SS;
        else if (mode.equalsIgnoreCase("j"))
            protocol = VpnSettings.Protocol.TJ;
        else if (mode.equalsIgnoreCase("o"))
            protocol = VpnSettings.Protocol.OPENVPN;
    }

    /**
     * Stores the checkbox state in "just_binance" and reparses the stored server list with the new
     * filter, so the server choices are rebuilt at once.
     */
    public void justBinance(View view) {
        if (((CheckBox) view).isChecked()) {
            settings.setValue("just_binance", "true");
        } else {
            settings.setValue("just_binance", "false");
        }
        ServerManager loader = new ServerManager(instance);
        CheckBox binance = findViewById(R.id.chk_just_binance);
        loader.parseServers(settings.getString("servers"), mode, true, binance.isChecked(),
                settings.getString("binance_forbidden_country"));
    }

    /**
     * Checking saves the current app mode in "pre_app_mode" and switches to mode 1. Unchecking
     * restores the saved mode, or mode 0 if the saved one was mode 1 itself. For example, mode 2,
     * then check, gives mode 1, and uncheck gives mode 2 again.
     */
    public void justTelegram(View view) {
        if (((CheckBox) view).isChecked()) {
            settings.setValue("pre_app_mode", settings.getString("app_mode"));
            settings.setValue("app_mode", settings.getMode(1));
        } else {
            if (settings.getString("pre_app_mode").equalsIgnoreCase(
                    settings.getMode(1)))
                settings.setValue("app_mode", settings.getMode(0));
            else
                settings.setValue("app_mode", settings.getString("pre_app_mode"));
        }
    }

    /**
     * Instance form of postState, for code that already holds this activity.
     */
    public final void showState(ConnectionState newState) {
        runOnUiThread(new ConnectionStateUpdater(this, newState));
    }

    /**
     * OpenVPN status callback, applied on the UI thread. A CONNECTED status acts only if the
     * previous status was neither NOPROCESS nor CONNECTED: stats are reset, the clock restarts,
     * the notification is posted and the web service is contacted. A change to DISCONNECTED or
     * NOPROCESS tears everything down and returns without recording the status. For example,
     * NOPROCESS, X, CONNECTED runs the setup on the third call, while NOPROCESS followed directly
     * by CONNECTED only records CONNECTED.
     */
    @Override
    public void updateState(String status, String logMessage, int resId,
                            ConnectionStatus level, Intent intent) {
        runOnUiThread(() -> {
            if (!lastStatusText.equals("NOPROCESS") && status.equalsIgnoreCase("CONNECTED")) {
                openVpnConnected = true;
                // Nothing is done for CONNECTED unless a service was started or reattached by this
                // activity.
                if (serviceRunning) {
                    if (!lastStatusText.equals(status)) {
                        logger.writeLog(Log.INFO, "20speed", "O service is up");
                        rxTotal = 0;
                        txTotal = 0;
                        txText.setText("-");
                        rxText.setText("-");
                        bandwidthText.setText("-");
                        DeviceIdUtil.setVisibleLayout(animeLayout, statsLayout, loginLayout);
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        startChronometer(elapsedRealtime);
                        if (openVPNService != null) {
                            String connectMsg = openVPNService.server.getName();
                            String notifyMsg = String.format(getResources()
                                    .getString(R.string.connected_to_server), connectMsg);
                            String connectingMsg = getResources()
                                    .getString(R.string.touch_for_more_info);
                            ((TextView) findViewById(R.id.server)).setText(connectMsg);
                            ((TextView) findViewById(R.id.app_mode)).setText(openVPNService.appModeDesc);
                            AppUtils.showNotification(openVPNService, "ACTION_CONNECT", 1,
                                    notifyMsg, connectingMsg, null);
                            // The connect time, server name and expiry labels are stored on the
                            // service, so openVpnConnection can restore them after the activity is
                            // recreated.
                            openVPNService.connectTime = elapsedRealtime;
                            openVPNService.serverName = connectMsg;
                            openVPNService.remainedTime = remainedText.getText().toString();
                            openVPNService.expireDate = expireText.getText().toString();
                        }
                        logger.writeLog(Log.DEBUG, "20speed", "connecting to web service..");
                        serverIp = "";
                        // serverIp is blank for this mode but not null, so stopTunnel still sends
                        // its KickRequest.
                        apiClient.connect(6, country, "", username);
                    } else if (state.equals(ConnectionState.Connected)
                            || state.equals(ConnectionState.Disconnecting)) {
                        // A repeated CONNECTED only shows the stats layout again and posts
                        // Connected once more.
                        loginLayout.setVisibility(View.GONE);
                        statsLayout.setVisibility(View.VISIBLE);
                        showState(ConnectionState.Connected);
                    }
                }
            } else if (!lastStatusText.equals(status) && (status.equalsIgnoreCase("DISCONNECTED")
                    || status.equalsIgnoreCase("NOPROCESS"))) {
                // Teardown follows the same order as the other down paths: unbind, stop the
                // service, clear serviceRunning, cancel notification 1, stop the clock.
                unbindAll();
                stopRunningService(null);
                serviceRunning = false;
                if (openVPNService != null) {
                    AppUtils.cancelNotification(openVPNService, 1);
                }
                ((Chronometer) findViewById(R.id.connection_time)).stop();
                // Going down while still Connecting means the start failed, so an error dialog
                // appears. A drop after a connection only swaps back to the login layout.
                if (state == ConnectionState.Connecting) {
                    showState(ConnectionState.Disconnected);
                    if (!isFinishing()) {
                        MessageDialog dialog = new MessageDialog(instance);
                        dialog.setIconType(MessageDialog.IconType.DlgError);
                        dialog.setTitle(R.string.error);
                        dialog.setMessage(R.string.start_service_failed);
                        dialog.setNegativeButton(R.string.close, new OpenVpnFailedCloseListener(this, dialog));
                        dialog.showDialog(true);
                    }
                    logger.writeLog(Log.INFO, "20speed", "o service connecting failed");
                } else {
                    DeviceIdUtil.setVisibleLayout(animeLayout, loginLayout, statsLayout);
                    logger.writeLog(Log.INFO, "20speed", "o service is down");
                }
                return;
            }
            lastStatusText = status;
        });
    }

    /**
     * Status handler for the go-backend tunnel. It is called with "connected", "onstart", "failed"
     * or "disconnected", or with "stats" from the timer; any other string is ignored.
     */
    public final void onGoStatus(String status) {
        if (status.equalsIgnoreCase("connected")) {
            goBound = true;
            logger.writeLog(Log.INFO, "20speed",
                    "g service is up");
            rxTotal = 0;
            txTotal = 0;
            txText.setText("-");
            rxText.setText("-");
            bandwidthText.setText("-");

            DeviceIdUtil.setVisibleLayout(animeLayout, statsLayout, loginLayout);
            // connectTime is stored on the tunnel config, so a later "onstart" can resume the
            // clock from it.
            goTunnel.connectTime = SystemClock.elapsedRealtime();
            startChronometer(goTunnel.connectTime);

            String connectMsg = goTunnel.server.getName();
            String notifyMsg = String.format(getResources()
                    .getString(R.string.connected_to_server), connectMsg);
            String connectingMsg = getResources()
                    .getString(R.string.touch_for_more_info);
            ((TextView) findViewById(R.id.server)).setText(connectMsg);
            ((TextView) findViewById(R.id.app_mode)).setText(goTunnel.appModeDesc);
            AppUtils.showNotification(instance, "ACTION_CONNECT",
                    1, notifyMsg, connectingMsg, null);

            TunnelConfig tunnel = goTunnel;
            if (tunnel != null) {
                tunnel.serverName = connectMsg;
                remainedText.getText().toString();
                goTunnel.expireDate = expireText.getText().toString();
            }
            // Polls statistics every 1000 ms, starting immediately. TimerTask runs on the timer
            // thread, so each poll is moved to the UI thread before sendStatus is called.
            statsTimer = new Timer();
            statsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendStatus(MainActivity.this, "stats");
                        }
                    });
                }
            }, 0, 1000);
            logger.writeLog(Log.DEBUG, "20speed",
                    "connecting to web service..");

            serverIp = "";
            // serverIp is blanked before the connect call, as in the OpenVPN path.
            apiClient.connect(4, country, "", username);

        } else if (status.equalsIgnoreCase("onstart")) {

            // "onstart" comes from onStart when the backend already holds a tunnel. The config is
            // recovered from currentTunnel and the UI is rebuilt as though this activity had
            // connected.
            try {
                goTunnel = (DefaultTunnelConfig) ((GoBackend) App.backend).currentTunnel;
            } catch (Exception e) {
            }
            goBound = true;
            serviceRunning = true;
            statsLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            postState(MainActivity.this, ConnectionState.Connected);

            startChronometer(goTunnel.connectTime);

            statsTimer = new Timer();
            statsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendStatus(MainActivity.this, "stats");
                        }
                    });
                }
            }, 0, 1000);
            ((TextView) findViewById(R.id.server)).setText(goTunnel.serverName);
            ((TextView) findViewById(R.id.app_mode)).setText(goTunnel.appModeDesc);

            updateExpireTime();
            showMainLayout();
        } else if (status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("disconnected")) {
            // "failed" and "disconnected" share one teardown, and unbindAll also cancels the stats
            // timer there.
            unbindAll();
            stopRunningService(null);
            serviceRunning = false;
            AppUtils.cancelNotification(instance, 1);
            ((Chronometer) findViewById(R.id.connection_time)).stop();
            if (state == ConnectionState.Connecting) {
                postState(MainActivity.this,
                        ConnectionState.Disconnected);
                if (!isFinishing()) {
                    final MessageDialog dialog = new MessageDialog(
                            instance);
                    dialog
                            .setIconType(MessageDialog.IconType.DlgError);
                    dialog.titleView.setText(R.string.error);
                    dialog.messageView
                            .setText(R.string.start_service_failed);
                    dialog.setNegativeButton(R.string.close,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.showDialog(true);
                }
            } else {
                DeviceIdUtil.setVisibleLayout(animeLayout, loginLayout,
                        statsLayout);
            }
            logger.writeLog(Log.INFO, "20speed",
                    "g service is down");
        } else if (status.equalsIgnoreCase("stats")) {
            // A failed read, or a zero counter, keeps the last totals, so when statistics are
            // unavailable the bandwidth label keeps its previous sum.
            Statistics stats = null;
            try {
                stats = ((GoBackend) App.backend)
                        .getStatistics(goTunnel);
            } catch (Exception e) {
            }
            long tx = stats == null ? 0 : stats.totalTx();
            long rx = stats == null ? 0 : stats.totalRx();

            if (tx > 0) {
                txTotal = tx;
                txText.setText(Formatter.formatFileSize(instance, tx));
            }

            if (rx > 0) {
                rxTotal = rx;
                rxText.setText(Formatter.formatFileSize(instance, rx));
            }

            bandwidthText.setText(Formatter.formatFileSize(instance, txTotal
                    + rxTotal));
        }
    }

    /**
     * Handles the UserAuthenticator result in a fixed order: invalid credentials, expired account,
     * too many concurrent connections, then success or a soft failure. Each of the first three
     * shows its dialog and returns. Otherwise the expiry data is refreshed and, if no service is
     * running yet, the login data is saved and startConnection runs, for smart selection possibly
     * after a server-load fetch.
     */
    @Override
    // called when user authentication has finished
    public void onAuthDone() {
        MessageDialog.IconType dlgError = MessageDialog.IconType.DlgError;
        dismissLoading();
        int buttonText = R.string.purchase;
        if (UserAuthenticator.notValid) {
            logger.writeLog(Log.WARN, "20speed",
                    "user account is invalid");
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setIconType(dlgError);
            dialog.titleView.setText(R.string.error);
            dialog.messageView.setText(R.string.invalid_user_pass);
            dialog.setPositiveButton(R.string.purchase, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    String orderUrl = settings.getString("order_url");
                    logger.writeLog(Log.INFO,
                            "20speed", "opening order page: " + orderUrl);
                    openUrl(orderUrl);
                }
            });
            dialog.setNegativeButton(R.string.recover_account,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            String recoveryUrl = settings.getString("recovery_url");
                            logger.writeLog(Log.INFO,
                                    "20speed", "opening password recovery page (%s)", recoveryUrl);
                            openUrl(recoveryUrl);
                        }
                    });
            dialog.showDialog(false);
            return;
        }
        if (UserAuthenticator.expired) {
            logger.writeLog(Log.INFO, "20speed",
                    "user account has expired.");
            accountExpired = true;
            // An expired account that is the stored free account also switches off the
            // free-account offer.
            if (username.equalsIgnoreCase(settings
                    .getString("free_username"))) {
                disableFreeAccount();
            }
            // A running tunnel is stopped as soon as the account is known to be expired.
            if (serviceRunning) {
                postState(MainActivity.this,
                        ConnectionState.Disconnecting);
                stopTunnel();
            }
            if (!UserAuthenticator.hasError && accountExpired) {
                int messageId;
                String action;
                // Trial accounts get the free_account_expired text with action "open". Other
                // accounts get account_expired with a Renew button and action "login".
                // OpenOrderPageListener handles both.
                if (isTrialAccount(username)) {
                    // free account has expired
                    messageId = R.string.free_account_expired;
                    action = "open";
                } else {
                    // account has expired
                    messageId = R.string.account_expired;
                    buttonText = R.string.renew;
                    action = "login";
                }
                MessageDialog dialog = new MessageDialog(
                        this);
                dialog.setIconType(dlgError);
                dialog.titleView.setText(R.string.error);
                dialog.messageView.setText(messageId);
                dialog.setPositiveButton(buttonText, new OpenOrderPageListener(this, dialog, action));
                dialog.showDialog(false);
            }
            return;
        }
        if (UserAuthenticator.overLimit) {
            logger.writeLog(Log.WARN, "20speed",
                    "user concurrent connections has exceeded than permitted.");
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setIconType(dlgError);
            dialog.titleView.setText(R.string.error);
            String message = String.format(getResources().
                            getString(R.string.concurrent_exceeded),
                    UserAuthenticator.onlineCount);
            dialog.messageView
                    .setText(Html.
                            fromHtml(message));
            dialog.setPositiveButton(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    logger.writeLog(Log.INFO,
                            "20speed", "retry authentication");
                    showLoading(R.string.authenticating, true);
                    // Retry reuses the same authenticator and credentials and shows a loading
                    // dialog that cannot be cancelled.
                    authenticator.checkCredentials(username, password,
                            settings.getString("auth_url"));
                }
            });
            dialog.setNegativeButton(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.showDialog(false);
            return;
        }

        // hide free account icon
        if (!settings.getString("free_username").equals(username)
                && !isTrialAccount(username)
                && settings.getString("show_gift").equalsIgnoreCase("true")) {
            settings.setValue("show_gift", "false");
            supportInvalidateOptionsMenu();
            logger.writeLog(Log.VERBOSE,
                    "20speed", "hide gift icon");
        }

        accountExpired = false;
        accountExpiringSoon = false;
        // Time left is built from the reply's parts: 2 days, 3 hours, 4 minutes and 5 seconds give
        // 172,800 + 10,800 + 240 + 5 = 183,845 s.
        remainedSeconds = UserAuthenticator.remainDays * 24L * 3600L
                + UserAuthenticator.remainHours * 3600L
                + UserAuthenticator.remainMinutes * 60L + UserAuthenticator.remainSeconds;
        // A clean reply stores expiryUnix as expire_date, which updateExpireTime reads back. A
        // reply with errors still lets the user connect, but both expiry labels show "-".
        if (!UserAuthenticator.invalidReply
                && !UserAuthenticator.hasError) {
            // user is valid
            logger.writeLog(Log.INFO,
                    "20speed", "authentication successful");

            settings.setValue("expire_date", UserAuthenticator.expiryUnix);
            if (!isTrialAccount(username) && remainedSeconds / 3600 / 24 < 5) {
                accountExpiringSoon = true;
            }
            updateExpireTime();
        } else {
            // but let user to connect
            logger.writeLog(Log.WARN,
                    "20speed",
                    "authentication failed but let user connect");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    expireText.setText("-");
                    remainedText.setText("-");
                }
            });
        }

        // When authentication repeats while a tunnel is already up, only the expiry data is
        // refreshed.
        if (serviceRunning)
            return;

        // Credentials, country and the remember flag are saved before connecting. onCreate refills
        // the fields only when remember is "true".
        String remember = ((CheckBox) findViewById(R.id.chk_remember))
                .isChecked() ? "true" : "false";
        settings.setValue("remember", remember);
        settings.setValue("country", country);
        settings.setValue("username", username);
        settings.setValue("password", password);

        // Smart country with a mode other than c, r, g, s, j and o fetches server load first.
        // Every outcome, success or error, still ends in startConnection, with loadServers(null)
        // whenever no usable data came back.
        if (country.equals("sm")
                && !mode.equalsIgnoreCase("c")
                && !mode.equalsIgnoreCase("r")
                && !mode.equalsIgnoreCase("g")
                && !mode.equalsIgnoreCase("s")
                && !mode.equalsIgnoreCase("j")
                && !mode.equalsIgnoreCase("o")) {
            logger.writeLog(Log.INFO,
                    "20speed", "fetch servers status..");
            showLoading(R.string.fetching_servers_status, true);
            ApiRequestTask getServersLoad = new ApiRequestTask(this);
            getServersLoad.listener = new ApiRequestTask.ResponseListener() {
                @Override
                public void onError(int state, String description) {
                    logger.writeLog(Log.WARN, "20speed",
                            "fetch servers status failed, %d:%s", state, description);
                    ServerManager.loadServers(null);
                    startConnection();
                }

                @Override
                public void onFailure(ApiRequestTask.ErrorType errorType) {
                    logger.writeLog(Log.WARN, "20speed",
                            "fetch servers status failed, %s", errorType);
                    ServerManager.loadServers(null);
                    startConnection();
                }

                @Override
                public void onResponse(String rawString, JSONObject response, String statusCode) throws JSONException {
                    logger.writeLog(Log.VERBOSE, "20speed",
                            "servers load status %s", response);
                    if (response.has("isValid") && response.getBoolean("isValid")) {
                        ServerManager.loadServers(response.getJSONArray("info"));
                    } else {
                        ServerManager.loadServers(null);
                    }
                    startConnection();
                }
            };
            getServersLoad.params.put("action", "GetServersLoad");
            getServersLoad.execute();
            return;
        }
        startConnection();
    }

    /**
     * Request 100 is the VPN consent screen from startConnection: approval starts the tunnel, and
     * anything else returns to Disconnected. Request 200 is the unknown-sources settings screen
     * from onNewIntent: OK with install permission now granted installs the update, OK without it
     * does nothing, and any other result finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            startTunnelService();
        } else if (requestCode == 100) {
            logger.writeLog(Log.ERROR, "20speed",
                    "VPN prepare failed (%s)", resultCode);
            postState(MainActivity.this, ConnectionState.Disconnected);
        }
        if (requestCode == 200 && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && getPackageManager().canRequestPackageInstalls()) {
                installUpdate();
            }
        } else if (requestCode == 200) {
            finish();
        }
    }

    /**
     * Back moves the task to the background instead of finishing, so the activity and its bindings
     * stay in place.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Toggle for the connect button, ignored during Connecting or Disconnecting. While a service
     * runs, the click stops the tunnel. Otherwise it hides the password, checks that modes and
     * servers exist, reads the selected country and the credentials, and starts authentication,
     * which continues in onAuthDone.
     */
    @Override
    public void onClick(View src) {
        if (src == null || src.getId() != R.id.btn_connect)
            return;
        if (state == ConnectionState.Connecting
                || state == ConnectionState.Disconnecting)
            return;
        MessageDialog.IconType dlgError = MessageDialog.IconType.DlgError;

        logger.writeLog(Log.INFO,
                "20speed", "toggle connect");
        logger.writeLog(Log.INFO,
                "20speed", "is service running? %s",
                serviceRunning);
        if (serviceRunning) {
            runOnUiThread(new ConnectionStateUpdater(this,
                    ConnectionState.Disconnecting));
            stopTunnel();
        } else {
            CheckBox showPass = findViewById(R.id.chk_showpass);
            showPass.setChecked(false);
            showPassword(showPass);
            // The server list also counts as empty when the smart entry is its only item.
            if (modeKeys.isEmpty() || serverAdapter == null
                    || serverAdapter.isEmpty()
                    || (serverAdapter.getCount() == 1 && serverAdapter
                    .getValue(0) == "sm")) {
                logger.writeLog(Log.INFO,
                        "20speed", "server list of %s is empty",
                        mode);
                final MessageDialog dialog = new MessageDialog(
                        this);
                dialog.setIconType(dlgError);
                dialog.titleView
                        .setText(R.string.incomplete_info);
                dialog.messageView
                        .setText(R.string.server_list_is_empty);
                dialog.setNegativeButton(R.string.close,
                        new EmptyServerListCloseListener(this, dialog));
                dialog.show();
                return;
            }
            // country is the value behind the selected spinner position. onAuthDone saves it, and
            // the start paths pass it to the services.
            country = serverAdapter
                    .getValue(serverSpinner.getSelectedItemPosition());
            username = userEdit.getText().toString().trim()
                    .toLowerCase();
            // The password is lower-cased as well as trimmed, in the same way as the username.
            password = passEdit.getText().toString().trim()
                    .toLowerCase();
            if (username.isEmpty() || password.isEmpty()) {
                logger.writeLog(Log.INFO,
                        "20speed", "invalid user/pass");
                final MessageDialog dialog = new MessageDialog(
                        this);
                dialog.setIconType(dlgError);
                dialog.titleView
                        .setText(R.string.incomplete_info);
                dialog.messageView
                        .setText(R.string.fill_incomplete_fields);
                dialog.setNegativeButton(R.string.close,
                        new HideDialogListener(this, dialog));
                dialog.show();
            } else {
                logger.writeLog(Log.INFO,
                        "20speed", "check user credit '%s'",
                        username);
                showLoading(R.string.authenticating, true);
                authenticator = new UserAuthenticator(this);
                authenticator.checkCredentials(username, password,
                        settings.getString("auth_url"));
            }
        }
    }

    /**
     * Sets up the screen once: loads settings, rotates the log, wires views and fonts, restores
     * remembered credentials and checkbox states, and registers receivers. It also asks for a
     * battery-optimization exemption, migrates settings from the older package and counts launches
     * for the rating prompt. Network checks, the mode list and service binding happen in onStart.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_main_container);
        // The first child of the content view is the area the swipe detector works on.
        ViewGroup content = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        touchHandler = new GestureDetectorCompat(this, new SwipeListener(this, content));
        instance = this;
        firstStart = true;
        state = ConnectionState.Disconnected;
        DeviceIdUtil.toggleCallback = this;
        // Uncaught exceptions on any thread without its own handler go to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        settings = new SettingsStore(this);
        settings.listener = this;
        settings.loadDefaults();
        VpnSettings.getInstance().clientId = settings.getString("client_id");
        VpnSettings.getInstance().webServiceUrl = settings.getString("webservice_url");
        pingRate = Integer.parseInt(settings.getString("ping_rate"));

        // log_number counts launches from 1 to 3, and the fourth launch deletes the log and starts
        // again. A stored 2 becomes 3; a stored 3 removes 20speed.log and becomes 1.
        int logNumber = Integer.parseInt(settings.getString("log_number"));
        if (logNumber <= 2) {
            logNumber++;
        } else {
            AppUtils.removeFile(this, "20speed.log");
            logNumber = 1;
        }
        settings.setValue("log_number", String.valueOf(logNumber));
        logger.writeLog(Log.INFO, "20speed", "app started");

        // The installed version code is what checkAppVersion and showUpdateDialog compare with the
        // remote version. When package info is unavailable it is not set here.
        PackageInfo info = AppUtils.getPackageInfo(this);
        if (info == null)
            logger.writeLog(Log.ERROR, "20speed",
                    "get app info failed");
        else {
            VpnSettings.getInstance().appVersionCode = info.versionCode;
            VpnSettings.getInstance().appVersionName = info.versionName;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white_text));
        toolbar.setLogo(R.drawable.logo);
        setSupportActionBar(toolbar);

        TextView titleView = findViewById(R.id.actionbar_title);
        titleView.setVisibility(View.GONE);
        TextView versionName = findViewById(R.id.versionName);
        versionName.setText("v8.6");

        mainLayout = findViewById(R.id.fragment_mainactivity);
        loadingLayout = findViewById(R.id.layout_loading);
        loadingImage = findViewById(R.id.imgLoading);
        loadingText = findViewById(R.id.txtLoading);
        TextView loaderVersionName = findViewById(R.id.loaderVersionName);
        loaderVersionName.setText("v8.6");

        // The loading image animates only if its drawable implements Animatable.
        Drawable drawable = loadingImage.getDrawable();
        if (drawable instanceof Animatable)
            ((Animatable) drawable).start();

        retryButton = findViewById(R.id.btn_retry);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new ShowPanelListener(this));

        animeLayout = findViewById(R.id.layout_anime);
        loginLayout = findViewById(R.id.layout_login);
        statsLayout = findViewById(R.id.layout_stats);

        userEdit = findViewById(R.id.edit_user);
        passEdit = findViewById(R.id.edit_pass);
        serverSpinner = findViewById(R.id.combo_servers);
        modeSpinner = findViewById(R.id.combo_mode);
        modeSpinner.setOnItemSelectedListener(new ServiceSelectListener(this));

        txText = findViewById(R.id.tx);
        rxText = findViewById(R.id.rx);
        bandwidthText = findViewById(R.id.bandwidth);
        expireText = findViewById(R.id.expire_time);
        remainedText = findViewById(R.id.remained_time);

        connectButton = findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(this);

        txText.setText("-");
        rxText.setText("-");
        bandwidthText.setText("-");
        expireText.setText("-");
        remainedText.setText("-");

        int hintColor = ContextCompat.getColor(this, R.color.hint);
        userEdit.setHintTextColor(hintColor);
        passEdit.setHintTextColor(hintColor);

        // Only the "fa" locale gets the bundled font. Elsewhere typeface stays null, and
        // TextView.setTypeface(null) keeps the default font.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("fa")) {
            typeface = Typeface.createFromAsset(getAssets(),
                    "fonts/IRANSansMobile(FaNum).ttf");
        }

        connectButton.setTypeface(typeface);
        expireText.setTypeface(typeface);
        remainedText.setTypeface(typeface);
        userEdit.setFont(typeface);
        passEdit.setFont(typeface);
        ((TextView) findViewById(R.id.lbl_showpass)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_remember)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_service)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_server)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_just_telegram))
                .setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_just_binance))
                .setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_connection_time))
                .setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_remained_time))
                .setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_expire_time)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_rx)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_tx)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_bandwidth)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lbl_app_mode)).setTypeface(typeface);
        ((TextView) findViewById(R.id.app_mode)).setTypeface(typeface);
        ((TextView) findViewById(R.id.service)).setTypeface(typeface);
        ((TextView) findViewById(R.id.server)).setTypeface(typeface);
        ((TextView) findViewById(R.id.rx)).setTypeface(typeface);
        ((TextView) findViewById(R.id.tx)).setTypeface(typeface);
        ((TextView) findViewById(R.id.bandwidth)).setTypeface(typeface);
        Chronometer chronometer = ((Chronometer) findViewById(R.id.connection_time));
        chronometer.setTypeface(typeface);

        // Remembered credentials are restored only if onAuthDone saved the remember flag as
        // "true".
        if (settings.getString("remember").equalsIgnoreCase("true")) {
            userEdit.setText(settings.getString("username"));
            passEdit.setText(settings.getString("password"));
            ((CheckBox) findViewById(R.id.chk_remember)).setChecked(true);
        }

        // A pending "just_telegram" request is applied once, as app mode 1, and then cleared.
        if (settings.getString("just_telegram").equalsIgnoreCase("true")) {
            settings.setValue("app_mode", settings.getMode(1));
            settings.setValue("just_telegram", "false");
        }

        if (settings.getModeIndex() == 1)
            ((CheckBox) findViewById(R.id.chk_just_telegram)).setChecked(true);

        if (settings.getString("just_binance").equalsIgnoreCase("true")) {
            ((CheckBox) findViewById(R.id.chk_just_binance)).setChecked(true);
        }
        // The per-app messenger option is hidden when VPN is unsupported, when NAT is the
        // protocol, or when none of the three client packages is installed.
        if (!AppUtils.isVpnSupported()
                || protocol == VpnSettings.Protocol.NAT ||
                (!AppUtils.isPackageInstalled("org.telegram.messenger",
                        instance.getPackageManager())
                        && !AppUtils.isPackageInstalled("org.telegram.messenger.web", instance.getPackageManager())
                        && !AppUtils.isPackageInstalled("org.thunderdog.challegram", instance.getPackageManager())))
        {
            ((CheckBox) findViewById(R.id.chk_just_telegram)).setChecked(false);
            findViewById(R.id.lyt_just_telegram)
                    .setVisibility(View.GONE);
        }

        // Starts in Disconnected and clears any notifications left over from an earlier run.
        postState(MainActivity.this, ConnectionState.Disconnected);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        expireText.setOnClickListener(new ExpiryWarningListener(this));
        // One SanitizingFilter instance filters both login fields.
        SanitizingFilter filter = new SanitizingFilter(this);
        userEdit.setFilters(new InputFilter[]{filter});
        passEdit.setFilters(new InputFilter[]{filter});
        // Tunnel services report through local broadcasts. The older package's settings reply
        // arrives as a system broadcast, so that receiver is registered with the context instead.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(tunnelStartedReceiver, new IntentFilter(
                "app.dalnelia.AndroidActivity.TUNNEL_STARTED"));
        broadcastManager.registerReceiver(connectionFailedReceiver, new IntentFilter(
                "app.dalnelia.AndroidActivity.TUNNEL_FAILED"));
        broadcastManager.registerReceiver(disconnectingReceiver, new IntentFilter(
                "app.dalnelia.AndroidActivity.TUNNEL_STOPPING"));
        broadcastManager.registerReceiver(tunnelDownReceiver, new IntentFilter(
                "app.dalnelia.AndroidActivity.TUNNEL_STOPPED"));
        broadcastManager.registerReceiver(serverChangedReceiver, new IntentFilter(
                "app.dalnelia.AndroidActivity.SERVER_CHANGED"));
        broadcastManager.registerReceiver(trafficReceiver, new IntentFilter(
                "app.dalnelia.AndroidActivity.DATA_TRANSFER"));
        registerReceiver(settingsReceiver, new IntentFilter(
                "app.android_20speed.RECEIVE_PUT_SETTINGS"));

        // From API 23, if the app is not exempt from battery optimization, the system request
        // screen is opened; any failure to open it is ignored.
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean isWhiteListing = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            isWhiteListing = pm.isIgnoringBatteryOptimizations(instance.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isWhiteListing) {
            try {
                Intent intent = new Intent();
                if (((PowerManager) this.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(instance.getPackageName())) {
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                } else {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + instance.getPackageName()));
                }

                startActivity(intent);
            } catch (Exception e) {
            }
        }

        // Migration from the older package runs only under the "app.dalnelia" package name. With
        // no stored credentials it asks the old package for them, and SettingsReceiver handles the
        // reply. With credentials already present it goes straight to the uninstall offer.
        String oldPackage = "app.android_20speed";

        if (this.getPackageName().equalsIgnoreCase("app.dalnelia") &&
                AppUtils.isPackageInstalled(oldPackage,
                        instance.getPackageManager())) {
            if (settings.getString("username").isEmpty()
                    && settings.getString("password").isEmpty()) {
                Intent intent = new Intent();
                intent.setAction("app.dalnelia.RECEIVE_GET_SETTINGS");
                intent.setPackage(oldPackage);
                sendBroadcast(intent);
                logger.writeLog(Log.INFO, "20speed",
                        "get settings of old app..");
            } else {
                showUninstallDialog();
            }
        }

        // Rating prompt with fixed thresholds of 10 days and 20 launches. Any text resource that
        // fails to load falls back to a built-in English string.
        if (settings.getString("rating").equalsIgnoreCase("true")) {
            AppRater rater = new AppRater(this);
            rater.daysUntilPrompt = 10;
            rater.launchesUntilPrompt = 20;
            try {
                rater.title = rater.context.getString(R.string.rate_title);
            } catch (Exception e) {
                rater.title = "Rate this app";
            }
            try {
                rater.explanation = rater.context.getString(R.string.rate_explanation);
            } catch (Exception e) {
                rater.explanation = "Has this app convinced you? We would be very happy if you could rate our application on Google Play. Thanks for your support!";
            }
            try {
                rater.rateNowText = rater.context.getString(R.string.rate_now);
            } catch (Exception e) {
                rater.rateNowText = "Rate now";
            }
            try {
                rater.laterText = rater.context.getString(R.string.rate_later);
            } catch (Exception e) {
                rater.laterText = "Later";
            }
            try {
                rater.neverText = rater.context.getString(R.string.rate_never);
            } catch (Exception e) {
                rater.neverText = "No, thanks";
            }
            rater.rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(rater.storeUrlFormat, rater.packageName)));
            // only count launches when a store app can open the rating page
            if (rater.context.getPackageManager().queryIntentActivities(rater.rateIntent, 0).size() > 0) {
                // Launches are counted unless the user chose never. The dialog appears once
                // launches reach 20 and 10 days have passed since the first counted launch, so the
                // 20th launch on day 11 prompts but the 25th launch on day 3 does not.
                SharedPreferences prefs = rater.context.getSharedPreferences(rater.prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if (!prefs.getBoolean(rater.dontShowKey, false)) {
                    long launchCount = prefs.getLong(rater.launchCountKey, 0) + 1;
                    editor.putLong(rater.launchCountKey, launchCount);
                    long firstLaunch = prefs.getLong(rater.firstLaunchKey, 0);
                    if (firstLaunch == 0) {
                        firstLaunch = System.currentTimeMillis();
                        editor.putLong(rater.firstLaunchKey, firstLaunch);
                    }
                    editor.apply();
                    if (launchCount >= rater.launchesUntilPrompt
                            && System.currentTimeMillis() >= rater.daysUntilPrompt * 86400000L + firstLaunch) {
                        try {
                            rater.showRateDialog(rater.context, editor, firstLaunch);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the gift item when free accounts are off or already used ("show_gift" is "false").
     * Hides the messenger item when no URL is configured or none of the three client packages is
     * installed. disableFreeAccount and onAuthDone call supportInvalidateOptionsMenu so this runs
     * again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        TypefaceSpan.setMenuTypeface(menu, typeface);

        if (settings.getString("free_account").equalsIgnoreCase("false")
                || settings.getString("show_gift").equalsIgnoreCase("false"))
            menu.findItem(R.id.action_gift).setVisible(false);

        if (settings.getString("telegram_tg_url").isEmpty()
                || (!AppUtils.isPackageInstalled("org.telegram.messenger",
                instance.getPackageManager())
                    && !AppUtils.isPackageInstalled("org.telegram.messenger.web", instance.getPackageManager())
                    && !AppUtils.isPackageInstalled("org.thunderdog.challegram", instance.getPackageManager())))
            menu.findItem(R.id.action_telegram).setVisible(false);
        return true;
    }

    /**
     * Unregisters exactly the receivers registered in onCreate, each with the same manager it was
     * registered on.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(settingsReceiver);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(tunnelStartedReceiver);
        broadcastManager.unregisterReceiver(connectionFailedReceiver);
        broadcastManager.unregisterReceiver(disconnectingReceiver);
        broadcastManager.unregisterReceiver(tunnelDownReceiver);
        broadcastManager.unregisterReceiver(serverChangedReceiver);
        broadcastManager.unregisterReceiver(trafficReceiver);
        super.onDestroy();
    }

    /**
     * Handles two kinds of request. ACTION_UPDATE opens the store page when a store app exists,
     * using a market URI with the web page as fallback. Without a store app it installs the
     * downloaded APK, first sending the user to the unknown-sources screen on API 26+ when needed.
     * Any other intent may carry EXTRA_TEXT "STOP_TUNNEL".
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action.equals("ACTION_UPDATE")) {
            if (AppUtils.isPlayStoreAvailable(instance)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + instance.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + instance.getPackageName())));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        startActivityForResult(new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                        .setData(Uri.parse(String.format(
                                                        "package:%s",
                                                        getPackageName()))),
                                200);
                    } else {
                        installUpdate();
                    }
                } else {
                    installUpdate();
                }
            }
        } else {
            String message = intent
                    .getStringExtra(Intent.EXTRA_TEXT);
            // The extra is removed before setIntent stores this intent, so onStart does not act on
            // the same stop request again.
            intent.removeExtra(Intent.EXTRA_TEXT);
            if (message != null && message.equalsIgnoreCase("STOP_TUNNEL")) {
                logger.writeLog(Log.DEBUG, "20speed",
                        "tunnel stop has been requested");
                // The tunnel is stopped at once only if the VPN service is bound. Otherwise
                // stopRequested defers the stop to the next connection callback.
                if (vpnBound) {
                    stopTunnel();
                } else
                    stopRequested = true;
            }
        }

        setIntent(intent);
    }

    /**
     * The gift item only works while Disconnected. Settings and support reload the defaults first,
     * so the screens they open and the extras passed see current values.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_gift) {
            if (state == ConnectionState.Disconnected) {
                FreeAccountRequester task = new FreeAccountRequester(
                        this);
                MessageDialog dialog = new MessageDialog(task.context);
                dialog.titleView.setText(R.string.free_account);
                dialog.messageView.setText(R.string.free_account_desc);
                dialog.setIconType(MessageDialog.IconType.DlgInfo);
                dialog.setPositiveButton(R.string.ok, new FreeAccountListener(task, dialog));
                dialog.setNegativeButton(R.string.cancel, new DismissListener(task, dialog));
                dialog.showDialog(true);
            }
        } else if (id == R.id.action_website) {
            String websiteUrl = settings.getString("website_url");
            logger.writeLog(Log.INFO, "20speed",
                    "user is browsing website (%s)", websiteUrl);
            openUrl(websiteUrl);
        } else if (id == R.id.action_settings) {
            settings.loadDefaults();
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_support) {
            settings.loadDefaults();
            Intent supportIntent = new Intent(this, FeedbackActivity.class);
            supportIntent.putExtra("username", settings
                    .getString("username").toLowerCase());
            supportIntent.putExtra("email", settings
                    .getString("email").toLowerCase());
            startActivity(supportIntent);
        } else if (id == R.id.action_telegram) {
            String tgUrl = settings.getString("telegram_tg_url");
            if (!tgUrl.isEmpty()
                    && (AppUtils.isPackageInstalled("org.telegram.messenger",
                    instance.getPackageManager())
                        || AppUtils.isPackageInstalled("org.telegram.messenger.web", instance.getPackageManager())
                        || AppUtils.isPackageInstalled("org.thunderdog.challegram", instance.getPackageManager()))) {
                logger.writeLog(Log.INFO, "20speed",
                        "user is browsing Telegram (%s)", tgUrl);
                openUrl(tgUrl);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A showing shared MessageDialog is closed on pause, so failure and update prompts do not
     * outlive leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        Dialog dialog = MessageDialog.instance;
        if (dialog != null && dialog.isShowing())
            MessageDialog.instance.dismiss();
    }

    /**
     * Runs on every start. The first start shows the loading screen, detects root, schedules
     * ServiceStartTask after 200 ms and loads all eight mode keys. Later starts only fetch
     * settings again once they are older than settingsInterval. Each start then handles a pending
     * STOP_TUNNEL, resets to the login layout and binds every service with flags 0.
     */
    @Override
    public void onStart() {
        logger.writeLog(Log.DEBUG, "20speed",
                "activity started..");
        logger.writeLog(Log.INFO, "20speed",
                "check network..");
        checkNetwork();
        settings.loadDefaults();
        if (settings.getModeIndex() == 1)
            ((CheckBox) findViewById(R.id.chk_just_telegram)).setChecked(true);
        else
            ((CheckBox) findViewById(R.id.chk_just_telegram)).setChecked(false);

        if (firstStart) {
            loadingLayout.setVisibility(View.VISIBLE);
            animeLayout.setVisibility(View.GONE);

            AppUtils.checkVpnSupport();
            logger.writeLog(Log.INFO, "20speed", "supports VPN service? %s",
                    Boolean.TRUE);
            // Root is suspected from test-keys in the build tags, a Superuser.apk in /system/app,
            // or an su binary on PATH. The suspicion is then confirmed by running id in a root
            // shell.
            String tags = Build.TAGS;
            boolean rooted = tags != null && tags.contains("test-keys");
            if (!rooted) {
                try {
                    File file = new File("/system/app/Superuser.apk");
                    if (file.exists())
                        rooted = true;
                } catch (Exception e) {
                    AppUtils.logger.logException("20speed",
                            "check file existence failed", e);
                }
            }
            if (!rooted) {
                Map<String, String> env = System.getenv();
                if (env != null) {
                    String path = env.get("PATH");
                    if (path != null) {
                        String parts[] = path.split(":");
                        for (String part : parts) {
                            File file = new File(part + "/su");
                            if (file.exists()) {
                                rooted = true;
                                break;
                            }
                        }
                    }
                }
            }
            deviceRooted = rooted;
            logger.writeLog(Log.INFO, "20speed", "is device rooted? %s",
                    rooted);
            if (deviceRooted) {
                Shell.ShellContext shellContext = Shell.ShellContext.NORMAL;
                HashSet<String> ids = new HashSet<>();
                boolean granted = false;
                try {
                    RootShell.log("Checking for Root access");
                    Command command = new Command(158, false, "id") {
                        @Override
                        public void commandOutput(int id, String line) {
                            ids.add(line);
                            super.commandOutput(id, line);
                        }
                    };
                    Shell.startRootShell(0, shellContext, 3).add(command);
                    RootShell.commandWait(Shell.startRootShell(0, shellContext, 3), command);
                    for (String id : ids) {
                        RootShell.log(id);
                        // Root access counts as granted only if some output line contains uid=0.
                        // Any shell failure leaves deviceRooted false.
                        if (id.toLowerCase().contains("uid=0")) {
                            RootShell.log("Access Given");
                            granted = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deviceRooted = granted;
                logger.writeLog(Log.INFO, "20speed", "grant root access? %s",
                        granted);
            }
            VpnSettings vpnSettings = VpnSettings.getInstance();
            boolean rootAccess = deviceRooted;
            // The root decision is published to the VpnSettings singleton, so code outside this
            // activity can read it.
            synchronized (vpnSettings) {
                vpnSettings.rootAccess = rootAccess;
            }
            // ServiceStartTask runs 200 ms later through a Handler on the main thread.
            new Handler().postDelayed(new ServiceStartTask(this), 200);
            // apiClient is created only on the first start. Each connected path later calls
            // apiClient.connect with the country, server IP and username.
            apiClient = new WebServiceConnector(this);
            // Passing every key lets loadModes offer all modes. n is still dropped on unrooted
            // devices, and the "services" setting can remove others.
            loadModes(new String[]{"n", "t", "c", "r", "g", "s", "j", "o"});
            firstStart = false;
            lastSettingsFetch = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastSettingsFetch > settingsInterval * 1000) {
            logger.writeLog(Log.INFO, "20speed", "fetch settings..");
            settings.fetchSettings(true);
            lastSettingsFetch = System.currentTimeMillis();
        }

        Intent intent = getIntent();
        String message = intent.getStringExtra(Intent.EXTRA_TEXT);
        intent.removeExtra(Intent.EXTRA_TEXT);
        if (message != null && message.equalsIgnoreCase("STOP_TUNNEL")) {
            logger.writeLog(Log.DEBUG, "20speed",
                    "tunnel stop has been requested");
            if (vpnBound) {
                stopTunnel();
            } else
                stopRequested = true;
        }
        statsLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        Intent tunnelNatManagerService = new Intent(this, TunnelNatService.class);
        Intent tunnelManagerService = new Intent(this, TunnelVpnService.class);
        Intent proxyBindService = new Intent(this, ProxyVpnService.class);
        Intent openVpnBindIntent = new Intent(this, OpenVPNService.class);
        openVpnBindIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        logger.writeLog(Log.DEBUG, "20speed",
                "try to bind service..");
        try {
            // If the go backend still has a current tunnel, its name makes runningTunnels
            // non-empty, and onGoStatus("onstart") rebuilds the connected view.
            GoBackend backend = (GoBackend) App.backend;
            Set<String> runningTunnels;
            if (backend.currentTunnel != null) {
                ArraySet<String> names = new ArraySet<>(0);
                runningTunnels = names;
                names.add(((TunnelConfig) backend.currentTunnel).name);
            } else {
                runningTunnels = Collections.emptySet();
            }
            if (runningTunnels.size() > 0) {
                onGoStatus("onstart");
            }
            // Flags 0 means these binds never create a service. Each connection fires only for a
            // service that is already running, which is how a recreated activity reattaches to it.
            bindService(tunnelNatManagerService,
                    natConnection, 0);
            bindService(tunnelManagerService, vpnConnection, 0);
            bindService(proxyBindService, proxyConnection, 0);
            bindService(openVpnBindIntent, openVpnConnection, 0);
            // Hook for the Cisco service's state updates. It reacts only while mode is c, and
            // compares each level with lastStatus to tell stats refreshes, start-up, connection
            // and shutdown apart.
            openVpnHelper = new OpenVpnHelper(this, true) {
                @Override
                public void onUpdate(OpenVpnService service) {
                    if (!mode.equalsIgnoreCase("c"))
                        return;
                    if (openVpnService == null)
                        openVpnService = service;
                    int level;
                    // connectionState is read under the service's lock, the same lock unbindAll
                    // takes when it clears activityContext.
                    synchronized (service) {
                        level = service.connectionState;
                    }

                    // When the level is unchanged, only the stats are refreshed, and only while
                    // connected. A repeated FAILED does not count as unchanged, so it runs the
                    // shutdown branch on every update.
                    if (lastStatus == level && level != OpenVpnService.STATE_FAILED) {
                        // just update stats
                        if (level == OpenVpnService.STATE_CONNECTED) {
                            loginLayout.setVisibility(View.GONE);
                            statsLayout.setVisibility(View.VISIBLE);
                            showMainLayout();

                            if (openVpnHelper.statsReady) {
                                long tx = openVpnHelper.statsReady ? openVpnHelper.stats.txBytes
                                        : 0;
                                long rx = openVpnHelper.statsReady ? openVpnHelper.stats.rxBytes
                                        : 0;

                                if (tx > 0) {
                                    txTotal = tx;
                                    txText.setText(Formatter.formatFileSize(
                                            instance, tx));
                                }

                                if (rx > 0) {
                                    rxTotal = rx;
                                    rxText.setText(Formatter.formatFileSize(
                                            instance, rx));
                                }

                                if (rx + tx > 0)
                                    bandwidthText
                                            .setText(Formatter.formatFileSize(
                                                    instance,
                                                    txTotal + rxTotal));
                            }
                        }
                        return;
                    }

                    if (level != OpenVpnService.STATE_DISCONNECTED && level != OpenVpnService.STATE_FAILED) {
                        // Leaving DISCONNECTED has two cases. If the service was already connected
                        // when this activity appeared, the UI is rebuilt from the service. If it
                        // is still on its way, the UI switches to Connecting.
                        if (lastStatus == OpenVpnService.STATE_DISCONNECTED) {
                            if (level == OpenVpnService.STATE_CONNECTED && !serviceRunning) {
                                // service is connected
                                openVpnBound = true;
                                serviceRunning = true;
                                loginLayout.setVisibility(View.GONE);
                                statsLayout.setVisibility(View.VISIBLE);
                                runOnUiThread(new ConnectionStateUpdater(MainActivity.this,
                                        ConnectionState.Connected));
                                startChronometer(service.startTime);

                                long tx = openVpnHelper.statsReady ? openVpnHelper.stats.txBytes
                                        : 0;
                                long rx = openVpnHelper.statsReady ? openVpnHelper.stats.rxBytes
                                        : 0;

                                if (tx > 0) {
                                    txTotal = tx;
                                    txText.setText(Formatter.formatFileSize(
                                            instance, tx));
                                }

                                if (rx > 0) {
                                    rxTotal = rx;
                                    rxText.setText(Formatter.formatFileSize(
                                            instance, rx));
                                }

                                if (rx + tx > 0)
                                    bandwidthText.setText(Formatter.formatFileSize(
                                            instance, txTotal + rxTotal));
                                ((TextView) findViewById(R.id.server))
                                        .setText(service.serverName);
                                ((TextView) findViewById(R.id.app_mode))
                                        .setText(service.appModeDesc);

                                updateExpireTime();
                                showMainLayout();
                            } else if (state == ConnectionState.Disconnected) {
                                // service is connecting
                                runOnUiThread(new ConnectionStateUpdater(MainActivity.this,
                                        ConnectionState.Connecting));
                            }
                        } else if (level == OpenVpnService.STATE_CONNECTED) {
                            // Reaching CONNECTED from an intermediate level is a fresh connection:
                            // counters reset, the clock restarts, the notification names the
                            // server, and the web service receives the server's IP.
                            openVpnBound = true;
                            if (serviceRunning) {
                                loginLayout.setVisibility(View.GONE);
                                statsLayout.setVisibility(View.VISIBLE);
                                runOnUiThread(new ConnectionStateUpdater(MainActivity.this,
                                        ConnectionState.Connected));
                                remainedText.getText().toString();
                                expireText.getText().toString();
                            }
                            // service is up, update and show stats
                            rxTotal = 0;
                            txTotal = 0;
                            txText.setText("-");
                            rxText.setText("-");
                            bandwidthText.setText("-");

                            DeviceIdUtil.setVisibleLayout(animeLayout,
                                    statsLayout, loginLayout);
                            startChronometer(SystemClock.elapsedRealtime());

                            String connectMsg = service.server.getName();
                            String notifyMsg = String.format(
                                    getResources().getString(
                                            R.string.connected_to_server),
                                    connectMsg);
                            String connectingMsg = getResources()
                                    .getString(
                                            R.string.touch_for_more_info);
                            ((TextView) findViewById(R.id.server))
                                    .setText(connectMsg);
                            ((TextView) findViewById(R.id.app_mode))
                                    .setText(service.appModeDesc);
                            service.serverName = connectMsg;
                            AppUtils.showNotification(service,
                                    "ACTION_CONNECT",
                                    1, notifyMsg,
                                    connectingMsg, null);
                            logger.writeLog(Log.DEBUG,
                                    "20speed",
                                    "connecting to web service..");

                            serverIp = service.server.ip;
                            apiClient.connect(2, country, serverIp, username);
                        }
                    } else {
                        // On DISCONNECTED or FAILED the Cisco service is stopped and forgotten.
                        // The outcome then depends on whether the UI was still Connecting.
                        ConnectionState newState = state;
                        if (openVpnService != null) {
                            openVpnService.stopForeground(true);
                            openVpnService.stopSelf();
                            openVpnService = null;
                        }
                        serviceRunning = false;
                        openVpnBound = false;
                        AppUtils.cancelNotification(instance, 1);
                        ((Chronometer) findViewById(R.id.connection_time)).stop();
                        if (newState == ConnectionState.Connecting) {
                            runOnUiThread(new ConnectionStateUpdater(MainActivity.this,
                                    ConnectionState.Disconnected));
                            if (!isFinishing()) {
                                MessageDialog dialog = new MessageDialog(
                                        instance);
                                dialog
                                        .setIconType(MessageDialog.IconType.DlgError);
                                dialog.titleView.setText(R.string.error);
                                dialog.messageView
                                        .setText(R.string.start_service_failed);
                                dialog.setNegativeButton(
                                        R.string.close,
                                        new CiscoFailedCloseListener(
                                                MainActivity.this,
                                                dialog));
                                dialog.showDialog(true);
                            }
                            logger.writeLog(Log.INFO,
                                    "20speed", "cisco service connecting failed");
                        } else {
                            DeviceIdUtil.setVisibleLayout(animeLayout, loginLayout,
                                    statsLayout);
                            runOnUiThread(new ConnectionStateUpdater(MainActivity.this,
                                    ConnectionState.Disconnected));
                            logger.writeLog(Log.INFO,
                                    "20speed", "cisco service is down");
                        }
                    }
                    // The level is recorded last, so the next update compares against it.
                    lastStatus = level;
                }
            };
        } catch (SecurityException e) {
            logger.logException("20speed", "bind service failed", e);
        }
        super.onStart();
    }

    /**
     * Unbinds from every service and drops the shared loading dialog, so the next showLoading
     * builds one for the current window.
     */
    @Override
    public void onStop() {
        unbindAll();
        LoadingDialog.instance = null;
        super.onStop();
    }

    /**
     * Completes a pending transition after the toggle animation: Connecting becomes Connected, and
     * Disconnecting becomes Disconnected. Other states stay as they are.
     */
    @Override
    public void onAfterAnimate() {
        // do worker task after GL animation finishes
        switch (state) {
            case Connecting:
                postState(MainActivity.this, ConnectionState.Connected);
                break;
            case Disconnecting:
                postState(MainActivity.this, ConnectionState.Disconnected);
                break;
            default:
                break;
        }
    }

    // called on free account request is failed
    @Override
    public void onFailure(FreeAccountRequester.FreeAccountResult result) {
        // The message depends on the result's ordinal. 0 shows the no-internet text. 2 shows the
        // free_account_expired text with a purchase button and also disables the free account. Any
        // other value shows a generic failure.
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setIconType(MessageDialog.IconType.DlgError);
        dialog.titleView.setText(R.string.error);
        int ordinal = result.ordinal();
        if (ordinal == 0) {
            dialog.messageView
                    .setText(R.string.no_internet_is_available);
            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } else if (ordinal == 2) {
            disableFreeAccount();
            dialog.messageView
                    .setText(R.string.free_account_expired);
            dialog.setPositiveButton(R.string.purchase, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    String orderUrl = settings.getString("order_url");
                    logger.writeLog(Log.INFO,
                            "20speed", "opening order page (%s)", orderUrl);
                    openUrl(orderUrl);
                }
            });
        } else {
            dialog.messageView
                    .setText(R.string.free_account_failed);
            dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        dialog.showDialog(false);
    }

    @Override
    // called when country and service types are loaded and ready to show
    public void onTypesLoaded(String[] types) {
        loadModes(types);
    }

    /**
     * A null transformation shows the password in clear text; unchecking masks it again.
     */
    public void showPassword(View view) {
        if (((CheckBox) view).isChecked())
            passEdit.setTransformationMethod(null);
        else
            passEdit.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    // called when fetching settings has failed
    public void onSettingsFailed() {
        // Falls back to the stored settings. With no stored servers there is nothing to show, so
        // the retry button replaces the loading animation instead of the main panel appearing.
        logger.writeLog(Log.INFO, "20speed",
                "fetch settings failed, use stored settings");
        ServerManager loader = new ServerManager(this);
        CheckBox binance = findViewById(R.id.chk_just_binance);
        loader.parseServers(settings.getString("servers"), mode, true, binance.isChecked(),
                settings.getString("binance_forbidden_country"));
        checkServerMessage();
        if (settings.getString("servers").isEmpty()) {
            retryButton.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        } else {
            showMainLayout();
        }
    }

    @Override
    public void onBeforeAnimate() {
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    // called when settings of the old app are received
    public class SettingsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("app.android_20speed.RECEIVE_PUT_SETTINGS")) {
                // settings of the old app are only taken over while no account is stored
                if (!AppUtils.isPackageInstalled("app.android_20speed",
                        context.getPackageManager())
                        || !settings.getString("username").isEmpty()
                        || !settings.getString("password").isEmpty())
                    return;
                // Missing extras become empty strings, and only non-empty values are stored and
                // shown, so a partial reply cannot blank a field.
                String username = intent.getStringExtra("username");
                String password = intent.getStringExtra("password");
                if (username == null)
                    username = "";
                if (password == null)
                    password = "";
                logger.writeLog(Log.INFO, "20speed",
                        "save settings of old app");
                if (!username.isEmpty()) {
                    settings.setValue("username", username);
                    userEdit.setText(username);
                }
                if (!password.isEmpty()) {
                    settings.setValue("password", password);
                    passEdit.setText(password);
                }
                showUninstallDialog();
            }
        }
    }

    // called when tunnel traffic counters have changed
    public class TrafficReceiver extends BroadcastReceiver {
        /**
         * Receives counters from the NAT or VPN service, and only positive values replace the
         * totals. The totals are also written into the bound service, whose txBytes and rxBytes
         * the connection callbacks read when the activity reattaches.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            long tx = intent.getLongExtra("tx", 0);
            long rx = intent.getLongExtra("rx", 0);
            if (tx > 0) {
                txTotal = tx;
                txText.setText(Formatter.formatFileSize(context, tx));
            }

            if (rx > 0) {
                rxTotal = rx;
                rxText.setText(Formatter.formatFileSize(context, rx));
            }

            bandwidthText.setText(Formatter.formatFileSize(context, txTotal
                    + rxTotal));
            if (natBound && natService != null) {
                if (txTotal > 0)
                    natService.txBytes = txTotal;
                if (rxTotal > 0)
                    natService.rxBytes = rxTotal;
            }

            if (vpnBound && vpnService != null) {
                if (txTotal > 0)
                    vpnService.txBytes = txTotal;
                if (rxTotal > 0)
                    vpnService.rxBytes = rxTotal;
            }
        }
    }

    public class ServerChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the server label and posts the connected notification again with id 1,
            // through the VPN service when it is bound and through the NAT service otherwise.
            String serverName = intent.getStringExtra("server");
            logger.writeLog(Log.DEBUG, "20speed",
                    "TunnelServerChanged: %s", serverName);

            String notifyMsg = String.format(getResources()
                    .getString(R.string.connected_to_server), serverName);
            String connectingMsg = getResources()
                    .getString(R.string.touch_for_more_info);
            ((TextView) findViewById(R.id.server)).setText(serverName);
            if (vpnBound)
                AppUtils.showNotification(vpnService, "ACTION_CONNECT",
                        1, notifyMsg, connectingMsg, null);
            else
                AppUtils.showNotification(natService, "ACTION_CONNECT",
                        1, notifyMsg, connectingMsg, null);
        }
    }

    // called on tunnel service is stopped
    public class TunnelDownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Full teardown with no error dialog. The broadcast intent goes to stopRunningService
            // so its wakeful intent can be completed.
            unbindServices(MainActivity.this);
            stopRunningService(intent);
            serviceRunning = false;
            AppUtils.cancelNotification(context, 1);
            ((Chronometer) findViewById(R.id.connection_time)).stop();
            DeviceIdUtil.setVisibleLayout(animeLayout, loginLayout, statsLayout);
            logger.writeLog(Log.INFO, "20speed",
                    "tunnel service is down");
        }
    }

    // called on connection being closed
    public class DisconnectingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            postState(MainActivity.this, ConnectionState.Disconnecting);
        }
    }

    // called on connection failed
    public class ConnectionFailedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same teardown as TunnelDownReceiver, plus the failure-log upload also used by
            // startConnection. The dialog appears unless the activity is finishing.
            logger.writeLog(Log.INFO, "20speed",
                    "connection failed");
            unbindAll();
            stopRunningService(intent);
            serviceRunning = false;
            AppUtils.cancelNotification(context, 1);
            ((Chronometer) findViewById(R.id.connection_time)).stop();
            // send failure log to web service
            logger.writeLog(Log.INFO, "20speed",
                    "send failure log..");
            Intent feedbackService = new Intent(instance, FeedbackService.class);
            feedbackService.putExtra("username",
                    settings.getString("username"));
            feedbackService.putExtra("email", settings.getString("email"));
            String log = Logger.readLogFile(instance);
            String encoded = Base64.encodeToString(log.getBytes(),
                    Base64.DEFAULT);
            feedbackService.putExtra("log", encoded);
            feedbackService.putExtra("comment", "");
            instance.startService(feedbackService);

            // A failure during Connecting resets the state; a failure after a connection only
            // swaps back to the login layout.
            if (state == ConnectionState.Connecting)
                postState(MainActivity.this, ConnectionState.Disconnected);
            else
                DeviceIdUtil.setVisibleLayout(animeLayout, loginLayout, statsLayout);

            if (!isFinishing()) {
                final MessageDialog dialog = new MessageDialog(
                        instance);
                dialog
                        .setIconType(MessageDialog.IconType.DlgError);
                dialog.titleView.setText(R.string.error);
                dialog.messageView
                        .setText(R.string.start_service_failed);
                dialog.setNegativeButton(R.string.close,
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                dialog.showDialog(true);
            }
        }
    }

    // called on connection is successful
    public class TunnelStartedReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the NAT and VPN modes report start-up here; other protocols use their own
            // callbacks. The event code sent to apiClient is 0 for VPN and 1 for NAT.
            VpnSettings.Protocol VPN = VpnSettings.Protocol.VPN, NAT = VpnSettings.Protocol.NAT;
            if (protocol != NAT && protocol != VPN)
                return;
            String modeName = protocol.equals(NAT) ? "NAT" : "VPN";
            logger.writeLog(
                    Log.INFO,
                    "20speed",
                    String.format("tunnel service is up in %s mode",
                            modeName));

            rxTotal = 0;
            txTotal = 0;
            txText.setText("-");
            rxText.setText("-");
            bandwidthText.setText("-");

            DeviceIdUtil.setVisibleLayout(animeLayout, statsLayout, loginLayout);
            startChronometer(SystemClock.elapsedRealtime());

            String connectMsg = intent.getStringExtra("serverName");
            String notifyMsg = String.format(getResources()
                    .getString(R.string.connected_to_server), connectMsg);
            String connectingMsg = getResources()
                    .getString(R.string.touch_for_more_info);
            ((TextView) findViewById(R.id.server)).setText(connectMsg);
            ((TextView) findViewById(R.id.app_mode)).setText(intent
                    .getStringExtra("appModeDesc"));

            if (vpnBound) {
                if (vpnService != null) {
                    vpnService.serverName = connectMsg;
                    vpnService.appModeDesc = intent
                            .getStringExtra("appModeDesc");
                    AppUtils.showNotification(vpnService, "ACTION_CONNECT",
                            1, notifyMsg, connectingMsg,
                            null);
                }
            } else {
                if (natService != null) {
                    natService.serverName = connectMsg;
                    AppUtils.showNotification(natService, "ACTION_CONNECT",
                            1, notifyMsg, connectingMsg,
                            null);
                }
            }

            logger.writeLog(Log.DEBUG, "20speed",
                    "connecting to web service..");
            int event = protocol == VPN ? 0 : 1;
            // serverIp is taken from the broadcast, so stopTunnel can include it in its
            // KickRequest.
            serverIp = intent.getStringExtra("serverIp");
            apiClient.connect(event, country, serverIp, username);
        }
    }

    /**
     * UI connection states. Connecting and Disconnecting block the connect button, and
     * onAfterAnimate moves each one on to its final state.
     */
    public enum ConnectionState {
        Disconnected, Connected, Connecting, Disconnecting
    }

    // Counts the chronometer's calls between pings and between account checks (Chronometer).
    public class ConnectionTicker implements Chronometer.TickListener {
        /**
         * Both counters start at zero for each ticker. startChronometer installs a new ticker only
         * when it first starts the clock.
         */
        public final MainActivity activity = MainActivity.this;
        public int pingCounter = 0;
        public int checkCounter = 0;
    }

    // Stops the running tunnel off the UI thread (stopTunnel).
    public abstract class StateWatcher extends AsyncTask<Void, Void, Void> {
        /**
         * Lets stopTunnel's anonymous task refer to the enclosing activity through a named field.
         */
        public final MainActivity activity = MainActivity.this;
    }

    // Told how the update download of checkAppVersion ended (ApkDownloadTask).
    public interface ApkCallback extends ApkDownloadTask.DownloadListener {
        /**
         * Reports a failed download; checkAppVersion only logs the message.
         */
        void onDownloadFailed(String message);

        /**
         * Reports a finished download with its path, size (which may be null) and version.
         * checkAppVersion stores them when the size is positive and then shows the update dialog.
         */
        void onDownloadFinished(String path, Integer size, String version);
    }
}
