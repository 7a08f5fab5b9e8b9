package com.selrovel.idl;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.IntegerValue;
import org.msgpack.value.Value;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the top-level values that {@link MessageWriter} wrote, one by one, as plain Java values: null,
 * Boolean, Integer (Long, BigInteger when larger), Double, String, byte[], List and Map. A model comes
 * back as its map of field ids; {@link Converter} makes the typed object.
 */
public class MessageReader {

    private final MessageUnpacker unpacker;

    public MessageReader(InputStream in) {
        unpacker = MessagePack.newDefaultUnpacker(in);
    }

    public boolean hasMore() throws IOException {
        return unpacker.hasNext();
    }

    /** The next value, or null once the input is used up (an empty body). */
    public Object getNextValue() throws IOException {
        return unpacker.hasNext() ? toJava(unpacker.unpackValue()) : null;
    }

    private static Object toJava(Value v) throws IOException {
        switch (v.getValueType()) {
            case NIL:
                return null;
            case BOOLEAN:
                return v.asBooleanValue().getBoolean();
            case INTEGER:
                IntegerValue i = v.asIntegerValue();
                if (i.isInIntRange()) {
                    return i.toInt();
                }
                return i.isInLongRange() ? (Object) i.toLong() : i.toBigInteger();
            case FLOAT:
                return v.asFloatValue().toDouble();
            case STRING:
                return v.asStringValue().asString();
            case BINARY:
                return v.asBinaryValue().asByteArray();
            case ARRAY:
                List<Object> list = new ArrayList<Object>();
                for (Value item : v.asArrayValue()) {
                    list.add(toJava(item));
                }
                return list;
            case MAP:
                Map<Object, Object> map = new LinkedHashMap<Object, Object>();
                for (Map.Entry<Value, Value> e : v.asMapValue().entrySet()) {
                    map.put(toJava(e.getKey()), toJava(e.getValue()));
                }
                return map;
            default:
                throw new IOException("cannot unpack " + v.getValueType());
        }
    }
}
