/*
 * Keeps the local sync position (pts, seq, time) in step with the server, applying pushed packages
 * and pulled diffs, and hands decoded items to handlers registered per object type. Pushed
 * packages enter through processPackage, which compares the package's seq range with the saved
 * seq. It then applies the package, acks it as already seen, or acks failure and starts a diff
 * pull. getDifference fetches packages through SyncRpcClient, applies each in turn, pulls again
 * while the server reports more, then acks the diff, retrying once after a failure. The position
 * is cached in mSyncInfo and persisted in SharedPreferences under keys derived from the signed-in
 * account.
 */
package com.alibaba.wukong.sync;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.WKManager;
import com.alibaba.wukong.auth.AuthInfo;
import com.alibaba.wukong.auth.AuthService;
import com.alibaba.wukong.auth.SyncListenerRegistry;
import com.alibaba.wukong.auth.SyncInfo;
import com.alibaba.wukong.auth.SyncRpcClient;
import com.alibaba.wukong.base.AckUtils;
import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.alibaba.wukong.utils.PrefsTools;
import com.alibaba.wukong.utils.Utils;
import com.selrovel.idl.client.push.ReceiverMessageHandler;
import com.selrovel.pack.common.CastFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncService {

    /**
     * Static and keyed by object type, so it is shared by the singleton; registering a second
     * handler for the same type replaces the first.
     */
    private static final SparseArray<SyncReceiveHandler<Object>> mHandlers = new SparseArray<SyncReceiveHandler<Object>>();
    /**
     * Bound to the main looper; used only to schedule the delayed diff retry.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private SharedPrefKey mPrefKey;
    /**
     * Counts diff attempts starting at 1; tryGetDiffAgain retries only while it reads 1, and
     * resetAndAckDiff and reset put it back to 1.
     */
    private AtomicInteger mTryTimes = new AtomicInteger(1);
    /**
     * Set when a diff pull starts and cleared by resetAndAckDiff or reset; read through isDiffing.
     */
    private boolean mIsDiffing = false;

    private SyncInfo mSyncInfo;

    private SyncRpcClient mSyncRpc;

    private SyncService() {
        mSyncRpc = new SyncRpcClient();
    }

    static class InstanceHolder {
        public static SyncService sInstance = new SyncService();

        private InstanceHolder() {
        }
    }

    public static SyncService getInstance() {
        return InstanceHolder.sInstance;
    }

    public void addSyncEventListener(SyncEventListener listener) {
        SyncListenerRegistry.addListener(listener);
    }

    public void removeSyncEventListener(SyncEventListener listener) {
        SyncListenerRegistry.removeListener(listener);
    }

    /**
     * Loads the saved position, asks the server for its state and, when a non-null state comes
     * back, saves it and pulls the difference from it. A null result or an error ends here with
     * only a log line.
     */
    public void getStateAndDiff() {

        // The return value is ignored; the call only primes mSyncInfo, which stays null if
        // preferences are unavailable.
        getSyncInfo();

        mSyncRpc.getState(mSyncInfo, new Callback<SyncInfo>() {

            @Override
            public void onSuccess(SyncInfo data) {
                if (data != null) {
                    Log.v(TAG, "getState save syncInfo " + data.pts + " " + data.seq + " " + data.time);
                    updateSyncInfo(data);
                    getDifference(data);
                }

            }

            @Override
            public void onException(String code, String reason) {
                Log.e(TAG, "[API] getState err:" + code + " " + reason);

            }

            @Override
            public void onProgress(SyncInfo data, int progress) {
            }
        });

    }

    public void getDifference() {
        getSyncInfo();
        getDifference(mSyncInfo);
    }

    /**
     * Shared by manual and chained pulls; the chain continues by calling itself with the position
     * saved from the last applied package.
     */
    private void getDifference(final SyncInfo syncInfo) {

        if (syncInfo == null) {
            Log.w(TAG, "[API] getDiff syncInfo null");
            return;
        }

        mIsDiffing = true;

        mSyncRpc.getDifference(syncInfo, new Callback<SyncPushPackageModel>() {

            @Override
            public void onSuccess(SyncPushPackageModel data) {

                if (data == null) {
                    resetAndAckDiff(syncInfo);
                    Log.w(TAG, "[API] getDiff data null. ackDiff");
                    return;
                }

                long startSeq = Utils.longValue(data.startSeq);
                long endSeq = Utils.longValue(data.endSeq);

                // Contiguous case: the package starts right after the local seq, e.g. local 41 and
                // startSeq 42. Only then is the data applied and the position moved to endSeq.
                if (syncInfo.seq + 1 == startSeq) {

                    Log.v(TAG, "[API] getDiff localSeq+1=startSeq");
                    processData(data, new Callback<Void>() {

                        @Override
                        public void onSuccess(Void ret) {

                            // The new position comes from the package itself (maxPts, endSeq,
                            // timestamp), not from adding to syncInfo.
                            SyncInfo info = getNewSyncInfo(data);

                            // save local syncinfo
                            updateSyncInfo(info);
                            Log.v(TAG, "getDiff save syncInfo " + syncInfo.pts + " " + syncInfo.seq + " "
                                    + syncInfo.time);

                            // With hasMore the next pull starts from the new position without
                            // acking; the ack is sent only once the server reports no more.
                            if (Utils.booleanValue(data.hasMore)) {

                                Log.v(TAG, "[API] getDiff again has more");
                                getDifference(info);
                            } else {

                                Log.v(TAG, "[API] getDiff process success. ackDiff");
                                resetAndAckDiff(info);
                            }
                        }

                        @Override
                        public void onException(String code, String reason) {

                            Log.e(TAG, "[API] getDiff process data err:" + code + " " + reason);
                            tryGetDiffAgain(syncInfo);
                        }

                        @Override
                        public void onProgress(Void data, int progress) {
                        }
                    });

                } else
                if (syncInfo.seq == startSeq && startSeq == endSeq && !Utils.booleanValue(data.hasMore)) {

                    Log.v(TAG, "[API] ackDiff 4 localSeq=startSeq=endSeq");
                    resetAndAckDiff(syncInfo);
                }

            }

            @Override
            public void onException(String code, String reason) {

                Log.e(TAG, "[API] getDiff err " + code + " " + reason);
                // Transport errors use the same one-retry policy as processing errors.
                tryGetDiffAgain(syncInfo);

            }

            @Override
            public void onProgress(SyncPushPackageModel data, int progress) {
            }
        });
    }

    public void processPackage(final SyncPushPackageModel packageModel, final ReceiverMessageHandler.AckCallback ack) {

        getSyncInfo();

        if (packageModel == null) {
            AckUtils.ackFailed(ack, "model is null");
            Log.w(TAG, "[API] processPackage model null");
            return;
        }

        // The seq expected next, one past the last applied seq.
        long localSeq = mSyncInfo.seq + 1;
        long startSeq = Utils.longValue(packageModel.startSeq);
        long endSeq = Utils.longValue(packageModel.endSeq);
        long maxPts = Utils.longValue(packageModel.maxPts);

        // Exactly the next package: it is applied, the new position saved, and only then success
        // acked, so a processing failure acks failure and leaves the position as it was.
        if (localSeq == startSeq) {
            Log.v(TAG, "[API] processPackage nextSeq[" + localSeq + "] = startSeq[" + startSeq + "]");
            processData(packageModel, new Callback<Void>() {

                @Override
                public void onSuccess(Void data) {

                    SyncInfo info = getNewSyncInfo(packageModel);

                    // save local syncinfo
                    updateSyncInfo(info);

                    // ack here
                    AckUtils.ackSuccess(ack);
                    Log.v(TAG, "[API] processPackage success " + info.pts + " " + info.seq + " " + info.time);
                }

                @Override
                public void onException(String code, String reason) {

                    AckUtils.ackFailed(ack, reason);
                    Log.e(TAG, "[API] processData err " + code + " " + reason);
                }

                @Override
                public void onProgress(Void data, int progress) {
                }
            });

        } else if (0 == startSeq && 0 == endSeq && 0 == maxPts) {
            Log.v(TAG, "[API] processPackage startSeq=endSeq=maxPts=0");
            processData(packageModel, new Callback<Void>() {

                @Override
                public void onSuccess(Void data) {

                    // ack here
                    AckUtils.ackSuccess(ack);

                    Log.v(TAG, "[API] processData success");
                }

                @Override
                public void onException(String code, String reason) {

                    AckUtils.ackFailed(ack, reason);
                    Log.e(TAG, "[API] processData err " + code + " " + reason);
                }

                @Override
                public void onProgress(Void data, int progress) {
                }
            });

        } else
        if (localSeq > endSeq) {

            // 已经处理过的推送包直接ack掉(end < localSeq)
            AckUtils.ackSuccess(ack);
            Log.v(TAG, "[API] processPackage nextSeq[" + localSeq + "] > endSeq[" + endSeq + "]");

        } else {

            // A gap or overlap, e.g. next 43 with startSeq 45: the push is refused and a diff pull
            // from the saved position fills the gap.
            AckUtils.ackFailed(ack, "seq out of sync");
            Log.w(TAG, "[API] processPackage seq out of sync. nextSeq[" + localSeq + "] startSeq[" + startSeq
                    + "] endSeq[" + endSeq + "]");

            getDifference(mSyncInfo);
        }
    }

    /**
     * Decodes each item with the handler registered for its object type, groups the models by
     * type, then posts one onReceived call per type to the WKManager executor and reports success.
     * Success means all handlers were queued, not that they have finished.
     */
    private void processData(final SyncPushPackageModel packageModel, final Callback<Void> callback) {

        long startSeq = Utils.longValue(packageModel.startSeq);
        long endSeq = Utils.longValue(packageModel.endSeq);

        List<SyncDataModel> data = packageModel.data;

        // An inverted range is rejected with code 101002 before any item is examined.
        if (startSeq > endSeq) {

            Log.w(TAG, "[API] processData data null or startSeq[" + startSeq + "]>endSeq[" + endSeq + "]");
            callException(callback, "101002", "data null or start large than end");
            return;
        }

        // A package with no data list counts as applied, so callers still advance the saved
        // position.
        if (data == null) {
            callSuccess(callback, null);
            return;
        }

        // A HashMap, so the order in which types are delivered is not defined; within one type,
        // models keep their package order.
        Map<Integer, List<Object>> models = new HashMap<Integer, List<Object>>();

        for (SyncDataModel d : data) {

            // Items with no payload, and items whose type has no registered handler, are skipped
            // without error.
            if (d.data == null)
                continue;

            int type = Utils.intValue(d.objectType);

            SyncReceiveHandler<Object> r = mHandlers.get(type);

            if (r == null)
                continue;

            try {

                // One failed decode fails the whole package with 101001 before anything is
                // delivered, because delivery happens only in the second loop.
                Object model = CastFactory.getCast("p").cast(d.data, r.getModelType());

                List<Object> list = models.get(type);
                if (list == null) {
                    list = new ArrayList<Object>();
                    models.put(type, list);
                }

                list.add(model);

            } catch (Exception ex) {
                Log.e(TAG, "[API] processData err model not matched");
                callException(callback, "101001", "UNKNOWN_ERR model not matched");
                return;
            }

        }

        for (final Map.Entry<Integer, List<Object>> entry : models.entrySet()) {

            // The handler is looked up again by type because the map holds only the decoded
            // models.
            final SyncReceiveHandler<Object> r = mHandlers.get(entry.getKey());
            if (r == null)
                continue;

            try {

                // If a later submission throws, handlers already queued for earlier types still
                // run although the package is reported as failed.
                WKManager.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        r.onReceived(entry.getValue());
                    }
                });

            } catch (Exception ex) {

                Log.e(TAG, "[API] processData post model err");
                callException(callback, "101001", "UNKNOWN_ERR handle err");
                return;
            }

        }

        callSuccess(callback, null);

    }

    /**
     * Builds the position that follows a package: pts from maxPts, seq from endSeq, time from
     * timestamp; a null package gives null.
     */
    public SyncInfo getNewSyncInfo(SyncPushPackageModel packageModel) {

        if (packageModel == null) {
            return null;
        }

        SyncInfo syncInfo = new SyncInfo();

        syncInfo.pts = Utils.longValue(packageModel.maxPts);
        syncInfo.seq = Utils.longValue(packageModel.endSeq);
        syncInfo.time = Utils.longValue(packageModel.timestamp);

        return syncInfo;
    }

    /**
     * Returns the cached position, loading it from preferences on first use with 0 for any missing
     * key. When preferences are unavailable it returns null without caching, so the next call
     * tries again.
     */
    public synchronized SyncInfo getSyncInfo() {

        if (mSyncInfo != null) {
            return mSyncInfo;
        }

        SyncInfo syncInfo = null;

        // The key suffix depends on the account signed in when the keys are first built; reset
        // drops them so a later account gets its own keys.
        if (mPrefKey == null) {
            mPrefKey = new SharedPrefKey();
        }

        SharedPreferences sp = PrefsTools.getInstance().getDefaultPreferences();
        if (sp != null) {

            syncInfo = new SyncInfo();
            syncInfo.pts = sp.getLong(mPrefKey.SYNC_PTS, 0);
            syncInfo.seq = sp.getLong(mPrefKey.SYNC_SEQ, 0);
            syncInfo.time = sp.getLong(mPrefKey.SYNC_TIME, 0);

            mSyncInfo = syncInfo;

            Log.v(TAG, "get local syncInfo " + mSyncInfo.pts + " " + mSyncInfo.seq + " " + mSyncInfo.time);
        }

        return syncInfo;
    }

    /**
     * Writes the position under the account's keys and then replaces the cache; a null position or
     * missing preferences leaves both unchanged.
     */
    private synchronized void updateSyncInfo(SyncInfo syncInfo) {
        if (mPrefKey == null) {
            mPrefKey = new SharedPrefKey();
        }

        SharedPreferences sp = PrefsTools.getInstance().getDefaultPreferences();
        if (sp != null && syncInfo != null) {

            SharedPreferences.Editor edit = sp.edit();
            edit.putLong(mPrefKey.SYNC_PTS, syncInfo.pts);
            edit.putLong(mPrefKey.SYNC_SEQ, syncInfo.seq);
            edit.putLong(mPrefKey.SYNC_TIME, syncInfo.time);

            PrefsTools.getInstance().apply(edit);
            mSyncInfo = syncInfo;

            Log.v(TAG, "save syncInfo:" + mSyncInfo.pts + " " + mSyncInfo.seq + " " + mSyncInfo.time);
        }
    }

    private static void callException(Callback<?> callback, String code, String reason) {
        if (callback != null)
            callback.onException(code, reason);
    }

    private static <T> void callSuccess(Callback<T> callback, T object) {
        if (callback != null)
            callback.onSuccess(object);
    }

    /**
     * Keyed by handler.getType(), replacing any handler already registered for that type.
     */
    public static void registerHandler(SyncReceiveHandler<Object> handler) {
        mHandlers.put(handler.getType(), handler);
    }

    // Retries the diff once after a delay; on a further failure gives up and acks.
    private void tryGetDiffAgain(final SyncInfo syncInfo) {

        // getAndIncrement: the first failure reads 1, schedules one pull 3000 ms later and leaves
        // 2; the next failure reads 2 and acks instead.
        if (mTryTimes.getAndIncrement() == 1) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    getDifference(syncInfo);
                }

            }, 3000);

        } else {

            resetAndAckDiff(syncInfo);
        }

    }

    /**
     * Ends a diff run: clears the flag, restores the counter so the next run gets its retry again,
     * and acks the given position with no callback.
     */
    private void resetAndAckDiff(SyncInfo syncInfo) {
        mIsDiffing = false;
        mTryTimes.set(1);
        mSyncRpc.ackDifference(syncInfo, null);
    }

    /**
     * Drops the cached position and the account keys so both are rebuilt on next use, and clears
     * diff state; values already saved in preferences are left as they are.
     */
    public void reset() {
        mSyncInfo = null;
        mPrefKey = null;
        mTryTimes.set(1);
        mIsDiffing = false;
        Log.v(TAG, "reset SyncService");
    }

    public boolean isDiffing() {
        return mIsDiffing;
    }

    /**
     * Preference key names: a fixed prefix plus the hex MD5 of the latest auth info's
     * openId@domain, so each account keeps its own position.
     */
    class SharedPrefKey {
        protected String SYNC_PTS = "WK_SYNC_PTS_";
        protected String SYNC_SEQ = "WK_SYNC_SEQ_";
        protected String SYNC_TIME = "WK_SYNC_TIME_";

        private SharedPrefKey() {
            AuthInfo member = AuthService.getInstance().latestAuthInfo();
            String key = "";
            // With no auth info, or if UTF-8 encoding fails, no suffix is added and the prefixes
            // are used as they are.
            if (member != null) {
                try {
                    key = Utils.digestToHex((member.getOpenId() + "@" + member.getDomain()).getBytes("utf-8"), Utils.ALGORITHM_MD5);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            SYNC_PTS += key;
            SYNC_SEQ += key;
            SYNC_TIME += key;

        }
    }

    private static final String TAG = SyncService.class.getSimpleName();
}
