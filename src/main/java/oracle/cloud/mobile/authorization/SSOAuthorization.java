/*
 * Implements the authorization agent for single sign-on by handing login, logout, token checks and
 * refresh to an SSO auth service built from the backend's configuration, and by turning that
 * service's token into request headers. Those headers feed the user-fetch, user-update and
 * custom-code requests, which are built against the configured URL with configured or caller-given
 * timeouts and sent asynchronously. Username/password login and token exchange are refused with a
 * logged error, while anonymous login is passed to a new OAuthAuthorization. getCurrentUser turns
 * the asynchronous user fetch into a blocking call by waiting on a private lock.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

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
 * This class provides single sign-on authorization details to mobile backend.
 *
 * It delegates token handling, login and logout to the SSO auth service.
 *
 */
public class SSOAuthorization implements AuthorizationAgent {

    private static final String TAG = SSOAuthorization.class.getSimpleName();

    /**
     * Read from the backend configuration; supplies the base URL, timeouts and test users, and the
     * setters below change it in place.
     */
    private SSOConfig ssoConfig;

    /**
     * Owns the token; every header, validity and authorization check in this class reads it
     * through this service.
     */
    private SSOAuthService service;

    private MobileBackend mobileBackend;

    /**
     * Monitor that getCurrentUser waits on and that its fetch callback notifies.
     */
    private final Object lock = new Object();


    public SSOAuthorization(final MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
        // The config must be built before the service, which is constructed from it.
        this.ssoConfig = new SSOConfig(mobileBackend.getConfig());
        this.service = new SSOAuthService(ssoConfig, mobileBackend);
    }

    /**
     * Username/password authorization, not supported with SSO.
     *
     * @param context  android activity
     * @param username
     * @param password
     * @param callback
     */

    @Override
    public void authenticate(final Context context, final String username, final String password,
            final AuthorizationCallback callback) {
        // Always fails: the error is logged and, only if a callback is given, passed to it as an
        // exception.
        String errorMsg = "This method cannot be called with SSO Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null)
            callback.onCompletion(new ServiceProxyException(errorMsg));
    } // End of authenticate

    /**
     * Token Exchange, not supported with SSO.
     *
     * @param context android-context
     * @param token token to be exchanged
     * @param callback callback function
     */
    @Override
    public void authenticateUsingTokenExchange(Context context, String token, AuthorizationCallback callback) {
        String errorMsg = "This method cannot go with SSO Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null)
            callback.onCompletion(new ServiceProxyException(errorMsg));
    } // End if Token Exchange

    /**
     * Passes the activity and cookie flag straight to the service, which reports the outcome on
     * the callback.
     */
    private void authenticateSSO(final Activity context , final boolean clearCookies , final AuthorizationCallback callback){
        Logger.debug(TAG, ".authorize() asynchronously");
        service.authorizeSSO(context,clearCookies ,callback) ;
    }

    /**
     * Blocking variant; returns whatever exception the service's synchronous call returns.
     */
    private ServiceProxyException authenticateSSO(final Activity context  , final boolean clearCookies) {
        Logger.debug(TAG, ".authorize() synchronously");
        return service.authorizeSSO(context,clearCookies) ;
    }

    /**
     * Anonymous Authorization
     *
     * @param context  android activity
     * @param callback callback function
     */
    @Override
    public void authenticateAnonymous(final Context context, final AuthorizationCallback callback) {
        Logger.debug(TAG, ".authorize() anonymously");
        // A new OAuthAuthorization is made from the same backend on each call, so anonymous login
        // runs the OAuth flow and none of its state is kept in this object.
        OAuthAuthorization oAuthAuthorization = new OAuthAuthorization(mobileBackend);
        oAuthAuthorization.authenticateAnonymous(context, callback);
    } // End if authenticateAnonymous

    /**
     * Logout SSO authorization asynchronously
     *
     *
     */
    @Override
    public void logout(final AuthorizationCallback callback) {
        // The service reports completion through the callback.
        service.logout(callback);
    } // End of logout

    /**
     * Checks whether the current token is valid.
     *
     * @param autoRefresh
     */
    @Override
    public boolean validateToken(final boolean autoRefresh) {
        // A missing token counts as invalid; otherwise the token's own isValid decides.
        return service.getToken() == null ? false : service.getToken().isValid();
    } // End of validateToken

