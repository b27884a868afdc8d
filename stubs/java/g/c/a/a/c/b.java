// Stand-in for the SOCKS server library's server configuration (obfuscated g.c.a.a.c.b, served by
// no registry here): b(allowed, denied) sets which client addresses the server accepts.
package g.c.a.a.c;

import g.c.a.a.b.c;

public class b {
    public c allowed, denied;

    public void b(c allowed, c denied) {
        this.allowed = allowed;
        this.denied = denied;
    }
}
