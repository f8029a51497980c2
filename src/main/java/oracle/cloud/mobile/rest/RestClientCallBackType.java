package oracle.cloud.mobile.rest;

/**
 * Which kind of callback an asynchronous request reports to.
 */
public enum RestClientCallBackType {
    /**
     * Picks which of the REST or the two custom code callback interfaces gets the result.
     */
    REST, SIMPLE_CUSTOM_CODE, GENERIC_CUSTOM_CODE
}
