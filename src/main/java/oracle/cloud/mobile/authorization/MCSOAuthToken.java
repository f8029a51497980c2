package oracle.cloud.mobile.authorization;

import java.util.List;
import java.util.Set;

import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.OMToken;

/**
 * The OAuth access token of a signed-in context. It is read from the context on every call, so a
 * token that the context has refreshed is the one returned.
 */
class MCSOAuthToken {

    private final OMAuthenticationContext authContext;
    /**
     * Passed to getTokens as given; null asks for a token of any scope.
     */
    private final Set<String> scopes;

    /**
     * @param authContext the signed-in context
     * @param scopes the scopes the token is for; null for any
     */
    MCSOAuthToken(OMAuthenticationContext authContext, Set<String> scopes) {
        this.authContext = authContext;
        this.scopes = scopes;
    }

    private OMToken getToken() {
        if (authContext == null) {
            return null;
        }
        List<OMToken> tokens = authContext.getTokens(scopes);
        // The first token is used when there are several; a null or empty list gives null.
        return tokens == null || tokens.isEmpty() ? null : tokens.get(0);
    }

    /**
     * @return the access token, or null when the context holds none
     */
    public String getAccessToken() {
        // Re-read on every call, so two calls can differ once the context refreshes the token.
        OMToken token = getToken();
        return token == null ? null : token.getValue();
    }

    /**
     * @return the token type, such as "Bearer", or null when the context holds no token
     */
    public String getTokenType() {
        OMToken token = getToken();
        return token == null ? null : token.getTokenType();
    }
}
