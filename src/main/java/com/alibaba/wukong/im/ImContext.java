/*
 * Process-wide singleton that holds the app Context, the signed-in user's database name and a
 * low-storage flag. init registers a receiver for ACTION_DEVICE_STORAGE_LOW, which measures free
 * internal space on the executor and sets the flag at or below 50 MB. isStorageFull re-measures
 * only while flagged: it reports full at or below 2 MB and clears the flag above 50 MB. getDbName
 * computes the name lazily through updateDatabase, which also starts or stops sync for the user,
 * so init must come first to supply the context.
 */
package com.alibaba.wukong.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.im.context.IMModule;
import com.alibaba.wukong.utils.Utils;
import com.alibaba.wukong.sync.SyncEngine;

import java.util.concurrent.Executor;

public class ImContext {

    protected Context context;
    private String dbName;
    private boolean lowStorage = false;

    /**
     * The nested holder creates the instance when getInstance first touches it, through class
     * initialization.
     */
    static class InstanceHolder {

        public static ImContext INSTANCE = new ImContext();

        private InstanceHolder() {
        }
    }

    public static ImContext getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Context context) {
        this.context = context;

        IMModule.getInstance().init(context);

        IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores null intents and any other action, although the filter registers only
                // the low-storage action.
                if (intent == null || !Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
                    return;
                }

                // The size check runs on the shared executor instead of in the receiver callback.
                ImContext.this.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        /*
                         * 50 MB warning threshold
                         */
                        if (StorageUtils.getAvailableInternalSize()
                                <= 52428800L) {
                            lowStorage = true;

                            TraceLog.logError("[TAG] Disk space", "[IM] low space");
                        }
                    }
                });
            }
        }, filter);

    }


    public Executor getExecutor() {
        return WKManager.getExecutor();
    }

    public Context getContext() {
        return context;
    }

    /**
     * A null executor is ignored; otherwise WKManager and SyncEngine both switch to the same
     * executor.
     */
    public void setExecutor(Executor executor) {
        if (executor != null) {
            WKManager.setExecutor(executor);
            SyncEngine.setThreadPool(executor);
        }
    }

    public String getDbName() {
        // Once set, the name is cached and reused until updateDatabase runs again and recomputes
        // or clears it.
        return dbName != null ? dbName : updateDatabase();
    }

    public synchronized String updateDatabase() {

        AuthInfo authInfo = AuthService.getInstance().latestAuthInfo();
        // An open id of 0 is treated the same as having no auth info.
        if (null != authInfo && 0 != authInfo.getOpenId()) {

            // For example, open id 42 in domain d gives key 42@d; the name is Utils.md5 of that
            // key followed by .db, so each user and domain pair has its own file.
            String key = authInfo.getOpenId() + "@" + authInfo.getDomain();
            this.dbName = Utils.md5(key) + ".db";

            // The file is checked before sync starts, so a file that fails with error 26 is
            // deleted before the sync engine starts with that key.
            DatabaseUtils2.checkDatabase(context, this.dbName);
            SyncEngine.start(key);
            // the perf log is kept per user: STATISTICS tells it (made first, to hear) who signed in
            Doraemon.getArtifact("PERFLOG");
            ((Statistics) Doraemon.getArtifact("STATISTICS")).recordStatistics(769, String.valueOf(authInfo.getOpenId()));

        } else {
            // With no signed-in user, sync stops and the cached name is cleared, so the next
            // getDbName call tries again.
            SyncEngine.stop();
            this.dbName = null;
        }

        return this.dbName;
    }

    /**
     * Returns 0 when no auth info is available; callers use 0 as a signed-out value.
     */
    public long getUid() {
        AuthInfo authInfo = AuthService.getInstance().latestAuthInfo();
        return null == authInfo ? 0 : authInfo.getOpenId();
    }

    public String getNickname() {
        AuthInfo authInfo = AuthService.getInstance().latestAuthInfo();
        return null == authInfo ? null : authInfo.getNickname();
    }

    public String getDomain() {
        AuthInfo authInfo = AuthService.getInstance().latestAuthInfo();
        return null == authInfo ? null : authInfo.getDomain();
    }

    public boolean isStorageFull() {
        // Without the flag this returns false without measuring, and only the storage-low receiver
        // sets it.
        if (lowStorage) {
            long availableSize = StorageUtils.getAvailableInternalSize();
            // 2 MB full threshold, 50 MB warning threshold
            if (availableSize <= 2097152L) {
                IMStatus status = new IMStatus();
                status.mStatus = IMStatus.StatusType.STORAGE_FULL;
                StatusDispatcher.onStatusChanged(status);

                TraceLog.logError("[TAG] Disk space", "[IM] space full");
                return true;
            } else if (availableSize > 52428800L) {
                lowStorage = false;
            }
        }
        return false;
    }

}
