// Stand-in for the SOCKS server library's address filter (obfuscated g.c.a.a.b.c, served by no
// registry here): a(pattern) adds a pattern (a regular expression) that client addresses are
// tested against; "." matches every address.
package g.c.a.a.b;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class c {
    final List<Pattern> patterns = new ArrayList<>();

    public void a(String pattern) {
        patterns.add(Pattern.compile(pattern));
    }

    boolean matches(String address) {
        for (Pattern p : patterns) if (p.matcher(address).find()) return true;
        return false;
    }
}
