/*
 * Static helpers that share one Logger, one Random and one notification channel id. They post
 * notifications that reopen MainActivity, query packages and the network, and convert IPv4
 * addresses and ranges. They also copy assets into the files folder and run shell commands,
 * reporting command failures as AssetSetupException.
 */
package app.speedtest.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.dalnelia.MainActivity;
import app.dalnelia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Shared helpers: notifications, packages, network, files, assets and shell commands. */
public class AppUtils {
    public static final Logger logger = Logger.getInstance();
    public static final Random random = new Random();
    public static final String CHANNEL_ID = "20speed";

    /** Runs background lookups; a null executor means the shared daemon pool. */
    public static class ResolverPool {
        /**
         * A cached pool makes threads on demand and reuses idle ones. As daemons, these threads do
         * not hold the JVM open at exit.
         */
        public static final ExecutorService shared = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "resolver");
            t.setDaemon(true);
            return t;
        });
        public final ExecutorService executor;

        public ResolverPool(ExecutorService executor) {
            // Passing null makes every such pool share the same threads.
            this.executor = executor != null ? executor : shared;
        }
    }

    /** An asset or command needed to set up the tunnel failed. */
    public static class AssetSetupException extends Exception {
        public AssetSetupException(String message) {
            super(message);
        }
    }

    public enum MessageType {
        NOTICE
    }

    public static void showNotification(Context context, String action, int id, String title, String text, String ticker) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so this runs on every call;
            // IMPORTANCE_LOW posts without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // SINGLE_TOP reuses a MainActivity already on top, which then receives the action through
        // onNewIntent.
        Intent intent = new Intent(context, MainActivity.class).setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id doubles as the request code, so each id keeps its own PendingIntent, and
        // UPDATE_CURRENT replaces its action.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setContentIntent(pending)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static void showMessage(Context context, int resId, MessageType type) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static boolean isPackageInstalled(String packageName, PackageManager pm) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPlayStoreAvailable(Context context) {
        return isPackageInstalled("com.android.vending", context.getPackageManager());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A TCP connect to host:port within 5 seconds. */
    public static boolean isReachable(int port, String host) {
        try (Socket socket = new Socket()) {
            // The 5 s limit covers only the connect. An unresolvable host or a port outside
            // 0..65535 returns false.
            socket.connect(new InetSocketAddress(host, port), 5000);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The first port from start on (count tries) that can be bound, or 0. */
    public static int findFreePort(int start, int count) {
        // Tries ports start through start+count-1. For example, 1080 with count 3 tries 1080, 1081
        // and 1082, and returns 0 if all are taken. A count of 0 or less returns 0 at once.
        for (int port = start; port < start + count; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // in use, try the next one
            }
        }
        return 0;
    }

    public static long ipToLong(String ip) {
        long result = 0;
        for (String part : ip.split("\\.")) {
            result = (result << 8) | Integer.parseInt(part);
        }
        return result;
    }

    public static String longToIp(long ip) {
        // Reads only the low 32 bits, most significant octet first, reversing ipToLong.
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /** The smallest list of CIDR blocks that covers start..end (both included). */
    public static List<String> rangeToCidrs(String start, String end) {
        List<String> result = new ArrayList<>();
        long from = ipToLong(start), to = ipToLong(end);
        while (from <= to) {
            int size = Math.min(32, Long.numberOfTrailingZeros(from));
            while (from + (1L << size) - 1 > to) {
                size--;
            }
            result.add(longToIp(from) + "/" + (32 - size));
            from += 1L << size;
        }
        return result;
    }

    /** Trims the URL and adds "http://" when it names no scheme. */
    public static String normalizeUrl(String url) {
        url = url == null ? "" : url.trim();
        if (!url.isEmpty() && !url.contains("://")) {
            url = "http://" + url;
        }
        return url;
    }

    /** Drops every character but printable ASCII; returns the same string when nothing is dropped. */
    public static String sanitize(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // The test is strictly above space and below DEL, so spaces, control characters and
            // all non-ASCII characters are dropped.
            if (c > ' ' && c < 0x7F) {
                out.append(c);
            }
        }
        return out.length() == text.length() ? text : out.toString();
    }

    /** Copies an assets folder (recursively) into the app's files folder; returns the files copied. */
    public static int copyAssetFolder(Context context, String folder) throws IOException {
        return copyAssets(context.getAssets(), folder, context.getFilesDir());
    }

    private static int copyAssets(AssetManager assets, String path, File dir) throws IOException {
        int copied = 0;
        // Creates the target folder and its parents. Any entry that lists children counts as a
        // folder and is copied by recursion into a subfolder of the same name.
        dir.mkdirs();
        for (String name : assets.list(path)) {
            String child = path + "/" + name;
            if (assets.list(child).length > 0) {
                copied += copyAssets(assets, child, new File(dir, name));
                continue;
            }
            File file = new File(dir, name);
            file.delete();
            try (InputStream in = assets.open(child); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            copied++;
        }
        return copied;
    }

    public static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            // Decodes the whole asset as UTF-8 through FileUtil.readAll.
            return FileUtil.readAll(in);
        }
    }

    public static void writeFile(Context context, String name, String content) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file in the app's files folder.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean removeFile(Context context, String name) {
        return context.deleteFile(name);
    }

    /** Runs cmd in a shell (through su when root), waits up to timeout ms and returns its output. */
    public static String runCommand(String cmd, int timeout, boolean root) throws AssetSetupException {
        try {
            // stderr is merged into stdout, so both the returned text and the error messages hold
            // both streams. With root, cmd runs as su -c; without, as sh -c.
            Process process = new ProcessBuilder(root ? "su" : "sh", "-c", cmd).redirectErrorStream(true).start();
            // On timeout the process is destroyed and the call fails before any output is read.
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroy();
                throw new AssetSetupException("command timed out: " + cmd);
            }
            String output = FileUtil.readAll(process.getInputStream());
            if (process.exitValue() != 0) {
                throw new AssetSetupException("command failed (" + process.exitValue() + "): " + cmd + "\n" + output);
            }
            return output;
        } catch (IOException | InterruptedException e) {
            throw new AssetSetupException("command failed: " + cmd + " (" + e.getMessage() + ")");
        }
    }

    public static String execCommand(String cmd, int timeout, boolean root) throws AssetSetupException {
        return runCommand(cmd, timeout, root);
    }

    public static String getAbi() {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI.
        return Build.SUPPORTED_ABIS[0];
    }

    public static String getCpuAbi() {
        return getAbi();
    }

    /** VpnService exists from Android 4.0 (API 14) on. */
    public static boolean isVpnSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean checkVpnSupport() {
        return isVpnSupported();
    }

    public static JSONObject getDeviceInfo() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("device", Build.DEVICE);
        info.put("android_version", Build.VERSION.RELEASE);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("abi", getAbi());
        return info;
    }

    /** A random int in [min, max). */
    public static int randomInt(int min, int max) {
        // max must exceed min, since nextInt throws IllegalArgumentException when max - min is 0
        // or less. For example, randomInt(5, 8) returns 5, 6 or 7.
        return min + random.nextInt(max - min);
    }

    public static int randomInRange(int min, int max) {
        return randomInt(min, max);
    }
}
