/*
 * Drives HTTP Basic login and logout through an OMMobileSecurityService instance (mss) built from
 * a BasicAuthConfig. authorize turns the config into an mss setup map, creates mss with the shared
 * MSSCallback and calls actOnState. actOnState moves on the serviceState it shares with the base
 * class: it runs setup, then authenticate, then on AUTH_DONE records the user and clears the
 * configured username and password. The requestActive flag allows one login or logout at a time
 * and is cleared in the AUTH_DONE, EXCEPTION and LOGOUT_DONE branches. The offline credential
 * methods read mUser and delete entries in the mss credential store keyed by the auth context's
 * offline key.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.configuration.OMConnectivityMode;
import oracle.idm.mobile.credentialstore.OMCredential;
import oracle.idm.mobile.credentialstore.OMCredentialStore;
import oracle.idm.mobile.crypto.CryptoScheme;

/**
 * Basic authentication service implementation for use with OMMobileSecurityService.
 */
class BasicAuthService extends BaseAuthService {

    /**
     * Tag for validate, authorize and the credential helpers; most state logging in actOnState and
     * logout uses literal tags instead.
     */
    private static final String TAG = "ConcreteBasicAuthService";
    /**
     * Created once here and handed to every OMMobileSecurityService built in authorize, so all mss
     * instances report to the same callback.
     */
    private MSSCallback mssCallback;
    /**
     * Header name under which getConfigMap adds the configured backend ID to CustomAuthHeaders.
     */
    private static final String BACKEND_ID = "Oracle-Mobile-Backend-Id";
    private MobileBackend mBackend = null;
    /**
     * Set only by the two-argument authorize and read by the one-argument overload, so that
     * overload needs an earlier call with an explicit Context.
     */
    private WeakReference<Context> mContext = null;
    /**
     * When non-null it is hidden in the EXCEPTION branch of actOnState.
     */
    private View authView = null;


    /**
     * Constructor.
     * @param authConfig BasicAuthConfig configuration class.
     */
    public BasicAuthService(BasicAuthConfig authConfig, MobileBackend backend) {
        mssCallback = new MSSCallback();
        this.mAuthConfig = authConfig;
        this.mBackend = backend;
    }

    /**
     * Validates the configuration during initialization.
     */
    protected void validate() {
        Logger.debug(TAG, ".validate()");
        String errorMsg = null;

        // The only check made is that a config is present; on success isValid is set so later
        // authorize calls skip this method.
        if (mAuthConfig == null) {
            errorMsg = "BasicAuth Request is null";
        }

        // if there was an error put the exception in the ErrorMessage.
        if (errorMsg != null) {
            throw new IllegalArgumentException(errorMsg);
        } else {
            this.isValid = true;
        }
    }

    /**
     * Basic Authentication.
     * @param authorizationCallback Callback method.
     * @throws IllegalArgumentException Thrown if the authentication credentials are invalid.
     */
    @Override
    public void authorize(Context context, AuthorizationCallback authorizationCallback) throws IllegalArgumentException {
        Logger.debug(TAG, ".authorize()");

        // A second authorize while a login or logout is running is refused through the callback,
        // leaving the running request's state untouched.
        if (requestActive) {
            Logger.error(TAG, "A request is already active on this object");
            authorizationCallback.onCompletion(new ServiceProxyException("Already an BasicAuth request is active"));
            return;
        }
        if (!isValid){
            // May throw IllegalArgumentException, which leaves authorize before requestActive is
            // set.
            validate();
        }
        // Remembered so the one-argument authorize can reuse this context.
        this.mContext = new WeakReference<Context>(context);
        // start oracle.idm.mobile sequence
        this.requestActive = true;
        // Kept for the EXCEPTION and LOGOUT_DONE branches of actOnState, which report back through
        // it.
        this.mAuthCallback = authorizationCallback;
        Map<String, Object> authConfigMap = getConfigMap();
        try {
            // A fresh mss is built on every authorize, so any earlier instance and its state are
            // replaced.
            mss = new OMMobileSecurityService(context, authConfigMap, mssCallback);
        } catch (OMMobileSecurityException e) {
            e.printStackTrace();
            // actOnState() then reports the failure through the EXCEPTION branch instead of using
            // a missing or stale mss.
            exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
            // Forcing EXCEPTION makes the actOnState call below report this failure to the
            // callback and clear requestActive.
            serviceState = ServiceState.EXCEPTION;
        }
        // Acts on whatever serviceState now holds; for example PRE_SETUP only calls mss.setup()
        // here, and the later steps run on later calls.
        actOnState();
    }

