/*
 * Stores UserImpl profiles in the tbuser table described by UserEntry, through the bee DBManager.
 * Writes take their database name from getDbNameIfAvailable and reads take it from
 * getCurrentDbName, both inherited from DatabaseUtils2. A null name makes each method return 0 or
 * null without touching the database. Writes copy a user into a UserEntry with copyToEntry and
 * bind it to the statement from DatabaseUtils.getReplaceStatement. Reads fill an entry from a
 * cursor and convert it with UserImpl.fromUserEntry.
 */
package com.alibaba.wukong.im;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.alibaba.bee.DBManager;
import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.wukong.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class UserDatabase extends DatabaseUtils2 {
    /**
     * insert or update user.
     */
    public int insertUser(UserImpl user) {
        // Returns 1 once the statement executes. It returns 0 when there is no database, the user
        // is null, or any exception is thrown, and the exception is only printed. The statement is
        // closed in finally whether or not it ran.
        int ret = 0;
        String dbName = getDbNameIfAvailable();
        if (null == dbName || null == user) {
            return ret;
        }

        SQLiteStatement statement = null;
        try {
            final String sql = DatabaseUtils.getReplaceStatement(UserEntry.class, UserEntry.TABLE_NAME);
            statement = DBManager.getInstance().compileStatement(dbName,
                    UserEntry.class, sql);
            UserEntry entry = new UserEntry();
            copyToEntry(entry, user);
            entry.bindArgs(statement);
            statement.execute();
            ret = 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != statement) {
                statement.close();
            }
        }

        return ret;
    }

    /**
     * update single user.
     */
    protected int updateUser(long openId, ContentValues values) {
        // Updates only the given columns of the row with this id and returns DBManager's count of
        // changed rows. It returns 0 when there is no database or values is null or empty.
        int ret = 0;
        String dbName = getDbNameIfAvailable();
        if (null == dbName || null == values || 0 == values.size()) {
            return ret;
        }
        String whereClauses = "openId=?";
        String[] whereArgs = new String[1];
        whereArgs[0] = Long.toString(openId);

        return DBManager.getInstance().update(dbName, UserEntry.class,
                UserEntry.TABLE_NAME, values, whereClauses, whereArgs);
    }

    /**
     * replace users
     */
    public int replaceUsers(List<UserImpl> users) {
        // Writes all users in one transaction, using one compiled statement and one reused entry.
        // Returns the number of non-null users written. Any exception resets the count to 0 and
        // skips setTransactionSuccessful, so the transaction ends without being marked successful.
        int ret = 0;
        String dbName = getDbNameIfAvailable();
        if (null == dbName || null == users || users.isEmpty()) {
            return ret;
        }

        SQLiteStatement statement = null;
        try {
            DBManager.getInstance().beginTransaction(dbName);
            final String sql = DatabaseUtils.getReplaceStatement(UserEntry.class, UserEntry.TABLE_NAME);
            statement = DBManager.getInstance().compileStatement(dbName,
                    UserEntry.class, sql);
            UserEntry entry = new UserEntry();
            for (UserImpl user : users) {
                if (null == user) {
                    continue;
                }

                copyToEntry(entry, user);
                entry.bindArgs(statement);
                statement.execute();
                // Bindings and entry fields are reset before the next user, so nothing from this
                // row carries over.
                statement.clearBindings();
                entry.clear();
                ++ret;
            }
            DBManager.getInstance().setTransactionSuccessful(dbName);

        } catch (Exception e) {
            Log.e("UserDB", "bulkMerge error " + e.getMessage());
            ret = 0;
        } finally {
            if (null != statement) {
                statement.close();
            }
            // endTransaction runs in finally, so the transaction is closed on both success and
            // failure.
            DBManager.getInstance().endTransaction(dbName);
        }

        return ret;
    }

    public UserImpl getUserByOpenId(long openId) {
        UserImpl object =  null;
        String dbName = getCurrentDbName();
        if (null == dbName) {
            return object;
        }

        String selection = "openId=?";
        String [] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString(openId);
        // The limit "0, 1" reads at most one row; null is returned when no row has this id.
        Cursor cursor = DBManager.getInstance().query(dbName, UserEntry.class,
                UserEntry.TABLE_NAME, DatabaseUtils.getColumnNames(UserEntry.class), selection,
                selectionArgs, null, "0, 1");
        if (null != cursor) {
            try {
                if (cursor.moveToNext()) {
                    UserEntry entry = new UserEntry();
                    entry.fillWithCursor(cursor);
                    object = UserImpl.fromUserEntry(entry);
                }
            } finally {
                cursor.close();
            }
        }

        return object;
    }

    public UserImpl getUserByMobile(String mobile) {
        UserImpl object =  null;
        String dbName = getCurrentDbName();
        if (null == dbName) {
            return object;
        }

        String selection = "mobile=?";
        String [] selectionArgs = new String[1];
        selectionArgs[0] = mobile;
        // The mobile index is not unique, so several rows may match, and with no ordering given
        // the first row the cursor yields is returned.
        Cursor cursor = DBManager.getInstance().query(dbName, UserEntry.class,
                UserEntry.TABLE_NAME, DatabaseUtils.getColumnNames(UserEntry.class), selection,
                selectionArgs, null, "0, 1");
        if (null != cursor) {
            try {
                if (cursor.moveToNext()) {
                    UserEntry entry = new UserEntry();
                    entry.fillWithCursor(cursor);
                    object = UserImpl.fromUserEntry(entry);
                }
            } finally {
                cursor.close();
            }
        }

        return object;
    }

    public List<UserImpl> getUsers(int count) {
        List<UserImpl> ret = null;
        String dbName = getCurrentDbName();
        // Returns null when there is no database, count is zero or negative, or no cursor comes
        // back. Otherwise it returns up to count rows with no ordering given, or an empty list.
        if (null == dbName || count <= 0) {
            return ret;
        }

        Cursor cursor = DBManager.getInstance().query(dbName, UserEntry.class,
                UserEntry.TABLE_NAME, DatabaseUtils.getColumnNames(UserEntry.class),
                null,
                null, null, count + "");
        if (null != cursor) {
            ret = new ArrayList<>();
            Log.v("UserDB", "get users cnt=" + cursor.getCount());
            try {
                UserEntry entry = new UserEntry();
                while (cursor.moveToNext()) {
                    entry.fillWithCursor(cursor);
                    ret.add(UserImpl.fromUserEntry(entry));
                    // One entry is reused for every row, so it is cleared after each conversion.
                    entry.clear();
                }
            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Copies every stored field: the active flag becomes 1 or 0, and both extension values are
     * stored as JSON text. A null user or entry leaves the entry untouched.
     */
    protected void copyToEntry(UserEntry entry, UserImpl user) {
        if (null == user || null == entry) {
            return;
        }
        entry.mOpenId = user.mOpenId;
        entry.mTag = user.mTag;
        entry.mNickname = user.mNickname;
        entry.mNicknamePinyin = user.mNicknamePinyin;
        entry.mGender = user.mGender;
        entry.mAvatar = user.mAvatar;
        entry.mRemark = user.mRemark;
        entry.mBirthday = user.mBirthday;
        entry.mCity = user.mCity;
        entry.mCountryCode = user.mCountryCode;
        entry.mMobile = user.mMobile;
        entry.mIsActive = user.active ? 1 : 0;
        entry.mExtension = Utils.toJson(user.mExtension);
        entry.mAlias = user.mAlias;
        entry.mAliasPinyin = user.mAliasPinyin;
        entry.mRemarkSound = user.mRemarkSound;
        entry.mRemarkExtension = Utils.toJson(user.remarkExtension());
    }
}
