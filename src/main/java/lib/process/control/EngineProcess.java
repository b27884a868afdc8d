/*
 * Looks up and kills the engine processes through their pid files. isRunning and stop both rely on
 * findPid, which returns a pid only when the pid file reads and /proc shows a matching command
 * line. Any failure along that path counts as "not running".
 */
package lib.process.control;

import app.vpn.core.VpnSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Checks and kills the app's engine processes (zebedee, pdnsd, redsocks) through the pid each one
 * writes to "<files dir><name>.pid". A pid counts only while its command line still names the
 * engine in the app's files dir, so no other process is ever touched.
 */
public class EngineProcess {

    public static boolean isRunning(String name, boolean root) {
        return findPid(name) != null;
    }

    public static boolean stop(String name, boolean root) {
        String pid = findPid(name);
        // The pid file is deleted before the null check, so a stale file goes away even when no
        // live process matches it.
        new File(VpnSettings.filesDir + name + ".pid").delete();
        if (pid == null) {
            return false;
        }
        try {
            // the engines run as the app's user (started through ProcessBuilder), so no root is needed
            return Runtime.getRuntime().exec(new String[]{"kill", "-9", pid}).waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static String findPid(String name) {
        String path = VpnSettings.filesDir + name;
        try (BufferedReader pidFile = new BufferedReader(new FileReader(path + ".pid"))) {
            // An empty pid file makes readLine return null, and the NullPointerException is caught
            // below as a RuntimeException.
            String pid = pidFile.readLine().trim();
            try (BufferedReader cmdline = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"))) {
                String line = cmdline.readLine();
                // The cmdline entries are NUL-separated, so this single line holds the whole
                // command line. Matching the full path of the engine in the files dir rules out a
                // reused pid that now belongs to another program.
                return line != null && line.contains(path) ? pid : null;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
