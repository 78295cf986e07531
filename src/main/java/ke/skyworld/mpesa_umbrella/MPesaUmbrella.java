package ke.skyworld.mpesa_umbrella;

import java.util.LinkedHashMap;

import ke.skyworld.mpesa_umbrella.utils.http.HTTPClient;
import ke.skyworld.mpesa_umbrella.utils.http.HTTPResponse;
import ke.skyworld.mpesa_umbrella.utils.security.HashUtils;

/**
 * All state is static and shared. A second setCredentials call overwrites the URL and credentials
 * and starts another token thread.
 */
public class MPesaUmbrella {

    private static String strUmbrellaUrl = "";
    private static String strUsername = "";
    private static String strPassword = "";
    private static boolean wasSetCredentialsCalled = false;

    /**
     * This should be the first function that one calls on the implementing class.
     *
     * @param theAuthorizationTokenUrl
     * @param theUmbrellaURL
     * @param theConsumerKey
     * @param theConsumerSecret
     * @param theUsername
     * @param thePassword
     */
    public static void setCredentials(String theAuthorizationTokenUrl,
                                      String theUmbrellaURL,
                                      String theConsumerKey,
                                      String theConsumerSecret,
                                      String theUsername,
                                      String thePassword
    ) {
        // httpRequest checks this flag and that a token has arrived.
        wasSetCredentialsCalled = true;
        strUmbrellaUrl = theUmbrellaURL;
        strUsername = theUsername;
        strPassword = thePassword;

        //Encoded Base64 String Needs this format: {ConsumerKey}:{ConsumerSecret}
        String strBasicAuth = HashUtils.base64Encode(theConsumerKey + ":" + theConsumerSecret);

        AuthTokenManager.generateToken(theAuthorizationTokenUrl, strBasicAuth);

        System.out.println();
        // This counts 3, 2, 1, 0, so it sleeps four times, about four seconds. That gives the
        // token thread a head start, but nothing confirms the token was fetched, so an early
        // httpRequest may throw because no token has arrived yet.
        for (int intWaitTime = 3; intWaitTime >= 0; intWaitTime--) {
            System.out.print("Umbrella INIT - Waiting for " + intWaitTime + " Seconds\r");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so setCredentials never returns normally
                // once it has been interrupted.
                throw new RuntimeException(e);
            }
        }
        System.out.println();
    }

    public static HTTPResponse httpRequest(String theRequestBody, String theXCorrelationConversationID) {
        if (!wasSetCredentialsCalled)
            throw new RuntimeException("Function MPesaUmbrella.setCredentials() was not called first!!!");
        if (AuthTokenManager.UMBRELLA_AUTH_ACCESS_TOKEN == null || AuthTokenManager.UMBRELLA_AUTH_ACCESS_TOKEN.isEmpty())
            throw new RuntimeException("No Umbrella access token has been fetched yet!!!");

        LinkedHashMap<String, String> hmHeaders = new LinkedHashMap<>();
        // The token is read at call time, so each request picks up the latest refresh.
        hmHeaders.put("Authorization", "Bearer " + AuthTokenManager.UMBRELLA_AUTH_ACCESS_TOKEN);
        //Umbrella Credentials
        hmHeaders.put("Username", strUsername);
        hmHeaders.put("Password", strPassword);

        //Content-Type, Content-Length, Accept-Encoding, Content-Language, User-Agent, X-Correlation-ConversationID
        //X-Correlation-ConversationID
        hmHeaders.put("X-Correlation-ConversationID", theXCorrelationConversationID);

        //Content-Type
        hmHeaders.put("Content-Type", "application/json");

        hmHeaders.put("Accept-Encoding", "application/json");

        //User-Agent
        hmHeaders.put("User-Agent", "Acme-Navision-CBS");

        //Content-Language
        hmHeaders.put("Content-Language", "EN");

        //Content-Length
        hmHeaders.put("Content-Length", String.valueOf(theRequestBody.getBytes().length));

        // Content-Length uses the platform default charset. That is the same charset HTTPClient's
        // OutputStreamWriter uses, so the declared length matches the bytes sent.
        return HTTPClient.httpPOST(strUmbrellaUrl, hmHeaders, null, theRequestBody, 30);
    }

}
