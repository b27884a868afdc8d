/*
 * Parses one stored server line of the form "serverData|name|..." into public fields, with
 * serverData split on colons. The number of colon fields picks the layout: more than four gives
 * the long layout with password, cipher, protocol and obfs, otherwise the short layout with an
 * alternate ip, and every unset text field becomes "". rawLine keeps the input unchanged, and
 * toString and getName format the parsed name for display.
 */
package app.vpn.core;

import java.util.Locale;
import java.util.StringTokenizer;

public class ServerEntry {
    public String ip;
    public String port;
    public String region;
    public String name;
    public String rawLine;
    public String alternateIp;
    public String password;
    public String cipher;
    public String ssrProtocol;
    public String obfs;
    public String extra;
    public String filterValue;

    public ServerEntry(String server) {
        rawLine = server;
        // An empty line leaves every field except rawLine null. Only the first two "|" tokens are
        // read, so a trailing kind field added by ServerManager is ignored here.
        if (!server.isEmpty()) {
            StringTokenizer tk = new StringTokenizer(server, "|");
            String serverData = tk.nextToken();
            name = tk.nextToken();

            tk = new StringTokenizer(serverData, ":");
            // StringTokenizer skips empty tokens, so "a::b" counts as two fields, not three, and
            // an empty field shifts every later value one place left.
            if(tk.countTokens() > 4){
                // format with more than four fields
                region = tk.nextToken();
                ip = tk.nextToken();
                port = tk.nextToken();
                password = tk.nextToken();
                cipher = tk.nextToken();
                ssrProtocol = tk.nextToken();
                obfs = tk.nextToken();
                if(tk.hasMoreTokens()) {
                    tk.nextToken(); // skipped field, not used
                }
                if(tk.hasMoreTokens()){
                    extra = tk.nextToken();
                }
                else {
                    extra = "";
                }
            }
            else{
                // short format
                region = tk.nextToken();
                ip = tk.nextToken();
                port = tk.nextToken();
                alternateIp = tk.nextToken();
                password = "";
                cipher = "";
                ssrProtocol = "";
                obfs = "";
                extra = "";
            }

        }
    }

    @Override
    public String toString() {
        // Example: name "Main" and region "r" give "Main-r".
        return String.format(Locale.US, "%s-%s", name, region);
    }

    public String getName(){
        return String.format("%s", name);
    }
}
