package com.alibaba.wukong.im;

/**
 * Switches of the IM SDK.
 */
public class IMConstants {

    /** Profiles are kept and fetched; when off, users are only open ids and versions. */
    public static boolean USER_AVAILABLE = true;

    private IMConstants() {
    }
}
