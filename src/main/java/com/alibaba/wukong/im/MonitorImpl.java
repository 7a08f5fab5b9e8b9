/*
 * An EventMarker that keeps nothing from the Context it receives.
 */
package com.alibaba.wukong.im;

import android.content.Context;

/**
 * The MONITOR artifact.
 */
public class MonitorImpl implements EventMarker {

    public MonitorImpl(Context context) {
    }
}
