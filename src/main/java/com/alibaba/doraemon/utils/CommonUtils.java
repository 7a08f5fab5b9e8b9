/*
 * Static helpers: main-thread guards that throw RuntimeException on the wrong thread, a stack
 * trace rendered as a string, and conversion between a flat JSON object and a string map.
 */
package com.alibaba.doraemon.utils;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CommonUtils {

    public static void throwExceptionNotMainThread() {
        // A thread without a Looper gets null from myLooper, which never equals the main looper,
        // so it counts as off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("this method must be called on the main thread");
        }
    }

    public static void throwExceptionIfInMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("this method must not be called on the main thread");
        }
    }

    public static String getStackMsg(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static Map<String, String> json2Map(String json) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(json);
            // Each value is read with optString, so numbers, arrays and nested objects become
            // their string form.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            // not JSON: no entries
        }
        return map;
    }

    public static String map2JSONString(Map<String, String> map) {
        // A null map gives null, not the text of an empty object.
        if (map == null) {
            return null;
        }
        return new JSONObject(map).toString();
    }
}
