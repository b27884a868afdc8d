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
    public String protocol;
    public String cipher;
    public String auth;
    public String compression;
    public String extra;
    public String filterValue;

    public ServerEntry(String server) {
        rawLine = server;
        if (!server.isEmpty()) {
            StringTokenizer tk = new StringTokenizer(server, "|");
            String credentials = tk.nextToken();
            name = tk.nextToken();

            tk = new StringTokenizer(credentials, ":");
            if(tk.countTokens() > 4){
                // format with more than four fields
                region = tk.nextToken();
                ip = tk.nextToken();
                port = tk.nextToken();
                protocol = tk.nextToken();
                cipher = tk.nextToken();
                auth = tk.nextToken();
                compression = tk.nextToken();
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
                protocol = "";
                cipher = "";
                auth = "";
                compression = "";
                extra = "";
            }

        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s-%s", name, region);
    }

    public String getName(){
        return String.format("%s", name);
    }
}
