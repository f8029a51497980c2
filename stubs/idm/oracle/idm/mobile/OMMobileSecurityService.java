// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.OMAuthenticationContext.AuthenticationMode;
import oracle.idm.mobile.auth.OMToken;
import oracle.idm.mobile.callback.OMAuthenticationContextCallback;
import oracle.idm.mobile.callback.OMMobileSecurityServiceCallback;
import oracle.idm.mobile.configuration.OAuthAuthorizationGrantType;
import oracle.idm.mobile.configuration.OMConnectivityMode;
import oracle.idm.mobile.credentialstore.OMCredential;
import oracle.idm.mobile.credentialstore.OMCredentialStore;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

/**
 * Signs a user in over HTTP Basic authentication or an OAuth 2.0 token endpoint, as the
 * configuration map says, and reports each step to an {@link OMMobileSecurityServiceCallback}.
 * Error codes: an HTTP status for a non-2xx answer, "0" when the server cannot be reached, "-1"
 * for a local problem (configuration, call order, missing credentials, unreadable answer).
 */
public class OMMobileSecurityService {

    /** The kinds of sign-in server. */
    public enum AuthServerType {
        /** HTTP Basic authentication against LoginURL. */
        HTTPBasicAuth,
        /** An OAuth 2.0 token endpoint. */
        OAuth20
    }

    private static final String TAG = "OMMobileSecurityService";
    private static final String LOCAL_ERROR = "-1";
    private static final String UNREACHABLE = "0";

    private final Map<String, Object> config;
    private final OMMobileSecurityServiceCallback callback;
    private final OMCredentialStore credentialStore;
    private final OkHttpClient http = new OkHttpClient();
    private volatile boolean setupDone;
    private volatile OMAuthenticationContextCallback contextCallback;
    /** The signed-in context with the flag that its logout clears; null when signed out. */
    private volatile Session session;

    /**
     * @param context any context of the app; its application context is kept
     * @param config the configuration map
     * @param callback told of each step
     * @throws OMMobileSecurityException (code "-1") when an argument is null
     */
    public OMMobileSecurityService(Context context, Map<String, Object> config,
            OMMobileSecurityServiceCallback callback) throws OMMobileSecurityException {
        if (context == null || config == null || callback == null) {
            throw new OMMobileSecurityException(LOCAL_ERROR,
                    "OMMobileSecurityService needs a context, a configuration and a callback");
        }
        Context appContext = context.getApplicationContext();
        this.config = config;
        this.callback = callback;
        this.credentialStore = new OMCredentialStore(appContext != null ? appContext : context);
    }

    /**
     * Checks the configuration and calls onSetupCompleted synchronously on the calling thread,
     * with null or with an exception (code "-1") naming what is missing or invalid.
     */
    public void setup() {
        List<String> problems = new ArrayList<String>();
        Object type = config.get("AuthServerType");
        if (type == AuthServerType.HTTPBasicAuth) {
            if (httpUrl(config.get("LoginURL")) == null) {
                problems.add("LoginURL");
            }
        } else if (type == AuthServerType.OAuth20) {
            Object endpoint = config.get("OAuthTokenEndpoint");
            if (!(endpoint instanceof URL) || httpUrl(endpoint) == null) {
                problems.add("OAuthTokenEndpoint (an http(s) java.net.URL)");
            }
            Object grant = config.get("OAuthAuthorizationGrantType");
            if (!(grant instanceof OAuthAuthorizationGrantType)) {
                problems.add("OAuthAuthorizationGrantType");
            }
            if (config.get("OAuthClientID") == null) {
                problems.add("OAuthClientID");
            }
            if (config.get("OAuthClientSecret") == null) {
                problems.add("OAuthClientSecret");
            }
        } else {
            problems.add("AuthServerType");
        }
        // Set before the callback: the callback may call authenticate() straight away.
        setupDone = problems.isEmpty();
        callback.onSetupCompleted(this, setupDone ? null : new OMMobileSecurityException(
                LOCAL_ERROR, "Setup failed: missing or invalid " + TextUtils.join(", ", problems)));
    }

    /**
     * Asks the callback for the user's credentials (synchronously, for HTTPBasicAuth and the
     * RESOURCE_OWNER grant), then signs in on a background thread and posts
     * onAuthenticationCompleted to the main looper.
     *
     * @throws OMMobileSecurityException (code "-1") before a successful setup, or when no
     *         username and password were given
     */
    public void authenticate() throws OMMobileSecurityException {
        if (!setupDone) {
            throw new OMMobileSecurityException(LOCAL_ERROR,
                    "authenticate() needs a successful setup() first");
        }
        final boolean basic = config.get("AuthServerType") == AuthServerType.HTTPBasicAuth;
        OMCredential credential = null;
        if (basic || isResourceOwnerGrant()) {
            credential = callback.onCredentialsRequired(this);
            if (credential == null || credential.getUserName() == null
                    || credential.getUserPassword() == null) {
                throw new OMMobileSecurityException(LOCAL_ERROR,
                        "Sign-in needs a username and a password");
            }
        }
        final OMCredential userCredential = credential;
        new Thread(new Runnable() {
            @Override
            public void run() {
                signIn(basic, userCredential);
            }
        }, TAG).start();
    }

