package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;

/**
 * Settings of the token exchange authorization, read from the tokenExchange section.
 */
public class TokenExchangeConfig extends BaseAuthConfig {

    private final String mMobileBackendID;

    public TokenExchangeConfig(BaseConfig baseConfig) {
        super(baseConfig.getParser());
        // Looked up as dynamic property, then the tokenExchange section, then the top level. It is
        // null when none has it, and then no backend id header is sent.
        mMobileBackendID = baseConfig.getParser().getString("mobileBackendId", AuthType.TOKENEXCHANGE);
    }

    /**
     * @return the mobile backend ID
     */
    public String getBackendId() {
        return mMobileBackendID;
    }
}
