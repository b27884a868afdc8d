/*
 * Keeps the server catalogue in static state shared across the app. parseServers turns a
 * newline-separated server text into per-type lists in allServers and reports types and display
 * names to the ServerListener. filterByGroup copies those lists into filteredServers, and
 * loadServers fills serverIps with the decoded ips of servers whose load is above zero. Servers
 * are then picked in load order with nextServer or at random with getRandomServer, both reading
 * filteredServers, so parseServers and filterByGroup must run before any pick. decodeIp undoes a
 * per-octet shift on addresses from both sources.
 */
package app.vpn.core;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import app.speedtest.ui.AppUtils;
import app.speedtest.ui.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage servers list
 */
public class ServerManager {
    public static Logger logger = Logger.getInstance();

    public ServerListener listener;  // caller's listener

    public interface ServerListener {
        void onServersLoaded(String[] types, String[] names);

        void onTypesLoaded(String[] types);
    }

    // All servers lists with type as key
    public static HashMap<String, ArrayList<String>> allServers;

    // Filtered servers lists with type as key
    public static HashMap<String, ArrayList<String>> filteredServers;

    // Current group is a type which is needed to filter result
    public static String currentGroup;

    // List of servers load status to get availability of server by server ip
    public static ArrayList<String> serverIps;

    // Current index of serverIps array
    public static int serverIndex;

    /**
     * Set only by the constructor and loadServers: it is true once a non-empty load array has been
     * read with no JSON error in any entry.
     */
    public static boolean ready;

    public Context context;

    // Constructor
    public ServerManager(Context context) {
        this.context = context;
        // The context must implement ServerListener, or this cast throws ClassCastException.
        listener = (ServerListener) context;
        // The static collections are recreated on every construction, so a new ServerManager drops
        // the servers and load list held by earlier instances; serverIndex and currentGroup keep
        // their old values.
        allServers = new HashMap<>();
        filteredServers = new HashMap<>();
        serverIps = new ArrayList<>();
        ready = false;
    }

    // Decode server ip octets
    public static String decodeIp(String ip) {
        // Null or empty input, and input that does not split into exactly four dot-separated
        // parts, is returned unchanged; a non-numeric octet throws NumberFormatException.
        if (ip != null && !ip.isEmpty()) {
            String[] ipList = ip.split("\\.");        // ip list

            Integer[] list = new Integer[4];

            if (ipList.length == 4) {

                list[0] = Integer.parseInt(ipList[0]) - 31;
                list[1] = Integer.parseInt(ipList[1]) - 13;
                list[2] = Integer.parseInt(ipList[2]) - 7;
                list[3] = Integer.parseInt(ipList[3]) - 17;

                for (int i = 0; i < 4; i++) {
                    if (list[i] < 0) {
                        list[i] = list[i] + 256;
                    }
                }

                ip = String.format("%s.%s.%s.%s", list[0], list[1], list[2], list[3]);
            }
        }

        return ip;
    }

    // Find a server in filtered servers list using servers load status
    public static ServerEntry nextServer() {
        // Walks serverIps from serverIndex onward and returns the first ip that also appears in
        // filteredServers, or null once the list is used up.
        if (serverIps.isEmpty()) {
            return null;
        }

        if (serverIndex >= serverIps.size()) {
            return null;
        }

        String currentServer = serverIps.get(serverIndex);
        ServerEntry serverEntry = null;

        // The index moves past the current ip before the search, so an ip that is not found is
        // never tried again, and the recursion below ends after at most the remaining entries of
        // serverIps.
        serverIndex++;

        // Search all groups in filtered servers list to find the server by current server ip
        for (String type : filteredServers.keySet()) {
            for (String server : filteredServers.get(type)) {
                // Lines are parsed again on every call. Their ip field was already decoded by
                // parseServers, and serverIps was decoded by loadServers, so both sides compare in
                // decoded form.
                ServerEntry entry = new ServerEntry(server);

                if (entry.ip.equalsIgnoreCase(currentServer)) {
                    serverEntry = entry;
                    break;
                }
            }

            if (serverEntry != null) {
                break;
            }
        }

        if (serverEntry == null) {
            // server entry not found, try next one
            logger.writeLog(Log.WARN, "vpnapp", "server %s is not available in the list, try next..", currentServer);

            return nextServer();
        }

        return serverEntry;
    }

