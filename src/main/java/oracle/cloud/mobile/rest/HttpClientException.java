package oracle.cloud.mobile.rest;

/**
 * A request that could not be prepared or sent.
 */
public class HttpClientException extends Exception {

    /**
     * @param cause what went wrong
     */
    public HttpClientException(Exception cause) {
        // The cause must not be null; its message becomes this one's.
        super(cause.getMessage(), cause);
    }
}
