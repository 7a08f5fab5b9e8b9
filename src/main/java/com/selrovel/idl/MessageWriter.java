/*
 * Packs Java values into MessagePack, one top-level value per write. It chooses the encoding by
 * runtime type and recurses into collections, arrays, maps and models. Models are written as maps
 * of FieldId to value, using the same field table Converter reads with. toByteArray returns
 * everything written so far.
 */
package com.selrovel.idl;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

/**
 * Writes values in the pack format, a MessagePack binary: null, booleans, numbers, strings, byte[]
 * (bin), collections and arrays (array), maps (map), and {@link Marshal} models as a map of
 * {@link FieldId} to value over the fields that are not null. Each {@link #write} adds one top-level
 * value.
 */
public class MessageWriter implements Closeable {

    private final MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();

    public void write(Object value) throws IOException {
        if (value == null) {
            packer.packNil();
        } else if (value instanceof Boolean) {
            packer.packBoolean((Boolean) value);
        } else if (value instanceof BigInteger) {
            packer.packBigInteger((BigInteger) value);
        } else if (value instanceof Float) {
            packer.packFloat((Float) value);
        } else if (value instanceof Double) {
            packer.packDouble((Double) value);
        } else if (value instanceof Number) {
            packer.packLong(((Number) value).longValue());
        } else if (value instanceof String || value instanceof Character) {
            // A Character becomes a one-character string.
            packer.packString(value.toString());
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            packer.packBinaryHeader(bytes.length);
            packer.writePayload(bytes);
        } else if (value instanceof Marshal) {
            writeModel(value);
        } else if (value instanceof Collection) {
            Collection<?> items = (Collection<?>) value;
            packer.packArrayHeader(items.size());
            for (Object item : items) {
                write(item);
            }
        } else if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            packer.packArrayHeader(len);
            for (int i = 0; i < len; i++) {
                write(Array.get(value, i));
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            packer.packMapHeader(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                write(e.getKey());
                write(e.getValue());
            }
        } else {
            throw new IOException("cannot pack " + value.getClass().getName());
        }
    }

    private void writeModel(Object model) throws IOException {
        Map<Integer, Field> fields = Converter.fieldsOf(model.getClass());
        try {
            // The map header needs the entry count first, so one pass counts the non-null fields
            // and a second writes them. For example, fields 1="a", 2=null and 3=5 give a header of
            // 2, then 1, "a", 3, 5 in ascending id order.
            int count = 0;
            for (Field f : fields.values()) {
                if (f.get(model) != null) {
                    count++;
                }
            }
            packer.packMapHeader(count);
            for (Map.Entry<Integer, Field> e : fields.entrySet()) {
                Object v = e.getValue().get(model);
                if (v != null) {
                    packer.packInt(e.getKey());
                    write(v);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    public byte[] toByteArray() throws IOException {
        // Flushes buffered output so the returned bytes include every value written so far.
        packer.flush();
        return packer.toByteArray();
    }

    @Override
    public void close() throws IOException {
        packer.close();
    }
}