    public static String getRandomGroup() {
        // Builds a list holding each group key once for every server it has. With three servers in
        // group a and one in group b, the list is [a, a, a, b], so a has three entries to b's one
        // when the index is drawn.
        if (filteredServers.isEmpty()) {
            return null;
        }

        ArrayList<String> list = new ArrayList<>();

        for (String type : filteredServers.keySet()) {
            for (int i = 0; i < filteredServers.get(type).size(); i++) {
                list.add(type);
            }
        }

        // Groups with empty lists add nothing, so this returns null when every group is empty.
        if (list.size() == 0) {
            return null;
        }
        return list.get(AppUtils.randomInt(0, list.size()));
    }

    // Get random server without checking load status
    public static ServerEntry getRandomServer(boolean autoResolve) {
        ServerEntry server = null;

        // When currentGroup has no list, a random group is used for this call only; currentGroup
        // itself is not changed here.
        ArrayList<String> list = filteredServers.get(currentGroup);

        if (list == null) {
            list = filteredServers.get(getRandomGroup());
        }

        // An empty or missing list removes currentGroup and switches to a random group that still
        // has servers. Because getRandomGroup only returns groups with entries, the recursion ends
        // after one more call or returns null.
        if (list == null || list.isEmpty()) {
            filteredServers.remove(currentGroup);

            currentGroup = getRandomGroup();

            if (currentGroup != null) {
                return getRandomServer(autoResolve);
            } else {
                return null;
            }
        }

        int index = AppUtils.randomInt(0, list.size());

        String serverString;

        if (autoResolve) {
            // With autoResolve the chosen line is taken out of filteredServers, so repeated calls
            // never return the same line twice until filterByGroup rebuilds the lists from
            // allServers.
            serverString = list.remove(index);
        } else {
            serverString = list.get(index);
        }

        server = new ServerEntry(serverString);

        return server;
    }

    public static void filterByGroup(String group) {
        // assign and filter client criteria
        currentGroup = group;

        // filteredServers is rebuilt from scratch with a new list per type. Removals made by
        // getRandomServer therefore never reach allServers.
        filteredServers.clear();

        for (HashMap.Entry<String, ArrayList<String>> entry : allServers.entrySet()) {
            String key = entry.getKey();

            ArrayList<String> filteredList = new ArrayList<>();

            ArrayList<String> value = entry.getValue();

            for (String server : value) {
                // Stored lines have the form "data|name|kind", where kind is the leading field of
                // the original line ("1" when it had none). Under "sm", a line such as "d|de|2" is
                // dropped; every other group keeps all lines. The group only changes this filter,
                // and every type key is always kept.
                String[] serverInfoList = server.split("\\|");

                if (group.equalsIgnoreCase("sm")) {
                    if (serverInfoList.length >= 3 && serverInfoList[2].equalsIgnoreCase("2")) {
                        // skip servers of kind "2" in the "sm" group
                        continue;
                    }
                }

                filteredList.add(server);
            }

            filteredServers.put(key, filteredList);
        }
    }

    // Load servers
    public static void loadServers(JSONArray serversLoad) {
        // Null or empty input clears ready but leaves serverIps and serverIndex as they were, so
        // an earlier load order stays usable by nextServer.
        if (serversLoad == null || serversLoad.length() == 0) {
            ready = false;
        } else {
            logger.writeLog(Log.DEBUG, "vpnapp", "servers load length %d", serversLoad.length());

            if (serversLoad.length() > 0) {
                serverIps.clear();

                // ready unless a load entry below cannot be read
                ready = true;

                // Each entry is read as an object with "ip" and "load". Only entries whose load is
                // above zero are kept, in array order, so that order is the order nextServer tries
                // them.
                for (int i = 0; i < serversLoad.length(); i++) {
                    try {
                        JSONObject server = serversLoad.getJSONObject(i);
                        String serverIp = server.getString("ip");

                        if (server.getInt("load") > 0) {
                            serverIps.add(decodeIp(serverIp));
                        } else {
                            logger.writeLog(Log.INFO, "vpnapp", "skipped server %s with load 0", serverIp);
                        }
                    } catch (JSONException exp) {
                        logger.logException("vpnapp", "iterating over servers load status failed", exp);

                        // A bad entry marks the whole load as not ready, but the loop still goes
                        // on, so the readable entries are kept.
                        ready = false;
                    }
                }

                // Restarts nextServer at the first ip of the new list.
                serverIndex = 0;
            }

            logger.writeLog(Log.DEBUG, "vpnapp", "servers load %s", serverIps);
        }
    }

