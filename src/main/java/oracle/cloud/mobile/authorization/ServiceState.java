package oracle.cloud.mobile.authorization;

/**
 * States of an authorization service's sign-in sequence.
 */
enum ServiceState {
    /**
     * Reordering these constants changes their ordinal() and compareTo results.
     */
    PRE_SETUP, SETUP_DONE, AUTH_DONE, TOKEN_RECEIVED, LOGOUT_DONE, EXCEPTION
}
