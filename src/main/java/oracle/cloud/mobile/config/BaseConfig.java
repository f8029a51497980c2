package oracle.cloud.mobile.config;

import oracle.cloud.mobile.authorization.AuthType;

/**
 * The top-level settings of a mobile backend, read through a {@link ConfigFileParser}.
 */
public class BaseConfig {

    private final ConfigFileParser parser;
    private String authType;

    /**
     * @param parser the parser that has read the configuration files
     */
    public BaseConfig(ConfigFileParser parser) {
        this.parser = parser;
        String configured = parser.getString("authType", null);
        // No configured authType means BASIC_AUTH's name. setAuthType later changes only this
        // field, never the parser.
        this.authType = configured == null ? AuthType.BASIC_AUTH.toString() : configured;
    }

    public ConfigFileParser getParser() {
        return parser;
    }

    /**
     * @return the base URL of the mobile backend
     */
    public String getUrl() {
        // Top level or dynamic property only; parseXML has already rejected a file without it.
        return parser.getString("baseUrl", null);
    }

    /**
     * @return the auth type's name, such as "basic" or "oauth"; "basic" when none is configured
     */
    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public boolean getLogEnabled() {
        // false when absent, since getBoolean parses null as false.
        return parser.getBoolean("enableLogging", null);
    }

    /**
     * @return the connection timeout in seconds
     */
    public int getConnectionTimeout() {
        // 0 when absent. A non-numeric value throws NumberFormatException.
        return parser.getInteger("connectionTimeout", null);
    }

    /**
     * @return the socket (read) timeout in seconds
     */
    public int getSocketTimeOut() {
        return parser.getInteger("socketTimeout", null);
    }

    public String getBackendName() {
        return parser.getString("mobileBackendName", null);
    }

    public String getBackendVersion() {
        return parser.getString("mobileBackendVersion", null);
    }

    /**
     * @return the OAuth scopes to ask for, or null when none are configured
     */
    public String getIDCSScopes() {
        // With no auth type given, a section's idcsScopes is never seen here.
        return parser.getString("idcsScopes", null);
    }
}
