/*
 * Converts between UTF-8 strings and the app's private files or any stream. readAll is the shared
 * reader, which AppUtils also uses for assets and command output.
 */
package app.speedtest.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Reads and appends text files in the app's private files folder. */
public class FileUtil {
    public static String readFile(Context context, String name) throws IOException {
        try (InputStream in = context.openFileInput(name)) {
            return readAll(in);
        }
    }

    public static void appendToFile(Context context, String name, String text) throws IOException {
        // MODE_APPEND writes at the end, creating the file if it is absent.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_APPEND)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks to the end of the stream and decodes once at the end, so a
        // multi-byte character split across reads stays whole. The stream is left open for the
        // caller to close.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
