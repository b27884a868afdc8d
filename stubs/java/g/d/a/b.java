package g.d.a;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the root shell library's entry point (replaces the obfuscated g.d.a.b): a gives
 * the wait for a command, b opens a shell, c logs.
 */
public class b {

    public static void a(g.d.a.d.b shell, g.d.a.d.a command) throws InterruptedException {
        synchronized (command) {
            while (!command.finished) {
                command.wait();
            }
        }
    }

    public static g.d.a.d.b b(boolean root, int timeout, g.d.a.d.b.c context, int retries)
            throws IOException, TimeoutException, g.d.a.c.a {
        return g.d.a.d.b.i(timeout, context, retries);
    }

    public static void c(String message) {
        Log.d("RootShell", message);
    }
}
