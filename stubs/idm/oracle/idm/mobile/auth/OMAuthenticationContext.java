// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile.auth;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.idm.mobile.callback.OMAuthenticationContextCallback;
import oracle.idm.mobile.credentialstore.OMCredential;

/**
 * The result of a sign-in: who signed in, how, and the OAuth token when there is one. A basic-auth
 * or offline context stays valid until logout; an OAuth context until its token expires.
 */
public class OMAuthenticationContext {

    /** The kinds of timeout a context reports. */
    public enum TimeoutType {
        /** The session (for OAuth, the access token) has expired. */
        SESSION_TIMEOUT,
        /** The user has been idle too long; not reported by this stand-in. */
        IDLE_TIMEOUT
    }

    /** How the user was signed in. */
    public enum AuthenticationMode {
        /** By the server. */
        ONLINE,
        /** Against the stored credential, the server being unreachable. */
        OFFLINE
    }

    private static final String TAG = "OMAuthenticationContext";
    private static final String USERNAME_KEY = "javax.xml.ws.security.auth.username";
    private static final String PASSWORD_KEY = "javax.xml.ws.security.auth.password";

    private final AuthenticationMode mode;
    private final String offlineCredentialKey;
    private final String userName;
    private final String password;
    private final boolean hasToken;
    private final Callable<OMToken> tokenRefresher;
    private final OMAuthenticationContextCallback timeoutCallback;
    private final AtomicBoolean signedIn;
    private volatile OMToken token;

    /**
     * Made by the security service when a sign-in succeeds; not meant for apps.
     *
     * @param mode how the user was signed in
     * @param offlineCredentialKey the key of the user's credential in the credential store
     * @param credential the username and plain password used, or null when the flow had none
     * @param token the OAuth access token, or null for basic-auth and offline sign-ins
     * @param tokenRefresher asks the token endpoint for a new token with the same grant; may be
     *        null
     * @param timeoutCallback told when the token is found expired; may be null
     * @param signedIn true until the service logs this context out
     */
    public OMAuthenticationContext(AuthenticationMode mode, String offlineCredentialKey,
            OMCredential credential, OMToken token, Callable<OMToken> tokenRefresher,
            OMAuthenticationContextCallback timeoutCallback, AtomicBoolean signedIn) {
        this.mode = mode;
        this.offlineCredentialKey = offlineCredentialKey;
        this.userName = credential == null ? null : credential.getUserName();
        this.password = credential == null ? null : credential.getUserPassword();
        this.hasToken = token != null;
        this.token = token;
        this.tokenRefresher = tokenRefresher;
        this.timeoutCallback = timeoutCallback;
        this.signedIn = signedIn;
    }

    /**
     * @return the credential store key for this sign-in: AuthKey + "_" + (LoginURL or
     *         OAuthTokenEndpoint)
     */
    public String getOfflineCredentialKey() {
        return offlineCredentialKey;
    }

    /**
     * @param keys ignored: the username and password are always returned
     * @return the username under "javax.xml.ws.security.auth.username" and the password used
     *         under "javax.xml.ws.security.auth.password" (null values when the flow had none)
     */
    public Map<String, Object> getCredentialInformation(String[] keys) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put(USERNAME_KEY, userName);
        info.put(PASSWORD_KEY, password);
        return info;
    }

    /**
     * @return ONLINE or OFFLINE
     */
    public AuthenticationMode getAuthenticatedMode() {
        return mode;
    }

    /**
     * @param scopes ignored (null means all): every current token is returned
     * @return the access token, or an empty list for basic-auth and offline sign-ins and after
     *         logout
     */
    public List<OMToken> getTokens(Set<String> scopes) {
        List<OMToken> tokens = new ArrayList<OMToken>();
        OMToken current = token;
        if (current != null && signedIn.get()) {
            tokens.add(current);
        }
        return tokens;
    }

    /**
     * @return the signed-in username, or null for the client credentials grant
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Tells the timeout callback SESSION_TIMEOUT when the token is found expired.
     *
     * @return false after logout or once the OAuth token has expired
     */
    public boolean isValid() {
        if (!signedIn.get()) {
            return false;
        }
        if (!hasToken || !isExpired(token)) {
            return true;
        }
        if (timeoutCallback != null) {
            timeoutCallback.onTimeout(TimeoutType.SESSION_TIMEOUT, 0);
        }
        return false;
    }

    /**
     * With refresh and an expired token, asks the token endpoint for a new one synchronously on
     * the calling thread and keeps it on success.
     *
     * @param scopes ignored
     * @param refresh whether to ask for a new token when this one has expired
     * @return whether the context is valid now
     */
    public boolean isValid(Set<String> scopes, boolean refresh) {
        if (refresh && hasToken && tokenRefresher != null && signedIn.get()) {
            synchronized (this) {
                if (isExpired(token)) {
                    try {
                        token = tokenRefresher.call();
                    } catch (Exception e) {
                        Log.w(TAG, "Token refresh failed: " + e.getMessage(), e);
                    }
                }
            }
        }
        return isValid();
    }

    private static boolean isExpired(OMToken token) {
        Date expiry = token == null ? null : token.getExpiryTime();
        return token == null || (expiry != null && !expiry.after(new Date()));
    }
}
