/*
 * Two static helpers shared by the test servers' handlers: one drains a request body into a UTF-8
 * string, and the other writes a fixed-length UTF-8 reply and closes the stream, which finishes
 * the exchange.
 */
package ke.skyworld.mpesa_umbrella;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Reads and answers requests for the HTTP servers that the tests start on 127.0.0.1. */
public class LocalServer {

    public static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at end of stream, so an empty body gives
            // an empty string.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    public static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count, not the character count, so non-ASCII text gets a correct
        // Content-Length; an empty text passes 0, which HttpServer treats as a chunked reply.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
