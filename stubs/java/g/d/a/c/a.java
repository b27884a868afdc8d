package g.d.a.c;

/**
 * Stand-in for the root shell library's "root access denied" exception (replaces g.d.a.c.a).
 */
public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
