package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Receives the outcome of a sign-in or sign-out.
 */
public interface AuthorizationCallback {

    /**
     * @param exception null on success, else what went wrong
     */
    void onCompletion(ServiceProxyException exception);
}
