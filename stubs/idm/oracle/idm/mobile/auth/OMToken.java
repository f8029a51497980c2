// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile.auth;

import java.util.Date;

/**
 * A token a server issued, such as an OAuth access token.
 */
public class OMToken {

    private final String name;
    private final String value;
    private final String tokenType;
    private final Date expiryTime;

    /**
     * Made by the security service when a server issues a token.
     *
     * @param name the token's name, such as "oauth_access_token"
     * @param value the token itself
     * @param tokenType the token type, such as "Bearer"; may be null
     * @param expiryTime when it expires; null when the server did not say
     */
    public OMToken(String name, String value, String tokenType, Date expiryTime) {
        this.name = name;
        this.value = value;
        this.tokenType = tokenType;
        this.expiryTime = expiryTime == null ? null : new Date(expiryTime.getTime());
    }

    /**
     * @return the token's name, such as "oauth_access_token"
     */
    public String getName() {
        return name;
    }

    /**
     * @return the token itself
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the token type, such as "Bearer", or null
     */
    public String getTokenType() {
        return tokenType;
    }

    /**
     * @return when the token expires, or null when the server did not say
     */
    public Date getExpiryTime() {
        return expiryTime == null ? null : new Date(expiryTime.getTime());
    }
}
