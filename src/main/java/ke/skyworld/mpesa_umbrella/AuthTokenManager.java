package ke.skyworld.mpesa_umbrella;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

import ke.skyworld.mpesa_umbrella.utils.beans.FlexicoreHashMap;
import ke.skyworld.mpesa_umbrella.utils.http.HTTPClient;
import ke.skyworld.mpesa_umbrella.utils.http.HTTPResponse;

/**
 * Holds the bearer token that MPesaUmbrella.httpRequest reads on every call. It stays empty until
 * the first token response with HTTP 200 is handled.
 */
public class AuthTokenManager {
    //This value should not be manually set
    public static volatile String UMBRELLA_AUTH_ACCESS_TOKEN = "";

    /**
     *      Automates generating of the access token.
     *
     *
     *      NOTE* Every time this function is called, it will start a thread that will continually Fetch and Re-fetch the Umbrella Auth Access Token
     *            It only stops fetching the Umbrella Access Token when the thread/app is terminated.
     *
     * @param strAuthorizationUrl
     * @param theEncodedBasicAuthenticationString The web-server expects Basic Authorization Header that's Base64Encoded with the format: {ConsumerKey}:{ConsumerSecret}
     */
    public static void generateToken(String strAuthorizationUrl, String theEncodedBasicAuthenticationString) {
        LinkedHashMap<String, String> hmHeaders = new LinkedHashMap<String, String>();
        hmHeaders.put("Authorization", "Basic " + theEncodedBasicAuthenticationString);

        // The loop has no exit. Any exception (bad JSON, missing field, negative sleep) is printed
        // and the next fetch starts after the same 3-second pause.
        new Thread(() -> {
            while (true) {
                try {
                    System.out.println(AuthTokenManager.class +
                            "generateToken() - " +
                            "Generating Access Token ...");

                    HTTPResponse httpResponse = HTTPClient.httpGET(strAuthorizationUrl, hmHeaders, null, 30);

                    // isSuccessfulRequest is false only when HTTPClient caught an exception. Any
                    // status from the server counts as successful, so the 200 check below is what
                    // tells a token apart from an error body.
                    if (httpResponse.isSuccessfulRequest()) {
                        if (httpResponse.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                            FlexicoreHashMap responseMap = new Gson().fromJson(httpResponse.getResponseBody(), FlexicoreHashMap.class);
                            String strAccessToken = responseMap.getStringValue("access_token");
                            String strExpiresIn = responseMap.getStringValue("expires_in");

                            System.out.println("AuthTokenManager.generateToken() - RESPONSE CODE: " + httpResponse.getResponseCode());

                            // The token is published before expires_in is parsed. A malformed
                            // expires_in still leaves the new token in use, but throws and
                            // triggers a refetch 3 seconds later.
                            UMBRELLA_AUTH_ACCESS_TOKEN = strAccessToken;

                            //Convert the Expires_In To Integer Seconds
                            int intExpiresIn = Integer.parseInt(strExpiresIn);
                            // For example, expires_in 3599 gives a sleep of 3299 seconds. A value
                            // below 300 makes the sleep negative, Thread.sleep throws, and the
                            // fetch is retried after 3 seconds.
                            int intSleepTime = intExpiresIn - 300; //Sleep 5minutes Before auth token expires

                            // The 1000L keeps the millisecond product in long arithmetic.
                            Thread.sleep(intSleepTime * 1000L);
                        } else {
                            String strOutput = "Request to Fetch Access Token Failed.\n";
                            strOutput += "RESPONSE CODE : " + httpResponse.getResponseCode() + "\n";
                            strOutput += "RESPONSE BODY : " + httpResponse.getResponseBody() + "\n";
                            strOutput += "URL           : " + strAuthorizationUrl + "\n";
                            strOutput += "Waiting for 3 seconds before Re-trying again.\n";
                            //Print to STD_ERR
                            System.err.println("AuthTokenManager.generateToken() - " + strOutput);

                            //WAIT FOR 3 Seconds Before ReTrying Again
                            Thread.sleep(3000);
                        }
                    } else {
                        String strOutput = "FATAL ERROR: Request to Fetch Access Token Failed.\n";
                        strOutput += "URL           : " + strAuthorizationUrl + "\n";
                        strOutput += "Waiting for 3 seconds before Re-trying again.\n";
                        //Print to STD_ERR
                        System.err.println("AuthTokenManager.generateToken() - " + strOutput);

                        //WAIT FOR 3 Seconds Before ReTrying Again
                        Thread.sleep(3000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    //WAIT FOR 3 Seconds Before ReTrying Again
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }).start();
    }
}
