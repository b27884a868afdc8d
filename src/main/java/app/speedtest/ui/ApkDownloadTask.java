/*
 * Fetches an update package off the UI thread and reports the outcome to the callback, which must
 * be an ApkCallback. doInBackground first tries to reuse the file at localPath. Otherwise it
 * connects to downloadUrl and takes a file name from the URL path. It skips the download if a
 * matching file is already there, and if not, removes older packages and streams the new one to
 * disk. The background step communicates only through the apkPath, downloadedSize and errorMessage
 * fields, which onPostExecute reads on the UI thread to choose between success and failure.
 */
package app.speedtest.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import app.dalnelia.MainActivity.ApkCallback;
import app.vpn.core.VpnSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ApkDownloadTask extends AsyncTask {

    public interface DownloadListener {
    }

    public String newVersion;
    public String localPath;
    public String downloadedVersion;
    public String downloadUrl;
    public DownloadListener callback = null;
    public Integer downloadedSize;
    public Integer expectedSize;
    public String extension = ".apk";
    public Context context;

    public String apkPath;
    public String errorMessage;

    /**
     * A size string that is not a number becomes 0, which turns off the reuse of localPath below
     * because that check needs a positive size.
     */
    public ApkDownloadTask(Context context, String newVersion, String expectedSize, String localPath, String downloadedVersion, String downloadUrl) {
        this.context = context;
        this.newVersion = newVersion;
        try {
            this.expectedSize = Integer.parseInt(expectedSize);
        } catch (NumberFormatException nfe) {
            this.expectedSize = 0;
        }
        this.localPath = localPath;
        this.downloadedVersion = downloadedVersion;
        this.downloadUrl = downloadUrl;
    }

    /**
     * PackageManager returns null archive info when the file cannot be parsed as a package, so
     * such a file reads as invalid here.
     */
    public boolean isValidApk(String path) {
        PackageManager pm = this.context.getPackageManager();
        return pm.getPackageArchiveInfo(path, 0) != null;
    }

    @Override
    public Object doInBackground(final Object[] args) {
        try {
            // The earlier file is reused only when every condition holds: a path is known, the
            // size is positive, the stored version equals the new one ignoring case, and the file
            // on disk has exactly that size and parses as a package.
            if (localPath != null && !localPath.isEmpty() && expectedSize != null && expectedSize > 0 && downloadedVersion != null && downloadedVersion.equalsIgnoreCase(newVersion)) {
                File file = new File(localPath);
                if (file.exists() && file.length() == expectedSize.longValue() && isValidApk(localPath)) {
                    apkPath = localPath;
                    return null;
                }
            }

            URL url = new URL(downloadUrl);
            URLConnection conn = url.openConnection();
            conn.connect();
            int fileLength = conn.getContentLength();
            // getContentLength reports -1 when the server sends no length; the size checks below
            // need it, so the task stops with an error instead.
            if (fileLength == -1) {
                errorMessage = "apk file size is " + fileLength;
                return null;
            }
            String apkName = null;

            // Unless apkPath was already set, the name is the last segment of the connection's URL
            // path: for /files/app-2.apk that gives app-2.apk with extension .apk. A name with no
            // dot gives index 0, so the whole name is taken as the extension and the check fails.
            if (apkPath == null || apkPath.isEmpty()) {
                String path = conn.getURL().getPath();
                apkName = path.substring(path.lastIndexOf('/') + 1, path.length());
                String apkExtension = apkName.substring(Math.max(apkName.lastIndexOf('.'), 0), apkName.length());
                if (apkName.isEmpty() || !apkExtension.equalsIgnoreCase(".apk")) {
                    errorMessage = "downloaded apk filename is not expected: " + apkName;
                    return null;
                }
                // filesDir is joined by plain concatenation, so it must already end with a path
                // separator.
                apkPath = VpnSettings.filesDir + apkName;
            }

            File apkFile = new File(apkPath);
            File fileDir = apkFile.getParentFile();

            // A valid file of exactly the server's size is treated as already downloaded.
            if (apkFile.exists() && apkFile.length() == fileLength && isValidApk(apkPath)) {
                downloadedSize = fileLength;
                return null;
            }

            // Every file with the .apk extension in the target directory is removed, including any
            // earlier partial copy at apkPath; the output stream below opens in append mode and
            // would otherwise add to old bytes.
            for (final File file : fileDir.listFiles()) {
                if (file.getName().endsWith(extension)) {
                    //Delete older APK
                    file.delete();
                }
            }

            // on APIs below 24 the file is created world-readable first
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && apkName != null) {
                context.openFileOutput(apkName, Context.MODE_WORLD_READABLE).close();
            }


            // download the file
            try (InputStream input = new BufferedInputStream(url.openStream());
                 OutputStream output = new FileOutputStream(apkPath, true)) {
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                int progress;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (callback != null) {
                        progress = (int) (total * 100 / fileLength);
                        ApkCallback p = (ApkCallback) callback;
                    }
                    output.write(data, 0, count);
                }

                output.flush();
            }

            // downloadedSize stays 0 unless the written file has the server's length and parses as
            // a package.
            downloadedSize = 0;
            final File file = new File(apkPath);
            if (file.exists() && file.length() == fileLength && isValidApk(apkPath)) {
                downloadedSize = fileLength;
            }
        } catch (Exception ex) {
            // Some exceptions carry no message, so toString is used instead, keeping errorMessage
            // non-null as the failure signal for onPostExecute.
            errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }


        return null;
    }


    @Override
    public void onPostExecute(Object obj) {
        try {
            // if an error has occurred
            if (errorMessage != null) {
                if (callback != null) {
                    ((ApkCallback) callback).onDownloadFailed(errorMessage);
                }
                errorMessage = null;
                return;
            }

            if (callback != null) {
                // Success is reported only if the file at apkPath still parses as a package; the
                // path, size and version are then handed to the callback.
                if (isValidApk(apkPath)) {
                    ((ApkCallback) callback).onDownloadFinished(apkPath, downloadedSize, newVersion);
                } else {
                    ((ApkCallback) callback).onDownloadFailed("downloaded apk is not a valid package: " + apkPath);
                }
            }
        } catch (Exception ex) {
            // Exceptions thrown while reporting, including those from the callback itself, are
            // routed to onDownloadFailed with the exception's message.
            if (callback != null) {
                ((ApkCallback) callback).onDownloadFailed(ex.getMessage());
            }
        }
    }
}
