// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile.configuration;

/**
 * Whether a sign-in may fall back on a stored credential when the server cannot be reached.
 */
public enum OMConnectivityMode {
    /** Online only. */
    ONLINE,
    /** Online first, with the stored credential when the server cannot be reached. */
    OFFLINE,
    /** The same as OFFLINE in this stand-in. */
    AUTO
}
