// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile.configuration;

/**
 * The OAuth 2.0 grants the stand-in can request from a token endpoint.
 */
public enum OAuthAuthorizationGrantType {
    /** The resource owner password grant: the user's username and password. */
    RESOURCE_OWNER,
    /** The client credentials grant: the client id and secret only. */
    CLIENT_CREDENTIALS
}
