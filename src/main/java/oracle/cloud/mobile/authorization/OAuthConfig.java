/*
 * Reads OAuth settings once, at construction, from the configuration's parser into fields that the
 * getters then return unchanged. One constructor resolves every key under AuthType.OAUTH, and the
 * other resolves them under a caller-supplied auth type. The username and password go to the base
 * class through its setters instead of local fields. The grant type is stored as a plain int and
 * is mapped to a GrantType value on each call to getGrantType.
 */
package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;

/**
 * Object representing OAuth based configuration.
 */
class OAuthConfig extends BaseAuthConfig {
    /**
     * Log tag that the resource owner grant service also uses for all of its log lines.
     */
    public static final String TAG = "OAuthService";

    public static final String OAUTH_CLIENT_ID = "oAuthClientId";
    /**
     * Property keys looked up through the parser; the grant type key is also tested in the
     * parser's raw property map before it is read.
     */
    public static final String OAUTH_GRANT_TYPE = "oAuthGrantType";
    public static final String OAUTH_REDIRECT_END_POINT = "oAuthRedirectUri";
    public static final String OAUTH_USERNAME = "oAuthUserName";
    public static final String OAUTH_PASSWORD = "oAuthPassword";

    private String          tokenEndPoint;
    private String          clientId;
    private String          clientSecret;
    private String          authEndPoint;
    private String          redirectEndPoint;
    // defaults to RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT
    private int             grantType = 3;
    private String          identityDomain;
    /**
     * When true, the grant service allows offline authentication in AUTO connectivity mode; when
     * false it uses ONLINE mode and falls back to the configured username and password for its
     * user object.
     */
    private boolean         offlineAuthEnabled;

    /**
     * Constructor which obtains information from the supplied Configuration
     *
     * @param config Configuration to get parameters from
     */
    public OAuthConfig(BaseConfig config) {

        super(config.getParser());

        tokenEndPoint = config.getParser().getString("oAuthTokenEndPoint", AuthType.OAUTH);
        clientId = config.getParser().getString("clientId", AuthType.OAUTH);
        clientSecret = config.getParser().getString("clientSecret", AuthType.OAUTH);
        // Reads the same oAuthTokenEndPoint key as tokenEndPoint, so getAuthEndPoint returns the
        // token endpoint value.
        authEndPoint  = config.getParser().getString("oAuthTokenEndPoint", AuthType.OAUTH);
        redirectEndPoint  = config.getParser().getString(OAUTH_REDIRECT_END_POINT, AuthType.OAUTH);

        // The grant service clears both values with null setters after a successful authorization,
        // once it has copied them into its user object.
        setUsername(config.getParser().getString(OAUTH_USERNAME, AuthType.OAUTH));
        setPassword(config.getParser().getString(OAUTH_PASSWORD, AuthType.OAUTH));
        // Presence is tested in the unscoped property map but the value is read scoped to OAUTH;
        // when the key is absent, grantType keeps its default of 3.
        if(config.getParser().getProperties().get(OAUTH_GRANT_TYPE) != null)
            grantType = config.getParser().getInteger(OAUTH_GRANT_TYPE, AuthType.OAUTH);

        identityDomain = config.getParser().getString("identityDomain", AuthType.OAUTH);
        offlineAuthEnabled = config.getParser().getBoolean("enableOffline", AuthType.OAUTH);

    }

    /**
     * Constructor which obtains information from the supplied Configuration, for the specified authorization type (e.g IDCS)
     *
     * @param config Configuration to get parameters from
     */
    public OAuthConfig(BaseConfig config, AuthType authType) {

        super(config.getParser());

        // Same reads as the OAUTH constructor, but each key is resolved under the given authType
        // instead.
        tokenEndPoint = config.getParser().getString("oAuthTokenEndPoint", authType);
        clientId = config.getParser().getString("clientId", authType);
        clientSecret = config.getParser().getString("clientSecret", authType);
        authEndPoint  = config.getParser().getString("oAuthTokenEndPoint", authType);
        redirectEndPoint  = config.getParser().getString(OAUTH_REDIRECT_END_POINT, authType);

        setUsername(config.getParser().getString(OAUTH_USERNAME, authType));
        setPassword(config.getParser().getString(OAUTH_PASSWORD, authType));
        // The presence check still uses the unscoped property map, while the value itself is read
        // under authType.
        if(config.getParser().getProperties().get(OAUTH_GRANT_TYPE) != null)
            grantType = config.getParser().getInteger(OAUTH_GRANT_TYPE, authType);

        identityDomain = config.getParser().getString("identityDomain", authType);
        offlineAuthEnabled = config.getParser().getBoolean("enableOffline", authType);

    }

    private String getFormattedClientId(BaseConfig config) {
        String clientID = config.getParser().getString(OAUTH_CLIENT_ID, AuthType.OAUTH);
        String values[] = clientID.split("/");
        return config.getBackendName() + "/" +  config.getBackendVersion() + "/" + values[values.length-1];
    }

    public boolean getOfflineAuthEnabled() {
        return offlineAuthEnabled;
    }

    /**
     * Get existing token endpoint
     * @return token endpoint
     */
    public String getTokenEndPoint() {
        return tokenEndPoint;
    }

    /**
     * Get existing client id
     * @return client id
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Get existing client secret
     * @return client secret
     */
    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * Get existing auth endpoint
     * @return auth endpoint.
     */
    public String getAuthEndPoint() {
        return authEndPoint;
    }


    /**
     * Get existing redirect end point
     * @return the redirect endpoint
     */
    public String getRedirectEndPoint(){
        return redirectEndPoint;
    }

    public String getIdentityDomain() {return identityDomain;}

    /**
     * Get existing value for grant type
     * @return one of GrantType; defaults to RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT
     */
    public GrantType getGrantType() {
        // Starts at the resource owner type, so any stored value outside 1 to 4 falls back to it;
        // for example, grantType 7 reaches default and returns
        // RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT, while 1 yields AUTHERIZATION_CODE_GRANT.
        GrantType type = GrantType.RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT;

        switch (grantType) {

            // AUTHERIZATION_CODE_GRANT
            case 1:
                type = GrantType.AUTHERIZATION_CODE_GRANT;
                break;

            // IMPLICIT_GRANT
            case 2:
                type = GrantType.IMPLICIT_GRANT;
                break;

            // RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT
            case 3:
                type = GrantType.RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT;
                break;

            // CLIENT_CREDENTIALS_GRANT
            case 4:
                type = GrantType.CLIENT_CREDENTIALS_GRANT;
                break;

            default:
                break;
        }
        return type;
    }
}
