/*
 * Reports fixed version, commit and build-time strings; commit and build time both return
 * "unknown".
 */
package com.selrovel.protocol.version;

public class VersionInfo {

    private static final String VERSION = "1.0";
    private static final String COMMIT = "unknown";
    private static final String BUILD_TIME = "unknown";

    public static String getVersion() {
        return VERSION;
    }

    public static String getCommit() {
        return COMMIT;
    }

    public static String getBuildTime() {
        return BUILD_TIME;
    }
}