    /**
     * On a background thread: for HTTPBasicAuth calls LogoutURL (a failure is only logged), then
     * drops the current context, deletes the stored credential when asked, and posts
     * onLogoutCompleted to the main looper.
     *
     * @param forgetCredentials whether to delete the credential stored for offline sign-in
     */
    public void logout(final boolean forgetCredentials) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Session ending = session;
                if (config.get("AuthServerType") == AuthServerType.HTTPBasicAuth) {
                    callLogoutUrl(ending);
                }
                session = null;
                if (ending != null) {
                    ending.signedIn.set(false);
                }
                if (forgetCredentials) {
                    credentialStore.deleteCredential(offlineCredentialKey());
                }
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLogoutCompleted(OMMobileSecurityService.this, null);
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * @return the store of credentials kept for offline sign-in
     */
    public OMCredentialStore getCredentialStoreService() {
        return credentialStore;
    }

    /**
     * @return the configuration map this service was made with
     */
    public Map<String, Object> getMobileSecurityConfig() {
        return config;
    }

    /**
     * @param callback told by contexts signed in from now on when their token has expired
     */
    public void setAuthenticationContextCallback(OMAuthenticationContextCallback callback) {
        this.contextCallback = callback;
    }

    /** Runs on the background thread: signs in and posts the result to the main looper. */
    private void signIn(boolean basic, final OMCredential credential) {
        OMAuthenticationContext context = null;
        OMMobileSecurityException error = null;
        try {
            try {
                context = basic ? basicSignIn(credential) : oauthSignIn(credential);
                if (credential != null && isOn("OfflineAuthAllowed")) {
                    credentialStore.addCredential(context.getOfflineCredentialKey(),
                            credential.getUserName(), credential.getUserPassword());
                }
            } catch (IOException e) {
                context = offlineSignIn(credential, e);
            }
        } catch (OMMobileSecurityException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new OMMobileSecurityException(LOCAL_ERROR, "Sign-in failed: " + e, e);
        }
        if (error != null) {
            Log.w(TAG, "Sign-in failed (" + error.getErrorCode() + "): " + error.getMessage());
        }
        final OMAuthenticationContext result = error == null ? context : null;
        final OMMobileSecurityException failure = error;
        postToMain(new Runnable() {
            @Override
            public void run() {
                callback.onAuthenticationCompleted(OMMobileSecurityService.this, result, failure);
            }
        });
    }

