// Stand-in for jsocks' address range (served by no registry here): add(pattern) adds a pattern
// (a regular expression) that client addresses are tested against; "." matches every address.
package com.runjva.sourceforge.jsocks.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class InetRange {
    final List<Pattern> patterns = new ArrayList<>();

    public void add(String pattern) {
        patterns.add(Pattern.compile(pattern));
    }

    public boolean matches(String address) {
        for (Pattern p : patterns) if (p.matcher(address).find()) return true;
        return false;
    }
}
