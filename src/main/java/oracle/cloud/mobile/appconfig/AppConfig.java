package oracle.cloud.mobile.appconfig;

import org.json.JSONObject;

/**
 * The app config settings of a mobile backend, as the server returned them.
 */
public class AppConfig {

    /**
     * Held as given, not copied, so later changes to the object show through getSettings.
     */
    private final JSONObject settings;

    /**
     * @param settings the settings JSON object
     */
    public AppConfig(JSONObject settings) {
        this.settings = settings;
    }

    /**
     * @return the settings; an empty JSON object when none were loaded
     */
    public JSONObject getSettings() {
        return settings;
    }
}
