package oracle.cloud.mobile.authorization;

import android.content.Context;

import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.rest.RestClient;

import org.json.JSONObject;

/**
 * This interface is used to implement cloud authorization for various service proxies.
 * The <code>AuthorizationAgent</code> is configured on the Oracle Mobile Cloud Portal.
 * The authentication implementation specified in the <code>AuthorizationAgent</code> is used by default.
 */
public interface AuthorizationAgent {

    /**
     * These constants are implicitly public static final on every implementer; BACKEND_ID names
     * the header that carries the mobile backend id.
     */
    public static final String ENCODING = "utf-8";
    public static final String TAG = "BasicAuthorization";
    public static final String AUTH_HEADER = "Authorization";
    public static final String BACKEND_ID = "Oracle-Mobile-Backend-Id";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";

    /**
     * Authenticate the user with the backend cloud using the specified username and password.
     * @param userName Username provided by user.
     * @param password Password provided by user.
     * @param stateCallback Callback function.
     */
     void authenticate(Context context, String userName, String password, AuthorizationCallback stateCallback);

    /**
     * Authenticate the user with the backend cloud anonymously using the anonymous key specified in the <code>oracle_mobile_cloud_config.xml</code> file.
     * @param stateCallback Callback function.
     */
    void authenticateAnonymous(Context context, AuthorizationCallback stateCallback);

    /**
     * Deletes the current user information. This should be used if the user is in a 'logged-in' state.
     * @param stateCallback     Callback function.
     */
    @Deprecated
    void logout(AuthorizationCallback stateCallback);

    /**
     * @return A map of HTTP headers required for the current <code>AuthorizationAgent</code> class.
     */
    Map<String, String> getHTTPHeaders();

    /**
     * @return User object if user is authorized.
     */
    User getCurrentUser();

    /**
     * Deletes the current user information. This should be used if the user is in a 'logged-in' state.
     * @param context current application context
     * @param stateCallback     Callback function
     */
    void logout(Context context, AuthorizationCallback stateCallback);

    /***
     * API to determine whether authorization is in progress.
     * @return If authorization is in progress, it returns true, else false.
     */
    boolean isAuthorized();

    /**
     * API to retrieve the user details from the backend. This should be called only if the user is in a 'logged-in' state.
     * @param stateCallback     Callback function.
     */
    void fetchCurrentUser(UserRegistrationCallback stateCallback);

    /**
     * API invalidates the current auth / access token and calls refresh. If the refresh token is not present or invalid it returns an exception.
     * @param callBack Callback function to track the update.
     */
     void refreshToken(RefreshTokenCallback callBack);

    /**
     * Sets the timeout for a REST call on an OAuth 2.0 supported service proxy.
     * @param time Connection timeout in milliseconds via polling to OAuth service.
     */
    void setNetworkConnectionTimeout(int time);

    /**
     * Sets the authorization type to use the API to override the value configured on the Oracle Mobile Cloud Service console.
     * @param authType Oracle Mobile Cloud supported Auth type.
     */
    void setAuthType(AuthType authType);

    /**
     * Sends a request to a custom code API of the mobile backend.
     * @param path the API's path under /mobile/custom/
     * @param httpMethod the HTTP method to use
     */
    void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericClientCallBack, JSONObject object, String path, RestClient.HttpMethod httpMethod);

    List getTestUsers();

    List getTestUserPasswords();

    public String getAccessToken();

    void authenticateUsingTokenExchange(Context context, String token, AuthorizationCallback authorizationCallback);

    /**
     * Variant that also says whether the exchanged token is stored for later runs.
     */
    void authenticateUsingTokenExchange(Context context, String token, boolean storeToken, AuthorizationCallback authorizationCallback);

    /**
     * Returns whether a stored SSO token-exchange state was loaded for the given context.
     */
    boolean loadSSOTokenExchange(Context applicationContext);

    /**
     * Returns whether the stored SSO token-exchange state was cleared.
     */
    boolean clearSSOTokenExchange(Context applicationContext);

    /**
     * Asynchronous counterpart of refreshToken; the outcome arrives through the callback.
     */
    void refreshTokenAsync(RefreshTokenCallback callBack);

    /**
     * Determines the validity of current auth token.
     * @param forceTokenExchange True if the current valid access token should be invalidated for further token exchange.
     * @return True if the current valid access token is reset. False otherwise.
     */
    boolean validateToken(boolean forceTokenExchange);
}
