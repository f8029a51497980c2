package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;

/**
 * This class contains properties used to configure the Mobile Backend Basic Authentication.
 */
public class BasicAuthConfig extends BaseAuthConfig {

    /**
     * Appended to the configured baseUrl, so baseUrl is expected without a trailing slash to avoid
     * a double slash.
     */
    static final String AUTH_LOGIN_URL = "/mobile/platform/users/login";
    static final String AUTH_LOGOUT_URL = "/mobile/platform/users/logout";

    private final String anonToken;
    private final String loginURL;
    private final String logoutURL;
    private final String mMobileBackendID;
    private boolean offlineAuthEnabled;
    private final String identityDomain;
    /**
     * This is the <code>BasicAuthConfig</code> constructor. It is used to initialize the anonymous token and authentication URL from the <code>oracle_mobile_cloud_config.xml</code> file.
     * @param baseConfig the <code>BaseConfig</code> instance created while initializing the <code>ServiceProxy</code>.
     */
    public BasicAuthConfig(BaseConfig baseConfig) {
        super(baseConfig.getParser());
        // Each setting is read for the auth type passed in, BASIC_AUTH in this constructor, so
        // several auth sections can coexist in one config file.
        this.loginURL = baseConfig.getParser().getString("baseUrl", AuthType.BASIC_AUTH) + AUTH_LOGIN_URL;
        this.logoutURL = baseConfig.getParser().getString("baseUrl", AuthType.BASIC_AUTH) + AUTH_LOGOUT_URL;
        this.anonToken = baseConfig.getParser().getString("anonymousKey", AuthType.BASIC_AUTH);
        this.mMobileBackendID = baseConfig.getParser().getString("mobileBackendId", AuthType.BASIC_AUTH);
        offlineAuthEnabled = baseConfig.getParser().getBoolean("enableOffline", AuthType.BASIC_AUTH);
        identityDomain = baseConfig.getParser().getString("identityDomain", AuthType.BASIC_AUTH);
    }

    /**
     * This is the <code>BasicAuthConfig</code> constructor. It is used to initialize the anonymous token and authentication URL from the <code>oracle_mobile_cloud_config.xml</code> file.
     * @param baseConfig the <code>BaseConfig</code> instance created while initializing the <code>ServiceProxy</code>.
     * @param authType Authorization type used for Mobile Cloud authentication.
     */
    public BasicAuthConfig(BaseConfig baseConfig, AuthType authType) {
        // Used when basic-style login URLs are built from another auth type's section of the
        // config.
        super(baseConfig.getParser());
        this.loginURL = baseConfig.getParser().getString("baseUrl", authType) + AUTH_LOGIN_URL;
        this.logoutURL = baseConfig.getParser().getString("baseUrl", authType) + AUTH_LOGOUT_URL;
        this.anonToken = baseConfig.getParser().getString("anonymousKey", authType);
        this.mMobileBackendID = baseConfig.getParser().getString("mobileBackendId", authType);
        offlineAuthEnabled = baseConfig.getParser().getBoolean("enableOffline", authType);
        identityDomain = baseConfig.getParser().getString("identityDomain", authType);
    }

    /**
     * @return The anonymous token for accessing a service proxy without basic authentication.
     */
    public String getAnonToken() {
        return anonToken;
    }

    /**
     * @return The logout URL for basic authentication.
     */
    public String getLogoutURL() {
        return this.logoutURL;
    }

    /**
     * @return The login URL for basic authentication.
     */
    public String getLoginURL() { return this.loginURL; }

    /**
     * @return The mobile backend ID.
     */
    public String getBackendId() { return mMobileBackendID; }

    /**
     * @return True if offline auth is enabled, otherwise false.
     */
    public boolean getOfflineAuthEnabled() {
        return offlineAuthEnabled;
    }

    /**
     * @return The identity domain.
     */
    public String getIdenityDomain() {
        return identityDomain;
    }
}
