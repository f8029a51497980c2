/*
 * Implements the backend authorization agent on OAuth grants. Each authenticate call builds a new
 * grant service from the shared OAuthConfig and stores it in authService: resource owner
 * credentials for a username and password, client credentials for anonymous use. Later token
 * checks, refresh, logout, current-user lookups and header building read that stored service.
 * Before any authenticate call they give null, false, an empty map or a "User is not logged in"
 * error. User-profile and custom-code calls build RestRequests with the headers from
 * getHTTPHeaders, run them asynchronously and hand the outcome to the caller's callback. The SSO
 * and token-exchange entry points only log an error and report failure.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.network.NetworkHelper;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestClient.HttpMethod;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.utils.ModuleList;
import oracle.idm.mobile.auth.OMAuthenticationContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authorization agent that authenticates against a mobile backend using OAuth
 * and manages the current user.
 */
public class OAuthAuthorization implements AuthorizationAgent {

    private static final String TAG = "OAuthAuthorization";
    /**
     * Built once in the constructor from the backend's config and shared by every grant service
     * created here. The authenticate methods and refreshToken write the username and password into
     * it before authorizing, and the setters below change its auth type and timeouts.
     */
    private OAuthConfig oAuthConfig;
    private MobileBackend mobileBackend;
    /**
     * Grant service from the most recent authenticate call, null until then. Each authenticate
     * call replaces it, so logout, validation and refresh act on the latest grant only.
     */
    private BaseAuthService authService;
    /**
     * Replaced by a new RestClient on each user-profile request. The custom-code calls create
     * local clients instead.
     */
    private RestClient mClient;
    /**
     * Copy of the grant service's user, taken in refreshToken to check whether a username and
     * password are held for re-authorization.
     */
    private User mUser;
    /**
     * Last path segment of the registration endpoint under /mobile/platform/users/.
     */
    private static final String REGISTER = "register";
    /**
     * Name of the header that carries the token type and access token.
     */
    protected static final String AUTH_HEADER = "Authorization";

    /**
     * Copies the backend's config, including its auth type, into a new OAuthConfig before any
     * grant service exists.
     */
    public OAuthAuthorization(MobileBackend backend) {
        this.mobileBackend = backend;
        oAuthConfig = new OAuthConfig(backend.getConfig());
        oAuthConfig.setAuthType(backend.getConfig().getAuthType());
        // NetworkHelper is set up with the base URL so that the reachability checks in
        // validateToken and refreshToken test this backend. The config's timeouts are in seconds,
        // NetworkHelper's in milliseconds.
        NetworkHelper.init(oAuthConfig.getUrl(), oAuthConfig.getConnectionTimeout() * 1000,
                oAuthConfig.getSocketTimeOut() * 1000);
    }

    /**
     * Authorizes with a resource owner grant using whatever username and password oAuthConfig
     * already holds, and passes the context as given. A null callback throws, because the result
     * only arrives through it.
     */
    public void authenticate(final Context context,
            final AuthorizationCallback loginCallback) {

        if (loginCallback == null) {
            throw new IllegalArgumentException("Callback can not be null"
                    + " for an Async call");
        }
        authService = new ResourceOwnerCredentialsGrantService(oAuthConfig);
        authService.authorize(context, loginCallback);
    }

    @Override
    public void authenticate(Context context,final String username,final String password,
            final AuthorizationCallback loginCallback) {
        if (loginCallback == null) {
            throw new IllegalArgumentException("Callback can not be null"
                    + " for an Async call");
        }
        /* authenticate the user only when both user name and password are non-empty. */
        if (!TextUtils.isEmpty(username) &&
                !TextUtils.isEmpty(password)) {
            if (oAuthConfig != null) {
                oAuthConfig.setUsername(username);
                oAuthConfig.setPassword(password);
            }
            authService = new ResourceOwnerCredentialsGrantService(oAuthConfig);
            // Unlike the two-argument overload, this one passes the application context to the
            // grant service.
            authService.authorize(context.getApplicationContext(), loginCallback);
        } else {
            // A null or empty username or password fails through the callback instead of throwing;
            // TextUtils.isEmpty treats null and "" alike.
            loginCallback.onCompletion(new ServiceProxyException("User name" +
                        " or password is empty"));
        }
    }

