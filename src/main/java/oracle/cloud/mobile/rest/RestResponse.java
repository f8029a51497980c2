package oracle.cloud.mobile.rest;

import org.json.JSONObject;

/**
 * The response to a REST request: HTTP status and body as a string, as bytes and, when the body
 * is a JSON object, as JSON.
 */
public class RestResponse {

    /**
     * 0 until set.
     */
    private int httpStatus;
    private String responseString;
    /**
     * The array is stored and returned as is, not copied, so changes to it show through.
     */
    private byte[] responseBytes;
    /**
     * Null when the body is not a JSON object.
     */
    private JSONObject jsonResponse;

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(byte[] responseBytes) {
        this.responseBytes = responseBytes;
    }

    /**
     * @return the body as a JSON object, or null when it is not one
     */
    public JSONObject getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