    // Parse all servers as a string and add each server type to array, fill all servers instance with string
    public void parseServers(
            String servers,
            String mode,
            Boolean getServers,
            Boolean excludeEnable,
            String excludeList
    ) {
        // An empty text or a null mode returns before allServers is cleared and before any
        // listener call, so the previous catalogue stays in place.
        if (servers == null || servers.isEmpty() || mode == null) {
            return;
        }

        // excludeList must not be null. It is split on runs of spaces and pipes, so "de|fr nl"
        // excludes the types de, fr and nl.
        HashSet<String> excludeListServer = new HashSet<>(Arrays.asList(excludeList.split("[ \\|]+")));

        ArrayList<String> types = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> connectTypes = new ArrayList<>();

        // The synthetic "sm"/"smart" entry always comes first in types and names, and it has no
        // list in allServers.
        types.add("sm");
        names.add("smart");

        allServers.clear();

        String[] serversList = servers.split("\n");

        HashSet<String> set = new HashSet<>();
        int count = 0;
        String currentName = "";
        String currentType = "";
        String nextName = "";
        String nextType = "";

        for (String server : serversList) {
            String[] singleServerList;

            // Lines without a one-character kind followed by "|" get kind "1". For example,
            // "data|de" becomes "1|data|de", while "2|data|de" is kept as it is.
            if (server.length() < 2 || !server.substring(1, 2).equalsIgnoreCase("|")) {
                server = "1|" + server;
            }

            singleServerList = server.split("\\|");

            // A line needs at least kind, data and type; shorter lines are skipped without notice.
            if (singleServerList.length >= 3) {
                String serverData = singleServerList[1];
                String[] connectTypeList = serverData.split(":");
                String connectType;

                // With five or more colon fields, the first field is the connect type, and
                // substring(2) strips it together with its colon, assuming it is one character.
                // For example, "o:r:ip:port:x" gives type "o" and data "r:ip:port:x". Shorter data
                // takes its type from mode when mode is "n" or "t", and "" otherwise.
                if (connectTypeList.length >= 5) {
                    connectType = connectTypeList[0];
                    serverData = serverData.substring(2);
                } else if (mode.equalsIgnoreCase("n")) {
                    connectType = "n";
                } else if (mode.equalsIgnoreCase("t")) {
                    connectType = "t";
                } else {
                    connectType = "";
                }

                // Excluded lines are skipped before their connect type is recorded, so they add
                // nothing to connectTypes either.
                if (excludeEnable) {
                    if (excludeListServer.contains(singleServerList[2])) {
                        continue;
                    }
                }

                if (!connectTypes.contains(connectType)) {
                    // Any non-empty type other than "n" and "t" is added once. The first "n", "t"
                    // or empty type adds both "t" and "n" together. For example, the types o, n, r
                    // give [o, t, n, r].
                    if ((!connectType.isEmpty() && !connectType.equals("n") && !connectType.equals("t")) || connectTypes.contains("t")) {
                        if (!connectType.isEmpty()) {
                            connectTypes.add(connectType);
                        }
                    } else {
                        connectTypes.add("t");
                        connectTypes.add("n");

                    }
                }

                // Only lines whose connect type matches mode, ignoring case, are stored; with an
                // empty mode, lines that have an empty type match.
                if (mode.equalsIgnoreCase(connectType)) {
                    connectTypeList = serverData.split(":");

                    if (connectTypeList.length >= 2) {
                        // Field 1 holds the ip and is decoded, then the fields are joined again
                        // with colons. String.split drops trailing empty fields, so those do not
                        // come back in the rejoined data.
                        connectTypeList[1] = decodeIp(connectTypeList[1]);

                        serverData = "";

                        for (int i = 0; i < connectTypeList.length; i++) {
                            serverData += (i > 0 ? ":" : "") + connectTypeList[i];
                        }
                    }

                    // decode alternate server ip
                    if (connectType.equalsIgnoreCase("r")) {
                        connectTypeList = serverData.split(":");

                        if (connectTypeList.length >= 4) {
                            String alternateIp = connectTypeList[3];

                            if (alternateIp != null && !alternateIp.isEmpty()) {
                                try {
                                    // convert to byte
                                    byte[] alternateIpByte = Base64.decode(alternateIp.getBytes("US-ASCII"), Base64.DEFAULT);

                                    // decode each byte by subtracting a number
                                    for (int i = 0; i < alternateIpByte.length; i++) {
                                        switch (i % 4) {
                                            case 0:
                                                alternateIpByte[i] -= 23;
                                                break;
                                            case 1:
                                                alternateIpByte[i] -= 7;
                                                break;
                                            case 2:
                                                alternateIpByte[i] -= 31;
                                                break;
                                            case 3:
                                                alternateIpByte[i] -= 13;
                                                break;
                                        }

                                        if (alternateIpByte[i] < 0) {
                                            alternateIpByte[i] += 256;
                                        }
                                    }

                                    // convert to string
                                    alternateIp = new String(Base64.decode(alternateIpByte, Base64.DEFAULT));
                                } catch (UnsupportedEncodingException | IllegalArgumentException exp) {
                                }
                            }

                            connectTypeList[3] = alternateIp;
                            serverData = "";

                            for (int i = 0; i < connectTypeList.length; i++) {
                                serverData += (i > 0 ? ":" : "") + connectTypeList[i];
                            }
                        }
                    } else if (connectType.equalsIgnoreCase("o")) {
                        // For connect type "o", the alternate ip comes from the fifth pipe field.
                        // It replaces colon field 3 only when that pipe field is non-empty and the
                        // data has at least four fields.
                        if (singleServerList.length >= 5) {
                            String alternateIp = singleServerList[4];

                            if (!alternateIp.isEmpty()) {
                                connectTypeList = serverData.split(":");

                                if (connectTypeList.length >= 4) {
                                    connectTypeList[3] = alternateIp;
                                    serverData = "";

                                    for (int i = 0; i < connectTypeList.length; i++) {
                                        serverData += (i > 0 ? ":" : "") + connectTypeList[i];
                                    }
                                }
                            }
                        }
                    }

                    currentType = singleServerList[2];

                    // The display name is the string resource named after the type, or the raw
                    // type when no such resource exists.
                    int resourceId = context.getResources().getIdentifier(currentType, "string", context.getPackageName());

                    if (resourceId != 0) {
                        currentName = (String) context.getResources().getText(resourceId);
                    } else {
                        currentName = currentType;
                    }

                    // The first line of a new type flushes the set collected for the previous type
                    // into allServers. Lines of one type must therefore be contiguous: a later
                    // line of an earlier type is added to the set of the type currently being
                    // collected.
                    if (!types.contains(currentType)) {
                        types.add(currentType);

                        if (!nextName.isEmpty()) {
                            names.add(nextName);

                            allServers.put(nextType, new ArrayList<>(set));

                            set.clear();
                        }

                        count = 0;

                        nextName = currentName;
                        nextType = currentType;

                    }

                    // The set drops duplicate lines. The stored form "data|displayName|kind" is
                    // what ServerEntry and filterByGroup read.
                    set.add(serverData + "|" + currentName + "|" + singleServerList[0]);

                    count++;
                }
            }
        }

        // The last type collected is flushed after the loop; count counts the lines since that
        // type started.
        if (count > 0) {

            names.add(currentName);

            allServers.put(currentType, new ArrayList<>(set));
        }

        // getServers only controls onTypesLoaded. onServersLoaded is always sent once the text is
        // parsed, and with no matching line it carries just "sm" and "smart".
        if (getServers) {
            listener.onTypesLoaded(connectTypes.toArray(new String[0]));
        }

        listener.onServersLoaded(types.toArray(new String[types.size()]), names.toArray(new String[names.size()]));
    }
}
