/*
 * Logs through android.util.Log with messages formatted in Locale.US, dropping anything below
 * INFO. Messages tagged 20speed are also appended, with a time and level name, to a log file
 * through FileUtil, and readLogFile returns that file's text. A single lazily created instance
 * takes its Context from App.context, which must be set before first use.
 */
package app.speedtest.ui;

import android.content.Context;
import android.util.Log;

import app.dalnelia.App;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger
{
    public static Logger instance;
    /**
     * Indexed by the Log level constants, which run from VERBOSE = 2 to ASSERT = 7, so entries 0
     * and 1 are empty; WARN (5) maps to Warn and ASSERT (7) to Fatal.
     */
    public static final String[] levelNames = {"", "", "Verbose", "Debug", "Info", "Warn", "Error", "Fatal"};
    public Context context;
    /**
     * SimpleDateFormat is not thread-safe, so every use below locks on this shared instance.
     */
    public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public static Logger getInstance() {
        if (Logger.instance == null) {
            Logger.instance = new Logger();
        }
        return Logger.instance;
    }
    
    public Logger() {
        this.context = App.context;
    }
    
    /**
     * On a read failure the error is logged, which itself tries to append to the same file, and an
     * empty string is returned.
     */
    public static String readLogFile(final Context context) {
        String content = null;
        try {
            content = FileUtil.readFile(context, "20speed.log");
        }
        catch (IOException ioe) {
            getInstance().error("20speed", "read log file failed (%s)", ioe.getMessage());
            content = "";
        }
        return content;
    }
    
    public void debug(final String tag, final String format, final Object... args) {
        this.writeLog(Log.DEBUG, tag, format, args);
    }
    
    public void error(final String tag, final String format, final Object... args) {
        this.writeLog(Log.ERROR, tag, format, args);
    }
    
    public void info(final String tag, final String format, final Object... args) {
        this.writeLog(Log.INFO, tag, format, args);
    }
    
    public void verbose(final String tag, final String format, final Object... args) {
        this.writeLog(Log.VERBOSE, tag, format, args);
    }
    
    public void writeLog(final int level, final String tag, final String format, final Object... args) {
        // Calls below Log.INFO return before any formatting, so debug and verbose messages are
        // discarded.
        if (level < Log.INFO) {
            return;
        }
        final String message = String.format(Locale.US, format, args);
        switch (level) {
            case Log.VERBOSE: {
                Log.v(tag, message);
                break;
            }
            case Log.DEBUG: {
                Log.d(tag, message);
                break;
            }
            case Log.INFO: {
                Log.i(tag, message);
                break;
            }
            case Log.WARN: {
                Log.w(tag, message);
                break;
            }
            case Log.ERROR: {
                Log.e(tag, message);
                break;
            }
            case Log.ASSERT: {
                Log.wtf(tag, message);
                break;
            }
        }
        // Only this tag goes to the file, as a line of the form [HH:mm:ss][20speed][Info] message
        // ending in a newline.
        if (tag.equals("20speed")) {
            final String levelName = levelNames[level];
            final String time;
            synchronized (timeFormat) {
                time = timeFormat.format(new Date());
            }
            final String line = String.format(Locale.US, "[%s][%s][%s] %s\n", time, tag, levelName, message);
            try {
                FileUtil.appendToFile(this.context, "20speed.log", line);
            }
            catch (IOException ioe) {
                // A failed write is reported only to logcat, so logging never throws to its
                // caller.
                Log.e(tag, String.format(Locale.US, "write to log file failed (%s)", ioe.getMessage()));
            }
        }
    }
    
    public void logException(final String tag, final String message, final Exception ex) {
        final StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        // message is joined into the format string and the exception's message fills the %s
        // placeholder.
        this.writeLog(Log.ERROR, tag, message + "\n%s", ex.getMessage());
        this.writeLog(Log.DEBUG, tag, message + "\n%s", errors.toString());
    }
    
}
