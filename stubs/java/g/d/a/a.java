package g.d.a;

import java.util.Set;

/**
 * Stand-in for the root shell library's collecting command (replaces the obfuscated g.d.a.a):
 * every output line lands in the given set.
 */
public class a extends g.d.a.d.a {
    public final Set<String> output;

    public a(int id, boolean handlerEnabled, String[] commands, Set<String> output) {
        super(id, 0, commands);
        this.output = output;
    }

    @Override
    public void c(int id, String line) {
        output.add(line);
        super.c(id, line);
    }
}
