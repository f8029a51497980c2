package oracle.cloud.mobile.authorization;

/**
 * A token issued by the mobile backend for a single sign-on or a token exchange: the token, its
 * type and when it expires.
 */
public class SSOAuthToken {

    private final String token;
    private final String tokenType;
    private final long expiresAt;

    /**
     * @param token the access token
     * @param tokenType its type, such as "Bearer"
     * @param expiresAt when it expires, in milliseconds since the epoch
     */
    public SSOAuthToken(String token, String tokenType, long expiresAt) {
        this.token = token;
        this.tokenType = tokenType;
        this.expiresAt = expiresAt;
    }

    /**
     * @param token the access token
     * @param tokenType its type
     * @param expiresIn its lifetime in seconds from now
     * @return the token
     */
    static SSOAuthToken expiringIn(String token, String tokenType, long expiresIn) {
        // The lifetime in seconds becomes an absolute time in milliseconds: 3600 gives now +
        // 3,600,000. 0 gives a token that isValid already rejects.
        return new SSOAuthToken(token, tokenType, System.currentTimeMillis() + expiresIn * 1000);
    }

    public String getToken() {
        return token;
    }

    public String getTokenType() {
        return tokenType;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     * @return the Authorization header's value, "&lt;type&gt; &lt;token&gt;"
     */
    public String getAuthHeaderValue() {
        return tokenType + " " + token;
    }

    /**
     * @return whether the token has not expired yet
     */
    public boolean isValid() {
        // Strictly less: the token is invalid from the exact expiry millisecond on.
        return System.currentTimeMillis() < expiresAt;
    }
}
