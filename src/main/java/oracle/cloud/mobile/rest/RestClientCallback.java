package oracle.cloud.mobile.rest;

/**
 * Receives the result of an asynchronous REST request.
 */
public interface RestClientCallback {

    /**
     * @param response the response; status and body are kept when the status is not 2xx
     * @param exception null on success, else what went wrong
     */
    void requestCompleted(RestResponse response, Exception exception);
}
