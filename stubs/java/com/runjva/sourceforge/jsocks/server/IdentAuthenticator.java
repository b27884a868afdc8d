// Stand-in for jsocks' host-based authenticator (served by no registry here): add(range, users)
// sets which client addresses the server accepts; users null accepts any user from the range.
package com.runjva.sourceforge.jsocks.server;

import com.runjva.sourceforge.jsocks.protocol.InetRange;

import java.util.Hashtable;

public class IdentAuthenticator {
    public InetRange allowed;

    public void add(InetRange range, Hashtable<?, ?> users) {
        // Replaces any earlier range and ignores users; jsocks keeps every range added.
        this.allowed = range;
    }
}
