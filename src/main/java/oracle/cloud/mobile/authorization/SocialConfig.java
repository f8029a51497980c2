/*
 * Holds social login settings read from the backend configuration under the FACEBOOK auth type: an
 * app id, a comma-separated scope string, and a choice between read and publish permission. The
 * two permission flags start as read and their setters keep them opposite.
 */
package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;

/**
 * Social Authorization specific configurations are supported here. <br/>
 * <br/>
 * Above all the MobileBackend configurations , following paramters are
 * supported <br/>
 * <ul>
 * <li>appId
 * <li>scopes
 * </ul>
 * <p/>
 */
public class SocialConfig extends BasicAuthConfig {

    private final String appID;
    private String scopes;
    private boolean loginWithReadPermission = true;
    private boolean loginWithPublishPermission = false;

    public SocialConfig(BaseConfig baseConfig) {
        super(baseConfig, AuthType.FACEBOOK);
        // Both values come from the parser's FACEBOOK section; appID is fixed, while scopes can be
        // replaced later.
        this.appID = baseConfig.getParser().getString("appId", AuthType.FACEBOOK);
        this.scopes = baseConfig.getParser().getString("scopes", AuthType.FACEBOOK);
    }

    public String getAppID() {
        return appID;
    }

    public String getScopes() {
        return scopes;
    }

    /**
     * Splits on commas without trimming, so "email, public_profile" gives "email" and "
     * public_profile".
     */
    public String[] getScopesArray() {
        return scopes.split(",");
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    public boolean isLoginWithReadPermission() {
        return loginWithReadPermission;
    }

    public void setLoginWithReadPermission(boolean loginWithReadPermission) {
        // Also sets the publish flag to the opposite, so exactly one of the two flags is true at
        // any time.
        this.loginWithReadPermission = loginWithReadPermission;
        this.loginWithPublishPermission = !loginWithReadPermission;
    }

    public boolean isLoginWithPublishPermission() {
        return loginWithPublishPermission;
    }

    public void setLoginWithPublishPermission(boolean loginWithPublishPermission) {
        // Mirror of setLoginWithReadPermission; passing true leaves the read flag false.
        this.loginWithPublishPermission = loginWithPublishPermission;
        this.loginWithReadPermission = !loginWithPublishPermission;
    }
}
