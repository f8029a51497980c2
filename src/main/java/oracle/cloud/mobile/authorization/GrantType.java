package oracle.cloud.mobile.authorization;

/**
 * OAuth grant types, numbered 1 to 4 in the oAuthGrantType setting.
 */
public enum GrantType {
    /**
     * name() and ordinal() follow these declarations, so renaming or reordering the constants
     * changes them. Ordinals run 0 to 3.
     */
    AUTHERIZATION_CODE_GRANT, IMPLICIT_GRANT, RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT, CLIENT_CREDENTIALS_GRANT
}