    /**
     * Refresh Token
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
        // Same call as refreshTokenAsync; both reach the service's refreshToken.
        service.refreshToken(callback);
    }


    /**
     * @return http headers
     */
    @Override
    public Map<String, String> getHTTPHeaders() {
        // A new map is built on each call, so callers can add their own headers to it without
        // affecting other requests.
        Map<String, String> map = new HashMap<String, String>();
        SSOAuthToken token = service.getToken();
        // Before a token exists the map is returned empty, so requests built from it carry no
        // Authorization header.
        if (token == null) {
            Logger.error(TAG, "Authorization module is not yet initialized");
            return map;
        }
        map.put("Authorization", token.getAuthHeaderValue());
        // Tracking header naming this class; request builders below overwrite it under the same
        // key with their own value.
        map.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(SSOAuthorization.class.getSimpleName()));
        return map;
    }


    /**
     * Returns the User object for the Currently Logged in User
     *
     * @return User object for the Currently Logged in User
     */
    @Override
    public User getCurrentUser() {

        // Set only on success, so it stays null when the fetch fails or the user is offline.
        final AtomicReference<User> mUser = new AtomicReference<User>();
        // Set once the callback has run, so a callback invoked before waiting is not missed
        final AtomicBoolean done = new AtomicBoolean(false);
        // The offline branch of fetchCurrentUser calls back before returning, which is why done is
        // checked before any wait.
        fetchCurrentUser(new UserRegistrationCallback() {
            @Override
            public void onComplete(ServiceProxyException exception, User user) {
                if (exception == null) {
                    mUser.set(user);
                }
                // Setting done and notifying under the lock means the waiter cannot miss the
                // signal between checking done and calling wait.
                synchronized (lock) {
                    done.set(true);
                    lock.notifyAll();
                }
            }
        });

        synchronized (lock) {
            try {
                // The loop re-checks done after each wakeup, so a spurious wakeup does not end the
                // wait.
                while (!done.get()) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag for the caller; the method then stops waiting and
                // returns whatever user was set, usually null.
                Thread.currentThread().interrupt();
            }
        }
        return mUser.get();
    }


    /**
     * Returns whether the app is authorized on the cloud
     *
     * @return boolean value
     */
    @Override
    public boolean isAuthorized() {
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

        // Every outcome, including offline, is reported through the callback, so a null one is
        // rejected at once.
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }
        // When offline no request is made and the callback gets an exception with a null user.
        if (!NetworkHelper.getInstance().isNetworkReachable()) {
            Logger.debug(TAG, "User is offline");
            callback.onComplete(new ServiceProxyException("User is offline"), null);
            return;
        }
        RestClient mClient = new RestClient();
        Map<String, String> header = getHTTPHeaders();
        // Replaces the tracking header from getHTTPHeaders so the request is tagged with
        // PopulateUserDetails.
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        RestRequest request = new RestRequest(ssoConfig.getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.GET);
        request.addHeaders(header);
        // The result reaches the caller's callback through getRestCallback.
        request.setAsync(true, getRestCallback(callback));
        // Timeouts are read from the config when the request is built, so earlier setNetwork calls
        // apply here.
        request.setConnectionTimeout(ssoConfig.getConnectionTimeout());
        request.setSocketTimeout(ssoConfig.getSocketTimeOut());
        mClient.executeRequest(request);
    }

    /**
     * Shared response handler for fetch and update: on success the body becomes a User; on failure
     * a JSON body is logged with the HTTP status and its o:ecid field, then the callback gets the
     * wrapped exception.
     */
    private RestClientCallback getRestCallback(final UserRegistrationCallback callback) {

        RestClientCallback restCallback = new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse response, Exception e) {
                Logger.debug(TAG, response.getResponseString());
                if (e == null) {
                    callback.onComplete(null, User.jsonToObject(response.getResponseString()));
                } else {
                    // Only JSON bodies are parsed for logging; a body without o:ecid throws
                    // JSONException, whose message is logged instead.
                    if (User.isJSONCompatible(response.getResponseString())) {
                        try {
                            JSONObject json = new JSONObject(response.getResponseString());
                            Logger.error(TAG, "HTTP Response code: " + response.getHttpStatus());
                            Logger.error(TAG, json.toString());
                            Logger.error(TAG, "ECID: " + json.getString("o:ecid"));

                        } catch (JSONException ex) {
                            Logger.error(TAG, ex.getMessage());
                        }
                    }
                    // Whatever User the error body parses to is passed along too, so callers must
                    // check the exception first.
                    callback.onComplete(new ServiceProxyException(e), User.jsonToObject(response.getResponseString()));
                }
            }
        };
        return restCallback;
    }

    /**
     * Sets the authorization type in the configuration.
     *
     * @param type
     */
    @Override
    public void setAuthType(AuthType type) {
        // Stores the enum's string form in the config.
        ssoConfig.setAuthType(type.toString());
    }

    /**
     * Specifies the connection timeout to be used for network connections invoked using this ServiceProxy instance.
     *
     * @param timeout timeout duration
     */
    @Override
    public void setNetworkConnectionTimeout(int timeout) {
        // Affects only requests built after this call, since each one reads the timeout from the
        // config when built.
        ssoConfig.setConnectionTimeout(timeout);
    }


    /**
     * Specifies the socket timeout to be used for network connections invoked using this ServiceProxy instance.
     *
     * @param timeout timeout duration
     */
    public void setNetworkSocketTimeout(int timeout) {
        ssoConfig.setSocketTimeOut(timeout);
    }


    @Override
    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack,
            JSONObject data, String functionName, RestClient.HttpMethod httpMethod) {

        // Each request runs on its own client, so concurrent calls do not share one.
        RestRequest request = getRestRequestObject(functionName, data, httpMethod);
        request.setAsync(true, genericCustomCodeClientCallBack);
        new RestClient().executeRequest(request);

    }

    /**
     * Same as the overload above but with caller-given timeouts; -1 for both falls back to the
     * configured ones.
     */
    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack,
            JSONObject data, String functionName, RestClient.HttpMethod httpMethod, int connectionTimeout,
            int socketTimeout) {

        RestRequest request = getRestRequestObject(functionName, data, httpMethod, connectionTimeout, socketTimeout);
        request.setAsync(true, genericCustomCodeClientCallBack);
        new RestClient().executeRequest(request);

    }

    private RestRequest getRestRequestObject(String functionName, JSONObject data, RestClient.HttpMethod httpMethod) {
        // -1 for both timeouts is the sentinel that selects the configured values.
        return getRestRequestObject(functionName, data, httpMethod, -1, -1);
    }

    private RestRequest getRestRequestObject(String functionName, JSONObject data, RestClient.HttpMethod httpMethod,
            int connectionTimeout, int socketTimeout) {

        Map<String, String> header = getHTTPHeaders();

        // Replaces the tracking header so custom-code calls are tagged with
        // GenericCustomCodeClientCallBack.
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(GenericCustomCodeClientCallBack.class.getSimpleName()));

        StringBuffer uri = new StringBuffer();
        // The URL is the configured base, then /mobile/custom/, then the function name;
        // functionName "orders/list" gives base + "/mobile/custom/orders/list".
        uri.append(ssoConfig.getUrl() + "/mobile/custom/");
        uri.append(functionName);

        RestRequest request = new RestRequest(uri.toString(), httpMethod);

        request.addHeaders(header);
        // GET never carries a body; other methods get one only when data is non-null and has at
        // least one key.
        if (!httpMethod.name().equals(RestClient.HttpMethod.GET.name())) {
            if (data != null && data.length() > 0)
                request.setRequestBody(data.toString());
        }
        // Config timeouts apply only when both are -1; with (5000, -1) both given values are set
        // as they are, including the -1.
        if (socketTimeout == -1 && connectionTimeout == -1) {

            request.setConnectionTimeout(ssoConfig.getConnectionTimeout());
            request.setSocketTimeout(ssoConfig.getSocketTimeOut());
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
        return ssoConfig.getTestUserList();
    }


    /**
     * Returns the list of all the test user passwords
     *
     * @return List
     */
    @Override
    public List getTestUserPasswords() {
        return ssoConfig.getTestUserPasswordList();
    }

    /**
     * Sends the map as a JSON PUT to the user resource named by the configured username, with the
     * same offline check, timeouts and response handler as fetchCurrentUser; the callback must be
     * non-null since the offline error goes to it.
     */
    private void updateUser(final UserRegistrationCallback callback,
            Map<String, Object> map) {

        if (!NetworkHelper.getInstance().isNetworkReachable()) {
            Logger.debug(TAG, "User is offline");
            callback.onComplete(new ServiceProxyException("User is offline"), null);
            return;
        }
        RestClient mClient = new RestClient();
        Map<String, String> header = getHTTPHeaders();
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        RestRequest request = new RestRequest(
                ssoConfig.getUrl() + "/mobile/platform/users/" + ssoConfig.getUsername(),
                RestClient.HttpMethod.PUT);

        // Added before addHeaders so these JSON headers are sent with the tracking header.
        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");

        request.addHeaders(header);

        JSONObject jsonObject = new JSONObject();
        try {
            // Each map entry becomes a JSON key; if a put throws, copying stops there and the
            // entries already copied are still sent.
            for (String key : map.keySet()) {
                jsonObject.put(key, map.get(key));
            }
        } catch (JSONException ex) {

        }

        // An empty map still yields the body {}.
        if (jsonObject != null && jsonObject.toString().length() > 0) {
            request.setRequestBody(jsonObject.toString());
        }

        request.setAsync(true, getRestCallback(callback));
        request.setConnectionTimeout(ssoConfig.getConnectionTimeout());
        request.setSocketTimeout(ssoConfig.getSocketTimeOut());
        mClient.executeRequest(request);
    }

    /**
     * Returns the authorization details like access token
     *
     * @return String
     */
    @Override
    public String getAccessToken() {
        // Reads the Authorization value from getHTTPHeaders; before a token exists that map is
        // empty, so null is returned.
        Map<String, String> headers = getHTTPHeaders();
        if (headers != null) {
            return headers.get("Authorization");
        }
        return null;
    }

    @Override
    public void authenticateUsingTokenExchange(Context context, String token, boolean storeToken, AuthorizationCallback callback) {
        String errorMsg = "This method cannot be called with SSO Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null)
            callback.onCompletion(new ServiceProxyException(errorMsg));
    }

    @Override
    public boolean loadSSOTokenExchange(Context context) {
        String errorMsg = "This method cannot be called with SSO Authorization";
        Logger.error(TAG, errorMsg);
        return false;
    }

    @Override
    public boolean clearSSOTokenExchange(Context context) {
        String errorMsg = "This method cannot be called with SSO Authorization";
        Logger.error(TAG, errorMsg);
        return false;
    }

    @Override
    public void logout(final Context context, final AuthorizationCallback callback) {
        // The context is not used; this is the same as logout(callback).
        logout(callback);
    }

}
