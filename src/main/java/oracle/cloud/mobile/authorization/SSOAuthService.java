package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;

/**
 * Single sign-on: the user signs in on a web page at the configured ssoTokenEndPoint, shown in a
 * WebView on the activity, and the page returns the token by redirecting to the configured
 * oAuthRedirectUri with access_token, token_type and expires_in in its fragment or query.
 */
class SSOAuthService {

    private static final String TAG = SSOAuthService.class.getSimpleName();

    private final SSOConfig ssoConfig;
    private volatile SSOAuthToken token;

    SSOAuthService(SSOConfig ssoConfig, MobileBackend mobileBackend) {
        this.ssoConfig = ssoConfig;
    }

    /**
     * Starts the sign-in page; the callback is told once the page has returned the token.
     */
    void authorizeSSO(Activity activity, boolean clearCookies, AuthorizationCallback callback) {
        // A start failure is reported here at once; a successful start is reported later, from the
        // page's redirect.
        ServiceProxyException error = startSignIn(activity, clearCookies, callback);
        if (error != null && callback != null) {
            callback.onCompletion(error);
        }
    }

    /**
     * Starts the sign-in page.
     * @return why it could not be started, or null
     */
    ServiceProxyException authorizeSSO(Activity activity, boolean clearCookies) {
        return startSignIn(activity, clearCookies, null);
    }

    private ServiceProxyException startSignIn(Activity activity, boolean clearCookies,
            final AuthorizationCallback callback) {
        // Read once and captured by the WebViewClient below, which compares each URL against this
        // prefix.
        final String redirect = ssoConfig.getRedirectEndPoint();
        // Nothing is shown or loaded unless all three are present, and the error is returned, not
        // thrown.
        if (activity == null || ssoConfig.getTokenEndPoint() == null || redirect == null) {
            return new ServiceProxyException("An activity, ssoTokenEndPoint and oAuthRedirectUri are needed for SSO");
        }
        if (clearCookies) {
            // Without this, the page can reuse an existing session cookie and skip asking for
            // credentials.
            CookieManager.getInstance().removeAllCookies(null);
        }
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every other URL, such as the sign-in form's own pages, loads in the WebView as
                // usual.
                if (!url.startsWith(redirect)) {
                    return false;
                }
                Uri answer = Uri.parse(url.replace('#', url.contains("?") ? '&' : '?'));
                String accessToken = answer.getQueryParameter("access_token");
                String expiresIn = answer.getQueryParameter("expires_in");
                ((ViewGroup) view.getParent()).removeView(view);
                ServiceProxyException error = null;
                if (accessToken == null) {
                    error = new ServiceProxyException("The sign-in page returned no token");
                } else {
                    String type = answer.getQueryParameter("token_type");
                    // A missing token_type defaults to "Bearer". A missing expires_in gives 0, so
                    // the token is already expired and isAuthorized is false.
                    token = SSOAuthToken.expiringIn(accessToken, type == null ? "Bearer" : type,
                            expiresIn == null ? 0 : Long.parseLong(expiresIn));
                    Logger.debug(TAG, "SSO token received");
                }
                if (callback != null) {
                    callback.onCompletion(error);
                }
                // True keeps the WebView from loading the redirect URI itself.
                return true;
            }
        });
        activity.addContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(ssoConfig.getTokenEndPoint());
        return null;
    }

    SSOAuthToken getToken() {
        return token;
    }

    boolean isAuthorized() {
        return token != null && token.isValid();
    }

    /**
     * Drops the token.
     */
    void logout(AuthorizationCallback callback) {
        token = null;
        // The callback must not be null here, unlike in authorizeSSO.
        callback.onCompletion(null);
    }

    /**
     * An SSO token can't be renewed without the user signing in again: this only tells whether
     * the current one is still valid.
     */
    void refreshToken(RefreshTokenCallback callback) {
        if (isAuthorized()) {
            callback.onComplete(true, null);
        } else {
            callback.onComplete(false, new ServiceProxyException(
                    "The token is missing or has expired: sign in again"));
        }
    }
}
