/*
 * Prepares HTTP traffic for an authenticating proxy, using a Basic token made from the credentials
 * string. rewriteForProxy turns an origin-form request into absolute form using its Host header
 * and inserts a Proxy-Authorization header after the request line. It leaves the result in
 * rawRequest and returns whether anything changed. buildConnectRequest produces a CONNECT request
 * carrying the same token.
 */
package app.vpn.core;

import android.util.Base64;

import common.text.StringBuilderFactory;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyAuthHeader {
    public String rawRequest;
    public char[] authToken;

    public ProxyAuthHeader(String credentials) {
        // NO_WRAP: a header value holds no line break; each header adds its own CRLF.
        authToken = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP).toCharArray();
    }

    public boolean rewriteForProxy(String http) {
        rawRequest = http;
        boolean modified = false;
        // The Host line must follow a CRLF, and the dot stops before the CR, so group 1 holds only
        // the header value.
        Matcher hostMatcher = Pattern.compile("\r\nhost: (.+)", Pattern.CASE_INSENSITIVE).matcher(rawRequest);
        String rewritten = null;
        if (hostMatcher.find()) {
            String destinationAddress = hostMatcher.group(1);
            rewritten = Pattern
                    .compile("((?:GET|HEAD|PUT|POST|DELETE|TRACE|PATCH)) /", Pattern.CASE_INSENSITIVE)
                    .matcher(rawRequest)
                    .replaceFirst("$1 http://" + destinationAddress + "/");
        }
        if (rewritten != null) {
            rawRequest = rewritten;
            modified = true;
        }
        rewritten = null;
        String request = rawRequest;
        Matcher headerMatcher = Pattern
                .compile("^(GET|HEAD|PUT|POST|DELETE|TRACE|PATCH) .*\r\n", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE)
                .matcher(request);
        // The header goes just after the first line that begins with a method name, so it precedes
        // the Host and other headers.
        if (headerMatcher.find()) {
            String header = StringBuilderFactory.create("Proxy-Authorization: Basic ").append(authToken).append("\r\n").toString();
            String beginLine = request.substring(0, headerMatcher.end());
            String restContent = request.substring(headerMatcher.end());
            rewritten = beginLine + header + restContent;
        }
        if (rewritten != null) {
            rawRequest = rewritten;
            modified = true;
        }
        return modified;
    }
    public String buildConnectRequest(String address, int port) {
        String protocol = "HTTP/1.0";
        String method = "CONNECT";
        // Locale.US keeps the port digits ASCII; for example ("h", 443) yields "CONNECT h:443
        // HTTP/1.0", then the header and a blank line that ends the request.
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "%s %s:%d %s", method, address, port, protocol));
        return sb
                .append("\r\n")
                .append("Proxy-Authorization: Basic ")
                .append(this.authToken)
                .append("\r\n\r\n")
                .toString();
    }



}
