/*
 * Exercises HTTPClient's GET, POST and PUT against a local HttpServer on a random port. There,
 * /echo answers with the method, raw query, X-Test header and body joined by "|", and /missing
 * always answers 404 with a JSON body. The checks cover what reaches the server and how error
 * statuses and refused connections come back in HTTPResponse.
 */
package ke.skyworld.mpesa_umbrella.utils.http;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;

import static ke.skyworld.mpesa_umbrella.LocalServer.readBody;
import static ke.skyworld.mpesa_umbrella.LocalServer.send;
import static org.junit.jupiter.api.Assertions.*;

class HTTPClientTest {
    private static HttpServer server;
    private static String strBaseUrl;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with what it received: method, query, the X-Test header and the body.
        server.createContext("/echo", exchange -> {
            String strEcho = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
                    + exchange.getRequestHeaders().getFirst("X-Test") + "|" + readBody(exchange);
            send(exchange, 200, strEcho);
        });
        server.createContext("/missing", exchange -> send(exchange, 404, "{\"error\":\"no such thing\"}"));
        server.start();
        strBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void getSendsParamsAndHeaders() {
        LinkedHashMap<String, String> hmHeaders = new LinkedHashMap<>();
        hmHeaders.put("X-Test", "hello");

        // The third argument arrives at the server as the URL query.
        HTTPResponse httpResponse = HTTPClient.httpGET(strBaseUrl + "/echo", hmHeaders, "a=1&b=2", 5);

        assertTrue(httpResponse.isSuccessfulRequest());
        assertEquals(200, httpResponse.getResponseCode());
        // The last field is empty because a GET carries no body.
        assertEquals("GET|a=1&b=2|hello|", httpResponse.getResponseBody());
        // The two-argument overload sends no query and no headers, so getRawQuery and getFirst
        // both give null, which string concatenation prints as "null".
        assertEquals("GET|null|null|", HTTPClient.httpGET(strBaseUrl + "/echo", null).getResponseBody());
    }

    @Test
    void errorStatusComesBackWithItsBody() {
        HTTPResponse httpGet = HTTPClient.httpGET(strBaseUrl + "/missing", null);
        HTTPResponse httpPost = HTTPClient.httpPOST(strBaseUrl + "/missing", null, null, "{}");

        for (HTTPResponse httpResponse : new HTTPResponse[]{httpGet, httpPost}) {
            // A 404 still counts as a successful request: the flag reports that a status came
            // back, and the error body is returned, not thrown.
            assertTrue(httpResponse.isSuccessfulRequest());
            assertEquals(404, httpResponse.getResponseCode());
            assertEquals("{\"error\":\"no such thing\"}", httpResponse.getResponseBody());
        }
    }

    @Test
    void refusedConnectionComesBackUnsuccessful() throws Exception {
        int intFreePort;
        // Binds and at once releases a port, so that nothing listens there and a connection to it
        // is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            intFreePort = socket.getLocalPort();
        }
        String strUrl = "http://127.0.0.1:" + intFreePort + "/echo";

        HTTPResponse httpGet = HTTPClient.httpGET(strUrl, null);
        HTTPResponse httpPut = HTTPClient.httpPUT(strUrl, null, null, "{}", 5);

        for (HTTPResponse httpResponse : new HTTPResponse[]{httpGet, httpPut}) {
            assertFalse(httpResponse.isSuccessfulRequest());
            // No answer came back, so the body holds the failure's stack trace, which names
            // ConnectException.
            assertTrue(httpResponse.getResponseBody().contains("ConnectException"));
        }
    }

    @Test
    void postAndPutArriveWithMethodAndBody() {
        LinkedHashMap<String, String> hmHeaders = new LinkedHashMap<>();
        hmHeaders.put("X-Test", "sent");

        HTTPResponse httpPost = HTTPClient.httpPOST(strBaseUrl + "/echo", hmHeaders, "q=1", "{\"amount\":10}");
        // For both POST and PUT the third argument is the query and the fourth the body; null here
        // leaves the PUT without query or X-Test header.
        HTTPResponse httpPut = HTTPClient.httpPUT(strBaseUrl + "/echo", null, null, "line one\nline two", 5);

        assertEquals(200, httpPost.getResponseCode());
        assertEquals("POST|q=1|sent|{\"amount\":10}", httpPost.getResponseBody());
        // The body's line terminators are dropped when HTTPClient reads the answer back.
        assertEquals("PUT|null|null|line oneline two", httpPut.getResponseBody());
    }
}
