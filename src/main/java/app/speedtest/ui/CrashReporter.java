/*
 * Handles uncaught exceptions by joining the stack trace with the text from Logger.readLogFile and
 * logging the result at ASSERT level. It then starts FeedbackService with that report
 * Base64-encoded, plus the client_id, username, email and webservice_url read from the "20speed"
 * preferences. Finally it kills its own process.
 */
package app.speedtest.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import app.dalnelia.FeedbackService;
import app.dalnelia.tools.Openvn;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    public static final Logger log = Logger.getInstance();
    public final Context context;

    public CrashReporter(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        String stacktrace = sw.toString();
        stacktrace += "\n\n";

        stacktrace += Logger.readLogFile(context);
        log.writeLog(Log.ASSERT, "vpnclient", stacktrace);

        // The identity fields are lowercased and default to empty strings; the web service URL
        // defaults to Openvn.b(0) when none is stored.
        SharedPreferences preferences = context.getSharedPreferences("20speed", Context.MODE_PRIVATE);
        Intent intent = new Intent(context, FeedbackService.class);
        intent.putExtra("client_id", preferences.getString("client_id", "").toLowerCase());
        intent.putExtra("username", preferences.getString("username", "").toLowerCase());
        intent.putExtra("email", preferences.getString("email", "").toLowerCase());
        intent.putExtra("log", Base64.encodeToString(stacktrace.getBytes(), Base64.DEFAULT));
        intent.putExtra("comment", "");
        intent.putExtra("webservice_url", preferences.getString("webservice_url", Openvn.b(0)));
        context.startService(intent);

        // The process is killed right after the service start is requested, so the handler never
        // returns to the crashed thread.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

}
