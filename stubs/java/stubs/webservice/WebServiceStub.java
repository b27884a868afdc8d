/*
 * Stand-in for the app's web service, which is not part of this project (every ApiRequestTask
 * talks to it). An HTTP server on this machine that reads what ApiRequestTask posts (form fields
 * and the `data` JSON: Base64 twice, then reversed) and computes its answers from the data files in
 * stubs/webservice/. State (free-account devices, connections, login codes, every request) is kept
 * in memory only. Openvn.b (stubs/native/libopenvn.c) points the app at it.
 */
package stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebServiceStub {
    /** Folder of the data files; relative to the working directory (the project root). */
    public static String dataDir = "stubs/webservice";
    /** The file served for any GET of a name ending in .apk (download_url). */
    public static String apkFile = "target/resources.apk";
    static final String HOME = "127.0.0.1";
    static final int FREE_DAYS = 1;

    public final String host;
    public final int port;
    public final String baseUrl;
    /** Values of the Settings answer; a test may change them before the app asks. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Every request received: form fields, the decoded data fields and "path". */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    final Map<String, long[]> users = new ConcurrentHashMap<>(); // name -> {expiry, multi_login, onlines}
    final Map<String, String> passwords = new ConcurrentHashMap<>();
    final Map<String, String> freeDevices = new HashMap<>(); // device_id -> username
    final Set<String> disabledDevices = new HashSet<>();
    final List<String[]> connections = new ArrayList<>(); // {id, username, server}
    final Map<String, String> loginCodes = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextConnection = 1;
    HttpServer server;

    /** Starts on the host and port of the URL in system property dalnelia.webservice or
     *  environment variable DALNELIA_WEBSERVICE (the one Openvn.b returns), else 127.0.0.1:80. */
    public static WebServiceStub start() throws IOException {
        String url = System.getProperty("dalnelia.webservice", System.getenv("DALNELIA_WEBSERVICE"));
        URI uri = URI.create(url == null || url.isEmpty() ? "http://" + HOME + "/" : url);
        return start(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
    }

    public static WebServiceStub start(String host, int port) throws IOException {
        WebServiceStub stub = new WebServiceStub(host, port);
        stub.server = HttpServer.create(new InetSocketAddress(host, port), 0);
        stub.server.setExecutor(Executors.newCachedThreadPool());
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    WebServiceStub(String host, int port) throws IOException {
        this.host = host;
        this.port = port;
        baseUrl = "http://" + host + (port == 80 ? "" : ":" + port) + "/";
        Properties p = new Properties();
        p.load(new InputStreamReader(new ByteArrayInputStream(Files.readAllBytes(new File(dataDir, "settings.properties").toPath())), StandardCharsets.UTF_8));
        for (String key : p.stringPropertyNames())
            settings.put(key, p.getProperty(key).replace("http://" + HOME + "/", baseUrl));
        settings.put("servers", lines("servers.txt").replace(encodeIp(HOME), encodeIp(host)).replace(HOME, host));
        settings.put("services", lines("services.txt"));
        settings.put("openvpn_config", Base64.getEncoder().encodeToString(lines("openvpn.conf").replace(HOME, host).getBytes(StandardCharsets.UTF_8)));
        long now = System.currentTimeMillis() / 1000;
        for (String line : lines("users.txt").split("\n")) {
            String[] f = line.trim().split("\\s+");
            long expiry = f[2].matches("[+-]\\d+") ? now + Long.parseLong(f[2]) * 86400
                    : LocalDate.parse(f[2]).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            passwords.put(f[0], f[1]);
            users.put(f[0], new long[]{expiry, Long.parseLong(f[3]), Long.parseLong(f[4])});
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received with this action. */
    public List<Map<String, String>> received(String action) {
        return requests.stream().filter(r -> action.equals(r.get("action"))).collect(Collectors.toList());
    }

    /** A data file without its comment and blank lines. */
    static String lines(String name) throws IOException {
        return Files.readAllLines(new File(dataDir, name).toPath()).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).collect(Collectors.joining("\n"));
    }

    /** The server list's address encoding, the reverse of ServerManager.decodeIp. */
    static String encodeIp(String ip) {
        String[] o = ip.split("\\.");
        int[] shift = {31, 13, 7, 17};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 4; i++)
            out.append(i > 0 ? "." : "").append((Integer.parseInt(o[i]) + shift[i]) % 256);
        return out.toString();
    }

    static String jalali(LocalDate d) {
        int[] monthDays = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy = d.getYear(), gy2 = d.getMonthValue() > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + d.getDayOfMonth() + monthDays[d.getMonthValue() - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = 1 + (days < 186 ? days % 31 : (days - 186) % 30);
        return String.format("%04d/%02d/%02d", jy, jm, jd);
    }

    static String ok(String action, JSONObject data) throws Exception {
        return new JSONObject().put("action", action).put("format", "json").put("data", data.toString()).toString();
    }

    static String error(int code, String message) throws Exception {
        return new JSONObject().put("error", code).put("message", message).toString();
    }

    void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        byte[] body;
        int status = 200;
        try {
            if (x.getRequestMethod().equals("POST")) {
                Map<String, String> p = parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                p.put("path", path);
                requests.add(p);
                String answer;
                synchronized (this) {
                    answer = answer(p);
                }
                if (!answer.startsWith("{"))
                    type = "text/plain; charset=utf-8";
                body = answer.getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".apk")) {
                type = "application/vnd.android.package-archive";
                body = Files.readAllBytes(new File(apkFile).toPath());
            } else {
                Map<String, String> q = parse(x.getRequestURI().getRawQuery());
                String user = loginCodes.get(q.getOrDefault("code", ""));
                type = "text/html; charset=utf-8";
                body = ("<html><body>Web-service stand-in: " + (user != null ? "signed in as " + user : path)
                        + "</body></html>").getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            type = "text/plain";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    /** Form fields, and the fields of `data` (reversed, then Base64-decoded twice). */
    static Map<String, String> parse(String form) throws Exception {
        Map<String, String> p = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        if (p.containsKey("data")) {
            Base64.Decoder mime = Base64.getMimeDecoder();
            String reversed = new StringBuilder(p.get("data")).reverse().toString();
            JSONObject json = new JSONObject(new String(mime.decode(mime.decode(reversed)), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                p.putIfAbsent(key, String.valueOf(json.get(key)));
            }
        }
        return p;
    }

    String answer(Map<String, String> p) throws Exception {
        String action = p.getOrDefault("action", ""), name = p.getOrDefault("username", "");
        String device = p.getOrDefault("device_id", "");
        long now = System.currentTimeMillis() / 1000;
        long[] user = users.get(name);
        boolean known = user != null && passwords.get(name).equals(p.get("password"));
        switch (action) {
            case "Settings": {
                JSONObject data = new JSONObject(settings);
                try {
                    device = new JSONObject(new String(Base64.getMimeDecoder().decode(p.get("client_info")), StandardCharsets.UTF_8)).optString("device_id");
                } catch (Exception e) {
                    device = "";
                }
                data.put("client_id", device.isEmpty() ? "" : Integer.toHexString(device.hashCode()));
                if (disabledDevices.contains(device))
                    data.put("show_gift", "false");
                return ok(action, data);
            }
            case "getUserInfo": {
                if (!known)
                    return ok(action, new JSONObject().put("isValid", false));
                long left = Math.max(0, user[0] - now);
                long onlines = user[2] + connections.stream().filter(c -> c[1].equals(name)).count();
                LocalDateTime expiry = LocalDateTime.ofInstant(Instant.ofEpochSecond(user[0]), ZoneId.systemDefault());
                JSONObject info = new JSONObject().put("expired", left == 0).put("multi_login", user[1]).put("onlines", onlines)
                        .put("exp_date", new JSONObject().put("unixtime", user[0]).put("gregorian", expiry.toString().replace('T', ' '))
                                .put("jalali", jalali(expiry.toLocalDate())))
                        .put("to_exp", new JSONObject().put("time", left).put("day", left / 86400).put("hour", left % 86400 / 3600)
                                .put("min", left % 3600 / 60).put("sec", left % 60));
                return ok(action, new JSONObject().put("isValid", true).put("info", info));
            }
            case "GetServersLoad": {
                JSONArray info = new JSONArray();
                Set<String> seen = new HashSet<>();
                for (String line : settings.getOrDefault("servers", "").split("\n")) {
                    String[] f = (line.length() > 1 && line.charAt(1) == '|' ? line.substring(2) : line).split("\\|")[0].split(":");
                    if (f.length == 4 && seen.add(f[1]))
                        info.put(new JSONObject().put("ip", f[1]).put("load", 1 + connections.stream()
                                .filter(c -> c[2].matches("[0-9.]+") && encodeIp(c[2]).equals(f[1])).count()));
                }
                return ok(action, new JSONObject().put("isValid", true).put("info", info));
            }
            case "FreeAccount": {
                if (device.isEmpty())
                    return error(1, "device_id is missing");
                if (freeDevices.containsKey(device) || disabledDevices.contains(device))
                    return error(2, "this device has already had a free account");
                String username = "free" + (1001 + freeDevices.size()), password = String.valueOf(100000 + random.nextInt(900000));
                passwords.put(username, password);
                users.put(username, new long[]{now + FREE_DAYS * 86400L, 1, 0});
                freeDevices.put(device, username);
                return ok(action, new JSONObject().put("username", username).put("password", password));
            }
            case "DisableAccount": {
                disabledDevices.add(device);
                long[] free = users.get(freeDevices.getOrDefault(device, ""));
                if (free != null)
                    free[0] = Math.min(free[0], now);
                return ok(action, new JSONObject());
            }
            case "Connect": {
                int id = nextConnection++;
                connections.add(new String[]{String.valueOf(id), name, p.getOrDefault("server", "")});
                return ok(action, new JSONObject().put("connection_id", id));
            }
            case "kickUser":
                connections.removeIf(c -> c[1].equals(name));
                return ok(action, new JSONObject());
            case "Feedback":
                // a support message (one with a comment) needs an address to answer it
                if (!p.getOrDefault("comment", "").isEmpty() && !p.getOrDefault("email", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return error(3, "invalid email address");
            case "Ping":
                return ok(action, new JSONObject());
            case "Login": {
                if (!known)
                    return error(1, "invalid username or password");
                String code = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                loginCodes.put(code, name);
                return code;
            }
            default:
                return error(404, "unknown action: " + action);
        }
    }
}
