package oracle.cloud.mobile.logger;

import android.util.Log;

/**
 * Custom Logger for the Mobile Cloud SDK
 */
public class Logger {

    /**
     * Every message goes out under this one Android tag, with the caller's tag folded into the
     * message text instead.
     */
    private static String mAppLogTag = "OmcClient";
    /**
     * Starts enabled, so messages logged before any backend reads its config are still written.
     */
    private static boolean mLogEnabled = true;

    /**
     * Each level writes only while logging is enabled; the flag is process-wide and the last
     * backend to load its config sets it.
     */
    public static void debug(String tag, String message) {
        if (isLogEnabled()) {
            Log.d(mAppLogTag, tag + " : " + message);
        }
    }

    public static void info(String tag, String message) {
        if (isLogEnabled()) {
            Log.i(mAppLogTag, tag + " : " + message);
        }
    }

    public static void error(String tag, String error) {
        if (isLogEnabled()) {
            Log.e(mAppLogTag, tag + " : " + error);
        }
    }

    public static void error(String tag, String error, Throwable throwable) {
        if (isLogEnabled()) {
            Log.e(mAppLogTag, tag + " : " + error, throwable);
        }
    }

    public static void warn(String tag, String message) {
        if (isLogEnabled()) {
            Log.w(mAppLogTag, tag + " : " + message);
        }
    }

    /**
     * Format the log message to put the tag in front, and truncate
     * the tag to 20 characters.
     *
     * @param tag     originating class.
     * @param message Actual logging message.
     * @return formatted message
     */
    private static String formatMessage(String tag, String message) {
        // Tags longer than 20 characters are cut, so "MobileBackendManagerX" becomes
        // "MobileBackendManager".
        if (tag.length() > 20) {
            tag = tag.substring(0, 20);
        }
        return "[" + tag + "]" + message;

    }

    /**
     * Returns the current logging status
     *
     * @return true - enabled, false - disabled
     */
    public static boolean isLogEnabled() {
        return mLogEnabled;
    }

    /**
     * Enable(turn ON) logging
     */
    public static void enableLog() {
        Logger.mLogEnabled = true;
    }

    /**
     * Disable(turn OFF) logging
     */
    public static void disableLog() {
        Logger.mLogEnabled = false;
    }


}
