/*
 * Stand-in for the Umbrella gateway and its token endpoint, so that the library can be tried on
 * this machine. It is not the real service: it checks what it receives and answers from it.
 *
 *   java stubs/UmbrellaServer.java [port] [consumerKey] [consumerSecret] [username] [password]
 *   defaults: 8089 consumer-key consumer-secret umbrella-user umbrella-pass
 *
 * GET  /token     Basic base64("{consumerKey}:{consumerSecret}") gets a fresh random access_token.
 * POST /umbrella  Bearer <an issued token>, Username, Password and a JSON object body get a 200
 *                 answer that carries the X-Correlation-ConversationID and the body it received.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UmbrellaServer {
    private static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();
    private static final Pattern LITERAL = Pattern.compile("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

    public static void main(String[] args) throws IOException {
        int intPort = Integer.parseInt(arg(args, 0, "8089"));
        String strKey = arg(args, 1, "consumer-key");
        String strSecret = arg(args, 2, "consumer-secret");
        String strUsername = arg(args, 3, "umbrella-user");
        String strPassword = arg(args, 4, "umbrella-pass");
        String strBasic = "Basic " + Base64.getEncoder().encodeToString((strKey + ":" + strSecret).getBytes(StandardCharsets.UTF_8));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", intPort), 0);
        server.createContext("/token", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"use GET\"}");
            } else if (!strBasic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"error\":\"invalid consumer key or secret\"}");
            } else {
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                String strToken = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                issuedTokens.add(strToken);
                answer(exchange, 200, "{\"access_token\":\"" + strToken + "\",\"expires_in\":\"3599\"}");
            }
        });
        server.createContext("/umbrella", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            String strAuthorization = String.valueOf(headers.getFirst("Authorization"));
            String strBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"use POST\"}");
            } else if (!strAuthorization.startsWith("Bearer ") || !issuedTokens.contains(strAuthorization.substring(7))
                    || !strUsername.equals(headers.getFirst("Username")) || !strPassword.equals(headers.getFirst("Password"))) {
                answer(exchange, 401, "{\"error\":\"invalid access token, username or password\"}");
            } else if (!strBody.startsWith("{") || jsonEnd(strBody, 0) != strBody.length()) {
                answer(exchange, 400, "{\"error\":\"the body is not a JSON object\"}");
            } else {
                answer(exchange, 200, "{\"ConversationID\":" + quote(headers.getFirst("X-Correlation-ConversationID"))
                        + ",\"Request\":" + strBody + "}");
            }
        });
        server.start();
        System.out.println("UmbrellaServer on http://127.0.0.1:" + intPort + " (token: /token, service: /umbrella)");
    }

    private static String arg(String[] args, int index, String strDefault) {
        return args.length > index ? args[index] : strDefault;
    }

    private static void answer(HttpExchange exchange, int intCode, String strBody) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + intCode);
        byte[] bytes = strBody.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(intCode, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String strValue) {
        if (strValue == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : strValue.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // Reads one JSON value of s from index i; returns the index after it, or -1 when it is not JSON.
    private static int jsonEnd(String s, int i) {
        i = skipSpace(s, i);
        if (i >= s.length()) return -1;
        char c = s.charAt(i);
        if (c == '"') {
            for (i++; i < s.length(); i++) {
                if (s.charAt(i) == '\\') i++;
                else if (s.charAt(i) == '"') return i + 1;
            }
            return -1;
        }
        if (c != '{' && c != '[') {
            Matcher m = LITERAL.matcher(s).region(i, s.length());
            return m.lookingAt() ? m.end() : -1;
        }
        char close = c == '{' ? '}' : ']';
        i = skipSpace(s, i + 1);
        if (i < s.length() && s.charAt(i) == close) return i + 1;
        while (true) {
            if (c == '{') {
                i = skipSpace(s, i);
                if (i >= s.length() || s.charAt(i) != '"' || (i = jsonEnd(s, i)) < 0) return -1;
                i = skipSpace(s, i);
                if (i >= s.length() || s.charAt(i++) != ':') return -1;
            }
            if ((i = jsonEnd(s, i)) < 0) return -1;
            i = skipSpace(s, i);
            if (i >= s.length()) return -1;
            if (s.charAt(i) == close) return i + 1;
            if (s.charAt(i++) != ',') return -1;
        }
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }
}
