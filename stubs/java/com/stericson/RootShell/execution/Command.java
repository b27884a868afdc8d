package com.stericson.RootShell.execution;

/**
 * Stand-in for the RootShell library's command (served by no registry here). Holds the command
 * lines and receives the shell's callbacks: commandOutput for each output line, commandCompleted
 * when the command ends with its exit code, commandTerminated when the shell ends it early
 * (timeout, refused command).
 */
public class Command {
    public final int id;
    public final int timeout;
    public final String[] commands;
    public boolean finished;

    public Command(int id, int timeout, String... commands) {
        this.id = id;
        this.timeout = timeout;
        this.commands = commands;
    }

    public Command(int id, boolean handlerEnabled, String... commands) {
        // handlerEnabled is ignored; RootShell would post callbacks through a Handler when it is
        // true.
        this(id, 0, commands);
    }

    public void commandCompleted(int id, int exitCode) {
    }

    public void commandOutput(int id, String line) {
    }

    public void commandTerminated(int id, String reason) {
    }

    public synchronized void finish() {
        finished = true;
        notifyAll();
    }
}
