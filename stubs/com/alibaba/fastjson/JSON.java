/*
 * Stand-in for com.alibaba.fastjson.JSON (the maker's own JSON library, not used here): the two parse
 * calls of com.selrovel.pack.common.JsonCast, handed on to Gson.
 */
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class JSON {

    static final Gson GSON = new Gson();

    public static <T> T parseObject(byte[] bytes, Type type) {
        return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), type);
    }

    /** A JSON array whose items are read one per type, in order. */
    public static List<Object> parseArray(String text, Type[] types) {
        JsonArray array = JsonParser.parseString(text).getAsJsonArray();
        List<Object> list = new ArrayList<Object>(types.length);
        for (int i = 0; i < types.length; i++) {
            list.add(i < array.size() ? GSON.fromJson(array.get(i), types[i]) : null);
        }
        return list;
    }
}
