package oracle.cloud.mobile.authorization;

/**
 * Enumerates the various Authorization types.
 */
public enum AuthType {
    FACEBOOK("facebook"),
    BASIC_AUTH("basic"),
    OAUTH("oauth"),
    SSO("sso"),
    TOKENEXCHANGE("tokenExchange");

    private final String name;

    /**
     * Returns the AAuthentication type created using name.
     * @param name Name to assign to the auth type.
     */
    AuthType(String name) {
        this.name = name;
    }

    /**
     * Validates the equality of specified authentication type string with this authentication type name.
     * @param otherName Auth type name.
     * @return True if otherName is equal to this name.
     */
    public boolean equalsName(String otherName) {

        // Matching ignores case, so "BASIC" and "basic" both equal BASIC_AUTH; null never matches.
        return (otherName == null) ? false : name.equalsIgnoreCase(otherName);
    }

    /**
     * Describes the authentication type as a <code>String</code> object.
     * @return A <code>String</code> object that is the canonical representation of the reference.
     */
    public String toString() {
        // Returns the short configuration name, not the constant name, e.g. "basic" for
        // BASIC_AUTH.
        return this.name;
    }
}
