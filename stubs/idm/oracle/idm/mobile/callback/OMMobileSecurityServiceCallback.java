// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile.callback;

import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.credentialstore.OMCredential;

/**
 * Receives the steps of an {@link OMMobileSecurityService}: setup, the credential request,
 * sign-in and logout.
 */
public interface OMMobileSecurityServiceCallback {

    /**
     * Called synchronously from {@link OMMobileSecurityService#setup()}.
     *
     * @param mss the service
     * @param exception null on success, else what is wrong with the configuration
     */
    void onSetupCompleted(OMMobileSecurityService mss, OMMobileSecurityException exception);

    /**
     * Called synchronously from {@link OMMobileSecurityService#authenticate()} for flows that sign
     * a user in with a username and password.
     *
     * @param mss the service
     * @return the user's username and password
     */
    OMCredential onCredentialsRequired(OMMobileSecurityService mss);

    /**
     * Called on the main thread once a sign-in has finished.
     *
     * @param mss the service
     * @param context the signed-in context, or null on failure
     * @param exception null on success, else why the sign-in failed
     */
    void onAuthenticationCompleted(OMMobileSecurityService mss, OMAuthenticationContext context,
            OMMobileSecurityException exception);

    /**
     * Called on the main thread once a logout has finished.
     *
     * @param mss the service
     * @param exception null on success
     */
    void onLogoutCompleted(OMMobileSecurityService mss, OMMobileSecurityException exception);
}
