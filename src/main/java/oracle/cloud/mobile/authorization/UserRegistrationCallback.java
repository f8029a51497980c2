package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Receives a user fetched from, registered with or updated on the mobile backend.
 */
public interface UserRegistrationCallback {

    /**
     * @param exception null on success, else what went wrong
     * @param user the user, or null when none could be read
     */
    void onComplete(ServiceProxyException exception, User user);
}
