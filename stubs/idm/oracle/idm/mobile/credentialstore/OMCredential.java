// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile.credentialstore;

/**
 * A username and password. One read back from {@link OMCredentialStore} carries the SHA-256 hex
 * hash of the password instead of the password.
 */
public class OMCredential {

    private final String userName;
    private final String userPassword;

    /**
     * @param userName the username
     * @param userPassword the password (or its hash, for a stored credential)
     */
    public OMCredential(String userName, String userPassword) {
        this.userName = userName;
        this.userPassword = userPassword;
    }

    /**
     * @return the username
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the password, or its SHA-256 hex hash for a stored credential
     */
    public String getUserPassword() {
        return userPassword;
    }
}
