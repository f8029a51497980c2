/*
 * Runs OAuth resource-owner-password authorization through OMMobileSecurityService and keeps the
 * resulting token and user in inherited fields. authorize checks the callback, the single-request
 * guard and the context, validates the configuration once, builds the SDK configuration map,
 * creates the service and hands control to actOnState. actOnState switches on serviceState:
 * PRE_SETUP starts setup, SETUP_DONE authenticates, AUTH_DONE turns the authentication context
 * into an MCSOAuthToken and a User, and EXCEPTION and LOGOUT_DONE report through the stored
 * callback. The offline flag in OAuthConfig decides how the user object is filled; both paths go
 * through loadOfflineCredentials, which starts a PopulateUserDetails fetch when a context and
 * service exist.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.URLUtil;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.network.NetworkHelper;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.OMToken;
import oracle.idm.mobile.callback.OMAuthenticationContextCallback;
import oracle.idm.mobile.configuration.OAuthAuthorizationGrantType;
import oracle.idm.mobile.configuration.OMConnectivityMode;
import oracle.idm.mobile.credentialstore.OMCredential;
import oracle.idm.mobile.credentialstore.OMCredentialStore;
import oracle.idm.mobile.crypto.CryptoScheme;

class ResourceOwnerCredentialsGrantService extends BaseAuthService {
    /**
     * Fixed for every request; the grant type held in OAuthConfig is not consulted by this class.
     */
    private static final OAuthAuthorizationGrantType grantType = OAuthAuthorizationGrantType.RESOURCE_OWNER;
    /**
     * Passed to each new OMMobileSecurityService as its callback.
     */
    private BaseAuthService.MSSCallback mssCallback = new BaseAuthService.MSSCallback();

    /**
     * Never assigned in this class, so every MCSOAuthToken built here receives a null scope set.
     */
    private Set<String> mScopeSet = null;
    /**
     * Does not keep the context alive; if get() returns null, authorize reports Context passed is
     * null through the callback. Until authorize(context, callback) has run, the reference itself
     * is null.
     */
    private WeakReference<Context> mContext = null;
    private View mAuthView = null;
    private OMAuthenticationContextCallbackImpl mAuthContextCallback = new OMAuthenticationContextCallbackImpl();

    public ResourceOwnerCredentialsGrantService(OAuthConfig oAuthConfig) {
        this.oAuthConfig = oAuthConfig;
    }

    /**
     * Throws IllegalArgumentException to the caller of authorize instead of reporting through the
     * callback. Success is cached in isValid, so later authorize calls skip the checks until
     * logout resets it.
     */
    protected void validate() {
        Logger.debug(OAuthConfig.TAG, "ResourceOwnerGrantService.validate()");
        String err = null;

        // Check oauth request
        if (oAuthConfig == null) {
            err = "OAuth Request is null";
        }

        else if (oAuthConfig.getClientId() == null || oAuthConfig.getClientSecret() == null ||
                !URLUtil.isValidUrl(oAuthConfig.getTokenEndPoint())) {
            // Only client id, client secret and a well-formed token endpoint URL are checked here.
            err = "One or more fields are missing or invalid: Please check Client ID, Client Secret, Username, Password and Token End Point";
        }

        if (err != null) {
            throw new IllegalArgumentException(err);
        }

        isValid = true;
    }

    @Override
    public void authorize(AuthorizationCallback callback) {
        authorize(mContext.get(), callback);
    }

    @Override
    public void authorize(Context context, AuthorizationCallback oauthCallback) {
        Logger.debug(OAuthConfig.TAG, "isNetWorkReachable = " + NetworkHelper.getInstance().isNetworkReachable());
        Logger.debug(OAuthConfig.TAG, "isHostReachable =" + NetworkHelper.getInstance().isHostReachable());
        Logger.debug(OAuthConfig.TAG, "ResourceOwnerGrantService.authorize()");

        // Validate input parameters
        if (oauthCallback == null) {
            // A null callback throws, because the later checks report their failures through it.
            Logger.error(OAuthConfig.TAG, " Callback cannot be null for an Async Request");
            throw new IllegalArgumentException(" Callback cannot be null for an Async Request");
        }

        // Don't do this if there is a request being authorized
        if (requestActive) {
            // Allows one request per object: a second authorize or logout while one is pending
            // fails through its own callback and changes no state.
            Logger.error(OAuthConfig.TAG, "A request is already active on this object");
            oauthCallback.onCompletion(new ServiceProxyException("Already an OAuth request is active"));
            return;
        }

        // Context cannot be null
        if (context == null) {
            Logger.error(OAuthConfig.TAG, "Context passed is null");
            oauthCallback.onCompletion(new ServiceProxyException("Context passed is null"));
            return;
        }

        // validate may throw here, before requestActive is set, so a failed validation leaves the
        // object free for another attempt.
        if (!isValid) {
            validate();
        }

        // Save local copy of state
        mContext = new WeakReference<Context>(context);
        // Set before the service is built; only the AUTH_DONE, EXCEPTION and LOGOUT_DONE branches
        // of actOnState clear it.
        requestActive = true;
        mAuthCallback = oauthCallback;

        Map<String, Object> config = getConfigMap();

        try {
            // A new service is created on each authorize call, replacing any earlier mss.
            mss = new OMMobileSecurityService(context, config, mssCallback);
            mss.setAuthenticationContextCallback(mAuthContextCallback);
        } catch (OMMobileSecurityException e) {
            // actOnState then reports the failure through the EXCEPTION branch instead of using a
            // missing or stale mss.
            exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
            serviceState = ServiceState.EXCEPTION;
        }

        // After a failed constructor, serviceState is EXCEPTION and the callback fires at once;
        // otherwise the current state is acted on, e.g. PRE_SETUP calls mss.setup().
        actOnState();
    }

    @Override
    public OMMobileSecurityService.AuthServerType getAuthType() {
        return null;
    }

    @Override
    protected void actOnState() {
        switch (serviceState) {
            case PRE_SETUP:
                Logger.debug(OAuthConfig.TAG, "ResourceOwnerGrantService.actOnState(): PRE_SETUP");
                // Only starts setup; this branch does not change serviceState itself.
                mss.setup();
                break;
            case SETUP_DONE:
                Logger.debug(OAuthConfig.TAG, "ResourceOwnerGrantService.actOnState(): SETUP_DONE");

                try {
                    mss.authenticate();
                    // With offline disabled, saveCredentials fills mUser from the configured
                    // username and password when the store has none; with it enabled, only the
                    // stored credentials are loaded.
                    if (!oAuthConfig.getOfflineAuthEnabled()) {
                        saveCredentials(oAuthConfig);
                    }
                    else {
                        loadOfflineCredentials();
                    }
                } catch (OMMobileSecurityException e) {
                    Logger.error(OAuthConfig.TAG, e.getLocalizedMessage(), e);
                    exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
                    // Switching to EXCEPTION and recursing once reports the failure through the
                    // callback and clears requestActive.
                    serviceState = ServiceState.EXCEPTION;
                    actOnState();
                }
                break;

            case AUTH_DONE:
                Logger.debug(OAuthConfig.TAG, "ResourceOwnerGrantService.actOnState(): AUTH_DONE");


                boolean isAuthenticationModeLocal = false;
                List<OMToken> tokenList = null;

                if (authContext != null) {
                    Logger.info(OAuthConfig.TAG, "authentication mode is:" + authContext.getAuthenticatedMode());

                    // Compares the mode's string form, so only a mode printing exactly OFFLINE
                    // counts as local, and local mode skips building a token.
                    if("OFFLINE".equals(authContext.getAuthenticatedMode().toString())){
                        isAuthenticationModeLocal = true;
                    }else{
                        isAuthenticationModeLocal = false;
                    }

                    tokenList = authContext.getTokens(null);

                    if(tokenList != null){
                        for(OMToken token : tokenList){
                            Logger.debug(OAuthConfig.TAG, "name: "+token.getName());
                        }
                    }

                    if (!oAuthConfig.getOfflineAuthEnabled()) {
                        saveCredentials(oAuthConfig);
                    }else{
                        loadOfflineCredentials();
                    }
                    // Must follow saveCredentials, which copies these values into mUser before
                    // they are cleared from the configuration.
                    oAuthConfig.setPassword(null);
                    oAuthConfig.setUsername(null);
                    authorized = true;

                }

                if(mAuthView != null) {
                    mAuthView.setVisibility(View.GONE);
                }

                // Online mode builds the token; a missing access token switches to EXCEPTION and
                // reports through the callback, otherwise the state becomes TOKEN_RECEIVED with no
                // callback here. In offline mode no token is built and serviceState stays
                // AUTH_DONE.
                if(!isAuthenticationModeLocal) {
                    mcsoAuthToken = new MCSOAuthToken(authContext, mScopeSet);
                    if(mcsoAuthToken.getAccessToken() == null) {
                        exception = new ServiceProxyException("Authentication Successful, but could not get the access token.");
                        serviceState = ServiceState.EXCEPTION;
                        authorized = false;
                        actOnState();
                    } else {
                        serviceState = ServiceState.TOKEN_RECEIVED;
                    }
                }

                requestActive = false;

                username = authContext.getUserName();
                break;

            case EXCEPTION:
                // mAuthCallback is set by authorize or logout before any path reaches this branch.
                Logger.error(OAuthConfig.TAG, "ResourceOwnerGrantService.actOnState(): EXCEPTION", exception);
                mAuthCallback.onCompletion(exception);
                if (mAuthView != null) {
                    mAuthView.setVisibility(View.GONE);
                }
                requestActive = false;
                break;

            case LOGOUT_DONE:
                Logger.debug(OAuthConfig.TAG, "ResourceOwnerGrantService.actOnState(): LOGOUT_DONE");
                authorized = false;
                requestActive = false;
                // A null error signals a successful logout to the caller.
                mAuthCallback.onCompletion(null);
                break;

            default:
                break;
        }

    }

    /**
     * Builds the settings handed to the OMMobileSecurityService constructor; if the endpoint text
     * fails to parse as a URL, that key is left out instead of failing here.
     */
    private Map<String, Object> getConfigMap() {
        Map<String, Object> config = new HashMap<String, Object>();

        config.put("AuthServerType", OMMobileSecurityService.AuthServerType.OAuth20);
        try {
            config.put("OAuthTokenEndpoint", new URL(oAuthConfig.getTokenEndPoint()));
        } catch (Exception e){
            // ignore
        }
        config.put("OAuthAuthorizationGrantType", grantType);
        config.put("ApplicationName", "MCSApp");

        // The offline flag sets both keys together: AUTO connectivity with offline allowed, ONLINE
        // without.
        if (oAuthConfig.getOfflineAuthEnabled()) {
            config.put("OfflineAuthAllowed", true);
            config.put("ConnectivityMode", OMConnectivityMode.AUTO);
        } else {
            config.put("OfflineAuthAllowed", false);
            config.put("ConnectivityMode", OMConnectivityMode.ONLINE);
        }

        config.put("AuthKey","MCSApp");
        config.put("OAuthScope", oAuthConfig.getBaseConfig().getIDCSScopes());
        config.put("MaxLoginAttempts", 1);

        config.put("CryptoScheme", CryptoScheme.AES);

        // Identity domain settings are added only when a domain is configured, and then it is also
        // sent as a header.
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
            Logger.error(OAuthConfig.TAG, "A request is already active on this object");
            callback.onCompletion(new ServiceProxyException("Already an OAuth request is active"));
            return;
        }
        mAuthCallback = callback;
        requestActive = true;

        if (oAuthConfig.getOfflineAuthEnabled()) {
            mss.logout(false);
        } else {
            mss.logout(true);
        }

        // State is cleared right away rather than in LOGOUT_DONE. With oAuthConfig null and
        // isValid false, a later authorize on this object throws from validate with OAuth Request
        // is null.
        mUser = null;
        oAuthConfig = null;
        isValid = false;
        mUserExternal = null;
        authorized = false;
    }

    class OMAuthenticationContextCallbackImpl implements OMAuthenticationContextCallback {

        @Override
        public void onTimeout(OMAuthenticationContext.TimeoutType timeoutType, long timeLeftToTimeout) {
            // Timeouts are only logged; they do not change serviceState or notify the caller.
            Logger.info(OAuthConfig.TAG, "OAuthActivity " + timeoutType.name() + " Timeout ");
        }
    }

    /**
     * Loads the stored offline credentials using OMCredentialStore service of
     * {@link OMMobileSecurityService}.
     */
    public void loadOfflineCredentials() {
        String username;
        String password;
        String[] credentialHints = new String[1];
        // Does nothing without both an authentication context and a service, e.g. before the first
        // authentication.
        if(authContext !=null && mss !=null) {

            String offlineCredentialKey = authContext.getOfflineCredentialKey();
            OMCredentialStore credentialStoreService = mss.getCredentialStoreService();
            OMCredential offLineCredential = credentialStoreService.getCredential(offlineCredentialKey);
            // When no stored credential exists, mUser keeps its earlier value and the fetch below
            // still uses it.
            if (offLineCredential != null) {
                mss.getMobileSecurityConfig();
                username = offLineCredential.getUserName();

                // The single hint asks the context for its stored credential information, and the
                // password is read from that map.
                credentialHints[0] = "credentials";
                Map credentialInfoMap = authContext.getCredentialInformation(credentialHints);
                password = (String) credentialInfoMap.get("javax.xml.ws.security.auth.password");

                mUser = new User(username, password, new HashMap<String, String>());
            }

            // Starts a new user-details fetch on each call against the platform users path under
            // the configured URL, with a token built from authContext. The null backendId is read
            // only in the Basic header branch.
            new PopulateUserDetails(mUser, oAuthConfig.getUrl() + "/mobile/platform/users/~", null, userRegistrationCallback, oAuthConfig.getAuthType(),  new MCSOAuthToken(authContext, mScopeSet));
        }
    }

    /**
     * Delete the credentials using OMCredentialStore service of {@link OMMobileSecurityService}.
     */
    public void deleteOfflineCredentials() {
        if(authContext !=null && mss !=null) {
            String offlineCredentialKey = authContext.getOfflineCredentialKey();
            OMCredentialStore credentialStoreService = mss.getCredentialStoreService();
            OMCredential offLineCredential = credentialStoreService.getCredential(offlineCredentialKey);
            // The store entry is deleted and mUser is cleared only when a stored credential
            // actually exists.
            if (offLineCredential != null) {
                credentialStoreService.deleteCredential(offlineCredentialKey);
                mUser = null;
            }
        }
    }

    /**
     * Loads the credentials via {@link #loadOfflineCredentials()}. If the user object is still
     * incomplete afterwards, it is populated from the username and password of the given
     * configuration.
     * @param bConfig configuration to take the credentials from; may be null
     */
    public void saveCredentials(BaseAuthConfig bConfig) {
        // The fetch started inside loadOfflineCredentials captures mUser as it is at that moment,
        // so it never sees the fallback user built below.
        loadOfflineCredentials();
        // Fall back to the configured credentials when the user object is incomplete
        if(mUser == null || mUser.getUsername() == null || mUser.getPassword() == null) {
            if(bConfig != null) {
                Logger.debug(OAuthConfig.TAG, "offline login is disabled. Populating mUser object from base config values.");
                mUser = new User(bConfig.getUsername(), bConfig.getPassword(), new HashMap<String, String>());
            } else {
                // Nothing is assigned here, so mUser stays null or incomplete.
                Logger.debug(OAuthConfig.TAG,"offline login is enabled. Populated mUser object from offline credentials store.");

            }

        }
    }
}
