package oracle.cloud.mobile.config;

/**
 * Configuration of an AnalyticsApp, read from the same configuration files as a mobile backend.
 */
public class AnalyticsBaseConfig extends BaseConfig {

    /**
     * @param parser the parser that has read the configuration files
     */
    public AnalyticsBaseConfig(ConfigFileParser parser) {
        // BaseConfig's constructor runs, so the "basic" authType default applies here too.
        super(parser);
    }
}
