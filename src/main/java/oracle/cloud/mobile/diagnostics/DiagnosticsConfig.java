/*
 * Adapts a BaseConfig to the IConfig interface for diagnostics, exposing the wrapped config and
 * its URL but no analytics config.
 */
package oracle.cloud.mobile.diagnostics;

import oracle.cloud.mobile.config.AnalyticsBaseConfig;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

/**
 * @hide
 */
public class DiagnosticsConfig implements IConfig {

    private BaseConfig baseConfig;

    public DiagnosticsConfig(BaseConfig config) {
        baseConfig = config;
    }


    @Override
    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    @Override
    public AnalyticsBaseConfig getAnalyticsBaseConfig() {
        // Diagnostics carries no analytics settings, so callers get null here.
        return null;
    }

    /**
     * This is the URL of the server that is being accessed
     */
    public String getBaseUrl() {
        // Reads through the wrapped config, so a null passed to the constructor surfaces here as a
        // NullPointerException.
        return baseConfig.getUrl();
    }
}
