package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Receives the outcome of a token or session refresh.
 */
public interface RefreshTokenCallback {

    /**
     * @param isValid whether the token or session is valid now
     * @param exception why it is not, else null
     */
    void onComplete(boolean isValid, ServiceProxyException exception);
}
