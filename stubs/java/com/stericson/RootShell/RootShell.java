package com.stericson.RootShell;

import android.util.Log;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the RootShell library's entry point (served by no registry here): commandWait
 * waits for a command, getShell opens a shell, log logs.
 */
public class RootShell {

    public static void commandWait(Shell shell, Command command) throws InterruptedException {
        synchronized (command) {
            while (!command.finished) {
                command.wait();
            }
        }
    }

    public static Shell getShell(boolean root, int timeout, Shell.ShellContext context, int retries)
            throws IOException, TimeoutException, RootDeniedException {
        // root is ignored; RootShell starts su only when root is true.
        return Shell.startRootShell(timeout, context, retries);
    }

    public static void log(String message) {
        Log.d("RootShell", message);
    }
}
