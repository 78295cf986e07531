/*
 * Runs a local HttpServer on a random port whose /token handler records each Authorization header
 * and either fails or issues numbered tokens, and whose /umbrella handler keeps the last request's
 * headers and body and answers 202. The ordered tests then check three things. First, that
 * MPesaUmbrella refuses to send before credentials are set. Next, that setCredentials fetches a
 * token with Basic auth and that httpRequest carries that token, the credentials and the
 * conversation ID. Last, that a failed token fetch is retried.
 */
package ke.skyworld.mpesa_umbrella;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import ke.skyworld.mpesa_umbrella.utils.http.HTTPResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static ke.skyworld.mpesa_umbrella.LocalServer.readBody;
import static ke.skyworld.mpesa_umbrella.LocalServer.send;
import static org.junit.jupiter.api.Assertions.*;

// MPesaUmbrella's state is static, so the check made before any setCredentials runs first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MPesaUmbrellaTest {
    private static HttpServer server;
    private static String strBaseUrl;
    /**
     * Every Authorization header seen by /token, in arrival order; copy-on-write because the
     * server's handler thread adds while the test thread reads and clears.
     */
    private static final List<String> tokenAuthorizations = new CopyOnWriteArrayList<>();
    /**
     * How many upcoming token requests get a 503; after it reaches 0, getAndDecrement drives it
     * negative, which still means no failure.
     */
    private static final AtomicInteger tokenFailuresLeft = new AtomicInteger();
    /**
     * Numbers issued tokens, so the first successful fetch in the run yields token-1 and the next
     * token-2.
     */
    private static final AtomicInteger tokensIssued = new AtomicInteger();
    /**
     * Volatile because the handler thread writes the last /umbrella request and the test thread
     * reads it afterwards.
     */
    private static volatile Headers umbrellaHeaders;
    private static volatile String strUmbrellaBody;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            tokenAuthorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // With the counter at 1, the first call sees 1 and answers 503, leaving 0; the next
            // sees 0 and issues a token.
            if (tokenFailuresLeft.getAndDecrement() > 0) {
                send(exchange, 503, "{\"error\":\"try later\"}");
            } else {
                send(exchange, 200, "{\"access_token\":\"token-" + tokensIssued.incrementAndGet() + "\",\"expires_in\":\"3599\"}");
            }
        });
        server.createContext("/umbrella", exchange -> {
            umbrellaHeaders = exchange.getRequestHeaders();
            strUmbrellaBody = readBody(exchange);
            send(exchange, 202, "{\"ResponseCode\":\"0\"}");
        });
        server.start();
        strBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    @Order(1)
    void httpRequestBeforeSetCredentialsThrows() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> MPesaUmbrella.httpRequest("{}", "conv-0"));
        // The exact message is checked, so rewording it in MPesaUmbrella breaks this test.
        assertEquals("Function MPesaUmbrella.setCredentials() was not called first!!!", e.getMessage());
    }

    @Test
    @Order(2)
    void setCredentialsThenHttpRequestCarriesTokenAndCredentials() {
        MPesaUmbrella.setCredentials(strBaseUrl + "/token", strBaseUrl + "/umbrella",
                "key", "secret", "umbrella-user", "umbrella-pass");

        String strBasic = "Basic " + Base64.getEncoder().encodeToString("key:secret".getBytes(StandardCharsets.UTF_8));
        // Asserted right after setCredentials returns, so by then exactly one token request has
        // reached /token, carrying Basic auth built from "key:secret".
        assertEquals(Arrays.asList(strBasic), tokenAuthorizations);

        HTTPResponse httpResponse = MPesaUmbrella.httpRequest("{\"Amount\":\"100\"}", "conv-1");

        assertEquals(202, httpResponse.getResponseCode());
        assertEquals("{\"ResponseCode\":\"0\"}", httpResponse.getResponseBody());
        // token-1 because this is the first successful token fetch of the ordered run.
        assertEquals("Bearer token-1", umbrellaHeaders.getFirst("Authorization"));
        assertEquals("umbrella-user", umbrellaHeaders.getFirst("Username"));
        assertEquals("umbrella-pass", umbrellaHeaders.getFirst("Password"));
        assertEquals("conv-1", umbrellaHeaders.getFirst("X-Correlation-ConversationID"));
        assertEquals("application/json", umbrellaHeaders.getFirst("Content-Type"));
        assertEquals("{\"Amount\":\"100\"}", strUmbrellaBody);
    }

    @Test
    @Order(3)
    void tokenFetchRetriesAfterAFailedAnswer() throws Exception {
        // Drops the header from the previous test, so only this test's token requests are counted.
        tokenAuthorizations.clear();
        tokenFailuresLeft.set(1);

        AuthTokenManager.generateToken(strBaseUrl + "/token", "a2V5Om90aGVy");

        // The first answer is 503; the thread waits 3 seconds and asks again.
        for (int i = 0; i < 100 && !"token-2".equals(AuthTokenManager.UMBRELLA_AUTH_ACCESS_TOKEN); i++) {
            Thread.sleep(100);
        }
        // The poll above gives up after 100 waits of 100 ms, about 10 seconds; token-2 is expected
        // because token-1 went to the previous test.
        assertEquals("token-2", AuthTokenManager.UMBRELLA_AUTH_ACCESS_TOKEN);
        // Two identical headers, one for the failed attempt and one for the retry; the Basic value
        // passed in is sent after "Basic " as given.
        assertEquals(Arrays.asList("Basic a2V5Om90aGVy", "Basic a2V5Om90aGVy"), tokenAuthorizations);
    }
}
