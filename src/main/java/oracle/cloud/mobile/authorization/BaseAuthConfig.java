package oracle.cloud.mobile.authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.ConfigFileParser;

/**
 * Settings shared by every authorization type: the backend's base URL and timeouts, the auth type
 * in use, the credentials of the user being signed in and the configured test users.
 */
public class BaseAuthConfig {

    /**
     * The timeouts and auth type are copied from baseConfig once; the setters change only this
     * copy.
     */
    private final BaseConfig baseConfig;
    private int connectionTimeout;
    private int socketTimeOut;
    private String authType;
    /**
     * Username and password stay null until a sign-in sets them.
     */
    private String username;
    private String password;

    /**
     * @param parser the parser that has read the configuration files
     */
    public BaseAuthConfig(ConfigFileParser parser) {
        baseConfig = new BaseConfig(parser);
        connectionTimeout = baseConfig.getConnectionTimeout();
        socketTimeOut = baseConfig.getSocketTimeOut();
        authType = baseConfig.getAuthType();
    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    /**
     * @return the base URL of the mobile backend
     */
    public String getUrl() {
        return baseConfig.getUrl();
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeOut() {
        return socketTimeOut;
    }

    public void setSocketTimeOut(int socketTimeOut) {
        this.socketTimeOut = socketTimeOut;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the test users' names, configured as a comma-separated testUsers setting
     */
    public List<String> getTestUserList() {
        // Names and passwords pair up by position; the lists differ in length when the two
        // settings do.
        return split(baseConfig.getParser().getString("testUsers", null));
    }

    /**
     * @return the test users' passwords, in the same order, from the testUserPasswords setting
     */
    public List<String> getTestUserPasswordList() {
        return split(baseConfig.getParser().getString("testUserPasswords", null));
    }

    /**
     * Null or blank gives an empty list. Items are trimmed, and inner empty items are kept: "a,
     * ,b" gives [a, "", b]. String.split drops trailing empty items, so "a,b," gives [a, b].
     */
    private static List<String> split(String value) {
        List<String> list = new ArrayList<String>();
        if (value != null && !value.trim().isEmpty()) {
            for (String item : Arrays.asList(value.split(","))) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
