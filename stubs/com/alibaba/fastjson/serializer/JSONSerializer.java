/*
 * Stand-in for com.alibaba.fastjson.serializer.JSONSerializer: writes an object as JSON into a
 * SerializeWriter, through Gson, for com.selrovel.pack.common.JsonCast.
 */
package com.alibaba.fastjson.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JSONSerializer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final SerializeWriter out;

    public JSONSerializer(SerializeWriter out) {
        this.out = out;
    }

    public void write(Object obj) {
        String json = GSON.toJson(obj);
        // in JSON text a '/' can only stand inside a string
        if (out.features.contains(SerializerFeature.WriteSlashAsSpecial)) {
            json = json.replace("/", "\\/");
        }
        out.buf.append(json);
    }
}
