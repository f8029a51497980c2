package oracle.cloud.mobile.exception;

/**
 * The error that the library reports, thrown or handed to a callback.
 */
public class ServiceProxyException extends Exception {

    /**
     * Stays 0 for the message-only and exception-only constructors.
     */
    private int errorCode;

    /**
     * @param message what went wrong
     */
    public ServiceProxyException(String message) {
        super(message);
    }

    /**
     * @param exception the exception that caused this one; its message becomes this message
     */
    public ServiceProxyException(Exception exception) {
        // A null exception gives a null message and no cause.
        super(exception == null ? null : exception.getMessage(), exception);
    }

    /**
     * @param errorCode the error code, such as the HTTP status that the server answered
     * @param message what went wrong
     * @param cause the cause, may be null
     */
    public ServiceProxyException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * @return the error code given at construction, 0 when none was given
     */
    public int getErrorCode() {
        return errorCode;
    }
}
