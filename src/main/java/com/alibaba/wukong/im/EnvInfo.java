/*
 * Mutable environment snapshot: the SDK level read when the object is created, a network type, and
 * a list of named, timestamped, tagged values.
 */
package com.alibaba.wukong.im;

import android.os.Build;

import java.util.ArrayList;

public class EnvInfo {
    public int sdkVersion = Build.VERSION.SDK_INT;
    public ArrayList<SnapshotItem> items = new ArrayList<SnapshotItem>();
    public int netType;
    
    public static class SnapshotItem {
        public String name;
        public long timestamp;
        public String[] tags;
        public String value;
    }
}
