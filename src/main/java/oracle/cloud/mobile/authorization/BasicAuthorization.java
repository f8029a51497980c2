/*
 * Signs a user in with HTTP Basic authentication against the mobile backend, or grants anonymous
 * access with the configured anonymous key, and builds the headers that backend requests carry.
 * authenticate stores the credentials in authConfig and hands them to a new BasicAuthService. That
 * service's authorized flag and kept users then drive getHTTPHeaders, isAuthorized, getCurrentUser
 * and validateToken. The anonymous flag is shared state: authenticateAnonymous sets it, and
 * authenticate and logout clear it. fetchCurrentUser and invokeCustomCodeJSONRequest send
 * asynchronous REST requests under the base URL with those headers plus a module tracking header,
 * while token exchange and SSO calls only log an error and report failure.
 */
package oracle.cloud.mobile.authorization;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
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

import org.json.JSONObject;

/**
 * The default authorization agent: HTTP Basic authentication of a user against the mobile
 * backend, or anonymous access with the configured anonymous key.
 */
public class BasicAuthorization implements AuthorizationAgent {

    private static final String TAG = "BasicAuthorization";
    private static final String NOT_SUPPORTED = "This method cannot go with Basic Authorization";
    private BasicAuthConfig authConfig;
    private MobileBackend mobileBackend;
    private BasicAuthService authService;
    private RestClient mClient;
    /** Set by authenticateAnonymous: requests then carry the anonymous key unless a user signs in. */
    private boolean anonymous = false;

    /**
     * Builds the Basic config from the backend's configuration and copies the backend's auth type
     * into it before the network helper is set up with the base URL.
     */
    public BasicAuthorization(MobileBackend backend) {
        this.mobileBackend = backend;
        authConfig = new BasicAuthConfig(backend.getConfig());
        authConfig.setAuthType(backend.getConfig().getAuthType());
        // The config's timeouts are in seconds, NetworkHelper's in milliseconds.
        NetworkHelper.init(authConfig.getUrl(), authConfig.getConnectionTimeout() * 1000,
                authConfig.getSocketTimeOut() * 1000);
    }

