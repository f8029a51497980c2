package oracle.cloud.mobile.customcode;

/**
 * Outcome of a custom code request reported to a SimpleCustomCodeClientCallBack.
 */
public enum CustomCodeRequestStatus {
    /**
     * Only the outcome is reported; no status code or body.
     */
    SUCCESS, FAILURE
}
