package oracle.cloud.mobile.utils;

/**
 * The error of a failed request to the mobile backend.
 */
public class McsError {

    private final Exception exception;

    /**
     * @param exception the exception of the failed request
     */
    public McsError(Exception exception) {
        this.exception = exception;
    }

    /**
     * @return the message of the failed request's exception
     */
    public String getMessage() {
        return exception.getMessage();
    }
}
