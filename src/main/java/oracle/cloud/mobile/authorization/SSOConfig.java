package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;

/**
 * SSO Authorization specific configurations are supported here. <br/>
 * <br/>
 * Above all the OAuth configurations , following parameter is
 * supported <br/>
 * <ul>
 * <li>ssoTokenEndPoint
 * </ul>
 *
 */
public class SSOConfig extends OAuthConfig {

    /**
     * Config key read under the SSO section for the token endpoint.
     */
    public static final String SSO_TOKEN_END_POINT = "ssoTokenEndPoint";

    private String tokenEndPoint ;
    public SSOConfig(BaseConfig baseConfig) {
        super(baseConfig , AuthType.SSO);
         // Read after the OAuth settings; getTokenEndPoint returns this value instead of the
         // parent's.
         tokenEndPoint = baseConfig.getParser().getString(SSO_TOKEN_END_POINT, AuthType.SSO);

    }


    @Override
    public String getTokenEndPoint(){
        return tokenEndPoint ;
    }



}
