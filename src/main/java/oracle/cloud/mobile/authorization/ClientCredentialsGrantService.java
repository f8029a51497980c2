/*
 * Gets an anonymous OAuth token with the client credentials grant through OMMobileSecurityService.
 * authorize validates the config once, builds the security service from getConfigMap and calls
 * actOnState. The security service then reports each step to the inherited MSSCallback, which sets
 * serviceState and calls actOnState again, so PRE_SETUP leads to setup, SETUP_DONE to authenticate
 * and AUTH_DONE to the token being kept. requestActive turns away a second sign-in or logout while
 * one is running, and mAuthCallback holds the caller to be told the outcome. authorize(callback)
 * reuses the context from an earlier authorize(context, callback).
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;
import android.webkit.URLUtil;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.configuration.OAuthAuthorizationGrantType;
import oracle.idm.mobile.configuration.OMConnectivityMode;
import oracle.idm.mobile.crypto.CryptoScheme;

/**
 * Anonymous OAuth sign-in with the client credentials grant: the app's client id and secret get
 * a token that carries no user.
 */
class ClientCredentialsGrantService extends BaseAuthService {

    private static final OAuthAuthorizationGrantType grantType = OAuthAuthorizationGrantType.CLIENT_CREDENTIALS;
    /**
     * One callback instance serves every security service this object builds.
     */
    private BaseAuthService.MSSCallback mssCallback = new BaseAuthService.MSSCallback();
    /**
     * Held weakly so that this service does not keep the context alive; it is set by
     * authorize(context, callback).
     */
    private WeakReference<Context> mContext = null;

    public ClientCredentialsGrantService(OAuthConfig oAuthConfig) {
        this.oAuthConfig = oAuthConfig;
    }

    /**
     * Requires client id, client secret and a well-formed token endpoint URL.
     */
    @Override
    protected void validate() {
        Logger.debug(OAuthConfig.TAG, "ClientCredentialsGrantService.validate()");
        if (oAuthConfig == null) {
            throw new IllegalArgumentException("OAuth Request is null");
        }
        // The client id and secret are only checked against null, while the token endpoint must
        // pass URLUtil's URL check.
        if (oAuthConfig.getClientId() == null || oAuthConfig.getClientSecret() == null ||
                !URLUtil.isValidUrl(oAuthConfig.getTokenEndPoint())) {
            throw new IllegalArgumentException("One or more fields are missing or invalid: Please check Client ID, Client Secret and Token End Point");
        }
        // isValid stays true once set, so later authorize calls skip validation.
        isValid = true;
    }

    @Override
    public void authorize(AuthorizationCallback callback) {
        authorize(mContext.get(), callback);
    }

    @Override
    public void authorize(Context context, AuthorizationCallback oauthCallback) {
        Logger.debug(OAuthConfig.TAG, "ClientCredentialsGrantService.authorize()");
        if (oauthCallback == null) {
            throw new IllegalArgumentException(" Callback cannot be null for an Async Request");
        }
        // A second authorize during an active request fails through its own callback, and the
        // first request's callback stays in mAuthCallback.
        if (requestActive) {
            oauthCallback.onCompletion(new ServiceProxyException("Already an OAuth request is active"));
            return;
        }
        if (context == null) {
            oauthCallback.onCompletion(new ServiceProxyException("Context passed is null"));
            return;
        }
        if (!isValid) {
            // A failed validation throws IllegalArgumentException instead of calling back, and
            // because requestActive is not yet set, the service stays free.
            validate();
        }
        mContext = new WeakReference<Context>(context);
        // Marked active before the security service is built, so a constructor failure still ends
        // through the EXCEPTION branch, which clears the flag and reports the error.
        requestActive = true;
        mAuthCallback = oauthCallback;
        try {
            mss = new OMMobileSecurityService(context, getConfigMap(), mssCallback);
        } catch (OMMobileSecurityException e) {
            Logger.error(OAuthConfig.TAG, e.getMessage());
            exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
            serviceState = ServiceState.EXCEPTION;
        }
        // The current serviceState picks the step: PRE_SETUP starts setup, and EXCEPTION reports
        // the constructor failure.
        actOnState();
    }

    @Override
    public OMMobileSecurityService.AuthServerType getAuthType() {
        return OMMobileSecurityService.AuthServerType.OAuth20;
    }

