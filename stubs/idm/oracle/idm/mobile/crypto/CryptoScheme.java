// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile.crypto;

/**
 * Crypto schemes a configuration may name. The stand-in accepts the value but does not use it.
 */
public enum CryptoScheme {
    /** AES. */
    AES
}