    @Override
    public void authenticate(Context context, String userName, String password,
            AuthorizationCallback loginCallback) {
        // A null callback throws at once, because an asynchronous result can only be delivered
        // through it.
        if (loginCallback == null) {
            throw new IllegalArgumentException("Callback can not be null for an Async call");
        }
        // A null or empty username or password is reported through the callback, and no service is
        // built, so the previous service and its state stay as they were.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            loginCallback.onCompletion(new ServiceProxyException("User name or password is empty"));
            return;
        }
        // The credentials go into the shared config before the service is built from it. Each
        // sign-in replaces authService with a new instance, so a previous user's authorized flag
        // and kept users stop counting.
        authConfig.setUsername(userName);
        authConfig.setPassword(password);
        // A user sign-in ends anonymous mode at once, before the sign-in has completed.
        anonymous = false;
        authService = new BasicAuthService(authConfig, mobileBackend);
        authService.authorize(context.getApplicationContext(), loginCallback);
    }

    @Override
    public void authenticateAnonymous(Context context, AuthorizationCallback loginCallback) {
        if (loginCallback == null) {
            throw new IllegalArgumentException("Callback can not be null for an Async call");
        }
        // Anonymous access needs a configured anonymous key; nothing is sent to the server, and
        // the callback is told of success right away.
        if (TextUtils.isEmpty(authConfig.getAnonToken())) {
            loginCallback.onCompletion(new ServiceProxyException("No anonymousKey is configured"));
            return;
        }
        anonymous = true;
        loginCallback.onCompletion(null);
    }

    @Override
    public void logout(AuthorizationCallback loginCallback) {
        // Reads as authService == null || (anonymous && !authorized). With no service, the caller
        // gets "User is not logged in" unless anonymous mode was on, in which case it succeeds. In
        // anonymous mode with no authorized user it succeeds locally. Otherwise the service signs
        // out. Anonymous mode ends in every case.
        if (authService == null || anonymous && !authService.authorized) {
            ServiceProxyException error = anonymous ? null : new ServiceProxyException("User is not logged in");
            anonymous = false;
            loginCallback.onCompletion(error);
            return;
        }
        anonymous = false;
        authService.logout(loginCallback);
    }

    @Override
    public void logout(Context context, AuthorizationCallback loginCallback) {
        // Basic sign-out needs no context.
        logout(loginCallback);
    }

    /**
     * @return the signed-in user's Basic credentials, else the anonymous key once chosen, with
     * the backend id and the SDK info header
     */
    @Override
    public Map<String, String> getHTTPHeaders() {
        Map<String, String> map = new HashMap<String, String>();
        // The user's credentials count only while the service is authorized. Otherwise the
        // anonymous key is used in anonymous mode, and with neither no Authorization header is
        // set. For example, username "a" and password "b" give "a:b", which becomes "Basic YTpi".
        User user = authService == null || !authService.authorized ? null : authService.mUser;
        if (user != null && user.getUsername() != null && user.getPassword() != null) {
            String credentials = user.getUsername() + ":" + user.getPassword();
            // NO_WRAP keeps the encoded value on one line, since Base64's default line breaks
            // would split the header value.
            map.put(AUTH_HEADER, "Basic " + Base64.encodeToString(
                    credentials.getBytes(Charset.forName(ENCODING)), Base64.NO_WRAP));
        } else if (anonymous) {
            // The anonymous key is sent as stored, without being Base64-encoded here.
            map.put(AUTH_HEADER, "Basic " + authConfig.getAnonToken());
        }
        if (authConfig.getBackendId() != null) {
            map.put(BACKEND_ID, authConfig.getBackendId());
        }
        map.put(ModuleList.getKey(),
                ModuleList.getTrackHeaderValue(BasicAuthorization.class.getSimpleName()));
        return map;
    }

    @Override
    public String getAccessToken() {
        // The returned token is the whole Authorization header value, with "Basic " included, or
        // null when getHTTPHeaders set none.
        return getHTTPHeaders().get(AUTH_HEADER);
    }

    @Override
    public User getCurrentUser() {
        // This is the user as the server returned it after the sign-in, and it is null before any
        // sign-in.
        return authService == null ? null : authService.mUserExternal;
    }

    @Override
    public boolean isAuthorized() {
        // True either in anonymous mode or while a signed-in user is authorized.
        return anonymous || (authService != null && authService.authorized);
    }

    @Override
    public void fetchCurrentUser(UserRegistrationCallback userRegistrationCallback) {
        if (null == userRegistrationCallback) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }
        // When the network is unreachable, the callback gets an error and a null user, and no
        // request is sent.
        if (!NetworkHelper.getInstance().isNetworkReachable()) {
            userRegistrationCallback.onComplete(new ServiceProxyException("User is offline"), null);
            return;
        }
        Map<String, String> header = getHTTPHeaders();
        // Overwrites the tracking header that getHTTPHeaders set, so this request is tracked under
        // PopulateUserDetails.
        header.put(ModuleList.getKey(),
                ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        RestRequest requestObj = new RestRequest(authConfig.getUrl() + "/mobile/platform/users/~", HttpMethod.GET);
        requestObj.addHeaders(header);
        requestObj.setConnectionTimeout(authConfig.getConnectionTimeout());
        requestObj.setSocketTimeout(authConfig.getSocketTimeOut());
        requestObj.setAsync(true, getRestCallback(userRegistrationCallback));
        // Each request gets a new RestClient, and the reference in mClient is replaced.
        mClient = new RestClient();
        mClient.executeRequest(requestObj);
    }

    private RestClientCallback getRestCallback(final UserRegistrationCallback userRegistrationCallback) {
        return new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse response, Exception e) {
                // An exception is wrapped in ServiceProxyException. The body is parsed into a User
                // either way, so the callback receives the error together with whatever the parse
                // yields.
                userRegistrationCallback.onComplete(e == null ? null : new ServiceProxyException(e),
                        User.jsonToObject(response.getResponseString()));
            }
        };
    }

    /**
     * Basic credentials hold as long as the signed-in user's credentials are kept, in memory or,
     * with enableOffline, in the credential store.
     */
    @Override
    public boolean validateToken(boolean forceTokenExchange) {
        // Returns false before any sign-in.
        return authService != null && authService.isBasicAuthCredentialValid();
    }

    @Override
    public void refreshToken(RefreshTokenCallback callBack) {
        if (callBack == null) {
            throw new IllegalArgumentException("Callback can not be null for an async request");
        }
        // Nothing is refreshed: the callback gets the current validity, with an error only when it
        // is false.
        boolean valid = validateToken(true);
        callBack.onComplete(valid, valid ? null
                : new ServiceProxyException("Basic Auth Credentials are not valid, please re-authenticate"));
    }

    @Override
    public void refreshTokenAsync(RefreshTokenCallback callBack) {
        // refreshToken already completes through the callback, so both entry points behave the
        // same.
        refreshToken(callBack);
    }

    @Override
    public void setNetworkConnectionTimeout(int time) {
        // Only the connection timeout changes; the socket timeout keeps its configured value.
        authConfig.setConnectionTimeout(time);
    }

    @Override
    public void setAuthType(AuthType authType) {
        // The enum's string form is stored as the auth type.
        authConfig.setAuthType(authType.toString());
    }

    @Override
    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericClientCallBack,
            JSONObject object, String path, HttpMethod method) {
        // Uses the configured connection and socket timeouts.
        invokeCustomCodeJSONRequest(genericClientCallBack, object, path, method,
                authConfig.getConnectionTimeout(), authConfig.getSocketTimeOut());
    }

    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericClientCallBack,
            JSONObject object, String path, HttpMethod method, int conTimeout, int socketTimeout) {
        Map<String, String> header = getHTTPHeaders();
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(
                GenericCustomCodeClientCallBack.class.getSimpleName()));
        // The path is appended under /mobile/custom/; for example, "example/greetings" becomes
        // <url>/mobile/custom/example/greetings.
        RestRequest restRequest = new RestRequest(authConfig.getUrl() + "/mobile/custom/" + path, method);
        restRequest.addHeaders(header);
        // A body is sent only for a method other than GET with a non-empty object. A POST with
        // {"greeting":"hello"} sends that JSON, while a GET or an empty object sends no body.
        if (method != HttpMethod.GET && object != null && object.length() > 0) {
            restRequest.setRequestBody(object.toString());
        }
        restRequest.setConnectionTimeout(conTimeout);
        restRequest.setSocketTimeout(socketTimeout);
        // The caller's callback receives the REST result directly.
        restRequest.setAsync(true, genericClientCallBack);
        mClient = new RestClient();
        mClient.executeRequest(restRequest);
    }

    @Override
    public List getTestUsers() {
        // Names and passwords come from separate settings and are matched by position.
        return authConfig.getTestUserList();
    }

    @Override
    public List getTestUserPasswords() {
        return authConfig.getTestUserPasswordList();
    }

    @Override
    public void authenticateUsingTokenExchange(Context context, String token,
            AuthorizationCallback authorizationCallback) {
        notSupported(authorizationCallback);
    }

    @Override
    public void authenticateUsingTokenExchange(Context context, String token, boolean storeToken,
            AuthorizationCallback authorizationCallback) {
        notSupported(authorizationCallback);
    }

    private void notSupported(AuthorizationCallback callback) {
        Logger.error(TAG, NOT_SUPPORTED);
        // With a null callback the call only logs.
        if (callback != null) {
            callback.onCompletion(new ServiceProxyException(NOT_SUPPORTED));
        }
    }

    @Override
    public boolean loadSSOTokenExchange(Context applicationContext) {
        // SSO token storage is not available with Basic authentication, so load and clear both
        // report false.
        Logger.error(TAG, NOT_SUPPORTED);
        return false;
    }

    @Override
    public boolean clearSSOTokenExchange(Context applicationContext) {
        Logger.error(TAG, NOT_SUPPORTED);
        return false;
    }
}
