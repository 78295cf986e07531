/*
 * A mutable holder for one HTTP result that starts as code -1, not successful and an empty body
 * until the client sets each field. Callers read the code and body separately, and use
 * isSuccessfulRequest to tell an answered request, even a 404, from one that got no answer at all.
 */
package ke.skyworld.mpesa_umbrella.utils.http;

/**
 * What HTTPClient hands back: the status code, whether a status line came back at all, and the
 * body (the server's body, or the stack trace when the request failed).
 */
public class HTTPResponse {
    private int intResponseCode = -1;
    private boolean isSuccessfulRequest = false;
    private String strResponseBody = "";

    public int getResponseCode() {
        return intResponseCode;
    }

    public void setResponseCode(int theResponseCode) {
        intResponseCode = theResponseCode;
    }

    public boolean isSuccessfulRequest() {
        return isSuccessfulRequest;
    }

    public void setSuccessfulRequest(boolean theSuccessfulRequest) {
        isSuccessfulRequest = theSuccessfulRequest;
    }

    public String getResponseBody() {
        return strResponseBody;
    }

    public void setResponseBody(String theResponseBody) {
        strResponseBody = theResponseBody;
    }
}