    private OMAuthenticationContext basicSignIn(OMCredential credential)
            throws IOException, OMMobileSecurityException {
        Request.Builder request = new Request.Builder().url(httpUrl(config.get("LoginURL")));
        addCustomHeaders(request);
        request.header("Authorization",
                basicAuthorization(credential.getUserName(), credential.getUserPassword()));
        try (Response response = http.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw httpError("Sign-in", response, null);
            }
        }
        return newContext(AuthenticationMode.ONLINE, credential, null, false);
    }

    private OMAuthenticationContext oauthSignIn(OMCredential credential)
            throws IOException, OMMobileSecurityException {
        return newContext(AuthenticationMode.ONLINE, credential, requestToken(credential), true);
    }

    /** Signs in against the stored credential, the server being unreachable. */
    private OMAuthenticationContext offlineSignIn(OMCredential credential, IOException cause)
            throws OMMobileSecurityException {
        Object mode = config.get("ConnectivityMode");
        if (credential == null
                || (mode != OMConnectivityMode.OFFLINE && mode != OMConnectivityMode.AUTO)) {
            throw new OMMobileSecurityException(UNREACHABLE,
                    "Server unreachable: " + cause.getMessage(), cause);
        }
        OMCredential stored = credentialStore.getCredential(offlineCredentialKey());
        String hash = ByteString.encodeUtf8(credential.getUserPassword()).sha256().hex();
        if (stored == null || !credential.getUserName().equals(stored.getUserName())
                || !hash.equals(stored.getUserPassword())) {
            throw new OMMobileSecurityException(UNREACHABLE, "Server unreachable ("
                    + cause.getMessage() + ") and no matching stored credential for offline"
                    + " sign-in", cause);
        }
        Log.i(TAG, "Server unreachable; signed in offline with the stored credential");
        return newContext(AuthenticationMode.OFFLINE, credential, null, false);
    }

    /** Asks the token endpoint for an access token; credential is null for CLIENT_CREDENTIALS. */
    private OMToken requestToken(OMCredential credential)
            throws IOException, OMMobileSecurityException {
        FormBody.Builder form = new FormBody.Builder();
        if (isResourceOwnerGrant()) {
            form.add("grant_type", "password")
                    .add("username", credential.getUserName())
                    .add("password", credential.getUserPassword());
        } else {
            form.add("grant_type", "client_credentials");
        }
        Object scope = config.get("OAuthScope");
        if (scope != null && scope.toString().length() > 0) {
            form.add("scope", scope.toString());
        }
        String clientAuthorization = basicAuthorization(String.valueOf(config.get("OAuthClientID")),
                String.valueOf(config.get("OAuthClientSecret")));
        Request.Builder request = new Request.Builder()
                .url(httpUrl(config.get("OAuthTokenEndpoint")))
                .post(form.build())
                .header("Authorization", clientAuthorization);
        Object identityDomain = config.get("identityDomain");
        if (isOn("IdentityDomainNameInHeader") && identityDomain != null) {
            request.header("X-User-Identity-Domain-Name", identityDomain.toString());
        }
        try (Response response = http.newCall(request.build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw httpError("Token request", response, body);
            }
            try {
                JSONObject json = new JSONObject(body);
                long expiresIn = json.optLong("expires_in", 0);
                Date expiry = expiresIn > 0
                        ? new Date(System.currentTimeMillis() + expiresIn * 1000) : null;
                return new OMToken("oauth_access_token", json.getString("access_token"),
                        json.optString("token_type", null), expiry);
            } catch (JSONException e) {
                throw new OMMobileSecurityException(LOCAL_ERROR,
                        "Token endpoint answered without a readable access_token: "
                                + e.getMessage(), e);
            }
        }
    }

    /** Makes the context of a sign-in and makes it the current one. */
    private OMAuthenticationContext newContext(AuthenticationMode mode,
            final OMCredential credential, OMToken token, boolean refreshable) {
        Session started = new Session(credential);
        Callable<OMToken> refresher = refreshable ? () -> requestToken(credential) : null;
        OMAuthenticationContext context = new OMAuthenticationContext(mode, offlineCredentialKey(),
                credential, token, refresher, contextCallback, started.signedIn);
        session = started;
        return context;
    }

    private void callLogoutUrl(Session ending) {
        HttpUrl url = httpUrl(config.get("LogoutURL"));
        if (url == null) {
            return;
        }
        try {
            Request.Builder request = new Request.Builder().url(url);
            if (isOn("SendCustomAuthHeadersInLogout")) {
                addCustomHeaders(request);
            }
            if (isOn("SendAuthorizationHeaderInLogout") && ending != null
                    && ending.credential != null) {
                OMCredential user = ending.credential;
                request.header("Authorization",
                        basicAuthorization(user.getUserName(), user.getUserPassword()));
            }
            try (Response response = http.newCall(request.build()).execute()) {
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Logout URL answered HTTP " + response.code());
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Logout URL call failed: " + e.getMessage(), e);
        }
    }

    /** Adds CustomAuthHeaders, skipping null names and values. */
    private void addCustomHeaders(Request.Builder request) {
        Object headers = config.get("CustomAuthHeaders");
        if (headers instanceof Map) {
            for (Map.Entry<?, ?> header : ((Map<?, ?>) headers).entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    request.header(header.getKey().toString(), header.getValue().toString());
                }
            }
        }
    }

    /** AuthKey + "_" + (LoginURL or OAuthTokenEndpoint). */
    private String offlineCredentialKey() {
        Object server = config.get("AuthServerType") == AuthServerType.HTTPBasicAuth
                ? config.get("LoginURL") : config.get("OAuthTokenEndpoint");
        return config.get("AuthKey") + "_" + server;
    }

    /** The error for a non-2xx answer: its status as the code, plus any error_description. */
    private static OMMobileSecurityException httpError(String what, Response response,
            String body) {
        String detail = "";
        if (body != null) {
            try {
                JSONObject json = new JSONObject(body);
                detail = ": " + json.optString("error_description", json.optString("error", ""));
            } catch (JSONException e) {
                // not a JSON error answer
            }
        }
        return new OMMobileSecurityException(String.valueOf(response.code()), what + " failed: "
                + response.request().url() + " answered HTTP " + response.code() + detail);
    }

    private boolean isResourceOwnerGrant() {
        Object grant = config.get("OAuthAuthorizationGrantType");
        return grant == OAuthAuthorizationGrantType.RESOURCE_OWNER;
    }

    private boolean isOn(String key) {
        return Boolean.TRUE.equals(config.get(key));
    }

    private static String basicAuthorization(String user, String password) {
        return Credentials.basic(user, password, StandardCharsets.UTF_8);
    }

    private static HttpUrl httpUrl(Object url) {
        return url == null ? null : HttpUrl.parse(url.toString());
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A signed-in user's credential, and the flag its context checks for logout. */
    private static final class Session {
        final OMCredential credential;
        final AtomicBoolean signedIn = new AtomicBoolean(true);

        Session(OMCredential credential) {
            this.credential = credential;
        }
    }
}
