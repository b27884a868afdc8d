package g.d.a.d;

/**
 * Stand-in for the root shell library's command (replaces the obfuscated g.d.a.d.a of the root
 * shell library that no registry serves). Holds the command lines and receives the shell's
 * callbacks: c for each output line, a when the command ends with its exit code, d when the shell
 * ends it early (timeout, refused command).
 */
public class a {
    public final int id;
    public final int timeout;
    public final String[] commands;
    public boolean finished;

    public a(int id, int timeout, String... commands) {
        this.id = id;
        this.timeout = timeout;
        this.commands = commands;
    }

    public void a(int id, int exitCode) {
    }

    public void c(int id, String line) {
    }

    public void d(int id, String reason) {
    }

    public synchronized void finish() {
        finished = true;
        notifyAll();
    }
}
