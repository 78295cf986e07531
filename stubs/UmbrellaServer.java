/*
 * Stand-in for the Umbrella gateway and its token endpoint, so that the library can be tried on
 * this machine. It is not the real service: it checks what it receives and answers from it.
 *
 *   java -cp "target/dependency/*" stubs/UmbrellaServer.java [port] [consumerKey] [consumerSecret] [username] [password]
 *   defaults: 8089 consumer-key consumer-secret umbrella-user umbrella-pass
 *
 * GET  /token     Basic base64("{consumerKey}:{consumerSecret}") gets a fresh random access_token.
 * POST /umbrella  Bearer <an issued token>, Username, Password and a JSON object body get a 200
 *                 answer that carries the X-Correlation-ConversationID and the body it received.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UmbrellaServer {
    private static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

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
            } else if (!isJsonObject(strBody)) {
                answer(exchange, 400, "{\"error\":\"the body is not a JSON object\"}");
            } else {
                answer(exchange, 200, "{\"ConversationID\":" + GSON.toJson(headers.getFirst("X-Correlation-ConversationID"))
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

    // Strict Gson reading: one JSON object and nothing after it.
    private static boolean isJsonObject(String strBody) {
        try {
            JsonReader reader = new JsonReader(new StringReader(strBody));
            reader.setStrictness(Strictness.STRICT);
            return GSON.getAdapter(JsonElement.class).read(reader).isJsonObject() && reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
