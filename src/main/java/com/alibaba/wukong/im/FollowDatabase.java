/*
 * Maps follow relations between FollowImpl objects and rows of the FollowTableEntry table in the
 * current user's database. Reads run a DBManager query and turn each row into a FollowImpl with
 * fromCursor. The status queries page by offset and count, newest lastModify first, and always
 * include mutual-follow rows. bulkReplace writes a whole batch in one transaction, reusing one
 * compiled statement and one entry object, and returns how many rows it wrote, or 0 if anything
 * threw.
 */
package com.alibaba.wukong.im;

import android.database.Cursor;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注关系数据库操作
 */
public class FollowDatabase extends DatabaseUtils2 {

    private static final String TAG = FollowDatabase.class.getSimpleName();

    /**
     * Reads columns by position 1 to 4 (openId, status, tag, lastModify) and skips position 0. The
     * projection from getColumnNames must keep that order, which follows the sort values on
     * FollowTableEntry.
     */
    public static FollowImpl fromCursor(Cursor cursor) {

        FollowImpl follow = new FollowImpl();
        follow.mOpenId = cursor.getLong(1);
        follow.status = Follow.FollowStatus.fromValue(cursor.getLong(2));
        follow.mTag = cursor.getLong(3);
        follow.mLastModify = cursor.getLong(4);

        return follow;
    }

    /**
     * 根据关注状态查询我关注的关系网列表
     * @param offset 起始点
     * @param count 返回个数
     */
    protected List<FollowImpl> queryFollowings(int offset, int count) {
        return queryByStatus(offset, count, Follow.FollowStatus.FOLLOWING.getStatus());
    }

    /**
     * 根据关注状态查询关注我的关系网列表
     * @param offset 起始点
     * @param count 返回个数
     */
    protected List<FollowImpl> queryFollowers(int offset, int count) {
        return queryByStatus(offset, count, Follow.FollowStatus.FOLLOWER.getStatus());
    }

    /**
     * 根据关注状态查询相互关注的列表
     * @param offset 起始点
     * @param count 返回个数
     */
    protected List<FollowImpl> queryMutualFollows(int offset, int count) {
        return queryByStatus(offset, count, Follow.FollowStatus.BOTHWAY_FOLLOW.getStatus());
    }

    /**
     * 根据关系网id查询
     * @param openId
     */
    protected FollowImpl queryByOpenId(long openId) {
        FollowImpl follow = null;
        String dbName = getCurrentDbName();
        // Without a current database name the lookup is skipped and null is returned.
        if (dbName == null) {
            return follow;
        }

        String where = "openId=?";
        // Takes at most the first row. openId carries a unique index, so there is at most one
        // matching row anyway.
        String limit = "0,1";

        Cursor cursor = null;
        try {
            cursor = DBManager.getInstance().query(dbName, FollowTableEntry.class, FollowTableEntry.TABLE_NAME,
                    DatabaseUtils.getColumnNames(FollowTableEntry.class),
                    where, new String[]{Long.toString(openId)}, null, limit);

            // The first moveToNext on a fresh cursor lands on the first row; with no match, follow
            // stays null.
            if (cursor != null && cursor.moveToNext()) {
                follow = fromCursor(cursor);
            }
        } finally {
            // The cursor is closed on every path, including when fromCursor throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return follow;
    }

    /**
     * 根据status查询关系网列表，默认status=相互关注时，查询出的数据也包括在内
     * @param offset 起始点
     * @param count 返回个数
     */
    private List<FollowImpl> queryByStatus(long offset, int count, long status) {

        String dbName = getCurrentDbName();
        if (dbName == null) {
            return null;
        }

        // A count of 0 or less becomes a page of 50.
        if (count <= 0) {
            count = 50;
        }

        // The second placeholder is always bound to the mutual status. Asking for FOLLOWING
        // therefore returns FOLLOWING and BOTHWAY_FOLLOW rows, and asking for BOTHWAY_FOLLOW binds
        // the same value twice.
        String where = "status=? or status=?";
        // Example: offset 20 and count 10 give the string "20, 10", which SQLite reads as skip 20
        // rows, then take 10.
        String limit = offset + ", " + count;
        String order = "lastModify DESC";

        Cursor cursor = null;
        List<FollowImpl> follows = null;
        try {
            cursor = DBManager.getInstance().query(dbName, FollowTableEntry.class, FollowTableEntry.TABLE_NAME,
                    DatabaseUtils.getColumnNames(FollowTableEntry.class),
                    where, new String[]{Long.toString(status), Long.toString(Follow.FollowStatus.BOTHWAY_FOLLOW.getStatus())}, order, limit);

            // A null cursor returns null, while a cursor with no rows returns an empty list, so
            // callers can tell the two apart.
            if (cursor != null) {
                follows = new ArrayList<FollowImpl>();
                while (cursor.moveToNext()) {
                    FollowImpl follow = fromCursor(cursor);
                    if (follow != null) {
                        follows.add(follow);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return follows;
    }

    /**
     * 替换list中所有元素
     */
    public int bulkReplace(List<FollowImpl> items) {

        String dbName = getDbNameIfAvailable();
        if (dbName == null || items == null || items.isEmpty()) {
            return 0;
        }

        int effected = 0;
        SQLiteStatement stmt = null;
        try {
            // The transaction opens before the statement is compiled, so the finally block ends it
            // even if compiling throws.
            DBManager.getInstance().beginTransaction(dbName);
            stmt = DBManager.getInstance().compileStatement(dbName, FollowTableEntry.class,
                    DatabaseUtils.getReplaceStatement(FollowTableEntry.class, FollowTableEntry.TABLE_NAME));

            // One entry is reused for every row. After each execute, clearBindings and clear reset
            // both the statement and the entry, so no value carries over to the next item.
            FollowTableEntry entry = new FollowTableEntry();

            for (FollowImpl item : items) {
                if (item != null) {
                    fillEntry(item, entry);
                    entry.bindArgs(stmt);
                    stmt.execute();
                    stmt.clearBindings();
                    entry.clear();

                    // Counts only non-null items. A list of three with one null gives 2 if nothing
                    // throws.
                    effected++;
                }
            }

            // The transaction is marked successful only after every item has executed; an
            // exception skips this call.
            DBManager.getInstance().setTransactionSuccessful(dbName);
        } catch (Exception e) {
            Log.e(TAG, "bulkMerge error " + e.getMessage());
            // Any exception makes the method report 0, even when earlier rows had already
            // executed.
            effected = 0;
        } finally {
            if (stmt != null) {
                stmt.close();
            }

            DBManager.getInstance().endTransaction(dbName);
        }

        return effected;
    }

    /**
     * 将FollowImpl对象变换成FollowTableEntry对象
     */
    private void fillEntry(FollowImpl follow, FollowTableEntry entry) {
        if (follow != null) {
            entry.openId = follow.mOpenId;
            // A FollowImpl with a null status throws here. bulkReplace catches that and reports 0
            // for the whole batch.
            entry.status = follow.status.getStatus();
            entry.tag = follow.mTag;
            entry.lastModify = follow.mLastModify;
        }
    }
}
