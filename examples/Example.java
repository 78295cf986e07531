/*
 * Sends two requests through MPesaUmbrella, by default to the stand-in stubs/UmbrellaServer.java
 * started with its defaults.
 *
 *   java -cp "target/classes:target/dependency/*" examples/Example.java [baseUrl]
 */
import ke.skyworld.mpesa_umbrella.MPesaUmbrella;
import ke.skyworld.mpesa_umbrella.utils.http.HTTPResponse;

public class Example {
    public static void main(String[] args) {
        String strBaseUrl = args.length > 0 ? args[0] : "http://127.0.0.1:8089";

        MPesaUmbrella.setCredentials(strBaseUrl + "/token", strBaseUrl + "/umbrella",
                "consumer-key", "consumer-secret", "umbrella-user", "umbrella-pass");

        for (String strConversationID : new String[]{"conversation-1", "conversation-2"}) {
            HTTPResponse httpResponse = MPesaUmbrella.httpRequest(
                    "{\"Amount\":\"100\",\"PhoneNumber\":\"254700000000\"}", strConversationID);
            System.out.println(strConversationID + ": " + httpResponse.getResponseCode() + " " + httpResponse.getResponseBody());
        }

        // The token thread never ends by itself.
        System.exit(0);
    }
}
