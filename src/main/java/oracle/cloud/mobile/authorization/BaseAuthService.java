package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.callback.OMMobileSecurityServiceCallback;
import oracle.idm.mobile.credentialstore.OMCredential;

/**
 * Base of the authorization services that sign a user in through OMMobileSecurityService. The
 * security service reports each step to {@link MSSCallback}, which moves serviceState on and lets
 * the subclass act on the new state in {@link #actOnState()}.
 */
abstract class BaseAuthService {

    private static final String TAG = BaseAuthService.class.getSimpleName();

    /**
     * A subclass sets one of the two configs; getConfig prefers mAuthConfig when both are set.
     */
    protected BaseAuthConfig mAuthConfig;
    protected OAuthConfig oAuthConfig;
    protected OMMobileSecurityService mss;
    /**
     * A new service starts in PRE_SETUP, so its first actOnState runs the security service's
     * setup.
     */
    protected ServiceState serviceState = ServiceState.PRE_SETUP;
    /**
     * True from the start of a sign-in or sign-out until its callback, so that requests do not
     * overlap.
     */
    protected boolean requestActive = false;
    protected boolean isValid = false;
    protected boolean authorized = false;
    protected AuthorizationCallback mAuthCallback;
    protected ServiceProxyException exception;
    protected OMAuthenticationContext authContext;
    /** The signed-in user as known locally, with the password. */
    protected User mUser;
    /** The signed-in user as the server returned it. */
    protected User mUserExternal;
    protected MCSOAuthToken mcsoAuthToken;
    protected String username;

    /**
     * Where a user sign-in completes: once the user's details have been fetched, they are kept
     * and the sign-in's callback is told.
     */
    protected UserRegistrationCallback userRegistrationCallback = new UserRegistrationCallback() {
        @Override
        public void onComplete(ServiceProxyException exception, User user) {
            // Set even when the fetch failed, in which case it may be null.
            mUserExternal = user;
            if (mAuthCallback != null) {
                mAuthCallback.onCompletion(exception);
            }
        }
    };

    public abstract void authorize(Context context, AuthorizationCallback authorizationCallback);

    public abstract void authorize(AuthorizationCallback authorizationCallback);

    public abstract void authorizeSSO(Activity activity, boolean clearCookies);

    public abstract OMMobileSecurityService.AuthServerType getAuthType();

    protected abstract void actOnState();

    protected abstract void validate();

    public abstract void logout(AuthorizationCallback authorizationCallback);

    /**
     * @return the configuration the service signs in with
     */
    public BaseAuthConfig getConfig() {
        return mAuthConfig != null ? mAuthConfig : oAuthConfig;
    }

    public OMAuthenticationContext getAuthContext() {
        return authContext;
    }

    public MCSOAuthToken getMCSOauthToken() {
        return mcsoAuthToken;
    }

    public String getUsername() {
        return username;
    }

    public void setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState;
    }

    /**
     * The security service's callback: answers its credential request from the configuration and
     * turns each reported step into the next service state.
     */
    class MSSCallback implements OMMobileSecurityServiceCallback {

        @Override
        public void onSetupCompleted(OMMobileSecurityService mss, OMMobileSecurityException e) {
            Logger.debug(TAG, "setup completed");
            next(e == null ? ServiceState.SETUP_DONE : ServiceState.EXCEPTION, e);
        }

        @Override
        public OMCredential onCredentialsRequired(OMMobileSecurityService mss) {
            BaseAuthConfig config = getConfig();
            // Read when the security service asks, so the username and password must be set before
            // authorize.
            return new OMCredential(config.getUsername(), config.getPassword());
        }

        @Override
        public void onAuthenticationCompleted(OMMobileSecurityService mss,
                OMAuthenticationContext context, OMMobileSecurityException e) {
            Logger.debug(TAG, "authentication completed");
            if (e == null) {
                // Kept only on success; a failed attempt leaves the earlier context in place.
                authContext = context;
            }
            next(e == null ? ServiceState.AUTH_DONE : ServiceState.EXCEPTION, e);
        }

        @Override
        public void onLogoutCompleted(OMMobileSecurityService mss, OMMobileSecurityException e) {
            Logger.debug(TAG, "logout completed");
            next(e == null ? ServiceState.LOGOUT_DONE : ServiceState.EXCEPTION, e);
        }

        private void next(ServiceState state, OMMobileSecurityException e) {
            // The exception is stored before the state changes, so that the EXCEPTION branch of
            // actOnState has something to report.
            if (e != null) {
                Logger.error(TAG, e.getMessage());
                exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
            }
            // actOnState switches on serviceState, so the state must be set first.
            serviceState = state;
            actOnState();
        }
    }
}
