package oracle.cloud.mobile.customcode;

import org.json.JSONObject;

/**
 * Receives the response of a custom code request.
 */
public interface GenericCustomCodeClientCallBack {

    /**
     * @param response HTTP status and headers, null when the request could not be sent
     * @param data the body as a JSON object, or null when it is not one
     * @param exception null on success, else what went wrong
     */
    void requestCompleted(CustomHttpResponse response, JSONObject data, Exception exception);
}
