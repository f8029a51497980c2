package oracle.cloud.mobile.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.utils.ModuleList;

import org.json.JSONObject;

/**
 * Exchanges an identity provider's token for a mobile backend token, and keeps that token, in
 * memory and, when asked, in the app's shared preferences.
 */
class TokenExchangeService {

    private static final String TAG = TokenExchangeService.class.getSimpleName();
    /**
     * Appended to the configured baseUrl.
     */
    private static final String EXCHANGE_PATH = "/mobile/platform/sso/exchange-token";
    /**
     * Name of the shared preferences file that holds only the exchanged token.
     */
    static final String PREFERENCES = "oracle.cloud.mobile.tokenexchange";
    private static final String TOKEN = "token";
    private static final String TOKEN_TYPE = "tokenType";
    private static final String EXPIRES_AT = "expiresAt";

    private final TokenExchangeConfig config;
    private final MobileBackend mobileBackend;
    private volatile SSOAuthToken token;

    TokenExchangeService(TokenExchangeConfig config, MobileBackend mobileBackend) {
        this.config = config;
        this.mobileBackend = mobileBackend;
    }

    /**
     * Asks the server for a token in exchange for the identity provider's token.
     * @param context the app's context, for storing the token
     * @param providerToken the identity provider's token
     * @param callback told of the outcome; a refused token is an error
     * @param storeToken whether to keep the token in the shared preferences too
     */
    void authenticateUsingTokenExchange(final Context context, String providerToken,
            final AuthorizationCallback callback, final boolean storeToken) {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Diagnostic headers go in first, so the Authorization header put next wins on a shared
        // key.
        mobileBackend.populateDiagnosticHeaders(headers);
        // The provider's token is sent as a bearer token; the answer carries the backend's own
        // token.
        headers.put(AuthorizationAgent.AUTH_HEADER, "Bearer " + providerToken);
        if (config.getBackendId() != null) {
            headers.put(AuthorizationAgent.BACKEND_ID, config.getBackendId());
        }
        headers.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(TokenExchangeAuthorization.class.getSimpleName()));
        // A GET with no body; the provider token travels only in the header.
        RestRequest request = new RestRequest(config.getUrl() + EXCHANGE_PATH, RestClient.HttpMethod.GET,
                headers, null, null, config.getConnectionTimeout(), config.getSocketTimeOut());
        request.setAsync(true, new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse response, Exception e) {
                // The response may be null when the request could not be sent.
                JSONObject json = response == null ? null : response.getJsonResponse();
                // An answer without access_token is an error even when no exception came. The
                // error code is 0 when there was no response.
                if (e != null || json == null || json.optString("access_token", null) == null) {
                    Logger.error(TAG, "Token exchange failed: " + (e == null ? "no token in the answer" : e.getMessage()));
                    callback.onCompletion(new ServiceProxyException(response == null ? 0 : response.getHttpStatus(),
                            "Token exchange failed", e));
                    return;
                }
                // A missing token_type defaults to "Bearer". A missing expires_in gives 0, so the
                // token expires at once.
                token = SSOAuthToken.expiringIn(json.optString("access_token"),
                        json.optString("token_type", "Bearer"), json.optLong("expires_in"));
                if (storeToken) {
                    // The three keys mirror what loadSSOTokenExchange reads back. apply() writes
                    // in the background.
                    preferences(context).edit().putString(TOKEN, token.getToken())
                            .putString(TOKEN_TYPE, token.getTokenType())
                            .putLong(EXPIRES_AT, token.getExpiresAt()).apply();
                }
                // The token is set before the callback, so getToken already returns it inside the
                // callback.
                callback.onCompletion(null);
            }
        });
        new RestClient().executeRequest(request);
    }

    private static SharedPreferences preferences(Context context) {
        // The application context gives every caller the same private file, whatever context is
        // passed.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return true when a stored token that is still valid was taken
     */
    boolean loadSSOTokenExchange(Context context) {
        SharedPreferences preferences = preferences(context);
        // Missing keys give a null token and expiry 0, both rejected below.
        SSOAuthToken stored = new SSOAuthToken(preferences.getString(TOKEN, null),
                preferences.getString(TOKEN_TYPE, null), preferences.getLong(EXPIRES_AT, 0));
        if (stored.getToken() == null || !stored.isValid()) {
            return false;
        }
        // Only a valid stored token replaces the one in memory. An expired one stays in the
        // preferences.
        token = stored;
        return true;
    }

    /**
     * Removes the stored token.
     * @return true
     */
    boolean clearSSOTokenExchange(Context context) {
        // clear() empties the whole file, which holds nothing but the token's three keys.
        preferences(context).edit().clear().apply();
        return true;
    }

    /**
     * Drops the token and its stored copy.
     */
    void logout(Context context, AuthorizationCallback callback) {
        token = null;
        clearSSOTokenExchange(context);
        callback.onCompletion(null);
    }

    SSOAuthToken getToken() {
        return token;
    }

    boolean isAuthorized() {
        return token != null && token.isValid();
    }

    /**
     * A token can't be renewed without a new identity provider token: this only tells whether
     * the current one is still valid.
     */
    void refreshToken(RefreshTokenCallback callback) {
        if (isAuthorized()) {
            callback.onComplete(true, null);
        } else {
            callback.onComplete(false, new ServiceProxyException(
                    "The token is missing or has expired: exchange a new identity provider token"));
        }
    }
}
