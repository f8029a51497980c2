/*
 * Builds a header value of the form "Android <version> [<module label>]", where the label is
 * chosen by matching the lowercased caller class name against a fixed key table; getKey supplies
 * the header name to pair it with.
 */
package oracle.cloud.mobile.utils;

import java.util.HashMap;
import java.util.Iterator;

import oracle.cloud.mobile.logger.Logger;

public class ModuleList {

    private static String CLIENT_SDK_INFO = "Oracle-Mobile-Client-SDK-Info";
    private static String BASE_VERSION = Version.VERSION;
    private static String OS_NAME = "Android";
    private static String TRACK_HEADER = "";

    /**
     * Keys are all lowercase so they can match the lowercased class name.
     */
    private static HashMap<String, String> modules;

    static {
        modules = new HashMap<String, String>();
        modules.put("authorization", "Authorization");
        modules.put("analytics", "MCSAnalytics");
        modules.put("cxa", "Analytics");
        modules.put("location", "Location");
        modules.put("notifications", "Notifications");
        modules.put("customcode", "Custom Code");
        modules.put("user", "UserManagement");
        modules.put("appconfig", "App Config");
        modules.put("storage", "Storage");
        modules.put("sync", "Sync");
    }


    public static String getKey() {
        return CLIENT_SDK_INFO;
    }

    public static String getTrackHeaderValue(String className) {
        // Returned from a local, so a concurrent call cannot swap in its own module's label.
        String trackHeader = OS_NAME + " " + BASE_VERSION + " [" + getModuleName(className) + "]";
        TRACK_HEADER = trackHeader;
        return trackHeader;
    }

    /**
     * Returns the label of the first key found as a substring, else "Authorization"; HashMap
     * iteration order is unspecified, so a name containing two keys, such as
     * "AnalyticsUserHelper", may map to either label, and a null className throws
     * NullPointerException.
     */
    static String getModuleName(String className) {

        Logger.debug("ModuleList", className);

        Iterator<String> setIterator = modules.keySet().iterator();
        while (setIterator.hasNext()) {
            String key = setIterator.next();

            if (className.toLowerCase().contains(key)) {
                return modules.get(key);
            }
        }
        return "Authorization";
    }
}