    /* *****************************************************************************
     *                  All SSOs token exchange start from here
     ******************************************************************************/

    private void authenticateSSO(Activity context, boolean showProgressDialog,
            AuthorizationCallback loginCallback) {
        final String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);

        if (loginCallback != null) {
            loginCallback.onCompletion(new ServiceProxyException(errorMsg));
        }
    }

    /**
     * Token exchange is not supported here: the error is logged and reported through the callback
     * if there is one.
     */
    @Override
    public void authenticateUsingTokenExchange(Context context, String provider_access_token,
            AuthorizationCallback loginCallback) {
        final String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);

        if (loginCallback != null) {
            loginCallback.onCompletion(new ServiceProxyException(errorMsg));
        }
    }

    /**
     * Logs the same error as the other SSO methods but returns null rather than an exception.
     */
    private ServiceProxyException authenticateSSO(Activity context,
            boolean showProgressDialog) {
        final String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);

        return null;
    }

    /*
     * ****************************************************************************** All SSOs token
     * exchange ends here *****************************************************************************
     */

    /**
     * allows anonymous usage of a mobile app which shares the same permissions
     * as anonymous users in the mobile backend
     *
     * @param context
     */
    @Override
    public void authenticateAnonymous(Context context,
            AuthorizationCallback loginCallback) {

        if (loginCallback == null) {
            throw new IllegalArgumentException("Callback can not be null"
                    + " for an Async call");
        }
        // A client credentials grant uses no username or password, so the credentials stored in
        // oAuthConfig are left untouched.
        authService = new ClientCredentialsGrantService(oAuthConfig);
        authService.authorize(context, loginCallback);
    }

    @Override
    public void logout(AuthorizationCallback loginCallback) {
        // Logout goes to whichever grant service last authenticated; with none, or once it has
        // signed out, nobody is logged in.
        if (authService == null || !authService.authorized) {
            loginCallback.onCompletion(new ServiceProxyException("User is not logged in"));
            return;
        }
        authService.logout(loginCallback);
    }

    /**
     * Chooses the isValid overload by host reachability: isValid(null, false) when the host is
     * reachable and the no-argument form when it is not. Only when that first check fails,
     * forceRefresh is set and the host is reachable, isValid(null, true) is called as a second
     * attempt. Example: forceRefresh true and reachable, first check false, so the second call
     * decides. The same case offline returns false without a second call.
     */
    @Override
    public boolean validateToken(boolean forceRefresh) {
        boolean isValid = false;
        // Reachability is read once, so the overload choice and the second attempt both rely on
        // the same answer.
        boolean isHostReachable =
            NetworkHelper.getInstance().isHostReachable();
        if (forceRefresh) {
            Logger.debug(TAG, "auto refresh is true.");
        } else {
            Logger.debug(TAG, "auto refresh is false.");
        }
        // authService is null until one of the authenticate methods has run; the token is then
        // invalid.
        OMAuthenticationContext authCtx =
            authService == null ? null : authService.getAuthContext();
        if (authCtx == null) {
            isValid = false;
        } else {
            if (isHostReachable) {
                Logger.debug(TAG, "MCS base URL is reachable.");
                isValid = authCtx.isValid(null, false);
            } else {
                Logger.debug(TAG, "MCS base URL is not reachable.");
                isValid = authCtx.isValid();
            }

            if (!isValid && forceRefresh && isHostReachable) {
                isValid = authCtx.isValid(null, true);
            }
        }
        return isValid;
    }

    /**
     * Refreshes the session or OAuth token, re-authenticating with the stored
     * credentials when the current token is no longer valid.
     *
     */
    @Override
    public void refreshToken(RefreshTokenCallback callback) {
        Logger.debug(TAG, "refreshToken(" + callback + "): called");
        if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an async request");
        }
        ServiceProxyException serviceProxyException = null;

        // Turns the grant service's completion into the refresh result: no exception gives true,
        // any exception gives false with that exception.
        AuthorizationCallback mLoginCallback = new AuthorizationCallback() {

            @Override
            public void onCompletion(ServiceProxyException proxyException) {
                Log.d(TAG, "OnCompletion Auth Callback");
                if (proxyException != null) {
                    Logger.error(TAG,
                            "Exception while receiving the OAuth Access Token during re-authentication:"
                            + proxyException.getMessage());
                    callback.onComplete(false, proxyException);
                } else {
                    Logger.debug(TAG, "Authentication Successful");
                    callback.onComplete(true, null);
                }
            }
        };
        boolean isCredAvail = false;
        boolean isHostReachable = NetworkHelper.getInstance().isHostReachable();
        // An unreachable host fails at once. Past this point isHostReachable is true, so
        // validateToken below always runs with forceRefresh set.
        if (!isHostReachable) {
            Logger.debug(TAG, "MCS base URL is not reachable." +
                "Token/session can not be refreshed.");
            serviceProxyException = new ServiceProxyException("MCS base URL is not reachable.");
            callback.onComplete(false, serviceProxyException);
            return;
        }
        // With forceRefresh true, an expired token first gets one refresh attempt inside the auth
        // context. Only if that also fails does the code fall back to authorizing again with
        // stored credentials.
        if (!validateToken(isHostReachable)) {
            // Before any authenticate call there is no grant to authorize again.
            if (authService == null) {
                callback.onComplete(false, new ServiceProxyException("User is not logged in"));
                return;
            }
            // With offline auth enabled, credentials missing from the in-memory user are reloaded
            // through loadOfflineCredentials before giving up.
            if (oAuthConfig.getOfflineAuthEnabled()) {
                Logger.debug(TAG, "offline login is enabled.");
                // Only a resource owner grant holds a username and password to replay. Any other
                // grant skips this block.
                if (authService instanceof ResourceOwnerCredentialsGrantService) {
                    Logger.debug(TAG, "grant service is:" +
                        ResourceOwnerCredentialsGrantService.class.getName());
                    Logger.debug(TAG, "resource owner login");
                    mUser = authService.mUser;
                    isCredAvail = (mUser != null) && (mUser.getUsername() != null) &&
                            (mUser.getPassword() != null);
                    // A null user, username or password counts as missing. In that case
                    // loadOfflineCredentials is asked to fill the grant service's user, and the
                    // same check is repeated on the reloaded user.
                    if (!isCredAvail) {
                        ((ResourceOwnerCredentialsGrantService) authService).loadOfflineCredentials();
                        mUser = authService.mUser;
                        isCredAvail = (mUser != null) && (mUser.getUsername() != null) &&
                                (mUser.getPassword() != null);
                    }
                    if (mUser != null) {
                        Logger.debug(TAG, "username is:" + mUser.getUsername());
                    }
                    if (isCredAvail) {
                        Logger.debug(TAG,
                                "credentials retrieved successfully. User will be re-authenticated");
                        // The service state is reset to PRE_SETUP and the credentials are written
                        // back into the shared oAuthConfig. Then the same grant service is
                        // authorized again, without a context.
                        authService.setServiceState(ServiceState.PRE_SETUP);
                        if (oAuthConfig != null) {
                            oAuthConfig.setPassword(mUser.getPassword());
                            oAuthConfig.setUsername(mUser.getUsername());
                        }
                        authService.authorize(mLoginCallback);
                    } else {
                        Logger.debug(TAG,
                                "credentials could not be retrieved successfully. User could not be re-authenticated");
                        serviceProxyException = new ServiceProxyException(
                            "credentials could not be retrieved successfully." +
                            " User could not be re-authenticated");
                        callback.onComplete(false, serviceProxyException);
                    }
                }
            } else {
                Logger.debug(TAG, "offline login is disabled");
                // Same replay as the offline branch, but without loadOfflineCredentials, so only
                // credentials still held in memory can be used.
                if (authService instanceof ResourceOwnerCredentialsGrantService) {
                    Logger.debug(TAG, "grant service is:" +
                        ResourceOwnerCredentialsGrantService.class.getName());
                    mUser = authService.mUser;
                    isCredAvail = (mUser != null) && (mUser.getUsername() != null) &&
                            (mUser.getPassword() != null);
                    if (mUser != null) {
                        Logger.debug(TAG, "username is:" + mUser.getUsername());
                    }
                    if (isCredAvail) {
                        Logger.debug(TAG, "credentials retrieved successfully." +
                            " User will be authenticated");
                        authService.setServiceState(ServiceState.PRE_SETUP);
                        if (oAuthConfig != null) {
                            oAuthConfig.setPassword(mUser.getPassword());
                            oAuthConfig.setUsername(mUser.getUsername());
                        }
                        authService.authorize(mLoginCallback);
                    } else {
                        Logger.debug(TAG, "credentials could not be retrieved successfully." +
                            " User could not be authenticated");
                        serviceProxyException = new ServiceProxyException(
                            "credentials could not be retrieved successfully." +
                            " User could not be re-authenticated");
                        callback.onComplete(false, serviceProxyException);
                    }
                }
            }
            // Anonymous grants need no credentials, so they are reset and authorized again
            // directly. This check sits outside both offline branches and runs in either mode.
            if (authService instanceof ClientCredentialsGrantService) {
                Logger.debug(TAG, "grant service is:" +
                    ClientCredentialsGrantService.class.getName());
                Logger.debug(TAG, "anonymous login");
                authService.setServiceState(ServiceState.PRE_SETUP);
                authService.authorize(mLoginCallback);
            }
        } else {
            Logger.debug(TAG, "validateToken returned true.");
            // A token that validateToken accepts, possibly after its own refresh attempt,
            // completes with success without re-authorizing.
            callback.onComplete(true, null);
        }
    }

    @Override
    public void refreshTokenAsync(final RefreshTokenCallback callback) {
        Logger.debug(TAG, "refreshTokenAsync(" + callback + "): called");
        if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an async request");
        }
        // The result is what isValid(null, true) makes of the auth context; before any
        // authenticate call there is none, and the token is invalid.
        OMAuthenticationContext authCtx =
            authService == null ? null : authService.getAuthContext();
        boolean isValid = authCtx != null && authCtx.isValid(null, true);
        // Success carries a null exception. Failure carries one generic message, whatever made the
        // context invalid.
        callback.onComplete(isValid, isValid ? null : new ServiceProxyException("Token/session can not be refreshed."));
    }

    /**
     * Obtains a set of key-value pairs that are to be applied to an HTTP header
     * when making calls to a mobile backend.
     *
     */
    @Override
    public Map<String, String> getHTTPHeaders() {
        // A new map on each call, so callers can add their own headers to it freely.
        Map<String, String> map = new HashMap<String, String>();
        MCSOAuthToken authToken = authService == null ? null : authService.getMCSOauthToken();
        // A missing grant service or token yields an empty map rather than null. Callers therefore
        // still get a map, and getAccessToken then finds no Authorization value.
        if (authToken == null) {
            Logger.error(TAG, "Authorization module is not yet initialized");
            return map;
        }
        // The value is the token type, a space, then the access token. For example, type "Bearer"
        // and token "abc" give "Bearer abc".
        StringBuffer buf = new StringBuffer();
        buf.append(authToken.getTokenType());
        buf.append(" ");
        buf.append(authToken.getAccessToken());
        map.put("Authorization", buf.toString());
        // Tracking header naming this class. Callers that put their own tracking value under the
        // same key replace it.
        map.put(ModuleList.getKey(),
                ModuleList.getTrackHeaderValue(OAuthAuthorization.class.getSimpleName()));
        return map;
    }

    /**
     * Reads the name from the current grant service, so an authenticate call must have run first.
     */
    public String getUsername() {
        return authService.getUsername();
    }

    /**
     * Registers a user by POSTing a JSON body to /mobile/platform/users/register. Every field and
     * the callback are required, and empty strings are rejected like null.
     */
    private void registerUser(String userName
        , String password
        , String firstName
        , String lastName
        , String email
        , Map<String, String> additionalAttrib
        , final UserRegistrationCallback userRegistrationCallback) {

        if (TextUtils.isEmpty(userName) ||
                TextUtils.isEmpty(password) ||
                TextUtils.isEmpty(lastName) ||
                TextUtils.isEmpty(email) ||
                TextUtils.isEmpty(firstName) ||
                userRegistrationCallback == null) {
            throw new IllegalArgumentException(" Arguments not valid for this call."
                + " Please fill in all the details.");
        }

        mClient = new RestClient();
        JSONObject body;
        // The extra attributes form the base object, so a key such as "email" in them is
        // overwritten by the explicit argument below.
        if (additionalAttrib != null) {
            body = new JSONObject(additionalAttrib);
        } else {
            body = new JSONObject();
        }

        try {
            body.put("username", userName);
            body.put("password", password);
            body.put("email", email);
            body.put("firstName", firstName);
            body.put("lastName", lastName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.debug(TAG, "Registering user " + userName);

        // Headers start from getHTTPHeaders, so the request carries the current token when one
        // exists.
        Map<String, String> header = getHTTPHeaders();
        header.put("Content-Type", "Application/JSON");
        header.put(ModuleList.getKey(),
                ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        RestRequest requestObj =
            new RestRequest(getUrl() + "/mobile/platform/users/" + REGISTER,
                    HttpMethod.POST,
                    header,
                    null,
                    body.toString(),
                    oAuthConfig.getConnectionTimeout(),
                    oAuthConfig.getSocketTimeOut());
        // getRestCallback hands the callback either the parsed user or a ServiceProxyException
        // along with the parsed error body.
        requestObj.setAsync(true, getRestCallback(userRegistrationCallback));
        mClient.executeRequest(requestObj);
    }

    @Override
    public void fetchCurrentUser(UserRegistrationCallback userRegistrationCallback) {
        if (null == userRegistrationCallback) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }

        if (!NetworkHelper.getInstance().isNetworkReachable()) {
            Logger.debug(TAG, "User is offline");
            userRegistrationCallback.onComplete(
                    new ServiceProxyException("User is offline"),
                    null);
            return;
        }
        mClient = new RestClient();
        Map<String, String> header = getHTTPHeaders();
        header.put(ModuleList.getKey(),
                ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        RestRequest requestObj;
        StringBuffer uri = new StringBuffer();
        uri.append(getUrl() + "/mobile/platform/users/");
        uri.append("~");
        requestObj = new RestRequest(uri.toString(), HttpMethod.GET);
        requestObj.addHeaders(header);
        requestObj.setAsync(true, getRestCallback(userRegistrationCallback));
        requestObj.setConnectionTimeout(
                oAuthConfig.getConnectionTimeout());
        requestObj.setSocketTimeout(
                oAuthConfig.getSocketTimeOut());
        mClient.executeRequest(requestObj);
    }

    /**
     * Sends the given user, serialized by User.objectToJson, as the body of a PUT to
     * /mobile/platform/users/~. Unlike fetchCurrentUser, it makes no reachability check first.
     */
    public void updateCurrentUser(User user, UserRegistrationCallback userRegistrationCallback) {
        if (null == userRegistrationCallback) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }

        Map<String, String> header = getHTTPHeaders();
        header.put("Content-Type", "Application/JSON");
        header.put(ModuleList.getKey(),
                ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        mClient = new RestClient();
        RestRequest requestObj;
        JSONObject userObj = null;

        try {
            userObj = User.objectToJson(user);
            Logger.debug(TAG, User.objectToJson(user).toString());
        } catch (JSONException e) {
            Logger.warn(TAG, e.getMessage());
        }
        requestObj =
            new RestRequest(getUrl() + "/mobile/platform/users/" + "~",
                    HttpMethod.PUT,
                    header,
                    null,
                    userObj.toString(),
                    oAuthConfig.getConnectionTimeout(),
                    oAuthConfig.getSocketTimeOut());
        requestObj.setAsync(true, getRestCallback(userRegistrationCallback));
        mClient.executeRequest(requestObj);
    }

    @Override
    public User getCurrentUser() {
        return authService == null ? null : authService.mUserExternal;
    }

    public User getCurrentUserInternal() {
        return authService == null ? null : authService.mUser;
    }

    /**
     *
     * @return whether the current User is authorized or not
     */
    @Override
    public boolean isAuthorized() {

        return authService == null ? false : authService.authorized;
    }

    /**
     * Adapts REST results to a user callback. On success, the parsed response body is passed as
     * the user with no exception. On failure, a JSON body is logged with the HTTP status and its
     * "o:ecid" field. The callback then still gets User.jsonToObject of the body next to the
     * wrapped exception.
     */
    private RestClientCallback getRestCallback(
            final UserRegistrationCallback userRegistrationCallback) {
        RestClientCallback restClientCallback = new RestClientCallback() {

            @Override
            public void requestCompleted(RestResponse response, Exception e) {

                Logger.debug(TAG, response.getResponseString());
                if (e == null) {
                    userRegistrationCallback.onComplete(
                            null, User.jsonToObject(response.getResponseString()));
                } else {
                    if (User.isJSONCompatible(response.getResponseString())) {
                        try {
                            JSONObject respJsonObject = new JSONObject(response.getResponseString());

                            Logger.error(TAG, "HTTP Response code: " + response.getHttpStatus());
                            Logger.error(TAG, respJsonObject.toString());
                            // A body without "o:ecid" throws JSONException here. It is only logged
                            // and does not stop the callback below.
                            Logger.error(TAG, "ECID: " + respJsonObject.getString("o:ecid"));
                        } catch (JSONException ex) {
                            Logger.error(TAG, ex.getMessage());
                        }
                    }
                    userRegistrationCallback.onComplete(
                            new ServiceProxyException(e),
                            User.jsonToObject(response.getResponseString()));
                }

            }
        };
        return restClientCallback;
    }

    /**
     * Joins backend name and version with a slash: name "app" and version "1.0" give "app/1.0".
     */
    private String getBackendName() {
        return oAuthConfig.getBaseConfig().getBackendName() + "/" +
                oAuthConfig.getBaseConfig().getBackendVersion();
    }

    /**
     * Base URL from the backend config, used by the user-profile endpoints. Custom-code requests
     * use oAuthConfig.getUrl() instead.
     */
    private String getUrl() {
        return oAuthConfig.getBaseConfig().getUrl();
    }

    @Override
    public void setAuthType(AuthType authType) {
        // Stored as the enum's string form, the same kind of value the constructor copied from the
        // backend config.
        oAuthConfig.setAuthType(authType.toString());
    }

    @Override
    public void setNetworkConnectionTimeout(int timeout) {
        // Takes effect for requests built afterwards, since each request reads the config timeout
        // when it is created.
        oAuthConfig.setConnectionTimeout(timeout);

    }

    public void setNetworkSocketTimeout(int timeout) {
        oAuthConfig.setSocketTimeOut(timeout);

    }

    /**
     * Uses the configured timeouts; the overload below takes explicit ones.
     */
    @Override
    public void invokeCustomCodeJSONRequest(
            GenericCustomCodeClientCallBack genericCustomCodeClientCallBack,
            JSONObject requestjsonObject,
            String path,
            HttpMethod methodType) {

        RestRequest restRequest = getRestRequestObject(
                    path,
                    requestjsonObject,
                    methodType);
        restRequest.setAsync(true, genericCustomCodeClientCallBack);

        // Each request runs on its own client, so concurrent calls do not share one.
        new RestClient().executeRequest(restRequest);
    }

    /**
     * Passing -1 for both timeouts behaves like the overload above. Any other pair is applied as
     * given.
     */
    public void invokeCustomCodeJSONRequest(
            GenericCustomCodeClientCallBack genericCustomCodeClientCallBack,
            JSONObject requestjsonObject,
            String path,
            HttpMethod methodType,int conTimeout,int socketTimeout) {

        RestRequest restRequest = getRestRequestObject(
                    path,
                    requestjsonObject,
                    methodType,conTimeout,socketTimeout);
        restRequest.setAsync(true, genericCustomCodeClientCallBack);

        new RestClient().executeRequest(restRequest);
    }

    private RestRequest getRestRequestObject(
            String path,
            JSONObject requestjsonObject,
            HttpMethod methodType){
        return getRestRequestObject(path,requestjsonObject,methodType,-1,-1);
    }
    /**
     * Builds a custom-code request at the config URL plus /mobile/custom/ plus path; path
     * "orders/7" gives <url>/mobile/custom/orders/7. A body is set only for methods other than GET
     * and only when the JSON object has at least one key, so an empty {} on a POST sends no body.
     */
    private RestRequest getRestRequestObject(
            String path,
            JSONObject requestjsonObject,
            HttpMethod methodType,int conTimeout,int socketTimeout) {
        Map<String, String> header = getHTTPHeaders();
        header.put(ModuleList.getKey(),
                ModuleList.getTrackHeaderValue(
                        GenericCustomCodeClientCallBack.class.getSimpleName()));
        RestRequest restRequest;
        StringBuffer uri = new StringBuffer();
        uri.append(oAuthConfig.getUrl() + "/mobile/custom/");
        uri.append(path);
        restRequest = new RestRequest(uri.toString(), methodType);
        restRequest.addHeaders(header);
        if (!methodType.name().equals(HttpMethod.GET.name())) {
            if (requestjsonObject != null && requestjsonObject.length() > 0) {
                restRequest.setRequestBody(requestjsonObject.toString());
            }
        }
        // -1 for both timeouts means: use the configured defaults
        if(socketTimeout==-1 && conTimeout==-1){
            restRequest
                        .setConnectionTimeout(oAuthConfig.getConnectionTimeout());
            restRequest.setSocketTimeout(oAuthConfig.getSocketTimeOut());
        }else{
            restRequest.setConnectionTimeout(conTimeout);
            restRequest.setSocketTimeout(socketTimeout);
        }
        return restRequest;
    }

    @Override
    public List getTestUsers() {
        return this.oAuthConfig.getTestUserList();
    }

    @Override
    public List getTestUserPasswords() {
        return this.oAuthConfig.getTestUserPasswordList();
    }

    /**
     * PUTs the given attributes as one JSON object to /mobile/platform/users/~, after an offline
     * check that fails through the callback with a null user. A JSONException stops the copy at
     * the failing key, and the keys added before it are still sent.
     */
    private void updateUser(
   final UserRegistrationCallback userRegistrationCallback,
        Map<String, Object> useratt) {
        if (!NetworkHelper.getInstance().isNetworkReachable()) {
            Logger.debug(TAG, "User is offline");
            userRegistrationCallback.onComplete(
                    new ServiceProxyException("User is offline"),
                    null);
            return;
        }
        mClient = new RestClient();
        Map<String, String> header = getHTTPHeaders();
        header.put(ModuleList.getKey(),
                ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        RestRequest requestObj =
            new RestRequest(getUrl() + "/mobile/platform/users/" + "~", HttpMethod.PUT);

        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");
        requestObj.addHeaders(header);
        JSONObject jsonobject = new JSONObject();
        try {
            Collection<String> keys = useratt.keySet();
            for (String key : keys) {
                jsonobject.put(key, useratt.get(key));
            }
        } catch (JSONException e) {

        }
        // JSONObject.toString is never shorter than "{}", so an empty attribute map still sends
        // "{}" as the body.
        if (jsonobject != null && jsonobject.toString().length() > 0) {
            requestObj.setRequestBody(jsonobject.toString());
        }
        requestObj.setAsync(true, getRestCallback(userRegistrationCallback));
        requestObj.setConnectionTimeout(oAuthConfig.getConnectionTimeout());
        requestObj.setSocketTimeout(oAuthConfig.getSocketTimeOut());

        mClient.executeRequest(requestObj);
    }
    @Override
    public String getAccessToken() {

        String tokenStr = null;
        Map<String, String> headers = getHTTPHeaders();
        if (headers != null) {
            tokenStr = headers.get("Authorization");
        }
        return tokenStr;
    }

    /**
     * Like the three-argument form: storeToken is ignored, the error is logged, and the callback,
     * if given, gets the failure.
     */
    @Override
    public void authenticateUsingTokenExchange(final Context context,
            String provider_access_token, final boolean storeToken,
            final AuthorizationCallback loginCallback) {
        final String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);

        if (loginCallback != null) {
            loginCallback.onCompletion(new ServiceProxyException(errorMsg));
        }

    }

    /**
     * Always returns false after logging the error.
     */
    @Override
    public boolean loadSSOTokenExchange(Context context) {
        final String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);

        return false;
    }

    /**
     * Always returns false after logging the error; nothing is cleared.
     */
    @Override
    public boolean clearSSOTokenExchange(Context context) {
        final String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);

        return false;
    }


    @Override
    public void logout(Context context,AuthorizationCallback authCallback) {
        logout(authCallback);
    }

}
