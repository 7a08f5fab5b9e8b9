/*
 * Gives the current user's database name through ImContext; one variant withholds it while storage
 * is full. checkDatabase probes a database path and, when SQLite reports error code 26 (encrypted
 * or not a database), deletes the file and its side files. It then resets the conversation
 * service's loaded state.
 */
package com.alibaba.wukong.im;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.bee.DBManager;

import java.io.File;
import java.io.FileFilter;

public class DatabaseUtils2 {

    protected static String getCurrentDbName() {
        return ImContext.getInstance().getDbName();
    }

    /**
     * Returns null while ImContext reports storage full; that check may itself dispatch a
     * STORAGE_FULL status as a side effect.
     */
    protected static String getDbNameIfAvailable() {
        if (ImContext.getInstance().isStorageFull()) {
            return null;
        }

        return ImContext.getInstance().getDbName();
    }

    public static void checkDatabase(final Context context, final String dbPath) {
        // A null or empty path is skipped without touching the database manager.
        if (TextUtils.isEmpty(dbPath)) {
            return;
        }

        try {
            DBManager.getInstance().getPath(dbPath);
        } catch (SQLiteException e) {
            String msg = e.getMessage();
            // Only messages containing error code 26 lead to deletion; any other SQLiteException
            // from the probe is caught here and nothing more is done.
            if (msg != null && msg.contains("error code 26")) {
                Log.e("IMDatabase", "file is encrypted or is not a database");
                TraceLog.logError("[TAG] Check DB", "[DB] err 26");

                // Resolves the bare name to the app's database directory so the real file and its
                // siblings can be removed.
                File db = context.getDatabasePath(dbPath);
                deleteDatabase(db);
                resetDatabase();
            }
        }
    }

    private static boolean deleteDatabase(File file) {

        if (file == null) {
            return false;
        }

        boolean deleted = false;
        // Results are OR-ed, so the method returns true if any one of the main, journal, shm, wal
        // or encrypt files was removed.
        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();
        deleted |= new File(file.getPath() + "-encrypt").delete();

        File dir = file.getParentFile();
        if (dir != null) {
            // Master journal files are matched by name prefix within the same directory as the
            // database.
            final String prefix = file.getName() + "-mj";
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            };

            for (File masterJournal : dir.listFiles(filter)) {
                deleted |= masterJournal.delete();
            }
        }

        return deleted;
    }

    private static void resetDatabase() {
        // Resets the conversation service's loaded state after the files are deleted.
        ConversationServiceImpl.resetLoadedState();
    }
}
