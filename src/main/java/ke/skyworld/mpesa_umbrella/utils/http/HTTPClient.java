/*
 * Sends one HTTP request through HttpURLConnection and packs the status, body and outcome into an
 * HTTPResponse. PUT and POST pass through to http, and httpGET repeats the same steps without a
 * request body. The successful flag only means the exchange finished without an exception: a 404
 * or 500 still counts as successful, and callers must check the response code. On an exception the
 * body holds the stack trace text instead. Each call opens and disconnects its own connection, and
 * the class keeps no state.
 */
package ke.skyworld.mpesa_umbrella.utils.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPClient {

    public static HTTPResponse httpPUT(String strURL,
                                       LinkedHashMap<String, String> hmHeaders,
                                       String theParams,
                                       String theRequestBody,
                                       int intConnectionTimeoutSeconds) {
        return http("PUT", strURL, hmHeaders, theParams, theRequestBody, intConnectionTimeoutSeconds);
    }

    /**
     * Same as the five-argument POST, with the timeout fixed at 30 seconds.
     */
    public static HTTPResponse httpPOST(String strURL,
                                        LinkedHashMap<String, String> hmHeaders,
                                        String theParams,
                                        String theRequestBody) {
        return httpPOST(strURL, hmHeaders, theParams, theRequestBody, 30);
    }

    public static HTTPResponse httpPOST(String strURL,
                                        LinkedHashMap<String, String> hmHeaders,
                                        String theParams,
                                        String theRequestBody,
                                        int intConnectionTimeoutSeconds) {
        return http("POST", strURL, hmHeaders, theParams, theRequestBody, intConnectionTimeoutSeconds);
    }

    /**
     * The method name is passed straight to setRequestMethod, so a name HttpURLConnection does not
     * accept throws ProtocolException, and the call returns a failed response.
     */
    public static HTTPResponse http(String httpMethod,
                                    String strURL,
                                    LinkedHashMap<String, String> hmHeaders,
                                    String theParams,
                                    String theRequestBody,
                                    int intConnectionTimeoutSeconds
    ) {
        StringBuilder response = new StringBuilder();
        HttpURLConnection connection = null;
        BufferedReader in = null;
        int responseCode = -1;
        URL url = null;
        OutputStreamWriter writer = null;
        InputStream responseStream = null;
        HTTPResponse httpResponse = new HTTPResponse();

        try {
            if (theParams != null)
                if (!theParams.isEmpty()) {
                    strURL += "?" + theParams;
                }

            url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();

            if (hmHeaders != null) {
                for (Map.Entry<String, String> entry : hmHeaders.entrySet()) {
                    String header = entry.getKey();
                    String value = entry.getValue();
                    connection.setRequestProperty(header, value);
                }
            }

            connection.setRequestMethod(httpMethod);
            // The timeout is in seconds. For example, 30 gives 30000 ms for both connect and read.
            // Zero means wait without limit. A negative value makes setConnectTimeout throw
            // IllegalArgumentException, which the catch block turns into a failed response.
            connection.setConnectTimeout(intConnectionTimeoutSeconds * 1000);
            connection.setReadTimeout(intConnectionTimeoutSeconds * 1000);
            // Headers, method and this flag must all be set before getOutputStream or
            // getResponseCode opens the connection, because after that they can no longer be
            // changed.
            connection.setDoOutput(true);

            // A null or empty body sends nothing. The writer uses the platform default charset, so
            // a body with non-ASCII text may differ in length from a Content-Length worked out
            // another way.
            if (theRequestBody != null)
                if (!theRequestBody.isEmpty()) {
                    writer = new OutputStreamWriter(connection.getOutputStream());
                    writer.write(theRequestBody);
                    writer.flush();
                    writer.close();
                }

            // If no body was written, this call is the one that sends the request. It waits up to
            // the read timeout.
            responseCode = connection.getResponseCode();
            httpResponse.setResponseCode(responseCode);

                // Read normal response or error stream
                InputStream errorStream = connection.getErrorStream();
                // getErrorStream is non-null only for an error status that has a body. For a 2xx
                // status it is null, and the normal stream is read. For an error status with no
                // body, getInputStream throws, and the result lands in the catch block with the
                // response code already recorded.
                responseStream = (errorStream != null) ? errorStream : connection.getInputStream();

                // This is set before the body is read, but a read failure still resets it to false
                // in the catch block.
                httpResponse.setSuccessfulRequest(true);

                if (responseStream != null) {
                    in = new BufferedReader(new InputStreamReader(responseStream));

                    String inputLine;
                    // readLine drops line endings, so a multi-line body comes back joined into one
                    // line. For example, "a\nb" becomes "ab".
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    in.close();
                    responseStream.close();
                }

            //Print To Console
            System.out.println("HTTPClient.http" + httpMethod + "() - Response Code: " + responseCode + " URL: " + strURL);

            httpResponse.setResponseBody(response.toString());
            return httpResponse;

        } catch (Exception e) {
            //Print to Error Console
            System.err.println("HTTPClient.http" + httpMethod + "() - URL: " + strURL + " ERROR: " + e.getMessage());
            e.printStackTrace();

            // The full stack trace is copied into a string so that the caller gets it as the
            // response body.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();
            try {
                sw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            pw.close();
            httpResponse.setSuccessfulRequest(false);
            httpResponse.setResponseBody(sStackTrace);
            return httpResponse;
        } finally {
            // The finally block closes again the streams that were already closed on the normal
            // path. Closing them a second time does nothing, and it frees them when an exception
            // struck midway.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }

            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }

            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }

            // disconnect runs on both the normal and the exception paths, so each request releases
            // its socket.
            if (connection != null)
                connection.disconnect();
            in = null;
            connection = null;
            url = null;
        }
    }

    /**
     * Sends a GET with no headers and a 30-second timeout.
     */
    public static HTTPResponse httpGET(String strURL, String theParams) {
        return httpGET(strURL, null, theParams, 30);
    }

    /**
     * This follows the same steps as http, but it never sets doOutput and writes no body. Its
     * results match http: the success flag and the stack-trace body on failure behave the same
     * way.
     */
    public static HTTPResponse httpGET(String strURL,
                                       LinkedHashMap<String, String> hmHeaders,
                                       String theParams,
                                       int intConnectionTimeoutSeconds) {
        StringBuilder response = new StringBuilder();
        HttpURLConnection connection = null;
        BufferedReader in = null;
        int responseCode = -1;
        URL url = null;
        InputStream responseStream = null;
        HTTPResponse httpResponse = new HTTPResponse();

        try {
            if (theParams != null)
                if (!theParams.isEmpty()) {
                    strURL += "?" + theParams;
                }

            url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();

            if (hmHeaders != null) {
                for (Map.Entry<String, String> entry : hmHeaders.entrySet()) {
                    String header = entry.getKey();
                    String value = entry.getValue();
                    connection.setRequestProperty(header, value);
                }
            }

            // The headers are already set before the method here. Either order works, because both
            // must come before the connection opens.
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(intConnectionTimeoutSeconds * 1000);
            connection.setReadTimeout(intConnectionTimeoutSeconds * 1000);

            // With no body to send, this call opens the connection, sends the GET and reads the
            // status line.
            responseCode = connection.getResponseCode();
            httpResponse.setResponseCode(responseCode);

                // Read normal response or error stream
                InputStream errorStream = connection.getErrorStream();
                // This uses the same stream choice as http: an error status with no body throws
                // here and comes back as a failed response.
                responseStream = (errorStream != null) ? errorStream : connection.getInputStream();

                httpResponse.setSuccessfulRequest(true);

                if (responseStream != null) {
                    in = new BufferedReader(new InputStreamReader(responseStream));

                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    in.close();
                    responseStream.close();
                }

            //Print To Console
            System.out.println("HTTPClient.httpGET() - Response Code: " + responseCode + " URL: " + strURL);

            httpResponse.setResponseBody(response.toString());
            return httpResponse;

        } catch (Exception e) {
            //Print to Error Console
            System.err.println("HTTPClient.httpGET() -  URL: " + strURL + " ERROR: " + e.getMessage());
            e.printStackTrace();

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();
            try {
                sw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            pw.close();
            // The response code set before the failure stays in the response, so a caller can see
            // a status even when the request is marked as failed.
            httpResponse.setSuccessfulRequest(false);
            httpResponse.setResponseBody(sStackTrace);
            return httpResponse;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }
            if (connection != null)
                connection.disconnect();
            in = null;
            connection = null;
            url = null;
        }
    }

}
