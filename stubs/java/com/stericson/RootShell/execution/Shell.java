package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Stand-in for the root shell (replaces su and the RootShell library's Shell). Commands run
 * through sh with the rights of this process, so harmless ones (id, the app's own stand-in
 * binaries) answer as this machine does. Commands naming a system network tool (iptables, ip,
 * route, ...) are never run: they end through commandTerminated as refused, so nothing touches this machine's
 * network, routes or firewall. Only the app's stand-in copies (outside the system folders) run.
 */
public class Shell {

    public enum ShellContext {
        NORMAL
    }

    private static final Shell shell = new Shell();
    private static final Pattern NETWORK_TOOL =
            Pattern.compile("(iptables|ip6tables|iptables-restore|ip6tables-restore|ip|route|ifconfig|nft|tc)");
    private static final Pattern SYSTEM_DIR = Pattern.compile("/(bin|sbin|usr|system|vendor)/.*");

    public static Shell startRootShell(int timeout, ShellContext context, int retries) {
        return shell;
    }

    /**
     * Runs the command to its end before returning, unlike RootShell, which queues it and returns
     * at once.
     */
    public synchronized Command add(Command command) {
        String script = String.join("\n", command.commands);
        for (String part : script.split("[\\n;&|]+")) {
            String program = part.trim().split("\\s+")[0];
            String name = new File(program).getName();
            if (NETWORK_TOOL.matcher(name).matches()
                    && (!program.startsWith("/") || SYSTEM_DIR.matcher(program).matches())) {
                command.commandTerminated(command.id, "refused by the root shell stand-in: " + part.trim());
                command.finish();
                return command;
            }
        }
        try {
            // Every command gets a new sh, so a cd or a variable doesn't carry over as it would in
            // RootShell's one long-lived shell.
            Process process = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start();
            if (command.timeout > 0 && !process.waitFor(command.timeout, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                command.commandTerminated(command.id, "timeout");
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = reader.readLine()) != null; ) {
                    command.commandOutput(command.id, line);
                }
                command.commandCompleted(command.id, process.waitFor());
            }
        } catch (IOException e) {
            command.commandTerminated(command.id, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            command.commandTerminated(command.id, "interrupted");
        }
        command.finish();
        return command;
    }
}
