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
    public static final String[] levelNames = {"", "", "Verbose", "Debug", "Info", "Warn", "Error", "Fatal"};
    public Context context;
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
    
    public void debug(final String str, final String str2, final Object... args) {
        this.writeLog(3, str, str2, args);
    }
    
    public void error(final String str, final String s, final Object... array) {
        this.writeLog(6, str, s, array);
    }
    
    public void info(final String str, final String s, final Object... array) {
        this.writeLog(4, str, s, array);
    }
    
    public void verbose(final String str, final String s, final Object... array) {
        this.writeLog(2, str, s, array);
    }
    
    public void writeLog(final int level, final String str, final String format, final Object... args) {
        if (level < 4) {
            return;
        }
        final String message = String.format(Locale.US, format, args);
        switch (level) {
            case 2: {
                Log.v(str, message);
                break;
            }
            case 3: {
                Log.d(str, message);
                break;
            }
            case 4: {
                Log.i(str, message);
                break;
            }
            case 5: {
                Log.w(str, message);
                break;
            }
            case 6: {
                Log.e(str, message);
                break;
            }
            case 7: {
                Log.wtf(str, message);
                break;
            }
        }
        if (str.equals((Object)"20speed")) {
            final String lvl = levelNames[level];
            final String s2;
            synchronized (timeFormat) {
                s2 = timeFormat.format(new Date());
            }
            final String s3 = String.format(Locale.US, "[%s][%s][%s] %s\n", s2, str, lvl, message);
            try {
                FileUtil.appendToFile(this.context, "20speed.log", s3);
            }
            catch (IOException ioe) {
                Log.e(str, String.format(Locale.US, "write to log file failed (%s)", ioe.getMessage()));
            }
        }
    }
    
    public void logException(final String str, final String str2, final Exception ex) {
        final StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors));
        this.writeLog(6, str, str2 + "\n%s", ex.getMessage());
        this.writeLog(3, str, str2 + "\n%s", errors.toString());
    }
    
}
