/*
 * Maps one annotated field to a SQLite column. fromField first resolves the field's Java type to a
 * TypeHolder and then copies the annotation's settings. After that, bind and read move the field's
 * value between an entry object and a statement parameter or cursor column through reflection.
 * Each TypeHolder constant pairs a ColumnType with its own bind and read. Supporting another Java
 * type therefore takes both a new constant and a new branch in of.
 */
package com.alibaba.bee;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.bee.impl.table.DBColumn;

import java.lang.reflect.Field;

/**
 * One @DBColumn field of a TableEntry class: the column's name, constraints and indexes as
 * DatabaseUtils writes them, and the field its value is bound from and read into.
 */
public class ColumnInfo {

    public String name;
    /**
     * TableInfo orders the non-key columns by this value, ascending, and that order is also the
     * bind and cursor order.
     */
    public int sort;
    public boolean primaryKey;
    public boolean nullable;
    /** null when the column has no DEFAULT */
    public Object defaultValue;
    /** "name" or "name:seq" each */
    public String[] indexes;
    /**
     * Uses the same "name" or "name:seq" form as indexes.
     */
    public String[] uniqueIndexes;
    public TypeHolder typeHolder;
    /**
     * fromField has already made this field accessible, so bind and read also reach private
     * fields.
     */
    public Field field;

    /**
     * Null when the field's Java type has no column type.
     */
    static ColumnInfo fromField(Field field, DBColumn column) {
        // Resolved before anything else, so an unsupported type such as Integer or float returns
        // null and leaves the field untouched.
        TypeHolder holder = TypeHolder.of(field.getType());
        if (holder == null) {
            return null;
        }
        // Only supported fields are made accessible, because an unsupported one has already
        // returned.
        field.setAccessible(true);
        ColumnInfo info = new ColumnInfo();
        info.name = column.name();
        info.sort = column.sort();
        info.primaryKey = column.primaryKey();
        info.nullable = column.nullable();
        // An annotation element cannot hold null, so the empty default string stands for no
        // DEFAULT and is turned into null here.
        info.defaultValue = TextUtils.isEmpty(column.defaultValue()) ? null : column.defaultValue();
        info.indexes = column.indexName();
        info.uniqueIndexes = column.uniqueIndexName();
        info.typeHolder = holder;
        info.field = field;
        return info;
    }

    /**
     * Binds this column's value in entry to a statement parameter; a null object binds NULL.
     */
    public void bind(Object entry, SQLiteStatement statement, int index) {
        try {
            // IllegalAccessException is rethrown as an unchecked IllegalStateException so that
            // callers need not declare it.
            typeHolder.bind(statement, index, field, entry);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets this column's field in entry from the cursor's column at index.
     */
    public void read(Object entry, Cursor cursor, int index) {
        try {
            typeHolder.read(cursor, index, field, entry);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Java field types a column can have, each with its SQLite type.
     */
    public enum TypeHolder {
        /**
         * The primitive constants never bind NULL: an unset long field binds 0.
         */
        LONG(ColumnType.INTEGER) {
            void bind(SQLiteStatement s, int i, Field f, Object o) throws IllegalAccessException {
                s.bindLong(i, f.getLong(o));
            }

            void read(Cursor c, int i, Field f, Object o) throws IllegalAccessException {
                f.setLong(o, c.getLong(i));
            }
        },
        INT(ColumnType.INTEGER) {
            void bind(SQLiteStatement s, int i, Field f, Object o) throws IllegalAccessException {
                // An int is widened to long for binding, since the statement has only bindLong for
                // integers.
                s.bindLong(i, f.getInt(o));
            }

            void read(Cursor c, int i, Field f, Object o) throws IllegalAccessException {
                f.setInt(o, c.getInt(i));
            }
        },
        BOOLEAN(ColumnType.INTEGER) {
            void bind(SQLiteStatement s, int i, Field f, Object o) throws IllegalAccessException {
                // Stored as 1 or 0. On reading, any non-zero integer gives true; for example, a
                // stored 2 reads back as true.
                s.bindLong(i, f.getBoolean(o) ? 1 : 0);
            }

            void read(Cursor c, int i, Field f, Object o) throws IllegalAccessException {
                f.setBoolean(o, c.getInt(i) != 0);
            }
        },
        DOUBLE(ColumnType.REAL) {
            void bind(SQLiteStatement s, int i, Field f, Object o) throws IllegalAccessException {
                s.bindDouble(i, f.getDouble(o));
            }

            void read(Cursor c, int i, Field f, Object o) throws IllegalAccessException {
                f.setDouble(o, c.getDouble(i));
            }
        },
        STRING(ColumnType.TEXT) {
            void bind(SQLiteStatement s, int i, Field f, Object o) throws IllegalAccessException {
                String value = (String) f.get(o);
                // A null String field binds SQL NULL instead of being passed to bindString.
                if (value == null) {
                    s.bindNull(i);
                } else {
                    s.bindString(i, value);
                }
            }

            void read(Cursor c, int i, Field f, Object o) throws IllegalAccessException {
                f.set(o, c.getString(i));
            }
        },
        BYTES(ColumnType.BLOB) {
            void bind(SQLiteStatement s, int i, Field f, Object o) throws IllegalAccessException {
                byte[] value = (byte[]) f.get(o);
                // A null array binds SQL NULL, the same way as STRING.
                if (value == null) {
                    s.bindNull(i);
                } else {
                    s.bindBlob(i, value);
                }
            }

            void read(Cursor c, int i, Field f, Object o) throws IllegalAccessException {
                f.set(o, c.getBlob(i));
            }
        };

        /**
         * The SQLite type that DatabaseUtils writes in CREATE TABLE and ALTER TABLE for a field of
         * this Java type.
         */
        private final ColumnType columnType;

        TypeHolder(ColumnType columnType) {
            this.columnType = columnType;
        }

        public ColumnType getColumnType() {
            return columnType;
        }

        abstract void bind(SQLiteStatement statement, int index, Field field, Object entry) throws IllegalAccessException;

        abstract void read(Cursor cursor, int index, Field field, Object entry) throws IllegalAccessException;

        /**
         * Matches exact classes only. Boxed types like Long and arrays other than byte[] return
         * null, and that makes fromField, and with it TableInfo.fromClass, reject the class.
         */
        static TypeHolder of(Class<?> type) {
            if (type == long.class) {
                return LONG;
            } else if (type == int.class) {
                return INT;
            } else if (type == boolean.class) {
                return BOOLEAN;
            } else if (type == double.class) {
                return DOUBLE;
            } else if (type == String.class) {
                return STRING;
            } else if (type == byte[].class) {
                return BYTES;
            }
            return null;
        }
    }
}
