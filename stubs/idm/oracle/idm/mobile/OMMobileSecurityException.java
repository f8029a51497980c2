// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile;

/**
 * A failure reported by {@link OMMobileSecurityService}. The error code is always a decimal
 * integer as a string: an HTTP status, "0" when the server could not be reached, or "-1" for a
 * local problem such as a bad configuration.
 */
public class OMMobileSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    /**
     * @param errorCode the error code, a decimal integer as a string
     * @param message what failed
     */
    public OMMobileSecurityException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * @param errorCode the error code, a decimal integer as a string
     * @param message what failed
     * @param cause the underlying failure
     */
    public OMMobileSecurityException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * @return the error code, parseable by {@link Integer#parseInt(String)}
     */
    public String getErrorCode() {
        return errorCode;
    }
}
