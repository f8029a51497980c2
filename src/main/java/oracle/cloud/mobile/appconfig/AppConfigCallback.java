package oracle.cloud.mobile.appconfig;

import oracle.cloud.mobile.utils.McsError;

/**
 * Receives the result of MobileBackend.loadAppConfig.
 */
public interface AppConfigCallback {

    /**
     * @param error null on success, else what went wrong
     * @param appConfig the loaded settings, empty when the request failed
     */
    void onResult(McsError error, AppConfig appConfig);
}