    @Override
    protected void actOnState() {
        switch (serviceState) {
            case PRE_SETUP:
                Logger.debug(OAuthConfig.TAG, "ClientCredentialsGrantService.actOnState(): PRE_SETUP");
                // Setup completes through onSetupCompleted, which moves the state to SETUP_DONE or
                // EXCEPTION and calls back in here.
                mss.setup();
                break;
            case SETUP_DONE:
                Logger.debug(OAuthConfig.TAG, "ClientCredentialsGrantService.actOnState(): SETUP_DONE");
                try {
                    // Completion arrives through onAuthenticationCompleted, which keeps the
                    // context. A failure thrown right here goes to the EXCEPTION branch through
                    // the recursive call.
                    mss.authenticate();
                } catch (OMMobileSecurityException e) {
                    exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
                    serviceState = ServiceState.EXCEPTION;
                    actOnState();
                }
                break;
            case AUTH_DONE:
                Logger.debug(OAuthConfig.TAG, "ClientCredentialsGrantService.actOnState(): AUTH_DONE");
                requestActive = false;
                // There is no user to fetch: the token completes the sign-in.
                mcsoAuthToken = new MCSOAuthToken(authContext, null);
                // With null scopes the first token of any scope is used. If the context holds no
                // token, the sign-in counts as failed even though authentication succeeded.
                if (mcsoAuthToken.getAccessToken() == null) {
                    exception = new ServiceProxyException("Authentication Successful, but could not get the access token.");
                    serviceState = ServiceState.EXCEPTION;
                    actOnState();
                } else {
                    // TOKEN_RECEIVED has no case of its own, so a later actOnState call in this
                    // state does nothing.
                    serviceState = ServiceState.TOKEN_RECEIVED;
                    authorized = true;
                    mAuthCallback.onCompletion(null);
                }
                break;
            case EXCEPTION:
                Logger.error(OAuthConfig.TAG, "ClientCredentialsGrantService.actOnState(): EXCEPTION", exception);
                requestActive = false;
                // Every failure path ends here, clearing requestActive so that a new request can
                // start.
                mAuthCallback.onCompletion(exception);
                break;
            case LOGOUT_DONE:
                Logger.debug(OAuthConfig.TAG, "ClientCredentialsGrantService.actOnState(): LOGOUT_DONE");
                // Reached through onLogoutCompleted after the logout's security service call has
                // finished.
                authorized = false;
                requestActive = false;
                mAuthCallback.onCompletion(null);
                break;
            default:
                break;
        }
    }

    /**
     * The keys are the configuration names that the security service reads.
     */
    private Map<String, Object> getConfigMap() {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("AuthServerType", OMMobileSecurityService.AuthServerType.OAuth20);
        try {
            config.put("OAuthTokenEndpoint", new URL(oAuthConfig.getTokenEndPoint()));
        } catch (Exception e) {
            // validate() has checked the URL
        }
        config.put("OAuthAuthorizationGrantType", grantType);
        config.put("ApplicationName", "MCSApp");
        // Online only, with no offline authentication and a single login attempt.
        config.put("OfflineAuthAllowed", false);
        config.put("ConnectivityMode", OMConnectivityMode.ONLINE);
        config.put("AuthKey", "MCSApp");
        config.put("OAuthScope", oAuthConfig.getBaseConfig().getIDCSScopes());
        config.put("MaxLoginAttempts", 1);
        config.put("CryptoScheme", CryptoScheme.AES);
        // The identity domain is added only when configured, and it is then sent in a header.
        if (oAuthConfig.getIdentityDomain() != null) {
            config.put("identityDomain", oAuthConfig.getIdentityDomain());
            config.put("IdentityDomainNameInHeader", true);
        }
        config.put("OAuthClientID", oAuthConfig.getClientId());
        config.put("OAuthClientSecret", oAuthConfig.getClientSecret());
        return config;
    }

    @Override
    public void authorizeSSO(Activity activity, boolean clearCookies) {
    }

    @Override
    public void logout(AuthorizationCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null for an Async Request");
        }
        if (requestActive) {
            callback.onCompletion(new ServiceProxyException("Already an OAuth request is active"));
            return;
        }
        // The request stays active until onLogoutCompleted leads to LOGOUT_DONE, while authorized
        // is cleared as soon as the logout is started.
        mAuthCallback = callback;
        requestActive = true;
        mss.logout(true);
        authorized = false;
    }
}