    @Override
    public void authorize(AuthorizationCallback authorizationCallback) {
        // Reuses the context stored by the last two-argument authorize call.
        authorize(mContext.get(), authorizationCallback);
    }

    /**
     * Basic Authentication does not have a UI.
     * @param activity Credential view controller.
     * @param liveConnect Not used.
     */
    @Override
    public void authorizeSSO(Activity activity, boolean liveConnect) {
    }

    /**
     * Returns the authentication type.
     * @return The authentication type {OMMobileSecurityService.AuthServerType}.
     */
    @Override
    public OMMobileSecurityService.AuthServerType getAuthType() {
        return OMMobileSecurityService.AuthServerType.HTTPBasicAuth;
    }

    /**
     *  This method acts on different states of the OMMobileSecurityService mss like PRE_SETUP, SETUP_DONE, AUTH_DONE, LOGOUT_DONE and EXCEPTION.
     */
    protected void actOnState() {
        switch (serviceState) {
            case PRE_SETUP: {
                Logger.debug("OAuthService",
                        "UnanonymousBasicAuthService.actOnState(): PRE_SETUP");
                // Only starts setup; SETUP_DONE handling runs on a later actOnState call.
                mss.setup();
                break;
            }
            case SETUP_DONE: {
                Logger.debug("OAuthService",
                        "UnanonymousBasicAuthService.actOnState(): SETUP_DONE");
                try {
                    // If authenticate throws, the error is converted and actOnState recurses once
                    // into the EXCEPTION branch so the callback is told.
                    mss.authenticate();
                } catch (OMMobileSecurityException e) {
                    Logger.error("OAuthService", e.getLocalizedMessage(), e);
                    exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()),
                            e.getMessage(), e.getCause());
                    serviceState = ServiceState.EXCEPTION;
                    actOnState();
                }
                break;
            }
            case AUTH_DONE: {
                Logger.debug("OAuthService",
                        "UnanonymousBasicAuthService.actOnState(): AUTH_DONE");
                // Without an auth context nothing is stored and authorized stays unchanged; only
                // requestActive is cleared, and this branch never calls mAuthCallback.
                if (authContext != null) {
                    Logger.debug("OAuthService", "Basic Authentication completed Successfully.");
                    // You need to store the credential information to use offline access.
                    if (getConfig().getOfflineAuthEnabled() != true) {
                        saveCredentials(mAuthConfig);
                    } else {
                        loadOfflineCredentials();
                    }
                    mAuthConfig.setPassword(null);
                    mAuthConfig.setUsername(null);
                    authorized = true;
                }
                requestActive = false;
                break;
            }
            case EXCEPTION: {
                Logger.error("OAuthService",
                        "UnanonymousBasicAuthService.actOnState(): EXCEPTION", exception);
                // The stored exception goes to the caller; for a failed constructor in authorize
                // it carries the parsed mss error code.
                mAuthCallback.onCompletion(exception);
                if (authView != null) {
                    authView.setVisibility(View.GONE);
                }
                requestActive = false;
                break;
            }
            case LOGOUT_DONE: {
                Logger.debug("OAuthService",
                        "UnanonymousBasicAuthService.actOnState(): LOGOUT_DONE");
                // reset auth flag
                authorized = false;
                requestActive = false;
                authContext = null; // This is to ensure the underlying secure store's auth context is reset
                // A null argument signals a successful logout.
                mAuthCallback.onCompletion(null);
                break;
            }
        }
    }

    /**
     * Basic Authentication logout.
     * @param authorizationCallback Callback function.
     */
    public void logout(AuthorizationCallback authorizationCallback) {
        if (authorizationCallback == null) {
            // Logout only completes asynchronously, so a callback is required.
            throw new IllegalArgumentException("Callback cannot be null for an Async Request");
        }

        // No auth context means no completed login, so logout is refused without touching mss.
        if (authContext == null) {
            authorizationCallback.onCompletion(new ServiceProxyException("User is not logged in"));
            return;
        }

        if (requestActive) {
            Logger.error("OAuthService", "A request is already active on this object");
            authorizationCallback.onCompletion(new ServiceProxyException("Already a Basic Auth request is active"));
            return;
        }
        this.mAuthCallback = authorizationCallback;
        requestActive = true;

        // mss.logout receives false when offline auth is enabled and true otherwise.
        if (getConfig().getOfflineAuthEnabled() == true) {
            mss.logout(false);
        } else {
            mss.logout(true);
        }
        // Local user state is dropped at once, before mss reports LOGOUT_DONE.
        mUser = null;
        mUserExternal = null;
        authorized = false;
    }

    /**
     * Sends a GET to the logout URL with the diagnostics and then the authorization headers;
     * because authorization headers are copied last they win on any duplicate key.
     */
    private void doCustomLogout() {
        RestClient rc = new RestClient();

        // set the required HTTP headers
        Map<String, String> diagnosticsHeaders = mBackend.getDiagnostics().getHTTPHeaders();
        Map<String, String> authorizationHeaders = mBackend.getAuthorization().getHTTPHeaders();

        final Map<String, String> headersList = new HashMap<>();

        headersList.put("Content-Type", "Application/JSON");
        for (String key : diagnosticsHeaders.keySet()) {
            headersList.put(key, diagnosticsHeaders.get(key));
        }
        for (String key : authorizationHeaders.keySet()) {
            headersList.put(key, authorizationHeaders.get(key));
        }

        // construct the RestRequest
        RestRequest rr = new RestRequest(getConfig().getLogoutURL(), RestClient.HttpMethod.GET);
        rr.addHeaders(headersList);
        rr.setAsync(true, new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse restResponse, Exception e) {
                Logger.debug("ConcreteBasicAuthService", "onRequest complete");
                if (e != null) {
                    Logger.error("BasicAuthorization", "Authentication logout error: " + e.getMessage());
                    mAuthCallback.onCompletion(new ServiceProxyException(e));
                } else if (restResponse.getHttpStatus() >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    Logger.error("BasicAuthorization", "Logout returned status code: " + restResponse.getHttpStatus());
                    mAuthCallback.onCompletion(new ServiceProxyException("Logout returned status code: " + restResponse.getHttpStatus()));
                } else {
                    Logger.debug("OAuthService",
                            "UnanonymousBasicAuthService: LOGOUT_DONE");
                    // Only the success path resets requestActive, deletes stored offline
                    // credentials and drops the auth context.
                    requestActive = false;
                    deleteOfflineCredentials();
                    authContext = null; // This is to ensure the underlying secure store's auth context is reset
                    mAuthCallback.onCompletion(null);
                }
            }
        });
        rc.executeRequest(rr);
    }

    /**
     * Builds the headers mss sends on logout, skipping null maps and null keys; Content-Type is
     * put first so either header map can replace it.
     */
    private Map<String, String> getLogOutHeaders() {
        Map<String, String> diagnosticsHeaders = mBackend.getDiagnostics().getHTTPHeaders();
        Map<String, String> authorizationHeaders = mBackend.getAuthorization().getHTTPHeaders();
        final Map<String, String> headersList = new HashMap<>();
        headersList.put("Content-Type", "Application/JSON");

        if(diagnosticsHeaders!=null) {
            for (String key : diagnosticsHeaders.keySet()) {
                if (key != null) {

                    headersList.put(key, diagnosticsHeaders.get(key));
                }
            }
        }
        if (authorizationHeaders!=null) {
            for (String key : authorizationHeaders.keySet()) {
                if (key != null) {
                    headersList.put(key, authorizationHeaders.get(key));
                }
            }
        }
        return headersList;
    }

    /**
     * API returns MSS authentication configuration map.
     * @return Mobile security service authentication configuration map.
     */
    private Map<String, Object> getConfigMap() {
        // Setup map for OMMobileSecurityService; the URLs and offline flag come from
        // BasicAuthConfig, the rest are fixed values.
        Map<String, Object> authConfigMap = new HashMap<String, Object>();
        authConfigMap.put("ApplicationName", "MCSApp");
        authConfigMap.put("AuthKey", "MCS");
        authConfigMap.put("AuthServerType", OMMobileSecurityService.AuthServerType.HTTPBasicAuth);
        authConfigMap.put("LoginURL", getConfig().getLoginURL());
        authConfigMap.put("LogoutURL", getConfig().getLogoutURL());
        // A session timeout value of 0 is passed to mss.
        authConfigMap.put("SessionTimeOutValue", 0);
        // Offline auth switches mss to OFFLINE connectivity, allows offline login and sends the
        // authorization header on logout; otherwise mode is ONLINE.
        if (getConfig().getOfflineAuthEnabled() == true) {
            authConfigMap.put("ConnectivityMode", OMConnectivityMode.OFFLINE);
            authConfigMap.put("OfflineAuthAllowed", true);
            authConfigMap.put("SendAuthorizationHeaderInLogout", true);
        }
        else {
            authConfigMap.put("ConnectivityMode", OMConnectivityMode.ONLINE);
        }


        // when logging out of a protected resource set to true if you want to send your credentials (encrypted)
        authConfigMap.put("CryptoScheme", CryptoScheme.AES);
        authConfigMap.put("SendCustomAuthHeadersInLogout", true);

        // Headers are read from the backend each time authorize runs, and the backend ID is put
        // last so it replaces any header of the same name.
        final Map<String, String> headersList = getLogOutHeaders();
        headersList.put(BACKEND_ID, getConfig().getBackendId());
        authConfigMap.put("CustomAuthHeaders", headersList);

        return authConfigMap;
    }

    /**
     * Save credentials.
     * @param basicAuthConfig Configuration class for Auth service.
     */
    public void saveCredentials(final BaseAuthConfig basicAuthConfig) {

        // mUser is rebuilt from the config only if it or its username or password is missing; with
        // a null config an incomplete mUser is passed on as is.
        if (mUser == null || mUser.getUsername() == null || mUser.getPassword() == null) {
            if (basicAuthConfig != null) {
                Logger.debug(TAG, "offline login is disabled. Populating mUser object from base config values.");
                // Reads the username and password still held in the config, which actOnState
                // clears right after this call.
                mUser = new User(basicAuthConfig.getUsername(), basicAuthConfig.getPassword(), new HashMap<String, String>());
            } else {
                Logger.debug(TAG, "offline login is enabled. Populated mUser object from offline credentials store.");
            }
        }

        //Populate the User details
        new PopulateUserDetails(this.mUser, this.mAuthConfig.getUrl() + "/mobile/platform/users/~",
                getConfig().getBackendId(), userRegistrationCallback, getConfig().getAuthType(), null);
    }

    /**
     * If the credentials are missing, populate the user object from the offline credential store.
     */
    public void loadOfflineCredentials() {

        // Needs both a completed auth context and an mss, since the credential key and the store
        // come from them; otherwise nothing happens.
        if ((this.authContext != null) && (mss != null)) {
            String key = this.authContext.getOfflineCredentialKey();
            OMCredentialStore store = mss.getCredentialStoreService();
            OMCredential cred = store.getCredential(key);

            // With no stored credential, mUser keeps its current value but the user details fetch
            // below still runs.
            if (cred != null) {
                mss.getMobileSecurityConfig();
                String username = cred.getUserName();
                Map credInfo = this.authContext.getCredentialInformation(new String[]{"credentials"});
                // The password is read from the auth context's credential information under the
                // JAX-WS password key, not from the stored credential.
                String password = (String) credInfo.get("javax.xml.ws.security.auth.password");

                mUser = new User(username, password, new HashMap<String, String>());
            }

            new PopulateUserDetails(this.mUser, this.mAuthConfig.getUrl() + "/mobile/platform/users/~",
                    getConfig().getBackendId(), userRegistrationCallback, getConfig().getAuthType(), null);
        }
    }

    /**
     * Delete the credentials from the secure store for offline access.
     */
    public void deleteOfflineCredentials() {
        // Clears mUser only when a stored credential was actually found and deleted.
        if ((this.authContext != null) && (mss != null)) {
            String key = this.authContext.getOfflineCredentialKey();
            OMCredentialStore store = mss.getCredentialStoreService();
            OMCredential cred = store.getCredential(key);

            if (cred != null) {
                store.deleteCredential(key);
                this.mUser = null;
            }
        }
    }

    /**
     * If credentials are missing, populate the object from the offline store.
     */
    public boolean isBasicAuthCredentialValid() {
        // Valid means mUser has both username and password; if not, one reload from the offline
        // store is tried before checking again.
        boolean userObjectSet = false;

        if ((mss != null) && (authContext != null)) {
            userObjectSet = (mUser != null) && (mUser.getUsername() != null) && (mUser.getPassword() != null);
            if (!userObjectSet) {
                loadOfflineCredentials();
                userObjectSet = (mUser != null) && (mUser.getUsername() != null) && (mUser.getPassword() != null);
            }
        } else {
            // Without mss or an auth context no login has completed, so the credentials are
            // treated as invalid.
            userObjectSet = false;
        }

        if (userObjectSet) {
            Logger.debug("OAuthService",
                    "Basic Auth Credentials are valid");
        } else {
            Logger.debug("OAuthService",
                    "Basic Auth Credentials are not valid, please re-authenticate");
        }

        return userObjectSet;
    }

    @Override
    public BasicAuthConfig getConfig() {
        // The cast holds because the constructor only accepts a BasicAuthConfig for mAuthConfig.
        return (BasicAuthConfig)mAuthConfig;
    }

}
