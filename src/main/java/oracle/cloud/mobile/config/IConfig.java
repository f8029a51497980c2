package oracle.cloud.mobile.config;

/**
 * Configuration held by a service proxy: the backend's base configuration and, for proxies
 * created by an AnalyticsApp, the analytics configuration.
 */
public interface IConfig {

    /**
     * @return the base configuration of the mobile backend, or null when there is none
     */
    BaseConfig getBaseConfig();

    /**
     * @return the analytics configuration, or null when there is none
     */
    AnalyticsBaseConfig getAnalyticsBaseConfig();
}
