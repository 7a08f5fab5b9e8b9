package com.selrovel.idl;

/**
 * A model of the pack format. Its {@link FieldId} fields are written by {@link MessageWriter}; on reading,
 * {@link Converter} hands each field to {@link #decode} already cast to the field's declared type.
 */
public interface Marshal {
    void decode(int fieldId, Object value);
}
