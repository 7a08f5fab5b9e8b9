package com.alibaba.doraemon.utils;

import org.json.JSONObject;

import java.util.Map;

public class CommonUtils {

    public static String map2JSONString(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        return new JSONObject(map).toString();
    }
}
