/*
 * Holds the SDK version string placed in the tracking header.
 */
package oracle.cloud.mobile.utils;

final class Version {
    static final String VERSION = "v18.3.3.0";
}
