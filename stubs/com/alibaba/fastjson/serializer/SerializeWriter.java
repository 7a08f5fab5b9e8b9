/*
 * Stand-in for com.alibaba.fastjson.serializer.SerializeWriter: the JSON text buffer that
 * com.selrovel.pack.common.JsonCast fills through JSONSerializer, with its feature switches.
 */
package com.alibaba.fastjson.serializer;

import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.Set;

public final class SerializeWriter {

    final StringBuilder buf = new StringBuilder();

    final Set<SerializerFeature> features = EnumSet.noneOf(SerializerFeature.class);

    public void config(SerializerFeature feature, boolean state) {
        if (state) {
            features.add(feature);
        } else {
            features.remove(feature);
        }
    }

    public byte[] toBytes(String charsetName) {
        return buf.toString().getBytes(Charset.forName(charsetName));
    }

    public void close() {
        buf.setLength(0);
    }
}
