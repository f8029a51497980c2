package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.network.NetworkHelper;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.utils.ModuleList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides token exchange authorization details to mobile backend.
 * <p/>
 * It delegates token exchange, token storage and logout to the token exchange service.
 * <p/>
 */
public class TokenExchangeAuthorization implements AuthorizationAgent {

    private static final String TAG = TokenExchangeAuthorization.class.getSimpleName();

    private TokenExchangeConfig tokenExchangeConfig;

    private TokenExchangeService service;

    private MobileBackend mobileBackend;

    /**
     * Kept for parity with the SSO agent; getCurrentUser here returns without waiting.
     */
    private final Object lock = new Object();

    private RestClient mClient;

    /**
     * Set by the storeToken overload and kept for later calls, so a following call without the
     * flag reuses the last value.
     */
    private boolean mStoreToken = false;

    public TokenExchangeAuthorization(final MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
        this.tokenExchangeConfig = new TokenExchangeConfig(mobileBackend.getConfig());
        this.service = new TokenExchangeService(tokenExchangeConfig, mobileBackend);
    }

    /**
     * Username/password authorization, not supported with token exchange.
     *
     * @param context  android activity
     * @param username
     * @param password
     * @param callback
     */
    @Override
    public void authenticate(final Context context, final String username, final String password, final AuthorizationCallback callback) {
        String errorMsg = "This method cannot be called with TokenAuth Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null)
            callback.onCompletion(new ServiceProxyException(errorMsg));
    } // End of authenticate

    /**
     * Anonymous Authorization, not supported with token exchange.
     *
     * @param context  android activity
     * @param callback
     */
    @Override
    public void authenticateAnonymous(final Context context, final AuthorizationCallback callback) {
        String errorMsg = "This method cannot be called with TokenAuth Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null)
            callback.onCompletion(new ServiceProxyException(errorMsg));
    } // End if authenticateAnonymous

    /**
     * Token Exchange
     *
     * @param context
     * @param token
     * @param callback
     */
    @Override
    public void authenticateUsingTokenExchange(Context context, String token, AuthorizationCallback callback) {

        // Null callback throws because every other failure is reported through it.
        if (callback == null)
            throw new IllegalArgumentException("Callback can not be null for an Async call.");

        // A null context or token is reported through the callback and the service is not called.
        if (context == null) {
            callback.onCompletion(new ServiceProxyException("Context is null."));
            return;
        }
        if (token == null) {
            callback.onCompletion(new ServiceProxyException("Token to be exchanged is null."));
            return;
        }
        service.authenticateUsingTokenExchange(context, token, callback, mStoreToken);
    } // End of authenticateUsingTokenExchange

    @Override
    public void authenticateUsingTokenExchange(Context context, String token, boolean storeToken, AuthorizationCallback callback) {
        // Stored in a field before delegating, so the choice also applies to later calls of the
        // three-argument overload.
        mStoreToken = storeToken;
        authenticateUsingTokenExchange(context, token, callback);
    }

    /**
     * SSO login is rejected here; the callback, when present, receives the error.
     */
    private void authenticateSSO(final Activity context, final boolean clearCookies, final AuthorizationCallback callback) {
        String errorMsg = "This method cannot go with TokenAuth Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null)
            callback.onCompletion(new ServiceProxyException(errorMsg));
    }

    private ServiceProxyException authenticateSSO(final Activity context, final boolean clearCookies) {
        String errorMsg = "This method cannot go with TokenAuth Authorization";
        Logger.error(TAG, errorMsg);
        // Returns the error rather than null, so callers of the synchronous form always see a
        // failure.
        return new ServiceProxyException(errorMsg);
    }

    /**
     * Logout without context, not supported with token exchange.
     */
    @Override
    public void logout(final AuthorizationCallback callback) {
        // Logout needs a context with this agent; use the two-argument logout.
        String errorMsg = "This method cannot be called with TokenAuth Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null)
            callback.onCompletion(new ServiceProxyException(errorMsg));
    } // End of logout

    /**
     * Logout token exchange authorization asynchronously with Callback
     *
     * @param context
     */
    @Override
    public void logout(final Context context, final AuthorizationCallback callback) {
        // The service uses the context for logout, which can affect a stored token.
        service.logout(context, callback);
    } // End of logout

