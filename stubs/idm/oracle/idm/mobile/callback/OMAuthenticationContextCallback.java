// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile.callback;

import oracle.idm.mobile.auth.OMAuthenticationContext;

/**
 * Told when an {@link OMAuthenticationContext} finds that its session has timed out.
 */
public interface OMAuthenticationContextCallback {

    /**
     * @param timeoutType which timeout was reached
     * @param timeLeftToTimeout milliseconds left before the timeout; 0 once it has passed
     */
    void onTimeout(OMAuthenticationContext.TimeoutType timeoutType, long timeLeftToTimeout);
}
