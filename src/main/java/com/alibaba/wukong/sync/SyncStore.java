/*
 * Stores pending sync requests in the tb_sync table of the database that ConnectionManager names,
 * converting between PendingRequest and the SyncEntry row type. Every public method looks up the
 * database name on each call and does nothing when it is empty, returning 0 or null instead.
 * delete and update match rows on the operation and tag pair. query returns the oldest rows first
 * by time, so the timestamp that copyToEntry writes sets the processing order.
 */
package com.alibaba.wukong.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class SyncStore {

    /**
     * True for both a null and a zero-length name, so an unset database is handled the same way
     * either way.
     */
    private static boolean isEmptyName(final String dbName) {
        if (TextUtils.isEmpty(dbName)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the new row id from executeInsert, or 0 when nothing was written; callers treat a
     * positive value as success.
     */
    public static long insert(final PendingRequest info) {
        long result = 0;

        final String dbName = ConnectionManager.getInstance().getDbName();
        if (null == info || isEmptyName(dbName)) {
            return result;
        }

        SQLiteStatement statement = null;
        try {
            // The statement is compiled on every call and closed in the finally block, so it is
            // released even if binding or executing throws.
            statement = DBManager.getInstance().compileStatement(
                    dbName,
                    SyncEntry.class,
                    DatabaseUtils.getInsertWithOnConflict(
                            SyncEntry.class,
                            "tb_sync",
                            DatabaseUtils.CONFLICT_IGNORE));
            final SyncEntry entry = new SyncEntry();
            copyToEntry(info, entry);

            entry.bindArgs(statement);
            result = statement.executeInsert();

            statement.clearBindings();
            entry.clear();
        } finally {
            if (null != statement) {
                statement.close();
            }
        }

        return result;
    }

    /**
     * Removes every row whose operation and tag both match, so two requests sharing that pair are
     * deleted together; returns the number of rows removed.
     */
    public static int delete(final PendingRequest info) {
        final String dbName = ConnectionManager.getInstance().getDbName();
        if (null == info || isEmptyName(dbName)) {
            return 0;
        }

        return DBManager.getInstance().delete(
                dbName,
                SyncEntry.class,
                "tb_sync",
                "operation=? AND tag=?",
                new String[] { info.getOperation(), info.getTag() });
    }


    /**
     * Writes only the retry column; the stored payload, extras and time stay as first inserted.
     */
    public static int update(final PendingRequest info) {
        int result = 0;

        final String dbName = ConnectionManager.getInstance().getDbName();
        if (null == info || isEmptyName(dbName)) {
            return result;
        }

        final ContentValues values = new ContentValues();
        values.put("retry", info.getRetry());

        result = DBManager.getInstance().update(
                dbName,
                SyncEntry.class,
                "tb_sync",
                values,
                "operation=? AND tag=?",
                new String[] { info.getOperation(), info.getTag() });

        return result;
    }

    /**
     * Returns null when limit is zero or negative, when no database is named or when the cursor is
     * null; otherwise a list, possibly empty. With limit 100 and 150 stored rows, the 100 with the
     * smallest time come back, oldest first.
     */
    public static List<PendingRequest> query(final int limit) {
        final String dbName = ConnectionManager.getInstance().getDbName();
        if (limit <= 0 || isEmptyName(dbName)) {
            return null;
        }

        List<PendingRequest> result = null;

        final Cursor cursor = DBManager.getInstance().query(
                dbName,
                SyncEntry.class,
                "tb_sync",
                SyncEntry.getColumnNames(SyncEntry.class),
                null,
                null,
                "time ASC",
                "" + limit);

        if (null == cursor) {
            return result;
        }

        try {
            result = new ArrayList<PendingRequest>();

            // One entry object is reused for every row and cleared after each copy into a new
            // PendingRequest.
            final SyncEntry entry = new SyncEntry();
            while (cursor.moveToNext()) {
                entry.fillWithCursor(cursor);
                result.add(toPendingRequest(entry));


                entry.clear();
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Payload and extras are stored as strings, so they are parsed back here into the map forms
     * that copyToEntry encoded.
     */
    private static PendingRequest toPendingRequest(final SyncEntry entry) {
        if (null == entry) {
            return null;
        }

        final PendingRequest info = new PendingRequest();

        info.mOperation = entry.operation;
        info.mTag = entry.tag;
        info.mRetry = entry.retry;
        info.mPayload = null == entry.payload ? null : Base64.decode(entry.payload, Base64.NO_WRAP);
        info.mHeaders = SyncUtils.parseMultiValueMap(entry.headers);
        info.mTimestamp = entry.time;
        info.mExtras = SyncUtils.parseStringMap(entry.extras);
        info.mTimeout = entry.timeout;

        return info;
    }

    /**
     * A null info leaves the entry untouched; each field maps onto one column, with payload and
     * extras encoded to strings.
     */
    private static void copyToEntry(final PendingRequest info, final SyncEntry entry) {
        if (null == info) {
            return;
        }

        entry.operation = info.mOperation;
        entry.tag = info.mTag;
        entry.retry = info.mRetry;
        entry.payload = null == info.mPayload ? null : Base64.encodeToString(info.mPayload, Base64.NO_WRAP);
        entry.headers = SyncUtils.encodeMultiValueMap(info.mHeaders);
        entry.time = info.mTimestamp;
        entry.extras = SyncUtils.toJsonString(info.mExtras);
        entry.timeout = info.mTimeout;
    }
}