    /**
     * Checks whether the current token is valid.
     *
     * @param autoRefresh
     */
    @Override
    public boolean validateToken(final boolean autoRefresh) {
        // autoRefresh is ignored; a missing token counts as invalid.
        return service.getToken() == null ? false : service.getToken().isValid();
    } // End of validateToken

    /**
     * Refresh Token asynchronously.
     *
     * @param callback
     */
    @Override
    public void refreshTokenAsync(final RefreshTokenCallback callback) {
        service.refreshToken(callback);
    } // End of refreshToken

    /**
     * Refresh Token.
     * Developer initiated API .
     *
     * @param callback
     */

    @Override
    public void refreshToken(RefreshTokenCallback callback) {
        service.refreshToken(callback);
    }


    /**
     * @return http headers
     */
    @Override
    public Map<String, String> getHTTPHeaders() {
        Map<String, String> map = new HashMap<String, String>();
        SSOAuthToken token = service.getToken();
        // An empty map means no token yet; the tracking header is left out as well.
        if (token == null) {
            Logger.error(TAG, "Authorization module is not yet initialized");
            return map;
        }
        map.put("Authorization", token.getAuthHeaderValue());
        map.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(TokenExchangeAuthorization.class.getSimpleName()));
        return map;
    }


    /**
     * Always returns null, no user is available with token exchange.
     *
     * @return null
     */
    @Override
    public User getCurrentUser() {
        // User not available for TokenAuth
        return null;
    }


    /**
     * Returns whether the app is authorized on the cloud
     *
     * @return boolean value
     */
    @Override
    public boolean isAuthorized() {
        // A missing service is reported as authorized.
        return service == null ? true : service.isAuthorized();
    }

    /**
     * Asynchronous API to fetch the details of the currently logged in user
     *
     * @param callback
     * @see User
     */

    @Override
    public void fetchCurrentUser(final UserRegistrationCallback callback) {

        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }
        if (!NetworkHelper.getInstance().isNetworkReachable()) {
            Logger.debug(TAG, "User is offline");
            callback.onComplete(new ServiceProxyException("User is offline"), null);
            return;
        }
        // Assigns the shared field, so a concurrent fetch may replace the client in between.
        mClient = new RestClient();
        Map<String, String> header = getHTTPHeaders();
        // Replaces this class's tracking header with the user details module name.
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        // Uses the base config URL, while custom code requests use tokenExchangeConfig.getUrl().
        RestRequest request = new RestRequest(getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.GET);
        request.addHeaders(header);
        request.setAsync(true, getRestCallback(callback));
        request.setConnectionTimeout(tokenExchangeConfig.getConnectionTimeout());
        request.setSocketTimeout(tokenExchangeConfig.getSocketTimeOut());
        mClient.executeRequest(request);
    }

    private String getUrl() {
        return tokenExchangeConfig.getBaseConfig().getUrl();
    }

    private RestClientCallback getRestCallback(final UserRegistrationCallback callback) {

        RestClientCallback restCallback = new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse response, Exception e) {
                // Reads response before checking e, so a null response would fail here.
                Logger.debug(TAG, response.getResponseString());
                if (e == null) {
                    callback.onComplete(null, User.jsonToObject(response.getResponseString()));
                } else {
                    if (User.isJSONCompatible(response.getResponseString())) {
                        try {
                            JSONObject json = new JSONObject(response.getResponseString());
                            Logger.error(TAG, "HTTP Response code: " + response.getHttpStatus());
                            Logger.error(TAG, json.toString());
                            // Logs the "o:ecid" value from the error body; a missing key is caught
                            // and logged.
                            Logger.error(TAG, "ECID: " + json.getString("o:ecid"));

                        } catch (JSONException ex) {
                            Logger.error(TAG, ex.getMessage());
                        }
                    }
                    // A user parsed from the error body is passed along with the exception.
                    callback.onComplete(new ServiceProxyException(e), User.jsonToObject(response.getResponseString()));
                }
            }
        };
        return restCallback;
    }

    @Override
    public void setAuthType(AuthType type) {
        this.tokenExchangeConfig.setAuthType(type.toString());
    }


    /**
     * Specifies the connection timeout to be used for network connections invoked using this ServiceProxy instance.
     *
     * @param timeout timeout duration
     */
    @Override
    public void setNetworkConnectionTimeout(int timeout) {
        tokenExchangeConfig.setConnectionTimeout(timeout);
    }


    /**
     * Specifies the socket timeout to be used for network connections invoked using this ServiceProxy instance.
     *
     * @param timeout timeout duration
     */
    public void setNetworkSocketTimeout(int timeout) {
        tokenExchangeConfig.setSocketTimeOut(timeout);
    }


    @Override
    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack,
                                            JSONObject data, String functionName, RestClient.HttpMethod httpMethod) {

        // Passes -1 for both timeouts so the configured values are used; each request runs on its
        // own client, so concurrent calls do not share one.
        RestRequest request = getRestRequestObject(functionName, data, httpMethod, -1, -1);
        request.setAsync(true, genericCustomCodeClientCallBack);
        new RestClient().executeRequest(request);

    }

    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack,
                                            JSONObject data, String functionName, RestClient.HttpMethod httpMethod, int connectionTimeout, int socketTimeout) {

        RestRequest request = getRestRequestObject(functionName, data, httpMethod, connectionTimeout, socketTimeout);
        request.setAsync(true, genericCustomCodeClientCallBack);
        new RestClient().executeRequest(request);

    }

    private RestRequest getRestRequestObject(String functionName, JSONObject data, RestClient.HttpMethod httpMethod,
                                             int connectionTimeout, int socketTimeout) {

        Map<String, String> header = getHTTPHeaders();
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(GenericCustomCodeClientCallBack.class.getSimpleName()));
        StringBuffer uri = new StringBuffer();
        uri.append(tokenExchangeConfig.getUrl() + "/mobile/custom/");
        uri.append(functionName);
        RestRequest request = new RestRequest(uri.toString(), httpMethod);
        request.addHeaders(header);
        // GET requests never carry a body; other methods carry one only when data has keys.
        if (!httpMethod.name().equals(RestClient.HttpMethod.GET.name())) {
            if (data != null && data.length() > 0)
                request.setRequestBody(data.toString());
        }

        // The configured timeouts apply only when both are -1; otherwise both given values are
        // used as they are.
        if (socketTimeout == -1 && connectionTimeout == -1) {

            request.setConnectionTimeout(tokenExchangeConfig.getConnectionTimeout());
            request.setSocketTimeout(tokenExchangeConfig.getSocketTimeOut());
        } else {
            request.setConnectionTimeout(connectionTimeout);
            request.setSocketTimeout(socketTimeout);
        }

        return request;
    }

    /**
     * Returns the list of all the test users
     *
     * @return List
     */
    @Override
    public List getTestUsers() {
        return tokenExchangeConfig.getTestUserList();
    }


    /**
     * Returns the list of all the test user passwords
     *
     * @return List
     */
    @Override
    public List getTestUserPasswords() {
        return tokenExchangeConfig.getTestUserPasswordList();
    }

    private void updateUser(final UserRegistrationCallback callback,
                            Map<String, Object> map) {
        // User updates are rejected with this agent; the callback gets the error and no user.
        String errorMsg = "This method cannot go with TokenAuth Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null)
            callback.onComplete(new ServiceProxyException(errorMsg), null);
    }

    /**
     * Returns the authorization details like access token
     *
     * @return String
     */
    @Override
    public String getAccessToken() {
        // Returns the raw token from the service, unlike the SSO agent, which returns the full
        // header value.
        if (service != null && service.getToken() != null)
            return service.getToken().getToken();
        return null;
    }

    @Override
    public boolean loadSSOTokenExchange(Context context) {
        // Loading and clearing the stored token are left entirely to the service.
        return service.loadSSOTokenExchange(context);
    }

    @Override
    public boolean clearSSOTokenExchange(Context context) {
        return service.clearSSOTokenExchange(context);
    }
} // End of TokenExchangeAuthorization
