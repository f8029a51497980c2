package oracle.cloud.mobile.customcode;

/**
 * Receives only whether a custom code request succeeded.
 */
public interface SimpleCustomCodeClientCallBack {

    /**
     * @param status SUCCESS or FAILURE
     */
    void requestCompleted(CustomCodeRequestStatus status);
}
